package sixFrameUtils;

import basicUtils.Utils;

/**
 * Names of six-frame translation proteins: SeqName.Start.End.Strand, where the ORF covers genome
 * [Start, End) and Strand is 1 forward or 0 reverse.  The sequence name may hold dots, so a name is
 * read from the right.
 */
public class SixFrameBuilder {

	public static String CreateSixFrameFASTAHeader(String SeqName, int Start, int End, int Strand) {
		return SeqName + "." + Start + "." + End + "." + Strand;
	}

	/**
	 * @param Name - a protein name; a leading '>' and anything after the first space are ignored
	 * @return {SeqName, Start, End, Strand}, or null when the name is no six-frame name
	 */
	public static String[] ParseSixFrameHeader(String Name) {
		Name = Name.trim();
		if (Name.startsWith(">"))
			Name = Name.substring(1);
		Name = Name.split("\\s+")[0];
		String[] Bits = Name.split("\\.");
		int N = Bits.length;
		if (N < 4 || !Utils.IsInteger(Bits[N-3]) || !Utils.IsInteger(Bits[N-2]) || !(Bits[N-1].equals("0") || Bits[N-1].equals("1")))
			return null;
		String SeqName = Name.substring(0, Name.length() - Bits[N-3].length() - Bits[N-2].length() - Bits[N-1].length() - 3);
		return new String[] {SeqName, Bits[N-3], Bits[N-2], Bits[N-1]};
	}

	public static boolean IsSixFrameFASTAHeader(String Name) {
		return ParseSixFrameHeader(Name) != null;
	}
}
