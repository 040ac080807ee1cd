package trieUtils;

import basicUtils.Utils;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A protein (or genome) database in the .trie format: X.trie holds every sequence followed by '*',
 * and X.index has one line per sequence, '<position in X.trie>\t<name>'.  Peptides are searched
 * a batch at a time with a keyword trie of the batch, in one pass over the database.
 */
public class TrieDB
{
	private String TrieFileName;
	private String Database;	//The whole .trie file
	private ArrayList<Integer> TriePositions;	//Position of the first residue of each sequence
	private ArrayList<String> ProteinNames;	//The FASTA header of each sequence, without '>'
	
	/**
	 * Loads X.trie and its X.index.
	 */
	public TrieDB(String TrieFileName)
	{
		this.TrieFileName = TrieFileName;
		
		BufferedReader buf = Utils.openBufferedReader(TrieFileName);
		this.Database = Utils.readNextLine(buf, TrieFileName);
		if (this.Database == null) this.Database = "";
		Utils.closeBufferedReader(buf, TrieFileName);
		
		String IndexFileName = Utils.GetFileNameNoExtension(TrieFileName) + ".index";
		this.TriePositions = new ArrayList<Integer>();
		this.ProteinNames = new ArrayList<String>();
		buf = Utils.openBufferedReader(IndexFileName);
		String Line = Utils.readNextLine(buf, IndexFileName);
		while (Line != null)
		{
			int Tab = Line.indexOf('\t');
			if (Tab > 0)
			{
				this.TriePositions.add(Integer.parseInt(Line.substring(0, Tab)));
				this.ProteinNames.add(Line.substring(Tab + 1));
			}
			Line = Utils.readNextLine(buf, IndexFileName);
		}
		Utils.closeBufferedReader(buf, IndexFileName);
	}
	
	/**
	 * Writes trieFile and its .index from a FASTA file.  Sequence lines are joined, upper-cased,
	 * and white space and '*' are dropped.
	 */
	public static void prepDB(String fastaFile, String trieFile)
	{
		String indexFile = Utils.GetFileNameNoExtension(trieFile) + ".index";
		BufferedReader buf = Utils.openBufferedReader(fastaFile);
		FileWriter trie = Utils.openFileWriter(trieFile);
		FileWriter index = Utils.openFileWriter(indexFile);
		
		int pos = 0;
		boolean inSequence = false;
		String line = Utils.readNextLine(buf, fastaFile);
		while (line != null)
		{
			if (line.startsWith(">"))
			{
				if (inSequence)
				{
					Utils.writeLine(trie, trieFile, "*");
					pos++;
				}
				Utils.writeLine(index, indexFile, pos + "\t" + line.substring(1).trim() + "\n");
				inSequence = true;
			}
			else if (inSequence)
			{
				String seq = line.replaceAll("[\\s*]", "").toUpperCase();
				Utils.writeLine(trie, trieFile, seq);
				pos += seq.length();
			}
			line = Utils.readNextLine(buf, fastaFile);
		}
		if (inSequence) Utils.writeLine(trie, trieFile, "*");
		
		Utils.closeBufferedReader(buf, fastaFile);
		Utils.closeFileWriter(trie, trieFile);
		Utils.closeFileWriter(index, indexFile);
	}
	
	public String GetDBFileName()
	{
		return this.TrieFileName;
	}
	
	public String getTrieFileName()
	{
		return this.TrieFileName;
	}
	
	/** Position in the .trie file of the first residue of sequence ProteinID. */
	public int GetTriePos(int ProteinID)
	{
		return this.TriePositions.get(ProteinID).intValue();
	}
	
	/**
	 * The first sequence whose name's first word is Partial, else the first whose name contains
	 * it, else -1.
	 */
	public int getProteinIDFromPartial(String Partial)
	{
		for (int i = 0; i < this.ProteinNames.size(); i++)
			if (this.ProteinNames.get(i).split("\\s+")[0].equals(Partial)) return i;
		for (int i = 0; i < this.ProteinNames.size(); i++)
			if (this.ProteinNames.get(i).indexOf(Partial) >= 0) return i;
		return -1;
	}
	
	/** The sequence of ProteinID, or null for an invalid id. */
	public String getProteinSequence(int ProteinID)
	{
		if (ProteinID < 0 || ProteinID >= this.TriePositions.size()) return null;
		int Start = this.TriePositions.get(ProteinID).intValue();
		return this.Database.substring(Start, this.GetSequenceEnd(Start));
	}
	
	private int GetSequenceEnd(int Start)
	{
		int End = this.Database.indexOf('*', Start);
		return (End < 0) ? this.Database.length() : End;
	}
	
	/**
	 * Finds every exact occurrence of each peptide inside one sequence.  Each found peptide maps to
	 * its hits in database order, each Object[]{"P.PEPTIDE.N" ('-' at a sequence end), Integer
	 * sequence id, Integer residue offset in the sequence, String sequence name}.  Null entries and
	 * peptides not found get no key.
	 */
	public Hashtable<String, ArrayList<Object[]>> GetAllLocations(String[] Peptides)
	{
		Hashtable<String, ArrayList<Object[]>> Locations = new Hashtable<String, ArrayList<Object[]>>();
		
		//The distinct keywords of the batch and the letters they use
		ArrayList<String> Keywords = new ArrayList<String>();
		Hashtable<String, Integer> Seen = new Hashtable<String, Integer>();
		int[] Symbol = new int[Character.MAX_VALUE + 1];
		Arrays.fill(Symbol, -1);
		int AlphabetSize = 0, MaxStates = 1;
		for (int i = 0; i < Peptides.length; i++)
		{
			String Pep = Peptides[i];
			if (Pep == null || Pep.length() == 0 || Seen.containsKey(Pep)) continue;
			Seen.put(Pep, Keywords.size());
			Keywords.add(Pep);
			MaxStates += Pep.length();
			for (int j = 0; j < Pep.length(); j++)
				if (Symbol[Pep.charAt(j)] < 0) Symbol[Pep.charAt(j)] = AlphabetSize++;
		}
		if (Keywords.size() == 0) return Locations;
		
		//The keyword trie: Goto[state*AlphabetSize+symbol], 0 (the root) where there is no child
		int[] Goto = new int[MaxStates * AlphabetSize];
		int[] Term = new int[MaxStates];	//keyword ending at the state, or -1
		Arrays.fill(Term, -1);
		int StateCount = 1;
		for (int k = 0; k < Keywords.size(); k++)
		{
			String Pep = Keywords.get(k);
			int State = 0;
			for (int j = 0; j < Pep.length(); j++)
			{
				int Cell = State * AlphabetSize + Symbol[Pep.charAt(j)];
				if (Goto[Cell] == 0) Goto[Cell] = StateCount++;
				State = Goto[Cell];
			}
			Term[State] = k;
		}
		
		//Failure links, breadth first, turning Goto into a full automaton.  Output links point to
		//the nearest state on the failure chain where a keyword ends.
		int[] Fail = new int[StateCount];
		int[] Output = new int[StateCount];
		int[] Queue = new int[StateCount];
		Output[0] = -1;
		int Head = 0, Tail = 0;
		Queue[Tail++] = 0;
		while (Head < Tail)
		{
			int State = Queue[Head++];
			for (int a = 0; a < AlphabetSize; a++)
			{
				int Cell = State * AlphabetSize + a;
				int Child = Goto[Cell];
				int Next = (State == 0) ? 0 : Goto[Fail[State] * AlphabetSize + a];
				if (Child != 0)
				{
					Fail[Child] = Next;
					Output[Child] = (Term[Next] >= 0) ? Next : Output[Next];
					Queue[Tail++] = Child;
				}
				else Goto[Cell] = Next;
			}
		}
		
		//One pass over the database, sequence by sequence
		for (int id = 0; id < this.TriePositions.size(); id++)
		{
			int SeqStart = this.TriePositions.get(id).intValue();
			int SeqEnd = this.GetSequenceEnd(SeqStart);
			int State = 0;
			for (int i = SeqStart; i < SeqEnd; i++)
			{
				int a = Symbol[this.Database.charAt(i)];
				State = (a < 0) ? 0 : Goto[State * AlphabetSize + a];
				int Hit = (Term[State] >= 0) ? State : Output[State];
				while (Hit > 0)
				{
					String Pep = Keywords.get(Term[Hit]);
					int Start = i - Pep.length() + 1;
					char Before = (Start > SeqStart) ? this.Database.charAt(Start - 1) : '-';
					char After = (i + 1 < SeqEnd) ? this.Database.charAt(i + 1) : '-';
					Object[] Loc = new Object[4];
					Loc[0] = Before + "." + Pep + "." + After;
					Loc[1] = Integer.valueOf(id);
					Loc[2] = Integer.valueOf(Start - SeqStart);
					Loc[3] = this.ProteinNames.get(id);
					if (!Locations.containsKey(Pep)) Locations.put(Pep, new ArrayList<Object[]>());
					Locations.get(Pep).add(Loc);
					Hit = Output[Hit];
				}
			}
		}
		return Locations;
	}
}
