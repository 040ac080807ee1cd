/*
 * Searches peptides in the graph from BuildSpliceGraphTest.graph, written as the only file in a
 * graphs folder. GenomicLocator maps Inspect results onto the graph in a child JVM, and its
 * location rows are checked. ORFUseAnalyzer reads six-frame location rows and counts how many of
 * their peptides that folder's graphs recover. MS2DB.GetAllLocations is called directly to check
 * how paths through exons map back to genome coordinates.
 */
package bellaVio;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import obnoTix.GenomicLocator;
import obnoTix.ORFUseAnalyzer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;

/** Peptide search in a splice graph: the jobs of GenomicLocator -t x.ms2db and ORFUseAnalyzer -d, and MS2DB's rules. */
public class MS2DBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File graph() throws Exception {
		// The expected graph text, trimmed of its trailing newline, becomes the input graph.
		return TestIO.write(tmp.newFolder("graphs"), "graph.ms2db", BuildSpliceGraphTest.graph().trim());
	}

	@Test
	public void genomicLocatorLocatesSplicedAndUnsplicedPeptides() throws Exception {
		File d = tmp.getRoot();
		// The tail shared by every result row: charge 2, MQScore 3.5, p-value 0.001, F-Score 2.5
		// and SpecProb 1e-9, then 0, 0 and 100 for RecordNumber, DBFilePos and SpecFilePos.
		String row = "\t2\t3.5\t0.001\t2.5\t1e-9\t0\t0\t100";
		File res = TestIO.write(d, "results.txt", "#SpectrumFile\tScan#\tAnnotation\tProtein\tCharge\tMQScore\tp-value\tF-Score\tSpecProb\tRecordNumber\tDBFilePos\tSpecFilePos",
			"a.mzXML\t1\tK.LVGPSGNF.R\tp" + row, "a.mzXML\t2\tR.IHVSTKLV.-\tp" + row, "a.mzXML\t3\tK.TCQAARQRP.S\tp" + row,
			"a.mzXML\t4\tK.RIALTCQA.A\tp" + row, "a.mzXML\t5\tK.WWWWWWW.K\tp" + row);
		File locs = new File(d, "locs.txt");
		String g = graph().getPath();
		TestIO.Run r = TestIO.runJava("obnoTix.GenomicLocator", "-r", res.getPath(), "-t", g, "-w", locs.getPath());
		assertEquals(r.output, 0, r.exit);
		String out = TestIO.read(locs);
		assertEquals(out, 5, out.split("\n").length);
		// The suffix comes out as D, not the input's R, and the scores are copied through, with
		// SpecProb printed as 1.0E-9.
		assertTrue(out, out.contains("\tK.LVGPSGNF.D\t100\t3.5\t2.5\t1.0E-9\t"));
		// A spliced hit on + spans 38-162 with ':' at the junction, and its intron is written
		// 51-150.
		assertTrue(out, out.contains("\tSplice@chr1@graph.ms2db@0@1$38-50$150-162\t" + g + "\tchr1\t38\t162\t1\tLVGP:SGNF\t51-150\t1\ttrue\ttrue\t2\t1\t"));
		assertTrue(out, out.contains("\tN.IHVSTKLV.G\t") && out.contains("\tchr1\t20\t44\t1\tIHVSTKLV\t\t1\ttrue"));
		// On strand 0 the segments and the intron run high to low: 100-115 comes before 38-50, and
		// the intron is 99-50.
		assertTrue(out, out.contains("\tSplice@chr2@graph.ms2db@4@0$100-115$38-50\t") && out.contains("\tchr2\t38\t115\t0\tTCQAA:RQRP\t99-50\t"));
		assertTrue(out, out.contains("\tchr2\t103\t127\t0\tRIALTCQA\t\t"));
	}

	/** A six-frame location row; ORFUseAnalyzer reads the protein name, IsUnique and the peptide. */
	private static String loc(String pep, String prot, boolean unique) {
		return "a\t1\t" + pep + "\t0\t1\t1\t1\t1\t" + prot + "\tsf.trie\tchr1\t0\t24\t1\t" + pep + "\t\t1\t" + unique + "\ttrue\t2\t1\t0";
	}

	@Test
	public void orfUseAnalyzerCountsPeptidesRecoveredInGraphs() throws Exception {
		final File g = graph();
		String head = "#" + GenomicLocator.GenomicColumns.GenomicHeader.trim();
		final File locs = TestIO.write(tmp.getRoot(), "locs.txt", head, loc("K.IHVSTKLV.G", "chr1.20.170.1", true),
			loc("Q.HETCWPSVN.R", "chr1.31.181.1", true), loc("T.SAWTLAMNL.X", "chr1.180.300.1", true), loc("K.LVGPSGNF.D", "chr1.8.158.1", false),
			loc("K.MMMMK.G", "chr1.100.160.1", true));
		// The protein name's numbers give the ORF length. 170-20 = 150 bases is 50 codons, so
		// three rows land in [50-59], and 300-180 = 120 bases is 40 codons. LVGPSGNF's row is not
		// unique, so it counts as a location but not as a peptide.
		String out = TestIO.captureOut(() -> ORFUseAnalyzer.main(new String[] {"-r", locs.getPath(), "-d", g.getParent()}));
		// an ORF of 20 codons is counted in the first bin
		assertTrue(out, out.contains(" - loaded 5 locations\n[40-49]: 2 locations with 2 peptides with 0 recovered!\n"
			+ "[50-59]: 3 locations with 2 peptides with 2 recovered!\n[60-69]: 0 locations"));
	}

	/**
	 * A codon across a junction on strand 0 is wrapped in ';' and the intron written (b-1)-a; pieces
	 * that touch are no junction; a location reached by several paths comes once; no edge, no hit.
	 */
	@Test
	public void getAllLocationsMapsPathsToGenome() throws Exception {
		MS2DB db = new MS2DB(graph().getPath());
		Hashtable<String, ArrayList<Object[]>> locs = db.GetAllLocations(new String[] {"LVRRQDSVLV", "HETCWPSVN", "HETCWPIG", "IHVSTKLV", "SVNRRVIL", null});
		// Four keys remain, because the null is skipped and SVNRRVIL finds no hit.
		assertEquals(4, locs.size());
		// Each hit is an array holding the flanked peptide, start, end, the peptide with junction
		// marks, the intron, the chromosome, the id and the strand.
		assertArrayEquals(new Object[] {"*.LVRRQDSVLV.P", 34, 114, "LVRR;Q;DSVLV", "99-50", "chr2", "Splice@chr2@graph.ms2db@4@0$100-114$34-50", 0},
			locs.get("LVRRQDSVLV").get(0));
		// The path runs from exon 0 into exon 1, which touch at 50, so no intron and no mark are
		// written.
		assertArrayEquals(new Object[] {"Q.HETCWPSVN.-", 31, 58, "HETCWPSVN", "", "chr1", "Splice@chr1@graph.ms2db@0@1$31-58", 1},
			locs.get("HETCWPSVN").get(0));
		Object[] straddle = locs.get("HETCWPIG").get(0);
		assertEquals("HETCWP;I;G 31 155 51-150", straddle[3] + " " + straddle[1] + " " + straddle[2] + " " + straddle[4]);
		// It lies inside exon 0, where both paths 0-1 and 0-2 begin, yet it is listed once.
		assertEquals(1, locs.get("IHVSTKLV").size());
	}
}
