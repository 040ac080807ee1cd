/*
 * Exercises InspectAnnotation and MSGFPlusParser on tab-separated search-result rows that each
 * test writes into its own temporary folder. Rows are built either from header names or from fixed
 * column orders, then checked field by field. toString is checked to write a row back in its
 * header order. The static loaders are checked to read a file or a directory of results and to
 * index rows by protein.
 */
package basicUtils;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;

/** MSGFPlusParser's job and the rules of InspectAnnotation rows: column matching, toString, loaders. */
public class InspectAnnotationTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so no file written by
	 * one test reaches another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sixteen MS-GF+ column names. QValue is the fifteenth, the field that msgf fills with its q
	 * argument.
	 */
	static final String MSGF_HEAD = "#SpecFile\tSpecID\tScanNum\tFragMethod\tPrecursor\tIsotopeError\tPrecursorError(Da)\tCharge\tPeptide\tProtein\tDeNovoScore\tMSGFScore\tSpecEValue\tEValue\tQValue\tPepQValue";

	/**
	 * Builds one row that lines up with MSGF_HEAD. For example, msgf(7, ...) begins r.mzML,
	 * index=7, 7, so scan feeds both SpecID and ScanNum. Charge is always 2, and q lands in
	 * QValue.
	 */
	static String msgf(int scan, String pep, String prot, String q) {
		return "r.mzML\tindex=" + scan + "\t" + scan + "\tCID\t500.2\t0\t0.01\t2\t" + pep + "\t" + prot + "\t50\t40\t1e-10\t1e-5\t" + q + "\t0.5";
	}

	@Test
	public void msgfPlusParserKeepsRowsUpToTheCutOff() throws Exception {
		// The QValues in file order are 0.0, 0.005, 0.02 and 0.001. The last row passes the 0.01
		// cut-off, yet only two rows are expected back, so reading ends at the first row over the
		// cut-off.
		File f = TestIO.write(tmp.getRoot(), "r.tsv", MSGF_HEAD, msgf(7, "K.M+15.995PEPK.A", "P1(pre=K,post=A)", "0.0"),
			msgf(9, "R.NEXTK.G", "XXX_P2(pre=R,post=G)", "0.005"), msgf(3, "R.LATER.G", "P3(pre=R,post=G)", "0.02"), msgf(4, "R.LOW.G", "P4", "0.001"));
		InspectAnnotation[] r = MSGFPlusParser.getAllPSMs(f.getPath(), 0.01);
		assertEquals(2, r.length);
		assertEquals("K.M+15.995PEPK.A", r[0].Annotation);
		assertEquals("r.mzML", r[0].SpectrumFile);
		// ScanNumber is an array, and its first slot holds the ScanNum field.
		assertEquals(7, r[0].ScanNumber[0]);
		assertEquals(2, r[0].Charge);
		// The XXX_ prefix and the (pre,post) suffix stay in ProteinName exactly as written.
		assertEquals("XXX_P2(pre=R,post=G)", r[1].ProteinName);
		// FDR takes the QValue column.
		assertEquals(0.005, r[1].FDR, 0);
	}

	@Test
	public void columnsAreMatchedByName() {
		String[] h = {"Protein", "Annotation", "Scan#", "SpecProb", "LocalFDR", "p-value", "Charge", "SpectrumFile"};
		// The row has seven fields for eight names, so SpectrumFile gets no field and stays null.
		// The Scan# field 5,6 becomes two scan numbers, and p-value feeds FDR.
		InspectAnnotation a = new InspectAnnotation("P1\tK.PEPK.A\t5,6\t1e-9\t\t0.01\t3", h);
		assertEquals("K.PEPK.A", a.Annotation);
		assertEquals("P1", a.ProteinName);
		assertArrayEquals(new int[] {5, 6}, a.ScanNumber);
		assertEquals(1e-9, a.SpecProb, 0);
		assertEquals(0, a.LocalFDR, 0); // empty field: default
		assertEquals(0.01, a.FDR, 0);
		assertEquals(3, a.Charge);
		assertNull(a.SpectrumFile);
		// no header: the Inspect column order; columns absent keep their defaults
		InspectAnnotation d = new InspectAnnotation("x.mzXML\t12\tR.AK.G\tP2\t2\t1.5\t4\t1\t1\t0.5\t0.5\t0.3\t2\t0.05\t2.5\t0.5\t0.4\t8\t99\t700", null);
		// With a null header the default order applies. Counting from 0, field 5 is MQScore, field
		// 13 is FDR and field 14 is FScore. The last three fields are ProteinID, TrieDBPos and
		// SpecFileOffset.
		assertEquals("SpectrumFile", d.columnHeaders[0]);
		assertEquals(12, d.ScanNumber[0]);
		assertEquals(1.5, d.MQScore, 0);
		assertEquals(2.5, d.FScore, 0);
		assertEquals(0.05, d.FDR, 0);
		assertEquals(8, d.ProteinID);
		assertEquals(99, d.TrieDBPos);
		assertEquals(700, d.SpecFileOffset);
		// SpecProb has no column in that order, so it keeps -1.
		assertEquals(-1, d.SpecProb, 0);
		// A header without Scan# leaves ScanNumber as the one-element array {-1}.
		assertArrayEquals(new int[] {-1}, new InspectAnnotation("P1", new String[] {"Protein"}).ScanNumber);
		// MS-GF+ flag: names in any case, FDR or QValue, Scan# or ScanNum; no header: MS-GF+ order
		InspectAnnotation m = new InspectAnnotation("f.mzML\t4\tR.PEP.K\tP9\t3\t0.03\t1e-8", true, new String[] {"SPECFILE", "scan#", "Peptide", "protein", "Charge", "FDR", "SpecProb"});
		// SpecProb is printed through double-to-string conversion, so 1e-8 appears as 1.0E-8.
		assertEquals("f.mzML 4 R.PEP.K P9 3 0.03 1.0E-8", m.SpectrumFile + " " + m.ScanNumber[0] + " " + m.Annotation + " " + m.ProteinName + " " + m.Charge + " " + m.FDR + " " + m.SpecProb);
		// replace inserts a title field after ScanNum. With a null header the MS-GF+ order still
		// reads scan 9, QValue 0.004 into FDR, and the peptide.
		InspectAnnotation n = new InspectAnnotation(msgf(9, "R.NEXTK.G", "P2", "0.004").replace("\tCID", "\ttitle\tCID"), true, null);
		assertEquals(9, n.ScanNumber[0]);
		assertEquals(0.004, n.FDR, 0);
		assertEquals("R.NEXTK.G", n.Annotation);
	}

	@Test
	public void toStringWritesTheRowBackWithIsNovelAppended() {
		String[] h = {"SpectrumFile", "Scan#", "Annotation", "Protein", "Charge", "MQScore", "RecordNumber", "DBFilePos"};
		String line = "x.mzXML\t12\tM+16PEPK\tchr1.1.90.1\t2\t1.50\t8\t99";
		InspectAnnotation a = new InspectAnnotation(line, h);
		// The row comes back unchanged, including 1.50 rather than 1.5.
		assertEquals(line, a.toString());
		// IsNovel is written only once the headers name it, and appendToArray adds that name at
		// the end.
		a.columnHeaders = Utils.appendToArray(a.columnHeaders, "IsNovel");
		a.IsNovel = true;
		assertEquals(line + "\ttrue", a.toString());
		// a known hit, as DetermineNovelty fills it
		a.AnnotationWithFlanking = "K.M+16PEPK.A";
		a.ProteinName = "NP_1";
		a.ProteinID = 4;
		a.TrieDBPos = 321;
		a.IsNovel = false;
		// AnnotationWithFlanking replaces the Annotation column. ProteinID and TrieDBPos fill
		// RecordNumber and DBFilePos, so 4 and 321 take the place of 8 and 99.
		assertEquals("x.mzXML\t12\tK.M+16PEPK.A\tNP_1\t2\t1.50\t4\t321\tfalse", a.toString());
		// On an MS-GF+ row the flanked peptide goes into the Peptide column. IsNovel, never set
		// here, prints false.
		InspectAnnotation m = new InspectAnnotation("f.mzML\t4\tPEPK\tP9\t3", true, new String[] {"SpecFile", "Scan#", "Peptide", "Protein", "Charge"});
		m.columnHeaders = Utils.appendToArray(m.columnHeaders, "IsNovel");
		m.AnnotationWithFlanking = "R.PEPK.G";
		m.ProteinName = "NP_2";
		assertEquals("f.mzML\t4\tR.PEPK.G\tNP_2\t3\tfalse", m.toStringMSGFDBFormat());
	}

	@Test
	public void loadersReadRowsPeptidesAndProteins() throws Exception {
		File d = tmp.newFolder("res");
		String h = "#SpectrumFile\tScan#\tAnnotation\tProtein\tCharge";
		File a = TestIO.write(d, "a.txt", h, "r1\t1\tK.M+16PEPK.A\tP1\t2", "", "r1\t2\tK.MPEPK.A\tP1\t2", "r1\t3\tR.OTHERK.G\tP1\t3",
			"#Protein\tAnnotation", "P2\tR.OTHERK.G");
		TestIO.write(d, "b.txt", h, "r2\t1\tK.NEWK.A\tP3\t2");
		// The blank line is skipped. The second # line becomes the header for the rows after it,
		// so the last row reads P2 as its protein even though Protein is now the first column.
		InspectAnnotation[] rows = InspectAnnotation.LoadInspectResultsFile(a.getPath());
		assertEquals(4, rows.length);
		assertEquals("P2", rows[3].ProteinName);
		assertEquals("R.OTHERK.G", rows[3].Annotation);
		// Two peptides result: M+16PEPK counts as MPEPK once flanks and modifications are
		// stripped, and OTHERK, which appears twice, counts once.
		assertEquals(2, InspectAnnotation.LoadPeptidesFile(a.getPath()).length);
		// The directory adds NEWK from b.txt to the two peptides of a.txt.
		assertEquals(3, InspectAnnotation.LoadPeptidesDir(d.getPath()).length);
		Hashtable<String, Object[]> prots = InspectAnnotation.LoadIntoProteinHashtable(a.getPath());
		// Each entry holds the distinct stripped peptides in first-seen order, then the protein's
		// row count. P1 therefore has three rows but only two peptides.
		ArrayList<String> p1 = (ArrayList<String>) prots.get("P1")[0];
		assertEquals("[MPEPK, OTHERK]", p1.toString());
		assertEquals(3, prots.get("P1")[1]);
		assertEquals(1, prots.get("P2")[1]);
		// indexOfNoSpecFile: spectrum file ignored, nulls skipped, charge counts
		InspectAnnotation q = new InspectAnnotation("elsewhere\t1\tK.M+16PEPK.A\tP1\t2", h.substring(1).split("\t"));
		// q matches rows[0] in every field except its spectrum file.
		assertEquals(0, InspectAnnotation.indexOfNoSpecFile(rows, q));
		rows[0] = null;
		// With rows[0] nulled, rows[1] still differs from q by the +16, so nothing matches.
		assertEquals(-1, InspectAnnotation.indexOfNoSpecFile(rows, q));
		// Charge 2 against the row's charge 3 is enough to miss.
		assertEquals(-1, InspectAnnotation.indexOfNoSpecFile(rows, new InspectAnnotation("r1\t3\tR.OTHERK.G\tP1\t2", h.substring(1).split("\t"))));
	}
}
