package obnoTix;

import basicUtils.Utils;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Shared notions of the obnoTix programs: how unique a peptide is in a proteome, and the translation
 * file between gene, transcript and protein names.
 */
public class ObnoTix {

	/**
	 * A peptide found in one protein, in several proteins of one gene, or in several genes.
	 */
	public enum uniqueType { PROT_UNIQUE, LOC_UNIQUE, SHARED }

	/**
	 * Tells how unique a peptide is from its trie hits.
	 * @param Locs - the trie hits of the peptide (Object[], protein name at index 3)
	 * @param ProteinToGene - protein name (first word, lower case) to gene, or null
	 * @return the uniqueness, or null when there are no hits
	 */
	public static uniqueType getUniquenessType(ArrayList Locs, Hashtable ProteinToGene) {
		if (Locs == null || Locs.size() == 0)
			return null;
		HashSet<String> Proteins = new HashSet<String>();
		HashSet<Object> Genes = new HashSet<Object>();
		for (int i=0; i<Locs.size(); i++) {
			String Protein = ((String)((Object[])Locs.get(i))[3]).split(" ")[0].toLowerCase();
			Proteins.add(Protein);
			if (ProteinToGene != null && ProteinToGene.containsKey(Protein))
				Genes.add(ProteinToGene.get(Protein));
			else
				Genes.add(Protein);
		}
		if (Proteins.size() == 1)
			return uniqueType.PROT_UNIQUE;
		if (Genes.size() == 1)
			return uniqueType.LOC_UNIQUE;
		return uniqueType.SHARED;
	}

	/**
	 * Loads two columns of a tab-separated translation file.
	 * @param FileName - the file; '#' lines and blank lines are skipped
	 * @param KeyCol - the column of the keys, counted from 1
	 * @param ValueCol - the column of the values, counted from 1
	 * @return key to value, both trimmed and lower case; the first line of a key is kept
	 */
	public static Hashtable<String, String> loadTranslationFile(String FileName, int KeyCol, int ValueCol) {
		Hashtable<String, String> Ret = new Hashtable<String, String>();
		BufferedReader Reader = Utils.openBufferedReader(FileName);
		String Line = Utils.readNextLine(Reader, FileName);
		while (Line != null) {
			String[] Bits = Line.split("\t");
			if (Line.trim().length() > 0 && !Line.startsWith("#") && Bits.length >= Math.max(KeyCol, ValueCol)) {
				String Key = Bits[KeyCol-1].trim().toLowerCase();
				if (!Ret.containsKey(Key))
					Ret.put(Key, Bits[ValueCol-1].trim().toLowerCase());
			}
			Line = Utils.readNextLine(Reader, FileName);
		}
		Utils.closeBufferedReader(Reader, FileName);
		return Ret;
	}
}
