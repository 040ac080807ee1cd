/*
 * Prints, for each protein of the related organism that has MSAlignment results, its merged
 * peptide list, summed spectrum count and sequence, then its best blast match and that target
 * protein's sequence. main checks the four required paths and builds the analyzer, whose
 * constructor loads both trie databases. Run first calls LoadAllInspectResults and
 * LoadOther2TargetProteins, which fill two hashtables keyed by related protein name, and only then
 * walks them. Each OtherProteinResults value is an Object[] with an ArrayList of peptide strings
 * at index 0 and an Integer spectrum count at index 1; each OtherToTargetProtein value is an
 * Object[5] of blast fields.
 */
package obnoTix;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import trieUtils.TrieDB;

/**
 * Aggregates information from MSAlignment searches against a related organism database (after PValue.py),
 * the Blast results of the related organism to the target organism, and the target organism's proteome.
 *
 */
public class MutationSearchAnalyzer
{
	public static String UsageInfo = "obnoTix."+MutationSearchAnalyzer.class.getSimpleName()+" version 08.10.2010\n"+
	"Aggregates information from MSAlignment searches against a related organism database, the Blast\n" +
	"results of the related organism to the target organism, and their sequences\n"+
	"REQUIRED:\n" +
	"-r [FILE/DIR] File or directory containing MSAlignment search results (after PValue.py)\n" +
	"-b [FILE] File containing blastp and tblastn results for each related protein searched\n" +
	"-d [FILE] Database file (.trie) file searched (without shuffled proteins)\n" +
	"-t [FILE] Database file (.trie) of target proteome\n" +
	"OPTIONAL:\n"+
	"-v Run in verbose mode\n";
	
	/**
	 * Holds every entry listed in the -r directory, or just the -r path itself when Utils.IsDir
	 * rejects it.
	 */
	private String[] InputFiles=null;
	private String BlastFile=null;
	private TrieDB TargetProteome=null;
	private TrieDB OtherProteome=null;
	public boolean Debug=false;
	
	/**
	 * Null until Run calls LoadAllInspectResults, which rebuilds it from scratch.
	 */
	private Hashtable OtherProteinResults=null;
	/**
	 * Null until Run calls LoadOther2TargetProteins; Run reads index 0 as the target protein name,
	 * 1 and 2 as protein %ID and coverage, 3 and 4 as genome %ID and coverage.
	 */
	private Hashtable OtherToTargetProtein=null;
	
	public MutationSearchAnalyzer(String InputInfo, String BlastFile, String TargetProteome, String OtherProteome)
	{
		if (Utils.IsDir(InputInfo))
		{
			this.InputFiles=Utils.ListDir(InputInfo);
		}
		else
		{
			this.InputFiles=new String[1];
			this.InputFiles[0]=InputInfo;
		}
		this.BlastFile=BlastFile;
		this.TargetProteome=new TrieDB(TargetProteome);
		this.OtherProteome=new TrieDB(OtherProteome);
	}
	
	/**
	 * Both maps must be loaded before the loop. The loop visits only proteins with MSAlignment
	 * results, so blast lines for other proteins are loaded but never printed. Hashtable
	 * enumeration gives no fixed protein order.
	 */
	private void Run()
	{
		this.LoadAllInspectResults();
		this.LoadOther2TargetProteins();
		
		Enumeration proteinNames=this.OtherProteinResults.keys();
		while (proteinNames.hasMoreElements())
		{
			String CurrProtein=(String)proteinNames.nextElement();
			Object[] InspectVals=(Object[])this.OtherProteinResults.get(CurrProtein);
			Object[] BlastVals=(Object[])this.OtherToTargetProtein.get(CurrProtein);
			
			System.out.println("**Considering protein "+CurrProtein);
			System.out.println("Total Peptides: "+((ArrayList)(InspectVals[0])).size()+", Total Spectra: "+((Integer)(InspectVals[1])).intValue());
			for (int i=0; i<((ArrayList)(InspectVals[0])).size(); i++) System.out.println("["+i+"]: "+((ArrayList)(InspectVals[0])).get(i));
			
			// The related protein's name is resolved as a partial match in the -d database to get
			// its ID, and from that its sequence.
			int CurrProteinID=this.OtherProteome.getProteinIDFromPartial(CurrProtein);
			System.out.println(this.OtherProteome.getProteinSequence(CurrProteinID));
			
			// A protein with no line in the blast file has no match to show.
			if (BlastVals!=null)
			{
				System.out.println("*Best genome match %ID="+BlastVals[3]+", Coverage="+BlastVals[4]);
				System.out.println("*Best protein match: "+BlastVals[0]+", %ID="+BlastVals[1]+", Coverage="+BlastVals[2]);
				int TargetProteinID=this.TargetProteome.getProteinIDFromPartial((String)(BlastVals[0]));
				System.out.println(this.TargetProteome.getProteinSequence(TargetProteinID));
			}
			
			// In verbose mode output pauses after each protein until Enter is pressed.
			if (this.Debug) Utils.WaitForEnter();
		}
	}
	
	private void LoadAllInspectResults()
	{
		this.OtherProteinResults=new Hashtable();
		for (int i=0; i<this.InputFiles.length; i++)
		{
			// Each file yields its own protein table with the same Object[] layout that
			// OtherProteinResults stores.
			Hashtable CurrAnns=InspectAnnotation.LoadIntoProteinHashtable(this.InputFiles[i]);
			if (this.Debug) System.out.println("Loaded info for "+CurrAnns.size()+" proteins from "+this.InputFiles[i]);
			
			Enumeration proteinKeys=CurrAnns.keys();
			while (proteinKeys.hasMoreElements())
			{
				String CurrProtein=(String)proteinKeys.nextElement();
				// The first file to mention a protein supplies its entry; later files merge into
				// that same entry.
				if (!this.OtherProteinResults.containsKey(CurrProtein))
				{
					this.OtherProteinResults.put(CurrProtein, CurrAnns.get(CurrProtein));
				}
				else
				{ //Augment olds
					Object[] OldResults=(Object[])this.OtherProteinResults.get(CurrProtein);
					Object[] NewResults=(Object[])CurrAnns.get(CurrProtein);
					
					// Peptides are unioned without duplicates: file A giving X=[P1,P2] and file B
					// giving X=[P2,P3] leaves X=[P1,P2,P3].
					for (int j=0; j<((ArrayList)(NewResults[0])).size(); j++)
					{
						String CurrPeptide=(String)(((ArrayList)(NewResults[0])).get(j));
						if (!((ArrayList)(OldResults[0])).contains(CurrPeptide))
						{
							((ArrayList)(OldResults[0])).add(CurrPeptide);
						}
					}
					
					// Spectrum counts are summed rather than unioned, so 3 spectra in file A and 2
					// in file B give 5.
					int NewSpecCount=((Integer)(OldResults[1])).intValue()+((Integer)(NewResults[1])).intValue();
					OldResults[1]=new Integer(NewSpecCount);
					// OldResults is the array already stored under this key and was changed in
					// place, so this put stores the same object again.
					this.OtherProteinResults.put(CurrProtein, OldResults);
				}
			}
		}
		if (this.Debug) System.out.println("Loaded info for "+this.OtherProteinResults.size()+" proteins total");
	}
	
	private void LoadOther2TargetProteins()
	{
		this.OtherToTargetProtein=new Hashtable();
		BufferedReader buf=null;
		String Line=null;
		try
		{
			buf=new BufferedReader(new FileReader(this.BlastFile));
			Line=buf.readLine();
		}
		catch (IOException E)
		{
			E.printStackTrace();
			System.exit(-1);
		}
		
		while (Line!=null)
		{
			Line=Line.trim();
			// Blank lines and lines starting with '#' are skipped. The next line must be read
			// before continue, or the loop would handle the same line forever.
			if (Line.length()==0 || Line.charAt(0)=='#')
			{
				try { Line=buf.readLine(); } catch (IOException E) { E.printStackTrace(); System.exit(-1); }
				continue;
			}
			
			String[] Bits=Line.split("\t");
			// The first line for a related protein wins; any later line for it is reported and
			// skipped.
			if (this.OtherToTargetProtein.containsKey(Bits[0]))
				{
				System.out.println("ERROR: We already saw an entry for this protein '"+Bits[0]+"'!!!");
				try { Line=buf.readLine(); } catch (IOException E) { E.printStackTrace(); System.exit(-1); }
				continue;
				}
			
			// Column 0 is the key and column 1 is not kept. Columns 2 through 6 are copied as
			// strings, so each data line needs at least seven tab-separated fields.
			Object[] Value=new Object[5];
			Value[0]=Bits[2];
			Value[1]=Bits[3];
			Value[2]=Bits[4];
			Value[3]=Bits[5];
			Value[4]=Bits[6];
			this.OtherToTargetProtein.put(Bits[0], Value);
			
			try { Line=buf.readLine(); } catch (IOException E) { E.printStackTrace(); System.exit(-1); }
		}
	
		try
		{
			buf.close();
		}
		catch (IOException E)
		{
			E.printStackTrace();
			System.exit(-1);
		}
	}
	
	public static void main(String[] args)
	{
		String[] options={"-r", "-b", "-d", "-t", "-v"};
		// Only -v is a bare flag; the other four options take a value.
		boolean[] values={true, true, true, true, false};
		Hashtable CommandLineArgs=Utils.ParseCommandLine(args, options, values);
		
		if (!CommandLineArgs.containsKey("-r") || !CommandLineArgs.containsKey("-b") || !CommandLineArgs.containsKey("-d") || !CommandLineArgs.containsKey("-t"))
		{
			System.err.println("ERROR: Missing arguments!");
			System.out.println(UsageInfo);
			System.exit(-1);
		}
		
		String InputInfo=(String)CommandLineArgs.get("-r");
		String BlastFile=(String)CommandLineArgs.get("-b");
		String OtherProteinFile=(String)CommandLineArgs.get("-d");
		String TargetProteinFile=(String)CommandLineArgs.get("-t");
		// Each path is checked before construction, so the trie databases are opened only after
		// all four paths pass.
		if (!(Utils.IsFile(InputInfo) || Utils.IsDir(InputInfo)))
		{
			System.err.println("ERROR: Invalid input file or directory name '"+InputInfo+"'!");
			System.out.println(UsageInfo);
			System.exit(-1);
		}
		if (!(Utils.IsFile(TargetProteinFile)))
		{
			System.err.println("ERROR: Invalid target protein file name '"+TargetProteinFile+"'!");
			System.out.println(UsageInfo);
			System.exit(-1);
		}
		if (!(Utils.IsFile(OtherProteinFile)))
		{
			System.err.println("ERROR: Invalid related organism protein file name '"+OtherProteinFile+"'!");
			System.out.println(UsageInfo);
			System.exit(-1);
		}
		if (!(Utils.IsFile(BlastFile)))
		{
			System.err.println("ERROR: Invalid blast file name '"+BlastFile+"'!");
			System.out.println(UsageInfo);
			System.exit(-1);
		}
		
		MutationSearchAnalyzer analyzer=new MutationSearchAnalyzer(InputInfo, BlastFile, TargetProteinFile, OtherProteinFile);
		// Debug is set after construction, so only Run and the two loaders it calls see it.
		if (CommandLineArgs.containsKey("-v")) analyzer.Debug=true;
		
		analyzer.Run();
	}
}
