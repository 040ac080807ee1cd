package basicUtils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Static helpers shared by the programs: files, readers and writers, command lines, arrays and
 * peptide text.
 */
public class Utils {

//	Constants
	/** How many peptide verdicts DetermineNovelty caches before it clears them. */
	public static final int MAX_STORED_PEPTIDES = 1000000;

//	Files

	public static boolean IsFile(String FileName) {
		return FileName != null && new File(FileName).isFile();
	}

	public static boolean IsDir(String DirName) {
		return DirName != null && new File(DirName).isDirectory();
	}

	public static boolean MakeDir(String DirName) {
		return new File(DirName).mkdirs();
	}

	public static boolean DeleteFile(String FileName) {
		return new File(FileName).delete();
	}

	/**
	 * Deletes the regular files directly in the directory.
	 */
	public static void ClearDir(String DirName) {
		String[] Files = ListDir(DirName);
		for (int i=0; i<Files.length; i++)
			DeleteFile(Files[i]);
	}

	/**
	 * Lists the regular files directly in a directory.
	 * @param DirName - the directory
	 * @return the full paths 'DirName/name', sorted by name
	 */
	public static String[] ListDir(String DirName) {
		String[] Names = new File(DirName).list();
		if (Names == null)
			return new String[0];
		Arrays.sort(Names);
		ArrayList<String> Ret = new ArrayList<String>();
		for (int i=0; i<Names.length; i++) {
			String Full = DirName + File.separator + Names[i];
			if (IsFile(Full))
				Ret.add(Full);
		}
		return ConvertArraylistToStringArray(Ret);
	}

	/** a/b/x.txt gives x.txt */
	public static String GetBaseName(String FileName) {
		return new File(FileName).getName();
	}

	/** a/b/x.txt gives x */
	public static String GetBaseNameNoExtension(String FileName) {
		return GetBaseName(GetFileNameNoExtension(FileName));
	}

	/** a/b/x.txt gives a/b/x */
	public static String GetFileNameNoExtension(String FileName) {
		return FileName.substring(0, FileName.length() - GetFileExtension(FileName).length());
	}

	/** a/b/x.txt gives .txt, and a name with no extension gives "" */
	public static String GetFileExtension(String FileName) {
		String Base = GetBaseName(FileName);
		int Dot = Base.lastIndexOf('.');
		return Dot < 0 ? "" : Base.substring(Dot);
	}

//	Readers and writers

	public static BufferedReader openBufferedReader(String FileName) {
		try {
			return new BufferedReader(new FileReader(FileName));
		} catch (IOException E) {
			ErrorThrower.ThrowError(5, FileName);
		}
		return null;
	}

	/**
	 * @return the next line, or null at the end of the file
	 */
	public static String readNextLine(BufferedReader Reader, String FileName) {
		try {
			return Reader.readLine();
		} catch (IOException E) {
			ErrorThrower.ThrowError(6, FileName);
		}
		return null;
	}

	public static void closeBufferedReader(BufferedReader Reader, String FileName) {
		try {
			Reader.close();
		} catch (IOException E) {
			ErrorThrower.ThrowError(8, FileName);
		}
	}

	public static FileWriter openFileWriter(String FileName) {
		return openFileWriter(FileName, false);
	}

	public static FileWriter openFileWriter(String FileName, boolean Append) {
		try {
			return new FileWriter(FileName, Append);
		} catch (IOException E) {
			ErrorThrower.ThrowError(5, FileName);
		}
		return null;
	}

	/**
	 * Writes Text as given: the caller adds the line end.
	 */
	public static void writeLine(FileWriter Writer, String FileName, String Text) {
		try {
			Writer.write(Text);
		} catch (IOException E) {
			ErrorThrower.ThrowError(7, FileName);
		}
	}

	public static void closeFileWriter(FileWriter Writer, String FileName) {
		try {
			Writer.close();
		} catch (IOException E) {
			ErrorThrower.ThrowError(8, FileName);
		}
	}

	/**
	 * Waits for a line on standard input, and returns at once when there is none.
	 */
	public static void WaitForEnter() {
		System.out.println("Press enter to continue...");
		try {
			new BufferedReader(new InputStreamReader(System.in)).readLine();
		} catch (IOException E) {
		}
	}

//	Command lines

	/**
	 * Parses a command line.
	 * @param args - the arguments
	 * @param Options - the options that may be given
	 * @param HasValue - whether each option takes the next argument as its value
	 * @return option to value ("" for an option without value); a repeated option keeps the last
	 */
	public static Hashtable<String, String> ParseCommandLine(String[] args, String[] Options, boolean[] HasValue) {
		Hashtable<String, String> Ret = new Hashtable<String, String>();
		Hashtable<String, ArrayList<String>> All = ParseCommandLineMulti(args, Options, HasValue);
		Enumeration<String> Keys = All.keys();
		while (Keys.hasMoreElements()) {
			String Key = Keys.nextElement();
			ArrayList<String> Values = All.get(Key);
			Ret.put(Key, Values.get(Values.size() - 1));
		}
		return Ret;
	}

	/**
	 * Parses a command line, keeping every value of a repeated option in order.
	 */
	public static Hashtable<String, ArrayList<String>> ParseCommandLineMulti(String[] args, String[] Options, boolean[] HasValue) {
		Hashtable<String, ArrayList<String>> Ret = new Hashtable<String, ArrayList<String>>();
		for (int i=0; i<args.length; i++) {
			int Index = FindStringInArray(Options, args[i]);
			if (Index < 0) {
				ErrorThrower.ThrowWarning(4, "unknown argument '" + args[i] + "' skipped");
				continue;
			}
			String Value = "";
			if (HasValue[Index]) {
				i++;
				if (i >= args.length)
					ErrorThrower.ThrowError(2, "option " + args[i-1] + " takes a value");
				Value = args[i];
			}
			if (!Ret.containsKey(Options[Index]))
				Ret.put(Options[Index], new ArrayList<String>());
			Ret.get(Options[Index]).add(Value);
		}
		return Ret;
	}

//	Arrays and tables

	public static String JoinStringArray(String[] Arr, String Delim) {
		return String.join(Delim, Arr);
	}

	/** Returns a copy of the array with S added, or {S} for a null array. */
	public static String[] appendToArray(String[] Arr, String S) {
		if (Arr == null)
			return new String[] {S};
		String[] Ret = Arrays.copyOf(Arr, Arr.length + 1);
		Ret[Arr.length] = S;
		return Ret;
	}

	public static int FindStringInArray(String[] Arr, String S) {
		if (Arr == null)
			return -1;
		for (int i=0; i<Arr.length; i++)
			if (Arr[i].equals(S))
				return i;
		return -1;
	}

	public static int FindStringInArrayCaseInsensitive(String[] Arr, String S) {
		if (Arr == null)
			return -1;
		for (int i=0; i<Arr.length; i++)
			if (Arr[i].equalsIgnoreCase(S))
				return i;
		return -1;
	}

	public static String[] ConvertArraylistToStringArray(ArrayList List) {
		String[] Ret = new String[List.size()];
		for (int i=0; i<Ret.length; i++)
			Ret[i] = (String)List.get(i);
		return Ret;
	}

	public static String[] ConvertHashSetToStringArray(HashSet Set) {
		return ConvertArraylistToStringArray(new ArrayList(Set));
	}

	/** The keys of a table, as strings. */
	public static String[] GetHashtableKeysString(Hashtable Table) {
		String[] Ret = new String[Table.size()];
		Enumeration Keys = Table.keys();
		for (int i=0; Keys.hasMoreElements(); i++)
			Ret[i] = Keys.nextElement().toString();
		return Ret;
	}

	public static int[] initializeIntArray(int[] Arr, int Value) {
		Arrays.fill(Arr, Value);
		return Arr;
	}

	/**
	 * Inserts Entry so that the list stays ascending by the Comparable at Entry[Index], after equal ones.
	 */
	public static ArrayList InsertObjectArrayInOrder(ArrayList List, Object[] Entry, int Index) {
		int Pos = List.size();
		while (Pos > 0 && ((Comparable)((Object[])List.get(Pos-1))[Index]).compareTo(Entry[Index]) > 0)
			Pos--;
		List.add(Pos, Entry);
		return List;
	}

//	Strings

	/**
	 * Drops the flanking residues of an annotation, as in K.PEPTIDE.R
	 */
	public static String RemoveFlankingAAs(String Peptide) {
		if (Peptide.length() >= 4 && Peptide.charAt(1) == '.' && Peptide.charAt(Peptide.length()-2) == '.')
			return Peptide.substring(2, Peptide.length()-2);
		return Peptide;
	}

	/**
	 * Drops the flanking residues and then every character that is no letter A-Z, such as
	 * modification marks.
	 */
	public static String GetUnModded(String Peptide) {
		return RemoveFlankingAAs(Peptide).replaceAll("[^A-Z]", "");
	}

	public static boolean IsInteger(String S) {
		try {
			Integer.parseInt(S);
			return true;
		} catch (NumberFormatException E) {
			return false;
		}
	}

	public static boolean StringIsNum(String S) {
		try {
			Double.parseDouble(S);
			return true;
		} catch (NumberFormatException E) {
			return false;
		}
	}

	/** A decoy protein name starts with XXX (a leading '>' ignored), in any case. */
	public static boolean IsDecoyProtein(String ProteinName) {
		if (ProteinName.startsWith(">"))
			ProteinName = ProteinName.substring(1);
		return ProteinName.toUpperCase().startsWith("XXX");
	}

//	Genome ranges

	/** Half-open ranges overlap when each starts before the other ends. */
	public static boolean HasOverlap(int Start1, int End1, int Start2, int End2) {
		return Start1 < End2 && Start2 < End1;
	}

	/**
	 * Cuts the introns out of a location.
	 * @param Splices - introns in transcript order, 'a-b' joined by ';' (strand 1: intron [a-1,b);
	 *                  strand 0: intron [b,a+1)), or empty or null when there are none
	 * @param Strand - 1 forward, 0 reverse
	 * @param Start - 0-based start of the location
	 * @param End - exclusive end of the location
	 * @return one row {segStart, segEnd, frame} per exonic segment in transcript order, the frame being
	 *         the genome position of the segment's first full codon modulo 3
	 */
	public static int[][] GetSpliceInfo(String Splices, int Strand, int Start, int End) {
		ArrayList<int[]> Segments = new ArrayList<int[]>();
		String[] Introns = (Splices == null || Splices.trim().length() == 0) ? new String[0] : Splices.trim().split(";");
		int SegStart = Start;
		int SegEnd = End;
		for (int i=0; i<Introns.length; i++) {
			String[] Bits = Introns[i].split("-");
			int A = Integer.parseInt(Bits[0].trim());
			int B = Integer.parseInt(Bits[1].trim());
			if (Strand == 1) {
				Segments.add(new int[] {SegStart, A-1, 0});
				SegStart = B;
			} else {
				Segments.add(new int[] {A+1, SegEnd, 0});
				SegEnd = B;
			}
		}
		Segments.add(new int[] {SegStart, SegEnd, 0});

		int[][] Ret = new int[Segments.size()][];
		int P = 0;
		for (int i=0; i<Ret.length; i++) {
			Ret[i] = Segments.get(i);
			Ret[i][2] = (Strand == 1) ? (Ret[i][0] + P) % 3 : (Ret[i][1] - 1 - P) % 3;
			P = (3 - (Ret[i][1] - Ret[i][0] - P) % 3) % 3;
		}
		return Ret;
	}
}
