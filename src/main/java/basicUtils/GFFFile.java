package basicUtils;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Column numbers and parsing of GFF lines.
 */
public class GFFFile {

	/**
	 * The columns of a GFF line.
	 */
	public static class GFFColumns {
		public static final int SequenceName = 0;
		public static final int Source = 1;
		public static final int FeatureType = 2;
		public static final int Start = 3;
		public static final int End = 4;
		public static final int Score = 5;
		public static final int Strand = 6;
		public static final int Frame = 7;
		public static final int Attributes = 8;
	}

	/**
	 * @param Strand - '+' or '1' for forward, '-' or '0' for reverse
	 * @return 1 forward, 0 reverse, -1 for anything else
	 */
	public static int ParseStrand(String Strand) {
		Strand = Strand.trim();
		if (Strand.equals("+") || Strand.equals("1"))
			return 1;
		if (Strand.equals("-") || Strand.equals("0"))
			return 0;
		return -1;
	}

	/** The strand of a tab-separated GFF line, as ParseStrand gives it. */
	public static int getStrand(String Line) {
		return ParseStrand(Line.split("\t")[GFFColumns.Strand]);
	}

	/**
	 * Parses an attributes column of key=value pairs split on ';'.
	 * @return key (trimmed, lower case) to value as written
	 */
	public static Hashtable<String, String> getAttributesFromCol(String Col) {
		Hashtable<String, String> Ret = new Hashtable<String, String>();
		String[] Pairs = Col.split(";");
		for (int i=0; i<Pairs.length; i++) {
			int Eq = Pairs[i].indexOf('=');
			if (Eq > 0)
				Ret.put(Pairs[i].substring(0, Eq).trim().toLowerCase(), Pairs[i].substring(Eq+1));
		}
		return Ret;
	}

	/** The attributes of a tab-separated GFF line, as getAttributesFromCol gives them. */
	public static Hashtable<String, String> getAttributes(String Line) {
		return getAttributesFromCol(Line.split("\t")[GFFColumns.Attributes]);
	}

	/**
	 * Writes attributes back as key=value;key=value, keys in alphabetical order.
	 */
	public static String setAttributesCol(Hashtable Attributes) {
		String[] Keys = Utils.GetHashtableKeysString(Attributes);
		Arrays.sort(Keys);
		for (int i=0; i<Keys.length; i++)
			Keys[i] = Keys[i] + "=" + Attributes.get(Keys[i]);
		return Utils.JoinStringArray(Keys, ";");
	}

	/** Joins the columns of a split line. */
	public static String toString(String[] Bits, String Delim) {
		return Utils.JoinStringArray(Bits, Delim);
	}
}
