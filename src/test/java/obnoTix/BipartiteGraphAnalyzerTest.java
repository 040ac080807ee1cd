/*
 * Exercises BipartiteGraphAnalyzer.loadComponentsFromClusters. It groups clusters of genomic
 * locations into components linked by shared peptides, writes each component to a file and returns
 * them. cluster builds chr1 clusters from MS-GF+ location rows. One test checks which clusters the
 * 0.8 threshold leaves out once some peptides are selected; the other checks how components join
 * and how the file is laid out.
 */
package obnoTix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;

/** The rules of the peptide-cluster graph behind GenomeClusterer -y. */
public class BipartiteGraphAnalyzerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A shared-only cluster on chr1, one MS-GF+ location per peptide, starting at start. */
	private static ArrayList<GenomicLocation> cluster(int start, String... peps) {
		// Every row has IsUnique false, so each cluster is shared-only. Locations sit ten bases
		// apart, each covering start to start+9.
		String[] h = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t");
		ArrayList<GenomicLocation> c = new ArrayList<GenomicLocation>();
		for (String p : peps) {
			c.add(GenomicLocator.GenomicColumns.LoadFromString(h, "s\t1\t" + p + "\t1e-12\t0.001\tprot\tg.trie\tchr1\t" + start + "\t"
					+ (start + 9) + "\t1\tX\t\t1\tfalse\ttrue\t2\t2\t0.001"));
			start += 10;
		}
		return c;
	}

	@Test
	public void clustersMostlyExplainedElsewhereAreLeftOut() throws Exception {
		ArrayList<ArrayList<GenomicLocation>> in = new ArrayList<ArrayList<GenomicLocation>>();
		in.add(cluster(0, "K.AA.R", "K.BB.R", "K.CC.R", "K.DD.R", "K.EE.R")); // 4 of 5 unexplained: kept
		in.add(cluster(100, "K.AA.R", "K.FF.R", "K.FF.R")); // 1 of 2 distinct unexplained: left out
		// A cluster is kept only when its share of unselected distinct peptides reaches 0.8: 4/5
		// is kept and 1/2 is not.
		HashSet<String> selected = new HashSet<String>(Arrays.asList("EE", "FF"));
		String f = new File(tmp.getRoot(), "c.txt").getPath();
		BipartiteGraphAnalyzer.PeptideBipartiteGraph[] g = new BipartiteGraphAnalyzer(0.8).loadComponentsFromClusters(in, f, selected, true);
		assertEquals(1, g.length);
		// The dropped cluster shares AA with the kept one but is not joined to it.
		assertEquals(Arrays.asList(in.get(0)), g[0].clusters);
		assertTrue(TestIO.read(new File(f)).startsWith("#Component:0,clusters:1,peptides:5\n"));
	}

	@Test
	public void componentsJoinThroughSharedPeptidesInOrderOfFirstCluster() throws Exception {
		ArrayList<ArrayList<GenomicLocation>> in = new ArrayList<ArrayList<GenomicLocation>>();
		in.add(cluster(0, "AA"));
		in.add(cluster(100, "CC"));
		in.add(cluster(200, "BB", "AA"));
		in.add(cluster(300, "BB"));
		in.add(cluster(400, "CC"));
		String f = new File(tmp.getRoot(), "c.txt").getPath();
		BipartiteGraphAnalyzer.PeptideBipartiteGraph[] g = new BipartiteGraphAnalyzer(0.8).loadComponentsFromClusters(in, f,
				new HashSet<String>(), true);
		// Cluster 2 holds both AA and BB, linking cluster 0 through AA and cluster 3 through BB.
		// Clusters 1 and 4 share CC.
		assertEquals(2, g.length);
		assertEquals(Arrays.asList(in.get(0), in.get(2), in.get(3)), g[0].clusters);
		assertEquals(Arrays.asList(in.get(1), in.get(4)), g[1].clusters);
		// Each row starts with the cluster's number inside its component, followed by the location
		// row. A blank line ends each component, and peptides counts distinct ones, so AA and BB
		// give 2 across 3 clusters.
		String row = "\ts\t1\t%s\t1e-12\t0.001\tprot\tg.trie\tchr1\t%d\t%d\t1\tX\t\t1\tfalse\ttrue\t2\t2\t0.001\n";
		assertEquals("#Component:0,clusters:3,peptides:2\n" + "0" + String.format(row, "AA", 0, 9) + "1" + String.format(row, "BB", 200, 209)
				+ "1" + String.format(row, "AA", 210, 219) + "2" + String.format(row, "BB", 300, 309) + "\n"
				+ "#Component:1,clusters:2,peptides:1\n" + "0" + String.format(row, "CC", 100, 109) + "1" + String.format(row, "CC", 400, 409)
				+ "\n", TestIO.read(new File(f)));
	}
}
