package obnoTix;

import basicUtils.Utils;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Groups clusters without unique peptides into peptide-locus groups: the connected components of
 * the bipartite graph that joins each cluster to its peptides.
 */
public class BipartiteGraphAnalyzer {

	/**
	 * The smallest share of a cluster's distinct peptides that must be unexplained (not in any
	 * written cluster) for the cluster to enter the graph.
	 */
	private double minUnexplained;

	/**
	 * One connected component. Each entry of clusters is an ArrayList of GenomicLocation, in the
	 * order the clusters were given.
	 */
	public static class PeptideBipartiteGraph {
		public ArrayList clusters = new ArrayList();
	}

	public BipartiteGraphAnalyzer(double minUnexplained){
		this.minUnexplained = minUnexplained;
	}

	/**
	 * Strips the flanking residues the way GenomeClusterer.AddPeptidesToSelectedSet does, so that
	 * "K.PEPTIDE.R" becomes "PEPTIDE".
	 */
	private static String GetPeptide(GenomicLocation loc){
		String peptide = loc.getAttribute(GenomicLocator.GenomicColumns.peptideHeader);
		if(peptide.indexOf(".") >= 0){
			peptide = peptide.substring(2, peptide.length()-2);
		}
		return(peptide);
	}

	/**
	 * Keeps the clusters with enough unexplained peptides, splits them into connected components
	 * numbered in the order of their first cluster, and writes the components to outputFile.
	 */
	public PeptideBipartiteGraph[] loadComponentsFromClusters(ArrayList<ArrayList<GenomicLocation>> clusters, String outputFile, HashSet<String> selectedPeptides, boolean msgfplusMode){

		//Keep the clusters with enough unexplained peptides, with their distinct peptides
		ArrayList<ArrayList<GenomicLocation>> kept = new ArrayList<ArrayList<GenomicLocation>>();
		ArrayList<HashSet<String>> keptPeptides = new ArrayList<HashSet<String>>();
		for(int i=0; i<clusters.size(); i++){
			ArrayList<GenomicLocation> cluster = clusters.get(i);
			HashSet<String> peps = new HashSet<String>();
			int unexplained = 0;
			for(int j=0; j<cluster.size(); j++){
				String peptide = GetPeptide(cluster.get(j));
				if(peps.add(peptide) && !selectedPeptides.contains(peptide)){
					unexplained++;
				}
			}
			if(unexplained >= this.minUnexplained*peps.size()){
				kept.add(cluster);
				keptPeptides.add(peps);
			}
		}

		//Peptide side of the graph: each peptide to the indices of its clusters
		Hashtable<String,ArrayList<Integer>> peptideToClusters = new Hashtable<String,ArrayList<Integer>>();
		for(int i=0; i<kept.size(); i++){
			String[] peps = Utils.ConvertHashSetToStringArray(keptPeptides.get(i));
			for(int j=0; j<peps.length; j++){
				ArrayList<Integer> idx = peptideToClusters.get(peps[j]);
				if(idx == null){
					idx = new ArrayList<Integer>();
					peptideToClusters.put(peps[j], idx);
				}
				idx.add(new Integer(i));
			}
		}

		//Walk the graph from each cluster not yet reached, in input order
		int[] componentOf = Utils.initializeIntArray(new int[kept.size()], -1);
		int numComponents = 0;
		for(int i=0; i<kept.size(); i++){
			if(componentOf[i] >= 0){
				continue;
			}
			ArrayList<Integer> toVisit = new ArrayList<Integer>();
			toVisit.add(new Integer(i));
			componentOf[i] = numComponents;
			while(toVisit.size() > 0){
				int c = toVisit.remove(toVisit.size()-1).intValue();
				String[] peps = Utils.ConvertHashSetToStringArray(keptPeptides.get(c));
				for(int j=0; j<peps.length; j++){
					ArrayList<Integer> idx = peptideToClusters.get(peps[j]);
					for(int k=0; k<idx.size(); k++){
						int other = idx.get(k).intValue();
						if(componentOf[other] < 0){
							componentOf[other] = numComponents;
							toVisit.add(new Integer(other));
						}
					}
				}
			}
			numComponents++;
		}

		//Fill the components, keeping the input order of their clusters
		PeptideBipartiteGraph[] graphs = new PeptideBipartiteGraph[numComponents];
		HashSet[] componentPeptides = new HashSet[numComponents];
		for(int i=0; i<numComponents; i++){
			graphs[i] = new PeptideBipartiteGraph();
			componentPeptides[i] = new HashSet<String>();
		}
		for(int i=0; i<kept.size(); i++){
			graphs[componentOf[i]].clusters.add(kept.get(i));
			componentPeptides[componentOf[i]].addAll(keptPeptides.get(i));
		}

		//Write the components
		String[] header = null;
		if(msgfplusMode){
			header = GenomicLocator.GenomicColumns.GenomicHeader_msgfplus.trim().split("\t");
		} else {
			header = GenomicLocator.GenomicColumns.GenomicHeader.trim().split("\t");
		}
		FileWriter f = Utils.openFileWriter(outputFile, false);
		for(int i=0; i<graphs.length; i++){
			Utils.writeLine(f, outputFile, "#Component:" + i + ",clusters:" + graphs[i].clusters.size() + ",peptides:" + componentPeptides[i].size() + "\n");
			for(int j=0; j<graphs[i].clusters.size(); j++){
				ArrayList<GenomicLocation> cluster = (ArrayList<GenomicLocation>) graphs[i].clusters.get(j);
				for(int k=0; k<cluster.size(); k++){
					Utils.writeLine(f, outputFile, j + "\t" + GenomicLocator.GenomicColumns.toString(header, cluster.get(k), "\t") + "\n");
				}
			}
			Utils.writeLine(f, outputFile, "\n");
		}
		Utils.closeFileWriter(f, outputFile);

		return(graphs);
	}
}
