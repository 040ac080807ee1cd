/*
 * Runs RemoveMissedCleavagePeptides and GFFFramePredictor on small files written into a per-test
 * temporary folder, then compares the output files and printed summaries with values worked out by
 * hand. Runs that should succeed call main in this JVM, capturing standard output where it is
 * checked; runs that should fail go through TestIO.runJava, which starts a separate Java process,
 * so the test can check its exit status and output text.
 */
package basicUtils;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;

/** The jobs of RemoveMissedCleavagePeptides and GFFFramePredictor, run through their main. */
public class BasicJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only builds the name; nothing is created, so each program makes its own output file or
	 * folder.
	 */
	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	@Test
	public void removeMissedCleavagesFiltersEveryFileOfAFolder() throws Exception {
		File in = tmp.newFolder("in");
		TestIO.write(in, "a.txt", "#File\tScan\tPeptide", "s\t1\tK.PEPTIDEK.A", "s\t2\tR.PEPKTIDER.G", "s\t3\tPEPKRKR");
		TestIO.write(in, "b.txt", "s\t4\tK.KKKKKKR.-");
		String out = TestIO.captureOut(() -> RemoveMissedCleavagePeptides.main(
				new String[] {"-r", in.getPath(), "-w", path("out"), "-c", "2", "-m", "1"}));
		assertEquals("s\t1\tK.PEPTIDEK.A\ns\t2\tR.PEPKTIDER.G\n", TestIO.read(new File(path("out"), "a.txt")));
		assertEquals("", TestIO.read(new File(path("out"), "b.txt")));
		assertTrue(out, out.contains("Removed 2 PSMs\n0 missed cleavages: 1\n1 missed cleavages: 1\n"
				+ "2 missed cleavages: 0\n3 missed cleavages: 1\n4 missed cleavages: 1\n"));
		// a single file as input; flanks are dropped only where they stand, not from MS-GF+ masses
		File one = TestIO.write(tmp.getRoot(), "p.txt", "s\tKST+15.995GNRRYLY", "s\t-.PEPTIDER.K", "s\tR.RPEPK.A");
		// Column 1 holds the peptides here. KST+15.995GNRRYLY has three internal K or R sites
		// (K-S, R-R, R-Y) and is the one PSM over the limit of 2; RPEPK counts one, so R before P
		// still counts as a missed cleavage.
		out = TestIO.captureOut(() -> RemoveMissedCleavagePeptides.main(
				new String[] {"-r", one.getPath(), "-w", path("o"), "-c", "1", "-m", "2"}));
		assertEquals("s\t-.PEPTIDER.K\ns\tR.RPEPK.A\n", TestIO.read(new File(path("o"), "p.txt")));
		assertTrue(out, out.contains("Removed 1 PSMs\n0 missed cleavages: 1\n1 missed cleavages: 1\n2 missed cleavages: 0\n3 missed cleavages: 1\n"));
	}

	@Test
	public void removeMissedCleavagesArgumentErrorsEndWithTheirCode() throws Exception {
		// Leaving out -m ends the process with status 2 and prints the usage; a non-numeric -c
		// gives 4 and a missing input path gives 1.
		TestIO.Run r = TestIO.runJava("basicUtils.RemoveMissedCleavagePeptides", "-r", tmp.getRoot().getPath(), "-w", path("o"), "-c", "2");
		assertEquals(2, r.exit);
		assertTrue(r.output, r.output.contains(" -m [NUM] Max missed tryptic cleavages"));
		assertEquals(4, TestIO.runJava("basicUtils.RemoveMissedCleavagePeptides", "-r", tmp.getRoot().getPath(), "-w", path("o"), "-c", "x", "-m", "1").exit);
		assertEquals(1, TestIO.runJava("basicUtils.RemoveMissedCleavagePeptides", "-r", path("none"), "-w", path("o"), "-c", "2", "-m", "1").exit);
		// an option at the end with no value
		assertEquals(2, TestIO.runJava("basicUtils.RemoveMissedCleavagePeptides", "-r", tmp.getRoot().getPath(), "-w", path("o"), "-c", "2", "-m").exit);
	}

	/**
	 * Three frame copies of each group with phases and trimmed ends, worked out by hand: forward
	 * 100-110 (11 bases) leaves 2 for the next codon, so 200-210 gets phase 1 and loses its last base.
	 * Reverse groups read from the high end: 300-310 (first in the file, the 3' end) gets the phase, the
	 * last feature 400-410 is trimmed by its phase and written with phase 0.
	 */
	@Test
	public void framePredictorWritesThreeFramesOnBothStrands() throws Exception {
		File in = TestIO.write(tmp.getRoot(), "in.gff", "##gff-version 3", "chr1\test\tgene\t90\t220\t.\t+\t.\tID=g1",
				"chr1\test\tCDS\t100\t110\t.\t+\t.\tID=c1;Parent=tx1", "chr1\test\tCDS\t200\t210\t.\t+\t.\tID=c2;Parent=tx1",
				"chr1\test\tCDS\t300\t310\t.\t-\t.\tParent=tx2", "chr1\test\tcds\t400\t410\t.\t-\t.\tParent=tx2",
				"chr1\test\tCDS\t500\t520\t.\t+\t.\tParent=tx3");
		GFFFramePredictor.main(new String[] {"-r", in.getPath(), "-w", path("out.gff"), "-t", "CDS"});
		// Trimming keeps whole codons: for tx3, frame1 starts at 501 and covers 20 bases, so two
		// are cut and it ends at 518; frame2 covers 19, so one is cut and it ends at 519.
		// Attributes come out in lower case with .frameN added to the parent.
		String[] exp = {"100\t110\t.\t+\t0\tid=c1;parent=tx1.frame0", "200\t209\t.\t+\t1\tid=c2;parent=tx1.frame0",
				"101\t110\t.\t+\t0\tid=c1;parent=tx1.frame1", "200\t210\t.\t+\t2\tid=c2;parent=tx1.frame1",
				"102\t110\t.\t+\t0\tid=c1;parent=tx1.frame2", "200\t208\t.\t+\t0\tid=c2;parent=tx1.frame2",
				"300\t310\t.\t-\t2\tparent=tx2.frame0", "400\t409\t.\t-\t0\tparent=tx2.frame0",
				"301\t310\t.\t-\t1\tparent=tx2.frame1", "400\t410\t.\t-\t0\tparent=tx2.frame1",
				"302\t310\t.\t-\t0\tparent=tx2.frame2", "400\t408\t.\t-\t0\tparent=tx2.frame2",
				"500\t520\t.\t+\t0\tparent=tx3.frame0", "501\t518\t.\t+\t0\tparent=tx3.frame1", "502\t519\t.\t+\t0\tparent=tx3.frame2"};
		// Each expected line leaves out the first 13 characters, the "chr1\test\tCDS\t" prefix.
		String[] got = TestIO.read(new File(path("out.gff"))).split("\n");
		assertEquals(exp.length, got.length);
		for (int i = 0; i < exp.length; i++)
			assertEquals(exp[i], got[i].substring(13));
		// The feature type is written with the case it had in the input.
		assertTrue(got[11].startsWith("chr1\test\tcds\t"));
	}

	/** An overlapping feature is skipped; a parent seen again after another starts a new (here reverse) group. */
	@Test
	public void framePredictorGroupsOnlyConsecutiveNonOverlappingFeatures() throws Exception {
		File in = TestIO.write(tmp.getRoot(), "in.gff", "c\ts\tCDS\t1\t9\t.\t+\t.\tParent=a", "c\ts\tCDS\t5\t20\t.\t+\t.\tParent=a",
				"c\ts\tCDS\t30\t38\t.\t+\t.\tParent=b", "c\ts\tCDS\t50\t58\t.\t-\t.\tParent=a",
				"c\ts\tCDS\t60\t70\t.\t-\t.\tParent=a");
		GFFFramePredictor.main(new String[] {"-r", in.getPath(), "-w", path("o.gff"), "-t", "cds"});
		String[] got = TestIO.read(new File(path("o.gff"))).split("\n");
		// Twelve lines is three frame copies each of group a (its overlapping 5-20 feature is
		// dropped), group b, and the reverse a group with its two features.
		assertEquals(12, got.length);
		assertEquals("c\ts\tCDS\t2\t7\t.\t+\t0\tparent=a.frame1", got[1]);
		assertEquals("c\ts\tCDS\t50\t58\t.\t-\t0\tparent=a.frame0", got[6]);
		assertEquals("c\ts\tCDS\t60\t68\t.\t-\t0\tparent=a.frame0", got[7]);
		assertEquals("c\ts\tCDS\t52\t58\t.\t-\t1\tparent=a.frame2", got[10]);
		assertEquals("c\ts\tCDS\t60\t70\t.\t-\t0\tparent=a.frame2", got[11]);
	}

	@Test
	public void framePredictorMissingOptionOrTag() throws Exception {
		File in = TestIO.write(tmp.getRoot(), "in.gff", "c\ts\tCDS\t1\t9\t.\t+\t.\tID=a");
		// Without -t the program only prints the usage and still exits with status 0.
		TestIO.Run r = TestIO.runJava("basicUtils.GFFFramePredictor", "-r", in.getPath(), "-w", path("o.gff"));
		assertEquals(0, r.exit);
		assertTrue(r.output, r.output.contains("-t [NAME] Type of feature to consider"));
		r = TestIO.runJava("basicUtils.GFFFramePredictor", "-r", in.getPath(), "-w", path("o.gff"), "-t", "CDS");
		// Status 100 comes from the parent attribute being absent, since the only attribute on the
		// line is ID.
		assertEquals(100, r.exit);
		assertTrue(r.output, r.output.contains("ERROR 100: GFF attributes do not contain tag 'parent'"));
	}
}
