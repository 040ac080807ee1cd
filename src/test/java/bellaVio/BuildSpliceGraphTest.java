/*
 * Runs the splice-graph pipeline on a two-chromosome genome and on SAM reads written to a
 * temporary folder. BuildSpliceGraph is checked end to end. It has ConvertSAM2GFF write reads.gff
 * beside the SAM, prepares genome.trie and genome.index beside the FASTA, then has
 * ConstructSpliceGraph write the graph. The converter and the graph builder are also run alone on
 * hand-made input, and a child JVM checks each tool's usage error. graph is public so MS2DBTest
 * can load the same graph.
 */
package bellaVio;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testSupport.TestIO;
import trieUtils.TrieDB;

/** SAM to GFF to splice graph: BuildSpliceGraph's job and the rules of ConvertSAM2GFF and ConstructSpliceGraph. */
public class BuildSpliceGraphTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fixed nucleotide sequences. Expected exon texts are cut from them with substring, so exon
	 * bounds are 0-based with the end excluded: GFF 11-50 becomes 10..50.
	 */
	static final String C1 = "GCTAAAGACAATTACATAACATACACGTCAGCACGAAACTTGTTGGCCCAGTGTGAATCGCTTAAGGGTTAAGTAAGTGTGATGCATACGCCTTTACTTGCTG"
		+ "TGTCCACCCCATCGGACTGGCATTTTTATTACACTCAGAAACAGAACTCGGGTAATTTTGACAGGTCACGCAGAGGCGCGCCCTCCTGAAGTGCGTG";
	static final String C2 = "ACGACGCGCTCATTCCCTTGTCGGAGAGTTATGGAACAAGGACGCTGTCTGAGACTAGAAGACAGATAGTGCACACGACCGGCGTCGGAGAAACTCTATTTGCCGCCTG"
		+ "ACAAGTCAATGCGATCCGTAGGGGCAGCGCA";

	static File genome(File dir) throws Exception {
		// chr1 is split over two FASTA lines and carries a description, yet the graph names it
		// just chr1.
		return TestIO.write(dir, "genome.fa", ">chr1 first", C1.substring(0, 100), C1.substring(100), ">chr2", C2);
	}

	/** The graph BuildSpliceGraph makes of the job's reads: chr1 + with a junction 50-150 and touching pieces at 50, chr2 - with a junction 50-100. */
	public static String graph() {
		// A Graph line gives the chromosome and strand, 1 for + and 0 for -. An Exon line gives
		// the id, start, end and sequence, and an Edge line links two exon ids. Ids continue from
		// chr1 into chr2, and chr2's edge runs from exon 4 at 100 down to exon 3 at 20.
		return "#MS2DB\nGraph\tchr1\t1\nExon\t0\t10\t50\t" + C1.substring(10, 50) + "\nExon\t1\t50\t60\t" + C1.substring(50, 60)
			+ "\nExon\t2\t150\t190\t" + C1.substring(150, 190) + "\nEdge\t0\t1\nEdge\t0\t2\nGraph\tchr2\t0\nExon\t3\t20\t50\t" + C2.substring(20, 50)
			+ "\nExon\t4\t100\t130\t" + C2.substring(100, 130) + "\nEdge\t4\t3\n";
	}

	@Test
	public void buildSpliceGraphWritesGffTrieAndGraph() throws Exception {
		File d = tmp.getRoot();
		final String fa = genome(d).getPath();
		// r1 and r3 each split at their N into two blocks. r2 and r4 give one block each, and r5
		// (flag 4) gives none, so reads.gff has six lines. r2's soft clip takes no reference, so
		// r2 covers 31-60, which merges with r1 into the 10..60 that is cut at 50.
		final String sam = TestIO.write(d, "reads.sam", "@SQ\tSN:chr1\tLN:200",
			"r1\t0\tchr1\t11\t60\t40M100N40M\t*\t0\t0\t*\t*", "r2\t0\tchr1\t31\t60\t2S30M\t*\t0\t0\t*\t*",
			"r3\t16\tchr2\t21\t60\t30M50N30M\t*\t0\t0\t*\t*", "r4\t16\tchr2\t111\t60\t20M\t*\t0\t0\t*\t*", "r5\t4\t*\t0\t0\t*\t*\t0\t0\t*\t*").getPath();
		final File out = new File(d, "graph.ms2db");
		// captureOut collects System.out. The printed arguments show that reads.gff takes the
		// SAM's name and genome.trie the FASTA's, each in its own folder.
		String printed = TestIO.captureOut(() -> BuildSpliceGraph.main(new String[] {"-r", sam, "-d", fa, "-o", out.getPath()}));
		assertEquals("ConvertSAM2GFF args: -s " + sam + " -o " + d + "/reads.gff\nConstructSpliceGraph args: -r " + d + "/reads.gff -s "
			+ d + "/genome.trie -w " + out + "\n", printed);
		assertTrue(new File(d, "genome.trie").isFile() && new File(d, "genome.index").isFile());
		assertEquals(6, TestIO.read(new File(d, "reads.gff")).split("\n").length);
		assertEquals(graph(), TestIO.read(out));
	}

	@Test
	public void missingOptionPrintsUsage() throws Exception {
		// -o is left out. The process ends with code 2 after printing the usage, which is why it
		// runs in its own JVM.
		TestIO.Run r = TestIO.runJava("bellaVio.BuildSpliceGraph", "-r", "reads.sam", "-d", "genome.fa");
		assertEquals(2, r.exit);
		assertTrue(r.output, r.output.startsWith(BuildSpliceGraph.usageInfo) && r.output.contains("ERROR 2: "));
		r = TestIO.runJava("bellaVio.ConvertSAM2GFF", "-s", "reads.sam");
		assertTrue(r.output, r.exit == 2 && r.output.startsWith(ConvertSAM2GFF.usageInfo));
		r = TestIO.runJava("bellaVio.ConstructSpliceGraph", "-r", "reads.gff", "-s", "genome.trie");
		assertTrue(r.output, r.exit == 2 && r.output.startsWith(ConstructSpliceGraph.usageInfo));
	}

	/** A list of SAM files; clips and insertions take no reference, D extends a block, N splits it; XS:A: beats flag 16; records are numbered over all files. */
	@Test
	public void convertSAM2GFFSplitsCigarBlocksAndStrand() throws Exception {
		File d = tmp.getRoot();
		File a = TestIO.write(d, "a.sam", "@HD\tVN:1.0", "u\t4\t*\t0\t0\t*\t*\t0\t0\t*\t*", "f\t0\tchr1\t5\t60\t3H2S4M1I3M2D5M10N6=1X\t*\t0\t0\t*\t*");
		File b = TestIO.write(d, "b.sam", "r\t16\tchr2\t7\t60\t5M\t*\t0\t0\t*\t*", "x\t0\tchr2\t9\t60\t4M20N4M\t*\t0\t0\t*\t*\tNM:i:0\tXS:A:-");
		File list = TestIO.write(d, "list.txt", a.getPath(), b.getPath());
		File gff = new File(d, "out.gff");
		// For f at 5, the clips and the 1I add nothing. 4M, 3M, 2D and 5M cover 5-18, 10N skips
		// 19-28, and 6= plus 1X cover 29-35. Record numbers count the unmapped u and carry on into
		// b.sam, so f is 2, r is 3 and x is 4. x is on - because of XS:A:-, despite its flag 0.
		ConvertSAM2GFF.main(new String[] {"-s", list.getPath(), "-o", gff.getPath()});
		assertEquals("chr1\tSAM\texon\t5\t18\t.\t+\t.\tParent=f.2\nchr1\tSAM\texon\t29\t35\t.\t+\t.\tParent=f.2\n"
			+ "chr2\tSAM\texon\t7\t11\t.\t-\t.\tParent=r.3\nchr2\tSAM\texon\t9\t12\t.\t-\t.\tParent=x.4\nchr2\tSAM\texon\t33\t36\t.\t-\t.\tParent=x.4\n",
			TestIO.read(gff));
	}

	/**
	 * Pieces are the union of the blocks cut at junction sites (the acceptor 150 inside [140,190));
	 * a junction shared by two parents gives one edge; on strand 0 edges run from the upper piece
	 * to the lower one; ids go on across graphs.
	 */
	@Test
	public void constructSpliceGraphCutsAtJunctionsAndLinksPieces() throws Exception {
		File d = tmp.getRoot();
		String trie = new File(d, "g.trie").getPath();
		// prepDB writes the trie passed to the builder with -s.
		TrieDB.prepDB(genome(d).getPath(), trie);
		File gff = TestIO.write(d, "in.gff", "chr1\tSAM\texon\t11\t50\t.\t+\t.\tParent=a.1", "chr1\tSAM\texon\t151\t190\t.\t+\t.\tParent=a.1",
			"chr1\tSAM\texon\t21\t50\t.\t+\t.\tParent=b.2", "chr1\tSAM\texon\t151\t170\t.\t+\t.\tParent=b.2", "chr1\tSAM\texon\t141\t160\t.\t+\t.\tParent=c.3",
			"chr2\tSAM\texon\t21\t30\t.\t-\t.\tParent=d.4", "chr2\tSAM\texon\t41\t50\t.\t-\t.\tParent=d.4", "chr2\tSAM\texon\t26\t45\t.\t-\t.\tParent=e.5");
		File out = new File(d, "g.ms2db");
		ConstructSpliceGraph.main(new String[] {"-r", gff.getPath(), "-s", trie, "-w", out.getPath()});
		// chr1's blocks merge into 10..50 and 140..190, and the second is cut at 150. chr2's
		// blocks merge into 20..50, and d's junction ends at 30 and 40 cut that into three pieces.
		// This gives the junction edge 5 to 3 and the touching edges 4 to 3 and 5 to 4.
		assertEquals("#MS2DB\nGraph\tchr1\t1\nExon\t0\t10\t50\t" + C1.substring(10, 50) + "\nExon\t1\t140\t150\t" + C1.substring(140, 150)
			+ "\nExon\t2\t150\t190\t" + C1.substring(150, 190) + "\nEdge\t0\t2\nEdge\t1\t2\nGraph\tchr2\t0\nExon\t3\t20\t30\t" + C2.substring(20, 30)
			+ "\nExon\t4\t30\t40\t" + C2.substring(30, 40) + "\nExon\t5\t40\t50\t" + C2.substring(40, 50) + "\nEdge\t4\t3\nEdge\t5\t3\nEdge\t5\t4\n",
			TestIO.read(out));
	}
}
