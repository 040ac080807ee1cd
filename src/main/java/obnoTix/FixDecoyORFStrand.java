package obnoTix;

import basicUtils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import sixFrameUtils.SixFrameBuilder;

/** FixDecoyORFStrand switches the strand of decoy six frame ORF matches in a genomic locations file. */

public class FixDecoyORFStrand 
{	public static String UsageInfo = "obnoTix.FixDecoyORFStrand version 09.23.2010\n"
		+ "The decoy genome switches the strand directionality, and flips each codon.  For example, if the target genome is:\n"
		+ "5' ATG GGG GTA CGT TGC CGT 3' so the protein will read 'Met Gly Val Arg Cys Arg'\n"
		+ "3' TAC CCC CAT GCA ACG GCA 5' so the protein will read 'Thr Ala Thr Tyr Pro His'\n"
		+ "\n"
		+ "The decoy genome will look like\n"
		+ "5' CAT CCC TAC ACG GCA ACG 3' so the protein will read 'His Pro Tyr Thr Ala Thr'\n"
		+ "3' GTA GGG GTA TGC CGT TGC 5' so the protein will read 'Arg Cys Arg Val Gly Met'\n"
		+ "\n"
		+ "In this way, the decoy of a protein is simply the reverse of the protein, but the coordinates are preserved.  \n"
		+ "However, when we constructed the six frame translation, we merely reversed the protein without changing \n"
		+ "the strand. (For the splice graph we changed both the coordinates and the strand).  This script simply changes \n" 
		+ "the strand of the matched ORF\n"
		+ "[REQUIRED]:\n"
		+ " -r [FILE] Locations file\n"
		+ " -w [FILE] Output file with updated decoy ORF strands\n"
		+ "[OPTIONAL]:\n"
		+ " -d Run in debug mode\n";
		
	private String InputFile;
	private String OutputFile;
	private boolean Debug = false;
	
	/** Creates a new FixDecoyORFStrand.  Exits if the input file is not a valid file. */
	
	public FixDecoyORFStrand(String inputFile, String outputFile)
	{	if(!Utils.IsFile(inputFile))
		{	System.err.println("ERROR: Input file is not valid: " + inputFile);
			// The constructor ends the whole process with status -1 instead of throwing, so a bad
			// path never returns a half-built object.
			System.exit(-1);
		}
		InputFile = inputFile;
		OutputFile = outputFile;
	}
	
	/** Reads in each line, tests if it is a decoy ORF, and if so, switches the strand (0->1, 1->0).
	 * It does this by directly reading in and writing out so it looks like a text file.  Blank and comment lines are copied unchanged.*/
	
	private void RunFixer() 
	{	BufferedReader buf = null;
		FileWriter fWriter = null;
		String Line = null;
		try
		{	buf = new BufferedReader(new FileReader(InputFile));
			// This opens the output for overwriting. It is created even if no line turns out to be
			// a decoy.
			fWriter = new FileWriter(OutputFile);
			Line = buf.readLine();
		} 
		catch (IOException E) 
		{	E.printStackTrace();
			System.exit(-1);
		}
		while(Line != null)
		{	Line = Line.trim();
			// The line was trimmed above, so blank and comment lines are copied without their
			// surrounding whitespace.
			if(Line.length() == 0 || Line.charAt(0) == '#')
			{	try 
				{	fWriter.write(Line + "\n");
					Line = buf.readLine();
				}
				catch (IOException E) 
				{	E.printStackTrace();
					System.exit(-1);
				}
				continue;
			}
			// Every other line is parsed against the GenomicHeader columns. It is written back at
			// the end of the loop, changed or not.
			GenomicLocation CurrLoc = GenomicLocator.GenomicColumns.LoadFromString(GenomicLocator.GenomicColumns.GenomicHeader.split("\t"), Line);
			if(SixFrameBuilder.IsSixFrameFASTAHeader(CurrLoc.getAttribute(GenomicLocator.GenomicColumns.proteinHeader)))
			{	if(Utils.IsDecoyProtein(CurrLoc.getAttribute(GenomicLocator.GenomicColumns.proteinHeader)))
				{	if(Debug)
					{	System.out.println("Found a decoy ORF!");
						System.out.println(Line);
					}
					int Strand = CurrLoc.getAttribute_int(GenomicLocator.GenomicColumns.strandHeader);
					// This swaps only 0 and 1 (1-0=1, 1-1=0). Other values are not checked.
					Strand = 1-Strand;
					CurrLoc.setAttribute(GenomicLocator.GenomicColumns.strandHeader, Strand);
					// The protein header also encodes the strand, so it is rebuilt with the new
					// value to keep it consistent with the strand column. Parts 1 and 2 must be
					// integer text or parseInt throws.
					String[] HeaderBits = SixFrameBuilder.ParseSixFrameHeader(CurrLoc.getAttribute(GenomicLocator.GenomicColumns.proteinHeader));
					CurrLoc.setAttribute(GenomicLocator.GenomicColumns.proteinHeader, SixFrameBuilder.CreateSixFrameFASTAHeader(HeaderBits[0], Integer.parseInt(HeaderBits[1]), Integer.parseInt(HeaderBits[2]), Strand));
					if(Debug)
					{	System.out.println(CurrLoc.toString(GenomicLocator.GenomicColumns.GenomicHeader.split("\t"), " "));
						// In debug mode the run pauses for Enter after every decoy ORF.
						Utils.WaitForEnter();	
					}
				}
			}
			try 
			{	fWriter.write(CurrLoc.toString(GenomicLocator.GenomicColumns.GenomicHeader.split("\t"), "\t") + "\n");
				Line = buf.readLine();
			}
			catch (IOException E) 
			{	E.printStackTrace();
				System.exit(-1);
			}
		}
		// Closing the writer flushes it. Without this the tail of the output file can be lost.
		try
		{	buf.close();
			fWriter.close();
		} 
		catch (IOException E) 
		{	E.printStackTrace();
			System.exit(-1);
		}
	}

	/** Reads the locations file given by -r, reverses the strand of decoy ORF matches, and writes the result to the file given by -w.*/
	
	public static void main(String[] args) 
	{	String[] options = {"-r", "-w", "-d"};
		boolean[] values = new boolean[3];
		// -r and -w take a value, while -d is a bare flag.
		values[0] = true;values[1] = true;
		Hashtable CommandLineArgs = Utils.ParseCommandLine(args, options, values);
		if(!CommandLineArgs.containsKey("-r")||!CommandLineArgs.containsKey("-w"))
		{	System.err.println("ERROR: Missing required arguments!");
			System.err.println(UsageInfo);
			System.exit(0);
		}
		String InputFile = (String)CommandLineArgs.get("-r");
		String OutputFile = (String)CommandLineArgs.get("-w");
		FixDecoyORFStrand f = new FixDecoyORFStrand(InputFile, OutputFile);
		if(CommandLineArgs.containsKey("-d"))
			f.Debug = true;
		f.RunFixer();
	}
}
