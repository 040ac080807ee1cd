/*
 * Runs a two-stage pipeline from the command line: it checks that a SAM input and a genome file
 * exist, then converts the alignments to a GFF file and indexes the genome into a trie file. It
 * then passes both derived files and the output name to the splice graph construction step. The
 * steps run in order within one call because the last step reads the files the earlier ones write.
 */
package bellaVio;

import basicUtils.Utils;

import errorUtils.ErrorThrower;

import java.util.ArrayList;
import java.util.Hashtable;

import trieUtils.TrieDB;

public class BuildSpliceGraph {
	public static String usageInfo = "BuildSpliceGraph.jar version 0.1\n"
		    + "Usage: java -jar BuildSpliceGraph.jar\n"
		    + " -r [FILE] SAM file name or file list\n"
		    + " -d [FILE] Genome file in FASTA format\n"
		    + " -o [FILE] Output file name\n";

	/**
	 * All three flags take a value and are required; only the SAM and genome paths are checked for
	 * existence, since the output file is written later.
	 */
	public static void main(String[] args) {
		String[] options = { "-r", "-d", "-o" };
		boolean[] values = {true, true, true};
		Hashtable<String, String> commandLineArgs = Utils.ParseCommandLine(args, options, values);
		if(!commandLineArgs.containsKey("-r") || !commandLineArgs.containsKey("-d") || !commandLineArgs.containsKey("-o")) {
		      System.out.println(usageInfo);
		      ErrorThrower.ThrowError(2, "Must specify a SAM file, a genome file, and an output file name");
		}
		String samFile = commandLineArgs.get("-r");
		if(!Utils.IsFile(samFile)) {
		      ErrorThrower.ThrowError(1, "Input SAM file '" + samFile + "' does not exist");
		}
		String genomeFile = commandLineArgs.get("-d");
		if(!Utils.IsFile(genomeFile)) {
		      ErrorThrower.ThrowError(1, "Input genome file '" + genomeFile + "' does not exist");
		}
		String outputFile = commandLineArgs.get("-o");
		build(samFile, genomeFile, outputFile);
	}

	/**
	 * Calls each tool's main method in-process with built argument arrays; gffFile is reused as
	 * the -r input of ConstructSpliceGraph.
	 */
	private static void build(String samFile, String genomeFile, String outputFile) {
		// Convert the SAM alignments to a GFF file next to the input
		ArrayList<String> tempArgs = new ArrayList<String>();
		tempArgs.add("-s");
		tempArgs.add(samFile);
		String gffFile = Utils.GetFileNameNoExtension(samFile) + ".gff";
		tempArgs.add("-o");
		tempArgs.add(gffFile);
		String[] argv = Utils.ConvertArraylistToStringArray(tempArgs);
		System.out.println("ConvertSAM2GFF args: " + Utils.JoinStringArray(argv, " "));
		ConvertSAM2GFF.main(argv);
		// Build the trie database from the genome, then construct the splice graph
		String trieFileName = Utils.GetFileNameNoExtension(genomeFile) + ".trie";
		// Must complete before ConstructSpliceGraph, which receives trieFileName as its -s
		// argument.
		TrieDB.prepDB(genomeFile, trieFileName);
		// Clearing stops the ConvertSAM2GFF flags from being passed again in the second call.
		tempArgs.clear();
		tempArgs.add("-r");
		tempArgs.add(gffFile);
		tempArgs.add("-s");
		tempArgs.add(trieFileName);
		tempArgs.add("-w");
		tempArgs.add(outputFile);
		argv = Utils.ConvertArraylistToStringArray(tempArgs);
		System.out.println("ConstructSpliceGraph args: " + Utils.JoinStringArray(argv, " "));
		ConstructSpliceGraph.main(argv);
	}
}
