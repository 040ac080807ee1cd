package obnoTix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;

/** The jobs of GenomeClusterer, run through its main on a folder of location files. */
public class GenomeClustererTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A location row in the Inspect (or, with u, MS-GF+) column order. */
	private static String row(boolean u, String pep, String seq, int start, boolean unique, int count) {
		String core = pep.split("\\.")[1];
		String scores = u ? "1e-12\t0.001" : "0\t3.0\t2.0\t1e-10\t0.001";
		return "s.mzXML\t1\t" + pep + "\t" + scores + "\t" + seq + ".0.40000.1\tg.trie\t" + seq + "\t" + start + "\t" + (start + 21)
				+ "\t1\t" + core + "\t\t1\t" + unique + "\ttrue\t2\t" + count + "\t0.001";
	}

	/**
	 * chr1: unique UNIQAA and UNIQBB (both near gene tx1), shared EXPLAIN (a cluster), NOVELA and NOVELB
	 * (a cluster), LONELY alone. Shared-only clusters: SHAREDA chr1/chr2, SHAREDB chr2 twice
	 * (next to SHAREDA on chr2), SHAREDC chr1/chr2 (chr2 one near gene tx2), EXPLAIN on chr2.
	 */
	private String locs(boolean u) throws Exception {
		String h = "#" + (u ? GenomicLocator.GenomicColumns.GenomicHeader_msgfplus : GenomicLocator.GenomicColumns.GenomicHeader).trim();
		File d = tmp.newFolder();
		TestIO.write(d, "a.txt", h, row(u, "K.EXPLAINK.L", "chr1", 3000, false, 2), row(u, "K.UNIQAAK.L", "chr1", 1400, true, 1),
				row(u, "K.UNIQBBK.L", "chr1", 2000, true, 1), row(u, "K.NOVELAK.L", "chr1", 8000, true, 1),
				row(u, "K.NOVELBK.L", "chr1", 8100, true, 1), row(u, "K.LONELYK.L", "chr1", 12000, true, 1),
				row(u, "K.EXPLAINK.L", "chr2", 20000, false, 2));
		TestIO.write(d, "b.txt", h, row(u, "K.SHAREDAK.L", "chr1", 20000, false, 2), row(u, "K.SHAREDCK.L", "chr1", 30000, false, 2),
				row(u, "K.SHAREDAK.L", "chr2", 3000, false, 2), row(u, "K.SHAREDBK.L", "chr2", 3100, false, 2),
				row(u, "K.SHAREDBK.L", "chr2", 9000, false, 2), row(u, "K.SHAREDCK.L", "chr2", 15000, false, 2));
		return d.getPath();
	}

	private String genes() throws Exception {
		return TestIO.write(tmp.getRoot(), "genes.gff", "chr1\tref\tmRNA\t1001\t1300\t.\t+\t.\tID=tx1",
				"chr1\tref\tCDS\t1001\t1300\t.\t+\t0\tParent=tx1", "chr2\tref\tmRNA\t15501\t15800\t.\t+\t.\tID=tx2",
				"chr2\tref\tCDS\t15501\t15800\t.\t+\t0\tParent=tx2").getPath();
	}

	private String out(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private static String run(String... args) throws Exception {
		return TestIO.captureOut(() -> GenomeClusterer.main(args));
	}

	/** The cluster header lines of a _Clusters.txt file. */
	private static ArrayList<String> headers(String file) throws Exception {
		ArrayList<String> ret = new ArrayList<String>();
		for (String l : TestIO.read(new File(file)).split("\n"))
			if (l.startsWith("#"))
				ret.add(l);
		return ret;
	}

	@Test
	public void clustersSplitAtLinkageFilteredAndWrittenAsGff() throws Exception {
		String in = locs(false);
		run("-r", in, "-w", out("o1"), "-l", "1000", "-c", "2", "-m", "1", "-g", "1");
		assertTrue(new File(out("o1/chr1_Locations.txt")).exists());
		assertTrue(new File(out("o1/chr2_Locations.txt")).exists());
		// LONELY is below -c 2 and the shared-only clusters below -m 1
		assertEquals("[#chr1!0!2!3, #chr1!1!2!2]", headers(out("o1/chr1_Locations_Clusters.txt")).toString());
		assertEquals("", TestIO.read(new File(out("o1/chr2_Locations_Clusters.txt"))));
		String gff = TestIO.read(new File(out("o1/chr1_Locations_Clusters.gff")));
		assertEquals(5, gff.split("\n").length);
		assertTrue(gff.startsWith("chr1\tProteogenomics\tCDSpart\t1401\t1421\t"));
		assertTrue(gff.contains("Name=K.NOVELBK.L;Locations=1;SpliceSegment=0;IsNovel=true;Parent=#chr1!1!2!2\n"));
		// spliced locations on both strands: a CDSpart per exon and the intron between, with the GFF strand
		TestIO.write(new File(in), "c.txt", "#" + GenomicLocator.GenomicColumns.GenomicHeader.trim(),
				"s\t1\tK.SPLAK.L\t0\t3.0\t2.0\t1e-10\t0.001\tp\tg.trie\tchr3\t100\t220\t1\tSP:LAK\t111-200\t1\ttrue\ttrue\t2\t1\t0.5",
				"s\t1\tK.SPLBK.L\t0\t3.0\t2.0\t1e-10\t0.001\tp\tg.trie\tchr3\t150\t270\t0\tSP:LBK\t249-160\t1\ttrue\ttrue\t2\t1\t0.5");
		run("-r", in, "-w", out("o3"), "-c", "1", "-m", "1", "-g", "1");
		String spans = "";
		for (String l : TestIO.read(new File(out("o3/chr3_Locations_Clusters.gff"))).split("\n"))
			spans += l.substring(0, l.lastIndexOf('\t')).replace("chr3\tProteogenomics\t", "") + "\n";
		assertEquals("CDSpart\t251\t270\t0.5\t-\t0\nintron\t161\t250\t.\t-\t.\nCDSpart\t151\t160\t0.5\t-\t1\n"
				+ "CDSpart\t101\t110\t0.5\t+\t0\nintron\t111\t200\t.\t+\t.\nCDSpart\t201\t220\t0.5\t+\t2\n", spans);

		run("-r", in, "-w", out("o2"), "-l", "100", "-m", "1");
		assertEquals("[#chr1!0!1!1, #chr1!1!1!1, #chr1!2!2!2, #chr1!3!1!1]", headers(out("o2/chr1_Locations_Clusters.txt")).toString());
	}

	@Test
	public void clustersNearAGeneAreIntragenic() throws Exception {
		String log = run("-r", locs(false), "-w", out("o"), "-m", "1", "-k", genes());
		assertEquals("[#chr1!0!2!3!tx1, #chr1!1!2!2, #chr1!2!1!1]", headers(out("o/chr1_Locations_Clusters.txt")).toString());
		assertTrue(log.contains("TotalClusters: 3\nIntergenic: 2\nIntragenic: 1\n"));
	}

	@Test
	public void eventFileWithCountsAndKnownPeptides() throws Exception {
		String in = locs(false), gff = genes();
		String log = run("-r", in, "-w", out("o1"), "-m", "1", "-k", gff, "-e", out("e1.txt"), "-f", "1");
		String ev = TestIO.read(new File(out("e1.txt")));
		assertTrue(ev.startsWith("1400-3021\nGeneBoundary\ntx1\n"));
		assertTrue(ev.contains("\tEXPLAINK\t\t1\tfalse\ttrue\t2\t2\t0.001\t2\t1\t0.999999\t0.9999994995\n8000-8121\nNovelGene\n"));
		assertTrue(log.contains("GeneBoundary:1\nReverseStrand:0\nNovelGene:1\n"));

		// known peptides: KNOWNA only in prot1 (tx1), KNOWNB in prot1 and prot2 (another gene)
		File k = tmp.newFolder("known");
		TestIO.write(k, "k.txt", "#SpectrumFile\tScan#\tAnnotation\tProtein", "k.mzXML\t1\tK.KNOWNAK.L\tprot1", "k.mzXML\t2\tK.KNOWNBK.R\tprot1");
		TestIO.write(tmp.getRoot(), "known.fasta", ">prot1 a", "MKNOWNAKLLKNOWNBKR", ">prot2 b", "MAAKNOWNBKGG");
		trieUtils.TrieDB.prepDB(out("known.fasta"), out("known.trie"));
		TestIO.write(tmp.getRoot(), "tr.txt", "gene1\ttx1\tprot1", "gene2\ttx2\tprot2");
		run("-r", in, "-w", out("o2"), "-m", "1", "-k", gff, "-e", out("e2.txt"), "-i", k.getPath(), "-t", out("known.trie"), "-a", out("tr.txt"));
		String[] lines = TestIO.read(new File(out("e2.txt"))).split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].startsWith("tx1\tGeneBoundary\tK.UNIQAAK.L:1400-1421:1:true,"));
		assertTrue(lines[0].endsWith("\t3\tfalse\tKNOWNAK\t\tKNOWNBK\t2\t1\t0.999999\t0.9999994995"));
		assertTrue(lines[1].startsWith("chr1\t8000\t8121\t"));
	}

	/** Runs -y with -e and checks the component file and the shared event files beside it. */
	private void checkShared(boolean u) throws Exception {
		String[] args = { "-r", locs(u), "-w", out("o"), "-m", "1", "-k", genes(), "-e", out("e.txt"), "-y", out("shared.txt"), "-u" };
		run(u ? args : java.util.Arrays.copyOf(args, args.length - 1));
		String comp = TestIO.read(new File(out("shared.txt")));
		assertTrue(comp.startsWith("#Component:0,clusters:3,peptides:2\n0\ts.mzXML\t1\tK.SHAREDAK.L\t" + (u ? "1e-12\t" : "0\t3.0\t")));
		assertTrue(comp.contains("\n\n#Component:1,clusters:2,peptides:1\n0\ts.mzXML\t1\tK.SHAREDCK.L\t"));
		assertFalse(comp.contains("EXPLAIN")); // its only peptide is in a written cluster
		// component 1 is left out: its chr2 locus lies by tx2, its chr1 locus is a novel gene
		String[] table = TestIO.read(new File(out("shared.events.table.txt"))).split("\n");
		assertEquals("#ComponentNum\tLocusNum\tOtherEventInfo", table[0]);
		assertEquals(4, table.length);
		assertTrue(table[3].startsWith("0\t2\tchr"));
		assertTrue(TestIO.read(new File(out("shared.events.expanded.txt"))).contains("3000-3121\nNovelGene\n"));
		assertEquals(4, TestIO.read(new File(out("shared.events.gff"))).split("\n").length);
		assertEquals(2, TestIO.read(new File(out("e.txt"))).split("\n").length);
	}

	@Test
	public void sharedClustersGroupedIntoComponents() throws Exception {
		checkShared(false);
	}

	@Test
	public void msgfPlusLocationFiles() throws Exception {
		checkShared(true);
		assertEquals("[#chr1!0!2!3!tx1, #chr1!1!2!2, #chr1!2!1!1]", headers(out("o/chr1_Locations_Clusters.txt")).toString());
	}
}
