/*
 * Exercises ParamList's parameter-file reader and writer, plus the DBSearchAnnotation and
 * MSGFPlusAnnotation loaders, on small files in a temporary folder. results writes one MS-GF+
 * style table that the loader tests share. That table is read either in file order or cut down to
 * the best target and best decoy of each spectrum, sorted by a score column. A missing required
 * column ends the JVM, so that case runs in a child process through Load.
 */
package basicUtils;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;

/** The public loaders of parameter files and database search results. */
public class ResultFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The columns printed by the tests that compare whole tables.
	 */
	private static final String[] SHOW = {"SpecID", "Protein", "SpecEValue"};

	/** Spectrum index=1: two targets and a decoy; index=2: a target; index=3: a decoy only. */
	private File results() throws Exception {
		// The blank line checks that loaders skip empty lines. Decoys carry XXX_ or xxx_, so the
		// prefix is matched in either case.
		return TestIO.write(tmp.getRoot(), "r.tsv", "#SpecFile\tSpecID\tScanNum\tCharge\tPeptide\tProtein\tSpecEValue\tQValue",
				"a.mzML\tindex=1\t10\t2\tK.PEPTIDE.R\tP1(pre=K,post=R)\t1e-5\t0.01",
				"a.mzML\tindex=1\t10\t2\tK.PEPTIDEK.R\tXXX_P2(pre=K,post=R)\t1e-7\t0.0",
				"a.mzML\tindex=1\t10\t3\tK.PEPM+16TIDE.R\tP3(pre=K,post=-);P4(pre=R,post=A)\t1e-9\t0.0",
				"a.mzML\tindex=2\t11\t2\tK.AAAK.R\tP1(pre=K,post=R)\t1e-3\t0.2", "",
				"a.mzML\tindex=3\t12\t2\tK.CCCK.R\txxx_P9(pre=K,post=R)\t1e-6\t0.05");
	}

	/**
	 * Joins each annotation's chosen columns with commas and writes one line per annotation, each
	 * ending in a newline. An empty array gives the empty string.
	 */
	private static String rows(DBSearchAnnotation[] anns, String[] cols) {
		String ret = "";
		for (int i = 0; i < anns.length; i++)
			ret += anns[i].toString(cols, ",") + "\n";
		return ret;
	}

	@Test
	public void parseParamFileAndWriteParams() throws Exception {
		File cfg = TestIO.write(tmp.getRoot(), "p.cfg", "Tol=0.5,1.0", "MinOrf=7", "# comment", "Mods=a,b", "Unknown=3", "TOL=0.7");
		// Names match in any case, and a later line replaces an earlier one, so TOL=0.7 gives Tol
		// its single value. Mods has two values where three are expected and stays null. Unknown
		// is not a listed name and is dropped.
		ParamList p = ParamList.ParseParamFile(cfg.getPath(), new String[] {"tol", "MINORF", "Mods"}, new int[] {1, 1, 3});
		assertArrayEquals(new String[] {"0.7"}, p.getValue("Tol"));
		assertArrayEquals(new String[] {"7"}, p.getValue("minorf"));
		assertNull(p.getValue("mods"));
		assertFalse(p.containsParam("unknown"));
		p.setParam("mods", new String[] {"x", "y"});
		File out = new File(tmp.getRoot(), "w.cfg");
		p.writeParams(out.getPath());
		String w = TestIO.read(out);
		// Three lines are written, one per known name, in lower case with values joined by ';'.
		// The test checks that each line is present but not their order.
		assertEquals(3, w.split("\n").length);
		assertTrue(w, w.contains("tol=0.7\n") && w.contains("minorf=7\n") && w.contains("mods=x;y\n"));
	}

	@Test
	public void loadResultsFileKeepsFileOrder() throws Exception {
		DBSearchAnnotation[] anns = DBSearchAnnotation.LoadResultsFile(results().getPath());
		// Five rows, because the blank line is skipped.
		assertEquals(5, anns.length);
		assertEquals("index=1,XXX_P2(pre=K,post=R),1e-7", anns[1].toString(SHOW, ","));
		assertEquals("index=3,xxx_P9(pre=K,post=R),1e-6", anns[4].toString(SHOW, ","));
		// A file with a header but no rows gives an empty array here.
		assertEquals(0, DBSearchAnnotation.LoadResultsFile(TestIO.write(tmp.getRoot(), "e.tsv", "#Protein\tCharge").getPath()).length);
	}

	/** The best target and the best decoy of each spectrum, in increasing order. */
	@Test
	public void twoVotesKeepsBestTargetAndDecoyPerSpectrum() throws Exception {
		// Rows are grouped by SpecFile plus SpecID. For index=1, P3 (1e-9) beats P1 (1e-5) as the
		// target and XXX_P2 (1e-7) is the decoy. The other two spectra keep their single row each.
		// The four survivors are then ordered by SpecEValue, from 1e-9 up to 1e-3.
		DBSearchAnnotation[] anns = DBSearchAnnotation.LoadResultsFileIncreasingOrderTwoVotes_Double(results().getPath(), "SpecEValue",
				"SpecFile", "SpecID");
		assertEquals("index=1,P3(pre=K,post=-);P4(pre=R,post=A),1e-9\nindex=1,XXX_P2(pre=K,post=R),1e-7\n"
				+ "index=3,xxx_P9(pre=K,post=R),1e-6\nindex=2,P1(pre=K,post=R),1e-3\n", rows(anns, SHOW));
		// Unlike LoadResultsFile, this loader returns null for a file with no rows.
		assertNull(DBSearchAnnotation.LoadResultsFileIncreasingOrderTwoVotes_Double(
				TestIO.write(tmp.getRoot(), "e.tsv", "#Protein\tCharge").getPath(), "x", "y", "z"));
	}

	/** Sorted rows merged into a sorted list: increasing order, a new row before an equal one. */
	@Test
	public void insertInIncreasingOrderMergesSortedRows() throws Exception {
		DBSearchAnnotation[] a = DBSearchAnnotation.LoadResultsFile(TestIO.write(tmp.getRoot(), "q.tsv", "#Protein\tCharge\tQValue",
				"a\t2\t0.001", "b\t2\t0.004", "c\t2\t0.002", "d\t2\t0.003", "e\t2\t0.004").getPath());
		ArrayList<DBSearchAnnotation> sorted = new ArrayList<DBSearchAnnotation>(Arrays.asList(a[0], a[1]));
		// The list starts as [a 0.001, b 0.004]. Inserting c 0.002, d 0.003 and e 0.004 gives a,
		// c, d, e, b, because e ties with b and lands ahead of it. The method returns the list, so
		// the result is assigned back.
		sorted = DBSearchAnnotation.insertInIncreasingOrder_Double(sorted, Arrays.copyOfRange(a, 2, 5), "QValue");
		assertEquals("a\nc\nd\ne\nb\n", rows(sorted.toArray(new DBSearchAnnotation[0]), new String[] {"Protein"}));
	}

	/** MS-GF+ rows: cut-off is inclusive; SpecID, Protein, flanks and the unmodified peptide are parsed. */
	@Test
	public void msgfPlusTwoVotesWithCutOff() throws Exception {
		DBSearchAnnotation[] anns = MSGFPlusAnnotation.LoadResultsFileIncreasingOrderTwoVotes_Double(results().getPath(), "SpecEValue",
				"SpecFile", "SpecID", 1e-6);
		// SpecID loses its index= prefix. For P3;P4 only the first protein and its flanks K and -
		// are kept, and +16 is stripped from the peptide. The 1e-6 row stays and the 1e-3 row
		// falls past the cut-off.
		assertEquals("1,P3,K,-,PEPMTIDE,1e-9\n1,XXX_P2,K,R,PEPTIDEK,1e-7\n3,xxx_P9,K,R,CCCK,1e-6\n",
				rows(anns, new String[] {"SpecID", "Protein", "Prefix", "Suffix", "UnmoddedPeptide", "SpecEValue"}));
	}

	@Test
	public void missingColumnEndsWithError18() throws Exception {
		File f = TestIO.write(tmp.getRoot(), "bad.tsv", "#SpecFile\tProtein", "a\tP1");
		// A separate JVM runs Load, so exit code 18 can be read without ending the test JVM.
		TestIO.Run r = TestIO.runJava("basicUtils.ResultFilesTest$Load", f.getPath());
		assertEquals(18, r.exit);
		assertTrue(r.output, r.output.contains("ERROR 18: missing column: DBSearch header must contain the column 'Charge'"));
	}

	/** Runs LoadResultsFile in a child JVM, since its error ends the JVM. */
	public static class Load {
		public static void main(String[] args) {
			DBSearchAnnotation.LoadResultsFile(args[0]);
		}
	}
}
