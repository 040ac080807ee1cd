package bellaVio;

import basicUtils.GFFFile;
import basicUtils.Utils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import trieUtils.TrieDB;

/**
 * Builds a splice graph file from the exon blocks of a GFF file (as ConvertSAM2GFF writes it):
 * per sequence and strand, the exon pieces are the union of the blocks cut at every junction
 * site, and edges join touching pieces and the two sides of each junction in transcript order.
 */
public class ConstructSpliceGraph {
	public static String usageInfo = "ConstructSpliceGraph version 0.1\n"
		    + "Usage: java bellaVio.ConstructSpliceGraph\n"
		    + " -r [FILE] GFF file of exon blocks, grouped by their Parent attribute\n"
		    + " -s [FILE] Genome trie file\n"
		    + " -w [FILE] Output splice graph file\n";

	private static final Comparator<int[]> BY_START = new Comparator<int[]>() {
		public int compare(int[] a, int[] b) { return a[0] - b[0]; }
	};

	public static void main(String[] args) {
		String[] options = { "-r", "-s", "-w" };
		boolean[] values = {true, true, true};
		Hashtable<String, String> commandLineArgs = Utils.ParseCommandLine(args, options, values);
		if(!commandLineArgs.containsKey("-r") || !commandLineArgs.containsKey("-s") || !commandLineArgs.containsKey("-w")) {
		      System.out.println(usageInfo);
		      ErrorThrower.ThrowError(2, "Must specify a GFF file, a genome trie file, and an output file name");
		}
		String gffFile = commandLineArgs.get("-r");
		if(!Utils.IsFile(gffFile)) {
		      ErrorThrower.ThrowError(1, "Input GFF file '" + gffFile + "' does not exist");
		}
		String trieFile = commandLineArgs.get("-s");
		if(!Utils.IsFile(trieFile)) {
		      ErrorThrower.ThrowError(1, "Input trie file '" + trieFile + "' does not exist");
		}
		construct(gffFile, trieFile, commandLineArgs.get("-w"));
	}

	/**
	 * Graphs are keyed "seqName\tstrand" and written in the order they are first seen; each holds
	 * the blocks of every parent, as 0-based half-open {start, end}.
	 */
	private static void construct(String gffFile, String trieFile, String outputFile) {
		ArrayList<String> graphKeys = new ArrayList<String>();
		Hashtable<String, Hashtable<String, ArrayList<int[]>>> graphs = new Hashtable<String, Hashtable<String, ArrayList<int[]>>>();
		BufferedReader reader = Utils.openBufferedReader(gffFile);
		String line = Utils.readNextLine(reader, gffFile);
		while(line != null) {
			if(line.trim().length() > 0 && line.charAt(0) != '#') {
				String[] bits = line.split("\t");
				String key = bits[GFFFile.GFFColumns.SequenceName] + "\t" + GFFFile.ParseStrand(bits[GFFFile.GFFColumns.Strand]);
				String parent = GFFFile.getAttributesFromCol(bits[GFFFile.GFFColumns.Attributes]).get("parent");
				if(!graphs.containsKey(key)) {
					graphKeys.add(key);
					graphs.put(key, new Hashtable<String, ArrayList<int[]>>());
				}
				Hashtable<String, ArrayList<int[]>> parents = graphs.get(key);
				if(!parents.containsKey(parent)) {
					parents.put(parent, new ArrayList<int[]>());
				}
				parents.get(parent).add(new int[] {Integer.parseInt(bits[GFFFile.GFFColumns.Start]) - 1, Integer.parseInt(bits[GFFFile.GFFColumns.End])});
			}
			line = Utils.readNextLine(reader, gffFile);
		}
		Utils.closeBufferedReader(reader, gffFile);

		TrieDB genome = new TrieDB(trieFile);
		FileWriter writer = Utils.openFileWriter(outputFile);
		Utils.writeLine(writer, outputFile, "#MS2DB\n");
		int nextId = 0;
		for(int g=0; g<graphKeys.size(); g++) {
			String[] keyBits = graphKeys.get(g).split("\t");
			int seqId = genome.getProteinIDFromPartial(keyBits[0]);
			if(seqId < 0) {
				ErrorThrower.ThrowError(4, "Sequence '" + keyBits[0] + "' is not in " + trieFile);
			}
			Utils.writeLine(writer, outputFile, "Graph\t" + graphKeys.get(g) + "\n");
			nextId = writeGraph(graphs.get(graphKeys.get(g)), Integer.parseInt(keyBits[1]), genome.getProteinSequence(seqId), nextId, writer, outputFile);
		}
		Utils.closeFileWriter(writer, outputFile);
	}

	/**
	 * Writes the pieces (ids from firstId on, ascending by start) and edges of one graph, and
	 * returns the next free id.
	 */
	private static int writeGraph(Hashtable<String, ArrayList<int[]>> parents, int strand, String sequence,
			int firstId, FileWriter writer, String outputFile) {
		ArrayList<int[]> blocks = new ArrayList<int[]>();
		ArrayList<Integer> cuts = new ArrayList<Integer>();
		// junctions by the end of the block before the gap: the starts of the blocks after it
		Hashtable<Integer, ArrayList<Integer>> junctions = new Hashtable<Integer, ArrayList<Integer>>();
		String[] parentNames = Utils.GetHashtableKeysString(parents);
		for(int p=0; p<parentNames.length; p++) {
			ArrayList<int[]> parentBlocks = parents.get(parentNames[p]);
			Collections.sort(parentBlocks, BY_START);
			blocks.addAll(parentBlocks);
			for(int i=1; i<parentBlocks.size(); i++) {
				int donor = parentBlocks.get(i-1)[1];
				int acceptor = parentBlocks.get(i)[0];
				if(acceptor <= donor) {
					continue;
				}
				if(!junctions.containsKey(donor)) {
					junctions.put(donor, new ArrayList<Integer>());
				}
				if(!junctions.get(donor).contains(acceptor)) {
					junctions.get(donor).add(acceptor);
				}
				cuts.add(donor);
				cuts.add(acceptor);
			}
		}
		Collections.sort(blocks, BY_START);
		Collections.sort(cuts);

		// union of the blocks, cut at the junction sites inside it
		ArrayList<int[]> pieces = new ArrayList<int[]>();
		int i = 0, c = 0;
		while(i < blocks.size()) {
			int start = blocks.get(i)[0];
			int end = blocks.get(i)[1];
			for(i++; i<blocks.size() && blocks.get(i)[0] <= end; i++) {
				end = Math.max(end, blocks.get(i)[1]);
			}
			for(; c<cuts.size() && cuts.get(c) < end; c++) {
				if(cuts.get(c) > start) {
					pieces.add(new int[] {start, cuts.get(c)});
					start = cuts.get(c);
				}
			}
			pieces.add(new int[] {start, end});
		}

		Hashtable<Integer, Integer> pieceByStart = new Hashtable<Integer, Integer>();
		for(int p=0; p<pieces.size(); p++) {
			int[] piece = pieces.get(p);
			pieceByStart.put(piece[0], firstId + p);
			Utils.writeLine(writer, outputFile, "Exon\t" + (firstId + p) + "\t" + piece[0] + "\t" + piece[1] + "\t"
					+ sequence.substring(piece[0], piece[1]) + "\n");
		}
		// edges go from the lower piece to the upper one on strand 1, the other way on strand 0
		for(int p=0; p<pieces.size(); p++) {
			ArrayList<Integer> targets = new ArrayList<Integer>();
			if(p+1 < pieces.size() && pieces.get(p+1)[0] == pieces.get(p)[1]) {
				targets.add(firstId + p + 1);
			}
			if(junctions.containsKey(pieces.get(p)[1])) {
				ArrayList<Integer> acceptors = junctions.get(pieces.get(p)[1]);
				Collections.sort(acceptors);
				for(int a=0; a<acceptors.size(); a++) {
					targets.add(pieceByStart.get(acceptors.get(a)));
				}
			}
			for(int t=0; t<targets.size(); t++) {
				if(strand == 0) {
					Utils.writeLine(writer, outputFile, "Edge\t" + targets.get(t) + "\t" + (firstId + p) + "\n");
				} else {
					Utils.writeLine(writer, outputFile, "Edge\t" + (firstId + p) + "\t" + targets.get(t) + "\n");
				}
			}
		}
		return firstId + pieces.size();
	}
}
