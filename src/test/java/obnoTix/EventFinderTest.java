/*
 * Runs EventFinder's main on cluster files and reads back the events it writes. clusters builds
 * the input by running GenomeClusterer on two location rows and a one-gene GFF, then renames the
 * chr1 cluster file. The other tests hand-write a cluster file or drop an option. The checks cover
 * event types, the matched gene, the -x cut-off, a gene without its mRNA row and the usage error.
 */
package obnoTix;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;

/** EventFinder's command line on cluster files that GenomeClusterer wrote. */
public class EventFinderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Clusters of a peptide out of frame in tx1's CDS (local FDR 0.01) and of one far from any gene (0.1). */
	private String clusters() throws Exception {
		File d = tmp.getRoot();
		// The first peptide starts 100 bases after tx1's CDS start at 1001, and 100 is not a
		// multiple of 3. The second peptide lies at 5000, past the gene's end at 1300.
		TestIO.write(new File(d, "locs"), "a.txt", LocatorAndRescorerTest.HEAD, LocatorAndRescorerTest.loc("PEPTIDEK", "p", 1101, 1125, 1, "0.01"),
			LocatorAndRescorerTest.loc("NOVELPEPK", "p", 5000, 5027, 1, "0.1"));
		TestIO.write(d, "genes.gff", "chr1\tref\tmRNA\t1001\t1300\t.\t+\t.\tID=tx1", "chr1\tref\tCDS\t1001\t1300\t.\t+\t0\tParent=tx1");
		// GenomeClusterer writes one cluster file per chromosome under out, and only chr1 is used
		// here.
		TestIO.captureOut(() -> GenomeClusterer.main(new String[] {"-r", d + "/locs", "-w", d + "/out", "-k", d + "/genes.gff"}));
		new File(d, "out/chr1_Locations_Clusters.txt").renameTo(new File(d, "cl.txt"));
		return new File(d, "cl.txt").getPath();
	}

	@Test
	public void eventFinderWritesTheEventsOfEveryCluster() throws Exception {
		String cl = clusters();
		String ev = new File(tmp.getRoot(), "ev.txt").getPath();
		String gff = new File(tmp.getRoot(), "genes.gff").getPath();
		String out = TestIO.captureOut(() -> EventFinder.main(new String[] {"-r", cl, "-w", ev, "-k", gff}));
		assertTrue(out, out.endsWith("Wrote 2 events to " + ev + "\n"));
		EventFinder.Event[] events = EventFinder.Event.LoadEventsFromFile(ev, false);
		assertEquals(2, events.length);
		assertEquals(EventFinder.EventType.FrameShift, events[0].Type);
		assertEquals("tx1", events[0].RefinedFeature);
		// 0.99 matches 1 minus the row's local FDR of 0.01.
		assertEquals(0.99, events[0].Prob, 1e-9);
		assertEquals(EventFinder.EventType.NovelGene, events[1].Type);
		assertEquals(5000, events[1].Start);

		// With -x 0.95 the FrameShift at 0.99 stays, and the NovelGene, from the row with FDR 0.1,
		// is dropped.
		TestIO.captureOut(() -> EventFinder.main(new String[] {"-r", cl, "-w", ev, "-k", gff, "-x", "0.95"}));
		events = EventFinder.Event.LoadEventsFromFile(ev, false);
		assertEquals(1, events.length);
		assertEquals(EventFinder.EventType.FrameShift, events[0].Type);
	}

	@Test
	public void eventFinderSkipsAGeneWithoutItsMrnaRow() throws Exception {
		String cl = clusters();
		String ev = new File(tmp.getRoot(), "ev.txt").getPath();
		// The GFF has only the CDS row, so tx1's coordinates cannot be loaded. A message is
		// printed, and only one of the two events is written.
		String gff = TestIO.write(tmp.getRoot(), "cds.gff", "chr1\tref\tCDS\t1001\t1300\t.\t+\t0\tParent=tx1").getPath();
		String out = TestIO.captureOut(() -> EventFinder.main(new String[] {"-r", cl, "-w", ev, "-k", gff}));
		assertTrue(out, out.contains("Unable to load gene coords for tx1") && out.endsWith("Wrote 1 events to " + ev + "\n"));
	}

	/** A spliced peptide whose two parts lie in tx1's exon, each in another wrong frame. */
	@Test
	public void eventFinderKeepsAFrameShiftWhoseSegmentsSuggestTwoFrames() throws Exception {
		File d = tmp.getRoot();
		// replace makes the row spliced: the peptide becomes PEP:TIDEK, with intron 1111-1151
		// inside the span 1101-1166.
		String row = LocatorAndRescorerTest.loc("PEPTIDEK", "p", 1101, 1166, 1, "0.01").replace("PEPTIDEK\t\t", "PEP:TIDEK\t1111-1151\t");
		// The header's last part, tx1, ties the cluster to the gene in the GFF.
		String cl = TestIO.write(d, "cl.txt", "#chr1!0!1!1!tx1", row).getPath();
		String gff = TestIO.write(d, "genes.gff", "chr1\tref\tmRNA\t1001\t1300\t.\t+\t.\tID=tx1", "chr1\tref\tCDS\t1001\t1300\t.\t+\t0\tParent=tx1").getPath();
		TestIO.captureOut(() -> EventFinder.main(new String[] {"-r", cl, "-w", d + "/ev.txt", "-k", gff}));
		EventFinder.Event[] events = EventFinder.Event.LoadEventsFromFile(d + "/ev.txt", false);
		assertEquals(1, events.length);
		assertEquals(EventFinder.EventType.FrameShift, events[0].Type);
		// The event ends at 1110, where the first segment stops just before the intron.
		assertEquals(1110, events[0].End);
	}

	@Test
	public void eventFinderWithoutGffPrintsUsage() throws Exception {
		// -k is left out, so the child JVM prints the usage and exits with 2.
		TestIO.Run r = TestIO.runJava("obnoTix.EventFinder", "-r", "x", "-w", "y");
		assertEquals(2, r.exit);
		assertTrue(r.output, r.output.contains(EventFinder.UsageInfo) && r.output.contains("ERROR 2: missing required arguments"));
	}
}
