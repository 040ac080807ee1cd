/*
 * Classifies peptide locations from genome clusters against known gene models loaded from a GFF
 * file and writes the results as typed events. main reads blank-line-separated clusters and builds
 * one EventFinder per sequence name. Each finder loads CDS rows into KnownGeneModels and gene
 * spans into GeneCoordsHash. CreateAllEvents then runs CreateEvents on every location and folds
 * the results together through Event.AddEventToList and MergeEvents. Each Event keeps its
 * supporting locations and a span that widens as support is added, and can be written as a
 * multi-line record that LoadEventsFromFile reads back, as GFF lines or as a one-line table row
 * parsed by the static table loaders.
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
import java.util.HashSet;
import java.util.Hashtable;

/**
 * obnoTix.EventFinder
 * Interprets a cluster file as specific events.  The hierarchy of events and definitions is the following:
 *   Consistent : Peptide is consistent with the current annotation
 *   FrameShift : Peptide overlaps an exon in a different frame, or overlaps a peptide which is in a frameshift with an exon
 *   TranslatedUTR : Peptide overlaps the UTR, or overlaps a peptide which is in a TranslatedUTR
 *   ExonBoundary : Peptide overlaps an exon (in the correct frame), or overlap a peptide which is a ExonBoundary
 *   NovelSplice : Peptide supports a novel splice site (not a new exon boundary)
 *   NovelExon:  Peptide supports a novel exon (intronic exon)
 *   GeneBoundary: Peptide is beyond UTR but within cluster size of gene
 *   ReverseStrand: Peptide is on opposite strand
 *   NovelGene: Peptide is far from any known gene
 * [REQUIRED]
 *  -r [FILE/DIR] containing cluster files.  If directory, then all files are intepreted separately
 *  -w [FILE] Output file to write events to
 *  -k [FILE] Working set gff file
 * [OPTIONAL]
 *  -f [FILE] Filtered set .trie file
 *  -x [NUM] Minimum event probability
 *  -d Run in debug mode
 * 
 */
public class EventFinder
{
	
	/**
	 * main prints this text to standard error when -r, -w or -k is missing.
	 */
	public static final String UsageInfo = "obnoTix.EventFinder\n"+
	"Interprets a cluster file as specific events.  The hierarchy of events and definitions is the following:\n"+
	"  Consistent : Peptide is consistent with the current annotation\n"+
	"  FrameShift : Peptide overlaps an exon in a different frame, or overlaps a peptide which is in a frameshift with an exon\n"+
	"  TranslatedUTR : Peptide overlaps the UTR, or overlaps a peptide which is in a TranslatedUTR\n"+
	"  ExonBoundary : Peptide overlaps an exon (in the correct frame), or overlap a peptide which is a ExonBoundary\n"+
	"  NovelSplice : Peptide supports a novel splice site (not a new exon boundary)\n"+
	"  NovelExon:  Peptide supports a novel exon (intronic exon)\n"+
	"  GeneBoundary: Peptide is beyond UTR but within cluster size of gene\n"+
	"  ReverseStrand: Peptide is on opposite strand\n"+
	"  NovelGene: Peptide is far from any known gene\n"+
	"[REQUIRED]\n"+
	" -r [FILE/DIR] containing cluster files.  If directory, then all files are intepreted separately\n"+
	" -w [FILE] Output file to write events to\n"+
	" -k [FILE] Working set gff file\n"+
	"[OPTIONAL]\n"+
	" -f [FILE] Filtered set .trie file\n"+
	" -x [NUM] Minimum event probability\n"+
	" -d Run in debug mode\n";
	

	/**
	 * The declaration order matches the numbers used by GetEventNum and GetEventName, so index 0
	 * is Consistent and 8 is NovelGene.
	 */
	public static enum EventType {Consistent, FrameShift, TranslatedUTR, ExonBoundary, NovelSplice, NovelExon, GeneBoundary, ReverseStrand, NovelGene};
	
	/**
	 * One path per cluster file; main fills it with the directory listing when -r names a
	 * directory, otherwise with the single path given.
	 */
	private String[] InputFiles = null;
	private String OutputFile = null;
	private String ProteinGFFFile = null;
	private String FilteredProteinSeqFile = null;
	
	/**
	 * Events whose Prob from ClusterRescorer is below this are not written; the default of 0 lets
	 * every non-negative score through.
	 */
	private double MinEventProb = 0;
			
	/**
	 * Maps a gene name (the Parent, else Name, else ID attribute of each CDS row) to an ArrayList
	 * of SimpleExon in the order the rows appear in the GFF; CreateEvents indexes exons by that
	 * order.
	 */
	private Hashtable KnownGeneModels;

	/**
	 * Maps the ID of each gene-boundary feature row to int[]{start, end} in 0-based half-open
	 * form; a gene needs an entry here as well as in KnownGeneModels for CreateEvents to compare
	 * against it.
	 */
	private Hashtable GeneCoordsHash;
	
	//Global indicator of debugging mode
	public static boolean Debug = false; 
	
	/**
	 * Values stored in Event.term to record which coordinate end of a gene an outside segment lies
	 * on; C_TERM is computed once when the class loads, so with N_TERM false it is true, and
	 * reassigning N_TERM later leaves C_TERM unchanged.
	 */
	public static boolean N_TERM = false;
	public static boolean C_TERM = !N_TERM;
	
	/**
	 * Internal class which specialized the information known about locations for a specific type of event
	 */
	public static class Event
	{
		/**
		 * Null when the event was read from a file whose type line matches no name exactly in
		 * GetEventTypeFromString.
		 */
		public EventType Type;
		/**
		 * Name of the proximal gene the event was found against; left null for NovelGene events,
		 * which MergeEvents handles before comparing this field.
		 */
		public String RefinedFeature;
		/**
		 * Index into the gene's exon list, with that exon's bounds and absolute frame below; all
		 * stay -1 when no exon was involved, and TranslatedUTR and GeneBoundary events set only
		 * ExonIndex to mark the first or last exon.
		 */
		public int ExonIndex;
		public int ExonFrame;
		/**
		 * Frame of the supporting segment; MergeEvents requires equal values before joining most
		 * event types.
		 */
		public int SuggestedFrame;
		public int ExonStart;
		public int ExonEnd;
		/**
		 * N_TERM or C_TERM; only TranslatedUTR and GeneBoundary events set it, and their merges
		 * require it to match.
		 */
		public boolean term;
		/**
		 * Second exon of a NovelSplice: the exon the later segment falls in, while ExonIndex holds
		 * the exon of the earlier segment.
		 */
		public int ExonIndex2;
		public int ExonFrame2;
		public int SuggestedFrame2;
		public int ExonStart2;
		public int ExonEnd2;
		/**
		 * Genomic ends of the new intron of a NovelSplice: the end of the earlier segment and the
		 * start of the later one. CreateFileString does not write these, so events reloaded from
		 * file have -1 here.
		 */
		public int SpliceStart;
		public int SpliceEnd;
		/**
		 * Strand of the gene's first exon as returned by GFFFile.ParseStrand.
		 */
		public int FeatureStrand;
		
		/**
		 * Span covering all supporting segments, widened by UpdateSpan and -1 until the first
		 * support arrives; GFF headers and table locus names print Start + 1 and End unchanged.
		 */
		public int Start;
		public int End;
		/**
		 * Set by main from ClusterRescorer after merging; CreateGFFFileString writes 1 - Prob as
		 * each location's local FDR.
		 */
		public double Prob;
		/**
		 * Set by CreateAllEvents when the span overlaps the proximal gene's recorded bounds; stays
		 * false for NovelGene events and is output only by CreateOneLineString(String[]).
		 */
		public boolean hasOverlap;
		
		/**
		 * CreateEvents adds the same GenomicLocation object to every event one location produces,
		 * so changes made through one event, such as the local FDR set in CreateGFFFileString,
		 * show in all of them.
		 */
		private ArrayList<GenomicLocation> SupportingLocations = null;
				
		/**
		 * Every coordinate and index starts at -1, term at N_TERM and support as an empty list, so
		 * UpdateSpan can tell an event that has no span yet.
		 */
		public Event(EventType Type)
		{
			this.RefinedFeature = null;			
			this.ExonIndex = -1;
			this.ExonFrame  = -1;
			this.SuggestedFrame = -1;
			this.ExonStart = -1;
			this.ExonEnd = -1;
			this.term = N_TERM;
			this.ExonIndex2 = -1;
			this.ExonFrame2 = -1;
			this.SuggestedFrame2 = -1;
			this.ExonStart2 = -1;
			this.ExonEnd2 = -1;
			this.SpliceStart = -1;
			this.SpliceEnd = -1;
			this.FeatureStrand = -1;
			this.Start = -1;
			this.End = -1;
			this.Prob = 0;
			
			
			this.Type = Type;
			this.setSupportingLocations(new ArrayList<GenomicLocation>());
		}
		
		/**
		 * Sorts the list in place by Start, then End, with a selection sort, and returns the same
		 * list. The swap uses remove and add while keeping the size fixed: after removing index i
		 * and inserting the minimum there, index MinIndex again holds the minimum, which is then
		 * replaced by the displaced event. Example: starts 50, 10, 30 become 10, 50, 30 after the
		 * first pass and 10, 30, 50 after the second.
		 */
		public static ArrayList<Event> SortEvents(ArrayList<Event> a)
		{
			for (int i=0; i<a.size(); i++)
			{
				int MinIndex = i;
				Event MinEvent = a.get(i);
				
				for (int j=i+1; j<a.size(); j++)
				{
					Event NextEvent = a.get(j);
					if ((NextEvent.Start < MinEvent.Start) || ((NextEvent.Start == MinEvent.Start) && (NextEvent.End < MinEvent.End)))
					{
						MinEvent = NextEvent;
						MinIndex = j;
					}
				}
				
				if (MinIndex != i)
				{
					Event Temp = a.remove(i);
					a.add(i, MinEvent);
					a.remove(MinIndex);
					a.add(MinIndex, Temp);
				}
			}
			
			return(a);
		}
		
		/**
		 * Builds one tab-separated row: feature, type, a comma list of
		 * peptide:start-end:strand:isUnique for each supporting location, then Prob. The table
		 * loaders split this list on ',' and ':' and read the peptide, strand and unique flag at
		 * positions 0, 2 and 3.
		 */
		public String CreateOneLineString()
		{
			String Ret = this.RefinedFeature + "\t" + this.Type + "\t";
			
			for (int i=0; i<this.getSupportingLocations().size(); i++)
			{
				GenomicLocation CurrLoc = this.getSupportingLocations().get(i);
				
				if (i > 0)
					Ret += ",";
				
				Ret += CurrLoc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader) + ":" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.startHeader) + "-" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.endHeader) + ":" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.strandHeader) + ":" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.isUniqueHeader);
			}
			
			Ret += "\t" + this.Prob + "\n";
			
			return(Ret);
		}
		
		/**
		 * Writes the multi-line record that LoadEventsFromFile reads: span as Start-End, type,
		 * feature, strand, then index, start, end, frame and suggested frame for each of the two
		 * exons, Prob, the location count and one row per location. term, SpliceStart, SpliceEnd
		 * and hasOverlap are not in the record. msgfplusMode picks the column list for the
		 * location rows, and the reader must be given the same flag.
		 */
		public String CreateFileString(boolean msgfplusMode)
		{
			String Ret = "";

			
			Ret += this.Start + "-" + this.End + "\n";
			Ret += this.Type + "\n";
			Ret += this.RefinedFeature + "\n";
			Ret += this.FeatureStrand + "\n";
			Ret += this.ExonIndex + "\n";
			Ret += this.ExonStart + "\n";
			Ret += this.ExonEnd + "\n";
			Ret += this.ExonFrame + "\n";
			Ret += this.SuggestedFrame + "\n";
			Ret += this.ExonIndex2 + "\n";
			Ret += this.ExonStart2 + "\n";
			Ret += this.ExonEnd2 + "\n";
			Ret += this.ExonFrame2 + "\n";
			Ret += this.SuggestedFrame2 + "\n";
			Ret += this.Prob + "\n";
			
			Ret += this.getSupportingLocations().size() + "\n";
			
			String[] header = null;
			
			if (msgfplusMode)
				header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t");
			else
				header = GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
			
			for (int i=0; i<this.getSupportingLocations().size(); i++)
			{
				GenomicLocation CurrLoc = this.getSupportingLocations().get(i);
				Ret += CurrLoc.toString(header, "\t") + "\n";
			}
			
			return(Ret);
		}
		
		/**
		 * Emits one GFF line per supporting location, all sharing a header
		 * Event.Type.(Start+1-End).Feature; for example a FrameShift spanning 100-160 on GENE1
		 * gives Event.FrameShift.(101-160).GENE1, the shape loadEventGFF splits on '.'. With a
		 * null feature, as for NovelGene, the header ends after the span. Each location's local
		 * FDR is overwritten with 1 - Prob, so a location shared with another event keeps
		 * whichever value was written last.
		 */
		public String CreateGFFFileString()
		{
			String Ret = "";
			
			String Header = "Event." + Type + ".(" + (Start + 1) + "-" + End + ")";
			
			if (this.RefinedFeature != null)
				Header += "." + this.RefinedFeature;
			
			for (int i=0; i<this.getSupportingLocations().size(); i++)
			{
				GenomicLocation Loc = this.getSupportingLocations().get(i);
				
				Loc.setAttribute(GenomicLocator.GenomicColumns.localFDRHeader, 1.0 - this.Prob);
				
				Ret += GenomicLocator.GenomicColumns.toGFFFileLine(Loc, Header);
			}
			
			return(Ret);
		}	
		
		/**
		 * Exact, case-sensitive match against the enum names; any other text gives null.
		 * GetEventNameFromString is the case-insensitive variant that falls back to Consistent.
		 */
		public static EventType GetEventTypeFromString(String Line)
		{
			if (Line.compareTo("Consistent") == 0)
				return(EventType.Consistent);
			
			if (Line.compareTo("FrameShift") == 0)
				return(EventType.FrameShift);
			
			if (Line.compareTo("TranslatedUTR") == 0)
				return(EventType.TranslatedUTR);
			
			if (Line.compareTo("ExonBoundary") == 0)
				return(EventType.ExonBoundary);
			
			if (Line.compareTo("NovelSplice") == 0)
				return(EventType.NovelSplice);
			
			if (Line.compareTo("NovelExon") == 0)
				return(EventType.NovelExon);
			
			if (Line.compareTo("GeneBoundary") == 0)
				return(EventType.GeneBoundary);
			
			if (Line.compareTo("ReverseStrand") == 0)
				return(EventType.ReverseStrand);
			
			if (Line.compareTo("NovelGene") == 0)
				return(EventType.NovelGene);		
			
			return(null);
		}
		
		public static Event[] LoadEventsFromFile(String FileName, boolean msgfplusMode) 
		{
			ArrayList<Event> Temp = new ArrayList<Event>();
			
			String[] header = null;
			
			if (msgfplusMode)
				header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t");
			else
				header = GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
			
			BufferedReader Buf = null;
			String Line = null;
			
			try
			{
				Buf = new BufferedReader(new FileReader(FileName));	
				Line = Buf.readLine();
			}
			catch (IOException E)
			{
				ErrorThrower.ThrowError(5, FileName);
			}
			
			int LineNumber = 0;
			int Start = -1;
			int End = -1;
			int TotalLocations = 0;
			Event CurrEvent = null;
			
			while(Line != null)
			{
				Line = Line.trim();
				
				// Blank and '#' lines are skipped without advancing LineNumber, so comments may
				// sit anywhere inside a record.
				if ((Line.length() == 0) || (Line.charAt(0) == '#'))
				{
					try
					{
						Line = Buf.readLine();
					}
					catch (IOException E)
					{
						ErrorThrower.ThrowError(6, FileName);
					}
					continue;
				}
				
				switch (LineNumber)
				{
				case 0:
					if (CurrEvent != null)
						Temp.add(CurrEvent);
					
					String[] Bits = Line.split("-");
					Start = Integer.parseInt(Bits[0]);
					End = Integer.parseInt(Bits[1]);
					break;
				case 1:
					CurrEvent = new Event(Event.GetEventTypeFromString(Line));
					CurrEvent.Start = Start;
					CurrEvent.End = End;
					break;
				case 2:
					CurrEvent.RefinedFeature = Line;
					break;
				case 3:
					CurrEvent.FeatureStrand = Integer.parseInt(Line);
					break;
				case 4:
					CurrEvent.ExonIndex = Integer.parseInt(Line);
					break;
				case 5:
					CurrEvent.ExonStart = Integer.parseInt(Line);
					break;
				case 6:
					CurrEvent.ExonEnd = Integer.parseInt(Line);
					break;
				case 7:
					CurrEvent.ExonFrame = Integer.parseInt(Line);
					break;
				case 8:
					CurrEvent.SuggestedFrame = Integer.parseInt(Line);
					break;
				case 9:
					CurrEvent.ExonIndex2 = Integer.parseInt(Line);
					break;
				case 10:
					CurrEvent.ExonStart2 = Integer.parseInt(Line);
					break;
				case 11:
					CurrEvent.ExonEnd2 = Integer.parseInt(Line);
					break;
				case 12:
					CurrEvent.ExonFrame2 = Integer.parseInt(Line);
					break;
				case 13:
					CurrEvent.SuggestedFrame2 = Integer.parseInt(Line);
					break;
				case 14:
					CurrEvent.Prob = Double.parseDouble(Line);
					break;
				case 15:
					TotalLocations = Integer.parseInt(Line);					
					break;
				default:
					if (LineNumber < 16 + TotalLocations)
					{
						GenomicLocation NewLoc = GenomicLocator.GenomicColumns.LoadFromString(header, Line);
						CurrEvent.getSupportingLocations().add(NewLoc);
					}
					
					if (LineNumber == 16 + TotalLocations - 1)
						LineNumber = -1;
					
					break;
				}
				
				try
				{
					Line = Buf.readLine();
					
					LineNumber++;
				}
				catch (IOException E)
				{
					ErrorThrower.ThrowError(6, FileName);
				}
			}
			
			// Stores the last event, which has no following span line to flush it.
			if (CurrEvent != null)
				Temp.add(CurrEvent);
			
			try
			{
				Buf.close();
			}
			catch (IOException E)
			{
				ErrorThrower.ThrowError(8, FileName);
			}
			
			Event[] Ret = new Event[Temp.size()];
			
			for (int i=0; i<Ret.length; i++)
			{
				Ret[i] = Temp.get(i);
			}
				
			
			return(Ret);
		}
		
		/**
		 * Appends without a duplicate check and widens the span to the given region; CreateEvents
		 * passes a splice segment's bounds, so the span follows the segment rather than the whole
		 * location.
		 */
		public void AddMoreSupport(GenomicLocation Location, int RegionStart, int RegionEnd)
		{
			this.getSupportingLocations().add(Location);
			
			
			this.UpdateSpan(RegionStart, RegionEnd);
		}
		
		/**
		 * Like AddMoreSupport, except that a location GenomicColumns.IsSameLocation matches
		 * against any existing support is dropped and the span is left untouched. The check is a
		 * linear scan, so merging events of n and m locations costs about n*m comparisons.
		 * msgfplusMode only chooses the column list for the debug print.
		 */
		public void AddMoreSupportNoDoubles(GenomicLocation Location, int RegionStart, int RegionEnd, boolean msgfplusMode)
		{
			String[] header = null;
			
			if (msgfplusMode)
				header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t");
			else
				header = GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
			
			if (Debug)
			{
				System.out.println("Adding support of : " + Location.toString(header, " "));
			}
			
			for (int i=0; i<this.getSupportingLocations().size(); i++)
			{
				GenomicLocation CurrLocation = this.getSupportingLocations().get(i);
				
				if (GenomicLocator.GenomicColumns.IsSameLocation(CurrLocation, Location))
				{
					if (Debug)
						System.out.println("NOT ADDED DUPLICATION!!");
					
					return;
				}
			}
			
			this.getSupportingLocations().add(Location);
			
			this.UpdateSpan(RegionStart, RegionEnd);
		}
		
		/**
		 * Example: a fresh event has Start = End = -1; region 100-130 gives min(-1, 100) = -1,
		 * which the check replaces with 100, and max(-1, 130) = 130. Adding 90-110 afterwards
		 * gives 90-130. The -1 test assumes region starts are non-negative.
		 */
		private void UpdateSpan(int RegionStart, int RegionEnd)
		{
			Start = Math.min(Start, RegionStart);
			if (Start == -1)
				Start = RegionStart;
			End = Math.max(End, RegionEnd);			
		}
		
		/**
		 * The second exon and splice ends are printed only for NovelSplice and the suggested frame
		 * only for FrameShift, NovelExon and ExonBoundary; location rows always use the
		 * non-msgfplus column list.
		 */
		public void DebugPrint()
		{
			System.out.println("EVENT: " + this.Start + "-" + this.End);
			if (this.Type == EventType.Consistent)
				System.out.println("TYPE: Consistent");
			else if (this.Type == EventType.ExonBoundary)
				System.out.println("TYPE: ExonBoundary");
			else if (this.Type == EventType.FrameShift)
				System.out.println("TYPE: FrameShift");
			else if (this.Type == EventType.GeneBoundary)
				System.out.println("TYPE: GeneBoundary");
			else if (this.Type == EventType.NovelExon)
				System.out.println("TYPE: NovelExon");
			else if (this.Type == EventType.NovelGene)
				System.out.println("TYPE: NovelGene");
			else if (this.Type == EventType.NovelSplice)
				System.out.println("TYPE: NovelSplice");
			else if (this.Type == EventType.ReverseStrand)
				System.out.println("TYPE: ReverseStrand");
			else if (this.Type == EventType.TranslatedUTR)
				System.out.println("TYPE: TranslatedUTR");
			System.out.println("FEATURE NAME: " + this.RefinedFeature);
			System.out.println("FEATURE STRAND: " + this.FeatureStrand);
			System.out.println("AFFECTED EXON: " + this.ExonIndex + " (" + this.ExonStart + "-" + this.ExonEnd + "), Frame: " + this.ExonFrame);
			if ((this.Type == EventType.FrameShift) || (this.Type == EventType.NovelExon) || (this.Type == EventType.ExonBoundary))
				System.out.println("SUGGESTED NEW FRAME: " + this.SuggestedFrame);
			if (this.Type == EventType.NovelSplice)
			{
				System.out.println("AFFECTED EXON2: " + this.ExonIndex2 + " (" + this.ExonStart2 + "-" + this.ExonEnd2 + "), Frame: " + this.ExonFrame2);
				System.out.println("SPLICE: " + this.SpliceStart + "-" + this.SpliceEnd);
			}
			System.out.println("Prob: " + this.Prob);
			for (int i=0; i<this.getSupportingLocations().size(); i++)
			{
				System.out.println("[" + i + "]:" + this.getSupportingLocations().get(i).toString(GenomicLocator.GenomicColumns.GenomicHeader.split("\t")," "));
			}
		}
		
		/**
		 * Tries to join oldEvent and event and returns the survivor, or null when the pair must
		 * stay apart. The survivor is not always event: in several branches the locations of event
		 * are copied into oldEvent and oldEvent is returned, so the result's type can differ from
		 * event.Type. Apart from NovelGene, both must name the same feature. Overlap of their
		 * spans selects the rule set, and most rules also need equal SuggestedFrame. A Consistent
		 * event never merges.
		 */
		private static Event MergeEvents(Event event, Event oldEvent, boolean msgfplusMode)
		{
			if (Debug)
			{
				System.out.println("Attempting to merge:");
				System.out.println("-event-");
				event.DebugPrint();
				System.out.println("-oldEvent-");
				oldEvent.DebugPrint();
			}
			
			// Checked before the feature comparison because NovelGene events carry a null
			// RefinedFeature; any two NovelGene events merge, however far apart.
			if ((event.Type == EventType.NovelGene) && (oldEvent.Type == EventType.NovelGene))
			{
				for (int i=0; i<oldEvent.getSupportingLocations().size(); i++)
				{
					event.AddMoreSupportNoDoubles(oldEvent.getSupportingLocations().get(i), oldEvent.Start, oldEvent.End, msgfplusMode);
				}
				
				return(event);
			}
			// Events on different genes never merge.
			if (event.RefinedFeature.compareTo(oldEvent.RefinedFeature) != 0)
			{
				if (Debug)
				{
					System.out.println("WARNING: Events are not on the same feature, cannot be merged");
					event.DebugPrint();
					oldEvent.DebugPrint();
				}
				return(null);
			}	
			
			// Overlap is judged on the two spans as widened so far, not on single segments.
			boolean HasOverlap = Utils.HasOverlap(event.Start, event.End, oldEvent.Start, oldEvent.End);
			
			// ReverseStrand joins only ReverseStrand on the same feature, with no overlap or frame
			// test.
			if (event.Type == EventType.ReverseStrand)
			{
				if (oldEvent.Type == EventType.ReverseStrand)
				{
					for (int i=0; i<oldEvent.getSupportingLocations().size(); i++)
					{
						event.AddMoreSupportNoDoubles(oldEvent.getSupportingLocations().get(i), oldEvent.Start, oldEvent.End, msgfplusMode);
					}
					return(event);
				}
				else
					return(null);
			}
			else
			if (event.Type == EventType.NovelSplice)
			{
				// A NovelSplice joins only another NovelSplice between the same two exons with
				// identical splice ends, that is, evidence for the same new intron.
				if ((oldEvent.Type == EventType.NovelSplice) && (event.ExonIndex == oldEvent.ExonIndex) &&
					(event.ExonIndex2 == oldEvent.ExonIndex2) && (event.SpliceStart == oldEvent.SpliceStart) &&
					(event.SpliceEnd == oldEvent.SpliceEnd))
				{
					for (int i=0; i<oldEvent.getSupportingLocations().size(); i++)
					{
						event.AddMoreSupportNoDoubles(oldEvent.getSupportingLocations().get(i), oldEvent.Start, oldEvent.End, msgfplusMode);
					}
					return(event);
				}
				else
					return(null);
			}
			else
			if (event.Type == EventType.FrameShift)
			{
				// When overlapping, a FrameShift absorbs a FrameShift, ExonBoundary, NovelExon,
				// TranslatedUTR or GeneBoundary of the same suggested frame and keeps its own
				// type; when apart it joins only another FrameShift on the same exon and frame.
				if (HasOverlap)	
				{
					if (((oldEvent.Type == EventType.FrameShift) || 
							(oldEvent.Type == EventType.ExonBoundary) || 
							(oldEvent.Type == EventType.NovelExon) || 
							(oldEvent.Type == EventType.TranslatedUTR) ||
							(oldEvent.Type == EventType.GeneBoundary)) && 
							(event.SuggestedFrame == oldEvent.SuggestedFrame))
					{
						for (int i=0; i<oldEvent.getSupportingLocations().size(); i++)
							event.AddMoreSupportNoDoubles(oldEvent.getSupportingLocations().get(i), oldEvent.Start, oldEvent.End, msgfplusMode);
						return(event);
					}
					else				
						return(null);
				}
				else
				{
					if ((oldEvent.Type == EventType.FrameShift) &&
							(event.ExonIndex == oldEvent.ExonIndex) && 
							(event.SuggestedFrame == oldEvent.SuggestedFrame))
					{
						for (int i=0; i<oldEvent.getSupportingLocations().size(); i++)
							event.AddMoreSupportNoDoubles(oldEvent.getSupportingLocations().get(i), oldEvent.Start, oldEvent.End, msgfplusMode);
						
						return(event);
					}
					else
						return(null);
				}
			}
			else
			if (event.Type == EventType.ExonBoundary)
			{
				// ExonBoundary never merges across a gap. An overlapping FrameShift in the same
				// frame absorbs it, while ExonBoundary, NovelExon, GeneBoundary and TranslatedUTR
				// in that frame are absorbed into it.
				if (HasOverlap)
				{
					if (oldEvent.Type == EventType.FrameShift)
					{
						if (event.SuggestedFrame == oldEvent.SuggestedFrame)
						{
							for (int i=0; i<event.getSupportingLocations().size(); i++)
								oldEvent.AddMoreSupportNoDoubles(event.getSupportingLocations().get(i), event.Start, event.End, msgfplusMode);
							
							return(oldEvent);
						}
						else
							return(null);
					}
					else
					if (((oldEvent.Type == EventType.ExonBoundary) || 
							(oldEvent.Type == EventType.NovelExon) || 
							(oldEvent.Type == EventType.GeneBoundary) ||
							(oldEvent.Type == EventType.TranslatedUTR)) && 
							(event.SuggestedFrame == oldEvent.SuggestedFrame))
					{				
						for (int i=0; i<oldEvent.getSupportingLocations().size(); i++)
							event.AddMoreSupportNoDoubles(oldEvent.getSupportingLocations().get(i), oldEvent.Start, oldEvent.End, msgfplusMode);
						
						return(event);
					}
					else
						return(null);					
				}
				else
					return(null);
			}
			else
			if (event.Type == EventType.NovelExon)
			{
				// NovelExon is absorbed by an overlapping FrameShift or ExonBoundary in its frame
				// and absorbs an overlapping NovelExon in its frame; any other pair, overlapping
				// or not, stays apart.
				if (HasOverlap)
				{
					if ((oldEvent.Type == EventType.FrameShift) || (oldEvent.Type == EventType.ExonBoundary))
					{
						if (event.SuggestedFrame == oldEvent.SuggestedFrame)
						{
							for (int i=0; i<event.getSupportingLocations().size(); i++)
								oldEvent.AddMoreSupportNoDoubles(event.getSupportingLocations().get(i), event.Start, event.End, msgfplusMode);
							
							return(oldEvent);
						}
						else
							return(null);
					}					
					else if ((oldEvent.Type == EventType.NovelExon) &&
							(event.SuggestedFrame == oldEvent.SuggestedFrame))
					{				
						for (int i=0; i<oldEvent.getSupportingLocations().size(); i++)
							event.AddMoreSupportNoDoubles(oldEvent.getSupportingLocations().get(i), oldEvent.Start, oldEvent.End, msgfplusMode);
						
						return(event);
					}
					else
						return(null);					
				}
				else
					return(null);
			}
			else
			if (event.Type == EventType.TranslatedUTR)
			{
				// Overlapping TranslatedUTR is absorbed by FrameShift or ExonBoundary in its frame
				// and absorbs TranslatedUTR or GeneBoundary on the same gene end in its frame.
				// Without overlap it joins only a TranslatedUTR on the same end, whatever the
				// frame, and oldEvent survives.
				if (HasOverlap)
				{
					if (((oldEvent.Type == EventType.FrameShift) || (oldEvent.Type == EventType.ExonBoundary)) &&
							(event.SuggestedFrame == oldEvent.SuggestedFrame))
					{
						for (int i=0; i<event.getSupportingLocations().size(); i++)
							oldEvent.AddMoreSupportNoDoubles(event.getSupportingLocations().get(i), event.Start, event.End, msgfplusMode);	
						
						return(oldEvent);
					}
					else
					if (((oldEvent.Type == EventType.TranslatedUTR) || (oldEvent.Type == EventType.GeneBoundary)) &&
							(event.term == oldEvent.term) && 
							(event.SuggestedFrame == oldEvent.SuggestedFrame))
					{
						for (int i=0; i<oldEvent.getSupportingLocations().size(); i++)
							event.AddMoreSupportNoDoubles(oldEvent.getSupportingLocations().get(i), oldEvent.Start, oldEvent.End, msgfplusMode);	
						
						return(event);
					}
					else
						return(null);	
				}
				else
				{
					if ((oldEvent.Type == EventType.TranslatedUTR) &&
							(oldEvent.term == event.term))
					{
						for (int i=0; i<event.getSupportingLocations().size(); i++)
							oldEvent.AddMoreSupportNoDoubles(event.getSupportingLocations().get(i), event.Start, event.End, msgfplusMode);	
						
						return(oldEvent);
					}
					else
						return(null);	
				}
			}
			else
			if (event.Type == EventType.GeneBoundary)
			{
				// GeneBoundary always hands its locations to oldEvent when it merges. An
				// overlapping TranslatedUTR in the same frame passes the first test whatever its
				// term; the second test adds GeneBoundary on the same end. Without overlap it
				// joins only a GeneBoundary on the same end.
				if (HasOverlap)
				{
					if (((oldEvent.Type == EventType.FrameShift) || (oldEvent.Type == EventType.ExonBoundary) || (oldEvent.Type == EventType.TranslatedUTR)) &&
							(event.SuggestedFrame == oldEvent.SuggestedFrame))
					{
						for (int i=0; i<event.getSupportingLocations().size(); i++)
							oldEvent.AddMoreSupportNoDoubles(event.getSupportingLocations().get(i), event.Start, event.End, msgfplusMode);	
						
						return(oldEvent);
					}
					else
					if (((oldEvent.Type == EventType.TranslatedUTR) || (oldEvent.Type == EventType.GeneBoundary)) &&
							(event.term == oldEvent.term) && 
							(event.SuggestedFrame == oldEvent.SuggestedFrame))
					{
						for (int i=0; i<event.getSupportingLocations().size(); i++)
							oldEvent.AddMoreSupportNoDoubles(event.getSupportingLocations().get(i), event.Start, event.End, msgfplusMode);	
						
						return(oldEvent);
					}
					else
						return(null);	
				}
				else
				{
					if ((oldEvent.Type == EventType.GeneBoundary) &&
							(oldEvent.term == event.term))
					{						
						for (int i=0; i<event.getSupportingLocations().size(); i++)
							oldEvent.AddMoreSupportNoDoubles(event.getSupportingLocations().get(i), event.Start, event.End, msgfplusMode);	
						
						return(oldEvent);
					}					
					else
						return(null);	
				}
			}
			else return(null);
		}
		
		/**
		 * Folds event into finalEvents, creating the list if null. Each stored event is removed
		 * and offered to MergeEvents with the running result. On success the absorbed event stays
		 * out and the scan restarts at 0, so events rejected earlier are retried against the grown
		 * result. On failure it goes back at the same index. Each merge shrinks the list, so the
		 * loop ends. Example: list [A, B], E merges with B into E'; A is retried against E', and
		 * if that fails the list ends as [A, E'].
		 */
		public static ArrayList<Event> AddEventToList(Event event, ArrayList<Event> finalEvents, boolean msgfplusMode)
		{
			if (Debug)
			{
				System.out.println("Adding a new event to the list:");
				event.DebugPrint();
			}
				
			if (finalEvents == null)
				finalEvents = new ArrayList<Event>();
			
			if (finalEvents.size() == 0)
			{
				if (Debug)
				{
					System.out.println("First event to be added!");
					Utils.WaitForEnter();
				}
				
				finalEvents.add(event);
				return(finalEvents);
			}
			
			int i = 0;
			
			Event Result = event;
			boolean Merged = false;
			
			while (i < finalEvents.size())
			{
				Event OldEvent = finalEvents.remove(i);
				
				Event NewResult = Event.MergeEvents(Result, OldEvent, msgfplusMode);
				
				if (NewResult != null)
				{
					i = 0;
					Merged = true;
					
					if (Debug)
					{
						System.out.println("MERGED TWO EVENTS:");
						NewResult.DebugPrint();
						
						Utils.WaitForEnter();
					}
					Result = NewResult;
				}
				else
				{
					finalEvents.add(i, OldEvent);
					i++;					
				}
			}
				
			if (!Merged)
			{				
				finalEvents.add(event);
			}
			else
			{
				finalEvents.add(Result);
			}

			if (Debug)
			{			
				System.out.println("Finished adding event:");
				for (int j=0; j<finalEvents.size(); j++)
				{
					Event E = finalEvents.get(j);					
					System.out.print("[" + j + "]:");
					E.DebugPrint();
				}
				
				Utils.WaitForEnter();
			}
			
			return(finalEvents);
		}
				
		/**
		 * Row for an event with no feature: the sequence name of the first supporting location,
		 * Start, End, then the same peptide list and Prob as CreateOneLineString. The table
		 * loaders recognise this shape by its numeric second column. The event needs at least one
		 * supporting location.
		 */
		public String CreateOneLineStringNovelGene()
		{
			String Sequence = this.getSupportingLocations().get(0).getAttribute(GenomicLocator.GenomicColumns.seqNameHeader);
			
			String Ret = Sequence + "\t" + this.Start + "\t" + this.End + "\t";
			
			for (int i=0; i<this.getSupportingLocations().size(); i++)
			{
				GenomicLocation CurrLoc = this.getSupportingLocations().get(i);
				
				if (i > 0)
					Ret += ",";
				
				Ret += CurrLoc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader) + ":" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.startHeader) + "-" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.endHeader) + ":" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.strandHeader) + ":" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.isUniqueHeader);
			}
			
			Ret += "\t" + this.Prob + "\n";
			
			return(Ret);
		}
				
		/**
		 * Extends the plain row with the support count and hasOverlap, then three columns from
		 * knownPeptideInfo, of which only the first three entries are read; with null, three
		 * single-space columns keep the row width.
		 */
		public String CreateOneLineString(String[] knownPeptideInfo)
		{			
			String Ret = this.RefinedFeature + "\t" + this.Type + "\t";
			
			for (int i=0; i<this.getSupportingLocations().size(); i++)
			{
				GenomicLocation CurrLoc = this.getSupportingLocations().get(i);
				
				if (i > 0)
					Ret += ",";
				
				Ret += CurrLoc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader) + ":" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.startHeader) + "-" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.endHeader) + ":" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.strandHeader) + ":" +
				CurrLoc.getAttribute(GenomicLocator.GenomicColumns.isUniqueHeader);
			}
			
			Ret += "\t" + this.Prob + "\t" + this.getSupportingLocations().size() + "\t" + hasOverlap;
			
			if (knownPeptideInfo == null)
			{
				Ret += "\t \t \t \n";
				return Ret;
			}

			Ret += "\t" + knownPeptideInfo[0];
			Ret += "\t" + knownPeptideInfo[1];
			Ret += "\t" + knownPeptideInfo[2];
			Ret += "\n";
			
			return(Ret);
		}

		public void setSupportingLocations(ArrayList<GenomicLocation> supportingLocations) {
			SupportingLocations = supportingLocations;
		}

		/**
		 * Returns the list itself, not a copy, so additions made by callers such as
		 * LoadEventsFromFile change the event directly.
		 */
		public ArrayList<GenomicLocation> getSupportingLocations() {
			return SupportingLocations;
		}
		
		/*
		 * Return number of supporting locations marked as unique
		 */
		public int getNumUniquePeptides()
		{
			// Counts locations rather than distinct peptide sequences.
			int ret = 0;
			
			for (int i=0; i<this.getSupportingLocations().size(); i++)
			{
				GenomicLocation CurrLoc = this.getSupportingLocations().get(i);
				
				if (CurrLoc.getAttribute_boolean(GenomicLocator.GenomicColumns.isUniqueHeader))
					ret++;
			}
			
			return ret;
		}
		
	}
	
	private Hashtable CodingRegions = null;
	
	/**
	 * Internal class which stores exon structure
	 */
	public static class SimpleExon
	{
		/**
		 * Held 0-based with an exclusive end, as converted by LoadKnownModelsIntoHash, so a GFF
		 * row 101-200 is stored as 100-200.
		 */
		public int Start;
		public int End;
		/**
		 * Absolute frame measured from the sequence start, compared directly with a segment's
		 * frame in CreateEvents.
		 */
		public int ReadingFrame;
		public int Strand;
		
		public SimpleExon(int Start, int End, int ReadingFrame, int Strand)
		{
			this.Start = Start;
			this.End = End;
			this.ReadingFrame = ReadingFrame;
			this.Strand = Strand;
		}		
	}
		
	/**
	 * Maps each type to its position in the enum declaration, 0 to 8, and null to -1; GetEventName
	 * is the inverse.
	 */
	public static int GetEventNum(EventType Type)
	{
		if (Type == EventType.Consistent)
		{
			return 0;
		}
		else if (Type == EventType.FrameShift)
		{
			return 1;
		}
		else if (Type == EventType.TranslatedUTR)
		{
			return 2;
		}
		else if (Type == EventType.ExonBoundary)
		{
			return 3;
		}
		else if (Type == EventType.NovelSplice)
		{
			return 4;
		}
		else if (Type == EventType.NovelExon)
		{
			return 5;
		}
		else if (Type == EventType.GeneBoundary)
		{
			return 6;
		}
		else if (Type == EventType.ReverseStrand)
		{
			return 7;
		}
		else if (Type == EventType.NovelGene)
		{
			return 8;
		}
		else
			return -1;
	}
	
	/**
	 * Range-checked inverse of GetEventNum: outside 0 to 8 it prints an error and returns null.
	 * Example: 4 gives NovelSplice.
	 */
	public static EventType GetEventName(int Num)
	{
		if ((Num < 0) || (Num > 8))
		{
			System.err.println("ERROR: Cannot get event name for event with index " + Num);
			return(null);
		}
		
		if (Num == 0)  
			return(EventType.Consistent);
		else if (Num == 1) 
			return(EventType.FrameShift);
		else if (Num == 2) 
			return(EventType.TranslatedUTR);
		else if (Num == 3) 
			return(EventType.ExonBoundary);
		else if (Num == 4) 
			return(EventType.NovelSplice);
		else if (Num == 5) 
			return(EventType.NovelExon);
		else if (Num == 6) 
			return(EventType.GeneBoundary);
		else if (Num == 7) 
			return(EventType.ReverseStrand);
		else if (Num == 8) 
			return(EventType.NovelGene);
		else
			return(null);
	}

	/*
	 * find out the event type given a string. Warns and returns Consistent if invalid
	 */
	public static EventType GetEventNameFromString(String name)
	{
		// Comparisons ignore case, so 'frameshift' and 'FRAMESHIFT' both give FrameShift.
		if (name.equalsIgnoreCase("FrameShift"))
		{
			return (EventType.FrameShift);
		}
		else if (name.equalsIgnoreCase("Consistent"))
		{
			return EventType.Consistent;
		}
		else if (name.equalsIgnoreCase("TranslatedUTR"))
		{
			return EventType.TranslatedUTR;
		}
		else if (name.equalsIgnoreCase("ExonBoundary"))
		{
			return EventType.ExonBoundary;
		}
		else if (name.equalsIgnoreCase("NovelSplice"))
		{
			return EventType.NovelSplice;
		}
		else if (name.equalsIgnoreCase("NovelExon"))
		{
			return EventType.NovelExon;
		}
		else if (name.equalsIgnoreCase("GeneBoundary"))
		{
			return EventType.GeneBoundary;
		}
		else if (name.equalsIgnoreCase("ReverseStrand"))
		{
			return EventType.ReverseStrand;
		}
		else if (name.equalsIgnoreCase("NovelGene"))
		{
			return EventType.NovelGene;
		}
		else
		{
			ErrorThrower.ThrowWarningCustom(101, "Invalid event type '" + name + "'!");
			return EventType.Consistent;		
		}
	}
	
	/**
	 * Holds the command line's settings only; main loads gene models per sequence.
	 */
	private EventFinder()
	{
	}
	
	/**
	 * Load gene models from GFF files
	 * @param GFFFileNames
	 * @param SeqName
	 * @param geneFeatureName
	 */
	public EventFinder(String[] GFFFileNames, String SeqName, String geneFeatureName)
	{
		// Loads only rows on SeqName, using 'mrna' as the gene-boundary feature type when none is
		// given; GFF feature types are lower-cased before the comparison, so geneFeatureName must
		// itself be lower case to match.
		System.out.println("Loading known genes/exons for " + SeqName);
		
		if (geneFeatureName == null)
			LoadKnownModelsIntoHash(GFFFileNames, SeqName, "mrna");
		else
			LoadKnownModelsIntoHash(GFFFileNames, SeqName, geneFeatureName);
		
		// This counts genes with at least one CDS row; GeneCoordsHash may hold a different set of
		// names.
		System.out.println("Loaded " + KnownGeneModels.size() + " genes");
		
		if (KnownGeneModels.size() == 0)
		{
			System.err.println("WARNING: Unable to load any genes!!");
		}
	}	
	
	/**
	 * Replaces both maps, then reads each GFF file in turn, keeping rows on the wanted sequence
	 * (all rows when DesiredSeqName is null) whose type is CDS or the gene-boundary type. CDS rows
	 * become SimpleExon entries under their gene name; gene-boundary rows only record a span in
	 * GeneCoordsHash under their ID. CreateEvents can use a gene only when the CDS rows' name and
	 * the boundary row's ID are the same string.
	 */
	private void LoadKnownModelsIntoHash(String[] GFFFileNames, String DesiredSeqName, String geneBoundaryFeatureName)
	{
		KnownGeneModels = new Hashtable();
		GeneCoordsHash = new Hashtable();
		
		for (int i=0; i<GFFFileNames.length; i++)
		{
			BufferedReader buf = null;
			String Line = null;
			
			try
			{
				buf = new BufferedReader(new FileReader(GFFFileNames[i]));	
				Line = buf.readLine();
			}
			catch (IOException E)
			{
				ErrorThrower.ThrowError(5, GFFFileNames[i]);
			}
		
			while(Line != null)
			{
				Line = Line.trim();
				if ((Line.length() == 0) || (Line.charAt(0) == '#'))
				{
					try
					{
						Line = buf.readLine();
					}
					catch (IOException E)
					{
						ErrorThrower.ThrowError(6, GFFFileNames[i]);
					}
					continue;
				}
	
				String GeneName = null;
				String[] Bits = Line.split("\t");
				String SeqName = Bits[GFFFile.GFFColumns.SequenceName];
		
				// Normalises sequence names: '7' becomes 'chr7', 'unknown' becomes 'chrunknown',
				// 'C' and 'M' gain the prefix, and 'Pt' or 'MT' become chrC and chrM.
				if (Utils.IsInteger(SeqName) || (SeqName.toLowerCase().compareTo("unknown") == 0) || (SeqName.toLowerCase().compareTo("c") == 0) || (SeqName.toLowerCase().compareTo("m") == 0))
					SeqName = "chr" + SeqName;
				
				if (SeqName.toLowerCase().compareTo("pt") == 0)
					SeqName = "chrC";
				else if (SeqName.toLowerCase().compareTo("mt") == 0)
					SeqName = "chrM";
				
				// The comparison ignores case, so chrX and CHRX select the same rows.
				if ((DesiredSeqName == null) || (DesiredSeqName.toLowerCase().compareTo(SeqName.toLowerCase()) == 0))
				{
					// Any other feature type is skipped; the continue bypasses the read at the
					// bottom of the loop, so the next line is read here first.
					if ((Bits[GFFFile.GFFColumns.FeatureType].toLowerCase().compareTo("cds") != 0) &&
							(Bits[GFFFile.GFFColumns.FeatureType].toLowerCase().compareTo(geneBoundaryFeatureName) != 0))
					{
						try
						{
							Line = buf.readLine();
							continue;
						}
						catch (IOException E)
						{
							ErrorThrower.ThrowError(6, GFFFileNames[i]);
							continue;
						}
					}
		
					String Notes = Bits[GFFFile.GFFColumns.Attributes];
					String[] NoteElements = Notes.split(";");
		
					// Gene name search: the first attribute whose lower-cased key contains
					// 'parent', else 'name', else 'id', with double quotes removed from the value.
					// Example: ID=cds1;Parent="tx1" gives tx1.
					for (int j=0; j<NoteElements.length; j++)
					{
						String[] Bits2 = NoteElements[j].split("=");
						if (Bits2[0].toLowerCase().indexOf("parent") >= 0)
						{
							GeneName = Bits2[1].replaceAll("\"", "");
							break;
						}
					}
					
					if (GeneName == null)
					{
						for (int j=0; j<NoteElements.length; j++)
						{
							String[] Bits2 = NoteElements[j].split("=");
							if (Bits2[0].toLowerCase().indexOf("name") >= 0)
							{
								GeneName = Bits2[1].replaceAll("\"", "");
								break;
							}
						}
					}
					
					if (GeneName == null)
					{
						for (int j=0; j<NoteElements.length; j++)
						{
							String[] Bits2 = NoteElements[j].split("=");
							if (Bits2[0].toLowerCase().indexOf("id") >= 0)
							{
								GeneName = Bits2[1].replaceAll("\"", "");
								break;
							}
						}
					}
					
					// A row with none of these keys is printed and the run pauses on
					// Utils.WaitForEnter whether or not Debug is set, then the row is skipped.
					if (GeneName == null)
					{
						System.out.println("NO GENE NAME!!");
						System.out.println(Line);
						System.out.println(Notes);
						Utils.WaitForEnter();
						
						try
						{
							Line = buf.readLine();
						}
						catch (IOException E)
						{
							ErrorThrower.ThrowError(6, GFFFileNames[i]);
						}
						continue;
					}
					
					// GFF coordinates are 1-based and inclusive; subtracting one from Start gives
					// a 0-based half-open span, so 101-200 becomes 100-200.
					int Start = Integer.parseInt(Bits[GFFFile.GFFColumns.Start]) - 1;
					int End = Integer.parseInt(Bits[GFFFile.GFFColumns.End]);
		
					// Gene-boundary rows are keyed by their ID attribute alone, not by the name
					// found above, and a later row with the same ID overwrites the earlier span.
					if (Bits[GFFFile.GFFColumns.FeatureType].toLowerCase().compareTo(geneBoundaryFeatureName) == 0)
					{	
						GeneName = null;
						for (int j=0; j<NoteElements.length; j++)
						{
							String[] Bits2 = NoteElements[j].split("=");
							if (Bits2[0].toLowerCase().indexOf("id") >= 0)
							{
								GeneName = Bits2[1].replaceAll("\"", "");
								break;
							}
						}
						
						if (GeneName == null)
						{
							System.out.println("NO GENE NAME for mrna!!!");
							System.out.println(Line);
							System.out.println(Notes);
							Utils.WaitForEnter();
							
							try
							{
								Line = buf.readLine();
								continue;
							}
							catch (IOException E)
							{
								ErrorThrower.ThrowError(6, GFFFileNames[i]);
								continue;
							}
						}
						
						int[] coords = new int[2];
						coords[0] = Start;
						coords[1] = End;
						GeneCoordsHash.put(GeneName, coords);
						
						try
						{
							Line = buf.readLine();
							continue;
						}
						catch (IOException E)
						{
							ErrorThrower.ThrowError(6, GFFFileNames[i]);
							continue;
						}
					}
								
					// A non-numeric phase such as '.' is taken as 0.
					int ReadingFrame = -1;
					try
					{
						ReadingFrame = Integer.parseInt(Bits[GFFFile.GFFColumns.Frame]);
					}
					catch (Exception E)
					{
						ReadingFrame = 0;
					}
					String DatabaseName = Bits[GFFFile.GFFColumns.Source];		
					int Strand = GFFFile.ParseStrand(Bits[GFFFile.GFFColumns.Strand]);
		
					// For rows whose source column is exactly 'ensembl', the phase is converted
					// first: on the forward strand (3 - phase) % 3, so 1 and 2 swap and 0 stays;
					// on the other strand that value is subtracted from the exon length and
					// reduced mod 3. Example: reverse strand, 100-200, phase 1 gives (100 - 2) % 3
					// = 2.
					if (DatabaseName.compareTo("ensembl") == 0)
					{
						if (Strand == 1)
							ReadingFrame = (3 - ReadingFrame) % 3;
						else
						{
							int MySuffix = (3 - ReadingFrame) % 3;
							ReadingFrame = (End - Start - MySuffix) % 3;
						}
					}
					
					//make the reading frame offset calculated from the beginning of the sequence start
					//instead of beginning of exon.
					if (Strand == 1)
						ReadingFrame = (Start + ReadingFrame) % 3;
					else
						ReadingFrame = (End - 1 - ReadingFrame) % 3;
					
					// ReadingFrame now holds the absolute frame: a forward exon starting at 100
					// with phase 2 gets (100 + 2) % 3 = 0, and a reverse exon ending at 200 with
					// phase 1 gets (200 - 1 - 1) % 3 = 0.
					SimpleExon e = new SimpleExon(Start, End, ReadingFrame, Strand);
					
					// Exons are appended in file order and never sorted, so ExonIndex values and
					// the neighbour tests in CreateEvents follow the GFF's row order.
					if (KnownGeneModels.containsKey(GeneName))
					{
						ArrayList Exons = (ArrayList) KnownGeneModels.get(GeneName);
						
						Exons.add(e);
						KnownGeneModels.put(GeneName, Exons);
					}
					else
					{
						ArrayList Exons = new ArrayList();
						Exons.add(e);
						KnownGeneModels.put(GeneName, Exons);
					}
				}
		
				try
				{
					Line = buf.readLine();
				}
				catch (IOException E)
				{
					ErrorThrower.ThrowError(6, GFFFileNames[i]);
				}
			}
			
			try
			{
				buf.close();
			}
			catch (IOException E)
			{
				ErrorThrower.ThrowError(8, GFFFileNames[i]);
			}
		}
	}

	/**
	 * Classifies one location against every proximal gene in the cluster header and returns one
	 * event per run of same-typed segments per gene. With no proximal genes the whole location
	 * becomes a NovelGene. Otherwise each splice segment is compared against each gene. The
	 * opposite strand gives ReverseStrand and a segment outside the gene's span gives
	 * GeneBoundary. Inside the span the exon scan picks FrameShift, Consistent or ExonBoundary,
	 * and NovelSplice, TranslatedUTR and NovelExon are decided afterwards. Both maps must already
	 * be loaded by the constructor.
	 */
	public Event[] CreateEvents(GenomicLocation Location, String ClusterHeader, boolean msgfplusMode)
	{		
		String[] ProximalGenes = GenomeClusterer.GetClusterProteins(ClusterHeader);
		String[] header = null;
		
		if (msgfplusMode)
			header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t");
		else
			header = GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
		
		if (Debug)
		{
			System.out.println("Considering new location:\n" + Location.toString(header, " "));
		}
		
		// A null gene list means there is no proximal gene; the NovelGene event spans the
		// location's own start and end.
		if (ProximalGenes == null)
		{
			Event[] Ret =  new Event [1];
			Ret[0] = new Event(EventType.NovelGene);
			Ret[0].AddMoreSupportNoDoubles(Location, 
						Location.getAttribute_int(GenomicLocator.GenomicColumns.startHeader),
						Location.getAttribute_int(GenomicLocator.GenomicColumns.endHeader),
						msgfplusMode);
			
			if (Debug)
			{
				System.out.println("No proximal gene, this must be a novel gene!");
				Ret[0].DebugPrint();
				Utils.WaitForEnter();
			}
			return(Ret);
		}
		
		// Each row of SpliceBits is {start, end, frame} for one segment of the location, as the
		// debug print shows; segments are classified one by one below.
		int[][] SpliceBits = Utils.GetSpliceInfo(Location.getAttribute(GenomicLocator.GenomicColumns.splicesHeader), 
				Location.getAttribute_int(GenomicLocator.GenomicColumns.strandHeader), 
				Location.getAttribute_int(GenomicLocator.GenomicColumns.startHeader), 
				Location.getAttribute_int(GenomicLocator.GenomicColumns.endHeader));
		
		if (Debug)
		{
			for (int i=0; i<SpliceBits.length; i++)
			{
				System.out.println("Splice Segment[" + i + "]: (" + SpliceBits[i][0] + "-" + SpliceBits[i][1] + "), frame: " + SpliceBits[i][2]);
			}
		}
		
		// Rows are splice segments and columns are proximal genes. A gene whose model has no exons
		// or no gene-boundary row leaves its column all null and yields no event.
		Event[][] Ret = new Event[SpliceBits.length][ProximalGenes.length];
		
		for (int j=0; j<ProximalGenes.length; j++)
		{
		
			if (Debug)
			{
				System.out.println("Comparing to proximal gene " + ProximalGenes[j]);
			}
			
			ArrayList Exons = (ArrayList) KnownGeneModels.get(ProximalGenes[j]);
			
			// Genes missing from either map are reported and skipped, with a pause on
			// Utils.WaitForEnter even outside Debug; their grid column stays null.
			if ((Exons == null) || (Exons.size() == 0))
			{
				System.out.println("WARNGING: THis gene has no exons: " + ProximalGenes[j]);
				System.out.println("Considering new location:\n" + Location.toString(header, " "));
				for (int k=0; k<ProximalGenes.length; k++)
				{
					System.out.println("Proximal Gene [" + k + " ]: " + ProximalGenes[k]);
				}
				Utils.WaitForEnter();
				continue;
			}
			
			// The span recorded from the gene-boundary row; it decides between GeneBoundary and
			// the in-gene cases.
			int[] geneCoords = (int[]) GeneCoordsHash.get(ProximalGenes[j]);
			if (geneCoords == null)
			{
				System.out.println("ERROR: Unable to load gene coords for " + ProximalGenes[j]);
				Utils.WaitForEnter();
				continue;
			}
				
			int GeneStart = geneCoords[0];
			int GeneEnd = geneCoords[1];
			
			
			// The gene's strand comes from its first exon only; the other exons' strands are not
			// checked.
			int GeneStrand = ((SimpleExon)Exons.get(0)).Strand;
			
			for (int i=0; i<SpliceBits.length; i++)
			{
				if (Debug)
				{
					System.out.println("Comparing splice segment (" + SpliceBits[i][0] + "-" + SpliceBits[i][1] + ")");
				}
				
				// The strand test depends only on the location, so a location on the other strand
				// gives ReverseStrand in every row of this column, each supported by the full
				// location span.
				if (Location.getAttribute_int(GenomicLocator.GenomicColumns.strandHeader) != GeneStrand)
				{
					if (Ret[i][j] != null)
					{
						System.out.println("This splice and gene already have an event!");
						Ret[i][j].DebugPrint();
						Utils.WaitForEnter();
					}
					
					Ret[i][j] =  new Event(EventType.ReverseStrand);				
					Ret[i][j].AddMoreSupportNoDoubles(Location, 
							Location.getAttribute_int(GenomicLocator.GenomicColumns.startHeader),
							Location.getAttribute_int(GenomicLocator.GenomicColumns.endHeader),
							msgfplusMode);
	
					Ret[i][j].RefinedFeature = ProximalGenes[j];	
					Ret[i][j].FeatureStrand = GeneStrand;
					
					if (Debug)
					{
						System.out.println("On opposite strand from proximal gene, this must be a wrong strand");
						Ret[i][j].DebugPrint();
						Utils.WaitForEnter();
					}
				}
				else if (Utils.HasOverlap(SpliceBits[i][0], SpliceBits[i][1], GeneStart, GeneEnd))
				{
					// CodingStart and CodingEnd become the lowest exon start and highest exon end,
					// the CDS span, which can be narrower than the gene-boundary span; a segment
					// inside the gene but outside this span is later called TranslatedUTR.
					int CodingStart = Integer.MAX_VALUE;
					int CodingEnd = -1;
					boolean OverlapsAnExon = false;
					
					for (int k=0; k<Exons.size(); k++)
					{
						SimpleExon CurrExon = (SimpleExon) Exons.get(k);
						
						if (Debug)
						{
							System.out.println("Considering Exon " + k);
							System.out.println("Start: " + CurrExon.Start);
							System.out.println("End: " + CurrExon.End);
							System.out.println("Frame: " + CurrExon.ReadingFrame);
						}
						
						if (CurrExon.Start < CodingStart)
							CodingStart = CurrExon.Start;
						if (CurrExon.End > CodingEnd)
							CodingEnd = CurrExon.End;
						
						// Only the first exon that overlaps the segment sets the cell; later
						// overlapping exons are ignored. A frame mismatch is tested before
						// containment, so a segment inside an exon of another frame is a
						// FrameShift.
						if (Utils.HasOverlap(SpliceBits[i][0], SpliceBits[i][1], CurrExon.Start, CurrExon.End))
						{
							OverlapsAnExon = true;
							if (CurrExon.ReadingFrame != SpliceBits[i][2])
							{							
								if (Ret[i][j] != null)
								{
									if (Debug)
									{
										System.out.println("This splice and gene already have an event!");
										Ret[i][j].DebugPrint();
										Utils.WaitForEnter();
									}
								}
								else
								{
									Ret[i][j] =  new Event(EventType.FrameShift);
									Ret[i][j].AddMoreSupport(Location, SpliceBits[i][0], SpliceBits[i][1]);
						
									Ret[i][j].RefinedFeature = ProximalGenes[j];
									Ret[i][j].FeatureStrand = GeneStrand;
									Ret[i][j].ExonIndex = k;
									Ret[i][j].ExonFrame = CurrExon.ReadingFrame;
									Ret[i][j].ExonStart = CurrExon.Start;
									Ret[i][j].ExonEnd = CurrExon.End;
									Ret[i][j].SuggestedFrame =  SpliceBits[i][2];
									if (Debug)
									{
										System.out.println("In different frame from proximal gene, this must be a frameshift");
										Ret[i][j].DebugPrint();
										Utils.WaitForEnter();
									}
								}
							}
							else if ((CurrExon.Start <= SpliceBits[i][0]) && (CurrExon.End >= SpliceBits[i][1]))
							{
								if (Ret[i][j] != null)
								{
									if (Debug)
									{
										System.out.println("This splice and gene already have an event!");
										Ret[i][j].DebugPrint();
										Utils.WaitForEnter();
									}
								}
								else
								{
									// Consistent: the segment lies wholly inside an exon of the
									// same frame, e.g. segment 120-150 in exon 100-200.
									Ret[i][j] =  new Event(EventType.Consistent);
									Ret[i][j].AddMoreSupport(Location, SpliceBits[i][0], SpliceBits[i][1]);
						
									Ret[i][j].RefinedFeature = ProximalGenes[j];
									Ret[i][j].FeatureStrand = GeneStrand;
									Ret[i][j].ExonIndex = k;
									Ret[i][j].ExonFrame = CurrExon.ReadingFrame;
									Ret[i][j].ExonStart = CurrExon.Start;
									Ret[i][j].ExonEnd = CurrExon.End;									
									Ret[i][j].SuggestedFrame = SpliceBits[i][2];
									
									if (Debug)
									{
										System.out.println("Consistent!!!");
										Ret[i][j].DebugPrint();
										Utils.WaitForEnter();
									}
								}
							}
							else
							{
								if (Ret[i][j] != null)
								{
									if (Debug)
									{
										System.out.println("This splice and gene already have an event!");
										Ret[i][j].DebugPrint();
										Utils.WaitForEnter();
									}
								}
								else
								{								
									// ExonBoundary: same frame, but the segment runs past the
									// exon's start or end, e.g. segment 180-230 against exon
									// 100-200.
									Ret[i][j] =  new Event(EventType.ExonBoundary);
									Ret[i][j].AddMoreSupport(Location, SpliceBits[i][0], SpliceBits[i][1]);
						
									Ret[i][j].RefinedFeature = ProximalGenes[j];	
									Ret[i][j].FeatureStrand = GeneStrand;
									Ret[i][j].ExonIndex = k;
									Ret[i][j].ExonFrame = CurrExon.ReadingFrame;
									Ret[i][j].ExonStart = CurrExon.Start;
									Ret[i][j].ExonEnd = CurrExon.End;									
									Ret[i][j].SuggestedFrame = SpliceBits[i][2];
									
									if (Debug)
									{
										System.out.println("Exon extension");
										Ret[i][j].DebugPrint();
										Utils.WaitForEnter();
									}
								}
							}
						}					
					}
					
					// A Consistent segment following another Consistent segment is checked for a
					// known intron between them. On the forward strand the earlier segment must
					// end exactly at the end of exon k-1 and this one start exactly at the start
					// of exon k. On the reverse strand the earlier segment must lie in exon k+1
					// and start at its start, and this one must end at exon k's end. Example:
					// exons 300-500 (index 2) and 700-900 (index 3), segments ending at 500 and
					// starting at 720; the start does not match, so this becomes a NovelSplice
					// with SpliceStart 500 and SpliceEnd 720.
					if ((Ret[i][j] != null) && (Ret[i][j].Type == EventType.Consistent) && (i > 0))
					{
						if (Debug)
						{
							System.out.println("THIS COULD BE A NOVEL SPLICE!!");
						}
						
						// Ret[i-1][j] is the previous segment's cell for the same gene, already
						// settled because rows are filled in order.
						if (Ret[i-1][j].Type == EventType.Consistent)
						{
							SimpleExon PrevExon = (SimpleExon) Exons.get(Ret[i-1][j].ExonIndex);
							SimpleExon CurrExon = (SimpleExon) Exons.get(Ret[i][j].ExonIndex);
							
							int CurrExonIndex = Ret[i][j].ExonIndex;
							int PrevExonIndex = Ret[i-1][j].ExonIndex;
							
							boolean IntronFound = false;
							
							if (GeneStrand == 1)
							{
								if ((PrevExonIndex == CurrExonIndex-1) && 
									(SpliceBits[i-1][1] == PrevExon.End) && 
									(SpliceBits[i][0] == CurrExon.Start))
								{
									IntronFound = true;
								}
							}
							else
							{
								if ((PrevExonIndex == CurrExonIndex+1) && 
									(SpliceBits[i-1][0] == PrevExon.Start) && 
									(SpliceBits[i][1] == CurrExon.End))
								{
									IntronFound = true;
								}
							}
							
							if (!IntronFound)
							{
								if (Debug)
								{
									System.out.println("NO INTRON FOUND BETWEEN THESE TWO SEGMENTS!");
								}
								
								if ((Ret[i][j] != null) && (Ret[i][j].Type != EventType.Consistent))
								{
									if (Debug)
									{
										System.out.println("This splice and gene already have an event!");
										Ret[i][j].DebugPrint();
										Utils.WaitForEnter();
									}
								}
								else
								{								
									// The NovelSplice keeps the earlier segment's exon as the
									// first exon and this one's as the second, with ExonFrame2
									// taken from this segment's exon. Support and span come from
									// this segment only. The earlier cell is cleared so coalescing
									// below does not report it separately, and the continue skips
									// the TranslatedUTR and NovelExon checks for this cell.
									int CurrSpliceFrame = Ret[i][j].ExonFrame;
									int SpliceEnd = SpliceBits[i][0];
									
									Ret[i][j] = new Event(EventType.NovelSplice);
									Ret[i][j].AddMoreSupport(Location, SpliceBits[i][0], SpliceBits[i][1]);
						
									Ret[i][j].RefinedFeature = ProximalGenes[j];	
									Ret[i][j].FeatureStrand = GeneStrand;
									Ret[i][j].ExonIndex2 = CurrExonIndex;
									Ret[i][j].ExonStart2 = CurrExon.Start;
									Ret[i][j].ExonEnd2 = CurrExon.End;
									Ret[i][j].ExonFrame2 = CurrSpliceFrame;
									Ret[i][j].ExonIndex = PrevExonIndex;
									Ret[i][j].ExonStart = PrevExon.Start;
									Ret[i][j].ExonEnd = PrevExon.End;
									Ret[i][j].ExonFrame = Ret[i-1][j].ExonFrame;
									Ret[i][j].SpliceStart = SpliceBits[i-1][1];
									Ret[i][j].SpliceEnd = SpliceEnd;
									
									Ret[i-1][j] = null;
									
									if (Debug)
									{
										System.out.println("NovelSplice");
										Ret[i][j].DebugPrint();
										Utils.WaitForEnter();
									}
									
									continue;
								}
								
							}
						}
						else
						{
							if (Debug)
							{
								System.out.println("BUT PREVIOUS GUY IS OF TYPE: " + Ret[i-1][j].Type);
							}
						}
					}				
					
					// No exon claimed the segment: outside the CDS span it is TranslatedUTR,
					// inside it with no exon overlap it is NovelExon.
					if (Ret[i][j] == null)
					{
						if ((SpliceBits[i][0] >= CodingEnd) || (SpliceBits[i][1] <= CodingStart))
						{
	
							if (Ret[i][j] != null)
							{
								if (Debug)
								{
									System.out.println("This splice and gene already have an event!");
									Ret[i][j].DebugPrint();
									Utils.WaitForEnter();
								}
							}
							else
							{
								Ret[i][j] =  new Event(EventType.TranslatedUTR);
								// The end is chosen by coordinates alone, not by GeneStrand: a
								// segment above the CDS is C_TERM with the last exon index in list
								// order, one below is N_TERM with index 0. Example: CDS 300-900,
								// segment 950-980 gives C_TERM.
								if (SpliceBits[i][0] >= CodingEnd)
								{
									Ret[i][j].ExonIndex = Exons.size()-1;
									Ret[i][j].term = C_TERM;
								}
								if (SpliceBits[i][1] <= CodingStart)
								{
									Ret[i][j].ExonIndex = 0;
									Ret[i][j].term = N_TERM;
								}
								
								Ret[i][j].AddMoreSupport(Location, SpliceBits[i][0], SpliceBits[i][1]);
						
								Ret[i][j].RefinedFeature = ProximalGenes[j];
								Ret[i][j].FeatureStrand = GeneStrand;
								Ret[i][j].SuggestedFrame =  SpliceBits[i][2];
								
								if (Debug)
								{
									System.out.println("Translated UTR!");
									Ret[i][j].DebugPrint();
									Utils.WaitForEnter();
								}
							}
						}
						else if (!OverlapsAnExon)
						{							
							if (Ret[i][j] != null)
							{
								if (Debug)
								{
									System.out.println("This splice and gene already have an event!");
									Ret[i][j].DebugPrint();
									Utils.WaitForEnter();
								}
							}
							else
							{								
								// NovelExon: within the CDS span but touching no exon, e.g.
								// segment 550-600 between exons 300-500 and 700-900.
								Ret[i][j] =  new Event(EventType.NovelExon);
								Ret[i][j].AddMoreSupport(Location, SpliceBits[i][0], SpliceBits[i][1]);
						
								Ret[i][j].RefinedFeature = ProximalGenes[j];
								Ret[i][j].FeatureStrand = GeneStrand;
								Ret[i][j].SuggestedFrame = SpliceBits[i][2];
								if (Debug)
								{
									System.out.println("Exon extension");
									Ret[i][j].DebugPrint();
									Utils.WaitForEnter();
								}
							}
						}						
					}						
				}
				else
				{
					if (Ret[i][j] != null)
					{
						System.out.println("This splice and gene already have an event!");
						Ret[i][j].DebugPrint();
						Utils.WaitForEnter();
					}
					
					// GeneBoundary: the segment lies outside the gene's recorded span, and the end
					// is chosen by the same coordinate test against GeneStart and GeneEnd as for
					// TranslatedUTR.
					Ret[i][j] =  new Event(EventType.GeneBoundary);
					if (SpliceBits[i][0] >= GeneEnd)
					{
						Ret[i][j].ExonIndex = Exons.size()-1;
						Ret[i][j].term = C_TERM;
					}
					if (SpliceBits[i][1] <= GeneStart)
					{
						Ret[i][j].ExonIndex = 0;
						Ret[i][j].term = N_TERM;
					}
					Ret[i][j].AddMoreSupport(Location, SpliceBits[i][0], SpliceBits[i][1]);
						
					Ret[i][j].RefinedFeature = ProximalGenes[j];
					Ret[i][j].FeatureStrand = GeneStrand;
					Ret[i][j].SuggestedFrame =  SpliceBits[i][2];
					
					if (Debug)
					{
						System.out.println("Not overlapping proximal gene, this must be a gene extension");
						Ret[i][j].DebugPrint();
						Utils.WaitForEnter();
					}
				}
			}			
		}
		
		// Collects events gene by gene, and within a gene in segment order.
		ArrayList<Event> FinalEvents = new ArrayList<Event>();
		
		//Coalesce all the splices from a proximal gene into a single entity
		for (int j=0; j<ProximalGenes.length; j++)
		{
			Event e = null;
			for (int i=0; i<SpliceBits.length; i++)
			{
				// Consistent segments never become events. Adjacent segments of the same type
				// merge only for FrameShift on the same exon and frame, TranslatedUTR or GeneBoundary on the
				// same side, or ReverseStrand and NovelGene. A same-type segment meeting none of
				// these is not kept. A change of type closes the current event and starts a new
				// one.
				if ((Ret[i][j] != null) && (Ret[i][j].Type != EventType.Consistent))
				{
					if (e == null)
					{
						e = Ret[i][j]; 
					}
					else if (e.Type == Ret[i][j].Type)
					{
						/*for frameshift, consider the exon in merging*/
						if (e.Type == EventType.FrameShift && (e.ExonIndex == Ret[i][j].ExonIndex) && (e.SuggestedFrame == Ret[i][j].SuggestedFrame))
						{
							e = Event.MergeEvents(e, Ret[i][j], msgfplusMode);
						}
						else if ((e.Type == EventType.TranslatedUTR || e.Type == EventType.GeneBoundary) 
								  && (e.term == Ret[i][j].term))
						{
							e = Event.MergeEvents(e, Ret[i][j], msgfplusMode);
						}
						else if (e.Type == EventType.ReverseStrand || e.Type == EventType.NovelGene)
						{
							e = Event.MergeEvents(e, Ret[i][j], msgfplusMode);
						}							
					}
					else if (Ret[i][j].Type != EventType.Consistent)
					{
						// A change of type hands over the finished event; Consistent cells are
						// skipped entirely, so runs on either side of one still coalesce when
						// their types match.
						FinalEvents.add(e);
						e = Ret[i][j];
					}
				}
			}
			
			if (e != null)
				FinalEvents.add(e);
		}
		
		Event[] RetList = new Event[FinalEvents.size()];
		for (int i=0; i<RetList.length; i++)
		{
			RetList[i] = FinalEvents.get(i);
		}
		return(RetList);
	}


	/**
	 * Runs CreateEvents on each cluster location and folds every event into one list with
	 * Event.AddEventToList, so events from different locations merge under MergeEvents' rules; the
	 * list is not sorted. Afterwards each non-NovelGene event whose span overlaps the span
	 * recorded for its feature in GeneCoordsHash gets hasOverlap set.
	 */
	public Event[] CreateAllEvents(ArrayList<GenomicLocation> ClusterLocations, String ClusterHeader, boolean msgfplusMode)
	{
		ArrayList<Event> AllEvents = new ArrayList<Event>();
		String[] header = null;
		
		if (msgfplusMode)
			header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t");
		else
			header = GenomicLocator.GenomicColumns.GenomicHeader.split("\t");
		
		if (Debug)
		{	
			System.out.println("Creating all events for " + ClusterHeader);
			for (int i=0; i<ClusterLocations.size(); i++)
			{
				GenomicLocation CurrLocation = ClusterLocations.get(i);
				System.out.println("[" + i + "]: " + CurrLocation.toString(header, " "));
			}
			Utils.WaitForEnter();
		}
		
		for (int i=0; i<ClusterLocations.size(); i++)
		{
			GenomicLocation CurrLocation = ClusterLocations.get(i);
			
			Event[] CurrEvents = this.CreateEvents(CurrLocation, ClusterHeader, msgfplusMode);
			
			if (Debug)
			{
				System.out.println("FINISHED CREATING EVENTS FROM LOCATION[" + i + "]");
			}
			
			for (int j=0; j<CurrEvents.length; j++)
			{
				AllEvents = Event.AddEventToList(CurrEvents[j], AllEvents, msgfplusMode);
			}
		}
		
		Event[] Ret = new Event[AllEvents.size()];
		for (int i=0; i<Ret.length; i++)
		{
			Ret[i] = AllEvents.get(i);
			
			if (Ret[i].Type != EventType.NovelGene)
			{
				// CreateEvents builds feature events only for genes present in GeneCoordsHash, so
				// this lookup finds a span.
				int[] coords = (int[]) GeneCoordsHash.get(Ret[i].RefinedFeature);
				if (Utils.HasOverlap(coords[0], coords[1], Ret[i].Start, Ret[i].End))
				{
					Ret[i].hasOverlap = true;
				}
			}
		}
		return(Ret);
	}	
	/**
	 * InputFiles must already be set, as main does before calling this.
	 */
	public void DebugPrintParams()
	{
		System.out.println("INPUT FILES: ");
		for (int i=0; i<this.InputFiles.length; i++)
		{
			System.out.println(" " + this.InputFiles[i]);
		}
		System.out.println("OUTPUT FILE: " + this.OutputFile);
		System.out.println("KNOWN GFF FILE: " + this.ProteinGFFFile);
		if (this.FilteredProteinSeqFile != null)
			System.out.println("FILTERED PROTEIN FILE: " + this.FilteredProteinSeqFile);
		System.out.println("MIN EVENT PROB: " + this.MinEventProb);
	}

	/**
	 * Groups the raw lines of an event GFF by gene, returning a Hashtable from gene name to an
	 * ArrayList of lines in file order. The gene comes from the Parent attribute in the form
	 * CreateGFFFileString writes, translated through gFFToGeneMap when it has an entry and kept as
	 * is otherwise. When types is not null, only event types listed there are kept, compared
	 * without case.
	 */
	public static Hashtable loadEventGFF(String eventGFF, Hashtable gFFToGeneMap, boolean verbose, String[] types)
	{
		Hashtable ret = new Hashtable();
		
		BufferedReader buf = null;
		String line = null;
		
		try
		{
			buf = new BufferedReader(new FileReader(eventGFF));	
			line = buf.readLine();
		}
		catch (IOException E)
		{
			ErrorThrower.ThrowError(5, eventGFF);		
		}
		
		while(line != null)
		{
			line = line.trim();
			
			if ((line.length() == 0) || (line.charAt(0) == '#'))
			{
				try
				{
					line = buf.readLine();
				}
				catch (IOException E)
				{
					ErrorThrower.ThrowError(6, eventGFF);
				}
				continue;
			}
			
			Hashtable atts = GFFFile.getAttributes(line);
			
			if (!atts.containsKey("parent"))
			{
				ErrorThrower.ThrowError(12, "Line does not contain 'Parent' attribute: " + line);
			}
			
			//Parent looks like Event.EVENTTYPE.(start-end).gffGene
			String eventParent = (String) atts.get("parent");
			
			// Splitting on '.' gives Event, type, (start-end) and feature; e.g.
			// Event.FrameShift.(101-160).GENE1 yields type FrameShift and feature GENE1. Only the
			// fourth piece is used, so a feature name is cut at its first dot.
			String[] parentBits= eventParent.split("[.]");
			
			if ((types == null) || (Utils.FindStringInArrayCaseInsensitive(types, parentBits[1]) >= 0))
			{
				String gffGene;
				
				//NovelGene events carry no gene name, so key them on sequence, strand and span
				if (parentBits.length < 4)
				{
					if (parentBits[1].equalsIgnoreCase("NovelGene") == false)
						ErrorThrower.ThrowError(12, "Ill-formed parent attribute does not contain gene name:" + line);				
					
					// Example: a NovelGene row on chr1 with strand column '+' and parent
					// Event.NovelGene.(101-160) is stored under chr1.+.(101-160), built from the
					// line's own sequence and strand columns.
					String[] bits = line.split("\t");
					gffGene = bits[GFFFile.GFFColumns.SequenceName] + "." + bits[GFFFile.GFFColumns.Strand] + "." + parentBits[2];
				}
				else
					gffGene = parentBits[3];
				
				String gene = gffGene;
				
				// A missing map entry differs from a present one only in the warning, which
				// verbose controls.
				if ((gFFToGeneMap != null) && (!gFFToGeneMap.containsKey(gffGene)))
				{
					gene = gffGene;
					
					if (verbose)
					ErrorThrower.ThrowWarning(13, "No entry for '" + gffGene + "'.  Using key as value");
				}
				else if ((gFFToGeneMap != null) && (gFFToGeneMap.containsKey(gffGene)))
				{
					gene = (String) gFFToGeneMap.get(gffGene);
				}
				
				ArrayList eventLines = null;
				
				if (ret.containsKey(gene))
				{
					eventLines = (ArrayList) ret.get(gene);
				}
				else
					eventLines = new ArrayList();
				
				eventLines.add(line);
					
				ret.put(gene, eventLines);
			}
			
			
			try
			{
				line = buf.readLine();
			}
			catch (IOException E)
			{
				ErrorThrower.ThrowError(6, eventGFF);
			}
		}
		
		try
		{
			buf.close();
		}
		catch (IOException E)
		{
			ErrorThrower.ThrowError(8, eventGFF);
		}
		
		return(ret);
	}	
	
	/*
	 * Load all the events+peptides from a table file
	 * returns a hashtable keyed by locus name of lists of {event type, peptides} arrays
	 */
	public static Hashtable loadEventsByFeatureName(String tableFile, boolean uniqueOnly, boolean arePLGs)
	{
		// Rows come from CreateOneLineString or CreateOneLineStringNovelGene output. Each row adds
		// its own entry, so a locus with several rows holds several type and peptide pairs.
		// Peptides have their flanking residues removed by Utils.RemoveFlankingAAs. With
		// uniqueOnly, only entries whose fourth ':' piece is 'true' are kept.
		BufferedReader buf = Utils.openBufferedReader(tableFile);
		String line = Utils.readNextLine(buf, tableFile);
		Hashtable ret = new Hashtable();
		
		while (line != null)
		{
			line = line.trim();
	
			if ((line.length() == 0) || (line.charAt(0) == '#'))
			{
				line = Utils.readNextLine(buf, tableFile);
				continue;
			}
							
			String[] bits = line.split("\t");
			
			if (arePLGs)
			{
				// Drops the first two columns, so 'a', 'b', 'GENE1', 'FrameShift', ... becomes
				// 'GENE1', 'FrameShift', ...
				String[] temp = new String[bits.length-2];
				
				for (int k=2; k<bits.length; k++)
				{
					temp[k-2] = bits[k];
				}
				
				bits = temp;
			}
			
			String eventType = "";
			// A numeric second column marks a row of sequence, start, end and peptides; any other
			// row is feature, type and peptides.
			if (Utils.StringIsNum(bits[1]))
			{
				String strand = "-1";
				eventType = "NovelGene";
			
				//novel gene line: sequence name and location are given. 
				//check for - if we are to use unique peptides
				//key locusName on sequence location
								
				String[] peptideBits = bits[3].split(",");
				
				HashSet peptides = new HashSet();
				for (int i=0; i<peptideBits.length; i++)
				{
					String[] pepInfo = peptideBits[i].split(":");
					
					if (pepInfo[3].equals("true") || !uniqueOnly)
						peptides.add(Utils.RemoveFlankingAAs(pepInfo[0]));
					
					// The strand kept is that of the last peptide entry, each split as
					// peptide:start-end:strand:isUnique.
					strand = pepInfo[2];
				}
	
				// Example: sequence chr1, start 100, end 160 and strand 1 give chr1.1.(101-160);
				// lower-casing makes later lookups case-insensitive.
				String locusName = (bits[0] + "." + strand + ".(" + (Integer.parseInt(bits[1]) + 1) + "-" + bits[2] + ")").toLowerCase();
				
				ArrayList locusDeets;
			
				if (ret.containsKey(locusName))
					locusDeets = (ArrayList) ret.get(locusName);
				else
					locusDeets = new ArrayList();
				
				// deets[0] is the type name as a String, 'NovelGene' for location rows, and
				// deets[1] the peptide array.
				Object[] deets = new Object[2];
				deets[0] = eventType;
				deets[1] = Utils.ConvertHashSetToStringArray(peptides);
				
				locusDeets.add(deets);		
				ret.put(locusName, locusDeets);
			}
			else
			{
				//feature line: key directly on feature name and load associated peptides
				
				//Note we need to be careful here. This can potentially pick up peptides that overlap between two loci but are potentially not unique...
				//these may eventually be explained at a different locus
				
				eventType = bits[1];
				
				String[] peptideBits = bits[2].split(",");
				
				HashSet peptides = new HashSet();
				for (int i=0; i<peptideBits.length; i++)
				{
					String[] pepInfo = peptideBits[i].split(":");
					
					if (pepInfo[3].equals("true") || !uniqueOnly)
						peptides.add(Utils.RemoveFlankingAAs(pepInfo[0]));
				}
				
				String locusName = bits[0].toLowerCase();
	
				ArrayList locusDeets;
			
				if (ret.containsKey(locusName))
					locusDeets = (ArrayList) ret.get(locusName);
				else
					locusDeets = new ArrayList();
				
				Object[] deets = new Object[2];
				deets[0] = eventType;
				deets[1] = Utils.ConvertHashSetToStringArray(peptides);
				
				locusDeets.add(deets);		
				ret.put(locusName, locusDeets);
			}
	
			line = Utils.readNextLine(buf,tableFile);
		}
		
		Utils.closeBufferedReader(buf, tableFile);
		
		return(ret);
		
	}
	
	/*
	 * Load the peptides of each event locus from a table file, keyed by locus name
	 */
	public static Hashtable loadEventPeptidesFromTableFile(String tableFile, boolean uniqueOnly, boolean arePLGs)
	{
		// Parses rows as loadEventsByFeatureName does, but drops the event type: each locus maps
		// to one String[] holding the union of peptides from all its rows, with earlier peptides
		// read back into the new set so duplicates collapse.
		BufferedReader buf = Utils.openBufferedReader(tableFile);
		String line = Utils.readNextLine(buf, tableFile);
		Hashtable ret = new Hashtable();
		
		while (line != null)
		{
			line = line.trim();
	
			if ((line.length() == 0) || (line.charAt(0) == '#'))
			{
				line = Utils.readNextLine(buf, tableFile);
				continue;
			}
							
			String[] bits = line.split("\t");
			
			if (arePLGs)
			{
				String[] temp = new String[bits.length-2];
				
				for (int k=2; k<bits.length; k++)
				{
					temp[k-2] = bits[k];
				}
				
				bits = temp;
			}
			
			
			if (Utils.StringIsNum(bits[1]))
			{
				String strand = "-1";
				
				//novel gene line: sequence name and location are given. 
				//check for - if we are to use unique peptides
				//key locusName on sequence location
								
				String[] peptideBits = bits[3].split(",");
				
				HashSet peptides = new HashSet();
				for (int i=0; i<peptideBits.length; i++)
				{
					String[] pepInfo = peptideBits[i].split(":");
					
					if (pepInfo[3].equals("true") || !uniqueOnly)
						peptides.add(Utils.RemoveFlankingAAs(pepInfo[0]));
					
					strand = pepInfo[2];
				}
	
				// Same locus naming as in loadEventsByFeatureName, e.g. chr1, 100, 160, strand 1
				// gives chr1.1.(101-160).
				String locusName = (bits[0] + "." + strand + ".(" + (Integer.parseInt(bits[1]) + 1) + "-" + bits[2] + ")").toLowerCase();
				
				if (ret.containsKey(locusName))
				{
					String[] oldPeps = (String[]) ret.get(locusName);
					
					for (int p=0; p<oldPeps.length; p++)
						peptides.add(oldPeps[p]);
				}
				
				ret.put(locusName, Utils.ConvertHashSetToStringArray(peptides));
			}
			else
			{
				//feature line: key directly on feature name and load associated peptides
				
				//Note we need to be careful here. This can potentially pick up peptides that overlap between two loci but are potentially not unique...
				//these may eventually be explained at a different locus
									
				String[] peptideBits = bits[2].split(",");
				
				HashSet peptides = new HashSet();
				for (int i=0; i<peptideBits.length; i++)
				{
					String[] pepInfo = peptideBits[i].split(":");
					
					if (pepInfo[3].equals("true") || !uniqueOnly)
						peptides.add(Utils.RemoveFlankingAAs(pepInfo[0]));
				}
				
				String locusName = bits[0].toLowerCase();
	
				if (ret.containsKey(locusName))
				{
					String[] oldPeps = (String[]) ret.get(locusName);
					
					for (int p=0; p<oldPeps.length; p++)
						peptides.add(oldPeps[p]);
				}
				
				ret.put(locusName, Utils.ConvertHashSetToStringArray(peptides));
			}
	
			line = Utils.readNextLine(buf,tableFile);
		}
		
		Utils.closeBufferedReader(buf, tableFile);
		
		return(ret);
	}
	
	/**
	 * Reads the clusters of each input file (a '#' cluster header, its location rows in Inspect
	 * column order, a blank line), finds their events against the known gene models of the cluster's
	 * sequence and writes each event that scores at least MinEventProb.
	 */
	public static void main(String[] args)
	{
		// values marks which options take an argument; -d is a bare flag.
		String[] options = {"-r", "-w", "-k", "-f", "-x", "-d"};
		boolean[] values = {true, true, true, true, true, false};
		Hashtable CommandLineArgs = Utils.ParseCommandLine(args, options, values);
		// Without -r, -w and -k the usage text goes to standard error before ErrorThrower reports
		// error 2.
		if (!CommandLineArgs.containsKey("-r") || !CommandLineArgs.containsKey("-w") || !CommandLineArgs.containsKey("-k"))
		{
			System.err.println(UsageInfo);
			ErrorThrower.ThrowError(2);
		}
		String Input = (String)CommandLineArgs.get("-r");
		EventFinder Params = new EventFinder();
		// A directory given to -r is expanded with Utils.ListDir, and each entry is read as its
		// own cluster file.
		Params.InputFiles = Utils.IsDir(Input) ? Utils.ListDir(Input) : new String[] {Input};
		Params.OutputFile = (String)CommandLineArgs.get("-w");
		Params.ProteinGFFFile = (String)CommandLineArgs.get("-k");
		Params.FilteredProteinSeqFile = (String)CommandLineArgs.get("-f");
		if (CommandLineArgs.containsKey("-x"))
			Params.MinEventProb = Double.parseDouble((String)CommandLineArgs.get("-x"));
		// Debug is set before any cluster is processed, since the event code reads it to decide on
		// tracing and pauses.
		Debug = CommandLineArgs.containsKey("-d");
		Params.DebugPrintParams();
		
		// Cluster rows are parsed with the non-msgfplus column list, matching the false passed to
		// CreateAllEvents and CreateFileString below.
		String[] header = GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
		// One EventFinder per sequence name, built on first use, so the GFF file is read once for
		// each distinct sequence across all input files.
		Hashtable<String, EventFinder> Finders = new Hashtable<String, EventFinder>();
		FileWriter Writer = Utils.openFileWriter(Params.OutputFile);
		int Written = 0;
		for (int i=0; i<Params.InputFiles.length; i++)
		{
			BufferedReader Buf = Utils.openBufferedReader(Params.InputFiles[i]);
			String Line = Utils.readNextLine(Buf, Params.InputFiles[i]);
			String ClusterHeader = null;
			ArrayList<GenomicLocation> Cluster = new ArrayList<GenomicLocation>();
			while (true)
			{
				// A blank line or the end of the file closes the current cluster.
				if ((Line == null || Line.trim().length() == 0) && Cluster.size() > 0)
				{
					// The sequence name is the first element ParseClusterHeader returns for the
					// last '#' line seen. A new '#' line only replaces ClusterHeader and does not
					// flush gathered rows, so clusters must be separated by blank lines and a
					// header must come before its rows.
					String SeqName = (String)GenomeClusterer.ParseClusterHeader(ClusterHeader)[0];
					if (!Finders.containsKey(SeqName))
						Finders.put(SeqName, new EventFinder(new String[] {Params.ProteinGFFFile}, SeqName, null));
					// Clusters are always classified in non-msgfplus mode here.
					Event[] Events = Finders.get(SeqName).CreateAllEvents(Cluster, ClusterHeader, false);
					for (int j=0; j<Events.length; j++)
					{
						// Prob is assigned only after merging, so events compared in MergeEvents
						// still had Prob 0.
						Events[j].Prob = ClusterRescorer.GetEventProb(Events[j]);
						if (Events[j].Prob >= Params.MinEventProb)
						{
							// Each kept event is written as a CreateFileString record, readable by
							// Event.LoadEventsFromFile with msgfplusMode false.
							Utils.writeLine(Writer, Params.OutputFile, Events[j].CreateFileString(false));
							Written++;
						}
					}
					// A fresh list starts the next cluster; ClusterHeader carries over until
					// another '#' line.
					Cluster = new ArrayList<GenomicLocation>();
				}
				if (Line == null)
					break;
				Line = Line.trim();
				// '#' lines are taken as cluster headers rather than skipped, and every other
				// non-blank line as a location row.
				if (Line.startsWith("#"))
					ClusterHeader = Line;
				else if (Line.length() > 0)
					Cluster.add(GenomicLocator.GenomicColumns.LoadFromString(header, Line));
				Line = Utils.readNextLine(Buf, Params.InputFiles[i]);
			}
			Utils.closeBufferedReader(Buf, Params.InputFiles[i]);
		}
		Utils.closeFileWriter(Writer, Params.OutputFile);
		System.out.println("Wrote " + Written + " events to " + Params.OutputFile);
	}
}
