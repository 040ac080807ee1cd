/*
 * Turns fasta lines into .trie databases with TrieDB.prepDB and writes Inspect or MSGF+ result
 * rows built by inspect() and msgf(). It then runs DetermineNovelty, GenomicLocator,
 * NovelPeptideVerifier, MutationSearchAnalyzer and PeptideAnalyzer, mostly through their mains
 * while capturing standard output. Output files are checked by substring or through cell(), which
 * looks up a column by name in the file's '#' header. trie() names its files after its first
 * argument, so one test can hold several databases.
 */
package obnoTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;
import trieUtils.TrieDB;

/** The jobs that search .trie databases, run through their mains on databases made by prepDB. */
public class TrieJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String INSPECT = "#SpectrumFile\tScan#\tAnnotation\tProtein\tCharge\tMQScore\tLength\tTotalPRMScore"
		+ "\tMedianPRMScore\tFractionY\tFractionB\tIntensity\tNTT\tp-value\tF-Score\tDeltaScore\tDeltaScoreOther\tRecordNumber\tDBFilePos\tSpecFilePos";
	private static final String MSGF = "#SpecFile\tSpecID\tScanNum\tTitle\tFragMethod\tPrecursor\tIsotopeError\tPrecursorError(Da)"
		+ "\tCharge\tPeptide\tProtein\tDeNovoScore\tMSGFScore\tSpecEValue\tEValue\tQValue\tPepQValue\tLocalFDR";

	private static String inspect(int scan, String ann, String prot) {
		// RecordNumber and DBFilePos are 0 in these rows, and DetermineNovelty writes the
		// database's values for known peptides.
		return "s.mzXML\t" + scan + "\t" + ann + "\t" + prot + "\t2\t1.5\t8\t1\t1\t0.5\t0.5\t0.5\t2\t0.01\t2.5\t1\t1\t0\t0\t100";
	}

	private static String msgf(int scan, String pep, String prot) {
		return "s.mzML\tindex=" + scan + "\t" + scan + "\tt\tCID\t500.2\t0\t0.01\t2\t" + pep + "\t" + prot + "(pre=K,post=A)\t50\t40\t1e-10\t1e-7\t0.001\t0.001\t0.002";
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private String trie(String name, String... fasta) throws Exception {
		TrieDB.prepDB(TestIO.write(tmp.getRoot(), name + ".fasta", fasta).getPath(), path(name + ".trie"));
		return path(name + ".trie");
	}

	/** The value in column col of the first row of f that contains key, by f's '#' header. */
	private static String cell(String f, String key, String col) throws Exception {
		// A header line is needed: an empty file leaves lines[0] empty and substring(1) throws.
		String[] lines = TestIO.read(new File(f)).split("\n");
		String[] head = lines[0].substring(1).split("\t");
		// contains matches anywhere in a row, so key must occur only in the wanted row. split with
		// -1 keeps trailing empty fields, so the index still lines up with the header.
		for (String l : lines)
			if (!l.startsWith("#") && l.contains(key))
				for (int i = 0; i < head.length; i++)
					if (head[i].equals(col)) return l.split("\t", -1)[i];
		return null;
	}

	private String known() throws Exception {
		// P1 holds PEPTIDER between K and A, and P2 holds SSLLQK after V.
		return trie("known", ">sp|P1|A one", "MKPEPTIDERAAGK", ">sp|P2|B two", "GGVVVSSLLQK");
	}

	@Test
	public void determineNoveltySplitsKnownAndNovel() throws Exception {
		String t = known();
		// NOVELPEPK is in neither entry, which gives 1 novel and 2 known.
		TestIO.write(tmp.getRoot(), "r.txt", INSPECT, inspect(1, "K.PEPTIDER.A", "x"), inspect(2, "R.NOVELPEPK.-", "x"), inspect(3, "V.SSLLQK.-", "x"));
		String out = TestIO.captureOut(() -> DetermineNovelty.main(new String[] {"-r", path("r.txt"), "-t", t, "-w", path("k.txt"), "-n", path("n.txt")}));
		assertTrue(out, out.contains("Novel Peptides: 1") && out.contains("Known Peptides: 2"));
		assertEquals("sp|P2|B two", cell(path("k.txt"), "SSLLQK", "Protein"));
		assertEquals("1", cell(path("k.txt"), "SSLLQK", "RecordNumber"));
		// Records count from 0, so P2 is record 1. Its DBFilePos of 20 matches P1's 14 residues,
		// one position between entries, and the 5 residues GGVVV before SSLLQK.
		assertEquals("20", cell(path("k.txt"), "SSLLQK", "DBFilePos"));
		assertEquals("false", cell(path("k.txt"), "PEPTIDER", "IsNovel"));
		assertEquals("true", cell(path("n.txt"), "NOVELPEPK", "IsNovel"));
	}

	@Test
	public void determineNoveltyFilteredSetGivesItsOwnTriePosition() throws Exception {
		String t = known();
		// With -x, a peptide missing from the known database but found in this one goes to the
		// known file with this entry's header and flanks. The novel file is then left fully empty,
		// without a header.
		String x = trie("filtered", ">f1", "GGGGGGGGGG", ">f2 second", "AAKNOVELPEPKAA");
		TestIO.write(tmp.getRoot(), "r.txt", INSPECT, inspect(1, "K.PEPTIDER.A", "x"), inspect(2, "R.NOVELPEPK.-", "x"));
		TestIO.captureOut(() -> DetermineNovelty.main(new String[] {"-r", path("r.txt"), "-t", t, "-x", x, "-w", path("k.txt"), "-n", path("n.txt")}));
		assertEquals("f2 second", cell(path("k.txt"), "NOVELPEPK", "Protein"));
		assertEquals("K.NOVELPEPK.A", cell(path("k.txt"), "NOVELPEPK", "Annotation"));
		// 14 agrees with the count used above: f1's 10 residues, one position between entries,
		// then AAK.
		assertEquals("14", cell(path("k.txt"), "NOVELPEPK", "DBFilePos"));
		assertEquals("", TestIO.read(new File(path("n.txt"))));
	}

	/** A full batch of 5000 peptides, then a leftover one: each found in the filtered database gets its hit there. */
	@Test
	public void determineNoveltyMsgfdbFormatSearchesTheFilteredSetInBatchesAndLeftovers() throws Exception {
		String t = known();
		String x = trie("filtered", ">f1", "GGGGGGGGGG", ">f2", "WWWW", ">f3 third", "AAKNOVELPEPKAA", ">f4 fourth", "RPEPTIDERC");
		String[] rows = new String[5002];
		rows[0] = MSGF;
		// i + 8192 is a 14-bit number for every i below 5000, so each filler is a distinct
		// 14-residue peptide of W and Y that no entry contains. With NOVELPEPK they fill the first
		// batch of 5000, leaving PEPTIDER as the leftover.
		for (int i = 1; i < 5000; i++)
			rows[i] = msgf(i, "K." + Integer.toBinaryString(i + 8192).replace('0', 'W').replace('1', 'Y') + ".A", "y");
		rows[5000] = msgf(5000, "K.NOVELPEPK.A", "y");
		rows[5001] = msgf(5001, "K.PEPTIDER.A", "y");
		TestIO.write(tmp.getRoot(), "r.tsv", rows);
		TestIO.captureOut(() -> new DetermineNovelty(path("r.tsv"), t, x, path("k.txt"), path("n.txt"), true).RunMSGFDBFormat());
		assertEquals("f3 third", cell(path("k.txt"), "NOVELPEPK", "Protein"));
		assertEquals("K.NOVELPEPK.A", cell(path("k.txt"), "NOVELPEPK", "Peptide"));
		assertEquals("f4 fourth", cell(path("k.txt"), "PEPTIDER", "Protein"));
		// PEPTIDER is also in P1 of the known database, yet the known file shows its hit in f4,
		// with flanks R and C.
		assertEquals("R.PEPTIDER.C", cell(path("k.txt"), "PEPTIDER", "Peptide"));
		assertFalse(TestIO.read(new File(path("n.txt"))).contains("NOVELPEPK"));
	}

	@Test
	public void determineNoveltyMsgfPlus() throws Exception {
		String t = known();
		TestIO.write(tmp.getRoot(), "r.tsv", MSGF, msgf(1, "K.PEPTIDER.A", "x"), msgf(2, "K.NOVELPEPK.A", "y"));
		TestIO.captureOut(() -> DetermineNovelty.main(new String[] {"-r", path("r.tsv"), "-t", t, "-w", path("k.txt"), "-n", path("n.txt"), "-m"}));
		assertEquals("false", cell(path("k.txt"), "PEPTIDER", "IsNovel"));
		assertEquals("true", cell(path("n.txt"), "NOVELPEPK", "IsNovel"));
	}

	/** ORFs per section 0, a decoy among them: PEPTIDER at [30,54)+, MAGICK at [60,78)+ and [100,118)-, WHATEVERK at [118,145)-. */
	private String sixFrame() throws Exception {
		// MAGICK starts at residue 10 of the strand-1 entry, so 30 + 30 = 60 to 78. The strand-0
		// entry spans 100 to 145 and is read from its end, so WHATEVERK, residues 0 to 8, lands at
		// 145 - 27 = 118, and MAGICK at 100 to 118.
		return trie("six", ">chr1.30.84.1", "PEPTIDERAAMAGICKGG", ">XXX_chr1.30.84.1", "GGKCIGAMAAREDITPEP", ">chr1.100.145.0", "WHATEVERKMAGICK");
	}

	private static void assertLocations(String locs) {
		assertTrue(locs, locs.contains("chr1\t30\t54\t1\tPEPTIDER\t\t1\ttrue\ttrue\t2\t1\t"));
		// MAGICK, placed twice, differs from the peptides placed once in two fields: false instead
		// of true, and 2 instead of 1.
		assertTrue(locs, locs.contains("chr1\t60\t78\t1\tMAGICK\t\t1\tfalse\ttrue\t2\t2\t"));
		assertTrue(locs, locs.contains("chr1\t100\t118\t0\tMAGICK\t\t1\tfalse\ttrue\t2\t2\t"));
		assertTrue(locs, locs.contains("chr1\t118\t145\t0\tWHATEVERK\t\t1\ttrue\ttrue\t2\t1\t"));
		// The header plus four locations, since NOTHERE is placed nowhere.
		assertEquals(locs, 5, locs.split("\n").length);
	}

	@Test
	public void genomicLocatorMapsSixFrameHitsOnBothStrands() throws Exception {
		String t = sixFrame();
		TestIO.write(tmp.getRoot(), "r.txt", INSPECT, inspect(1, "K.PEPTIDER.A", "x"), inspect(2, "R.MAGICK.-", "x"), inspect(3, "K.WHATEVERK.A", "x"), inspect(4, "K.NOTHERE.A", "x"));
		TestIO.captureOut(() -> GenomicLocator.main(new String[] {"-r", path("r.txt"), "-t", t, "-w", path("l.txt")}));
		assertLocations(TestIO.read(new File(path("l.txt"))));
	}

	@Test
	public void genomicLocatorMsgfPlus() throws Exception {
		String t = sixFrame();
		TestIO.write(tmp.getRoot(), "r.tsv", MSGF, msgf(1, "K.PEPTIDER.A", "x"), msgf(2, "K.MAGICK.A", "x"), msgf(3, "K.WHATEVERK.A", "x"), msgf(4, "K.NOTHERE.A", "x"));
		TestIO.captureOut(() -> GenomicLocator.main(new String[] {"-r", path("r.tsv"), "-t", t, "-w", path("l.txt"), "-m"}));
		String locs = TestIO.read(new File(path("l.txt")));
		assertLocations(locs);
		// The MSGF+ row's LocalFDR of 0.002 carries into the location row.
		assertEquals("0.002", cell(path("l.txt"), "WHATEVERK", "LocalFDR"));
	}

	private String variants() throws Exception {
		// p1 holds PEPTIDER, p2 TLLADK and p3 MAGLCK, each a near match of a peptide tested below.
		return trie("known", ">p1", "MKPEPTIDERAAK", ">p2", "STLLADKR", ">p3", "GGMAGLCKGG");
	}

	@Test
	public void novelPeptideVerifierDropsVariantsOfKnownPeptides() throws Exception {
		String t = variants();
		TestIO.write(tmp.getRoot(), "n.txt", INSPECT, inspect(1, "K.PEPTLDER.A", "x"), inspect(2, "R.NOVELPEPK.-", "x"), inspect(3, "-.TLLWK.R", "x"));
		String out = TestIO.captureOut(() -> NovelPeptideVerifier.main(new String[] {"-r", path("n.txt"), "-w", path("o.txt"), "-t", t}));
		assertTrue(out, out.contains("Total peptides novel: 2") && out.contains("Total peptides known: 1"));
		String kept = TestIO.read(new File(path("o.txt")));
		assertTrue(kept, kept.startsWith(INSPECT + "\n") && kept.contains("NOVELPEPK") && kept.contains("TLLWK") && !kept.contains("PEPTLDER"));
		// -q also swaps W for AD or DA: TLLADK is in p2
		TestIO.captureOut(() -> NovelPeptideVerifier.main(new String[] {"-r", path("n.txt"), "-w", path("q.txt"), "-t", t, "-q"}));
		assertFalse(TestIO.read(new File(path("q.txt"))).contains("TLLWK"));
	}

	@Test
	public void novelPeptideVerifierLocations() throws Exception {
		String t = variants();
		String row = "s\t1\tP.MAGICK.K\t0\t1.5\t2.5\t0.001\t0.01\tchr1.30.84.1\tsix.trie\tchr1\t60\t78\t1\tMAGICK\t\t1\tfalse\ttrue\t2\t2\t0.0";
		TestIO.write(tmp.getRoot(), "l.txt", "#" + GenomicLocator.GenomicColumns.GenomicHeader.trim(), row,
			row.replace("MAGICK", "WHATEVERK").replace("\t60\t78\t1\t", "\t118\t145\t0\t"));
		String out = TestIO.captureOut(() -> NovelPeptideVerifier.main(new String[] {"-r", path("l.txt"), "-w", path("o.txt"), "-t", t, "-p", "1"}));
		assertTrue(out, out.contains("Total locations novel: 1") && out.contains("Total locations known: 1"));
		ArrayList<GenomicLocation> kept = GenomicLocator.GenomicColumns.LoadFromFile(path("o.txt"), false);
		assertEquals(1, kept.size());
		assertEquals(118, kept.get(0).getAttribute_int(GenomicLocator.GenomicColumns.startHeader));
	}

	@Test
	public void novelPeptideVerifierMsgfPlus() throws Exception {
		String t = variants();
		TestIO.write(tmp.getRoot(), "n.tsv", MSGF, msgf(1, "K.PEPTLDER.A", "x"), msgf(2, "K.NOVELPEPK.A", "x"), msgf(3, "K.NOVEIPEPQ.A", "x"));
		TestIO.captureOut(() -> NovelPeptideVerifier.main(new String[] {"-r", path("n.tsv"), "-w", path("o.txt"), "-t", t, "-m"}));
		String[] lines = TestIO.read(new File(path("o.txt"))).split("\n");
		// The header plus NOVELPEPK and NOVEIPEPQ, with PEPTLDER dropped as in the Inspect test.
		assertEquals(3, lines.length);
		assertTrue(lines[1].contains("K.NOVELPEPK.A") && lines[2].contains("K.NOVEIPEPQ.A"));
	}

	@Test
	public void mutationSearchAnalyzerShowsProteinAndBestTargetMatch() throws Exception {
		String d = trie("other", ">oth0 first", "MMMM", ">oth1 related one", "MKPEPTIDERAAK");
		String t = trie("target", ">tgt0", "GG", ">tgt1 target one", "MKPEPTLDERAAK");
		TestIO.write(tmp.getRoot(), "r.txt", INSPECT, inspect(1, "K.PEPTIDER.A", "oth1"), inspect(2, "K.PEPTIDER.A", "oth1"), inspect(3, "R.AAK.-", "oth1"), inspect(4, "M.MMM.-", "oth0"));
		// A tab-separated match line with query oth1 and target tgt1; the values 92.3 and 100 are
		// printed as %ID and Coverage.
		TestIO.write(tmp.getRoot(), "b.txt", "oth1\tx\ttgt1\t92.3\t100\t90.0\t99");
		String out = TestIO.captureOut(() -> MutationSearchAnalyzer.main(new String[] {"-r", path("r.txt"), "-b", path("b.txt"), "-d", d, "-t", t}));
		// Per protein, the distinct peptides and the spectra are counted over its rows: PEPTIDER
		// twice and AAK once. The peptides are indexed in first-seen order, followed by the
		// protein's sequence from the -d database.
		assertTrue(out, out.contains("**Considering protein oth1\nTotal Peptides: 2, Total Spectra: 3\n[0]: PEPTIDER\n[1]: AAK\nMKPEPTIDERAAK\n"));
		// The best match's sequence comes from the -t database.
		assertTrue(out, out.contains("*Best protein match: tgt1, %ID=92.3, Coverage=100\nMKPEPTLDERAAK\n"));
		// oth0 has no blast line: it is shown without a match.
		assertTrue(out, out.contains("**Considering protein oth0\nTotal Peptides: 1, Total Spectra: 1\n[0]: MMM\nMMMM\n"));
	}

	@Test
	public void peptideAnalyzerCountsUniqueness() throws Exception {
		String t = trie("pa", ">prot1a a", "MUNIQAKGENEPEPKSHAREDPEPK", ">prot1b b", "MGENEPEPKLL", ">prot2", "MSHAREDPEPKRR");
		// Rows map gene, transcript and protein: prot1a and prot1b fall under G1, prot2 under G2.
		TestIO.write(tmp.getRoot(), "tr.txt", "G1\tT1a\tprot1a", "G1\tT1b\tprot1b", "G2\tT2\tprot2");
		TestIO.write(tmp.getRoot(), "r.txt", INSPECT, inspect(1, "M.UNIQAK.G", "x"), inspect(2, "K.GENEPEPK.S", "x"), inspect(3, "K.SHAREDPEPK.-", "x"), inspect(4, "K.NOTFOUNDK.A", "x"));
		String out = TestIO.captureOut(() -> PeptideAnalyzer.main(new String[] {path("r.txt"), t, path("tr.txt")}));
		// NOTFOUNDK is in no entry and is left out of the 3. UNIQAK lies only in prot1a, GENEPEPK
		// in prot1a and prot1b of G1, and SHAREDPEPK in prot1a of G1 and prot2 of G2, giving one
		// peptide for each count.
		assertTrue(out, out.contains("Total peptides: 3\n - unique: 1\n - locUnique: 1\n - sharedCount: 1\n"));
	}
}
