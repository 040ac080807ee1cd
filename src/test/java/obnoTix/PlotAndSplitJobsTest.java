/*
 * Runs PlotFeatureSizeHistogram and SplitLocationsBySequence through main on files in a temporary
 * folder, and calls PeptideCluster.ExportToGFF on a cluster built in memory. The histogram test
 * reads the printed bin counts and the PNG's size. The split tests read the per-sequence files
 * back and then rerun the job into the same folder. The usage tests check the text printed when an
 * output option is missing.
 */
package obnoTix;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;

/** The jobs of PlotFeatureSizeHistogram and SplitLocationsBySequence, and PeptideCluster.ExportToGFF. */
public class PlotAndSplitJobsTest {

	static {
		// Set in a static block so it is in place before any test runs, letting the image be drawn
		// without a display.
		System.setProperty("java.awt.headless", "true");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Sizes 4 and 9 fall in bin 0, 20 in bin 2, 255 in bin 25, 8999 is held in the last bin (29). */
	@Test
	public void histogramPrintsBinsAndWritesPng() throws Exception {
		// The lowercase cds feature is counted with the CDS ones, while the exon and the '#' line
		// are not. Sizes are end minus start, e.g. 355 - 100 = 255.
		File gff = TestIO.write(tmp.getRoot(), "genes.gff", "#c", "c\tx\tCDS\t100\t355\t.\t+\t0\tID=a", "c\tx\tcds\t1\t5\t.\t+\t0\tID=b",
				"c\tx\tCDS\t10\t19\t.\t+\t0\tID=c", "c\tx\tCDS\t10\t30\t.\t+\t0\tID=d", "c\tx\texon\t1\t900\t.\t+\t.\tID=e",
				"c\tx\tCDS\t1\t9000\t.\t+\t0\tID=f");
		String png = new File(tmp.getRoot(), "hist.png").getPath();
		// The output is given as .jpg, yet the job writes and reports the .png path checked below.
		// With -c 30 there are bins 0 to 29.
		String out = TestIO.captureOut(() -> PlotFeatureSizeHistogram.main(
				new String[] {"-r", gff.getPath(), "-n", "CDS", "-o", png.replace(".png", ".jpg"), "-c", "30"}));
		assertTrue(out, out.contains("\n0 2.0\n1 0.0\n2 1.0\n3 0.0\n"));
		assertTrue(out, out.contains("\n24 0.0\n25 1.0\n26 0.0\n27 0.0\n28 0.0\n29 1.0\nCreated histo..." + png + "\n"));
		BufferedImage img = ImageIO.read(new File(png));
		assertEquals(1000, img.getWidth());
		assertEquals(1000, img.getHeight());
	}

	@Test
	public void histogramWithoutOutputPrintsUsage() throws Exception {
		// Without -o the job prints its usage, and x.gff is never created.
		String out = TestIO.captureOut(() -> PlotFeatureSizeHistogram.main(new String[] {"-r", "x.gff", "-n", "CDS"}));
		assertTrue(out, out.contains("-o [FILE] Output png file to create image"));
	}

	private static String row(String seq, int start, int strand, String pep) {
		// A location row on sequence seq, 30 bases long, with count 1.
		return "s.mzXML\t1\t" + pep + "\t0\t1.0\t0.5\t0.001\t0.01\tprot\tdb.trie\t" + seq + "\t" + start + "\t" + (start + 30) + "\t"
				+ strand + "\t" + pep + "\t\t1\ttrue\ttrue\t2\t1\t0.01";
	}

	/** One file per sequence from every .txt file; rows ordered by strand, then start. */
	@Test
	public void splitWritesOneSortedFilePerSequence() throws Exception {
		String h = "#" + GenomicLocator.GenomicColumns.GenomicHeader.trim();
		File in = tmp.newFolder("in");
		// The two-field line lands in no output file. c.dat is not read, so chr9 gets no file.
		TestIO.write(in, "a.txt", h, row("chr2", 500, 1, "K.AAAAK.A"), row("chr1", 300, 1, "K.CCCCK.A"), row("chr1", 100, 0, "K.DDDDK.A"),
				"short\trow");
		TestIO.write(in, "b.txt", h, row("chr1", 200, 1, "K.EEEEK.A"), row("chr3", 10, 1, "K.FFFFK.A"), row("chr1", 50, 1, "K.GGGGK.A"));
		TestIO.write(in, "c.dat", h, row("chr9", 1, 1, "K.HHHHK.A"));
		File out = new File(tmp.getRoot(), "out");
		String printed = TestIO.captureOut(() -> SplitLocationsBySequence.main(new String[] {"-r", in.getPath(), "-w", out.getPath()}));
		String[] files = out.list();
		java.util.Arrays.sort(files);
		assertEquals("[chr1_Locations.txt, chr2_Locations.txt, chr3_Locations.txt]", java.util.Arrays.toString(files));
		assertTrue(printed, printed.contains(new File(out, "chr3_Locations.txt").getPath() + "\n"));
		String[] chr1 = TestIO.read(new File(out, "chr1_Locations.txt")).split("\n");
		assertEquals(h, chr1[0]);
		// Strand 0 comes first, then the strand-1 rows by start, 50, 200 and 300, merged from
		// a.txt and b.txt.
		assertEquals(row("chr1", 100, 0, "K.DDDDK.A"), chr1[1]);
		assertEquals(row("chr1", 50, 1, "K.GGGGK.A"), chr1[2]);
		assertEquals(row("chr1", 200, 1, "K.EEEEK.A"), chr1[3]);
		assertEquals(row("chr1", 300, 1, "K.CCCCK.A"), chr1[4]);
		assertEquals(5, chr1.length);
		// a second run into the same folder combines with the files there: every count doubles
		TestIO.captureOut(() -> SplitLocationsBySequence.main(new String[] {"-r", in.getPath(), "-w", out.getPath()}));
		String[] again = TestIO.read(new File(out, "chr1_Locations.txt")).split("\n");
		// Rows equal to those already written are combined rather than appended, so the file keeps
		// its 5 lines.
		assertEquals(5, again.length);
		for (int i = 1; i < 5; i++)
			assertEquals(chr1[i].replace("\t1\ttrue\ttrue\t", "\t2\ttrue\ttrue\t"), again[i]);
	}

	@Test
	public void splitWithoutOutputPrintsUsage() throws Exception {
		// A child JVM runs the job so that its exit status, 2, can be read.
		TestIO.Run r = TestIO.runJava("obnoTix.SplitLocationsBySequence", "-r", tmp.getRoot().getPath());
		assertEquals(2, r.exit);
		assertTrue(r.output, r.output.contains("-w [DIR] Directory to write results"));
	}

	private static GenomicLocation loc(int start, boolean novel) {
		GenomicLocation l = new GenomicLocation();
		l.setAttribute(GenomicLocator.GenomicColumns.startHeader, start);
		l.setAttribute(GenomicLocator.GenomicColumns.endHeader, start + 30);
		l.setAttribute(GenomicLocator.GenomicColumns.qValueHeader, novel ? 0.0 : 0.01);
		l.setAttribute(GenomicLocator.GenomicColumns.isNovelHeader, novel);
		l.setAttribute(GenomicLocator.GenomicColumns.isUniqueHeader, true);
		return l;
	}

	/** Novel locations first, 1-based start, '-' for strand 0, cluster-wide counts on every line. */
	@Test
	public void exportToGFF() {
		PeptideCluster c = new PeptideCluster(7, PeptideCluster.ClusterTypes.IntragenicFS, "chr1", 0);
		c.AddNewLocation(loc(100, false));
		c.AddNewLocation(loc(200, true));
		String tail = "ClusterNum=\"7\";ClusterType=\"IntragenicFS\";NovelLocs=\"1\";KnownLocs=\"1\";UniqueLocs=\"2\";NovelUniqueLocs=\"1\"\n";
		// Ends are not shifted, so 200 to 230 prints as 201 and 230. Each location's q-value fills
		// the score column.
		assertEquals("#Cluster 7\n" + "chr1\tGenomeClusterer\tCDS\t201\t230\t0.0\t-\t0\tIsNovel=\"true\";IsUnique=\"true\";" + tail
				+ "chr1\tGenomeClusterer\tCDS\t101\t130\t0.01\t-\t0\tIsNovel=\"false\";IsUnique=\"true\";" + tail, c.ExportToGFF());
	}
}
