/*
 * Counts distinct peptide sequences, with and without modifications, in one result file or in
 * every file of a directory, and prints per-file and overall totals. The constructor turns the
 * input path into a file list and stores the file type that main validated. Run then either loads
 * Inspect results directly or passes control to RunWithLocations for tab-separated genomic
 * location files. Both paths use Hashtables as sets keyed on annotation strings, so repeated PSMs
 * of one peptide count once. When a comparison file is given, each of its annotations missing from
 * the collected sets is printed and the program pauses for Enter.
 */
package obnoTix;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/** GeneralCounter is a class to collect general descriptive statistics on Inspect annotations */

public class GeneralCounter
{	public static final String UsageInfo = "java stats.GeneralCounter\n"
		+ "[Required]:\n"
		+ "-r [DIR/FILE] File or directory containing Inspect or location results\n"
		+ "-t [NUM] Type of file: Inspect (0), or genomic location (1)\n";

	/**
	 * Holds only the given path when it is a file, otherwise the names that Utils.ListDir returns
	 * for the directory.
	 */
	private String[] FileNames = null;
	/**
	 * Optional Inspect results file from -b; null skips the comparison step at the end of either
	 * run.
	 */
	private String CompareFile = null;
	/**
	 * 0 for Inspect results, 1 for genomic locations; main rejects any other value before
	 * construction, and Run treats anything but 1 as Inspect.
	 */
	private int FileType = -1;

	public GeneralCounter(String InputDir, int FileType, String CompareFile)
	{	if(Utils.IsFile(InputDir))
		{	FileNames = new String[1];
			FileNames[0] = InputDir;
		}
		else
			FileNames = Utils.ListDir(InputDir);
		this.FileType = FileType;
		this.CompareFile = CompareFile;
		System.out.println("CompareFile: " + this.CompareFile);
	}

	/** Calls RunWithLocations() for genomic location files, otherwise counts peptides in Inspect result files*/

	public void Run()
	{	if(FileType == 1)
			RunWithLocations();
		else
		{	Hashtable ModdedPeptides = new Hashtable();
			// These sets span all files, while the Local sets below are rebuilt for each file; the
			// Integer values are never read, only the keys matter.
			Hashtable Peptides = new Hashtable();
			for(int i=0;i<FileNames.length;i++)
			{	System.out.println("Considering file " +FileNames[i]);
				InspectAnnotation[] Anns = InspectAnnotation.LoadInspectResultsFile(FileNames[i]);
				System.out.println("   " + Anns.length + " PSMs");
				// Two PSMs of one sequence with different modifications add a single key to
				// LocalPeps but two keys to LocalModded.
				Hashtable LocalPeps = new Hashtable();
				Hashtable LocalModded = new Hashtable();
				for(int j=0;j<Anns.length;j++)
				{	LocalPeps.put(Utils.GetUnModded(Anns[j].Annotation), new Integer(1));
					Peptides.put(Utils.GetUnModded(Anns[j].Annotation), new Integer(1));
					LocalModded.put(Anns[j].Annotation, new Integer(1));
					ModdedPeptides.put(Anns[j].Annotation, new Integer(1));
				}
				System.out.println("   " + LocalPeps.size() + " peptide sequences");
				System.out.println("   " + LocalModded.size() + " modification forms");
			}
			System.out.println("Total : " + Peptides.size() + " peptide sequences");
			System.out.println("Total : " + ModdedPeptides.size() + " modification forms");
			// Each annotation in the comparison file is checked against the totals from all input
			// files, and every miss blocks on WaitForEnter, so this step needs an interactive
			// console.
			if(CompareFile!=null)
			{	System.out.println("Comparing with " + CompareFile);
				InspectAnnotation[] OtherAnns = InspectAnnotation.LoadInspectResultsFile(CompareFile);
				System.out.println("   " + OtherAnns.length + " PSMs in other file");
				for(int i=0;i<OtherAnns.length;i++)
				{	if(!Peptides.containsKey(Utils.GetUnModded(OtherAnns[i].Annotation)))
					{	System.out.println("File A does not contain unmodded peptide form of " + OtherAnns[i].Annotation);
						System.out.println(OtherAnns[i].toString());
						Utils.WaitForEnter();
					}
					if(!ModdedPeptides.containsKey(OtherAnns[i].Annotation))
					{	System.out.println("File A does not contain modded peptide form of " + OtherAnns[i].Annotation);
						System.out.println(OtherAnns[i].toString());
						Utils.WaitForEnter();
					}
				}
			}
		}
	}
	
	/** Loads genomic locations, and counts peptides at the annotation level, with and without modifications*/
	
	public void RunWithLocations() 
	{	Hashtable ModdedPeptides = new Hashtable();
		Hashtable Peptides = new Hashtable();
		BufferedReader b = null;
		String Line = null;
		int PSMCount = 0;
		for(int i=0;i<FileNames.length;i++)
		{	System.out.println("Considering file " +FileNames[i]);
			// Reset for each file, so the printed Locations count is per file, not a running
			// total.
			PSMCount = 0;
			try
			{	b = new BufferedReader(new FileReader(FileNames[i]));
				Line = b.readLine();
			}
			catch(IOException E)
			{	E.printStackTrace();
				System.exit(-1);
			}
			Hashtable LocalPeps = new Hashtable();
			Hashtable LocalModded = new Hashtable();			
			while(Line!=null)
			{	Line = Line.trim();
				// Blank and '#' lines are skipped and are not counted as locations.
				if(Line.length()==0||Line.charAt(0)=='#')
				{	try
					{	Line = b.readLine();
					}
					catch(IOException E)
					{	E.printStackTrace();
						System.exit(-1);
					}
					continue;
				}
				// Each line is parsed against the fixed GenomicHeader column order, so input files
				// must follow that layout.
				GenomicLocation Location = GenomicLocator.GenomicColumns.LoadFromString(GenomicLocator.GenomicColumns.GenomicHeader.split("\t"), Line);
				PSMCount++;
				String Annotation = Location.getAttribute(GenomicLocator.GenomicColumns.peptideHeader);
				// Strip flanking residues from annotations like K.PEPTIDE.R
				if(Annotation.indexOf('.')>=0)
					Annotation = Annotation.substring(2, Annotation.length()-2);
				// The slice above assumes one flanking residue and a dot on each side: K.PEPTIDE.R
				// has length 11 and becomes substring(2, 9) = PEPTIDE before modifications are
				// stripped here.
				String UnModdedAnn = Utils.GetUnModded(Annotation);
				System.out.println(Annotation + " -> " + UnModdedAnn);
				LocalPeps.put(UnModdedAnn, new Integer(1));
				Peptides.put(UnModdedAnn, new Integer(1));
				LocalModded.put(Annotation, new Integer(1));
				ModdedPeptides.put(Annotation, new Integer(1));
				try
				{	Line = b.readLine();
				}
				catch(IOException E)
				{	E.printStackTrace();
					System.exit(-1);
				}
			}
			try
			{	b.close();
			}
			catch(IOException E)
			{	E.printStackTrace();
				System.exit(-1);
			}
			// Per-file summary, printed after the reader is closed.
			System.out.println("   " + PSMCount + " Locations");
			System.out.println("   " + LocalPeps.size() + " peptide sequences");
			System.out.println("   " + LocalModded.size() + " modification forms");
		}
		System.out.println("Total : " + Peptides.size() + " peptide sequences");
		System.out.println("Total : " + ModdedPeptides.size() + " modification forms");
		if(CompareFile!=null)
		{	System.out.println("Comparing with " + CompareFile);
			InspectAnnotation[] OtherAnns = InspectAnnotation.LoadInspectResultsFile(CompareFile);
			System.out.println("   " + OtherAnns.length + " PSMs in other file");
			for(int i=0;i<OtherAnns.length;i++)
			{	if(!Peptides.containsKey(Utils.GetUnModded(OtherAnns[i].Annotation)))
				{	System.out.println("File A does not contain unmodded peptide form of " + OtherAnns[i].Annotation);
					System.out.println(OtherAnns[i].toString());
					Utils.WaitForEnter();
				}
				// The comparison annotation has its flanking residues removed before the modded
				// lookup, to match keys whose flanks were cut above; the unmodified check passes
				// the annotation to GetUnModded as it is.
				if(!ModdedPeptides.containsKey(Utils.RemoveFlankingAAs(OtherAnns[i].Annotation)))
				{	System.out.println("File A does not contain modded peptide form of " + OtherAnns[i].Annotation);
					System.out.println(OtherAnns[i].toString());
					Utils.WaitForEnter();
				}
			}
		}
	}

	public static void main(String[] args) 
	{	String[] options = {"-r", "-t", "-b"};
		// All three options take a value; -b names the comparison file.
		boolean[] values = {true, true, true};
		Hashtable CommandLineArgs = Utils.ParseCommandLine(args, options, values);
		if(!CommandLineArgs.containsKey("-r"))
		{	System.err.println("ERROR: Must specify an input directory or file\n");
			System.out.println(UsageInfo);
			return;
		}
		if(!CommandLineArgs.containsKey("-t"))
		{	System.err.println("ERROR: Must specify a file type\n");
			System.out.println(UsageInfo);
			return;
		}
		String InputDir = (String)CommandLineArgs.get("-r");
		if(!Utils.IsFile(InputDir)&&!Utils.IsDir(InputDir))
		{	System.err.println("ERROR: Input file/dir '" + InputDir + "' is an invalid file/dir name\n");
			System.out.println(UsageInfo);
			return;
		}
		// A non-numeric -t value makes Integer.parseInt throw NumberFormatException instead of
		// printing the usage text.
		int FileType = Integer.parseInt((String)CommandLineArgs.get("-t"));
		if(FileType!=0&&FileType!=1)
		{	System.err.println("ERROR: Invalid filetype input '" + FileType + "'!\n");
			System.out.println(UsageInfo);
			return;
		}
		String CompareFile = null;
		if(CommandLineArgs.containsKey("-b"))
		{	CompareFile = (String)CommandLineArgs.get("-b");
			if(!Utils.IsFile(CompareFile))
			{	System.err.println("ERROR: Comparison file '" + CompareFile + "' is an invalid file\n");
				System.out.println(UsageInfo);
				return;
			}
		}
		// The counter is built and run only after every argument has passed validation.
		GeneralCounter g = new GeneralCounter(InputDir, FileType, CompareFile);
		g.Run();
	}
}
