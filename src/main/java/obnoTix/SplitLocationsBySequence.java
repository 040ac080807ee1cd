package obnoTix;

import basicUtils.Utils;
import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class splits a directory of location files (outfiles) into a set of sequence specific location files.  Note that this
 * outputs the locations in ascending order by the start position.
 */
public class SplitLocationsBySequence {

//	Constants
	public static final String UsageInfo =
		  "obnoTix.SplitLocationsBySequence\n"
		+ "Splits a directory of locations into distinct sequence specific files.\n"
		+ "[REQUIRED]:\n"
		+ "-r [DIR] Directory containing locations files\n"
		+ "-w [DIR] Directory to write results of the form 'SEQNAME_Locations.txt'.  If a SEGNAME_Locations already\n"
		+ "         exists in the output directory, then the results are combined\n";
	
//	Public Fields
	public static boolean Debug = false;
	
//	Interface Functions
	
	/**
	 * This code splits the genomic locations in directory InputDir by sequence and then writes them 
	 * 
	 * @param InputDir - Directory containing the locations files (files are found by extension .txt)
	 * @param OutputDir - Directory in which the outputted locations files should be stored
	 * @param Overwrite - false combines the locations with those of a SEQNAME_Locations.txt already in OutputDir
	 * @param msgfplusMode - booolean indicating whether to use the msgf+ columns
	 * @return - a String array of all the files that were written
	 */
	public static String[] SplitBySequence(String InputDir, String OutputDir, boolean Overwrite, boolean msgfplusMode) {

		String[] Ret = null;
		
		//Create the output directory if necessary
		PrepareOutputDir(OutputDir);
		
		Ret = LoadAllLocationsBySequence(InputDir,OutputDir,Overwrite, msgfplusMode);
		
		return Ret;
	}

//	Private Functions
	
	/**
	 * This function loads all the locations from a directory of files, and then applies them to the output directory.
	 * @param InputDir
	 * @param OutputDir
	 * @param msgfplusMode - whether to use the msgf+ columns
	 * @return
	 */

	private static String[] LoadAllLocationsBySequence(String InputDir, String OutputDir, boolean Overwrite, boolean msgfplusMode) {
		// Each pass of the outer loop rereads every .txt file and collects only the first sequence
		// not yet written. A pass that finds no unseen sequence ends the loop. So a run takes one
		// pass per distinct sequence plus one final pass. With 3 sequences spread over 2 files,
		// that is 4 passes and 8 file reads.
		ArrayList<String> FilesWritten = new ArrayList<String>();
		Hashtable<String, Integer> SequencesSeen = new Hashtable<String, Integer>();
		String CurrSequence = null;
		
		File F = new File(InputDir);
		// InputDir must be an existing directory, because File.list returns null otherwise. The
		// order of the names is unspecified, and it decides which sequence each pass picks up
		// first.
		String[] FileNames = F.list();
		BufferedReader Reader = null;
		ArrayList<GenomicLocation> Locations = new ArrayList<GenomicLocation>();
		String Line = null;
		
		while (true) {
			for (int i=0; i<FileNames.length; i++) {
				String ext = Utils.GetFileExtension(FileNames[i]);
				if (ext.equalsIgnoreCase(".txt")) {
					String FullName = InputDir + File.separator + FileNames[i];
					System.out.println("Splitting locs from " + FullName);
					
					//Open the file and read until we are done
					Reader = Utils.openBufferedReader(FullName);
					Line = Utils.readNextLine(Reader,FullName);
					String[] header=null;
					while (Line != null) {
						Line = Line.trim();
						// A '#' line sets the header for the data lines after it.
						if (Line.length() > 0 && Line.charAt(0) == '#') {
							header = Line.substring(1).split("\t");
						}
						if (Line.length() > 0 && Line.charAt(0) != '#') {
							GenomicLocation Location = GenomicLocator.GenomicColumns.LoadFromString(header,Line);
							// Lines that LoadFromString cannot turn into a location come back null
							// and are skipped.
							if (Location == null) {
								Line = Utils.readNextLine(Reader,FullName);
								continue;
							}
							String SeqName = Location.getAttribute(GenomicLocator.GenomicColumns.seqNameHeader);
							// A new sequence is started only while none is being collected.
							// Locations of other unseen sequences are ignored in this pass and
							// picked up in a later one.
							if (!SequencesSeen.containsKey(SeqName) && CurrSequence == null) {
								//Begin loads for new sequence
								//Once we move onto another sequence, then we will add the locations to the output file
								CurrSequence = SeqName;
								System.out.println("Loading locations from " + SeqName);
								if (Debug) {
									System.out.println("Considering next sequence: " + SeqName);
									Utils.WaitForEnter();
								}	
								// Locations still holds the previous sequence, which has already
								// been written. It is cleared before the first location of this
								// sequence is added.
								Locations.clear();
								Locations.add(Location);
							}
							else if (CurrSequence != null && CurrSequence.compareTo(SeqName) == 0) {
								// InsertInOrder keeps the list in ascending start order, as the
								// class describes. Its returned list must be kept.
								Locations = GenomicLocator.GenomicColumns.InsertInOrder(Locations,Location);
							}
						}
						try {
							Line = Reader.readLine();
						} catch (IOException E) {
							E.printStackTrace();
							return null;
						}				
					}//Finished reading next file
					
					try {
						Reader.close();
					} catch (IOException E) {
						E.printStackTrace();
						return null;
					}

				}//Found a .txt file				
			}//FileNames Loop
						
			//At this point, CurrSequence should contain the sequence that is about to be written, and Locations
			//should contain all the locations
			if (CurrSequence == null)
				return Utils.ConvertArraylistToStringArray(FilesWritten);

			//This will avoid reprocessing if this sequence pops up in a different file further along execution
			SequencesSeen.put(CurrSequence,new Integer(1));

			String OutputFileName = OutputDir + File.separatorChar + CurrSequence + "_Locations.txt";
			if (Debug)
				System.out.println("Loaded " + Locations.size() + " locations from new files");
			System.out.println("Loaded  " + Locations.size() + " locations");
			
			// Unless Overwrite is set, the locations of an earlier run in this file are combined
			// with those gathered in this run before the file is written again.
			if (!Overwrite)
				Locations = LoadPrevious(Locations, OutputFileName, msgfplusMode);
			WriteLocations(OutputFileName,Locations, msgfplusMode);
			CurrSequence = null;
			FilesWritten.add(OutputFileName);
		}
	}

	/**
	 * This function loads the locations of a previous run on the given outputfile
	 * @param CurrLocations
	 * @param PrevFile
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList LoadPrevious(ArrayList<GenomicLocation> CurrLocations, String PrevFile, boolean msgfplusMode) {
		// A missing file is not an error, and the list comes back unchanged. Otherwise every
		// non-blank line but the '#' header is inserted into CurrLocations in start order.
		File T = new File(PrevFile);
		if (!T.exists())
			return CurrLocations;
		
		BufferedReader Reader = Utils.openBufferedReader(PrevFile);
		String Line = Utils.readNextLine(Reader,PrevFile);
		String[] header=null;
		while (Line != null) {
			Line = Line.trim();
			if (Line.length()>0 && Line.charAt(0)=='#') {
				header = Line.substring(1).split("\t");
			}
			else if (Line.length()>0) {
				GenomicLocation Loc = GenomicLocator.GenomicColumns.LoadFromString(header,Line);
				CurrLocations = 
					GenomicLocator.GenomicColumns.InsertInOrder(CurrLocations,Loc);
			}
			Line = Utils.readNextLine(Reader,PrevFile);
		}
		
		Utils.closeBufferedReader(Reader,PrevFile);
		
		return CurrLocations;
	}

	/**
	 * This function writes the given locations to a file with the given file name
	 * @param OutputFileName
	 * @param Locations
	 * @param msgfplusMode - whether to use the msgf+ columns
	 */
	public static void WriteLocations(String OutputFileName, ArrayList<GenomicLocation> Locations, boolean msgfplusMode) {
		FileWriter Writer = null;
		try {
			// Any open, write or close failure ends the JVM with error 5, 7 or 8, so callers never
			// get an error back.
			Writer = new FileWriter(OutputFileName);
		} catch (IOException E) {
			E.printStackTrace();
			ErrorThrower.ThrowError(5, OutputFileName);
		}
		String[] header = null;
		if (msgfplusMode)
			header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t");
		else
			header = GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
		// The header is written with a leading '#' and the same column order used for each row.
		// The readers in this package therefore take it as the header for the rows below.
		Utils.writeLine(Writer,OutputFileName,"#"+Utils.JoinStringArray(header,"\t")+"\n");
		
		for (int i=0; i<Locations.size(); i++) {
			GenomicLocation CurrLocation = Locations.get(i);
			try {
				Writer.write(GenomicLocator.GenomicColumns.toString(header,CurrLocation,"\t")+"\n");
			} catch (IOException E) {
				E.printStackTrace();
				ErrorThrower.ThrowError(7, OutputFileName);
			}				
		}
		
		try {
			Writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			ErrorThrower.ThrowError(8, OutputFileName);
		}
	}

	/**
	 * This function builds up the given OutputFile directory so that we can write our locations files there.
	 * @param OutputDir
	 */
	public static void PrepareOutputDir(String OutputDir) {
		File F = new File(OutputDir);
		// mkdirs also creates missing parent directories, and its result is not checked.
		if (!F.exists())
			F.mkdirs();
	}
	
	public static void main(String[] args) {
		String[] options = {"-r","-w"};
		boolean[] values = {true,true};
		Hashtable CommandLineArgs = Utils.ParseCommandLine(args, options, values);
		if (!CommandLineArgs.containsKey("-r") || !CommandLineArgs.containsKey("-w")) {
			System.err.println("ERROR: Must specify an input and output directory!");
			System.err.println(UsageInfo);
			System.exit(2);
		}
		// This writes the standard columns, since msgfplusMode is false.
		String[] Files = SplitBySequence((String)CommandLineArgs.get("-r"),(String)CommandLineArgs.get("-w"), false, false);
		for (int i=0; i<Files.length; i++) {
			System.out.println(Files[i]);
		}
	}

}
