/*
 * Collects the genomic locations of one peptide cluster on a given sequence and strand. Each added
 * location goes into a novel or a known list by its isNovel attribute, and unique locations are
 * counted. ExportToGFF writes a "#Cluster" line and then one GFF line per location, novel ones
 * first. Each line carries the cluster's totals as they stand at export time. DebugPrint writes
 * the same data to standard output as plain text.
 */
package obnoTix;

import java.util.ArrayList;

public class PeptideCluster 
{
	/**
	 * Both lists stay null until the first location of their kind arrives, so every reader checks
	 * them for null.
	 */
	private ArrayList<GenomicLocation> NovelLocations;
	private ArrayList<GenomicLocation> KnownLocations;
	/**
	 * Each code is an index into TypeNames, so the codes and the array order must stay in step.
	 */
	public static class ClusterTypes
	{
		public static int Unknown = 0;
		public static int Intergenic = 1;
		public static int IntragenicWS = 2;
		public static int IntragenicFS = 3;
		
		public static String[] TypeNames = {"Unknown", "Intergenic", "IntragenicWS", "IntragenicFS"};
	}
	/**
	 * Must lie from 0 to 3, since export and DebugPrint use it to index TypeNames.
	 */
	private int ClusterType = ClusterTypes.Unknown;
	private int ClusterNumber = 0;
	private String SequenceName;
	private int Strand;
	
	
	/**
	 * UniqueNovelCount counts unique locations that are novel, and UniqueCount counts every unique
	 * location, novel or known.
	 */
	private int UniqueNovelCount = 0;
	private int UniqueCount = 0;
	
	
	public PeptideCluster(int ClusterNumber, int ClusterType, String SequenceName, int Strand)
	{
		this.ClusterNumber = ClusterNumber;
		this.ClusterType = ClusterType;
		this.SequenceName = SequenceName;
		this.Strand = Strand;
	}
	
	/**
	 * A location that is both novel and unique raises both counters; a known unique location
	 * raises only UniqueCount.
	 */
	public void AddNewLocation(GenomicLocation Loc)
	{
		boolean IsNovel = Loc.getAttribute_boolean(GenomicLocator.GenomicColumns.isNovelHeader);
		boolean IsUnique = Loc.getAttribute_boolean(GenomicLocator.GenomicColumns.isUniqueHeader);
		if (IsNovel)
		{
			if (NovelLocations == null)
			{
				NovelLocations = new ArrayList<GenomicLocation>();
			}
			NovelLocations.add(Loc);
			if (IsUnique)
				UniqueNovelCount++;
		}
		else
		{
			if (KnownLocations == null)
			{
				KnownLocations = new ArrayList<GenomicLocation>();
			}	
			KnownLocations.add(Loc);	
		}
		
		if (IsUnique)
			UniqueCount++;
	}
	
	public String ExportToGFF()
	{
		String Ret = "";
		Ret += "#Cluster " + ClusterNumber + "\n";
		for (int i = 0; NovelLocations != null && i < NovelLocations.size(); i++)
		{
			GenomicLocation Loc = NovelLocations.get(i);
			Ret += ExportLocationToGff(Loc);
		}
		for (int i = 0; KnownLocations != null && i < KnownLocations.size(); i++)
		{
			GenomicLocation Loc = KnownLocations.get(i);
			Ret += ExportLocationToGff(Loc);
		}
		
		return Ret;
	}
	
	/**
	 * Fields are tab-separated in the order sequence, source, feature type, start, end, score,
	 * strand, frame and attributes; source and type are fixed, and frame is always 0.
	 */
	private String ExportLocationToGff(GenomicLocation loc)
	{
		String Ret = "";
		Ret += SequenceName + "\tGenomeClusterer\tCDS\t";
		// Start is written one higher than stored and end as stored, so stored values 99 and 150
		// give columns 100 and 150.
		Ret += (loc.getAttribute_int(GenomicLocator.GenomicColumns.startHeader) + 1) + "\t";
		Ret += loc.getAttribute_int(GenomicLocator.GenomicColumns.endHeader) + "\t";
		
		//Q-Value is score
		Ret += loc.getAttribute_double(GenomicLocator.GenomicColumns.qValueHeader) + "\t";
		
		// Strand 0 is written as "-" and any other value as "+".
		if (Strand == 0)
		{
			Ret += "-\t0\t";
		}
		else
		{
			Ret += "+\t0\t";
		}
		
		boolean IsNovel = loc.getAttribute_boolean(GenomicLocator.GenomicColumns.isNovelHeader);
		boolean IsUnique = loc.getAttribute_boolean(GenomicLocator.GenomicColumns.isUniqueHeader);		
		Ret +=	"IsNovel=\"" + IsNovel + "\";IsUnique=\"" + IsUnique + "\";ClusterNum=\"" + ClusterNumber
				+ "\";ClusterType=\"" + ClusterTypes.TypeNames[ClusterType] + "\";";
		
		// These counts cover the whole cluster, so every line repeats the same totals, and
		// exporting before all locations are added gives partial numbers.
		int NovelLocs = 0;
		if (NovelLocations != null)
		{
			NovelLocs = NovelLocations.size();
		}	
		int KnownLocs = 0;
		if (KnownLocations != null)
		{
			KnownLocs = KnownLocations.size();
		}	
		
		Ret += "NovelLocs=\"" + NovelLocs + "\";"
				+ "KnownLocs=\"" + KnownLocs + "\";"
				+ "UniqueLocs=\"" + UniqueCount + "\";"
				+ "NovelUniqueLocs=\"" + UniqueNovelCount + "\"\n";
				
			
		return Ret;
	}
	public void DebugPrint()
	{
		System.out.println("#ClusterNumber: " + ClusterNumber + " on Seq: " + SequenceName + " Strand: " + Strand);
		System.out.println("ClusterType: " + ClusterTypes.TypeNames[ClusterType]);
		System.out.println("UniqueCount: " + UniqueCount + ", UniqueNovelCount: "  + UniqueNovelCount);
		if (NovelLocations != null)
		{
			System.out.println("Novel Locations: " + NovelLocations.size());
			for (int i = 0; i < NovelLocations.size(); i++)
			{
				GenomicLocation Loc = NovelLocations.get(i);
				System.out.println(Loc.toString(GenomicLocator.GenomicColumns.GenomicHeader.split("\t"), " "));
			}
		}	
		if (KnownLocations != null)
		{
			System.out.println("Known Locations: " + KnownLocations.size());	
			for (int i = 0; i < KnownLocations.size(); i++)
			{
				GenomicLocation Loc = KnownLocations.get(i);
				System.out.println(Loc.toString(GenomicLocator.GenomicColumns.GenomicHeader.split("\t"), " "));
			}
		}
		
	}
	
}
