/*
 * Counts novel peptide locations by the length of the six-frame ORF they fall in, using ten bins
 * 10 wide that start at 40, and counts each bin's unique peptides. If a directory of splice graphs
 * is given, it also counts how many of each bin's unique peptides are found in at least one graph.
 * The constructor turns the input paths into file lists and exits the process if a path is
 * invalid. main reads -r and -d, and analyze then does the loading, binning and lookups and prints
 * one line per bin.
 */
package obnoTix;

import basicUtils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

import bellaVio.MS2DB;

import sixFrameUtils.SixFrameBuilder;

public class ORFUseAnalyzer
{
	public static String usageInfo =
		"obnoTix.ORFUseAnalyzer\n" +
		"Analyzes novel peptide locations for ORF use.  Determines\n" +
		"histogram of ORF lengths containing locations, and histogram of unique peptides\n" +
		"as a function of ORF length.  Can determine if peptide is found in splice graph.\n" +
		"[REQUIRED]:\n" +
		" -r [FILE/DIR] File or directory containing novel locations\n" +
		"[OPTIONAL]:\n" +
		" -d [DIR] Directory containing splice graphs.";

	/**
	 * Either every entry Utils.ListDir gives for a directory, or a one-element array holding the
	 * single input file.
	 */
	private String[] locationFileNames;
	/**
	 * Stays null when -d is absent, and analyze uses that null to skip loading splice graphs.
	 */
	private String[] dbFileNames;


	public	ORFUseAnalyzer(String inputFile, String dbDir)
	{
		if(Utils.IsDir(inputFile))
		{
			this.locationFileNames = Utils.ListDir(inputFile);
		}
		else if(Utils.IsFile(inputFile))
		{
			this.locationFileNames = new String[1];
			this.locationFileNames[0] = inputFile;
		}
		else
		{
			System.err.println("ERROR: Invalid input file/directory '" + inputFile + "'");
			System.exit(-1);
		}

		// dbDir is optional: null passes both checks and leaves dbFileNames null.
		if(dbDir != null && Utils.IsDir(dbDir) == false)
		{
			System.err.println("ERROR: Invalid database directory '" + dbDir + "'!");
			System.exit(-1);
		}
		else if(dbDir != null)
		{
			this.dbFileNames = Utils.ListDir(dbDir);
		}

		return;
	}


	public	static	void	main(String[] args)
	{
		String[] options = {"-r", "-d"};
		boolean[] values = {true, true};
		Hashtable CommandLineArgs = Utils.ParseCommandLine(args, options, values);
		if(CommandLineArgs.containsKey("-r") == false)
		{
			System.err.println("ERROR: Must specify an input file or directory!");
			System.err.println(usageInfo);
			System.exit(0);
		}

		String inputFile = (String) CommandLineArgs.get("-r");
		String dbDir = null;
		if(CommandLineArgs.containsKey("-d"))
		{
			dbDir = (String) CommandLineArgs.get("-d");
		}

		ORFUseAnalyzer analyzer = new ORFUseAnalyzer(inputFile, dbDir);
		analyzer.analyze();
	}


	private void	analyze()
	{
		// The three arrays share one bin index. locations counts every six-frame location,
		// peptides counts only unique ones, and pepSeqs holds the unique peptide strings; pepSeqs
		// entries are created lazily, so a null entry means the bin has no unique peptides.
		int[] locations = new int[10];
		int[] peptides = new int[10];
		ArrayList[] pepSeqs = new ArrayList[10];

		// Every splice graph is loaded once, up front, and reused for all ten bins.
		MS2DB[] spliceGraphs = null;
		if(this.dbFileNames != null)
		{
			spliceGraphs = new MS2DB[this.dbFileNames.length];
			for(int i=0; i<spliceGraphs.length; i++)
			{
				spliceGraphs[i] = new MS2DB(this.dbFileNames[i]);
			}
		}

		for(int i=0; i<this.locationFileNames.length; i++)
		{
			System.out.println("Looking at locations in " + this.locationFileNames[i]);
			ArrayList<GenomicLocation> locs = GenomicLocator.GenomicColumns.LoadFromFile(this.locationFileNames[i], false);
			System.out.println(" - loaded " + locs.size() + " locations");
			for(int j=0; j<locs.size(); j++)
			{
				GenomicLocation loc = locs.get(j);
				String protName = loc.getAttribute(GenomicLocator.GenomicColumns.proteinHeader);
				// Locations whose protein header is not a six-frame header are skipped and land in
				// no bin.
				if(SixFrameBuilder.IsSixFrameFASTAHeader(protName))
				{
					String[] headerBits = SixFrameBuilder.ParseSixFrameHeader(protName);
					// Header fields 1 and 2 are the nucleotide start and end, and dividing the
					// span by 3 gives the ORF length, truncated; for example, start 100 and end
					// 400 give 300/3 = 100.
					int Start = Integer.parseInt(headerBits[1]);
					int End = Integer.parseInt(headerBits[2]);
					int length = (End - Start) / 3;
					// Bin 0 holds lengths 40-49, and each later bin is 10 wider. A length of 100
					// gives 100/10 - 4 = 6.
					int bin = (length / 10) - 4;
					// Lengths past the last bin, 140 and up, are all counted in bin 9, and lengths
					// under 40 in bin 0.
					if(bin >= locations.length)
					{
						bin = locations.length - 1;
					}
					else if(bin < 0)
					{
						bin = 0;
					}
					locations[bin]++;

					boolean isUnique = loc.getAttribute_boolean(GenomicLocator.GenomicColumns.isUniqueHeader);
					if(isUnique)
					{
						String pep = loc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader);
						// A peptide written with dots is taken to carry one flanking residue and a
						// dot at each end, so "K.PEPTIDE.R" becomes "PEPTIDE" once two characters
						// are cut from each side.
						if(pep.indexOf('.') >= 0)
						{
							pep = pep.substring(2, pep.length()-2);
						}
						if(pepSeqs[bin] == null)
						{
							pepSeqs[bin] = new ArrayList<String>();
						}
						pepSeqs[bin].add(pep);
						peptides[bin]++;
					}
				}
			}
		}

		for(int k=0; k<locations.length; k++)
		{
			int recoveredPeps = 0;

			// peptides[k] and pepSeqs[k] grow together, so a mismatch only prints a warning and
			// the counts are still printed.
			if(pepSeqs[k] != null && peptides[k] != pepSeqs[k].size())
			{
				System.err.println("Counting " + peptides[k] + " but only have " + pepSeqs[k].size() + " sequences!!");
			}

			if(pepSeqs[k] != null)
			{

				String[] peps = Utils.ConvertArraylistToStringArray(pepSeqs[k]);
				// found marks peptides already credited, so a peptide present in several graphs
				// adds one to recoveredPeps, not one per graph.
				boolean[] found = new boolean[peps.length];
				// When no graphs were loaded this loop never runs, and recoveredPeps stays 0 for
				// every bin.
				for(int m=0; spliceGraphs != null && m<spliceGraphs.length; m++)
				{
					Hashtable spliceLocs = spliceGraphs[m].GetAllLocations(peps);
					for(int n=0; n<peps.length; n++)
					{
						if(spliceLocs.containsKey(peps[n]) == true)
						{
							ArrayList temp = (ArrayList) spliceLocs.get(peps[n]);
							// A peptide that is a key but maps to a null or empty list does not
							// count as recovered.
							if(temp != null && temp.size() > 0)
							{
								if(found[n] == false)
								{
									recoveredPeps++;
								}
								found[n] = true;
							}
						}
					}
				}
			}

			// The label is rebuilt from the index, so k=0 prints [40-49] and k=9 prints [130-139],
			// even though bin 0 also holds shorter ORFs and bin 9 longer ones.
			System.out.println("[" + ((k+4)*10) + "-" + ((k+5)*10 - 1) + "]: "+ locations[k] + " locations with " + peptides[k] + " peptides with " + recoveredPeps + " recovered!");
		}

		return;
	}
}
