/*
 * Groups peptide genomic locations into clusters by linkage distance, one sequence at a time, and
 * writes each kept cluster as a header line followed by its locations, optionally also as GFF
 * lines. Cluster drives the run: it loads name maps and known peptides, clears the output
 * directory, splits the input into one file per sequence, then calls ClusterFile on each file.
 * ClusterFile marks kept clusters as near known genes or not, adds scored events to the shared
 * Events list, and stores clusters with no unique location in sharedClusters.
 * DealWithSharedClusters and DealWithEvents read those lists only after every sequence file is
 * done. main turns command-line flags into a driver's fields and then calls Cluster.
 */
package obnoTix;

import basicUtils.GFFFile;
import basicUtils.InspectAnnotation;
import basicUtils.MSGFPlusAnnotation;
import basicUtils.Utils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import trieUtils.TrieDB;

/**
 * All run options live in instance fields that main sets directly; the initial values below are
 * the defaults used when a flag is absent.
 */
public class GenomeClusterer {

	/**
	 * Printed by main whenever a required argument is missing or an argument fails its check.
	 */
	public static final String UsageInfo = "UsageInfo: obnoTix.GenomeClusterer, Version 2012.03.12\nGroups peptide locations into clusters, classifies them as intragenic or intergenic, writes \nGFF-style hints of clusters for AUGUSTUS.  If known peptides are also given, they can be included in \npeptide clusters.  For clusters not meeting the minimum number of unique peptides criteria, cluster groups\ncan be reported.  The script creates intermediate files that separate locations by sequence (i.e. chromosomes).\nIf these intermediate files exist from a previous run, and are in the output directory, the locations will be \nclustered with the previous locations\n[Required]\n-r [DIR] Directory containing peptide locations.  If directory, then all files are loaded.\n-w [DIR] Directory to write cluster files and/or gffs to\n[Optional]\n-g [0/1] Write clusters in GFF format, if 0 then only human-readable format, if 1 then write gff format and human-readable format\n-l [NUM] The distance between two adjacent peptides (default: 1000 bp)\n-c [NUM] Minimum number of locations per cluster (default: 1)\n-m [NUM] Minimum number of uniquely located peptides per cluster (default: 0)\n-k [FILE] Known proteins GFF (Filtered Set)\n-s [FILE] Known proteins GFF (Working Set), if only one set of known proteins, use '-k'\n-x [NUM:NUM:NUM or NUM] Minimum event probability (give the event cutoffs separately for novel genes, distal events, and proximal events, or just give a single cutoff)\n-f [0/1] Human readable format (0:table or 1:full info)\n-e [FILE] Compute events and write them to specified file\n-i [DIR] Directory containing known peptides\n-t [FILE] Trie file of known proteins\n-y [FILE] Write sister cluster!\n-a [FILE] File with conversions between GFF transcript name to FASTA protein name\n-h [NUM] Column containing the GFF Transcript name in the conversion file (default:2)\n-j [NUM] Column containing the FASTA protein name in the conversion file (default:3)\n-n [NUM] Column containing the gene name in the conversion file (default: 1)\n-p [NAME] Case-insensitive feature name which contains the gene boundaries in the GFF files (default: mrna)\n";
	private static final boolean OverwriteOldFiles = true;
	public static int MIN_MATED_CLUSTER_SIZE = 1; //Minimum number of unique genomic loci for a cluster with no unique peptides to be considered
	
	/**
	 * Separates the fields of a cluster header; ParseClusterHeader and GetClusterProteins split on
	 * it as a regular expression, so a sequence or protein name containing it would shift the
	 * parsed fields.
	 */
	public static String CLUSTER_HEADER_DELIM = "!";
	/**
	 * Largest value from GetDistance at which the next location still joins the current cluster:
	 * with 1000, a distance of 1000 joins and 1001 starts a new cluster.
	 */
	private int LinkageDistance = 1000;
	/**
	 * A cluster is written only when its location count reaches MinClusterSize and its
	 * unique-location count reaches MinNumUnique; ClusterFile applies the same two limits to each
	 * event.
	 */
	private int MinClusterSize = 1;
	private int MinNumUnique = 0;
	private boolean WriteGFFs = false;
	private boolean WriteClusterGroups = false;
	private String InputDir = null;
	private String OutputDir = null;
	private int OutputFormat = 0;
	private String FilteredSetFile = null;
	private String WorkingSetFile = null;
	/**
	 * Known gene regions keyed by lowercased sequence name; LoadKnownGenes fills only the one
	 * sequence being processed, so ClusterFile resets it for each file and DealWithSharedClusters
	 * reloads it for each sequence.
	 */
	private Hashtable<String,ArrayList<GenomicLocation>> KnownLocations = null;
	/**
	 * Events from every sequence that passed the size, uniqueness and passesEventScoring checks in
	 * ClusterFile; DealWithEvents writes them all at the end.
	 */
	private ArrayList<EventFinder.Event> Events = null;
	private EventFinder Finder = null;
	/**
	 * The filtered set first, then the working set if one was given; every EventFinder is built
	 * from this array.
	 */
	private String[] GFFFiles = null;
	/**
	 * Cutoffs by index: 0 for novel genes, 1 for gene boundary, reverse strand and translated UTR,
	 * 2 for frame shift, exon boundary, novel splice and novel exon. passesEventScoring requires
	 * Prob strictly greater than the cutoff.
	 */
	private double[] MinEventProbs = new double[]{0.99828, 0.998, 0.994};
	/**
	 * Stays true unless -x is given; while true, passesEventScoring judges the first two event
	 * groups by unique peptide count and uses only MinEventProbs[2].
	 */
	private boolean defaultScoring = true;
	private String EventOutputFile = null;
	private boolean ComputeEvents = false;
	private boolean Debug = false;
	private String KnownPeptidesDir;
	private TrieDB KnownProteinTrie;
	/**
	 * Clusters that failed the write thresholds yet have no unique location and at least
	 * MIN_MATED_CLUSTER_SIZE locations, gathered from every sequence for DealWithSharedClusters.
	 */
	private ArrayList<ArrayList<GenomicLocation>> sharedClusters;
	/**
	 * Keyed by lowercased protein name (first space-separated token); each value is a String[3] of
	 * comma-joined peptides: protein-unique, location-unique, shared.
	 */
	private Hashtable Protein2KnownPeptideHash;
	/**
	 * Peptides of every written cluster with flanking residues removed; passed to the bipartite
	 * graph loader together with sharedClusters.
	 */
	private HashSet<String> selectedPeptides;
	
	/**
	 * Set together with sharedClustersFile by -y.
	 */
	private boolean dealWithSharedClusters = false;
	private String sharedClustersFile;
	
	private String geneConversionFile = null;
	private int transcriptNameCol = 2;
	private int protNameCol = 3;
	private int geneNameCol = 1;
	/**
	 * Lookups use lowercased GFF transcript names and yield FASTA protein names; the result then
	 * keys Protein2KnownPeptideHash.
	 */
	private Hashtable GFFToFASTAMap = null;
	/**
	 * Passed to ObnoTix.getUniquenessType so peptide uniqueness can be judged by gene as well as
	 * by protein.
	 */
	private Hashtable FASTAToGeneMap = null;
	
	private int leaveOutCount = 0;
	
	/**
	 * Compared with the lowercased feature column of each GFF line; main lowercases the -p value
	 * so the match ignores case.
	 */
	private String geneBoundaryFeatureName = "mrna";

	public GenomeClusterer(String InputDir, String OutputDir){
		this.InputDir = InputDir;
		this.OutputDir = OutputDir;
	}
	
	public void Cluster(boolean msgfplusMode){
		System.out.println("PROGRAM PARAMS:");
		System.out.println("Input Directory: " + this.InputDir);
		System.out.println("Output Directory: " + this.OutputDir);
		
		System.out.println("Compute Events: " + this.ComputeEvents);
		System.out.println("MS-GF+ Mode: " + msgfplusMode);
		System.out.println("Protein Comparison Group: " + this.FilteredSetFile);
		if(this.WorkingSetFile != null){System.out.println("Working Set Group: " + this.WorkingSetFile);}
		System.out.println("CLUSTER PARAMS:");
		System.out.println("Linkage Distance: "+this.LinkageDistance+" bp");
		System.out.println("Min Cluster Size: "+MinClusterSize);
		System.out.println("Min Unique Peptides: "+MinNumUnique);
		if(ComputeEvents){
			System.out.println("Min Event Probability (novel genes): "+this.MinEventProbs[0]);
			System.out.println("Min Event Probability (gene boundary, reverse strand, Translated UTR): "+this.MinEventProbs[1]);
			System.out.println("Min Event Probability (frame shift, exon boundary, novel splice, novel exon): "+this.MinEventProbs[2]);
			System.out.println("Event file: " + this.EventOutputFile);
			if(leaveOutCount != 0){
				System.out.println("Leaving out this many genes: " + leaveOutCount);
			}
		}
		if(KnownPeptidesDir != null && KnownProteinTrie != null){
			System.out.println("Known peptides directory: " + KnownPeptidesDir);
			System.out.println("Known protein sequence: " + KnownProteinTrie.getTrieFileName());
		}
		if(dealWithSharedClusters){
			System.out.println("Shared cluster file: " + sharedClustersFile);
		}
		if(geneConversionFile != null){
			System.out.println("Using gene name map file: " + geneConversionFile);
		}
		
		// Both maps come from the same file with different column pairs: transcript to FASTA
		// protein, and FASTA protein to gene. They must exist before LoadKnownPeptideLocs, which
		// hands FASTAToGeneMap to getUniquenessType.
		if(geneConversionFile != null){
			//load map
			//key is GFF name
			GFFToFASTAMap = ObnoTix.loadTranslationFile(geneConversionFile, transcriptNameCol, protNameCol);
			FASTAToGeneMap = ObnoTix.loadTranslationFile(geneConversionFile, protNameCol, geneNameCol);
			System.out.println(" - Loaded " + GFFToFASTAMap.size() + " GFF to FASTA elements");
			System.out.println(" - Loaded " + FASTAToGeneMap.size() + " FASTA to Gene elements");
		}
		
		// A fresh list per run; ClusterFile appends to it for every sequence file.
		sharedClusters = new ArrayList<ArrayList<GenomicLocation>>();

		//Clear the output directory
		System.out.println("Clearing directory " + OutputDir);
		// Clearing happens before the split so the per-sequence files written into OutputDir next
		// are not removed.
		Utils.ClearDir(OutputDir);
		
		if(sharedClustersFile != null){ Utils.DeleteFile(sharedClustersFile); }
		if(EventOutputFile != null){ Utils.DeleteFile(EventOutputFile); }
		
		//Split files by sequence
		System.out.println("Splitting locations by sequence...");
		// One file per sequence comes back; each is clustered on its own, so no cluster can span
		// two sequences.
		String[] LocationsBySequence = SplitLocationsBySequence.SplitBySequence(this.InputDir, this.OutputDir, true,msgfplusMode);
		
		System.out.println("Clustering by sequence...");
		
		//Prepare array of GFF files, if doing events.
		if(ComputeEvents){
			// Events and GFFFiles are only built when events are computed; ClusterFile only
			// touches them under the same ComputeEvents check.
			Events = new ArrayList<EventFinder.Event>();
			if(WorkingSetFile==null){ GFFFiles = new String[1]; }
			else{ GFFFiles = new String[2]; }
			GFFFiles[0] = this.FilteredSetFile;
			if(WorkingSetFile!=null){ GFFFiles[1] = this.WorkingSetFile; }
		}
		
		//LOAD KNOWN PEPTIDES
		//For each protein, store the peptides which are at each varying level of uniqueness
		//protUnique, locUnique, shared
		//We will use this if we are doing events or annotating intragenic clusters
		if(this.KnownPeptidesDir != null && this.KnownProteinTrie != null){
			// Needs both the peptide directory and the trie; without them Protein2KnownPeptideHash
			// stays null and event lines are written with no known-peptide info.
			LoadKnownPeptideLocs(msgfplusMode);
		}
		
		//for peptides which are added to some cluster somewhere BECAUSE they were mentioned somewhere BUT may not have any evidence in that cluster making them unique
		//might have peptides which are shared between two clusters so one will only have its copy added to the set 
		selectedPeptides = new HashSet<String>();
		
		//Cluster each file
		for(int i=0; i<LocationsBySequence.length; i++){
			// Finder must be null before each file. ClusterFile builds the EventFinder from its first
			// location only when Finder is null, so a finder left from the previous sequence would
			// otherwise be reused.
			System.out.println("Clustering locations for file: "+LocationsBySequence[i]);
			
			//Clear the Event finder
			Finder = null;
			
			ClusterFile(LocationsBySequence[i],msgfplusMode);
		}
		
		//Write cluster groups for clusters with no unique loci, determined by bipartite graph connected components
		if(dealWithSharedClusters){
			// Runs after every file because sharedClusters collects clusters from all sequences,
			// and components can join clusters from different sequences.
			DealWithSharedClusters(msgfplusMode);
		}

		//If events were being computed, write them
		if(ComputeEvents){
			// Runs last so Events holds the events of every sequence file.
			DealWithEvents(msgfplusMode);
		}
	
	}
	
	/**
	 * True when both clusters have the same number of locations and the same set of distinct
	 * peptides. For example, peptides [A, B, B] and [A, B, A] give sizes 3 and 3, every peptide of
	 * the second is in the first, and both distinct sets are {A, B}, so the result is true.
	 */
	public static boolean clustersAreSisters(ArrayList<GenomicLocation> cluster1, ArrayList<GenomicLocation> cluster2){
		
		// This compares location counts, not distinct peptide counts, so [A, B] and [A, B, B] are
		// never sisters.
		if(cluster1.size() != cluster2.size()) return(false);
		
		HashSet<String> peps = new HashSet<String>();
		for(int i = 0; i < cluster1.size(); i++){
			GenomicLocation loc = cluster1.get(i);
			String pepSeq = loc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader);
			peps.add(pepSeq);
		}
		
		HashSet<String> peps2 = new HashSet<String>();
		for(int i = 0; i < cluster2.size(); i++){
			GenomicLocation loc = cluster2.get(i);
			String pepSeq = loc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader);
			if(!peps.contains(pepSeq)) {
				return(false);
			} else {
				peps2.add(pepSeq);
			}
		}
		// Every peptide of cluster2 is already known to be in peps, so equal distinct counts mean
		// the two distinct sets are equal.
		if(peps.size() == peps2.size()){
			return(true);
		}
		return(false);
		
	}
	
	/**
	 * Splits the clusters that have no unique location into bipartite graph components and writes
	 * them. With events on, it builds events for every cluster of every component, groups them by
	 * component, and writes a component's events to the three event files only when all its
	 * clusters give the same set of event types.
	 */
	private void DealWithSharedClusters(boolean msgfplusMode){
		
		BipartiteGraphAnalyzer a = new BipartiteGraphAnalyzer(0.8);
		System.out.println("Total shared clusters: " + sharedClusters.size());
		// Each returned graph is one component, and its clusters list holds the clusters that form
		// it.
		BipartiteGraphAnalyzer.PeptideBipartiteGraph[] graphs = a.loadComponentsFromClusters(sharedClusters, sharedClustersFile,selectedPeptides,msgfplusMode);
		System.out.println("Total components(PLGs): " + graphs.length);
		
		//Get the events for all the components
		//Put the peptide loci for each component in GFF format
		if(ComputeEvents){
	
			// Counts components whose event types agreed and were written.
			int sharedEventCount = 0;
			
			//remember component number for each cluster
			//group clusters by sequence
			Hashtable clustersBySeq = new Hashtable();
			//each entry: keyed by sequence name, put into a list OF ARRAYS and the ARRAY has the component ID first then the cluster
			String clusterEventFileName = Utils.GetFileNameNoExtension(sharedClustersFile) + ".events.table.txt";
			String clusterEventFullFileName = Utils.GetFileNameNoExtension(sharedClustersFile) + ".events.expanded.txt";
			String clusterEventGFFFileName = Utils.GetFileNameNoExtension(sharedClustersFile) + ".events.gff";
			for(int i=0; i<graphs.length; i++){
				
				//go through the clusters
				for(int j = 0; j < graphs[i].clusters.size(); j++){
					ArrayList<GenomicLocation> currCluster = (ArrayList<GenomicLocation>) graphs[i].clusters.get(j);
					// The first location's sequence stands for the whole cluster; clusters are
					// built from one sequence file, so all their locations share it.
					GenomicLocation loc = currCluster.get(0);
					String CurrSequence = loc.getAttribute(GenomicLocator.GenomicColumns.seqNameHeader);
					//create the array for the entry
					ArrayList seqClusters = null;
					if(clustersBySeq.containsKey(CurrSequence)){
						seqClusters = (ArrayList) clustersBySeq.get(CurrSequence);
					} else {
						seqClusters = new ArrayList();
					}
					Object[] currEntry = new Object[2];
					currEntry[0] = new Integer(i);
					currEntry[1] = currCluster;
					//put in the array of entries
					seqClusters.add(currEntry);
					//put back into hash
					clustersBySeq.put(CurrSequence,seqClusters);
				}
			}
				
			// ClusterNum runs across all sequences in this pass, so each header number here is
			// distinct.
			int ClusterNum = 0;
			Enumeration<String> seqs = clustersBySeq.keys();
			ArrayList eventAndCompList = new ArrayList();
			while(seqs.hasMoreElements()) {
				String s = seqs.nextElement();
				//LoadKnownGenes can take one sequence
				KnownLocations = LoadKnownGenes(s);
				// Known genes and the EventFinder are rebuilt once per sequence, which is why
				// clusters were grouped by sequence above. This overwrites the KnownLocations and
				// Finder left by ClusterFile.
				Finder = new EventFinder(GFFFiles,s,geneBoundaryFeatureName);
				
				ArrayList clusters = (ArrayList) clustersBySeq.get(s);
				//go and create events for each cluster 
				for(int i = 0; i < clusters.size(); i++){
					Object[] currEntry = (Object[]) clusters.get(i);
					int compID = ((Integer)currEntry[0]).intValue();
					ArrayList currCluster = (ArrayList) currEntry[1];
					String[] Proteins = GetOverlapWithKnown(currCluster,msgfplusMode);
					// NumUnique is written as 0 because only clusters with no unique location ever
					// reach sharedClusters.
					String ClusterHeader = CreateClusterHeader(s, ClusterNum, 0, currCluster.size(), Proteins);
					ClusterNum++;
					// These events keep the Prob from CreateAllEvents; unlike in ClusterFile they
					// are not rescored by ClusterRescorer or filtered by passesEventScoring.
					EventFinder.Event[] events = Finder.CreateAllEvents(currCluster, ClusterHeader,msgfplusMode);
					//keep order by component ID
					currEntry[0] = new Integer(compID);
					currEntry[1] = events;
					// Entries are placed by slot 0, and the walk below needs the list ascending by
					// component index to find each component's run of entries.
					eventAndCompList = Utils.InsertObjectArrayInOrder(eventAndCompList,currEntry,0);
				}
			}
			
			//maintain order of all entries but go through each component ONCE
			//create description for all loci of a component
			//if all event types match => write them
			//if not => DISCARD
		
			int listIndex = 0;
			FileWriter f = null;
			FileWriter fFull = null;
			FileWriter fGFF = null;
			// The three files open together, and the table file gets its header line before any
			// component is written.
			try {
				f = new FileWriter(clusterEventFileName);
				String headerLine = "#ComponentNum\tLocusNum\tOtherEventInfo";
				f.write(headerLine + "\n");
				fFull = new FileWriter(clusterEventFullFileName);
				fGFF = new FileWriter(clusterEventGFFFileName);
			} catch(IOException E){
				ErrorThrower.ThrowError(5, clusterEventFileName);
			}
			
			// For component indexes [0, 0, 1, 3], component 0 takes entries 0 to 1, component 1
			// takes entry 2, component 2 finds index 3 ahead of it and is skipped with a warning,
			// and component 3 takes entry 3.
			for(int i=0; i<graphs.length; i++){
				//get the number of clusters we think is in the component
				int expectedNum = graphs[i].clusters.size();
				//we start from last time
				int start = listIndex;
				// listIndex carries over from the previous component, so the list is read once in
				// all.
				Object[] currEntry = (Object[]) eventAndCompList.get(listIndex);
				int compID = ((Integer)currEntry[0]).intValue();
				//if not => move ahead
				while(compID < i){
					listIndex++;
					currEntry = (Object[]) eventAndCompList.get(listIndex);
					compID = ((Integer)currEntry[0]).intValue();
				}
				// A larger index means no entry was made for this component, which happens when
				// its clusters gave no entries.
				if(compID > i){
					System.out.println("WARNING: We have no events for component " + i + " with " + expectedNum + " loci");
					continue;
				}
				
				//start
				start = listIndex;
				//now keep going and find all that have the same compID
				listIndex++;
				// Reads ahead one entry past the run; when that entry belongs to the next
				// component, the step back below leaves listIndex on it. If the run ends the list,
				// compID still equals i and no step back is made.
				while(compID == i && listIndex < eventAndCompList.size()){
					currEntry = (Object[]) eventAndCompList.get(listIndex);
					compID = ((Integer)currEntry[0]).intValue();
					listIndex++;
				}
				//step back if we already moved onto the next component
				if(compID != i){
					listIndex--;
				}
				
				//end
				int end = listIndex;
				// end - start counts the entries found for component i; the warning only reports a
				// gap, and the entries found are still used.
				if(expectedNum != end - start){
					System.out.println("WARNING: We have found " + (end - start) + " components when we only expect " + expectedNum + " from component " + i);
				}
				
				HashSet eventTypes = new HashSet();
				//create all the file lines
				String[] fileLines = new String[end-start];
				String[] fullFileLines = new String[end-start];
				String[] gffFileLines = new String[end-start];
				boolean eventTypesMatch = true;
				// One table line, one expanded line and one GFF text per cluster; a table line is
				// the component index, the cluster's position in the component, then one field per
				// event.
				for(int j=0; j<fileLines.length; j++){
					String l = i + "\t" + j;
					currEntry = (Object[]) eventAndCompList.get(start+j);
					EventFinder.Event[] events = (EventFinder.Event[]) currEntry[1];
					
					fullFileLines[j] = "";
					gffFileLines[j] = "";
					for(int h=0; h<events.length; h++){
						fullFileLines[j] += events[h].CreateFileString(msgfplusMode);
						gffFileLines[j] += events[h].CreateGFFFileString();
						
						// Novel gene events have no refined known feature, so no protein name or
						// known peptides are looked up for them.
						if(events[h].Type == EventFinder.EventType.NovelGene){
							l += "\t" + events[h].CreateOneLineStringNovelGene();
						} else {
							// The GFF transcript name becomes a FASTA protein name when the map
							// has it; otherwise the transcript name itself is used to look up
							// known peptides.
							String proteinName = events[h].RefinedFeature.toLowerCase();
							if(this.GFFToFASTAMap != null && this.GFFToFASTAMap.containsKey(proteinName)){
								proteinName = (String) this.GFFToFASTAMap.get(proteinName);
							} else {
								System.err.println("WARNING: Unable to find FASTA name for GFF name '" + proteinName + ". Using GFF name");
							}
							
							//check to see if there are peptides
							String[] knownPeptideInfo = null;
							if(Protein2KnownPeptideHash != null && Protein2KnownPeptideHash.containsKey(proteinName)){
								knownPeptideInfo = (String[]) Protein2KnownPeptideHash.get(proteinName);
							}
							
							l += "\t" + events[h].CreateOneLineString(knownPeptideInfo);
						}
					}
					fileLines[j] = l;
					
					//Also keep track of all event types!
					if(j == 0){
						for(int e=0; e<events.length; e++){
							eventTypes.add(events[e].Type);
						}
					} else {
						HashSet otherTypes = new HashSet();
						for(int e=0; e<events.length; e++){
							otherTypes.add(events[e].Type);
						}
						if(!otherTypes.equals(eventTypes)){
							eventTypesMatch = false;	
						}
					}
				}
				
				//If all the event types are the same, write them
				if(eventTypesMatch){
					sharedEventCount++;
					for(int k=0; k<fileLines.length; k++){
						try{
							f.write(fileLines[k]);
							fFull.write(fullFileLines[k]);
							fGFF.write(gffFileLines[k]);
						} catch(IOException E){
							ErrorThrower.ThrowError(7, clusterEventFileName);
						}
					}
				}
				
			}
			// Closed once after every component, which is why the writers are opened before the
			// loop.
			try{
				f.close();
				fFull.close();
				fGFF.close();
			} catch(IOException E){
				ErrorThrower.ThrowError(8, clusterEventFileName);
			}
			
			// Only components that were written are counted here.
			System.out.println("Found " + sharedEventCount + " components with the same events");
		}
		 
	}
	
	/**
	 * Groups shared clusters with identical peptide sets into sister groups and writes them.
	 * @param msgfplusMode
	 */
	private void DealWithSharedClustersPerfectBiCliques(boolean msgfplusMode){
		//go through and put together sisters!
		boolean localDebug = false;
		int totalSisterClusterGroups = 0;
		int clustersInGroups = 0;
		System.out.println("Found " + sharedClusters.size() + " total clusters with no unique peptides");
		FileWriter f = null;
		// Marks clusters already used as a seed or placed in a group, so each cluster joins at
		// most one sister group.
		boolean[] considered = new boolean[sharedClusters.size()];
		for(int i = 0; i < considered.length; i++){
			considered[i] = false;
		}
		
		// The GFF copy gets the same base name as sharedClustersFile with a .gff extension.
		String GFFFileName = Utils.GetFileNameNoExtension(sharedClustersFile) + ".gff";
		FileWriter f2 = null;
		
		try{
			f = new FileWriter(sharedClustersFile,false);
			f2 = new FileWriter(GFFFileName, false);
		} catch(IOException E){
			ErrorThrower.ThrowError(5, sharedClustersFile + " and " + GFFFileName);
		}
	
		for(int clusterIndex = 0; clusterIndex < sharedClusters.size(); clusterIndex++){
			
			if(!considered[clusterIndex]) {
				considered[clusterIndex] = true;
				ArrayList<GenomicLocation> currCluster = sharedClusters.get(clusterIndex);
				
				//perfect matches => found using peptide count in cluster
				//and known number of location counts for peptide
				//if there is at least one perfect match then we will add the sister cluster
				ArrayList sisterClusters = new ArrayList();
				// Only later clusters are compared, since earlier ones were already seeds or group
				// members.
				for(int index2 = clusterIndex + 1; index2 < sharedClusters.size(); index2++){
					if(!considered[index2]){
						ArrayList sisCluster = sharedClusters.get(index2);
						if(clustersAreSisters(currCluster,sisCluster)){
							sisterClusters.add(new Integer(index2));
						}
					}
				}	
				
				// A group needs the seed plus at least one sister.
				if(sisterClusters.size() >= 1){
					if(localDebug){
						System.out.println("Found a sister groups for this guy of size " + (sisterClusters.size() + 1) + "!!");
					}
					//go through all the peptides, check if they match
					for(int i = 0; i < currCluster.size(); i++){
						GenomicLocation loc = currCluster.get(i);
						//find out the number of locations for the peptide
						int locCount = Integer.parseInt(loc.getAttribute(GenomicLocator.GenomicColumns.locationCountHeader));
						String[] header = null;
						if(msgfplusMode){
							header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t");
						} else {
							header = GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
						}
						//check the number of clusters it has
						if(locCount == sisterClusters.size() + 1){
							if(localDebug){
								System.out.println("Found a peptide '" + loc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader) + "' with " + locCount + " locations");
							}
							
							clustersInGroups += sisterClusters.size() + 1;
							//identify this as a group!!
							try{
								
								f.write("#SisterGroup:" + totalSisterClusterGroups + ",size: " + (sisterClusters.size() + 1) + ",peptides:"+currCluster.size()+"\n");
								// The seed's lines carry group index 0 and sister k carries k + 1,
								// so GFF names read SisterGroupN.0, SisterGroupN.1 and so on.
								int groupIndex = 0;
								for(int j = 0; j < currCluster.size(); j++){
									f2.write(GenomicLocator.GenomicColumns.toGFFFileLine(currCluster.get(j),"SisterGroup" + totalSisterClusterGroups + "." + groupIndex));
									f.write(groupIndex + "\t" + GenomicLocator.GenomicColumns.toString(header, currCluster.get(j), "\t") + "\n");
								}
								//and the sisters!
								for(groupIndex = 0; groupIndex < sisterClusters.size(); groupIndex++){
									int idx = ((Integer)sisterClusters.get(groupIndex)).intValue();
									ArrayList<GenomicLocation> cluster = sharedClusters.get(idx);
									for(int j = 0; j < cluster.size(); j++){
										f2.write(GenomicLocator.GenomicColumns.toGFFFileLine(cluster.get(j),"SisterGroup" + totalSisterClusterGroups + "." + (groupIndex + 1)));
										f.write((groupIndex + 1) + "\t" + GenomicLocator.GenomicColumns.toString(header, cluster.get(j), "\t") + "\n");
									}
								}
								f.write("\n");
								
							} catch (IOException E){
								ErrorThrower.ThrowError(7,sharedClustersFile + " and " + GFFFileName);
							}
							totalSisterClusterGroups += 1;

							//for all sister clusters
							for(int g = sisterClusters.size() - 1; g >= 0; g--){
								int idx = ((Integer)sisterClusters.get(g)).intValue();
								if(localDebug){
									System.out.println("Removing cluster at " + idx);
								}
								considered[idx] = true;
							}
							//since we have found perfect bi-cliques, we don't need to look any other ones!
							i = currCluster.size();
							
						}
					}
				}
				
			}
		}	
		
		System.out.println("Found " + totalSisterClusterGroups + " cluster groups!!");
		System.out.println("Loci in groups: " + clustersInGroups);
		
		try{
			f.close();
			f2.close();
		} catch (IOException E){
			ErrorThrower.ThrowError(8,sharedClustersFile + " and " + GFFFileName);
		}
	
	}

	
	/**
	 * Builds Protein2KnownPeptideHash from the known peptide files. Peptides are located in the
	 * known-protein trie in batches of 5000; each one gets a uniqueness type, and is then appended
	 * to the matching slot of every protein it maps to.
	 */
	private void LoadKnownPeptideLocs(boolean msgfplusMode){
		boolean localDebug = true;
		if(localDebug) System.out.println("LoadKnownPeptideLocs...");
		
		String[] peptides = null;
		if(!msgfplusMode){
			// The peptide file reader depends on the search engine mode, matching the locations
			// input.
			peptides = InspectAnnotation.LoadPeptidesDir(this.KnownPeptidesDir);
		} else {
			peptides = MSGFPlusAnnotation.LoadPeptidesDir(this.KnownPeptidesDir);
		}
		if(localDebug) System.out.println("Loaded " + peptides.length + " known peptides");
		Protein2KnownPeptideHash = new Hashtable();
		
		//Get the locations of all the peptides
		//Put them in hash for each protein
		//Key: protein, Value: array of peptides for the different uniqueness types
		int sharedPeptides = 0;
		int locPeptides = 0;
		// Fixed batch size; for example, 12000 peptides give two full batches of 5000 and a
		// leftover batch of 2000.
		String[] temp = new String[5000];
		int tempIndex = 0;
		for(int i=0; i<peptides.length; i++){
			
			temp[tempIndex] = peptides[i];
			tempIndex++;
			
			//check if we need to do getallLocs()
			if(tempIndex == temp.length){
				
				//Get the locations for these guys
				Hashtable<String,ArrayList<Object[]>> locations = KnownProteinTrie.GetAllLocations(temp);
				
				//go through them
				for(int j=0; j < temp.length; j++){
					
					// 	for each one, find out the type of uniqueness it is
					ArrayList<Object[]> currLocs = locations.get(temp[j]);
					// The type is set once per peptide, so the Shared and Locspecific totals count
					// peptides, not protein matches.
					ObnoTix.uniqueType uniquenessType = ObnoTix.getUniquenessType(currLocs,FASTAToGeneMap);
					if(uniquenessType == ObnoTix.uniqueType.LOC_UNIQUE){ locPeptides++; }
					if(uniquenessType == ObnoTix.uniqueType.SHARED){ sharedPeptides++; }
					// 	- put in the protein hash
					for(int k=0; k < currLocs.size(); k++){
						Object[] loc = currLocs.get(k);
						String proteinName = (String) loc[3];
						// Only the first space-separated token is kept and lowercased; for
						// example, "ABC1 some description" becomes key "abc1", which is how event
						// code looks proteins up.
						proteinName = proteinName.split(" ")[0].toLowerCase(); 
						String[] knownPeptideInfo;
						if(!Protein2KnownPeptideHash.containsKey(proteinName)){
							knownPeptideInfo = new String[3];
							for(int t=0; t<knownPeptideInfo.length; t++){
								knownPeptideInfo[t] = "";
							}
						} else {
							knownPeptideInfo = (String[]) Protein2KnownPeptideHash.get(proteinName);
						}
						
						//Here, knownPeptideInfo keeps track of 
						//1. protein unique peptides
						//2. loc specific peptides
						//3. shared peptides, this really does mean shared between locations!
						if(uniquenessType == ObnoTix.uniqueType.PROT_UNIQUE){
							if(knownPeptideInfo[0].compareTo("") != 0){ knownPeptideInfo[0] += ","; }
							knownPeptideInfo[0] += temp[j];
						}
						else if(uniquenessType == ObnoTix.uniqueType.LOC_UNIQUE){
							if(knownPeptideInfo[1].compareTo("") != 0){ knownPeptideInfo[1] += ","; }
							knownPeptideInfo[1] += temp[j];
						}
						else if(uniquenessType == ObnoTix.uniqueType.SHARED){
							if(knownPeptideInfo[2].compareTo("") != 0){ knownPeptideInfo[2] += ","; }
							knownPeptideInfo[2] += temp[j];
						} else {
							System.out.println("WARNING: UNABLE TO DETERMINE UNIQUENESS OF PEPTIDE " + temp[j]);
						}
						// The put stores new arrays; for an existing key it puts back the same
						// array that was just changed.
						Protein2KnownPeptideHash.put(proteinName, knownPeptideInfo);
					}
					//remove the item in the list
					temp[j] = null;
				}
				
				// Restarting at 0 lets the next peptides overwrite the batch from its start.
				tempIndex = 0;
			}
		}
		
		//process the extra ones!
		if(tempIndex > 0){			
			//Get the locations for these guys
			Hashtable locations = KnownProteinTrie.GetAllLocations(temp);
			
			//go through them
			for(int j=0; j < tempIndex; j++){
				
				// 	for each one, find out the type of uniqueness it is
				ArrayList currLocs = (ArrayList) locations.get(temp[j]);
				ObnoTix.uniqueType uniquenessType = ObnoTix.getUniquenessType(currLocs,FASTAToGeneMap);
				if(uniquenessType == ObnoTix.uniqueType.LOC_UNIQUE){ locPeptides++; }
				if(uniquenessType == ObnoTix.uniqueType.SHARED){ sharedPeptides++; }
				// 	- put in the protein hash
				for(int k=0; k < currLocs.size(); k++){
					Object[] loc = (Object[]) currLocs.get(k);
					String proteinName = (String) loc[3];
					proteinName = proteinName.split(" ")[0].toLowerCase(); 
					String[] knownPeptideInfo;
					if(!Protein2KnownPeptideHash.containsKey(proteinName)){
						knownPeptideInfo = new String[3];
						for(int t=0; t<knownPeptideInfo.length; t++){
							knownPeptideInfo[t] = "";
						}
					} else {
						knownPeptideInfo = (String[]) Protein2KnownPeptideHash.get(proteinName);
					}
					
					//Here, knownPeptideInfo keeps track of 
					//1. protein unique peptides
					//2. loc specific peptides
					//3. shared peptides, this really does mean shared between locations!
					if(uniquenessType == ObnoTix.uniqueType.PROT_UNIQUE){
						if(knownPeptideInfo[0].compareTo("") != 0){ knownPeptideInfo[0] += ","; }
						knownPeptideInfo[0] += temp[j];
					}
					else if(uniquenessType == ObnoTix.uniqueType.LOC_UNIQUE){
						if(knownPeptideInfo[1].compareTo("") != 0){ knownPeptideInfo[1] += ","; }
						knownPeptideInfo[1] += temp[j];
					}
					else if(uniquenessType == ObnoTix.uniqueType.SHARED){
						if(knownPeptideInfo[2].compareTo("") != 0){ knownPeptideInfo[2] += ","; }
						knownPeptideInfo[2] += temp[j];
					}
					Protein2KnownPeptideHash.put(proteinName, knownPeptideInfo);
				}
				//remove the item in the list
				temp[j] = null;
			}
		}
		
		System.out.println("Loaded " + peptides.length + " peptides into " + Protein2KnownPeptideHash.size() + " proteins");
		System.out.println("Shared: " + sharedPeptides);
		System.out.println("Locspecific: " + locPeptides);
	}

	/**
	 * Reads the filtered GFF file and returns the gene-boundary features of one sequence only,
	 * under its lowercased name. The map therefore has at most one key, and is empty when the
	 * sequence has no such features.
	 */
	private Hashtable<String,ArrayList<GenomicLocation>> LoadKnownGenes(String SeqName){
		BufferedReader buf = null;
		int ProteinCount = 0;
		String Line = null;
		Hashtable<String,ArrayList<GenomicLocation>> Ret = new Hashtable<String,ArrayList<GenomicLocation>>();
		
		try{
			buf = new BufferedReader(new FileReader(this.FilteredSetFile));
			Line = buf.readLine();
		} catch(IOException E){
			ErrorThrower.ThrowError(5, this.FilteredSetFile);
		}
		
		// Lowercasing here and on each GFF sequence name makes the match ignore case;
		// GetOverlapWithKnown looks keys up lowercased too.
		SeqName = SeqName.toLowerCase();
		System.out.println("Loading known genes for "+SeqName+"...");
		
		//For each line in file
		while(Line!=null){
			Line = Line.trim();
			// Lines are trimmed first, so blank lines and lines beginning with # are skipped.
			if(Line.length() > 0 && Line.charAt(0) != '#'){
				//If the feature entry is a protein, add the region to
				//the arraylist of regions for this sequence
				String[] Bits = Line.split("\t");
				//Only care about gene boundary elements in the GFF files
				if(Bits[GFFFile.GFFColumns.FeatureType].toLowerCase().compareTo(this.geneBoundaryFeatureName) == 0){
				
					if(this.Debug){System.out.println("New Gene: "+Line);}
					GenomicLocation Location = GenomicLocator.GenomicColumns.LoadFromGFFLine(Line,this.FilteredSetFile);
					String Key = Location.getAttribute(GenomicLocator.GenomicColumns.seqNameHeader).toLowerCase();
					if(this.Debug){System.out.println("Key: "+Key);}
					//Compare using lowercase names
					if(SeqName.compareTo(Key)==0){
						ProteinCount++;
						//Add current region to growing list of regions
						ArrayList<GenomicLocation> AllLocs;
						if(Ret.containsKey(Key)){
							AllLocs = Ret.get(Key);
							// Each new gene is placed by GenomicColumns.InsertInOrder, so the list
							// keeps that order as it grows.
							AllLocs = GenomicLocator.GenomicColumns.InsertInOrder(AllLocs,Location);
						}
						else{
							if(this.Debug){System.out.println("NEW SEQUENCE : "+Key+"!!!");}
							AllLocs = new ArrayList<GenomicLocation>();
							AllLocs.add(Location);
						}
						Ret.put(Key,AllLocs);
					}
				}
			}
		
			//Get the next line
			try{
				Line = buf.readLine();
			} catch(IOException E){
				ErrorThrower.ThrowError(6, this.FilteredSetFile);
			}	
		}
		
		//Close the reader
		try{
			buf.close();
		} catch(IOException E){
			ErrorThrower.ThrowError(8, this.FilteredSetFile);
		}
		
		System.out.println("Loaded " + Ret.size() + " sequences with " + ProteinCount + " proteins");
		// With no genes, GetOverlapWithKnown finds nothing, so every cluster of this sequence is
		// treated as intergenic.
		if(ProteinCount == 0){
			ErrorThrower.ThrowWarningCustom(101,"No proteins were loaded from GFF.  All events will be Novel Genes!");
		}
		return(Ret);
	}
	
	/**
	 * Builds "#" followed by sequence, number, unique count and total count joined by the
	 * delimiter, plus a comma-joined protein list when genes overlap. For example, ("chr1", 3, 2,
	 * 5, {"g1", "g2"}) gives "#chr1!3!2!5!g1,g2", and a null list gives "#chr1!3!2!5".
	 */
	private String CreateClusterHeader(String CurrSequence, int ClusterNum, int NumUnique, int TotalCount, String[] CloseGenes){
		String ClusterHeader = "#"+CurrSequence+this.CLUSTER_HEADER_DELIM+ClusterNum+this.CLUSTER_HEADER_DELIM+NumUnique+this.CLUSTER_HEADER_DELIM+TotalCount;
		if(CloseGenes == null){ //Intergenic 
			return(ClusterHeader);
		}
		String Proteins = "";
		for(int i=0; i<CloseGenes.length; i++){
			Proteins += CloseGenes[i];
			if(i<CloseGenes.length-1){Proteins+=",";}
		}
		ClusterHeader += this.CLUSTER_HEADER_DELIM + Proteins;
		return(ClusterHeader);
	}
	
	/**
	 * Undoes CreateClusterHeader: returns {sequence, number, unique count, total count, protein
	 * array or null}. For example, "#chr1!3!2!5!g1,g2" gives {"chr1", 3, 2, 5, ["g1", "g2"]}. A
	 * header must start with # and have at least four fields.
	 */
	public static Object[] ParseClusterHeader(String Header){
		//Remove the # symbol
		Header = Header.substring(1);
		
		//Split on CLUSTER_HEADER_DELIM
		String[] Bits = Header.split(CLUSTER_HEADER_DELIM);
		Object[] Ret = new Object[5];
		Ret[0] = Bits[0];
		Ret[1] = new Integer(Bits[1]);
		Ret[2] = new Integer(Bits[2]);
		Ret[3] = new Integer(Bits[3]);
		// Four fields means an intergenic cluster, with no protein list.
		if(Bits.length == 4){ Ret[4]=null; return(Ret); }
		String[] Proteins = Bits[4].split(",");
		Ret[4] = Proteins; 
		return(Ret);
	}
	
	/**
	 * Returns only the protein list of a header, or null when the header has four fields.
	 */
	public static String[] GetClusterProteins(String Header){
		//Remove the # symbol
		Header = Header.substring(1);
		
		//Split on CLUSTER_HEADER_DELIM
		String[] Bits = Header.split(CLUSTER_HEADER_DELIM);
		if(Bits.length == 4){ return(null); }
		return(Bits[4].split(","));
	}
	
	/**
	 * Clusters one sequence's locations in file order. Each location is compared only with the one
	 * added before it, so chains of close locations merge into one cluster. Clusters that meet
	 * both thresholds are written to <base>_Clusters.txt (and .gff), have their events scored, and
	 * add their peptides to selectedPeptides; clusters that fall short but have no unique location
	 * go to sharedClusters.
	 */
	private void ClusterFile(String LocationsFile,boolean msgfplusMode){
		String OutputFileName = this.OutputDir + File.separator + Utils.GetBaseNameNoExtension(LocationsFile) + "_Clusters.txt";
		String GFFFileName = this.OutputDir + File.separator + Utils.GetBaseNameNoExtension(LocationsFile) + "_Clusters.gff"; 
		
		FileWriter Writer = null;
		FileWriter GFFWriter = null;
		// Reset per file so known genes are loaded for this file's sequence rather than reused
		// from the previous one.
		KnownLocations = null;
		int ClusterNum = 0;
		try{
			Writer = new FileWriter(OutputFileName,false);
			if(WriteGFFs){
				GFFWriter = new FileWriter(GFFFileName);
			}
		} catch(IOException E){
			String s = OutputFileName;
			if(WriteGFFs){ s += " and " + GFFFileName; }
			ErrorThrower.ThrowError(5, s);
		}
		
		// The linkage below only ever compares neighbours in this list, so the clusters it forms
		// follow the order in which LoadFromFile returns the locations.
		ArrayList<GenomicLocation> Locs =GenomicLocator.GenomicColumns.LoadFromFile(LocationsFile,msgfplusMode);
		if(Debug){System.out.println("Total Locs: "+Locs.size());}
		ArrayList<GenomicLocation> CurrCluster = new ArrayList<GenomicLocation>();
		int UniqueCount = 0;
		int TotalCount = 0;
		String CurrSequence = null;
		GenomicLocation PrevLoc = null;
		int IntergenicCount = 0;
		int IntragenicCount = 0;
		
		//Split up the locations into clusters until we run out of locations or
		//run out of enough locations to make a cluster
		String[] header = null;
		if(msgfplusMode){
			header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t"); 
		} else {
			header = GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
		}
		for(int i=0; i<Locs.size(); i++){
			
			GenomicLocation CurrLoc = Locs.get(i);
			
			//Create the Event finder for this sequence if needed
			if(ComputeEvents && Finder == null){ Finder =
				new EventFinder(GFFFiles,CurrLoc.getAttribute(GenomicLocator.GenomicColumns.seqNameHeader),this.geneBoundaryFeatureName); }
			
			//if There's nothing there
			if(PrevLoc == null){
				if(Debug){System.out.println("Starting a new cluster!");}
				PrevLoc = CurrLoc;
				CurrCluster.add(PrevLoc);
				CurrSequence = PrevLoc.getAttribute(GenomicLocator.GenomicColumns.seqNameHeader);
				if(Boolean.parseBoolean(PrevLoc.getAttribute(GenomicLocator.GenomicColumns.isUniqueHeader))){
					UniqueCount++;
				}
				TotalCount++;
			}
			//Otherwise, join if close enough
			else{
				int Distance = GenomicLocator.GenomicColumns.GetDistance(PrevLoc, Locs.get(i));
				if(Debug){
					System.out.println("Prev: "+GenomicLocator.GenomicColumns.toString(header,PrevLoc,"\t"));
					System.out.println("Curr: "+GenomicLocator.GenomicColumns.toString(header,Locs.get(i),"\t"));
					System.out.println("Distance: "+Distance);					
					Utils.WaitForEnter();
				}
				
				//If the next loc is on a different sequence, or is too far away
				//create a new cluster, and add this one on if valid
				if(Distance == -1 || Distance > this.LinkageDistance){
					if(Debug){System.out.println("Cannot be joined with cluster"+ClusterNum+", unique: "+UniqueCount+", total: "+TotalCount);}
					// With the defaults (MinNumUnique 0, MinClusterSize 1), every non-empty
					// cluster is kept.
					if(UniqueCount>=this.MinNumUnique && TotalCount >= this.MinClusterSize){
						if(Debug){ System.out.println("But prev cluster is good enough!"); }
						//Identify if cluster is intragenic or intergenic:
						String[] Proteins = null;
						if(this.FilteredSetFile != null){
							// Known genes are loaded once per file, at the first cluster that is
							// kept, and only when a filtered gene set was given.
							if(KnownLocations == null){ KnownLocations = LoadKnownGenes(CurrSequence); }
							Proteins = GetOverlapWithKnown(CurrCluster,msgfplusMode);
							if(Proteins == null){
								if(Debug){System.out.println("No overlapping genes!");}
								IntergenicCount++;
							}
							else{
								if(Debug){System.out.println("Found overlapping genes!");}
								IntragenicCount++;
							}
						}
						// Without a filtered set, Proteins stays null, so the header looks
						// intergenic and neither count is raised.
						String ClusterHeader = CreateClusterHeader(CurrSequence,ClusterNum,UniqueCount,TotalCount,Proteins);
						
						//If doing events, compute them for this cluster
						if(ComputeEvents){
							EventFinder.Event[] events = Finder.CreateAllEvents(CurrCluster, ClusterHeader, msgfplusMode);
							
							//Recompute the score for each event
							for(int k=0; k<events.length; k++){
								// The Prob from CreateAllEvents is replaced before
								// passesEventScoring reads it.
								events[k].Prob = ClusterRescorer.GetEventProb(events[k]);
								// An event is kept only if it meets the same unique and location
								// thresholds as its cluster and passes the type-specific scoring.
								if(events[k].getNumUniquePeptides() >= MinNumUnique && events[k].getSupportingLocations().size() >= MinClusterSize && passesEventScoring(events[k])){
									//then add it into our list
									Events.add(events[k]);
								}
							}
							
						}
						
						//Write the cluster to the file
						try{
							Writer.write(ClusterHeader+"\n");
							
							//Add peptides from the cluster to our set of selected peptides.
							AddPeptidesToSelectedSet(CurrCluster);
							if(this.Debug) System.out.println(ClusterHeader);
							for(int j=0; j<CurrCluster.size(); j++){
								Writer.write(GenomicLocator.GenomicColumns.toString(header,CurrCluster.get(j),"\t")+"\n");
								if(WriteGFFs){
									GFFWriter.write(GenomicLocator.GenomicColumns.toGFFFileLine(CurrCluster.get(j),ClusterHeader));
								}
							}
							Writer.write("\n");
						} catch(IOException E){
							String s = OutputFileName;
							if(WriteGFFs){ s+= " and " + GFFFileName; }
							ErrorThrower.ThrowError(7, s);
						}
						ClusterNum++;
					}
					//If a cluster does not have a unique peptide and a minimum number of unique loci
					else if(UniqueCount == 0 && TotalCount >= MIN_MATED_CLUSTER_SIZE){
						sharedClusters.add(CurrCluster);
					}
					//restart at this new cluster
					CurrCluster = new ArrayList<GenomicLocation>();
					UniqueCount = 0;
					TotalCount = 0;
					PrevLoc = Locs.get(i);
					CurrCluster.add(PrevLoc);
					CurrSequence = PrevLoc.getAttribute(GenomicLocator.GenomicColumns.seqNameHeader);
					if(Boolean.parseBoolean(PrevLoc.getAttribute(GenomicLocator.GenomicColumns.isUniqueHeader))){
						UniqueCount++;
					}
					TotalCount++;
				} 
				//otherwise, it can be added to the previous cluster
				else{
					if(Debug){System.out.println("Can add to previous cluster!");}
					PrevLoc = Locs.get(i);
					CurrCluster.add(PrevLoc);
					CurrSequence = PrevLoc.getAttribute(GenomicLocator.GenomicColumns.seqNameHeader);
					if(Boolean.parseBoolean(PrevLoc.getAttribute(GenomicLocator.GenomicColumns.isUniqueHeader))){
						UniqueCount++;
					}
					TotalCount++;
				} 
			}
			if(Debug){Utils.WaitForEnter();}
		}
		if(Debug){System.out.println("Final cluster"+ClusterNum+", unique: "+UniqueCount+", total: "+TotalCount);}
		//Add any straggling clusters
		if(UniqueCount>=this.MinNumUnique && TotalCount >= this.MinClusterSize){
			
			//Identify if cluster is intragenic or intergenic:
			String[] Proteins = null;
			if(this.FilteredSetFile != null){
				if(KnownLocations == null){ KnownLocations = LoadKnownGenes(CurrSequence); }
				Proteins = GetOverlapWithKnown(CurrCluster,msgfplusMode);
				if(Proteins == null){
					IntergenicCount++;
				}
				else{
					IntragenicCount++;
				}
			}
			String ClusterHeader = CreateClusterHeader(CurrSequence,ClusterNum,UniqueCount,TotalCount,Proteins);
			
			try{
				Writer.write(ClusterHeader+"\n");
				
				//Add peptides from the cluster to our set of selected peptides.
				AddPeptidesToSelectedSet(CurrCluster);
				
				if(Debug){System.out.println(ClusterHeader);}
				for(int j=0; j<CurrCluster.size(); j++){
					Writer.write(GenomicLocator.GenomicColumns.toString(header,CurrCluster.get(j),"\t")+"\n");
					if(Debug){System.out.println(GenomicLocator.GenomicColumns.toString(header,CurrCluster.get(j),"\t"));}
					if(WriteGFFs){ 
						GFFWriter.write(GenomicLocator.GenomicColumns.toGFFFileLine(CurrCluster.get(j),ClusterHeader));
					}
				}
				Writer.write("\n");
			} catch(IOException E){
				String s = OutputFileName;
				if(WriteGFFs){ s+= " and " + GFFFileName; }
				ErrorThrower.ThrowError(7, s);
			}
			
			//If doing events, compute them for this cluster
			if(ComputeEvents){
				EventFinder.Event[] events = Finder.CreateAllEvents(CurrCluster, ClusterHeader, msgfplusMode);
				
				//Recompute the score for each event
				for(int k=0; k<events.length; k++){
					events[k].Prob = ClusterRescorer.GetEventProb(events[k]);
					if(events[k].getNumUniquePeptides() >= MinNumUnique && events[k].getSupportingLocations().size() >= MinClusterSize && passesEventScoring(events[k])){
						//then add it into our list
						Events.add(events[k]);
					}
				}
				
			}
		}
		else if(UniqueCount == 0 && TotalCount >= MIN_MATED_CLUSTER_SIZE){
			//If a cluster does not have a unique peptide and a minimum number of unique loci
			sharedClusters.add(CurrCluster);
		}

		try{
			Writer.close();
			if(WriteGFFs){ GFFWriter.close(); }
		} catch(IOException E){
			String s = OutputFileName;
			if(WriteGFFs){ s+= " and " + GFFFileName; }
			ErrorThrower.ThrowError(8, s);
		}
		
		System.out.println("For file: " + LocationsFile);
		System.out.println("TotalClusters: " + (IntergenicCount + IntragenicCount));
		System.out.println("Intergenic: " + IntergenicCount);
		System.out.println("Intragenic: " + IntragenicCount);
	}

	/**
	 * Decides whether an event is kept. With default scoring, a NovelGene, GeneBoundary,
	 * TranslatedUTR or ReverseStrand event needs at least 2 unique peptides, whatever its Prob;
	 * the exon-level types need Prob above MinEventProbs[2], for example 0.995 against 0.994.
	 * After -x, each type group needs Prob above its own cutoff, and uniqueness is not checked
	 * here. Any other type returns false.
	 */
	private boolean passesEventScoring(EventFinder.Event event) {
		
		if(this.defaultScoring) {
			
			if(event.Type == EventFinder.EventType.NovelGene && event.getNumUniquePeptides()>=2){
				return(true);
			}
			if((event.Type == EventFinder.EventType.GeneBoundary || event.Type == EventFinder.EventType.TranslatedUTR || event.Type == EventFinder.EventType.ReverseStrand) && event.getNumUniquePeptides() >= 2) { 
				return(true);
			} 
			if((event.Type == EventFinder.EventType.ExonBoundary || event.Type == EventFinder.EventType.FrameShift || event.Type == EventFinder.EventType.NovelExon || event.Type == EventFinder.EventType.NovelSplice) && event.Prob > this.MinEventProbs[2]) {
				return(true);
			}   
		} else if(event.Type == EventFinder.EventType.NovelGene && event.Prob > this.MinEventProbs[0]){
			return(true);
		} else if((event.Type == EventFinder.EventType.GeneBoundary || event.Type == EventFinder.EventType.TranslatedUTR || event.Type == EventFinder.EventType.ReverseStrand) && event.Prob > this.MinEventProbs[1]) {
			return(true);
		} else if((event.Type == EventFinder.EventType.ExonBoundary || event.Type == EventFinder.EventType.FrameShift || event.Type == EventFinder.EventType.NovelExon || event.Type == EventFinder.EventType.NovelSplice) && event.Prob > this.MinEventProbs[2]) {
			return(true);
		}
		return false;
	}

	/**
	 * Strips flanking residues when the peptide has a dot. For example, "K.PEPTIDE.R" becomes
	 * "PEPTIDE" by dropping two characters from each end; a peptide with no dot is added
	 * unchanged.
	 */
	private void AddPeptidesToSelectedSet(
			ArrayList<GenomicLocation> currCluster) {
		for(int j=0; j<currCluster.size(); j++){
			GenomicLocation loc = currCluster.get(j);
			String peptide = loc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader);
			//strip the flanking residues
			if(peptide.indexOf(".") >=0){
				peptide = peptide.substring(2,peptide.length()-2);
			}
			selectedPeptides.add(peptide); //add the processed peptide
		}
	}

	/**
	 * Writes every collected event to EventOutputFile, and with -g 1 to a .gff file of the same
	 * base name, then prints a count for each of the nine event types.
	 */
	private void DealWithEvents(boolean msgfplusMode){
		
		System.out.println("Identified " + this.Events.size() + " events!!");
		// One counter per index from EventFinder.GetEventNum; an event whose index falls outside 0
		// to 8 is reported as an error and not written.
		int[] EventCounts = new int[9];
		FileWriter F = Utils.openFileWriter(this.EventOutputFile, false);
		FileWriter G = null;
		String GFFFileName = Utils.GetFileNameNoExtension(this.EventOutputFile);
		GFFFileName += ".gff";
		if(WriteGFFs){ G = Utils.openFileWriter(GFFFileName, false); }
		
		String eString = null;
		for(int i=0; i<this.Events.size(); i++){
			int Index = EventFinder.GetEventNum(this.Events.get(i).Type);
			if(Index>=0 && Index < EventCounts.length){
				EventCounts[Index]++;
				
				eString = null;
				// Format 0 writes the one-line table form with known-peptide info, and format 1
				// writes the full CreateFileString text.
				if(this.OutputFormat == 0){
					EventFinder.Event event = this.Events.get(i);
					if(event.Type != EventFinder.EventType.NovelGene){
						String proteinName = event.RefinedFeature.toLowerCase();
						if(GFFToFASTAMap != null && GFFToFASTAMap.containsKey(proteinName)){
							proteinName = (String) GFFToFASTAMap.get(proteinName);
						} else {
							System.err.println("WARNING: Unable to find protein name for '" + proteinName + "'.  Using transcript name instead");
						}

						//check to see if there are peptides
						String[] knownPeptideInfo = null;
						if(Protein2KnownPeptideHash != null && Protein2KnownPeptideHash.containsKey(proteinName)){
							knownPeptideInfo = (String[]) Protein2KnownPeptideHash.get(proteinName);
						} else if(Protein2KnownPeptideHash != null && Debug){
							System.out.println("NO PEPTIDES FOUND FOR " + proteinName);
						}
						
						eString = this.Events.get(i).CreateOneLineString(knownPeptideInfo);
					} else {
						//know there are no known peptides
						eString = this.Events.get(i).CreateOneLineStringNovelGene(); 
					}
				} else {
					eString = this.Events.get(i).CreateFileString(msgfplusMode);
				}
				
				//Append the unique and shared peptide counts
				int uniquePeptides = Events.get(i).getNumUniquePeptides();
				int totalPeptides = Events.get(i).getSupportingLocations().size();
				// The last character of the event string is dropped as its newline so the four
				// columns can be appended. For example, 5 supporting locations with 3 unique add
				// "3" and "2", then the unique and shared probabilities, then the newline again.
				eString = eString.substring(0,eString.length()-1); // get rid of the new line
				eString += "\t" + uniquePeptides;
				eString += "\t" + (totalPeptides - uniquePeptides);
				
				//Append the unique and shared event probabilities
				eString += "\t" + ClusterRescorer.GetEventProbUnique(this.Events.get(i));
				eString += "\t" + ClusterRescorer.GetEventProbShared(this.Events.get(i));
				
				//add back the new line
				eString += "\n";
				Utils.writeLine(F, this.EventOutputFile, eString);
				if(WriteGFFs){ Utils.writeLine(G, GFFFileName, this.Events.get(i).CreateGFFFileString()); }
			} else{
				System.err.println("ERROR: Can't count event of type "+this.Events.get(i).Type);
			}
		}
		Utils.closeFileWriter(F, this.EventOutputFile);
		if(WriteGFFs){ Utils.closeFileWriter(G, GFFFileName); }
		System.out.println("Event Types:");
		for(int i = 0; i<EventCounts.length; i++){
			System.out.println(EventFinder.GetEventName(i)+":"+EventCounts[i]);
		}
	}
	
	/**
	 * Returns the protein attribute of every known gene within a distance of 1000 of any location
	 * in the cluster, ignoring strand, with each gene listed once. Returns null when nothing is
	 * that close or when KnownLocations has no entry for the cluster's sequence.
	 */
	private String[] GetOverlapWithKnown(ArrayList<GenomicLocation> Cluster, boolean msgfplusMode){
		boolean LocalDebug = Debug;
		GenomicLocation Location = Cluster.get(0);
		String SeqName = Location.getAttribute(GenomicLocator.GenomicColumns.seqNameHeader).toLowerCase();
		if(KnownLocations!=null && KnownLocations.containsKey(SeqName)){
			String[] header = null;
			if(msgfplusMode){
				header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t"); 
			} else {
				header = GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
			}
			ArrayList<GenomicLocation> KnownGenes = KnownLocations.get(SeqName);
			ArrayList<GenomicLocation> MatchedGenes = new ArrayList<GenomicLocation>();
			if(LocalDebug){
				System.out.println("Considering overlap with cluster containing: ");
				System.out.println(GenomicLocator.GenomicColumns.toString(header,Location," "));
			}
			for(int i=0; i<Cluster.size(); i++){
				Location = Cluster.get(i);
				if(LocalDebug){
					System.out.println("Considering location "+GenomicLocator.GenomicColumns.toString(header,Location," "));
				}
				for(int j=0; j<KnownGenes.size(); j++){
					GenomicLocation GeneLocation = KnownGenes.get(j);
					if(LocalDebug){
						System.out.println("COMPARING TO: "+GeneLocation.getAttribute(GenomicLocator.GenomicColumns.seqNameHeader));
						System.out.println("Start: "+GeneLocation.getAttribute(GenomicLocator.GenomicColumns.startHeader));
						System.out.println("End: "+GeneLocation.getAttribute(GenomicLocator.GenomicColumns.endHeader));
						System.out.println("Strand: "+GeneLocation.getAttribute(GenomicLocator.GenomicColumns.strandHeader));

					}
					// The 1000 limit here is fixed and does not follow LinkageDistance.
					if(GenomicLocator.GenomicColumns.GetDistanceNoStrand(Location, GeneLocation)<1000){
						if(LocalDebug){System.out.println("Have overlap!!");}
						//Add the gene to our list of overlapping genes, if distinct
						if(!MatchedGenes.contains(GeneLocation)){ MatchedGenes = GenomicLocator.GenomicColumns.InsertInOrder(MatchedGenes,GeneLocation); }
						if(LocalDebug){ 
							for(int k = 0; k<MatchedGenes.size(); k++){
								GenomicLocation L = MatchedGenes.get(k);
								System.out.println("Matched Genes[" + k + "]: " + L.getAttribute(GenomicLocator.GenomicColumns.proteinHeader));
							}
							Utils.WaitForEnter();
						}
					}
					else if(LocalDebug){System.out.println("No overlap!");}
				}
			}		
			// A null result marks the cluster intergenic in ClusterFile and leaves the protein
			// list out of the header.
			if(MatchedGenes.size()==0){return(null);}
			String[] Ret = new String[MatchedGenes.size()];
			for(int i=0; i<Ret.length; i++){
				GenomicLocation GeneLocation = MatchedGenes.get(i);
				Ret[i] = GeneLocation.getAttribute(GenomicLocator.GenomicColumns.proteinHeader);
			}
			return(Ret);
		}
		// Reached when no known genes were loaded for this sequence, for example when it has no
		// gene-boundary features.
		System.out.println("NO GENES FOUND ON "+SeqName);
		return(null);
	}
	
	public static void main(String[] args) {
		//Table of command line arguments
		String[] options = new String[]{"-w", "-g", "-l", "-c", "-m", "-r", "-k", "-s", "-d", "-e", "-x", "-f", "-i", "-t", "-y", "-b", "-a", "-h", "-j", "-n", "-p", "-q", "-u"};
		boolean[] hasValue = new boolean[]{true, true, true, true, true, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, false};
		
		//Get the command line arguments
		Hashtable CommandLineArgs = Utils.ParseCommandLine(args, options, hasValue);
		
		//Ensure required arguments are present
		if((! CommandLineArgs.containsKey("-r")) || (! CommandLineArgs.containsKey("-w"))){
			System.err.println(UsageInfo);
			ErrorThrower.ThrowError(2,"Must specify an input directory and output directory!");
		}
		
		//MS-GF+ mode
		boolean msgfplusMode = false;
		if(CommandLineArgs.containsKey("-u")){
			msgfplusMode = true;
		}
		
		//Get the input directory
		String InputDir = (String)CommandLineArgs.get("-r");
		File Tester = new File(InputDir);
		if(!Tester.exists() || !Tester.isDirectory()){
			System.err.println("ERROR: Must specify a valid directory for the input: "+InputDir);
			System.err.println(UsageInfo);
			ErrorThrower.ThrowError(1, InputDir);
		}
		
		//Get the output directory
		String OutputDir = (String)CommandLineArgs.get("-w");
		Tester = new File(OutputDir);
		// The output directory is created if absent, so later writers and ClearDir have a
		// directory to work in.
		if(!Tester.exists()){Tester.mkdirs();}
		
		//Create the driver
		GenomeClusterer Driver = new GenomeClusterer(InputDir,OutputDir);
		if(CommandLineArgs.containsKey("-d")){
			Driver.Debug = true;
		}
		if(CommandLineArgs.containsKey("-g")){
			int Val = Integer.parseInt((String)CommandLineArgs.get("-g"));
			if(Val==0){Driver.WriteGFFs = false;}
			else if(Val==1){Driver.WriteGFFs = true;}
			else{
				System.err.println(UsageInfo);
				ErrorThrower.ThrowError(4,"Invalid value for argument '-g', should be 0 or 1: "+Val);
			}
		}
		if(CommandLineArgs.containsKey("-e")){
			Driver.ComputeEvents = true;
			Driver.EventOutputFile = (String)CommandLineArgs.get("-e");
			
			if(CommandLineArgs.containsKey("-x")){
				String[] vals = ((String)CommandLineArgs.get("-x")).split(":");
				// One value sets all three cutoffs, so -x 0.9 gives 0.9 for every group; three
				// values set them in order, so 0.99:0.9:0.8 gives novel 0.99, boundary 0.9,
				// exon-level 0.8. Any other count is an error.
				if(vals.length == 1){
					try{
						Driver.MinEventProbs[0] = Double.parseDouble(vals[0]);
						Driver.MinEventProbs[1] = Double.parseDouble(vals[0]);
						Driver.MinEventProbs[2] = Double.parseDouble(vals[0]);
					} catch (Exception E){
						System.out.println(UsageInfo);
						ErrorThrower.ThrowError(4,"Invalid value for argument '-x'");
					}
					// Any valid -x turns off default scoring, so every event type is then judged
					// by probability alone.
					Driver.defaultScoring = false;
				} else if(vals.length == 3){
					try{
						Driver.MinEventProbs[0] = Double.parseDouble(vals[0]);
						Driver.MinEventProbs[1] = Double.parseDouble(vals[1]);
						Driver.MinEventProbs[2] = Double.parseDouble(vals[2]);
					} catch (Exception E){
						System.out.println(UsageInfo);
						ErrorThrower.ThrowError(4,"Invalid value for argument '-x'");
					}
					Driver.defaultScoring = false;
				} else {
					System.out.println(UsageInfo);
					ErrorThrower.ThrowError(4,"Invalid value for argument '-x'");
				}
				//make sure all values are between 0 and 1
				for(int i=0; i<Driver.MinEventProbs.length; i++){
					if(Driver.MinEventProbs[i] < 0 || Driver.MinEventProbs[i] > 1){
						System.out.println(UsageInfo);
						ErrorThrower.ThrowError(4,"Invalid value for argument '-x'");
					}
				}
			}
		}
		if(CommandLineArgs.containsKey("-l")){
			int Val = Integer.parseInt((String)CommandLineArgs.get("-l"));
			// The linkage distance must be at least 1.
			if(Val<=0){
				System.err.println(UsageInfo);
				ErrorThrower.ThrowError(4,"Invalid value for argument '-l', must be greater than 0: "+Val);
			}
			Driver.LinkageDistance = Val;
		}
		if(CommandLineArgs.containsKey("-c")){
			int Val = Integer.parseInt((String)CommandLineArgs.get("-c"));
			if(Val<=0){
				System.err.println(UsageInfo);
				ErrorThrower.ThrowError(4,"Invalid value for argument '-c', must be greater than 0: "+Val);
			}
			Driver.MinClusterSize = Val;
		}
		if(CommandLineArgs.containsKey("-m")){
			int Val = Integer.parseInt((String)CommandLineArgs.get("-m"));
			// -m may be 0, which lets clusters with no unique location be written.
			if(Val<0){
				System.err.println(UsageInfo);
				ErrorThrower.ThrowError(4,"Invalid value for argument '-m', must be non-negative: "+Val);
			}
			Driver.MinNumUnique = Val;
		}
		if(CommandLineArgs.containsKey("-f")){
			int Val = Integer.parseInt((String)CommandLineArgs.get("-f"));
			if(Val != 0 && Val != 1){
				System.err.println("ERROR: Invalid value for argument '-f', must be 0 or 1: "+Val);
				System.err.println(UsageInfo);
				System.exit(0);
			}
			Driver.OutputFormat = Val;
		}
		if(CommandLineArgs.containsKey("-r")){
			Driver.WriteClusterGroups = true;
		}
		if(CommandLineArgs.containsKey("-k")){
			String FilteredSetFile = (String)CommandLineArgs.get("-k");
			Tester = new File(FilteredSetFile);
			if(!Tester.exists()){
				System.err.println("ERROR: Invalid filtered gene set file name for '-k':"+FilteredSetFile);
				System.err.println(UsageInfo);
				System.exit(0);
			}
			Driver.FilteredSetFile = FilteredSetFile;
		}
		if(CommandLineArgs.containsKey("-y")){
			Driver.sharedClustersFile = (String) CommandLineArgs.get("-y");
			Driver.dealWithSharedClusters = true;
		}
		if(CommandLineArgs.containsKey("-i")){
			String KnownPeptidesDir = (String)CommandLineArgs.get("-i");
			Tester = new File(KnownPeptidesDir);
			if(!Tester.exists()){
				System.err.println("ERROR: Invalid known peptide directory for '-i':"+KnownPeptidesDir);
				System.err.println(UsageInfo);
				System.exit(0);
			}
			Driver.KnownPeptidesDir = KnownPeptidesDir;
		}
		if(CommandLineArgs.containsKey("-t")){
			String KnownTrieFile = (String) CommandLineArgs.get("-t");
			Tester = new File(KnownTrieFile);
			if(!Tester.exists()){
				System.err.println("ERROR: Invalid known protein trie file for '-t':"+KnownTrieFile);
				System.err.println(UsageInfo);
				System.exit(0);
			}
			Driver.KnownProteinTrie = new TrieDB(KnownTrieFile);
		}
		if(CommandLineArgs.containsKey("-s")){
			String WorkingSetFile = (String)CommandLineArgs.get("-s");
			Tester = new File(WorkingSetFile);
			if(!Tester.exists()){
				System.err.println("ERROR: Invalid working gene set file name for '-s':"+WorkingSetFile);
				System.err.println(UsageInfo);
				System.exit(0);
			}
			// When only -s is given, it fills the filtered set, so known genes and overlaps still
			// work; with both, -s becomes the second GFF for events.
			if(Driver.FilteredSetFile == null){
				Driver.FilteredSetFile = WorkingSetFile;
			} else {
				Driver.WorkingSetFile = WorkingSetFile;
			}
		}
		if(CommandLineArgs.containsKey("-a")){
			String conversionFile = (String)CommandLineArgs.get("-a");
			if(!Utils.IsFile(conversionFile)){
				ErrorThrower.ThrowError(1,conversionFile);
			}
			Driver.geneConversionFile = conversionFile;
		}
		if(CommandLineArgs.containsKey("-h")){
			String temp = (String)CommandLineArgs.get("-h");
			try{
				Driver.transcriptNameCol = Integer.parseInt(temp);
			} catch(Exception E){
				ErrorThrower.ThrowError(4,"GFF transcript name column must be an integer");
			}
		}
		if(CommandLineArgs.containsKey("-j")){
			String temp = (String)CommandLineArgs.get("-j");
			try{
				Driver.protNameCol = Integer.parseInt(temp);
			} catch(Exception E){
				ErrorThrower.ThrowError(4,"FASTA file name column must be an integer");
			}
		}
		if(CommandLineArgs.containsKey("-n")){
			String temp = (String)CommandLineArgs.get("-n");
			try{
				Driver.geneNameCol = Integer.parseInt(temp);
			} catch(Exception E){
				ErrorThrower.ThrowError(4,"Gene name column must be an integer");
			}
		}
		if(CommandLineArgs.containsKey("-p")){
			String temp = (String)CommandLineArgs.get("-p");
			// Lowercased here because LoadKnownGenes compares it with a lowercased feature column.
			Driver.geneBoundaryFeatureName = temp.toLowerCase();
		}
		if(CommandLineArgs.containsKey("-q")){
			String temp = (String)CommandLineArgs.get("-q");
			try{
				Driver.leaveOutCount = Integer.parseInt(temp);
				if(Driver.leaveOutCount < 0){
					ErrorThrower.ThrowError(4,"Leave out count must be non-negative");
				}
			} catch(Exception E){
				ErrorThrower.ThrowError(4,"Leave out count must be an integer");
			}
		}
		
		// Every option is set before Cluster runs, since Cluster reads them all from the fields.
		Driver.Cluster(msgfplusMode);
	}
}
