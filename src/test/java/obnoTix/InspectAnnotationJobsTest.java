/*
 * Runs GeneralCounter and ResultValidator on small Inspect result files and on location files,
 * then checks what they print. Most tests call main in-process and capture standard output through
 * TestIO.captureOut. The compare-file test starts a child JVM with TestIO.runJava so that its exit
 * status can also be checked. dir() builds the shared two-file folder, and loc() builds location
 * rows.
 */
package obnoTix;

import static org.junit.Assert.*;

import java.io.File;

import basicUtils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;

/** The jobs of GeneralCounter and ResultValidator that read rows through InspectAnnotation. */
public class InspectAnnotationJobsTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it after, so tests can reuse names
	 * such as a.txt.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String HEAD = "#SpectrumFile\tScan#\tAnnotation\tProtein\tCharge\tMQScore\tp-value\tF-Score\tRecordNumber\tDBFilePos\tSpecFilePos";
	/**
	 * R1 and R2 carry the same sequence MPEPTIDE, R1 with a +16 modification, so together they
	 * count as one peptide sequence but two modification forms.
	 */
	static final String R1 = "run1.mzXML\t101\tK.M+16PEPTIDE.R\tchr1.300.912.1\t2\t1.5\t0.001\t2.5\t3\t120\t5000";
	static final String R2 = "run1.mzXML\t102\tK.MPEPTIDE.R\tchr1.300.912.1\t2\t1.2\t0.002\t2.1\t3\t120\t6000";
	/**
	 * R3 and R4 share an annotation but differ in charge and scores, so they add two PSMs and one
	 * form.
	 */
	static final String R3 = "run1.mzXML\t103\tR.ANOTHERK.G\tchr2.10.400.0\t3\t0.9\t0.01\t1.1\t5\t220\t7000";
	static final String R4 = "run1.mzXML\t104\tR.ANOTHERK.G\tchr2.10.400.0\t2\t0.8\t0.02\t1.0\t5\t220\t8000";
	/**
	 * R5 is only in b.txt, which makes NEWPEPK the form missing from a.txt.
	 */
	static final String R5 = "run2.mzXML\t105\tK.NEWPEPK.A\tchr3.1.90.1\t2\t0.7\t0.03\t0.9\t7\t20\t9000";

	private File dir() throws Exception {
		File d = tmp.newFolder("res");
		// The blank line must not count as a PSM. a.txt gives 4 PSMs, the sequences MPEPTIDE and
		// ANOTHERK, and 3 forms. b.txt adds NEWPEPK, so the totals over both files are 3 sequences
		// and 4 forms.
		TestIO.write(d, "a.txt", HEAD, R1, R2, "", R3, R4);
		TestIO.write(d, "b.txt", HEAD, R1, R5);
		return d;
	}

	@Test
	public void generalCounterCountsInspectFolder() throws Exception {
		final File d = dir();
		// In these tests -t 0 goes with Inspect result files and -t 1 with location files.
		String out = TestIO.captureOut(() -> GeneralCounter.main(new String[] {"-r", d.getPath(), "-t", "0"}));
		assertTrue(out, out.contains("a.txt\n   4 PSMs\n   2 peptide sequences\n   3 modification forms\n"));
		assertTrue(out, out.contains("b.txt\n   2 PSMs\n   2 peptide sequences\n   2 modification forms\n"));
		assertTrue(out, out.endsWith("Total : 3 peptide sequences\nTotal : 4 modification forms\n"));
	}

	@Test
	public void generalCounterReportsFormsMissingFromCompareFile() throws Exception {
		File d = dir();
		// -b names the file compared against: each form in b.txt that is absent from a.txt is
		// printed with its row.
		TestIO.Run r = TestIO.runJava("obnoTix.GeneralCounter", "-r", new File(d, "a.txt").getPath(), "-t", "0", "-b", new File(d, "b.txt").getPath());
		assertEquals(r.output, 0, r.exit);
		assertTrue(r.output, r.output.contains("   2 PSMs in other file"));
		assertTrue(r.output, r.output.contains("File A does not contain unmodded peptide form of K.NEWPEPK.A\n" + R5 + "\n"));
		assertTrue(r.output, r.output.contains("File A does not contain modded peptide form of K.NEWPEPK.A\n" + R5 + "\n"));
		// R1 is in both files, so its form must not be reported.
		assertFalse(r.output, r.output.contains("form of K.M+16PEPTIDE.R"));
	}

	static final String LOCHEAD = "#" + GenomicLocator.GenomicColumns.GenomicHeader.trim();

	/**
	 * The sequence column holds Utils.GetUnModded of pep. The field after it is left empty, and
	 * count fills the next one.
	 */
	static String loc(int scan, String pep, int start, int end, int count) {
		return "run1.mzXML\t" + scan + "\t" + pep + "\t0\t1.0\t2.0\t1e-9\t0.001\tchr1.300.912.1\tdb.trie\tchr1\t" + start + "\t" + end
			+ "\t1\t" + Utils.GetUnModded(pep) + "\t\t" + count + "\ttrue\ttrue\t2\t1\t0.01";
	}

	@Test
	public void generalCounterCountsLocationsFile() throws Exception {
		File f = TestIO.write(tmp.getRoot(), "locs.txt", LOCHEAD, loc(101, "K.M+16PEPTIDE.R", 300, 324, 1), loc(102, "K.MPEPTIDE.R", 300, 324, 1), loc(103, "R.ANOTHERK.G", 400, 424, 2));
		final File d = dir();
		String out = TestIO.captureOut(() -> GeneralCounter.main(new String[] {"-r", f.getPath(), "-t", "1", "-b", new File(d, "b.txt").getPath()}));
		assertTrue(out, out.contains("M+16PEPTIDE -> MPEPTIDE\n"));
		assertTrue(out, out.contains("   3 Locations\n   2 peptide sequences\n   3 modification forms\n"));
		// the flanked forms of the other file are compared without their flanks: only NEWPEPK is missing
		assertEquals(out, 2, out.split("File A does not contain").length - 1);
		assertTrue(out, out.contains("unmodded peptide form of K.NEWPEPK.A\n") && out.contains(" modded peptide form of K.NEWPEPK.A\n"));
	}

	@Test
	public void resultValidatorComparesInspectFiles() throws Exception {
		File a = TestIO.write(tmp.getRoot(), "a.txt", HEAD, R1, R2, R3);
		// same.txt differs from a.txt only in row order, a blank line and the spectrum file name
		// of R1's copy, and the first assertion below expects none of these to be reported.
		File same = TestIO.write(tmp.getRoot(), "same.txt", HEAD, R3, R2, "", R1.replace("run1", "other"));
		File less = TestIO.write(tmp.getRoot(), "less.txt", HEAD, R1, R3);
		assertEquals("", TestIO.captureOut(() -> ResultValidator.main(new String[] {"-a", a.getPath(), "-b", same.getPath(), "-t", "0"})));
		String out = TestIO.captureOut(() -> ResultValidator.main(new String[] {"-a", a.getPath(), "-b", less.getPath(), "-t", "0"}));
		// For Inspect files the missing row is echoed with its tabs, whereas the location test
		// below expects them turned into spaces.
		assertEquals("Missing Location: " + R2 + "\nPresent in " + a.getPath() + " but missing in " + less.getPath() + "\n", out);
	}

	@Test
	public void resultValidatorComparesLocationsFiles() throws Exception {
		String row2 = loc(103, "R.ANOTHERK.G", 400, 424, 2);
		File a = TestIO.write(tmp.getRoot(), "a.txt", LOCHEAD, loc(101, "K.MPEPTIDE.R", 300, 324, 1), row2);
		File b = TestIO.write(tmp.getRoot(), "b.txt", LOCHEAD, loc(101, "K.MPEPTIDE.R", 300, 324, 1));
		assertEquals("", TestIO.captureOut(() -> ResultValidator.main(new String[] {"-a", a.getPath(), "-b", a.getPath(), "-t", "1"})));
		String out = TestIO.captureOut(() -> ResultValidator.main(new String[] {"-a", a.getPath(), "-b", b.getPath(), "-t", "1"}));
		assertEquals("Missing Location: " + row2.replace('\t', ' ') + "\nPresent in " + a.getPath() + " but missing in " + b.getPath() + "\n", out);
	}
}
