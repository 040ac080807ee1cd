/*
 * Filters peptide identifications down to those still novel against a known proteome. The
 * constructor pairs each input file with an output path and loads the -t trie database. main then
 * sets the flags and calls verify. For each input file, verify reads one of three formats: genomic
 * locations (-p 1), Inspect results, or MSGF+ results (-m). For each distinct peptide,
 * hasKnownProteinCandidate builds single-site variants with generatePeptideMods and looks them up
 * in the trie. Only rows whose peptide has no variant in the proteome are written out. Counters
 * accumulate across all files.
 */
package obnoTix;

import basicUtils.DBSearchAnnotation;
import basicUtils.InspectAnnotation;
import basicUtils.MSGFPlusAnnotation;
import basicUtils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import trieUtils.TrieDB;

/**
 * This class is used to verify that peptides are novel.  It looks for mutations or modifications
 * which would cause the peptide to no longer be novel.
 *
 */
public class NovelPeptideVerifier
{
	public static String usageInfo=NovelPeptideVerifier.class.getName()+" version 2011.11.14\n" +
			"This class is used to verify that peptides are novel.  In looks for mutations or modifications\n" +
			"which would cause the peptide to no longer be novel (e.g. I->L, N->D for deamidation, and Q->K)\n" +
			"Usage: java -jar "+NovelPeptideVerifier.class.getSimpleName()+" \n" +
			" -r [DIR/FILE] File or directory containing novel peptides or locations\n" +
			" -w [DIR/FILE] File or directory to write novel peptides to\n" +
			" -t [FILE] Trie file containing known proteome\n" +
			"(-p [0/1] The type of file containing novel peptides (0: inspect results (default), 1: locations))\n" +
			"(-q            Run in a loose mode (also include W->AD))\n"+
			"(-d            Run in debug mode\n";
	
	/**
	 * Stays false unless -d is given; only then are per-variant and per-file messages printed.
	 */
	private boolean debugFlag=false;
	/**
	 * Set by -q; enables the W to AD/DA variants in generatePeptideMods.
	 */
	private boolean looseFlag=false;
	/**
	 * Chosen by -p; checked before msgfplusMode in verify, so -p 1 uses the location loader even
	 * with -m.
	 */
	private boolean isLocationFormat=false;
	private String[] inputFiles;
	/**
	 * Indexed in parallel with inputFiles; verify writes the results of inputFiles[i] to
	 * outputFiles[i].
	 */
	private String[] outputFiles;
	private TrieDB proteomeFile;
	
	public NovelPeptideVerifier(String inputDir, String outputDir, String proteomeFile)
	{
		// For a single input file, an existing output file is used as given, an existing directory
		// gets a file named after Utils.GetBaseName of the input, and any other path is taken as
		// the output file name.
		if (Utils.IsFile(inputDir))
		{
			inputFiles=new String[1];
			inputFiles[0]=inputDir;
			if (Utils.IsFile(outputDir))
			{
				outputFiles=new String[1];
				outputFiles[0]=outputDir;
			}
			else if (Utils.IsDir(outputDir))
			{
				outputFiles=new String[1];
				outputFiles[0]=outputDir+File.separator+Utils.GetBaseName(inputFiles[0]);
			}
			else
			{
				outputFiles=new String[1];
				outputFiles[0]=outputDir;
			}
		}
		else if (Utils.IsDir(inputDir))
		{
			// For an input directory the output must not be an existing file. A missing directory
			// is created, and each output is named after its input's base name.
			inputFiles=Utils.ListDir(inputDir);
			if (!Utils.IsFile(outputDir))
			{
				if (Utils.IsDir(outputDir))
				{
					outputFiles=new String[inputFiles.length];
					for (int i=0; i<outputFiles.length; i++) outputFiles[i]=outputDir+File.separator+Utils.GetBaseName(inputFiles[i]);
				}
				else
				{
					Utils.MakeDir(outputDir);
					outputFiles=new String[inputFiles.length];
					for (int i=0; i<outputFiles.length; i++) outputFiles[i]=outputDir+File.separator+Utils.GetBaseName(inputFiles[i]);
				}
			}
			else
			{
				System.err.println("ERROR: Cannot write results from many files to one file.  Please specify an output directory");
				System.exit(-1);
			}
		}
		else
		{
			System.err.println("ERROR: Cannot find file or directory '"+inputDir+"'!");
			System.exit(-1);
		}
		// The proteome path is checked only after the input/output pairing, so a bad input path is
		// reported first.
		if (!Utils.IsFile(proteomeFile))
		{
			System.err.println("ERROR: Cannot find proteome file '"+proteomeFile+"'!");
			System.exit(-1);
		}
		this.proteomeFile=new TrieDB(proteomeFile);
	}
	
	public static void main(String[] args)
	{
		String[] options={"-r", "-w", "-q", "-d", "-t", "-p", "-m"};
		// -q, -d and -m are bare flags; -r, -w, -t and -p take a value.
		boolean[] values={true, true, false, false, true, true, false};
		Hashtable CommandLineArgs=Utils.ParseCommandLine(args, options, values);
		
		if (!CommandLineArgs.containsKey("-r") || !CommandLineArgs.containsKey("-w") || !CommandLineArgs.containsKey("-t"))
		{
			System.err.println("ERROR: Must specify an input file/directory, a proteome file, and an output file/directory");
			System.err.println(usageInfo);
			System.exit(0);
		}
		
		String inputDir=(String)CommandLineArgs.get("-r");
		String outputDir=(String)CommandLineArgs.get("-w");
		String proteomeFile=(String)CommandLineArgs.get("-t");
		
		NovelPeptideVerifier v=new NovelPeptideVerifier(inputDir, outputDir, proteomeFile);
		if (CommandLineArgs.containsKey("-d")) v.debugFlag=true;
		if (CommandLineArgs.containsKey("-q")) v.looseFlag=true;
		if (CommandLineArgs.containsKey("-p"))
		{
			// Only 0 and 1 are accepted; 0 is also the behaviour when -p is absent.
			int val=Integer.parseInt((String)CommandLineArgs.get("-p"));
			if (val==0) v.isLocationFormat=false;
			else if (val==1) v.isLocationFormat=true;
			else
			{
				System.err.println("ERROR: Invalid file format type '"+val+"'.  Must be 0 or 1\n");
				System.exit(-1);
			}
		}
		
		boolean msgfplusMode=false;
		if (CommandLineArgs.containsKey("-m"))
		{
			msgfplusMode=true;
		}
		
		v.verify(msgfplusMode);
	}
	
	/**
	 * Each candidate changes exactly one position of the unmodified, upper-cased peptide. For
	 * example "LQN" gives "IQN", "LKN" and "LQD". In loose mode each W adds two candidates that
	 * are one residue longer, e.g. "AW" gives "AAD" and "ADA". A peptide with none of these
	 * residues yields an empty array.
	 */
	private String[] generatePeptideMods(String origPeptide)
	{
		ArrayList candidates=new ArrayList();
		String cleanPep=Utils.GetUnModded(origPeptide).toUpperCase();
		for (int i=0; i<cleanPep.length(); i++)
		{
			if (cleanPep.charAt(i)=='I')
			{
				String newString=cleanPep.substring(0,i)+"L"+cleanPep.substring(i+1);
				if (this.debugFlag) System.out.println(newString);
				candidates.add(newString);
			}
			else if (cleanPep.charAt(i)=='L')
			{
				String newString=cleanPep.substring(0,i)+"I"+cleanPep.substring(i+1);
				if (this.debugFlag) System.out.println(newString);
				candidates.add(newString);
			}
			else if (cleanPep.charAt(i)=='Q')
			{
				String newString=cleanPep.substring(0,i)+"K"+cleanPep.substring(i+1);
				if (this.debugFlag) System.out.println(newString);
				candidates.add(newString);
			}
			else if (cleanPep.charAt(i)=='K')
			{
				String newString=cleanPep.substring(0,i)+"Q"+cleanPep.substring(i+1);
				if (this.debugFlag) System.out.println(newString);
				candidates.add(newString);
			}
			else if (cleanPep.charAt(i)=='N') //deamidation
			{
				String newString=cleanPep.substring(0,i)+"D"+cleanPep.substring(i+1);
				if (this.debugFlag) System.out.println(newString);
				candidates.add(newString);
			}
			else if (cleanPep.charAt(i)=='D') //deamidation
			{
				String newString=cleanPep.substring(0,i)+"N"+cleanPep.substring(i+1);
				if (this.debugFlag) System.out.println(newString);
				candidates.add(newString);
			}
			else if (cleanPep.charAt(i)=='W' && this.looseFlag)
			{
				String newString=cleanPep.substring(0,i)+"AD"+cleanPep.substring(i+1);
				if (this.debugFlag) System.out.println(newString);
				candidates.add(newString);
				newString=cleanPep.substring(0,i)+"DA"+cleanPep.substring(i+1);
				if (this.debugFlag) System.out.println(newString);
				candidates.add(newString);
			}
		}
		if (this.debugFlag) System.out.println("Generated "+candidates.size()+" candidates from '"+origPeptide+"'");
		return Utils.ConvertArraylistToStringArray(candidates);
	}
	
	/**
	 * Only the variants are looked up, never the peptide itself. The method returns true at the
	 * first variant whose location list in the trie is non-empty. An empty candidate array gives
	 * false, so such a peptide counts as novel.
	 */
	private boolean hasKnownProteinCandidate(String origPeptide)
	{
		String[] pepCandidates=this.generatePeptideMods(origPeptide);
		Hashtable locs=this.proteomeFile.GetAllLocations(pepCandidates);
		for (int i=0; i<pepCandidates.length; i++)
		{
			if (locs.containsKey(pepCandidates[i]))
			{
				ArrayList currLocs=(ArrayList)(locs.get(pepCandidates[i]));
				if (currLocs.size()>0)
				{
					if (this.debugFlag) System.out.println("Found match from '"+origPeptide+"->"+pepCandidates[i]+" in a protein!");
					return true;
				}
			}
		}
		return false;
	}
	
	private void verify(boolean msgfplusMode)
	{
		// Always true, so the format and mode flags are printed on every run regardless of -d.
		boolean localDebug=true;
		
	    // These totals are not reset per file, so the per-file debug lines show running totals up
	    // to that file.
	    int peptidesKnown=0;
	    int peptidesNovel=0;
	    int locsKnown=0;
	    int locsNovel=0;
	    
	    FileWriter f=null;
	    
	    String[] header = null;

	    if(msgfplusMode)
	    {
	    	header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t");
	    }
	    else
	    {
	    	header = (GenomicLocator.GenomicColumns.GenomicHeader.trim()).split("\t");
	    }
	    
	    if(localDebug)
	    {
	    	System.out.println("LocationFormat: " + isLocationFormat);
	    	System.out.println("msgfplusMode: " + msgfplusMode);
	    }

		for (int i=0; i<this.inputFiles.length; i++)
		{
			System.out.println("Verifying file: "+this.inputFiles[i]);
			System.out.println("Writing results to "+this.outputFiles[i]);
			f=Utils.openFileWriter(this.outputFiles[i], false);
			
			// Caches each peptide's verdict for this file only: 1 means a variant is known, 0
			// means novel. A peptide repeated within a file is checked and counted once; one that
			// appears in two files is checked and counted in each.
			Hashtable<String, Integer> pepsSeen=new Hashtable<String, Integer>();
			if (this.isLocationFormat)
			{
				ArrayList<GenomicLocation> els=GenomicLocator.GenomicColumns.LoadFromFile(this.inputFiles[i], msgfplusMode);
				// The location output always gets a '#' header built from the chosen
				// GenomicLocator header, even when the file has no rows.
				Utils.writeLine(f, this.outputFiles[i], "#"+Utils.JoinStringArray(header, "\t") + "\n");
				
				for (int j=0; j<els.size(); j++)
				{
					GenomicLocation currLoc=els.get(j);
					String peptide=currLoc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader);
					
					if (!pepsSeen.containsKey(peptide))
					{
						if (this.hasKnownProteinCandidate(peptide))
						{
							pepsSeen.put(peptide, new Integer(1));
							peptidesKnown++;
						}
						else
						{
							pepsSeen.put(peptide, new Integer(0));
							peptidesNovel++;
						}
					}
					// Verdicts are per peptide, but the location counts are per row. Three rows
					// sharing one novel peptide add 1 to peptidesNovel and 3 to locsNovel.
					int val=pepsSeen.get(peptide).intValue();
					if (val==0)
					{
						locsNovel++;
						Utils.writeLine(f, this.outputFiles[i], currLoc.toString(header, "\t")+"\n");
					}
					else locsKnown++;
				}
			}
			else if (msgfplusMode == false)
			{
				// The Inspect header comes from the first annotation's columnHeaders, so an empty
				// results file produces an output with no header line.
				InspectAnnotation[] els=InspectAnnotation.LoadInspectResultsFile(this.inputFiles[i]);
				if(els.length > 0)
					Utils.writeLine(f, this.outputFiles[i], "#"+Utils.JoinStringArray(els[0].columnHeaders, "\t") + "\n");
				
				for (int j=0; j<els.length; j++)
				{
					String peptide=els[j].Annotation;
					
					if (!pepsSeen.containsKey(peptide))
					{
						if (this.hasKnownProteinCandidate(peptide))
						{
							pepsSeen.put(peptide, new Integer(1));
							peptidesKnown++;
						}
						else
						{
							pepsSeen.put(peptide, new Integer(0));
							peptidesNovel++;
						}
					}
					int val=pepsSeen.get(peptide).intValue();
					// Known-peptide rows are dropped without updating any location counter in this
					// format.
					if (val==0) Utils.writeLine(f, this.outputFiles[i], els[j].toString()+"\n");
				}
			}
			else
			{
				DBSearchAnnotation[] els=DBSearchAnnotation.LoadResultsFile(this.inputFiles[i]);
				
				// The header comes from the first annotation when the file has any, otherwise from
				// GenomicHeader_msgfplus. Because header belongs to the method, the assigned
				// header is kept for the files that follow. It is written with a leading '#'.
				if(els.length > 0)
					header = els[0].getHeader();
				Utils.writeLine(f, this.outputFiles[i], "#"+Utils.JoinStringArray(header, "\t") + "\n");
				
				System.out.println("Loaded " + els.length + " annotations");
				
				for (int j=0; j<els.length; j++)
				{
					String peptide=els[j].getStringAttribute(MSGFPlusAnnotation.peptide);
					if (!pepsSeen.containsKey(peptide))
					{
						if (this.hasKnownProteinCandidate(peptide))
						{
							pepsSeen.put(peptide, new Integer(1));
							peptidesKnown++;
						}
						else
						{
							pepsSeen.put(peptide, new Integer(0));
							peptidesNovel++;
						}
					}
					int val=pepsSeen.get(peptide).intValue();
					// Rows are written with the same header array that was just written as the
					// header line, so the columns line up with that header.
					if (val==0) Utils.writeLine(f, this.outputFiles[i], els[j].toString(header, "\t")+"\n");
				}
			}
			// Each output file is closed before the next input file is opened, because the writer
			// f is reused for every file.
			Utils.closeFileWriter(f, this.outputFiles[i]);
			if (this.debugFlag)
			{
				System.out.println("Finished file '"+this.inputFiles[i]+"'");
				System.out.println("Total peptides novel: "+peptidesNovel);
				System.out.println("Total peptides known: "+peptidesKnown);
				if (this.isLocationFormat)
				{
					System.out.println("Total locations novel: "+locsNovel);
					System.out.println("Total locations known: "+locsKnown);
				}
			}
		}
		
		System.out.println("Total peptides novel: "+peptidesNovel);
		System.out.println("Total peptides known: "+peptidesKnown);
		if (this.isLocationFormat)
		{
			System.out.println("Total locations novel: "+locsNovel);
			System.out.println("Total locations known: "+locsKnown);
		}
	}
}
