package basicUtils;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * One row of Inspect results, or of MS-GF+/MSGFDB results. The fields of the row are matched to
 * the column header by position; toString writes the row back in the order of columnHeaders.
 */
public class InspectAnnotation {

	/** The Inspect column order, used for a row that comes without a header */
	private static final String[] InspectHeader = {"SpectrumFile", "Scan#", "Annotation", "Protein", "Charge",
		"MQScore", "Length", "TotalPRMScore", "MedianPRMScore", "FractionY", "FractionB", "Intensity", "NTT",
		"p-value", "F-Score", "DeltaScore", "DeltaScoreOther", "RecordNumber", "DBFilePos", "SpecFilePos"};

	public String Annotation = null;
	public String AnnotationWithFlanking = null;
	public String SpectrumFile = null;
	public String ProteinName = null;
	public String SearchDB = null;
	public int[] ScanNumber = {-1};
	public double MQScore = 0;
	public double FScore = 0;
	public double SpecProb = -1;
	public double FDR = 0;
	public double LocalFDR = 0;
	public int SpecFileOffset = 0;
	public int Charge = 0;
	public int ProteinID = 0;
	public int TrieDBPos = 0;
	public boolean IsNovel = false;
	public String[] columnHeaders = null;

	/** The fields of the row as read */
	private String[] Fields = null;

	/** Reads a row of Inspect results; a null header means the Inspect column order */
	public InspectAnnotation(String Line, String[] columnHeaders) {
		this(Line, false, columnHeaders);
	}

	/**
	 * Reads a row; with MSGFDBFormat the MS-GF+/MSGFDB columns are read, their names compared
	 * without regard to case, and a null header means MSGFPlusAnnotation.defaultHeader. Empty
	 * fields leave their field at its default.
	 */
	public InspectAnnotation(String Line, boolean MSGFDBFormat, String[] columnHeaders) {
		if (columnHeaders == null)
			columnHeaders = MSGFDBFormat ? MSGFPlusAnnotation.defaultHeader.split("\t") : InspectHeader;
		this.columnHeaders = columnHeaders;
		Fields = Line.split("\t");
		for (int i = 0; i < columnHeaders.length && i < Fields.length; i++) {
			String Value = Fields[i];
			if (Value.length() == 0)
				continue;
			if (MSGFDBFormat) {
				String Col = columnHeaders[i].toLowerCase();
				if (Col.equals("specfile"))
					SpectrumFile = Value;
				else if (Col.equals("scan#") || Col.equals("scannum"))
					ScanNumber = ParseScans(Value);
				else if (Col.equals("peptide"))
					Annotation = Value;
				else if (Col.equals("protein"))
					ProteinName = Value;
				else if (Col.equals("charge"))
					Charge = Integer.parseInt(Value);
				else if (Col.equals("specprob"))
					SpecProb = Double.parseDouble(Value);
				else if (Col.equals("fdr") || Col.equals("qvalue"))
					FDR = Double.parseDouble(Value);
				else if (Col.equals("isnovel"))
					IsNovel = Boolean.parseBoolean(Value);
			} else {
				String Col = columnHeaders[i];
				if (Col.equals("SpectrumFile"))
					SpectrumFile = Value;
				else if (Col.equals("Scan#"))
					ScanNumber = ParseScans(Value);
				else if (Col.equals("Annotation"))
					Annotation = Value;
				else if (Col.equals("Protein"))
					ProteinName = Value;
				else if (Col.equals("Charge"))
					Charge = Integer.parseInt(Value);
				else if (Col.equals("MQScore"))
					MQScore = Double.parseDouble(Value);
				else if (Col.equals("F-Score"))
					FScore = Double.parseDouble(Value);
				else if (Col.equals("p-value"))
					FDR = Double.parseDouble(Value);
				else if (Col.equals("SpecProb"))
					SpecProb = Double.parseDouble(Value);
				else if (Col.equals("LocalFDR"))
					LocalFDR = Double.parseDouble(Value);
				else if (Col.equals("SpecFilePos"))
					SpecFileOffset = Integer.parseInt(Value);
				else if (Col.equals("RecordNumber"))
					ProteinID = Integer.parseInt(Value);
				else if (Col.equals("DBFilePos"))
					TrieDBPos = Integer.parseInt(Value);
				else if (Col.equals("IsNovel"))
					IsNovel = Boolean.parseBoolean(Value);
			}
		}
	}

	/** Scan numbers are written as a comma-separated list, e.g. 1520,1521 */
	private static int[] ParseScans(String Value) {
		String[] Bits = Value.split(",");
		int[] Scans = new int[Bits.length];
		for (int i = 0; i < Bits.length; i++)
			Scans[i] = Integer.parseInt(Bits[i].trim());
		return Scans;
	}

	/** The row in columnHeaders order, with Annotation, Protein, RecordNumber, DBFilePos and IsNovel from the fields */
	public String toString() {
		return ToString(false);
	}

	/** The row in columnHeaders order, with Peptide, Protein and IsNovel from the fields */
	public String toStringMSGFDBFormat() {
		return ToString(true);
	}

	private String ToString(boolean MSGFDBFormat) {
		String Peptide = (AnnotationWithFlanking != null) ? AnnotationWithFlanking : Annotation;
		String[] Out = new String[columnHeaders.length];
		for (int i = 0; i < columnHeaders.length; i++) {
			String Col = columnHeaders[i];
			Out[i] = (i < Fields.length) ? Fields[i] : "";
			if (MSGFDBFormat)
				Col = Col.toLowerCase();
			if (Col.equals(MSGFDBFormat ? "peptide" : "Annotation") && Peptide != null)
				Out[i] = Peptide;
			else if (Col.equals(MSGFDBFormat ? "protein" : "Protein") && ProteinName != null)
				Out[i] = ProteinName;
			else if (Col.equals(MSGFDBFormat ? "isnovel" : "IsNovel"))
				Out[i] = "" + IsNovel;
			else if (!MSGFDBFormat && Col.equals("RecordNumber"))
				Out[i] = "" + ProteinID;
			else if (!MSGFDBFormat && Col.equals("DBFilePos"))
				Out[i] = "" + TrieDBPos;
		}
		return Utils.JoinStringArray(Out, "\t");
	}

	/**
	 * Loads every row of an Inspect results file. A '#' line sets the header of the rows after it
	 * (rows before any header take the Inspect column order); blank lines are skipped.
	 */
	public static InspectAnnotation[] LoadInspectResultsFile(String FileName) {
		ArrayList<InspectAnnotation> Anns = new ArrayList<InspectAnnotation>();
		String[] Header = null;
		BufferedReader Buf = Utils.openBufferedReader(FileName);
		String Line = Utils.readNextLine(Buf, FileName);
		while (Line != null) {
			Line = Line.trim();
			if (Line.length() > 0) {
				if (Line.charAt(0) == '#')
					Header = Line.substring(1).split("\t");
				else
					Anns.add(new InspectAnnotation(Line, Header));
			}
			Line = Utils.readNextLine(Buf, FileName);
		}
		Utils.closeBufferedReader(Buf, FileName);
		return ArrayListToList(Anns);
	}

	/** The distinct unmodified peptides of an Inspect results file */
	public static String[] LoadPeptidesFile(String FileName) {
		InspectAnnotation[] Anns = LoadInspectResultsFile(FileName);
		HashSet<String> Peptides = new HashSet<String>();
		for (int i = 0; i < Anns.length; i++)
			Peptides.add(Utils.GetUnModded(Anns[i].Annotation));
		return Utils.ConvertHashSetToStringArray(Peptides);
	}

	/** The distinct unmodified peptides of one Inspect results file, or of every file in a directory */
	public static String[] LoadPeptidesDir(String FileOrDir) {
		String[] FileNames = null;
		if (Utils.IsFile(FileOrDir)) {
			FileNames = new String[1];
			FileNames[0] = FileOrDir;
		}
		else if (Utils.IsDir(FileOrDir))
			FileNames = Utils.ListDir(FileOrDir);
		HashSet<String> Peptides = new HashSet<String>();
		for (int i = 0; i < FileNames.length; i++) {
			String[] Peps = LoadPeptidesFile(FileNames[i]);
			for (int j = 0; j < Peps.length; j++)
				Peptides.add(Peps[j]);
		}
		return Utils.ConvertHashSetToStringArray(Peptides);
	}

	/**
	 * Loads an Inspect results file by protein. Key: protein name, value: {ArrayList of the
	 * distinct unmodified peptides in first-seen order, Integer count of rows}.
	 */
	public static Hashtable<String, Object[]> LoadIntoProteinHashtable(String FileName) {
		InspectAnnotation[] Anns = LoadInspectResultsFile(FileName);
		Hashtable<String, Object[]> Proteins = new Hashtable<String, Object[]>();
		for (int i = 0; i < Anns.length; i++) {
			Object[] Vals = Proteins.get(Anns[i].ProteinName);
			if (Vals == null) {
				Vals = new Object[] {new ArrayList<String>(), Integer.valueOf(0)};
				Proteins.put(Anns[i].ProteinName, Vals);
			}
			ArrayList<String> Peps = (ArrayList<String>) Vals[0];
			String Pep = Utils.GetUnModded(Anns[i].Annotation);
			if (!Peps.contains(Pep))
				Peps.add(Pep);
			Vals[1] = Integer.valueOf(((Integer) Vals[1]).intValue() + 1);
		}
		return Proteins;
	}

	/**
	 * Index of the first non-null entry with the same first scan number, annotation, charge and
	 * protein as Ann, whatever its spectrum file; -1 if there is none.
	 */
	public static int indexOfNoSpecFile(InspectAnnotation[] Anns, InspectAnnotation Ann) {
		for (int i = 0; i < Anns.length; i++) {
			if (Anns[i] != null && Anns[i].ScanNumber[0] == Ann.ScanNumber[0] && Anns[i].Charge == Ann.Charge
					&& Anns[i].Annotation.equals(Ann.Annotation) && Anns[i].ProteinName.equals(Ann.ProteinName))
				return i;
		}
		return -1;
	}

	public static InspectAnnotation[] ArrayListToList(ArrayList<InspectAnnotation> List) {
		return List.toArray(new InspectAnnotation[List.size()]);
	}
}
