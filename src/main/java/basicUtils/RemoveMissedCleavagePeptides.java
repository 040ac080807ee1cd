/*
 * A command-line tool. main parses and checks the options, and the constructor resolves the input
 * to a list of files and creates the output directory. removePeptides then copies each data row,
 * unchanged, into a file of the same name in the output directory if its peptide has at most the
 * allowed number of K/R residues before its last position. Blank and '#' lines are not copied. At
 * the end it prints the removed count and a histogram of cleavage counts.
 */
package basicUtils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

// Takes a file or directory, column (0-based) and filters out
// peptides with too many missed cleavages
// writes the filtered files to a different folder
public class RemoveMissedCleavagePeptides {

	/**
	 * Printed to standard error when any required option is missing.
	 */
	public static String usageInfo =
		"basicUtils.RemoveMissedCleavagePeptides version 2012.04.17\n"+
		"Takes one or more tab-delimited files containing peptides and removes\n"+
		"peptides with too  many missed cleavages\n"+
		" -r [FILE/DIR] File or directory containing peptides\n"+
		" -w [DIR] Directory to write filtered results\n"+
		" -c [NUM] Column number (0-based) containing the peptide\n"+
		" -m [NUM] Max missed tryptic cleavages\n";
	/**
	 * Set once by the constructor and read by removePeptides.
	 */
	private String[] inputFiles = null;
	private String outputDir = null;
	private int pepColumn = -1;
	private int maxCleavages = -1;
	private boolean debug = false;
	
	/**
	 * inputDir may be a single file or a directory whose listing becomes the inputs; anything else
	 * raises error 1. The output directory is created if absent before column and maxCleavages are
	 * checked.
	 */
	public RemoveMissedCleavagePeptides(String inputDir, String outputDir, int column, int maxCleavages, boolean debug){
		if(Utils.IsFile(inputDir)){
			inputFiles = new String[1];
			inputFiles[0] = inputDir;
		}
		else if(Utils.IsDir(inputDir)){
			inputFiles = Utils.ListDir(inputDir);
		}
		else{
			ErrorThrower.ThrowError(1, inputDir);
		}
		
		if(!Utils.IsDir(outputDir)) Utils.MakeDir(outputDir);
		
		this.outputDir = outputDir;
		
		if(column < 0){
			ErrorThrower.ThrowError(4, "Column must be a positive integer");
		}
		if(maxCleavages < 0){
			ErrorThrower.ThrowError(4, "Max cleavages must be a non-negative integer");
		}
		this.pepColumn = column;
		this.maxCleavages = maxCleavages;
		this.debug = debug;
	}
	
	
	public static void main(String[] args) {
		// Use the default command-line parser
		String[] options = new String[]{"-r", "-w", "-c", "-m", "-d"};
		// Parallel to options: true means the option takes an argument. -d is a bare flag that
		// turns on debug pausing.
		boolean[] values = new boolean[]{true, true, true, true, false};
		Hashtable CommandLineArgs = Utils.ParseCommandLine(args, options, values);
		
		// All four options that take arguments are required; otherwise usage is printed and error
		// 2 raised.
		if(!(CommandLineArgs.containsKey("-r") && CommandLineArgs.containsKey("-w") &&
				CommandLineArgs.containsKey("-c") && CommandLineArgs.containsKey("-m"))){
			System.err.println(RemoveMissedCleavagePeptides.usageInfo);
			ErrorThrower.ThrowError(2);
		}
		
		String inputDir = (String) CommandLineArgs.get("-r");
		String outputDir = (String) CommandLineArgs.get("-w");
		int column = -1;
		int maxCleavages = -1;
		
		try{
			column = Integer.parseInt((String) CommandLineArgs.get("-c"));
		}
		catch(Exception E){
			ErrorThrower.ThrowError(4, "Column (-c) must be an integer");
		}
		try{
			maxCleavages = Integer.parseInt((String) CommandLineArgs.get("-m"));
		}
		catch(Exception E){
			ErrorThrower.ThrowError(4, "Missed cleavages (-m) must be an integer");
		}
		boolean debug = false;
		if(CommandLineArgs.containsKey("-d")) debug = true;
		
		RemoveMissedCleavagePeptides c = new RemoveMissedCleavagePeptides(inputDir, outputDir, column, maxCleavages, debug);
		c.removePeptides();
	}

	
	
	/**
	 * Counts K or R at every position except the last, since the last residue is the expected cut
	 * site. For 'PEPKTIDER' this gives 1. The input is uppercased first, so lower-case letters
	 * count too, and a following P is not treated specially.
	 */
	private int countMissedCleavages(String peptide) {
		peptide = peptide.toUpperCase();
		int missedCount = 0;
		
		for(int i=0; i < peptide.length()-1; i++){
			if(peptide.charAt(i) == 'K' || peptide.charAt(i) == 'R'){
				missedCount++;
			}
		}
		return missedCount;
	}
	
	private void removePeptides(){
		// Five bins: counts 0 to 3 each get their own bin, and 4 or more share the last one.
		int[] missedDistro = new int[5];
		missedDistro = Utils.initializeIntArray(missedDistro, 0);
		int removedCount = 0;
		
		
		for(int i=0; i < inputFiles.length; i++){
			System.out.println("Filtering " + inputFiles[i] + " ...");
			String outputFileName = outputDir + File.separator + Utils.GetBaseName(inputFiles[i]);
			
			BufferedReader buf = Utils.openBufferedReader(inputFiles[i]);
			FileWriter f = Utils.openFileWriter(outputFileName);
			String line = Utils.readNextLine(buf, inputFiles[i]);
			
			while(line != null){
				line = line.trim();
				if(line.length() == 0 || line.charAt(0) == '#'){
					line = Utils.readNextLine(buf, inputFiles[i]);
					continue;
				}
				String[] bits = line.split("\t");
				// A row too short to hold the peptide column gets warning 12 and is left out of
				// the output.
				if(bits.length <= pepColumn){
					ErrorThrower.ThrowWarning(12, line);
					line = Utils.readNextLine(buf, inputFiles[i]);
					continue;
				}
				String pep = bits[pepColumn];
				// strip flanking residues, e.g. K.PEPTIDE.A
				pep = Utils.RemoveFlankingAAs(pep);
				
				int missedCleavs = this.countMissedCleavages(pep);
				if(debug){
					System.out.println(bits[pepColumn] + " -> " + pep + " has " + missedCleavs);
					// In debug mode, processing pauses after each peptide until Enter is pressed.
					Utils.WaitForEnter();
				}
				
				if(missedCleavs <= maxCleavages )Utils.writeLine(f, outputFileName, line + "\n");
				else removedCount++;
				
				// Every data row is binned, kept or removed. For example, a peptide with 6 missed
				// cleavages is capped to bin 4.
				int missedCleavsBin = Math.min(missedCleavs, missedDistro.length-1);
				missedDistro[missedCleavsBin]++;
				
				line = Utils.readNextLine(buf, inputFiles[i]);
			}
			Utils.closeBufferedReader(buf, inputFiles[i]);
			Utils.closeFileWriter(f, outputFileName);
		}
		System.out.println("Removed " + removedCount + " PSMs");
		for(int i=0; i < missedDistro.length; i++){
			System.out.println(i + " missed cleavages: " + missedDistro[i]);
		}
	}
}
