/*
 * Builds one .trie database per test from fasta lines through TrieDB.prepDB and writes search
 * results in Inspect layout or in MSGF+ layout, the latter passed with -m. It then runs
 * GenomicLocator, ClusterRescorer or FixDecoyORFStrand through main. The written file is checked
 * either as text or after loading it with GenomicColumns.LoadFromFile. loc() builds location rows,
 * and rescorerInput() supplies the locations and GFF genes that both ClusterRescorer tests share.
 */
package obnoTix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bellaVio.BuildSpliceGraphTest;
import testSupport.TestIO;
import trieUtils.TrieDB;

/** GenomicLocator's scores, splices and GFF gene names, ClusterRescorer and FixDecoyORFStrand on location files. */
public class LocatorAndRescorerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String HEAD = "#" + GenomicLocator.GenomicColumns.GenomicHeader.trim();
	/**
	 * Every test that writes rows under this header runs GenomicLocator with -m.
	 */
	static final String MSGF = "#SpecFile\tSpecID\tScanNum\tTitle\tFragMethod\tPrecursor\tIsotopeError\tPrecursorError(Da)"
		+ "\tCharge\tPeptide\tProtein\tDeNovoScore\tMSGFScore\tSpecEValue\tEValue\tQValue\tPepQValue\tLocalFDR";

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * Each call rewrites db.fasta and db.trie in the temporary root, so a test holds only one such
	 * database.
	 */
	private String trie(String... fasta) throws Exception {
		TrieDB.prepDB(TestIO.write(tmp.getRoot(), "db.fasta", fasta).getPath(), path("db.trie"));
		return path("db.trie");
	}

	/** An Inspect-layout location row. */
	static String loc(String pep, String prot, int start, int end, int strand, String localFDR) {
		// Flanks are fixed at K and R, the sequence column repeats pep, and the count is 1.
		// localFDR fills the last field, and strand is 1 or 0 in these tests.
		return "a.mzXML\t1\tK." + pep + ".R\t0\t1.0\t2.0\t1e-5\t0.001\t" + prot + "\tdb.trie\tchr1\t" + start + "\t" + end
			+ "\t" + strand + "\t" + pep + "\t\t1\ttrue\ttrue\t2\t1\t" + localFDR;
	}

	@Test
	public void genomicLocatorKeepsTheScoresOfEachPeptidesBestRow() throws Exception {
		String t = trie(">chr1.30.84.1", "PEPTIDERAAMAGICKGG");
		// These are three PSMs of one peptide: scan 8 has the highest MQScore and F-Score and the
		// lowest p-value, SpecProb and LocalFDR.
		TestIO.write(tmp.getRoot(), "r.txt", "#SpectrumFile\tScan#\tAnnotation\tProtein\tCharge\tMQScore\tp-value\tF-Score\tSpecProb\tLocalFDR\tSpecFilePos",
			"a.mzXML\t7\tK.PEPTIDER.A\tx\t3\t1.1\t0.05\t0.5\t1e-6\t0.04\t700",
			"a.mzXML\t8\tK.PEPTIDER.A\tx\t2\t3.3\t0.01\t2.5\t1e-9\t0.02\t800",
			"a.mzXML\t9\tK.PEPTIDER.A\tx\t4\t2.2\t0.03\t1.5\t1e-7\t0.03\t900");
		TestIO.captureOut(() -> GenomicLocator.main(new String[] {"-r", path("r.txt"), "-t", t, "-w", path("l.txt")}));
		// Only scan 8's row is kept, with its scores and its SpecFilePos of 800. A '-' stands
		// before PEPTIDER since nothing precedes it in the entry, and the count field is 3, one
		// per PSM.
		assertEquals(HEAD + "\na.mzXML\t8\t-.PEPTIDER.A\t800\t3.3\t2.5\t1.0E-9\t0.01\tchr1.30.84.1\t" + t
			+ "\tchr1\t30\t54\t1\tPEPTIDER\t\t3\ttrue\ttrue\t2\t1\t0.02\n", TestIO.read(new File(path("l.txt"))));
	}

	@Test
	public void genomicLocatorJoinsSeveralIntronsWithSemicolons() throws Exception {
		// Each of the three $-separated parts holds three residues, so the spliced sequence reads
		// ABC:DEF:GHI. Start and end come from the outer bounds, and each gap between neighbouring
		// parts is listed, joined by semicolons.
		String t = trie(">Splice@chr1@a@b@1$100-109$200-209$300-309", "ABCDEFGHI");
		TestIO.write(tmp.getRoot(), "r.tsv", MSGF, "s.mzML\tindex=1\t1\tt\tCID\t500.2\t0\t0.01\t2\tK.ABCDEFGHI.-\tx(pre=K,post=-)\t50\t40\t1e-10\t1e-7\t0.001\t0.001\t0.002");
		TestIO.captureOut(() -> GenomicLocator.main(new String[] {"-r", path("r.tsv"), "-t", t, "-w", path("l.txt"), "-m"}));
		GenomicLocation l = GenomicLocator.GenomicColumns.LoadFromFile(path("l.txt"), true).get(0);
		assertEquals("110-200;210-300", l.getAttribute(GenomicLocator.GenomicColumns.splicesHeader));
		assertEquals(100, l.getAttribute_int(GenomicLocator.GenomicColumns.startHeader));
		assertEquals(309, l.getAttribute_int(GenomicLocator.GenomicColumns.endHeader));
		assertEquals("ABC:DEF:GHI", l.getAttribute(GenomicLocator.GenomicColumns.splicedSeqHeader));
	}

	/**
	 * Spliced entries whose first part ends in a split codon (residue 3 on chrA, 10 on chrB): peptides
	 * that start, end or run through it, start on its residue, and cross a junction between codons.
	 * Rows: peptide, sequence, start, end, splices, spliced sequence.
	 */
	@Test
	public void genomicLocatorPlacesPeptidesOfSplicedEntriesAroundSplitCodons() throws Exception {
		String t = trie(">Splice@chrA@db@1@1$1007-1017$1107-1127$1207-1238", "HLTRSRGTVDGWSTLQTLAV",
			">Splice@chrB@db@0@0$1214-1245$1114-1134$1014-1024", "GYDRTRDMTVLIKSHFSSTR");
		// In each expected row ':' separates residues on either side of a junction that falls
		// between codons, while ';' sets apart the residue whose codon is split, as in LT;R;SRGT.
		// A peptide within one part, like SRGTVD, has an empty splices field.
		String[] exp = {"LTRSRGT|chrA|1010|1121|1018-1107|LT;R;SRGT", "TRSRGTV|chrA|1013|1124|1018-1107|T;R;SRGTV",
			"RSRGTVDGW|chrA|1016|1213|1018-1107;1128-1207|;R;SRGTVD:GW",
			"LTRSRGTVDGWSTLQTL|chrA|1010|1231|1018-1107;1128-1207|LT;R;SRGTVD:GWSTLQTL",
			"HLTRSRGTVDGWSTLQTLAV|chrA|1007|1237|1018-1107;1128-1207|HLT;R;SRGTVD:GWSTLQTLAV",
			"VDGWSTL|chrA|1121|1222|1128-1207|VD:GWSTL", "WSTLQTLA|chrA|1210|1234||WSTLQTLA", "SRGTVD|chrA|1109|1127||SRGTVD",
			"YDRTRDM|chrB|1221|1242||YDRTRDM", "DRTRDMT|chrB|1218|1239||DRTRDMT", "RTRDMTVLI|chrB|1129|1236|1213-1134|RTRDMTV;L;I",
			"YDRTRDMTVLIKSHFSS|chrB|1021|1242|1213-1134;1113-1024|YDRTRDMTV;L;IKSHFS:S",
			"GYDRTRDMTVLIKSHFSSTR|chrB|1015|1245|1213-1134;1113-1024|GYDRTRDMTV;L;IKSHFS:STR",
			"TVLIKSH|chrB|1120|1221|1213-1134|TV;L;IKSH", "IKSHFSST|chrB|1018|1132|1113-1024|IKSHFS:ST", "TRDMTV|chrB|1215|1233||TRDMTV"};
		String[] rows = new String[exp.length + 1];
		rows[0] = MSGF;
		// This writes one MSGF+ row per expected entry, with scan number i and the flanks K and
		// '-' around the peptide taken from the entry's first field.
		for (int i = 0; i < exp.length; i++)
			rows[i + 1] = "s.mzML\tindex=" + i + "\t" + i + "\tt\tCID\t500.2\t0\t0.01\t2\tK." + exp[i].split("\\|")[0]
				+ ".-\tx(pre=K,post=-)\t50\t40\t1e-10\t1e-7\t0.001\t0.001\t0.002";
		TestIO.write(tmp.getRoot(), "r.tsv", rows);
		TestIO.captureOut(() -> GenomicLocator.main(new String[] {"-r", path("r.tsv"), "-t", t, "-w", path("l.txt"), "-m"}));
		ArrayList<String> got = new ArrayList<String>();
		// Stripping both separators recovers the peptide, and the other five columns are appended
		// in exp's order, so each location becomes a string comparable with exp.
		for (GenomicLocation l : GenomicLocator.GenomicColumns.LoadFromFile(path("l.txt"), true))
			got.add(l.getAttribute(GenomicLocator.GenomicColumns.splicedSeqHeader).replaceAll("[:;]", "") + "|" + l.toString(new String[] {
				"SequenceName", "Start", "End", "Splices", "SplicedSequence"}, "|"));
		for (String e : exp)
			assertTrue(e + " in " + got, got.contains(e));
		// The exp entries are distinct, so containment plus equal size leaves no extra location.
		assertEquals(exp.length, got.size());
	}

	@Test
	public void genomicLocatorSearchesSpliceGraphsWithMsgfPlusRows() throws Exception {
		// The splice graph text comes from BuildSpliceGraphTest and is written as an .ms2db file,
		// which is searched alongside the trie.
		File g = TestIO.write(tmp.getRoot(), "graph.ms2db", BuildSpliceGraphTest.graph().trim());
		String t = trie(">chr1.30.84.1", "PEPTIDERAAMAGICKGG");
		TestIO.write(tmp.getRoot(), "r.tsv", MSGF, "s.mzML\tindex=1\t1\tt\tCID\t500.2\t0\t0.01\t2\tK.LVGPSGNF.-\tx(pre=K,post=-)\t50\t40\t1e-10\t1e-7\t0.001\t0.001\t0.002",
			"s.mzML\tindex=2\t2\tt\tCID\t500.2\t0\t0.01\t2\tK.PEPTIDER.A\tx(pre=K,post=A)\t50\t40\t1e-10\t1e-7\t0.001\t0.001\t0.002");
		// every -t database is searched
		TestIO.captureOut(() -> GenomicLocator.main(new String[] {"-r", path("r.tsv"), "-t", g.getPath(), "-t", t, "-w", path("l.txt"), "-m"}));
		assertTrue(TestIO.read(new File(path("l.txt"))).contains("\tchr1.30.84.1\t" + t + "\tchr1\t30\t54\t1\tPEPTIDER\t"));
		assertTrue(TestIO.read(new File(path("l.txt"))).contains("\t1.0E-10\t0.001\tSplice@chr1@graph.ms2db@0@1$38-50$150-162\t" + g.getPath()
			+ "\tchr1\t38\t162\t1\tLVGP:SGNF\t51-150\t1\ttrue\ttrue\t2\t1\t0.002\n"));
	}

	@Test
	public void gffLineWithoutIdIsNamedByItsNameAttribute() {
		// The line has a quoted Name attribute and no ID, and the protein column gets the name
		// without quotes.
		GenomicLocation l = GenomicLocator.GenomicColumns.LoadFromGFFLine("chr1\tref\tmRNA\t20\t100\t.\t+\t.\tName=\"geneA\";Parent=g1", "k.gff");
		assertEquals("geneA", l.getAttribute(GenomicLocator.GenomicColumns.proteinHeader));
	}

	private void rescorerInput() throws Exception {
		// PEPA and the first PEPB lie inside g1 (1 to 100), and the second PEPB lies inside g2
		// (450 to 600). PEPC falls in g1's range too but with strand 0.
		TestIO.write(tmp.getRoot(), "locs.txt", HEAD, loc("PEPA", "p", 10, 22, 1, "0.1"), loc("PEPB", "p", 40, 52, 1, "0.2"),
			loc("PEPB", "p", 500, 512, 1, "0.2"), loc("PEPC", "p", 60, 72, 0, "0.5"));
		TestIO.write(tmp.getRoot(), "genes.gff", "chr1\tref\tgene\t1\t100\t.\t+\t.\tID=g1", "chr1\tref\tgene\t450\t600\t.\t+\t.\tID=g2",
			"chr1\tref\tmRNA\t1\t100\t.\t+\t.\tID=t1");
	}

	/**
	 * Returns the second field of the first line that begins with gene and a tab. It returns NaN
	 * when no such line exists, which fails any assertEquals with a delta.
	 */
	private static double prob(String out, String gene) {
		for (String l : out.split("\n"))
			if (l.startsWith(gene + "\t")) return Double.parseDouble(l.split("\t")[1]);
		return Double.NaN;
	}

	@Test
	public void clusterRescorerScoresGenesByLocalFDR() throws Exception {
		rescorerInput();
		// -t 0 scores each location from its LocalFDR, as the worked values below show. With no
		// -f, the job writes its own peptide location counts beside the output, in probs_Freq.txt.
		ClusterRescorer.main(new String[] {"-r", path("locs.txt"), "-g", path("genes.gff"), "-w", path("probs.txt"), "-t", "0"});
		String out = TestIO.read(new File(path("probs.txt")));
		// There is one line per gene, and the mRNA t1 over g1's range gets none.
		assertEquals(2, out.split("\n").length);
		// g1: 1 - (1 - 0.9) * (1 - 0.8/2); g2: 0.8/2. PEPC is on the other strand.
		assertEquals(0.94, prob(out, "ID=g1"), 1e-9);
		assertEquals(0.4, prob(out, "ID=g2"), 1e-9);
		// A gene line holds the name, the probability as Double.toString prints it, each peptide
		// followed by a comma, and the peptide count.
		assertTrue(out, out.contains("ID=g1\t" + prob(out, "ID=g1") + "\tPEPA,PEPB,\t2\n"));
		String freq = TestIO.read(new File(path("probs_Freq.txt")));
		// PEPC is counted here even though no gene takes it.
		assertTrue(freq, freq.contains("PEPB\t2\n") && freq.contains("PEPA\t1\n") && freq.contains("PEPC\t1\n"));
	}

	@Test
	public void clusterRescorerMultipliesSpecProbsWithGivenFrequencies() throws Exception {
		rescorerInput();
		TestIO.write(tmp.getRoot(), "freq.txt", "PEPA\t1", "PEPB\t4", "PEPC\t1");
		// Without -t the SpecProb is used, which is 1e-5 in every loc row. The -f table sets
		// PEPB's count to 4, though the file places it only twice.
		ClusterRescorer.main(new String[] {"-r", path("locs.txt"), "-g", path("genes.gff"), "-w", path("probs.txt"), "-f", path("freq.txt")});
		String out = TestIO.read(new File(path("probs.txt")));
		// A peptide at 4 locations lends each a quarter of its 1 - SpecProb.
		assertEquals(1 - 1e-5 * (1 - (1 - 1e-5) / 4), prob(out, "ID=g1"), 1e-15);
		assertEquals((1 - 1e-5) / 4, prob(out, "ID=g2"), 1e-15);
		// When -f is given, no frequency file is written.
		assertFalse(new File(path("probs_Freq.txt")).exists());
	}

	@Test
	public void fixDecoyORFStrandFlipsDecoysAndKeepsTheLocationFormat() throws Exception {
		TestIO.write(tmp.getRoot(), "locs.txt", HEAD, loc("PEPA", "XXX_NC_000913.3.300.912.1", 300, 312, 1, "0.1"),
			loc("PEPB", "NC_000913.3.300.912.1", 300, 312, 1, "0.1"));
		FixDecoyORFStrand.main(new String[] {"-r", path("locs.txt"), "-w", path("fixed.txt")});
		// Reading the output back through LoadFromFile shows it keeps the location layout. The
		// XXX_ row's name ends in .0 and its strand becomes 0, while the other row is unchanged.
		ArrayList<GenomicLocation> locs = GenomicLocator.GenomicColumns.LoadFromFile(path("fixed.txt"), false);
		assertEquals(2, locs.size());
		assertEquals("XXX_NC_000913.3.300.912.0", locs.get(0).getAttribute(GenomicLocator.GenomicColumns.proteinHeader));
		assertEquals(0, locs.get(0).getAttribute_int(GenomicLocator.GenomicColumns.strandHeader));
		assertEquals("NC_000913.3.300.912.1", locs.get(1).getAttribute(GenomicLocator.GenomicColumns.proteinHeader));
		assertEquals(1, locs.get(1).getAttribute_int(GenomicLocator.GenomicColumns.strandHeader));
	}
}
