/*
 * Compares two result files from runs on the same spectrum file and reports the first difference
 * it finds. main reads the options, builds the validator and calls Validate, which picks the
 * Inspect or location comparison from the type. Both comparisons load file A whole, then stream
 * file B line by line, taking a tab-separated header from each line that starts with '#'. Each
 * entry in B must match an unused A entry, which is then consumed. An unmatched B entry, or any A
 * entry left at the end, gives false. The location path also compares fields of each matched pair.
 */
package obnoTix;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class is designed to compare two workflow runs on the same spectrum file.  The files may be Inspect 
 * results or locations
 */
public class ResultValidator {
	
	/**
	 * Printed by main after every argument error, together with the specific error message.
	 */
	public static final String UsageInfo =
		  "obnoTix.ResultValidator\n"
		+ "This class is designed to compare two workflow runs on the same spectrum file.\n"
		+ "The files may be Inspect results or locations\n"
		+ ".[Required]\n"
		+ " -a [FILE] One file to compare\n"
		+ " -b [FILE] Other file to compare\n"
		+ " -t [TYPE] 0: Inspect results, 1: Locations\n"
		+ "[Optional]\n"
		+ " -d Run in debug mode\n";

//	Constants
	/**
	 * This value indicates that we are comparing inspect results
	 */
	public static final int INSPECT_TYPE=0;
	/**
	 * This value indicates that we are comparing location results (GenomicDatabase output)
	 */
	public static final int LOC_TYPE=1;
	
//  Private Fields	
	/**
	 * The first filename to compare
	 */
	private String FileName1 = null;
	/**
	 * The other filename to compare
	 */
	private String FileName2 = null;
	/**
	 * Indicates whether we are comparing inspect results or locations
	 */
	private int FileType = -1;
	
//  Public Fileds
	/**
	 * Indicates whether we are running in debug mode or not
	 */
	public boolean Debug = false;
	
//  Constructors
	public ResultValidator(String File1, String File2, int Type) {
		// Only stores the arguments; neither file is opened until Validate runs.
		FileName1 = File1;
		FileName2 = File2;
		FileType = Type;
	}
		
//	Interface Functions	
	public boolean Validate() {
		// Any type other than 0 or 1 returns false without reading either file.
		if (FileType == INSPECT_TYPE) {
			return ValidateInspect();
		}
		else if (FileType == LOC_TYPE) {
			return ValidateLocations();
		}
		else {
			return false;
		}
	}

	/**
	 * Function tests to see whether two inspect result files are equivalent
	 */
	public boolean ValidateInspect() {
		int i;
		// File A is held in memory. Each matched slot is later set to null, so the final scan sees
		// only the A entries that were never matched.
		InspectAnnotation[] Results = InspectAnnotation.LoadInspectResultsFile(FileName1);
		if (Debug)
			System.out.println("Loaded " + Results.length + " Results from " + FileName1);
		
		BufferedReader buf = null;
		try {
			buf = new BufferedReader(new FileReader(FileName2));
		} catch (IOException E) {
			E.printStackTrace();
			return false;
		}
		String Line=null;
		try {
			Line = buf.readLine();
		} catch (IOException E) {
			E.printStackTrace();
			return false;
		}
		// Stays null until the first '#' line, so data lines before any header are parsed with a
		// null header.
		String[] header = null;
		while (Line != null) {
			Line = Line.trim();
			if (Line.length() == 0) {
				try {
					Line = buf.readLine();
				} catch (IOException E) {
					E.printStackTrace();
					return false;
				}
				continue;
			}
			if (Line.charAt(0) == '#') {
				// For example, "#Chr\tStart" gives the header {"Chr", "Start"}. Later data lines
				// are read with this header until another '#' line replaces it.
				header = Line.substring(1).split("\t");
			} else {
				InspectAnnotation newAnn = new InspectAnnotation(Line,header);
				// InspectAnnotation.indexOfNoSpecFile decides what counts as a match; a negative
				// index means no A entry matches.
				int index = InspectAnnotation.indexOfNoSpecFile(Results,newAnn);
				if (index < 0) {
					System.out.println("Missing Location: " + newAnn.toString());
					System.out.println("Present in " + FileName2 + " but missing in " + FileName1);
					return false;
				}
				// Consuming the slot here pairs each B line with a distinct A entry.
				Results[index] = null;
			}

			try {
				Line = buf.readLine();
			} catch (IOException E) {
				E.printStackTrace();
				return false;
			}
		}
		
		try {
			buf.close();
		} catch (IOException E) {
			E.printStackTrace();
			return false;
		}
		
		//At this point we should have removed all the objects of results
		for (i=0; i<Results.length; i++) {
			if (Results[i] != null) {
				System.out.println("Missing Location: " + Results[i].toString());
				System.out.println("Present in " + FileName1 + " but missing in " + FileName2);
				// Returns at the first leftover, so at most one missing entry is reported.
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Function tests to see whether two locations file are equivalent in the sense that all the locations are
	 * present, and have the same SpecCount
	 */
	public boolean ValidateLocations() {
		int i;
		ArrayList<GenomicLocation> Results = GenomicLocator.GenomicColumns.LoadFromFile(FileName1,false);
		if (Debug)
			System.out.println("Loaded " + Results.size() + " Results from " + FileName1);
		
		BufferedReader buf = null;
		String Line=null;
		try {
			buf = new BufferedReader(new FileReader(FileName2));
			Line = buf.readLine();
		} catch (IOException E) {
			E.printStackTrace();
			return false;
		}
		String[] header = null;
		while (Line != null) {
			Line = Line.trim();
			if (Line.length() == 0) {
				try {
					Line = buf.readLine();
				} catch (IOException E) {
					E.printStackTrace();
					return false;
				}
				continue;
			}
			if (Line.charAt(0) == '#') {
				header = Line.substring(1).split("\t");
				// The line after a header is read and parsed at once, without the blank-line
				// check, so a header is expected to be followed directly by a data row.
				Line = Utils.readNextLine(buf,FileName2);
			}
			GenomicLocation Loc = GenomicLocator.GenomicColumns.LoadFromString(header,Line);
			// The first file 1 entry at the same location, compared without merging the two.
			int index = -1;
			// A linear scan for each B line, so 1,000 entries in each file can take up to about
			// 500,000 location checks.
			for (int j=0; j<Results.size() && index<0; j++) {
				if (GenomicLocator.GenomicColumns.IsSameLocation(Loc, Results.get(j)))
					index = j;
			}
			if (index < 0) {
				System.out.println("Missing Location: " + Loc.toString(header, " "));
				System.out.println("Present in " + FileName2 + " but missing in " + FileName1);
				return false;
			}
			// Removing the entry keeps duplicates paired one to one: two identical locations in B
			// need two in A.
			GenomicLocation OtherLoc = Results.remove(index);
			// Fields are checked in this order: scan number, protein, spectrum count, unique flag,
			// novel flag, specProb. The first mismatch returns false. In the debug output, A is
			// the file 1 entry and B is the file 2 entry.
			if (Loc.getAttribute_int(GenomicLocator.GenomicColumns.scanNumHeader) != OtherLoc.getAttribute_int(GenomicLocator.GenomicColumns.scanNumHeader)) {
				if (Debug) {
					System.out.println("A: " + OtherLoc.toString(header, " "));
					System.out.println("B: " + Loc.toString(header, " "));
					System.out.println("ScanNumbers don't match!");
				}
				return false;
			}
			// Protein names are compared ignoring case, so "abc" matches "ABC".
			if (!Loc.getAttribute(GenomicLocator.GenomicColumns.proteinHeader).equalsIgnoreCase(OtherLoc.getAttribute(GenomicLocator.GenomicColumns.proteinHeader))) {
				if (Debug) {
					System.out.println("A: " + OtherLoc.toString(header, " "));
					System.out.println("B: " + Loc.toString(header, " "));
					System.out.println("Proteins don't match!");
				}
				return false;
			}
			if (Loc.getAttribute_int(GenomicLocator.GenomicColumns.specCountHeader) != OtherLoc.getAttribute_int(GenomicLocator.GenomicColumns.specCountHeader)) {
				if (Debug) {
					System.out.println("A: " + OtherLoc.toString(header, " "));
					System.out.println("B: " + Loc.toString(header, " "));
					System.out.println("SpectrumCounts don't match!");
				}
				return false;
			}
			if (Loc.getAttribute_boolean(GenomicLocator.GenomicColumns.isUniqueHeader) != OtherLoc.getAttribute_boolean(GenomicLocator.GenomicColumns.isUniqueHeader)) {
				if (Debug) {
					System.out.println("A: " + OtherLoc.toString(header, " "));
					System.out.println("B: " + Loc.toString(header, " "));
					System.out.println("IsUnique don't match!");
				}
				return false;
			}
			if (Loc.getAttribute_boolean(GenomicLocator.GenomicColumns.isNovelHeader) != OtherLoc.getAttribute_boolean(GenomicLocator.GenomicColumns.isNovelHeader)) {
				if (Debug) {
					System.out.println("A: " + OtherLoc.toString(header, " "));
					System.out.println("B: " + Loc.toString(header, " "));
					System.out.println("isNovel don't match!");
				}
				return false;
			}
			// SpecProb is compared only when both entries have it. The test is exact double
			// inequality, so 1e-10 and 1.0000001e-10 count as different.
			if (Loc.getAttribute(GenomicLocator.GenomicColumns.specProbHeader) != null && 
					OtherLoc.getAttribute(GenomicLocator.GenomicColumns.specProbHeader) != null &&
					Loc.getAttribute_double(GenomicLocator.GenomicColumns.specProbHeader) != OtherLoc.getAttribute_double(GenomicLocator.GenomicColumns.specProbHeader)) {
				if (Debug) {
					System.out.println("A: " + OtherLoc.toString(header, " "));
					System.out.println("B: " + Loc.toString(header, " "));
					System.out.println("SpecProb don't match!");
				}
				return false;
			}
			
			try {
				Line = buf.readLine();
			} catch (IOException E) {
				E.printStackTrace();
				return false;
			}
		}
		
		try {
			buf.close();
		} catch (IOException E) {
			E.printStackTrace();
			return false;
		}
		
		//At this point we should have removed all the objects of results
		if (Results.size() > 0) {
			// The loop returns on its first pass, so only one leftover location is printed.
			for (i=0; i<Results.size(); i++) {
				GenomicLocation Loc = Results.get(i);
				// The standard location header is used because file 1's own header is not kept by
				// this method.
				System.out.println("Missing Location: " + Loc.toString(GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t"), " "));
				System.out.println("Present in " + FileName1 + " but missing in " + FileName2);
				return false;
			}
		}
		
		return true;
	}

//	Functions
	public static void main(String[] args) {
		String[] options = {"-a","-b","-t","-d"};
		// These flags are paired by position with options. Only -d is false, which matches its
		// lack of an argument in UsageInfo.
		boolean[] values = {true,true,true,false};
		Hashtable CommandLineArgs = Utils.ParseCommandLine(args,options,values);
		if (!CommandLineArgs.containsKey("-a")) {
			System.err.println("ERROR: Must specify a file to compare (-a)");
			System.out.println(UsageInfo);
			return;
		}
		if (!CommandLineArgs.containsKey("-b")) {
			System.err.println("ERROR: Must specify a file to compare (-b)");
			System.out.println(UsageInfo);
			return;
		}
		if (!CommandLineArgs.containsKey("-t")) {
			System.err.println("ERROR: Must specify a file type (" + INSPECT_TYPE + " or " + LOC_TYPE + ")");
			System.out.println(UsageInfo);
			return;
		}
		
		String File1 = (String)CommandLineArgs.get("-a");
		String File2 = (String)CommandLineArgs.get("-b");
		// A non-numeric -t throws NumberFormatException here, before the range check below.
		int Type = Integer.parseInt((String)CommandLineArgs.get("-t"));
		if (Type != INSPECT_TYPE && Type != LOC_TYPE) {
			System.err.println("ERROR: Invalid file type '" + Type + "'");
			System.out.println(UsageInfo);
			return;
		}
		
		ResultValidator V = new ResultValidator(File1,File2,Type);
		if (CommandLineArgs.containsKey("-d"))
			V.Debug = true;
		
		// The returned boolean is not used. The outcome shows only in printed messages, and
		// matching files print nothing unless Debug is set.
		V.Validate();
	}

}
