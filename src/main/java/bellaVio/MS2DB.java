package bellaVio;

import basicUtils.Utils;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A splice graph file as ConstructSpliceGraph writes it. Peptides are searched in the translation
 * of every path of the graphs, and each hit comes back in genome coordinates, spliced or not.
 */
public class MS2DB {
	/** Amino acids of the codons in TCAG order (TTT, TTC, TTA, TTG, TCT, ...). */
	private static final String CODON_TABLE = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";
	private static final String BASES = "TCAG";

	/**
	 * One exon piece: genome [start, end), its DNA in transcript direction and the pieces that
	 * follow it in transcript direction.
	 */
	private static class ExonPiece {
		int id, start, end;
		String dna;
		ArrayList<ExonPiece> next = new ArrayList<ExonPiece>();
	}

	private String dbFileName;
	private ArrayList<String> seqNames = new ArrayList<String>();
	private ArrayList<Integer> strands = new ArrayList<Integer>();
	private ArrayList<ArrayList<ExonPiece>> graphs = new ArrayList<ArrayList<ExonPiece>>();

	public MS2DB(String fileName) {
		this.dbFileName = fileName;
		Hashtable<Integer, ExonPiece> pieces = new Hashtable<Integer, ExonPiece>();
		BufferedReader reader = Utils.openBufferedReader(fileName);
		String line = Utils.readNextLine(reader, fileName);
		while(line != null) {
			String[] bits = line.trim().split("\t");
			if(bits[0].equals("Graph")) {
				seqNames.add(bits[1]);
				strands.add(Integer.parseInt(bits[2]));
				graphs.add(new ArrayList<ExonPiece>());
			} else if(bits[0].equals("Exon")) {
				ExonPiece piece = new ExonPiece();
				piece.id = Integer.parseInt(bits[1]);
				piece.start = Integer.parseInt(bits[2]);
				piece.end = Integer.parseInt(bits[3]);
				piece.dna = bits[4].toUpperCase();
				if(strands.get(strands.size()-1) == 0) {
					piece.dna = reverseComplement(piece.dna);
				}
				pieces.put(piece.id, piece);
				graphs.get(graphs.size()-1).add(piece);
			} else if(bits[0].equals("Edge")) {
				pieces.get(Integer.parseInt(bits[1])).next.add(pieces.get(Integer.parseInt(bits[2])));
			}
			line = Utils.readNextLine(reader, fileName);
		}
		Utils.closeBufferedReader(reader, fileName);
	}

	public String GetDBFileName() {
		return this.dbFileName;
	}

	/**
	 * For each peptide found, its distinct locations: {0 "X.PEPTIDE.Y", 1 Integer start, 2 Integer
	 * end, 3 spliced sequence, 4 splices, 5 sequence name, 6 header, 7 Integer strand}. Paths are
	 * followed from each piece only as far as the longest peptide (and its flank) needs.
	 */
	public Hashtable<String, ArrayList<Object[]>> GetAllLocations(String[] peptides) {
		Hashtable<String, ArrayList<Object[]>> ret = new Hashtable<String, ArrayList<Object[]>>();
		Hashtable<String, String> wanted = new Hashtable<String, String>();
		ArrayList<Integer> lengths = new ArrayList<Integer>();
		int maxLen = 0;
		for(int i=0; i<peptides.length; i++) {
			if(peptides[i] == null || peptides[i].length() == 0) {
				continue;
			}
			wanted.put(peptides[i], peptides[i]);
			if(!lengths.contains(peptides[i].length())) {
				lengths.add(peptides[i].length());
			}
			maxLen = Math.max(maxLen, peptides[i].length());
		}
		Hashtable<String, String> seen = new Hashtable<String, String>();
		for(int g=0; g<graphs.size(); g++) {
			ArrayList<ExonPiece> graph = graphs.get(g);
			for(int p=0; p<graph.size(); p++) {
				ArrayList<ExonPiece> path = new ArrayList<ExonPiece>();
				path.add(graph.get(p));
				searchPaths(path, graph.get(p).dna, graph.get(p).dna.length() + 3*maxLen + 3, g, wanted, lengths, seen, ret);
			}
		}
		return ret;
	}

	/**
	 * Extends the path along the edges until it holds need bases or can go no further, then looks
	 * in its three frames for the peptides whose first codon starts in the path's first piece.
	 */
	private void searchPaths(ArrayList<ExonPiece> path, String dna, int need, int graph, Hashtable<String, String> wanted,
			ArrayList<Integer> lengths, Hashtable<String, String> seen, Hashtable<String, ArrayList<Object[]>> ret) {
		ExonPiece last = path.get(path.size()-1);
		if(dna.length() < need && last.next.size() > 0) {
			for(int n=0; n<last.next.size(); n++) {
				path.add(last.next.get(n));
				searchPaths(path, dna + last.next.get(n).dna, need, graph, wanted, lengths, seen, ret);
				path.remove(path.size()-1);
			}
			return;
		}
		int firstLen = path.get(0).dna.length();
		for(int frame=0; frame<3; frame++) {
			String protein = translate(dna, frame);
			for(int r=0; frame + 3*r < firstLen; r++) {
				for(int l=0; l<lengths.size(); l++) {
					int len = lengths.get(l);
					if(r + len > protein.length() || !wanted.containsKey(protein.substring(r, r + len))) {
						continue;
					}
					String peptide = protein.substring(r, r + len);
					Object[] loc = getLocation(path, frame + 3*r, peptide, graph);
					if(seen.containsKey(peptide + "\t" + loc[6])) {
						continue;
					}
					seen.put(peptide + "\t" + loc[6], "");
					loc[0] = ((r > 0) ? protein.charAt(r-1) : '-') + "." + peptide + "."
							+ ((r + len < protein.length()) ? protein.charAt(r + len) : '-');
					if(!ret.containsKey(peptide)) {
						ret.put(peptide, new ArrayList<Object[]>());
					}
					ret.get(peptide).add(loc);
				}
			}
		}
	}

	/**
	 * Maps the peptide at transcript base tStart of the path onto the genome. Consecutive pieces
	 * that touch in the genome form one part; between two parts lies a junction.
	 */
	private Object[] getLocation(ArrayList<ExonPiece> path, int tStart, String peptide, int graph) {
		int strand = strands.get(graph);
		int tEnd = tStart + 3*peptide.length();
		ArrayList<int[]> parts = new ArrayList<int[]>();
		ArrayList<Integer> junctions = new ArrayList<Integer>();
		int offset = 0;
		for(int i=0; i<path.size() && offset < tEnd; i++) {
			ExonPiece piece = path.get(i);
			int a = Math.max(tStart, offset);
			int b = Math.min(tEnd, offset + piece.dna.length());
			if(a < b) {
				int[] span = (strand == 1) ? new int[] {piece.start + a - offset, piece.start + b - offset}
						: new int[] {piece.end - (b - offset), piece.end - (a - offset)};
				int[] prev = parts.isEmpty() ? null : parts.get(parts.size()-1);
				if(prev != null && strand == 1 && prev[1] == span[0]) {
					prev[1] = span[1];
				} else if(prev != null && strand == 0 && prev[0] == span[1]) {
					prev[0] = span[0];
				} else {
					if(prev != null) {
						junctions.add(a);
					}
					parts.add(span);
				}
			}
			offset += piece.dna.length();
		}

		String splicedSeq = "";
		for(int j=0; j<peptide.length(); j++) {
			int c = tStart + 3*j;
			if(j > 0 && junctions.contains(c)) {
				splicedSeq += ":";
			}
			if(junctions.contains(c+1) || junctions.contains(c+2)) {
				splicedSeq += ";" + peptide.charAt(j) + ";";
			} else {
				splicedSeq += peptide.charAt(j);
			}
		}
		String splices = "";
		String header = "Splice@" + seqNames.get(graph) + "@" + Utils.GetBaseName(dbFileName) + "@" + path.get(0).id + "@" + strand;
		int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
		for(int i=0; i<parts.size(); i++) {
			int[] part = parts.get(i);
			header += "$" + part[0] + "-" + part[1];
			start = Math.min(start, part[0]);
			end = Math.max(end, part[1]);
			if(i > 0) {
				int[] prev = parts.get(i-1);
				if(splices.length() > 0) {
					splices += ";";
				}
				splices += (strand == 1) ? (prev[1] + 1) + "-" + part[0] : (prev[0] - 1) + "-" + part[1];
			}
		}
		return new Object[] {null, Integer.valueOf(start), Integer.valueOf(end), splicedSeq, splices, seqNames.get(graph), header, Integer.valueOf(strand)};
	}

	/**
	 * Translates the whole codons of dna from offset frame; a codon with a base other than A, C,
	 * G, T gives 'X'.
	 */
	private static String translate(String dna, int frame) {
		StringBuilder protein = new StringBuilder();
		for(int i=frame; i+3<=dna.length(); i+=3) {
			int b1 = BASES.indexOf(dna.charAt(i)), b2 = BASES.indexOf(dna.charAt(i+1)), b3 = BASES.indexOf(dna.charAt(i+2));
			protein.append((b1 < 0 || b2 < 0 || b3 < 0) ? 'X' : CODON_TABLE.charAt(16*b1 + 4*b2 + b3));
		}
		return protein.toString();
	}

	private static String reverseComplement(String dna) {
		StringBuilder ret = new StringBuilder();
		for(int i=dna.length()-1; i>=0; i--) {
			int b = "ACGT".indexOf(dna.charAt(i));
			ret.append((b < 0) ? 'N' : "TGCA".charAt(b));
		}
		return ret.toString();
	}
}
