/*
 * Estimates, for each gene row in a GFF file, the probability that the gene is a correct coding
 * region, using peptide locations that overlap it on the same strand. Run loads the gene rows
 * first. It then loads a count of locations per unmodified peptide, either read from a frequency
 * file or counted from the location file. Next it walks the locations and multiplies each gene's
 * running error probability by the share of each overlapping location. Finally it writes one minus
 * that product for each gene. Instance fields carry the tables between these steps, so each loader
 * relies on the ones run before it, and the static GetEventProb methods apply a similar
 * per-location product to an event's supporting locations.
 */
package obnoTix;

import basicUtils.GFFFile;
import basicUtils.Utils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds the file names, format switches and lookup tables for one rescoring pass; main builds one
 * instance, sets Debug and the two formats, then calls Run once.
 */
public class ClusterRescorer {
	/**
	 * Printed by main when any of -r, -w or -g is missing.
	 */
	public static final String UsageInfo="obnoTix.ClusterRescorer\n" +
	"Compute the probably of a coding region being correct based on peptide locations.\n" +
	"[REQUIRED]\n" +
	" -r [FILE] File containing locations (may be a cluster file) on the same sequence as the gff file\n" +
	" -g [FILE] GFF file containing genes (coding regions) to predict probability\n" +
	" -w [FILE] Output file\n" +
	"[OPTIONAL]\n" +
	" -d Run in debug mode\n" +
	" -f [FILE] File containing location frequencies\n" +
	" -o [FORMAT] 0:old At format, 1: new format (default)\n" +
	" -t [FORMAT] 0:localFDR, 1:SpecProb (default)\n";
	
	private String InputFile=null;
	private String GFFFileName=null;
	private String OutputFile=null;
	public boolean Debug=false;
	private String FrequencyFile=null;
	/**
	 * Unmodified peptide to the number of location lines it appears on; a count of 1 marks the
	 * peptide as unique.
	 */
	private Hashtable<String,Integer> Frequencies=null;
	/**
	 * Value of a gene row's attributes column mapped to that whole row split on tabs.
	 */
	private Hashtable<String, String[] > CodingRegions=null;
	/**
	 * Gene key to the running product of per-location error probabilities; only genes with at
	 * least one overlapping location get an entry.
	 */
	private Hashtable<String,Double> Probs=null;
	/**
	 * Gene key to the unmodified peptide of every counted location overlapping it, in file order
	 * and with repeats.
	 */
	private Hashtable<String,ArrayList<String> > Peptides=null;
	/**
	 * 0 selects the old location parser; any other value selects the new one.
	 */
	private int LocationFormat=1;
	/**
	 * 0 scores from local FDR; any other value uses the SpecProb formula, but the skip for a
	 * missing SpecProb only applies when this is exactly 1.
	 */
	private int ScoreFormat=1;
	
	/**
	 * Load a new ClusterRescorer
	 * @param InputFile
	 * @param GFFFileName
	 * @param OutputFile
	 * @param FreqFile Set to null to generate one
	 */
	public ClusterRescorer(String InputFile,String GFFFileName,String OutputFile,String FreqFile)
	{
		this.InputFile=InputFile;
		this.GFFFileName=GFFFileName;
		this.OutputFile=OutputFile;
		this.FrequencyFile=FreqFile;
	}

	/**
	 * Populates
	   this.Frequencies Maps peptide names (no modifications) to how many times they occur 
	   (ALL LOCATIONS!!)
	 */
	private void LoadPeptideFrequencies()
	{
		// The table is rebuilt on each call, so counts never carry over between loads.
		this.Frequencies=new Hashtable<String,Integer>();
		if (this.FrequencyFile!=null)
		{
			BufferedReader buf=Utils.openBufferedReader(this.FrequencyFile);
			String line=Utils.readNextLine(buf, this.FrequencyFile);
			while (line!=null)
			{
				line=line.trim();
				if ((line.length()!=0) && (line.charAt(0)!='#'))
				{
					String Bits[]=line.split("\t");
					// A line with fewer than two columns is reported and skipped after the user
					// presses Enter; loading then goes on.
					if (Bits.length<2)
					{
						System.err.println("ERROR: Incorrectly formatted peptide frequency line '"+ line + "'");
						Utils.WaitForEnter();
					}
					else
					{
						// On a duplicate peptide the first count wins, because the later value is
						// never stored.
						if (this.Frequencies.containsKey(Bits[0]))
						{
							System.err.println("ERROR: We found two entries for peptide '" + Bits[0]+"'. Keeping only the first one.");
							Utils.WaitForEnter();
						}
						else
							this.Frequencies.put(Bits[0], new Integer(Integer.parseInt(Bits[1])));
					}
					// Every data line, including malformed and duplicate ones, is followed by
					// reading the next line, so nothing is read twice.
					try {
						line=buf.readLine();
					} catch (IOException E) {
						E.printStackTrace();
						ErrorThrower.ThrowError(6,this.FrequencyFile);
					}
				}
				else
					line=Utils.readNextLine(buf, this.FrequencyFile);
			}
			try {
				buf.close();
			} catch (IOException E) {
				E.printStackTrace();
				ErrorThrower.ThrowError(8, this.FrequencyFile);
			}			
		}
		else //Generate frequency file from genomic locations
		{
			// Counts are built from the location file itself: a peptide on 3 data lines gets a
			// count of 3.
			BufferedReader buf=null;
			String line=null;
			try
			{
				buf=new BufferedReader(new FileReader(this.InputFile));
				line=buf.readLine();
			}
			catch (IOException E)
			{
				ErrorThrower.ThrowError(5,this.InputFile);
			}
			while (line!=null)
			{
				line=line.trim();
				if ((line.length()!=0) && (line.charAt(0)!='#'))
				{
					GenomicLocation Loc=null;
					// LocationFormat has to be set before Run, because this parser choice is made
					// while reading.
					if (this.LocationFormat==0)
						Loc=GenomicLocator.GenomicColumns.LoadFromOldFmtString(GenomicLocator.GenomicColumns.GenomicHeader.split("\t"),line);
					else
						Loc=GenomicLocator.GenomicColumns.LoadFromString(GenomicLocator.GenomicColumns.GenomicHeader.split("\t"),line);
					// Stripping modifications makes modified forms of the same sequence share one
					// count.
					String Pep=Utils.GetUnModded(Loc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader));
					if (this.Frequencies.containsKey(Pep))
					{
						int Count=this.Frequencies.get(Pep).intValue();
						this.Frequencies.put(Pep,new Integer(Count+1) );
					}
					else
					{
						this.Frequencies.put(Pep,new Integer(1));
					}
					try {
						line=buf.readLine();
					} catch (IOException E) {
						ErrorThrower.ThrowError(6,this.InputFile);
					}
				}
				else
					try {
						line=buf.readLine();
					} catch (IOException E) {
						ErrorThrower.ThrowError(6,this.InputFile);
					}
			}
			try {
				buf.close();
			} catch (IOException E) {
				ErrorThrower.ThrowError(8, this.InputFile);
			}
		}
	}
	
	/**
	 * Writes out peptide frequencies
	 */
	private void WriteFrequencyFile()
	{
		// Storing the derived name in the field makes FrequencyFile non-null after this write.
		this.FrequencyFile=Utils.GetFileNameNoExtension(this.OutputFile)+"_Freq.txt";
		System.out.println("Printing peptide frequencies to " + this.FrequencyFile);
		FileWriter W=null;
		try {
			 W=new FileWriter(this.FrequencyFile);
		}
		catch (IOException E)
		{ErrorThrower.ThrowError(5,this.FrequencyFile);}
		// Hashtable order is unspecified, so line order varies; the peptide-tab-count layout
		// matches what LoadPeptideFrequencies reads, so the file can be given back with -f.
		Enumeration<String> Peptides=this.Frequencies.keys();
		while (Peptides.hasMoreElements())
		{
			String Peptide=Peptides.nextElement();
			int Count=this.Frequencies.get(Peptide).intValue();
			try {
				W.write(Peptide+"\t"+Count+"\n");
			} catch (IOException E) {
				ErrorThrower.ThrowError(7, this.FrequencyFile);
			}
		}
		try {
			W.close();
		} catch (IOException E) {
			ErrorThrower.ThrowError(8, this.FrequencyFile);
		}
	}

	/**
	 * Puts all the gene features into this.CodingRegions, keyed by their attributes column, splitting their lines
	 */
	private void LoadCodingRegions()
	{
		this.CodingRegions=new Hashtable<String,String[]>();
		BufferedReader buf=Utils.openBufferedReader(this.GFFFileName);
		String line=Utils.readNextLine(buf,this.GFFFileName);
		while (line!=null)
		{
			line=line.trim();
			if ((line.length()!=0) && (line.charAt(0)!='#'))
			{
				String Bits[]=line.split("\t");
				// Rows whose feature type is anything but "gene" are skipped.
				if (Bits[GFFFile.GFFColumns.FeatureType].compareTo("gene")!=0)
					line=Utils.readNextLine(buf, this.GFFFileName);
				else
				{
					// The key is the full attributes text, so two gene rows with identical
					// attributes collide and only the first is kept.
					if (this.CodingRegions.containsKey(Bits[GFFFile.GFFColumns.Attributes]))
					{
						System.err.println("ERROR: We found two entries for gene '" + Bits[GFFFile.GFFColumns.Attributes]+"'. Keeping only the first one.");
						Utils.WaitForEnter();
					}
					else
						this.CodingRegions.put(Bits[GFFFile.GFFColumns.Attributes], Bits);
					try {
						line=buf.readLine();
					} catch (IOException E) {
						ErrorThrower.ThrowError(6,this.GFFFileName);
					}
				}
			}
			else
				line=Utils.readNextLine(buf, this.GFFFileName);
		}
		try {
			buf.close();
		} catch (IOException E) {
			ErrorThrower.ThrowError(8,this.GFFFileName);
		}
	}
	
	/**
	 * Go through and load the locations
	 */
	private void LoadPeptideLocations()
	{
		this.Probs=new Hashtable<String, Double>();
		this.Peptides=new Hashtable<String,ArrayList<String> >();
		BufferedReader buf=Utils.openBufferedReader(this.InputFile);
		String line=Utils.readNextLine(buf,this.InputFile);
		// The header is split once and reused for every line.
		String[] header=GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
		while (line!=null)
		{
			line=line.trim();
			if ((line.length()!=0) && (line.charAt(0)!='#'))
			{
				GenomicLocation Loc=null;
				if (this.LocationFormat==0)
					Loc=GenomicLocator.GenomicColumns.LoadFromOldFmtString(header,line); 
				else
					Loc=GenomicLocator.GenomicColumns.LoadFromString(header, line);
				String Pep=Utils.GetUnModded(Loc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader));
				// In SpecProb mode a location without a SpecProb is skipped before any counting or
				// gene matching.
				if ((Loc.getAttribute(GenomicLocator.GenomicColumns.specProbHeader)==null) && (this.ScoreFormat==1))
				{
					System.out.println("We are skipping this guy cuz his spec prob is bad!");
					line=Utils.readNextLine(buf,this.InputFile);
					continue;
				}
				// A peptide missing from Frequencies, such as one left out of a supplied -f file,
				// is reported and contributes to no gene.
				if (this.Frequencies.containsKey(Pep))
				{
					int Count=this.Frequencies.get(Pep);
					// These attributes are set on this location only, and are visible in the debug
					// print below.
					Loc.setAttribute(GenomicLocator.GenomicColumns.locationCountHeader, Integer.toString(Count));
					Loc.setAttribute(GenomicLocator.GenomicColumns.isUniqueHeader, Boolean.toString(Count==1));
					double   pPSM=0;
					if (this.ScoreFormat==0)
						pPSM=1-Double.parseDouble(Loc.getAttribute(GenomicLocator.GenomicColumns.localFDRHeader));
					else
						pPSM=Double.parseDouble(Loc.getAttribute(GenomicLocator.GenomicColumns.specProbHeader));
					// The share of the score given to this one location, e.g. a score of 0.9 for a
					// peptide found at 3 locations gives 0.3. A SpecProb is an error probability,
					// so the share of 1-SpecProb is taken and turned back into an error: 0.1 at 3
					// locations gives 1-0.9/3 = 0.7.
					double pLoc=(this.ScoreFormat==0) ? pPSM/Count : 1-(1-pPSM)/Count;
					// Each location credits at most one gene, the first same-strand overlap found.
					String Gene=FindOverlappingGene(Loc);
					if (Gene!=null)
					{
						if (this.Debug)
						{
							System.out.println("Peptide overlaps gene!!");
							System.out.println(GenomicLocator.GenomicColumns.toString(header, Loc, "\t"));
							System.out.println(GFFFile.toString(this.CodingRegions.get(Gene), "\t"));
							Utils.WaitForEnter();
						}

						// Starting at 1.0 makes the first location's factor the whole product.
						double CurrProb=1.0d;
						if (this.Probs.containsKey(Gene))
							CurrProb=this.Probs.get(Gene);
						// Both branches multiply in an error probability, so the product falls as
						// support grows: unique locations with local FDR 0.1 and 0.2 give pLoc 0.9
						// and 0.8, so the product is 0.1*0.2=0.02.
						if (this.ScoreFormat==0) //Local FDR
							CurrProb=CurrProb*(1-pLoc); //CurrProb*pNotLoc
						else
							CurrProb=CurrProb*pLoc;
						this.Probs.put(Gene,CurrProb);
						ArrayList<String> Peps=null;
						// The list is put back even when it already exists; a peptide found at two
						// lines overlapping this gene is listed twice.
						if (this.Peptides.containsKey(Gene))
							Peps=this.Peptides.get(Gene);
						else
							Peps=new ArrayList<String>();
						Peps.add(Pep);
						this.Peptides.put(Gene, Peps);
					}
				}
				else
					System.err.println("ERROR: Unable to find count for peptide '"+Loc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader)+"'");
				line=Utils.readNextLine(buf,this.InputFile);
			}
			else
				line=Utils.readNextLine(buf,this.InputFile);
		}
		try {
			buf.close();
		} catch (IOException E) {
			ErrorThrower.ThrowError(8, this.InputFile);
		}
	}
	
	/**
	 * Look to see if any of the genes in our GFF file overlap with the provided location
	 * @param loc
	 */
	private String FindOverlappingGene(GenomicLocation loc)
	{
		// Strand, start and end come from the location's attributes as integers, and the gene's
		// strand goes through GFFFile.ParseStrand so the two can be compared.
		int PepStrand=Integer.parseInt(loc.getAttribute(GenomicLocator.GenomicColumns.strandHeader));
		int PepStart=Integer.parseInt(loc.getAttribute(GenomicLocator.GenomicColumns.startHeader));
		int PepEnd=Integer.parseInt(loc.getAttribute(GenomicLocator.GenomicColumns.endHeader));
		// Genes are scanned in hashtable order and the first match is returned, so when a location
		// overlaps several same-strand genes, which one is credited is not fixed.
		Enumeration<String> E=this.CodingRegions.keys();
		while (E.hasMoreElements())
		{
			String GeneName=E.nextElement();
			String[] GFFLine=this.CodingRegions.get(GeneName);
			int GeneStrand=GFFFile.ParseStrand(GFFLine[GFFFile.GFFColumns.Strand]);
			if (GeneStrand==PepStrand)
			{
				int GeneStart=Integer.parseInt(GFFLine[GFFFile.GFFColumns.Start]);
				int GeneEnd=Integer.parseInt(GFFLine[GFFFile.GFFColumns.End]);
				if (Utils.HasOverlap(PepStart, PepEnd, GeneStart, GeneEnd))
					return GeneName;
			}
		}
		// Null means no same-strand gene overlaps, and the caller then ignores the location.
		return null;
	}
	
	/**
	 * Writes a line for every loaded gene: name, then one minus the error product, the peptides
	 * each followed by a comma, and the peptide count. A product of 0.02 with peptides A and B
	 * gives "gene\t0.98\tA,B,\t2".
	 */
	private void WriteRegionProbabilities()
	{
		FileWriter W=null;
		try {
			W=new FileWriter(this.OutputFile);
		} catch (IOException E) {
			ErrorThrower.ThrowError(5, this.OutputFile);
		}
		Enumeration<String> E=this.CodingRegions.keys();
		while (E.hasMoreElements())
		{
			String GeneName=E.nextElement();
			String OutLine=GeneName;
			// Probs and Peptides gain a key in the same step, so a gene has both extra fields or
			// neither; a gene with no overlapping location is written as its name alone.
			if (this.Probs.containsKey(GeneName))
				OutLine+="\t"+(1-this.Probs.get(GeneName));
			if (this.Peptides.containsKey(GeneName))
			{
				OutLine+="\t";
				ArrayList<String> Peps=this.Peptides.get(GeneName);
				for (int i=0;i<Peps.size();i++)
					OutLine+=Peps.get(i)+",";
				OutLine+="\t"+Peps.size();
			}
			try {
				W.write(OutLine+"\n");
			} catch (IOException Err) {
				ErrorThrower.ThrowError(7, this.OutputFile);
			}
		}
		try {
			W.close();
		} catch (IOException Err) {
			ErrorThrower.ThrowError(8, this.OutputFile);
		}
	}
	
	/**
	 * The order matters: locations need both the gene rows and the peptide counts loaded, and
	 * output needs the filled Probs and Peptides.
	 */
	private void Run()
	{
		this.LoadCodingRegions();
		System.out.println("Loaded " + this.CodingRegions.size() + " coding regions\n");
		this.LoadPeptideFrequencies();
		this.LoadPeptideLocations();
		this.WriteRegionProbabilities();
		// FrequencyFile is null here only when no -f was given, so a supplied frequency file is
		// never overwritten.
		if (this.FrequencyFile==null) //Only spit this one if we didn't read in any
			this.WriteFrequencyFile();
	}
	
	public static void main(String args[])
	{
		String options[]=	 		 {"-r","-w","-g","-d","-f","-o","-t"};
		// Entries line up with options by index; only -d takes no value.
		boolean requiresParameter[]={true,true,true, false,true,true,true};
		Hashtable<String,String> CommandLineArgs=Utils.ParseCommandLine(args, options, requiresParameter);
		if (!CommandLineArgs.containsKey("-r") ||
				!CommandLineArgs.containsKey("-w") ||
				!CommandLineArgs.containsKey("-g") )
		{
			System.err.println(ClusterRescorer.UsageInfo);
			// Reports the missing required options; the usage text has already been printed above.
			ErrorThrower.ThrowError(2, "Must specify an input directory, output file, and coordinates file!");
		}
		String InputFile=CommandLineArgs.get("-r");
		String OutputFile=CommandLineArgs.get("-w");
		String CoordFile=CommandLineArgs.get("-g");
		String FreqFile=null;
		if (CommandLineArgs.containsKey("-f"))
			FreqFile=CommandLineArgs.get("-f");
		ClusterRescorer Runner=new ClusterRescorer(InputFile,CoordFile,OutputFile,FreqFile);
		if (CommandLineArgs.containsKey("-d"))
			Runner.Debug=true;
		if (CommandLineArgs.containsKey("-o"))
		{
			// A non-numeric value here makes Integer.parseInt throw NumberFormatException.
			int Val=Integer.parseInt(CommandLineArgs.get("-o"));
			Runner.LocationFormat=Val;
		}
		if (CommandLineArgs.containsKey("-t"))
		{
			int Val=Integer.parseInt(CommandLineArgs.get("-t"));
			Runner.ScoreFormat=Val;
		}
		Runner.Run();
	}

	
	
	/**
	 * Scores an event from the local FDR and location count of each supporting location
	 * @param E
	 * @return one minus the product of the per-location null probabilities
	 */
	public static double GetEventProb(EventFinder.Event E)
	{
		boolean LocalDebug=false;
		double Ret=1.0d;
		if (LocalDebug)
			System.out.println("attempting to score event with " + E.getSupportingLocations().size() + " locs");
		// Each location adds a factor of 1-(1-localFDR)/count to the product, and the method
		// returns one minus the product. FDR 0.1 with count 1 gives 0.1, and FDR 0.2 with count 2
		// gives 0.6, so the product is 0.06 and the result 0.94.
		for (int j=0;j<E.getSupportingLocations().size();j++)
		{
			GenomicLocation Location=E.getSupportingLocations().get(j);
			// Every supporting location must carry both a location count and a local FDR, or the
			// scoring stops with error 100.
			if (!(Location.containsKey(GenomicLocator.GenomicColumns.locationCountHeader) &&
					Location.containsKey(GenomicLocator.GenomicColumns.localFDRHeader)))
				ErrorThrower.ThrowErrorCustum(100, "Cannot score an event with a location missing a location count and local FDR!!");
			double LocationCount= Location.getAttribute_int(GenomicLocator.GenomicColumns.locationCountHeader);
			double LocalFDR=Location.getAttribute_double(GenomicLocator.GenomicColumns.localFDRHeader);
			if (LocalDebug)
				System.out.println("Loc " + j + " has " + LocationCount + " locations and " + LocalFDR +" localFDR");	
			double ProbThisLoc=(1 - LocalFDR)/(LocationCount);
			Ret=Ret*(1-ProbThisLoc);
			if (LocalDebug)
				System.out.println("Updated Ret: " + Ret);
		}
		if (LocalDebug)
		{
			System.out.println("Final Ret: " + (1-Ret));
			Utils.WaitForEnter();
		}
		// With no supporting locations the product stays 1, so the score is 0.
		return 1-Ret;
	}
	
	/**
	 * Same as GetEventProb except that locations with a count above 1 are skipped. For locations
	 * with FDR 0.1 at count 1 and FDR 0.2 at count 2, only the first counts, giving 0.9; an event
	 * with no unique location scores 0.
	 */
	public static double GetEventProbUnique(EventFinder.Event E)
	{
		boolean LocalDebug=false;
		double Ret=1.0d;
		if (LocalDebug)
			System.out.println("attempting to score event with " + E.getSupportingLocations().size() + " locs");
		for (int j=0;j<E.getSupportingLocations().size();j++)
		{
			GenomicLocation Location=E.getSupportingLocations().get(j);
			if (!(Location.containsKey(GenomicLocator.GenomicColumns.locationCountHeader) &&
					Location.containsKey(GenomicLocator.GenomicColumns.localFDRHeader)))
				ErrorThrower.ThrowErrorCustum(100, "Cannot score an event with a location missing a location count and local FDR!!");
			double LocationCount= Location.getAttribute_int(GenomicLocator.GenomicColumns.locationCountHeader);
			double LocalFDR=Location.getAttribute_double(GenomicLocator.GenomicColumns.localFDRHeader);
			if (LocalDebug)
				System.out.println("Loc " + j + " has " + LocationCount + " locations and " + LocalFDR +" localFDR");	
			//If we've gotten this far, only update the probability when the location occurs 1 times.
			if (LocationCount>1)
				continue;
			double ProbThisLoc=(1 - LocalFDR)/(LocationCount);
			Ret=Ret*(1-ProbThisLoc);
			if (LocalDebug)
				System.out.println("Updated Ret: " + Ret);
		}
		if (LocalDebug)
		{
			System.out.println("Final Ret: " + (1-Ret));
			Utils.WaitForEnter();
		}
		return 1-Ret;
	}
	

	/**
	 * Unique locations are multiplied in as in GetEventProb. Of all shared locations, only the one
	 * with the lowest local FDR adds a factor, divided by its own count.
	 */
	public static double GetEventProbShared(EventFinder.Event E){
		boolean LocalDebug=false;
		// -1 marks that no shared location has been seen yet; MAX_VALUE lets the first shared FDR
		// win the comparison.
		double bestSharedLocationCount=-1;
		double bestSharedLocalFDR=Double.MAX_VALUE;
		double Ret=1.0d;


		if (LocalDebug)
			System.out.println("attempting to score event with " + E.getSupportingLocations().size() + " locs");
		for (int j=0;j<E.getSupportingLocations().size();j++)
		{
			GenomicLocation Location=E.getSupportingLocations().get(j);
			if (!(Location.containsKey(GenomicLocator.GenomicColumns.locationCountHeader) &&
					Location.containsKey(GenomicLocator.GenomicColumns.localFDRHeader)))
				ErrorThrower.ThrowErrorCustum(100, "Cannot score an event with a location missing a location count and local FDR!!");
			double LocationCount= Location.getAttribute_int(GenomicLocator.GenomicColumns.locationCountHeader);
			double LocalFDR=Location.getAttribute_double(GenomicLocator.GenomicColumns.localFDRHeader);
			if (LocalDebug)
				System.out.println("Loc " + j + " has " + LocationCount + " locations and " + LocalFDR +" localFDR");	

			//If this guy doesn't occur in more then 1 place his probability is calculade by multiplying over ALL 
			//events he occurrs in. If he does occurr in more then one place the one with the best (lowest)
			//P score gets to be used in calculation. 
			if (LocationCount>1)
			{
				// The strict comparison keeps the first of several equal local FDRs, along with
				// that location's count.
				if (LocalFDR<bestSharedLocalFDR) //Note this eliminates ties!!
				{
					bestSharedLocalFDR=LocalFDR;
					bestSharedLocationCount=LocationCount;
				}
				continue;
			}
			double ProbThisLoc=(1 - LocalFDR)/(LocationCount);
			Ret=Ret*(1-ProbThisLoc);
			if (LocalDebug)
				System.out.println("Updated Ret: " + Ret);
		}
		//This guy has occurred in more than one location. We therefore score him based on his lowest localFDR, 
		//but have to then divide that probability by the number of other locations he occurrs in
		if (bestSharedLocationCount!=-1)
		{
			// With a unique location at FDR 0.1 (product 0.1) and shared ones at FDR 0.2/count 2
			// and 0.05/count 4, the second wins: (1-0.05)/4=0.2375, giving a product of
			// 0.1*0.7625=0.07625 and a returned score of 0.92375.
			double ProbThisLoc=(1 - bestSharedLocalFDR)/(bestSharedLocationCount);
			Ret=Ret*(1-ProbThisLoc);
		}
		if (LocalDebug)
		{
			System.out.println("Final Ret: " + (1-Ret));
			Utils.WaitForEnter();
		}
		return 1-Ret;
	}

}
