/*
 * Maps peptides from search result files onto genome coordinates and writes one tab-separated row
 * per genomic location. RunLocator first loads the best hit of each unmodified peptide with
 * LoadPeptides or LoadPeptides_msgfplus. In batches of 5000 it then searches every trie and MS2DB
 * database, turns each hit into a GenomicLocation whose attribute keys are the GenomicColumns
 * header strings, labels uniqueness over all databases and writes the rows. GenomicColumns also
 * holds static helpers to parse, compare, merge and print locations. The output writer is opened
 * by RunLocator and used by WriteLocations, so WriteLocations only works during a run.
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

import bellaVio.MS2DB;

import sixFrameUtils.SixFrameBuilder;

import trieUtils.TrieDB;

public class GenomicLocator
{
	/**
	 * main also accepts -d, which turns on Debug output, and -m, which reads MS-GF+ results and
	 * writes the GenomicHeader_msgfplus columns; neither takes a value. Several -t values may be
	 * given, and the constructor routes each one by its extension.
	 */
	public static final String UsageInfo = "obnoTix.GenomicLocator, version 2012.05.10\n"
			+"Converts Inspect results to genomic coordinate format (not GFF).  Each line is a location on the genome\n"
			+"Options:\n"
			+" -r [FILE] Inspect result file to analyize\n"
			+" -t [FILE] May be .trie or .ms2db and produced by SixFrameBuilder or BuildMS2DB\n"
			+" -w [FILE] File to write converted results\n";
	/**
	 * Field separator of a splice header in parseTrieHeader: field 1 is the sequence name and
	 * field 4 holds the strand followed by the exon ranges.
	 */
	private static final String MS2DB_INFO_DELIM = "@";
	/**
	 * String.split takes a regular expression, so the dollar sign is escaped; unescaped it would
	 * be the end-of-input anchor and nothing would be split.
	 */
	private static final String MS2DB_COORD_DELIM = "\\$";
	
	
	/**
	 * Column names double as the attribute keys of GenomicLocation, so renaming a string here
	 * changes both the file headers and every lookup in this file; the static methods parse,
	 * compare, merge and print locations through these keys.
	 */
	public static class GenomicColumns
	{
		public static String specFileHeader = "SpectrumFile";
		public static String scanNumHeader = "Scan#";
		public static String peptideHeader = "Annotation";
		public static String specFilePosHeader = "SpecFilePos";
		public static String mqScoreHeader = "MQScore"; 
		public static String fScoreHeader = "F-Score";
		public static String specProbHeader = "SpecProb";
		public static String proteinHeader = "Protein";
		public static String dbFileHeader = "DBFileName";
		public static String seqNameHeader = "SequenceName";
		public static String endHeader = "End";
		public static String startHeader = "Start";
		public static String strandHeader = "Strand";
		public static String splicedSeqHeader = "SplicedSequence";
		public static String splicesHeader = "Splices";
		public static String specCountHeader = "SpectrumCount";
		public static String isUniqueHeader = "IsUnique";
		public static String isNovelHeader = "IsNovel";
		public static String chargeHeader = "Charge";
		public static String locationCountHeader = "LocationCount";
		public static String localFDRHeader = "LocalFDR";
		public static String specEValueHeader = "SpecEValue";
		public static String qValueHeader = "QValue";
		
		/**
		 * RunLocator writes this after a '#', and WriteLocations trims and splits it on tabs to
		 * fix the order of output columns. The literal "p-value" column has no constant and is
		 * filled from Info[5] on the Inspect paths.
		 */
		public static String GenomicHeader = specFileHeader+"\t"+scanNumHeader+"\t"+peptideHeader+"\t"+specFilePosHeader
			+"\t"+mqScoreHeader+"\t"+fScoreHeader+"\t"+specProbHeader+"\tp-value\t"+proteinHeader+"\t"+dbFileHeader
			+"\t"+seqNameHeader+"\t"+startHeader+"\t"+endHeader+"\t"+strandHeader+"\t"+splicedSeqHeader
			+"\t"+splicesHeader+"\t"+specCountHeader+"\t"+isUniqueHeader+"\t"+isNovelHeader+"\t"+chargeHeader
			+"\t"+locationCountHeader+"\t"+localFDRHeader+"\n";
		
		/**
		 * Same layout with MS-GF+ scores: SpecEValue and QValue take the place of SpecFilePos,
		 * MQScore, F-Score, SpecProb and p-value.
		 */
		public static String GenomicHeader_msgfplus = specFileHeader+"\t"+scanNumHeader+"\t"+peptideHeader+"\t"+specEValueHeader+"\t"
			+qValueHeader+"\t"+proteinHeader+"\t"+dbFileHeader+"\t"+seqNameHeader+"\t"+startHeader+"\t"+endHeader
			+"\t"+strandHeader+"\t"+splicedSeqHeader+"\t"+splicesHeader+"\t"+specCountHeader+"\t"+isUniqueHeader
			+"\t"+isNovelHeader+"\t"+chargeHeader+"\t"+locationCountHeader+"\t"+localFDRHeader+"\n";
				
		/**
		 * Builds a location from one data row by pairing its fields with headers by position, so
		 * the file's column order need not match GenomicHeader. Returns null, after printing both
		 * counts to stderr, when the row has fewer fields than headers.
		 */
		public static GenomicLocation LoadFromString(String[] headers, String Line)
		{
			GenomicLocation Ret = new GenomicLocation();
			// String.split drops trailing empty strings, so a row whose last columns are blank
			// yields fewer fields and is rejected below.
			String[] Bits = Line.split("\t");
			if (Bits.length<headers.length) {
				System.err.println("ERROR: Improper number of elements in location line: "+Line);
				System.err.println("FOUND: "+Bits.length+", NEED: "+headers.length);
				return null;
			}
			for (int i=0; i<Bits.length; i++) {
				Ret.setAttribute(headers[i], Bits[i]);
			}
			return Ret;
		}
		
		
		/**
		 * Pairs fields with header by position like LoadFromString but does no count check, and it
		 * stops at header.length, so extra fields are ignored.
		 */
		public static GenomicLocation LoadFromOldFmtString(String[] header, String Line)
		{
			GenomicLocation Ret = new GenomicLocation();
			String[] Bits = Line.split("\t");
			for (int i=0; i<header.length; i++) {
				Ret.setAttribute(header[i], Bits[i]);
			}
			return Ret;
		}
		
		
		/**
		 * Turns one GFF line into a location that carries only feature data. The protein comes
		 * from the ID attribute, or from Name when there is no ID; keys are matched without regard
		 * to case and double quotes are removed. Example: attributes name="g1";ID=x give protein
		 * x, because ID is searched across all pairs first. Spectrum fields stay unset, the
		 * spliced fields are empty and SpectrumCount is -1.
		 */
		public static GenomicLocation LoadFromGFFLine(String Line, String DBFile)
		{
			GenomicLocation Ret = new GenomicLocation();
			
			String[] B2, B3, Bits;
			
			Bits = Line.split("\t");
			B2 = Bits[GFFFile.GFFColumns.Attributes].split(";");
			// The empty string marks that no ID was found, so the Name pass below can test for
			// length zero.
			Ret.setAttribute(proteinHeader, "");
			for (int j=0; j<B2.length; j++) {
				B3 = B2[j].split("=");
				if (B3[0].toLowerCase().compareTo("id")==0) {
					Ret.setAttribute(proteinHeader, B3[1].replaceAll("\"",""));
					break;
				}
			}
			if (Ret.getAttribute(proteinHeader).length()==0) {
				for (int j=0; j<B2.length; j++) {
					B3 = B2[j].split("=");
					if (B3[0].toLowerCase().compareTo("name")==0) {
						Ret.setAttribute(proteinHeader, B3[1].replaceAll("\"",""));
						break;
					}
				}
			}
			if (Ret.getAttribute(proteinHeader)==null) {
				System.out.println("ERROR: Unable to parse gene name from "+Line);
				Utils.WaitForEnter();
			}
			Ret.setAttribute(dbFileHeader, DBFile);
			// Sequence names are lower-cased here; IsSameLocation and GetDistance compare them
			// without regard to case anyway.
			Ret.setAttribute(seqNameHeader, Bits[GFFFile.GFFColumns.SequenceName].toLowerCase());
			Ret.setAttribute(startHeader, Bits[GFFFile.GFFColumns.Start]);
			Ret.setAttribute(endHeader, Bits[GFFFile.GFFColumns.End]);
			Ret.setAttribute(strandHeader, GFFFile.ParseStrand(Bits[GFFFile.GFFColumns.Strand])+"");
			Ret.setAttribute(splicedSeqHeader, "");
			Ret.setAttribute(splicesHeader, "");
			Ret.setAttribute(specCountHeader, "-1");
			
			return Ret;
		}
		
		
		/**
		 * Renders one location as GFF text. Utils.GetSpliceInfo splits the location into segments;
		 * each segment becomes a CDSpart line, and an intron line goes between each pair of
		 * consecutive segments, so n segments give 2n-1 lines. When Header is not null it is
		 * appended to every line as Parent.
		 */
		public static String toGFFFileLine(GenomicLocation loc, String Header)
		{
			int[][] SplicedInfo = Utils.GetSpliceInfo(loc.getAttribute(splicesHeader), loc.getAttribute_int(strandHeader), loc.getAttribute_int(startHeader), loc.getAttribute_int(endHeader));
			int NumLocations = loc.getAttribute_int(locationCountHeader);
			double LocalFDR = loc.getAttribute_double(localFDRHeader);
			String Ret = "";
			
			for (int i=0; i<SplicedInfo.length; i++) {
				Ret+=loc.getAttribute(seqNameHeader)+"\t";   //SequenceName
				Ret+="Proteogenomics\t";                     //Source
				Ret+="CDSpart\t";                            //Feature
				// The segment start is printed one higher than stored and the segment end as
				// stored.
				Ret+=(SplicedInfo[i][0]+1)+"\t";             //Location
				Ret+=(SplicedInfo[i][1])+"\t";               //Location
				// Confidence is spread over all locations: 1/LocationCount times (1-LocalFDR).
				// With 4 locations and LocalFDR 0.2 this is 0.25*0.8=0.2. A LocationCount of 0
				// makes the double division give Infinity instead of throwing.
				Ret+=(1.0/NumLocations*(1-LocalFDR))+"\t";    //Score
				
				// Only the strand text "1" counts as forward; any other value writes '-'.
				if (loc.getAttribute(strandHeader).equals("1")) { Ret+="+\t"; }
				else { Ret+="-\t"; }
				
				// Frame compares the segment's position modulo 3 with the segment's third value
				// from GetSpliceInfo. The forward strand tests start, then start+1: start 10 with
				// third value 2 gives 10%3=1 (no), then 11%3=2 (yes), so frame 1. The reverse
				// strand tests end-1 and end-2 the same way, and anything else falls to 2.
				if (loc.getAttribute(strandHeader).equals("1")) {
					if ((SplicedInfo[i][0]%3)==SplicedInfo[i][2]) { Ret+="0\t"; }
					else if (((SplicedInfo[i][0]+1)%3)==SplicedInfo[i][2]) { Ret+="1\t"; }
					else { Ret+="2\t"; }                       //Frame
				} else {
					if (((SplicedInfo[i][1]-1)%3)==SplicedInfo[i][2]) { Ret+="0\t"; }
					else if (((SplicedInfo[i][1]-2)%3)==SplicedInfo[i][2]) { Ret+="1\t"; }
					else { Ret+="2\t"; }                       //Frame
				}
				
				Ret+="Name="+loc.getAttribute(peptideHeader);
				Ret+=";Locations="+loc.getAttribute_int(locationCountHeader);
				Ret+=";SpliceSegment="+i;
				Ret+=";IsNovel="+loc.getAttribute_boolean(isNovelHeader);
				if (Header!=null) {
					Ret+=";Parent="+Header;
				}
				Ret+="\n";
				
				// Intron lines come only between segments, never after the last. On the forward
				// strand the intron runs from this segment's end+1 to the next segment's start. On
				// the reverse strand the next segment is read as lying lower on the genome, so the
				// intron runs from its end+1 to this segment's start.
				if (SplicedInfo.length>1 && i<(SplicedInfo.length-1)) {
					Ret+=loc.getAttribute(seqNameHeader)+"\t";   //SequenceName
					Ret+="Proteogenomics\t";                     //Source
					Ret+="intron\t";                             //Feature
					
					if (loc.getAttribute(strandHeader).equals("1")) {
						Ret+=(SplicedInfo[i][1]+1)+"\t";                //Location
						Ret+=(SplicedInfo[i+1][0])+"\t";               //Location
					} else {
						Ret+=(SplicedInfo[i+1][1]+1)+"\t";                //Location
						Ret+=(SplicedInfo[i][0])+"\t";               //Location
					}
					Ret+=".\t";                  //Score
					if (loc.getAttribute(strandHeader).equals("1")) { Ret+="+\t"; }
					else { Ret+="-\t"; }
					Ret+=".\t";                    //Frame
					Ret+="Name="+loc.getAttribute(peptideHeader);
					Ret+=";Locations="+loc.getAttribute_int(locationCountHeader);
					Ret+=";IsNovel="+loc.getAttribute_boolean(isNovelHeader);
					if (Header!=null) {
						Ret+=";Parent="+Header;
					}
					Ret+="\n";
				}
			}
			
			return Ret;
		}
		
		
		/**
		 * Two locations are the same when sequence name, start, end, strand, spliced sequence and
		 * splices all match as text, case ignored; spectrum file, scan and scores play no part.
		 * Numbers are compared as strings, so "07" and "7" differ.
		 */
		public static boolean IsSameLocation(GenomicLocation Loc1, GenomicLocation Loc2)
		{
			if (!Loc1.getAttribute(seqNameHeader).equalsIgnoreCase(Loc2.getAttribute(seqNameHeader))) { return false; }
			if (!Loc1.getAttribute(startHeader).equalsIgnoreCase(Loc2.getAttribute(startHeader))) { return false; }
			if (!Loc1.getAttribute(endHeader).equalsIgnoreCase(Loc2.getAttribute(endHeader))) { return false; }
			if (!Loc1.getAttribute(strandHeader).equalsIgnoreCase(Loc2.getAttribute(strandHeader))) { return false; }
			if (!Loc1.getAttribute(splicedSeqHeader).equalsIgnoreCase(Loc2.getAttribute(splicedSeqHeader))) { return false; }
			if (!Loc1.getAttribute(splicesHeader).equalsIgnoreCase(Loc2.getAttribute(splicesHeader))) { return false; }
			
			return true;
		}
		
		
		/**
		 * Reads a file in the layout WriteLocations produces. Each '#' line replaces the column
		 * header used for the rows after it, blank lines are skipped, and rows that LoadFromString
		 * rejects are dropped. Any read or close failure prints the stack trace and returns null,
		 * so callers never get a partial list.
		 */
		public static ArrayList<GenomicLocation> LoadFromFile(String FileName, boolean msgfplusMode)
		{
			BufferedReader Reader = null;
			String Line = null;
			
			try {
				Reader = new BufferedReader(new FileReader(FileName));
				Line = Reader.readLine();
			} catch (IOException E) {
				E.printStackTrace();
				return null;
			}
			
			ArrayList<GenomicLocation> Ret = new ArrayList<GenomicLocation>();
			GenomicLocation Loc;
			String[] header = null;
			
			while(Line!=null) {
				// Trimming first lets an indented '#' line still count as a header.
				Line = Line.trim();
				if (Line.length()==0 || Line.charAt(0)=='#') {
					if (Line.length()>0 && Line.charAt(0)=='#') {
						header = Line.substring(1).split("\t");
					}
					
					try {
						Line = Reader.readLine();
					} catch (IOException E) {
						E.printStackTrace();
						return null;
					}
					continue;
				}
				
				
				Loc = LoadFromString(header, Line);
				if (Loc!=null) { Ret.add(Loc); }
				
				try {
					Line = Reader.readLine();
				} catch (IOException E) {
					E.printStackTrace();
					return null;
				}
			}
			
			try {
				Reader.close();
			} catch (IOException E) {
				E.printStackTrace();
				return null;
			}
			
			return Ret;
		}
		
		
		/**
		 * Joins the values of headers, in order, with delim between them and none after;
		 * WriteLocations adds the newline.
		 */
		public static String toString(String[] headers, GenomicLocation Loc, String delim)
		{
			
			String Ret = "";
			
			for (int i=0; i<headers.length; i++) {
				Ret+=Loc.getAttribute(headers[i]);
				if (i<headers.length-1) { Ret+=delim; }
			}
			
			return Ret;
		}
		
		
		/**
		 * Despite its name this changes CurrList. The first entry at the same location as NewLoc
		 * is replaced in place by MergeLocations(NewLoc, entry), which sums the spectrum counts,
		 * and its index is returned. When nothing matches it returns -1, leaves the list untouched
		 * and does not add NewLoc.
		 */
		public static int indexOf(ArrayList<GenomicLocation> CurrList, GenomicLocation NewLoc)
		{
			GenomicLocation CurrLoc, MergedLoc;
			
			for (int i=0; i<CurrList.size(); i++) {
				CurrLoc = CurrList.get(i);
				if (IsSameLocation(NewLoc, CurrLoc)) {
					MergedLoc = MergeLocations(NewLoc, CurrLoc);
					CurrList.remove(i);
					CurrList.add(i, MergedLoc);
					return i;
				}
				
			}
			
			return -1;
		}
		
		
		/**
		 * Keeps CurrList in compare order, which it assumes already holds. NewLoc goes in before
		 * the first entry it sorts below, is merged into an entry at the same location, or is
		 * appended at the end. Example: with starts 10 and 30 on one strand, a new start of 20
		 * lands at index 1. The list is changed in place and also returned.
		 */
		public static ArrayList<GenomicLocation> InsertInOrder(ArrayList<GenomicLocation> CurrList, GenomicLocation NewLoc)
		{
			GenomicLocation CurrLoc, MergedLoc;
			
			for (int i=0; i<CurrList.size(); i++) {
				CurrLoc = CurrList.get(i);
				// compare returns 0 only when IsSameLocation holds, so entries that are neither
				// larger nor the same are passed over.
				if (compare(NewLoc,CurrLoc) < 0) {
					CurrList.add(i,NewLoc);
					return CurrList;
				}
				if (IsSameLocation(NewLoc,CurrLoc)) {
					MergedLoc = MergeLocations(NewLoc,CurrLoc);
					CurrList.remove(i);
					CurrList.add(i,MergedLoc);
					return CurrList;
				}
				
			}
			
			CurrList.add(NewLoc);
			
			return CurrList;
		}
		
		
		/**
		 * Combines two records of one location into a new object and leaves both inputs unchanged.
		 * SpectrumCount is the sum of the two, and every other column comes as a whole from one
		 * input. Example: newLoc with QValue 0.01 and count 3 against currLoc with QValue 0.02 and
		 * count 2 gives count 5, with all other fields from newLoc.
		 */
		public static GenomicLocation MergeLocations(GenomicLocation newLoc, GenomicLocation currLoc)
		{
			GenomicLocation MergedLoc = new GenomicLocation();
			
			// save the spec counts to add later, defaulting to 1
			// in case a location is missing the column.
			int SpecCount1 = 1, SpecCount2 = 1;
			// Integer.parseInt throws NumberFormatException on a non-numeric count. A GFF-loaded
			// location carries -1 here, so merging two of them gives -2.
			if (newLoc.containsKey(specCountHeader)) { SpecCount1 = Integer.parseInt(newLoc.getAttribute(specCountHeader));}
			else { System.out.println("WARNING: No spectral counts available for some guys!");}
			if (currLoc.containsKey(specCountHeader)) {  SpecCount2 = Integer.parseInt(currLoc.getAttribute(specCountHeader)); }
			else {  System.out.println("WARNING: No spectral counts available for some guys!");  }
			MergedLoc.setAttribute(specCountHeader, (SpecCount1+SpecCount2)+"");
			
			// copy the non-count data from the loc with the better q value
			if (newLoc.containsKey(qValueHeader) && currLoc.containsKey(qValueHeader))
			{
				// Both QValues must parse as doubles, or NumberFormatException is thrown.
				double FDR1 = Double.parseDouble(newLoc.getAttribute(qValueHeader)), FDR2 = Double.parseDouble(currLoc.getAttribute(qValueHeader));
				// All other columns come from the location with the lower QValue. On a tie,
				// newLoc wins. Optional score columns are copied only when present.
				if (FDR1 <= FDR2)
				{
					MergedLoc.setAttribute(specFileHeader, newLoc.getAttribute(specFileHeader));
					MergedLoc.setAttribute(scanNumHeader, newLoc.getAttribute(scanNumHeader));
					MergedLoc.setAttribute(peptideHeader, newLoc.getAttribute(peptideHeader));
					if (newLoc.containsKey(specFilePosHeader)) { MergedLoc.setAttribute(specFilePosHeader, newLoc.getAttribute(specFilePosHeader)); }
					if (newLoc.containsKey(mqScoreHeader)) { MergedLoc.setAttribute(mqScoreHeader, newLoc.getAttribute(mqScoreHeader)); }
					if (newLoc.containsKey(fScoreHeader)) { MergedLoc.setAttribute(fScoreHeader, newLoc.getAttribute(fScoreHeader));}
					
					if (newLoc.containsKey(specProbHeader)) { MergedLoc.setAttribute(specProbHeader, newLoc.getAttribute(specProbHeader));}
					if (newLoc.containsKey("p-value")) { MergedLoc.setAttribute("p-value", newLoc.getAttribute("p-value"));}
					MergedLoc.setAttribute(qValueHeader, newLoc.getAttribute(qValueHeader));
					MergedLoc.setAttribute(specFileHeader, newLoc.getAttribute(specFileHeader));
					if (newLoc.containsKey(specEValueHeader)) { MergedLoc.setAttribute(specEValueHeader, newLoc.getAttribute(specEValueHeader)); }
					MergedLoc.setAttribute(proteinHeader, newLoc.getAttribute(proteinHeader));
					MergedLoc.setAttribute(dbFileHeader, newLoc.getAttribute(dbFileHeader));
					MergedLoc.setAttribute(seqNameHeader, newLoc.getAttribute(seqNameHeader));
					MergedLoc.setAttribute(startHeader, newLoc.getAttribute(startHeader));
					MergedLoc.setAttribute(endHeader, newLoc.getAttribute(endHeader));
					MergedLoc.setAttribute(strandHeader, newLoc.getAttribute(strandHeader));
					MergedLoc.setAttribute(splicedSeqHeader, newLoc.getAttribute(splicedSeqHeader));
					MergedLoc.setAttribute(splicesHeader, newLoc.getAttribute(splicesHeader));
					MergedLoc.setAttribute(isUniqueHeader, newLoc.getAttribute(isUniqueHeader));
					MergedLoc.setAttribute(isNovelHeader, newLoc.getAttribute(isNovelHeader));
					MergedLoc.setAttribute(chargeHeader, newLoc.getAttribute(chargeHeader));
					MergedLoc.setAttribute(locationCountHeader, newLoc.getAttribute(locationCountHeader));
					MergedLoc.setAttribute(localFDRHeader, newLoc.getAttribute(localFDRHeader));
					
				}
				else
				{
					MergedLoc.setAttribute(specFileHeader, currLoc.getAttribute(specFileHeader));
					MergedLoc.setAttribute(scanNumHeader, currLoc.getAttribute(scanNumHeader));
					MergedLoc.setAttribute(peptideHeader, currLoc.getAttribute(peptideHeader));
					if (currLoc.containsKey(specFilePosHeader)) { MergedLoc.setAttribute(specFilePosHeader, currLoc.getAttribute(specFilePosHeader)); }
					if (currLoc.containsKey(mqScoreHeader)) { MergedLoc.setAttribute(mqScoreHeader, currLoc.getAttribute(mqScoreHeader)); }
					if (currLoc.containsKey(fScoreHeader)) { MergedLoc.setAttribute(fScoreHeader, currLoc.getAttribute(fScoreHeader));}
					
					if (currLoc.containsKey(specProbHeader)) { MergedLoc.setAttribute(specProbHeader, currLoc.getAttribute(specProbHeader));}
					if (currLoc.containsKey("p-value")) { MergedLoc.setAttribute("p-value", currLoc.getAttribute("p-value"));}
					MergedLoc.setAttribute(qValueHeader, currLoc.getAttribute(qValueHeader));
					MergedLoc.setAttribute(specFileHeader, currLoc.getAttribute(specFileHeader));
					if (currLoc.containsKey(specEValueHeader)) { MergedLoc.setAttribute(specEValueHeader, currLoc.getAttribute(specEValueHeader)); }
					MergedLoc.setAttribute(proteinHeader, currLoc.getAttribute(proteinHeader));
					MergedLoc.setAttribute(dbFileHeader, currLoc.getAttribute(dbFileHeader));
					MergedLoc.setAttribute(seqNameHeader, currLoc.getAttribute(seqNameHeader));
					MergedLoc.setAttribute(startHeader, currLoc.getAttribute(startHeader));
					MergedLoc.setAttribute(endHeader, currLoc.getAttribute(endHeader));
					MergedLoc.setAttribute(strandHeader, currLoc.getAttribute(strandHeader));
					MergedLoc.setAttribute(splicedSeqHeader, currLoc.getAttribute(splicedSeqHeader));
					MergedLoc.setAttribute(splicesHeader, currLoc.getAttribute(splicesHeader));
					MergedLoc.setAttribute(isUniqueHeader, currLoc.getAttribute(isUniqueHeader));
					MergedLoc.setAttribute(isNovelHeader, currLoc.getAttribute(isNovelHeader));
					MergedLoc.setAttribute(chargeHeader, currLoc.getAttribute(chargeHeader));
					MergedLoc.setAttribute(locationCountHeader, currLoc.getAttribute(locationCountHeader));
					MergedLoc.setAttribute(localFDRHeader, currLoc.getAttribute(localFDRHeader));
				}
			}
			else
			{
				//in case hashtable is missing the right columns, use newLoc; specs have already been counted.
				MergedLoc.setAttribute(specFileHeader, newLoc.getAttribute(specFileHeader));
				MergedLoc.setAttribute(scanNumHeader, newLoc.getAttribute(scanNumHeader));
				MergedLoc.setAttribute(peptideHeader, newLoc.getAttribute(peptideHeader));
				if (newLoc.containsKey(specFilePosHeader)) { MergedLoc.setAttribute(specFilePosHeader, newLoc.getAttribute(specFilePosHeader)); }
				if (newLoc.containsKey(mqScoreHeader)) { MergedLoc.setAttribute(mqScoreHeader, newLoc.getAttribute(mqScoreHeader)); }
				if (newLoc.containsKey(fScoreHeader)) { MergedLoc.setAttribute(fScoreHeader, newLoc.getAttribute(fScoreHeader));}
				
				if (newLoc.containsKey(specProbHeader)) { MergedLoc.setAttribute(specProbHeader, newLoc.getAttribute(specProbHeader));}
				if (newLoc.containsKey("p-value")) { MergedLoc.setAttribute("p-value", newLoc.getAttribute("p-value"));}
				if (newLoc.containsKey(qValueHeader)) { MergedLoc.setAttribute(qValueHeader, newLoc.getAttribute(qValueHeader)); }
				MergedLoc.setAttribute(specFileHeader, newLoc.getAttribute(specFileHeader));
				if (newLoc.containsKey(specEValueHeader)) { MergedLoc.setAttribute(specEValueHeader, newLoc.getAttribute(specEValueHeader)); }
				MergedLoc.setAttribute(proteinHeader, newLoc.getAttribute(proteinHeader));
				MergedLoc.setAttribute(dbFileHeader, newLoc.getAttribute(dbFileHeader));
				MergedLoc.setAttribute(seqNameHeader, newLoc.getAttribute(seqNameHeader));
				MergedLoc.setAttribute(startHeader, newLoc.getAttribute(startHeader));
				MergedLoc.setAttribute(endHeader, newLoc.getAttribute(endHeader));
				MergedLoc.setAttribute(strandHeader, newLoc.getAttribute(strandHeader));
				MergedLoc.setAttribute(splicedSeqHeader, newLoc.getAttribute(splicedSeqHeader));
				MergedLoc.setAttribute(splicesHeader, newLoc.getAttribute(splicesHeader));
				MergedLoc.setAttribute(isUniqueHeader, newLoc.getAttribute(isUniqueHeader));
				MergedLoc.setAttribute(isNovelHeader, newLoc.getAttribute(isNovelHeader));
				MergedLoc.setAttribute(chargeHeader, newLoc.getAttribute(chargeHeader));
				MergedLoc.setAttribute(locationCountHeader, newLoc.getAttribute(locationCountHeader));
				MergedLoc.setAttribute(localFDRHeader, newLoc.getAttribute(localFDRHeader));
			}
			
			return MergedLoc;
		}
		
		
		/**
		 * Orders by strand, then start, end, spliced sequence and splices, using numeric compares
		 * for the first three. The sequence name, without regard to case, only breaks a tie on all
		 * of these.
		 */
		public static int compare(GenomicLocation L1, GenomicLocation L2)
		{
			//assumes that you are comparing equivalent columns so that
			//0 means 'equal'
			//-1 means loc 1 comes first
			//1 means loc 2 comes first
			if (IsSameLocation(L1, L2)) { return 0; }
			
			//check the strand
			int Str1 = Integer.parseInt(L1.getAttribute(strandHeader));
			int Str2 = Integer.parseInt(L2.getAttribute(strandHeader));
			// A lower strand number sorts first. Strand, start and end must parse as integers, or
			// NumberFormatException is thrown.
			if (Str1 < Str2) { return -1; }
			if (Str1 > Str2) { return 1; }
			
			//ahh, same strand
			int S1 = Integer.parseInt(L1.getAttribute(startHeader));
			int S2 = Integer.parseInt(L2.getAttribute(startHeader));
			if (S1<S2) { return -1; }
			if (S1>S2) { return 1; }
			
			//start exactly the same, huh?
			int E1 = Integer.parseInt(L1.getAttribute(endHeader));
			int E2 = Integer.parseInt(L2.getAttribute(endHeader));
			if (E1<E2) { return -1; }
			if (E1>E2) { return 1; }
			
			//end exactly the same, hmmm....
			String Splices1 = L1.getAttribute(splicedSeqHeader);
			String Splices2 = L2.getAttribute(splicedSeqHeader);
			// These text compares are case-sensitive while IsSameLocation ignores case; values
			// that differ only in case never get this far, because they already returned 0 at the
			// top.
			if (Splices1.compareTo(Splices2)<0) { return -1; }
			if (Splices1.compareTo(Splices2)>0) { return 1; }
			
			//must be the same spliced sequence, which implies the same
			//start pos or end pos, which doesn't make sense... but it is possible
			Splices1 = L1.getAttribute(splicesHeader);
			Splices2 = L2.getAttribute(splicesHeader);
			if (Splices1.compareTo(Splices2)<0) { return -1; }
			if (Splices1.compareTo(Splices2)>0) { return 1; }
			
			String Seq1 = L1.getAttribute(seqNameHeader);
			String Seq2 = L2.getAttribute(seqNameHeader);
			if (Seq1.compareToIgnoreCase(Seq2)<0) { return -1; }
			if (Seq1.compareToIgnoreCase(Seq2)>0) { return 1; }
			
			// Reachable only when every field ties in value but not as text, such as a start of
			// "07" against "7", because IsSameLocation compares strings; the process then exits
			// with status 5.
			System.err.println("WHY ARE THESE NOT THE SAME!!!!");
			System.exit(5);
			
			return 0;
		}
		
		
		/**
		 * Gives the gap in bases between two locations on one sequence and strand. It returns -1
		 * when the strand numbers or sequence names (case ignored) differ, 0 when Utils.HasOverlap
		 * reports an overlap, and otherwise the distance from the end of the lower location to the
		 * start of the higher one. Example: 100-200 and 250-300 give 250-200=50 in either argument
		 * order.
		 */
		public static int GetDistance(GenomicLocation L1, GenomicLocation L2)
		{
			boolean Debug = false;
			//returns -1 if the two are on different chrs or strands
			//0 if they overlap
			
			String Seq1 = L1.getAttribute(seqNameHeader);
			int Strand1 = Integer.parseInt(L1.getAttribute(strandHeader));
			String Seq2 = L2.getAttribute(seqNameHeader);
			int Strand2 = Integer.parseInt(L2.getAttribute(strandHeader));
			
			if (Strand1 != Strand2) {
				if (Debug) { System.out.println("Strand: "+Strand1+"!="+Strand2); }
				return -1;
			}
			
			if (!Seq1.equalsIgnoreCase(Seq2)) {
				if (Debug) { System.out.println("Seq: "+Seq1+"!="+Seq2); }
				return -1;
			}
			
			int S1 = Integer.parseInt(L1.getAttribute(startHeader));
			int E1 = Integer.parseInt(L1.getAttribute(endHeader));
			int S2 = Integer.parseInt(L2.getAttribute(startHeader));
			int E2 = Integer.parseInt(L2.getAttribute(endHeader));
			
			if (Utils.HasOverlap(S1, E1, S2, E2)) { return 0; }
			
			// When S2 equals E1 and HasOverlap reports no overlap, the result is also 0, so 0
			// alone does not tell an overlap from adjacency.
			if (S2 >= E1) {
				if (Debug) { System.out.println("Greater: "+S2+">="+E1); }
				return (S2-E1);
			}
			if (S1 >= E2) {
				if (Debug) { System.out.println("Less: "+S1+">="+E2); }
				return (S1-E2);
			}
			
			// Reached only if HasOverlap reports no overlap yet neither ordering holds; both
			// locations go to stderr and the process exits with status 0.
			System.err.println("WHAT DID WE NOT CONSIDER IN DISTANCE?");
			System.err.println(L1.toString(L1.getHeader(), "\t"));
			System.err.println(L2.toString(L2.getHeader(), "\t"));
			System.exit(0);
			
			return -1;
		}
		
		
		/**
		 * Same as GetDistance without the strand test, so locations on opposite strands of one
		 * sequence still get a distance.
		 */
		public static int GetDistanceNoStrand(GenomicLocation L1, GenomicLocation L2)
		{
			boolean Debug = false;
			//returns -1 if the two are on different chrs
			//0 if they overlap
			
			String Seq1 = L1.getAttribute(seqNameHeader);
			String Seq2 = L2.getAttribute(seqNameHeader);
			
			if (!Seq1.equalsIgnoreCase(Seq2)) {
				if (Debug) { System.out.println("Seq: "+Seq1+"!="+Seq2); }
				return -1;
			}
			
			int S1 = Integer.parseInt(L1.getAttribute(startHeader));
			int E1 = Integer.parseInt(L1.getAttribute(endHeader));
			int S2 = Integer.parseInt(L2.getAttribute(startHeader));
			int E2 = Integer.parseInt(L2.getAttribute(endHeader));
			
			if (Utils.HasOverlap(S1, E1, S2, E2)) { return 0; }
			
			if (S2 >= E1) {
				if (Debug) { System.out.println("Greater: "+S2+">="+E1); }
				return (S2-E1);
			}
			if (S1 >= E2) {
				if (Debug) { System.out.println("Less: "+S1+">="+E2); }
				return (S1-E2);
			}
			
			System.err.println("WHAT DID WE NOT CONSIDER IN DISTANCE?");
			System.err.println(L1.toString(L1.getHeader(), "\t"));
			System.err.println(L2.toString(L2.getHeader(), "\t"));
			System.exit(0);
			
			return -1;
		}
		
		
		/**
		 * Collects the distinct peptides, with flanking residues removed by
		 * Utils.RemoveFlankingAAs, from one location file or from every file Utils.ListDir returns
		 * for a directory. Files are read as in LoadFromFile. The returned array is in HashSet
		 * order. A path that is neither a file nor a directory raises warning 1 and returns null.
		 */
		public static String[] LoadAllPeptides(String inputDir)
		{
			String[] inputFiles = null;
			if (Utils.IsFile(inputDir)) {
				inputFiles = new String[1];
				inputFiles[0] = inputDir;
			}
			else if (Utils.IsDir(inputDir)) { inputFiles = Utils.ListDir(inputDir); }
			else {
				ErrorThrower.ThrowWarning(1, inputDir);
				return null;
			}
			
			HashSet peptides = new HashSet();
			
			for (int f=0; f<inputFiles.length; f++) {
				BufferedReader Reader = Utils.openBufferedReader(inputFiles[f]);
				String Line = Utils.readNextLine(Reader, inputFiles[f]);
				// Reset for each file, so every file needs its own '#' header line before its
				// first row.
				String[] header = null;
				while (Line!=null) {
					Line = Line.trim();
					if (Line.length()==0 || Line.charAt(0)=='#') {
						
						if (Line.length()>0 && Line.charAt(0)=='#') { header = Line.substring(1).split("\t"); }
						
						Line = Utils.readNextLine(Reader, inputFiles[f]);
						continue;
					}
					
					GenomicLocation Loc = GenomicLocator.GenomicColumns.LoadFromString(header, Line);
					// Lines that LoadFromString cannot parse come back null and are skipped.
					if (Loc!=null) {
						String pep = Utils.RemoveFlankingAAs(Loc.getAttribute(peptideHeader));
						peptides.add(pep);
					}
					
					Line = Utils.readNextLine(Reader, inputFiles[f]);
				}
				Utils.closeBufferedReader(Reader, inputFiles[f]);
			}
			
			return Utils.ConvertHashSetToStringArray(peptides);
		}
		
		
	}  // end Genomic Columns class
	
	
	/**
	 * Filled once by the constructor according to file extension; GetAllLocations searches every
	 * trie before any MS2DB.
	 */
	private TrieDB[] TrieFiles = null;
	private MS2DB[] MS2DBFiles = null;
	/**
	 * Result files read by LoadPeptides or LoadPeptides_msgfplus.
	 */
	private String[] InputFiles = null;
	private String OutputFile = null;
	/**
	 * Opened and closed by RunLocator and written by WriteLocations in between; it is null before
	 * RunLocator runs.
	 */
	private FileWriter OutputFileWriter = null;
	/**
	 * Set by main for -d; prints each loaded peptide and waits for Enter after loading.
	 */
	public boolean Debug = false;
	
	/**
	 * A directory given as InputFile expands to every entry File.list returns, each prefixed with
	 * the directory path and printed; otherwise the single path is used. DBs are routed in two
	 * passes, first counting to size the arrays, then opening each file as a TrieDB or MS2DB. The
	 * extension test is a substring match tried for "trie" first, so "a.trie" becomes a trie,
	 * "a.ms2db" an MS2DB, and anything else is skipped with a warning.
	 */
	public GenomicLocator(String InputFile, String[] DBs, String OutputFile)
	{
		File Test = new File(InputFile);
		InputFiles = null;
		if (Test.isDirectory()) {
			String[] Names = Test.list();
			InputFiles = new String[Names.length];
			for (int i=0; i<Names.length; i++) {
				InputFiles[i] = InputFile+File.separator+Names[i];
				System.out.println(InputFiles[i]);
			}
		} else { InputFiles = new String[1]; InputFiles[0] = InputFile; }
		this.OutputFile = OutputFile;
		
		int MS2DBCount = 0, TrieCount = 0;
		for (int i=0; i<DBs.length; i++) {
			String Ext = Utils.GetFileExtension(DBs[i]);
			if (Ext.indexOf("trie")>=0) { TrieCount++; }
			else if (Ext.indexOf("ms2db")>=0) { MS2DBCount++; }
			else { System.out.println("WARNING: DB "+DBs[i]+" is not a valid format, we skip it!"); }
		}
		TrieFiles = new TrieDB[TrieCount];
		MS2DBFiles = new MS2DB[MS2DBCount];
		
		TrieCount = 0; MS2DBCount = 0;
		for (int i=0; i<DBs.length; i++) {
			String Ext = Utils.GetFileExtension(DBs[i]);
			if (Ext.indexOf("trie")>=0) { TrieFiles[TrieCount] = new TrieDB(DBs[i]); TrieCount++; }
			else if (Ext.indexOf("ms2db")>=0) { MS2DBFiles[MS2DBCount] = new MS2DB(DBs[i]); MS2DBCount++; }
		}
	}
	
	
	/**
	 * Prints file, scan, sequence and coordinates of every location stored under Key. Key must be
	 * present, because Hashtable.get otherwise returns null and size() then throws.
	 */
	private void DebugPrintLocation(Hashtable<String, ArrayList<GenomicLocation>> OldValues, String Key)
	{
		ArrayList<GenomicLocation> Locations = OldValues.get(Key);
		GenomicLocation CurrLocation;
		for (int i=0; i<Locations.size(); i++) {
			CurrLocation = Locations.get(i);
			System.out.println(Key+" Location "+i+":");
			System.out.println("  File: "+CurrLocation.getAttribute(GenomicColumns.specFileHeader));
			System.out.println("  Scan: "+CurrLocation.getAttribute(GenomicColumns.scanNumHeader));
			System.out.println("  Seq: "+CurrLocation.getAttribute(GenomicColumns.seqNameHeader));
			System.out.println("  Coords: "+CurrLocation.getAttribute(GenomicColumns.startHeader)+"-"+CurrLocation.getAttribute(GenomicColumns.endHeader));
		}
	}
	
	
	/**
	 * Instance form of the lookup that always uses the Inspect column layout and this object's
	 * databases; RunLocator calls the static overload below instead. PeptidesToSearch selects the
	 * batch, and CurrPeptides supplies the score fields.
	 */
	private Hashtable<String, ArrayList<GenomicLocation>> GetAllLocations(Hashtable CurrPeptides, ArrayList<String> PeptidesToSearch)
	{
		String [] Peptides = Utils.ConvertArraylistToStringArray(PeptidesToSearch);
		Hashtable<String, ArrayList<GenomicLocation>> AllLocations = new Hashtable<String, ArrayList<GenomicLocation>>();
		
		//search the trie DBs first
		for (int i=0; i<TrieFiles.length; i++) {
			if (TrieFiles[i]==null) { continue; }
			System.out.println("Finding Locations in: "+TrieFiles[i].GetDBFileName());
			Hashtable CurrLocs = TrieFiles[i].GetAllLocations(Peptides);
			AllLocations = AddTrieLocations(CurrLocs, AllLocations, TrieFiles[i], CurrPeptides);  // converts to genomic format here
		}
		
		
		//then the MS2DBs
		for (int i=0; i<MS2DBFiles.length; i++) {
			System.out.println("Finding Locations in: "+MS2DBFiles[i].GetDBFileName());
			Hashtable CurrLocs = MS2DBFiles[i].GetAllLocations(Peptides);
			// Always passes the Inspect layout here.
			AllLocations = AddMS2DBLocations(CurrLocs, AllLocations, MS2DBFiles[i], CurrPeptides, false);  // converts to genomic format here
		}
		
		
		//and finally, label the number of locations found
		Enumeration<String> P = AllLocations.keys();
		String CurrPeptide;
		ArrayList<GenomicLocation> Locs;
		GenomicLocation Loc;
		while (P.hasMoreElements()) {
			CurrPeptide = P.nextElement();
			Locs = AllLocations.get(CurrPeptide);
			for (int L=0; L<Locs.size(); L++) {
				Loc = Locs.get(L);
				Loc.setAttribute(GenomicColumns.locationCountHeader, Locs.size());
			} // end looping locations
			AllLocations.put(CurrPeptide, Locs);
		} // end looping peptides
		
		return AllLocations;
	}


	/**
	 * Looks up one batch of peptides in each trie and then each MS2DB, turning hits into
	 * GenomicLocation objects grouped by peptide. Every database adds to the same per-peptide list
	 * through AddLocation, so when two databases report the same location the one searched first
	 * keeps its fields. msgfplusMode selects which Info layout the Add methods read, and it must
	 * match the loader that built CurrPeptides.
	 */
	public static Hashtable<String, ArrayList<GenomicLocation>> GetAllLocations(Hashtable<String, Object[]> CurrPeptides, 
			ArrayList<String> PeptidesToSearch, TrieDB[] TrieFiles, MS2DB[] MS2DBFiles, boolean msgfplusMode)
	{
		boolean localDebug = true;
		if (localDebug) { System.out.println("GetAllLocations: "+msgfplusMode+"..."); }
		String [] Peptides = Utils.ConvertArraylistToStringArray(PeptidesToSearch);
		Hashtable<String, ArrayList<GenomicLocation>> AllLocations = new Hashtable<String, ArrayList<GenomicLocation>>();
		
		//search the trie DBs first
		for (int i=0; i<TrieFiles.length; i++) {
			// Null trie entries are skipped; MS2DB entries get no such check.
			if (TrieFiles[i]==null) { continue; }
			System.out.println("Finding Locations in: "+TrieFiles[i].GetDBFileName());
			Hashtable<String, ArrayList<Object[]>> CurrLocs = TrieFiles[i].GetAllLocations(Peptides);
			if (!msgfplusMode) {
				AllLocations = AddTrieLocations(CurrLocs, AllLocations, TrieFiles[i], CurrPeptides);  // converts to genomic format here
			} else {
				AllLocations = AddTrieLocations_msgfPlus(CurrLocs, AllLocations, TrieFiles[i], CurrPeptides);
			}
		}
		
		
		//then the MS2DBs
		for (int i=0; i<MS2DBFiles.length; i++) {
			System.out.println("Finding Locations in: "+MS2DBFiles[i].GetDBFileName());
			Hashtable<String, ArrayList<Object[]>> CurrLocs = MS2DBFiles[i].GetAllLocations(Peptides);
			AllLocations = AddMS2DBLocations(CurrLocs, AllLocations, MS2DBFiles[i], CurrPeptides, msgfplusMode);  // converts to genomic format here
		}
		
		
		//and finally, label the number of locations found
		Enumeration<String> P = AllLocations.keys();
		String CurrPeptide;
		ArrayList<GenomicLocation> Locs;
		GenomicLocation Loc;
		while (P.hasMoreElements()) {
			CurrPeptide = P.nextElement();
			Locs = AllLocations.get(CurrPeptide);
			for (int L=0; L<Locs.size(); L++) {
				Loc = Locs.get(L);
				// Overwrites any earlier count; each location of a peptide found at three places
				// gets 3.
				Loc.setAttribute(GenomicColumns.locationCountHeader, Locs.size());
			} // end looping locations
			AllLocations.put(CurrPeptide, Locs);
		} // end looping peptides
		
		return AllLocations;
	}
	
	
	/**
	 * Converts trie hits into genomic locations for results loaded by LoadPeptides. Info slots: 0
	 * spectrum file, 1 scan, 2 MQScore, 3 F-Score, 4 SpecProb or null, 5 FDR, 6 file offset, 7
	 * spectrum count, 8 LocalFDR, 9 charge. Slot 2 of each hit is a residue offset into the
	 * six-frame protein, and slot 3 is its header, which gives sequence name, start, end and
	 * strand. Each result goes into the peptide's list through AddLocation.
	 */
	private static Hashtable<String, ArrayList<GenomicLocation>> AddTrieLocations(Hashtable<String, 
			ArrayList<Object[]>> TrieLocations, Hashtable<String, ArrayList<GenomicLocation>> AllLocations, 
			TrieDB DB, Hashtable<String, Object[]> PeptideInfo)
	{
		boolean localDebug = true;
		if (localDebug) { System.out.println("AddTrieLocations..."); }
		Enumeration<String> FoundPeptides = TrieLocations.keys();
		while (FoundPeptides.hasMoreElements()) {
			
			String Peptide = FoundPeptides.nextElement();
			ArrayList<Object[]> NewLocs = TrieLocations.get(Peptide);
			Object[] Info = null;
			if (PeptideInfo!=null && PeptideInfo.containsKey(Peptide)) { Info = PeptideInfo.get(Peptide); }
			else {
				Info = new Object[10];
				Info[0] = "FakeFile";        //file name
				Info[1] = new Integer(-1);   //scan number
				Info[2] = new Double(0.0);   //MQScore
				Info[3] = new Double(0.0);   //FScore
				Info[4] = new Double(0.0);   //Spec prob
				Info[5] = new Double(0.01);   //FDR
				Info[6] = new Integer(0);    //spec file offset
				Info[7] = new Integer(0);    //num specs
				Info[8] = new Double(0.0);   //LocalFDR
				Info[9] = new Integer(-1);   //charge
			}
			ArrayList<GenomicLocation> OldLocs = null;
			if (AllLocations.containsKey(Peptide)) { OldLocs = AllLocations.get(Peptide);}
			else { OldLocs = new ArrayList<GenomicLocation>(); }
			
			for (int L=0; L<NewLocs.size(); L++) {
				Object[] TrieLoc = NewLocs.get(L);
				
				// given a peptide location, build a genomic loc
				GenomicLocation FormattedLoc = new GenomicLocation();
				FormattedLoc.setAttribute(GenomicColumns.specFileHeader, (String)Info[0]);          // read from passed PeptideInfo hash
				FormattedLoc.setAttribute(GenomicColumns.scanNumHeader, ((Integer)Info[1]).toString());  // read from passed PeptideInfo hash
				FormattedLoc.setAttribute(GenomicColumns.fScoreHeader, ((Double)Info[3]).toString());        // read from passed PeptideInfo hash
				FormattedLoc.setAttribute(GenomicColumns.specCountHeader, ((Integer)Info[7]).toString()); // read from passed PeptideInfo hash
				FormattedLoc.setAttribute(GenomicColumns.peptideHeader, (String)TrieLoc[0]);      // foundPeptide
				FormattedLoc.setAttribute(GenomicColumns.proteinHeader, (String)TrieLoc[3]);      // header from the trie file
				FormattedLoc.setAttribute(GenomicColumns.dbFileHeader, DB.GetDBFileName());         // file from which the trie was loaded
				FormattedLoc.setAttribute(GenomicColumns.mqScoreHeader,((Double)Info[2]).toString());
				FormattedLoc.setAttribute(GenomicColumns.specFilePosHeader, ((Integer)Info[6]).toString());
				FormattedLoc.setAttribute("p-value", ((Double)Info[5]).toString());
				FormattedLoc.setAttribute(GenomicColumns.localFDRHeader, ((Double)Info[8]).toString());
				FormattedLoc.setAttribute(GenomicColumns.chargeHeader, ((Integer)Info[9]).toString());
				
				// parse the info from the six frame header
				String[] HeaderBits = SixFrameBuilder.ParseSixFrameHeader(FormattedLoc.getAttribute(GenomicColumns.proteinHeader));
				FormattedLoc.setAttribute(GenomicColumns.seqNameHeader, HeaderBits[0]);
				FormattedLoc.setAttribute(GenomicColumns.strandHeader, Integer.toString(GFFFile.ParseStrand(HeaderBits[3])));
				
				if (Info[4]!=null) {FormattedLoc.setAttribute(GenomicColumns.specProbHeader, Double.toString(((Double)Info[4]).doubleValue())); }
				
				// Only the strand text "1" is treated as forward. Forward: start is the header
				// start plus three bases per residue of offset, and end adds three more per
				// peptide residue; offset 5, header start 1000 and length 8 give start 1015 and
				// end 1039. Reverse counts down from the header end: with end 2000 and the same
				// offset and length, end is 1985 and start 1961. The length comes from the lookup
				// key Peptide, not from slot 0.
				if (HeaderBits[3].compareTo("1")==0) {
					// forward offset = (curr loc in six frame peptide * 3 + offset in original seq)
					FormattedLoc.setAttribute(GenomicColumns.startHeader, 
							Integer.toString(((Integer)TrieLoc[2]).intValue()*3+Integer.parseInt(HeaderBits[1])));
					FormattedLoc.setAttribute(GenomicColumns.endHeader, 
							Integer.toString(((Integer)TrieLoc[2]).intValue()*3+Integer.parseInt(HeaderBits[1])+Peptide.length()*3));
				} else {    // reverse
					// reverse offset = end of the rc sequence in original sequence - offset in six frame peptide * 3
					FormattedLoc.setAttribute(GenomicColumns.endHeader,
							Integer.toString(Integer.parseInt(HeaderBits[2])-((Integer)TrieLoc[2]).intValue()*3));
					FormattedLoc.setAttribute(GenomicColumns.startHeader,
							Integer.toString(Integer.parseInt(HeaderBits[2])-((Integer)TrieLoc[2]).intValue()*3-Peptide.length()*3));
				}
				
				FormattedLoc.setAttribute(GenomicColumns.splicedSeqHeader, Peptide);
				FormattedLoc.setAttribute(GenomicColumns.splicesHeader, "");
				
				// Unique only within this one database; DetermineUniqueness later recomputes it
				// over all databases.
				FormattedLoc.setAttribute(GenomicColumns.isUniqueHeader, Boolean.toString(NewLocs.size() == 1));
				FormattedLoc.setAttribute(GenomicColumns.isNovelHeader, Boolean.toString(true)); // all peptides from six frame are novel

				OldLocs = AddLocation(OldLocs, FormattedLoc);
			} // end looping trie locations
		
			AllLocations.put(Peptide, OldLocs);
		} // end loop through found peptides 
		
		return AllLocations;
	}
	
	
	/**
	 * MS-GF+ counterpart of AddTrieLocations. Info slots: 0 spectrum file, 1 scan, 2 SpecEValue, 3
	 * QValue, 4 spectrum count, 5 LocalFDR, 6 charge, as built by LoadPeptides_msgfplus. The
	 * header is read by parseTrieHeader, so splice headers with several exons work too.
	 * Coordinates and splice strings come from determineCoords and determineSplices, which are
	 * given the exon list in HeaderBits[4].
	 */
	private static Hashtable<String, ArrayList<GenomicLocation>> AddTrieLocations_msgfPlus(Hashtable<String, 
			ArrayList<Object[]>> TrieLocations, Hashtable<String, ArrayList<GenomicLocation>> AllLocations, TrieDB DB,
			Hashtable<String, Object[]> PeptideInfo)
	{
		boolean localDebug = true;
		if (localDebug) { System.out.println("AddTrieLocations_msgfplus..."); }
		Enumeration<String> FoundPeptides = TrieLocations.keys();
		while (FoundPeptides.hasMoreElements()) {
			
			String Peptide = FoundPeptides.nextElement();
			ArrayList<Object[]> NewLocs = TrieLocations.get(Peptide);
			Object[] Info = null;
			if (PeptideInfo!=null && PeptideInfo.containsKey(Peptide)) { Info = PeptideInfo.get(Peptide); }
			else {
				Info = new Object[7];
				Info[0] = "FakeFile";       //spectrum file name
				Info[1] = new Integer(-1);  //scan number
				Info[2] = new Double(0.0);  //EValue
				Info[3] = new Double(0.0);  //Q-value
				Info[4] = new Integer(0);   //spectrum count
				Info[5] = new Double(0.0);  //LocalFDR
				Info[6] = new Integer(0);   //charge
			}
			
			ArrayList<GenomicLocation> OldLocs = null;
			if (AllLocations.containsKey(Peptide)) {
				OldLocs = AllLocations.get(Peptide);
			} else { OldLocs = new ArrayList<GenomicLocation>(); }
			
			for (int L=0; L<NewLocs.size(); L++) {
				Object[] TrieLoc = NewLocs.get(L);
				
				// given a peptide location, build a genomic loc
				GenomicLocation FormattedLoc = new GenomicLocation();
				FormattedLoc.setAttribute(GenomicColumns.specFileHeader, (String)Info[0]);               // spectrum file name from hash
				FormattedLoc.setAttribute(GenomicColumns.scanNumHeader, ((Integer)Info[1]).toString());  // scan number from hash
				FormattedLoc.setAttribute(GenomicColumns.qValueHeader, ((Double)Info[3]).toString());
				FormattedLoc.setAttribute(GenomicColumns.specCountHeader, ((Integer)Info[4]).toString());
				FormattedLoc.setAttribute(GenomicColumns.peptideHeader, (String)TrieLoc[0]);      // foundPeptide
				FormattedLoc.setAttribute(GenomicColumns.proteinHeader, (String)TrieLoc[3]);      // header from the trie file
				FormattedLoc.setAttribute(GenomicColumns.dbFileHeader, DB.GetDBFileName());         // file from which the trie was loaded
				FormattedLoc.setAttribute(GenomicColumns.specEValueHeader,((Double)Info[2]).toString());
				FormattedLoc.setAttribute(GenomicColumns.localFDRHeader, ((Double)Info[5]).toString());
				FormattedLoc.setAttribute(GenomicColumns.chargeHeader, ((Integer)Info[6]).toString());
				
				// parse the info from the trie header
				String[] HeaderBits = parseTrieHeader(FormattedLoc.getAttribute(GenomicColumns.proteinHeader));
				
				FormattedLoc.setAttribute(GenomicColumns.seqNameHeader, HeaderBits[0]);
				FormattedLoc.setAttribute(GenomicColumns.strandHeader, Integer.toString(GFFFile.ParseStrand(HeaderBits[3])));
				
				// determineCoords receives the strand and handles both directions itself, filling
				// start and end for strand values 1 and 0.
				if (HeaderBits[3].compareTo("1") == 0) {
					int[] coords = determineCoords(TrieLoc, Peptide, HeaderBits[4], FormattedLoc.getAttribute_int(GenomicColumns.strandHeader));
					FormattedLoc.setAttribute(GenomicColumns.startHeader, Integer.toString(coords[0]));
					FormattedLoc.setAttribute(GenomicColumns.endHeader, Integer.toString(coords[1]));
				} else {    // reverse
					int[] coords = determineCoords(TrieLoc, Peptide, HeaderBits[4], FormattedLoc.getAttribute_int(GenomicColumns.strandHeader));
					FormattedLoc.setAttribute(GenomicColumns.startHeader, Integer.toString(coords[0]));
					FormattedLoc.setAttribute(GenomicColumns.endHeader, Integer.toString(coords[1]));
				}
				
				String[] spliceInfo = determineSplices(TrieLoc, Peptide, HeaderBits[4], FormattedLoc.getAttribute_int(GenomicColumns.strandHeader));
				FormattedLoc.setAttribute(GenomicColumns.splicedSeqHeader, spliceInfo[0]);
				FormattedLoc.setAttribute(GenomicColumns.splicesHeader, spliceInfo[1]);
				
				FormattedLoc.setAttribute(GenomicColumns.isUniqueHeader, Boolean.toString(NewLocs.size() == 1));
				FormattedLoc.setAttribute(GenomicColumns.isNovelHeader, Boolean.toString(true)); // all peptides from six frame are novel

				OldLocs = AddLocation(OldLocs, FormattedLoc);
			} // end looping trie locations
		
			AllLocations.put(Peptide, OldLocs);
		} // end loop through found peptides 
		
		return AllLocations;
	}


	/**
	 * Builds the spliced-sequence and splices strings for a peptide whose protein spans exons.
	 * coords lists the exons as "start-end" joined by ';', and trieLoc[2] is the peptide's first
	 * residue index in the protein. In ret[0], ':' marks a junction that falls on a codon boundary
	 * and ';X;' wraps a residue whose codon is split by the junction. ret[1] lists each crossed
	 * intron as "a-b", joined by ';'. A peptide inside one exon returns its residues and an empty
	 * ret[1].
	 */
	private static String[] determineSplices(Object[] trieLoc, String peptide, String coords, int strand)
	{
		String[] ret = new String[2];
		ret[0] = "";
		ret[1] = "";
		
		int startPos = (Integer)trieLoc[2];
		int endPos = (Integer)trieLoc[2]+peptide.length();
		String[] coordBits = coords.split(";");
		
		boolean localDebug = false;
		if (localDebug) {
			System.out.println(peptide);
			System.out.println(startPos+"-"+endPos);
		}
		int currIndex = 0;
		int pepIndex = 0;
		int peptideRemaining = peptide.length();
		boolean inPeptide = false;
		
		// Per exon: 0 start, 1 end, 2 first whole-codon residue index, 3 end of the whole-codon
		// residues (exclusive), 4 prefix, 5 suffix.
		int[][] exonInfo = new int[coordBits.length][6];
		int start,end,prefix,suffix,len;
		prefix=0;
		suffix=0;
		// Same first pass as determineCoords.
		for (int i=0; i<coordBits.length; i++) {
			String[] currBits = coordBits[i].split("-");
			start = Integer.parseInt(currBits[0]);
			end = Integer.parseInt(currBits[1]);
			
			// Prefix bases at an exon's start finish the previous exon's split codon, and suffix
			// bases at its end begin a new one. That split residue gets index exonInfo[i][3], so
			// the next exon's whole codons start one index later.
			len = end-start-prefix;
			suffix = len%3;
			exonInfo[i][0] = start;
			exonInfo[i][1] = end;
			exonInfo[i][2] = currIndex;
			exonInfo[i][3] = currIndex+((len-suffix)/3); // non-inclusive
			exonInfo[i][4] = prefix;
			exonInfo[i][5] = suffix;
			
			currIndex+=((len-suffix)/3);
			if (suffix>0) { currIndex++; }
			prefix = (3-suffix)%3;
		}
		currIndex = 0;
		prefix = 0;
		for (int i=0; i<coordBits.length; i++) {
			String[] currBits = coordBits[i].split("-");
			start = Integer.parseInt(currBits[0]);
			end = Integer.parseInt(currBits[1]);
			
			len = end-start-prefix;
			suffix = len%3;
			currIndex+=((len-suffix-prefix)/3);
			if (suffix>0) { currIndex++; }
			
			if (localDebug) {
				System.out.println("CurrExon: "+start+"-"+end+", "+exonInfo[i][2]+"-"+exonInfo[i][3]
				                                                                     +", prefix="+prefix+", suffix="+suffix);
				Utils.WaitForEnter();
			}
			
			// A peptide that starts on the split codon's residue joins this exon as one that
			// crossed the junction.
			if (startPos==exonInfo[i][2]-1 && prefix>0) { inPeptide = true; }
			
			// Example on strand 1 with exons "0-10;20-30" and peptide "ABC" at index 2. Exon 0
			// holds residues 0-2 plus split residue 3, and exon 1 holds residues 4-5. A is copied
			// in exon 0. In exon 1 the end, 5, falls in range with prefix 2, so B is wrapped as
			// ";B;", intron "11-20" is recorded and C is copied, giving "A;B;C" and "11-20".
			if (startPos >= exonInfo[i][2] && startPos < exonInfo[i][3]) {
				
				// pep starts in this exon
				int endInExon = Math.min(startPos+peptideRemaining,exonInfo[i][3]);
				int pepInExon = endInExon-startPos;
				for (int j=0; j<pepInExon; j++) {
					ret[0]+=peptide.charAt(pepIndex);
					pepIndex++;
					peptideRemaining--;
				}
				// All residues fit inside this exon's whole codons, so the peptide never crosses a
				// junction and ret[1] stays empty.
				if (peptideRemaining==0) {
					if (localDebug) {
						System.out.println(ret[0]);
						System.out.println(ret[1]);
						Utils.WaitForEnter();
					}
					return ret;
				}
				inPeptide = true;
			} else if (endPos > exonInfo[i][2] && endPos <= exonInfo[i][3]) {
				// Prefix 0 means the junction falls between codons, so ':' is enough; otherwise
				// the residue at pepIndex is the split one.
				if (prefix==0) { ret[0]+=":"; } else {
					ret[0]+=";"+peptide.charAt(pepIndex)+";";
					pepIndex++;
					peptideRemaining--;
				}
				if (ret[1].length()>0) { ret[1]+=";"; }
				// Forward strand: the intron runs from the previous exon's end+1 to this exon's
				// start. Reverse: it runs from the previous exon's start-1 to this exon's end.
				// Exons are read in the order of the coords string.
				if (strand==1) { ret[1]+=(exonInfo[i-1][1]+1)+"-"+(exonInfo[i][0]); }
				else { ret[1]+=(exonInfo[i-1][0]-1)+"-"+(exonInfo[i][1]); }
				
				int aasLeft = peptideRemaining;
				for (int j=0; j<aasLeft; j++) { ret[0]+=peptide.charAt(pepIndex); pepIndex++; peptideRemaining--; }
				if (peptideRemaining!=0) {
					ErrorThrower.ThrowErrorCustum(100, "Reached the end pos, but not the end of the peptide!");
				}
				
				if (localDebug) {
					System.out.println(ret[0]);
					System.out.println(ret[1]);
					Utils.WaitForEnter();
				}
				return ret;
			} else if (inPeptide){
				if (prefix==0) { ret[0]+=":"; } else {
					ret[0]+=";"+peptide.charAt(pepIndex)+";";
					pepIndex++;
					peptideRemaining--;
				}
				if (ret[1].length()>0) { ret[1]+=";"; }
				if (strand==1) { ret[1]+=(exonInfo[i-1][1]+1)+"-"+(exonInfo[i][0]); }
				else { ret[1]+=(exonInfo[i-1][0]-1)+"-"+(exonInfo[i][1]); }
				
				// The peptide runs through this exon, so only its residues are copied here.
				int aasLeft = exonInfo[i][3]-exonInfo[i][2];
				for (int j=0; j<aasLeft; j++) { ret[0]+=peptide.charAt(pepIndex); pepIndex++; peptideRemaining--; }
			}
			
			// The peptide ends on the split residue after this exon, so that residue is wrapped in
			// ';' and the intron to the next exon is recorded, which needs a next exon to exist.
			if (endPos==exonInfo[i][3]+1 && suffix>0) {
				if (suffix>0) {
					if (localDebug) { System.out.println("ending junction..."); }
					ret[0]+=";"+peptide.charAt(pepIndex)+";";
					pepIndex++;
					peptideRemaining--;
					if (ret[1].length()>0) { ret[1]+=";"; }
					if (strand==1) { ret[1]+=(exonInfo[i][1]+1)+"-"+(exonInfo[i+1][0]); }
					else { ret[1]+=(exonInfo[i][0]-1)+"-"+(exonInfo[i+1][1]); }
				}
				if (peptideRemaining!=0) {
					ErrorThrower.ThrowErrorCustum(100, "Reached the end pos, but not the end of the peptide!");
				}
				if (localDebug) {
					System.out.println(ret[0]);
					System.out.println(ret[1]);
					Utils.WaitForEnter();
				}
				return ret;
			}
			
			// Bases of the split codon that the next exon must supply: suffix 1 leaves 2, suffix 2
			// leaves 1, suffix 0 leaves 0.
			prefix = (3-suffix)%3;
			
			if (localDebug) {
				System.out.println(ret[0]);
				System.out.println(ret[1]);
				Utils.WaitForEnter();
			}
		}
		
		return ret;
	}


	/**
	 * Maps the peptide's residue range onto genome coordinates through the exon list coords and
	 * returns {start, end}. The forward strand takes start from the exon holding the first residue
	 * and end from the exon holding the last; the reverse strand swaps the roles and counts down
	 * from exon ends. Example on strand 1 with exons "0-10;20-30" and residues 2 to 4: start is
	 * 0+0+2*3=6 and end is 20+2+(5-4)*3=25, one past the last base 24.
	 */
	private static int[] determineCoords(Object[] trieLoc, String peptide, String coords, int strand)
	{
		int[] ret = new int[2];
		String[] coordBits = coords.split(";");
		
		int startPos = (Integer)trieLoc[2];
		int endPos = (Integer)trieLoc[2]+peptide.length();
		int currIndex = 0;
		
		int prefix = 0, suffix = 0, start, end, len;
		int[][] exonInfo = new int[coordBits.length][6];
		
		boolean localDebug = false;
		
		// first pass: peptide index range of each exon
		for (int i=0; i<coordBits.length; i++) {
			String[] currBits = coordBits[i].split("-");
			start = Integer.parseInt(currBits[0]);
			end = Integer.parseInt(currBits[1]);
			
			// Same residue indexing as in determineSplices. With exons 0-10 and 20-30, exon 0 gets
			// whole residues 0-2 and suffix 1, residue 3 is split, and exon 1 gets prefix 2 and
			// residues 4-5.
			len = end-start-prefix;
			suffix = len%3;
			exonInfo[i][0] = start;
			exonInfo[i][1] = end;
			exonInfo[i][2] = currIndex;
			exonInfo[i][3] = currIndex+((len-suffix)/3); // non-inclusive
			exonInfo[i][4] = prefix;
			exonInfo[i][5] = suffix;
			
			currIndex+=((len-suffix)/3);
			if (suffix>0) { currIndex++; }
			prefix = (3-suffix)%3;
		}
		
		// second pass: map the peptide start and end onto the exons
		currIndex = 0;
		prefix = 0;
		for (int i=0; i<coordBits.length; i++) {
			String[] currBits = coordBits[i].split("-");
			start = Integer.parseInt(currBits[0]);
			end = Integer.parseInt(currBits[1]);
			
			len = end-start-prefix;
			suffix = len%3;
			currIndex+=((len-suffix-prefix)/3);
			if (suffix>0) { currIndex++; }
			
			if (localDebug) {
				System.out.println("CurrExon: "+start+"-"+end+", "+exonInfo[i][2]+"-"+exonInfo[i][3]
                                                                                      +", prefix="+prefix+", suffix="+suffix);
				System.out.println(peptide);
				System.out.println(startPos+"-"+endPos);
				Utils.WaitForEnter();
			}
			
			// The peptide starts on the split residue before this exon, so its start lies in the
			// previous exon's last bases: with prefix 2 that is one base back, so an end of 10
			// gives start 9.
			if (startPos==exonInfo[i][2]-1) { // started in a junction
				
				// pick up the bases at the end of the exon before the junction
				if (strand==1 && prefix>0) { ret[0] = exonInfo[i-1][1]-(3-prefix)%3; }
				else if (strand==0 && prefix>0) { ret[1] = exonInfo[i-1][0]+(3-prefix)%3; }
			}
			
			// The peptide ends on the split residue after this exon, so its end lies in the next
			// exon's first bases: suffix 1 with the example exons gives 20+2=22.
			if (endPos==exonInfo[i][3]+1) { // ended in a junction
				
				// pick up the remaining bases from the exon after the junction
				if (strand==1 && suffix>0) { ret[1] = exonInfo[i+1][0]+(3-suffix)%3; }
				else if (strand==0 && suffix>0) { ret[0] = exonInfo[i+1][1]-(3-suffix)%3; }
			}
			
			// Whole-codon start: the exon's start plus its prefix bases plus three per residue. On
			// strand 0 the mirror, taken from the exon's end, fills ret[1].
			if (startPos >= exonInfo[i][2] && startPos < exonInfo[i][3]) {
				
				// pep starts in this exon
				if (strand==1) { ret[0] = exonInfo[i][0]+prefix+(startPos-exonInfo[i][2])*3; }
				else { ret[1] = exonInfo[i][1]-prefix-(startPos-exonInfo[i][2])*3; }
			}
			
			// endPos is one past the last residue, hence the > and <= bounds.
			if (endPos > exonInfo[i][2] && endPos <= exonInfo[i][3]) {
				if (strand==1) { ret[1] = exonInfo[i][0]+prefix+(endPos-exonInfo[i][2])*3; }
				else { ret[0] = exonInfo[i][1]-prefix-(endPos-exonInfo[i][2])*3; }
			}
			
			prefix = (3-suffix)%3;
			
			if (localDebug) {
				System.out.println(ret[0]);
				System.out.println(ret[1]);
				Utils.WaitForEnter();
			}
		}
		
		return ret;
	}


	/**
	 * Returns {sequence name, start, end, strand text, exon list}. Only the text before the first
	 * space counts, and a leading '>' is dropped. A header starting with "Splice" is split on '@'
	 * and its field 4 on '$': the first part is the strand and each later "a-b" part an exon, so
	 * "1$100-150$300-320" gives strand 1, start 100, end 320 and exons "100-150;300-320". Other
	 * headers go through SixFrameBuilder.ParseSixFrameHeader and get a single exon from start to
	 * end.
	 */
	private static String[] parseTrieHeader(String header)
	{
		header = header.split(" ")[0];
		if (header.charAt(0)=='>') { header = header.substring(1); }
		
		String[] ret = new String[5];
		
		if (header.indexOf("Splice")==0) {
			String[] headerBits = header.split(MS2DB_INFO_DELIM);
			ret[0] = headerBits[1];
			
			String[] endBits = headerBits[4].split(MS2DB_COORD_DELIM);
			ret[3] = endBits[0];
			ret[4] = "";
			
			int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE, currStart, currEnd;
			for (int i=1; i<endBits.length; i++) {
				String[] coords = endBits[i].split("-");
				// Parts without a dash are skipped; with no exon at all, start and end stay at
				// Integer.MAX_VALUE and Integer.MIN_VALUE.
				if (coords.length<2) { continue; }
				
				currStart = Integer.parseInt(coords[0]);
				currEnd = Integer.parseInt(coords[1]);
				
				start = Math.min(start, currStart);
				end = Math.max(end, currEnd);
				
				if (i>1) { ret[4]+=";"; }
				ret[4]+=endBits[i];
			}
			ret[1] = start+"";
			ret[2] = end+"";
		} else {
			String[] headerBase = SixFrameBuilder.ParseSixFrameHeader(header);
			ret[0] = headerBase[0];
			ret[1] = headerBase[1];
			ret[2] = headerBase[2];
			ret[3] = headerBase[3];
			ret[4] = ret[1]+"-"+ret[2];
		}
		
		return ret;
	}
	
	
	/**
	 * MS2DB hits already carry genome positions, in the slots the comment below lists, so only the
	 * score fields depend on msgfplusMode. As with tries, each hit goes into the peptide's list
	 * through AddLocation, and IsUnique reflects only this database.
	 */
	private static Hashtable<String, ArrayList<GenomicLocation>> AddMS2DBLocations(
			Hashtable<String, ArrayList<Object[]>> currLocs,
			Hashtable<String, ArrayList<GenomicLocation>> allLocations,
			MS2DB DB, Hashtable<String, Object[]> PeptideInfo, boolean msgfplusMode)
	{
		Enumeration<String> FoundPeptides = currLocs.keys();
		while (FoundPeptides.hasMoreElements()) {
			String Peptide = FoundPeptides.nextElement();
			ArrayList<Object[]> NewLocs = currLocs.get(Peptide);
			Object[] Info = null;
			if (PeptideInfo!=null && PeptideInfo.containsKey(Peptide)) { Info = PeptideInfo.get(Peptide); }
			else {
				Info = new Object[10];
				Info[0] = "FakeFile";        //file name
				Info[1] = new Integer(-1);   //scan number
				Info[2] = new Double(0.0);   //MQScore
				Info[3] = new Double(0.0);   //FScore
				Info[4] = new Double(0.0);   //Spec prob
				Info[5] = new Double(0.01);   //FDR
				Info[6] = new Integer(0);    //spec file offset
				Info[7] = new Integer(0);    //num specs
				Info[8] = new Double(0.0);   //LocalFDR
				Info[9] = new Integer(-1);   //charge
			}
			ArrayList<GenomicLocation> OldLocs = null;
			if (allLocations.containsKey(Peptide)) { OldLocs = allLocations.get(Peptide);}
			else { OldLocs = new ArrayList<GenomicLocation>(); }
			
			for (int L=0; L<NewLocs.size(); L++) {
				Object[] MS2DBLoc = NewLocs.get(L);
				
				// info comes in as:
				//  0: foundPeptide
				//  1: start
				//  2: end
				//  3: splicedSeq
				//  4: splicesString
				//  5: chromName
				//  6: header
				//  7: strand
				
				// given a peptide location, build a genomic loc
				GenomicLocation FormattedLoc = new GenomicLocation();
				FormattedLoc.setAttribute(GenomicColumns.specFileHeader, (String)Info[0]);
				FormattedLoc.setAttribute(GenomicColumns.scanNumHeader, ((Integer)Info[1]).toString());
				FormattedLoc.setAttribute(GenomicColumns.peptideHeader, (String)MS2DBLoc[0]);
				FormattedLoc.setAttribute(GenomicColumns.proteinHeader, (String)MS2DBLoc[6]);
				FormattedLoc.setAttribute(GenomicColumns.dbFileHeader, DB.GetDBFileName());
				// Info has the layout of LoadPeptides_msgfplus or of LoadPeptides.
				if (msgfplusMode) {
					FormattedLoc.setAttribute(GenomicColumns.qValueHeader, ((Double)Info[3]).toString());
					FormattedLoc.setAttribute(GenomicColumns.specCountHeader, ((Integer)Info[4]).toString());
					FormattedLoc.setAttribute(GenomicColumns.specEValueHeader,((Double)Info[2]).toString());
					FormattedLoc.setAttribute(GenomicColumns.localFDRHeader, ((Double)Info[5]).toString());
					FormattedLoc.setAttribute(GenomicColumns.chargeHeader, ((Integer)Info[6]).toString());
				} else {
					FormattedLoc.setAttribute(GenomicColumns.mqScoreHeader, Double.toString(((Double)Info[2]).doubleValue()));
					FormattedLoc.setAttribute(GenomicColumns.fScoreHeader, Double.toString(((Double)Info[3]).doubleValue()));
					FormattedLoc.setAttribute(GenomicColumns.specCountHeader, Integer.toString(((Integer)Info[7]).intValue()));
					FormattedLoc.setAttribute(GenomicColumns.specFilePosHeader, Integer.toString(((Integer)Info[6]).intValue()));
					FormattedLoc.setAttribute("p-value", ((Double)Info[5]).toString());
					FormattedLoc.setAttribute(GenomicColumns.localFDRHeader, ((Double)Info[8]).toString());
					if (Info[4]!=null) {FormattedLoc.setAttribute(GenomicColumns.specProbHeader, Double.toString(((Double)Info[4]).doubleValue())); }
					FormattedLoc.setAttribute(GenomicColumns.chargeHeader, Integer.toString(((Integer)Info[9]).intValue()));
				}
				FormattedLoc.setAttribute(GenomicColumns.seqNameHeader, (String)MS2DBLoc[5]);
				FormattedLoc.setAttribute(GenomicColumns.strandHeader, Integer.toString(((Integer)MS2DBLoc[7]).intValue()));
				FormattedLoc.setAttribute(GenomicColumns.startHeader, Integer.toString(((Integer)MS2DBLoc[1]).intValue()));
				FormattedLoc.setAttribute(GenomicColumns.endHeader, Integer.toString(((Integer)MS2DBLoc[2]).intValue()));
				
				FormattedLoc.setAttribute(GenomicColumns.splicedSeqHeader, (String)MS2DBLoc[3]);
				FormattedLoc.setAttribute(GenomicColumns.splicesHeader, (String)MS2DBLoc[4]);
				FormattedLoc.setAttribute(GenomicColumns.isUniqueHeader, Boolean.toString(NewLocs.size() == 1));
				FormattedLoc.setAttribute(GenomicColumns.isNovelHeader, Boolean.toString(true));

				OldLocs = AddLocation(OldLocs, FormattedLoc);
				
			} // end looping MS2DB locations
		
			allLocations.put(Peptide, OldLocs);
		} // end loop through found peptides 
		
		return allLocations;
	}


	/**
	 * Appends NewLocation unless the list already holds the same location by IsSameLocation, in
	 * which case the earlier entry is kept unchanged. Unlike InsertInOrder, nothing is merged and
	 * spectrum counts are not summed. Entries stay in first-seen order.
	 */
	private static ArrayList<GenomicLocation> AddLocation(ArrayList<GenomicLocation> CurrLocations, GenomicLocation NewLocation)
	{
		GenomicLocation OldLoc;
		for (int i=0; i<CurrLocations.size(); i++) {
			OldLoc = CurrLocations.get(i);
			if (GenomicColumns.IsSameLocation(OldLoc, NewLocation)) {
				return CurrLocations;
			}
		} // end looping old locations
		
		CurrLocations.add(NewLocation);
		
		return CurrLocations;
	}


	/**
	 * Reads every input file as Inspect results and returns one Object[10] per unmodified peptide
	 * from Utils.GetUnModded, in the slot layout AddTrieLocations reads. Slots 0-6 and 8-9 come
	 * from the row with the lowest FDR, the first such row on a tie, while slot 7 counts all rows.
	 * Example: rows with FDR 0.02, 0.01 and 0.01 keep the second row with a count of 3. A read or
	 * close failure returns null.
	 */
	public Hashtable<String, Object[]> LoadPeptides()
	{
		System.out.println("Loading Peptides...");
		Hashtable<String, Object[]> CurrPeptides = new  Hashtable<String, Object[]>();
		BufferedReader InFile = null;
		String Line = null;
		int FileIndex = 0;
		
		while(FileIndex<InputFiles.length) {
			System.out.println(" ..."+InputFiles[FileIndex]);
			InFile = Utils.openBufferedReader(InputFiles[FileIndex]);
			Line = Utils.readNextLine(InFile, InputFiles[FileIndex]);
			// Reset for each file; each file's '#' line names its columns for InspectAnnotation.
			String[] columnHeaders = null;
			
			while(Line!=null) {
				Line = Line.trim();
				if (Line.length()==0 || Line.charAt(0)=='#') {
					if (Line.length()>0 && Line.charAt(0)=='#') { columnHeaders = Line.substring(1).split("\t"); }
					try {
						Line = InFile.readLine();
					} catch (IOException E) {
						E.printStackTrace();
						return null;
					}
					continue;
				}
				
				InspectAnnotation NewAnn = new InspectAnnotation(Line, columnHeaders);
				String UnModded = Utils.GetUnModded(NewAnn.Annotation);
				if (Debug) { System.out.println("Next Peptide: "+UnModded); }
				
				Object[] Temp = null;
				if (CurrPeptides.containsKey(UnModded)) {
					Temp = CurrPeptides.get(UnModded);
					if (Debug) { System.out.println("but we've seen it before"); }
					
					double OldFDR = ((Double)Temp[5]).doubleValue();
					if (OldFDR > NewAnn.FDR) {
						Temp[0] = NewAnn.SpectrumFile;
						Temp[1] = new Integer(NewAnn.ScanNumber[0]);
						Temp[2] = new Double(NewAnn.MQScore);
						Temp[3] = new Double(NewAnn.FScore);
						// A negative SpecProb is stored as null, and the Add methods then leave
						// the SpecProb column unset.
						if (NewAnn.SpecProb>=0) { Temp[4] = new Double(NewAnn.SpecProb); }
						else { Temp[4] = null; }
						Temp[5] = new Double(NewAnn.FDR);
						Temp[6] = new Integer(NewAnn.SpecFileOffset);
						Temp[8] = new Double(NewAnn.LocalFDR);
						Temp[9] = new Integer(NewAnn.Charge);
					}
					// Counted for every row, whether or not it is the best.
					int OldCount = ((Integer)Temp[7]).intValue();
					OldCount++;
					Temp[7] = new Integer(OldCount);
				} else {
					Temp = new Object[10];
					if (Debug) { System.out.println("but we've never seen it before"); }
					Temp[0] = NewAnn.SpectrumFile;
					Temp[1] = new Integer(NewAnn.ScanNumber[0]);
					Temp[2] = new Double(NewAnn.MQScore);
					Temp[3] = new Double(NewAnn.FScore);
					if (NewAnn.SpecProb>=0) { Temp[4] = new Double(NewAnn.SpecProb); }
					else { Temp[4] = null; }
					Temp[5] = new Double(NewAnn.FDR);
					Temp[6] = new Integer(NewAnn.SpecFileOffset);
					Temp[7] = new Integer(1);
					Temp[8] = new Double(NewAnn.LocalFDR);
					Temp[9] = new Integer(NewAnn.Charge);
				}
				
				CurrPeptides.put(UnModded,Temp);
				try {
					Line = InFile.readLine();
				} catch (IOException E) {
					E.printStackTrace();
					return null;
				}
			} // end loop through lines
			
			try {
				InFile.close();
			} catch (IOException E) {
				E.printStackTrace();
				return null;
			}
			
			FileIndex++;
		} // end looping input files
		
		System.out.println("Total peptides to search: "+CurrPeptides.size());
		if (Debug) { Utils.WaitForEnter(); }
		
		return CurrPeptides;
	}
	
	
	/**
	 * MS-GF+ counterpart of LoadPeptides. It keys by the annotation's unmodified peptide and keeps
	 * the row with the lowest SpecEValue, the first on a tie, in slots 0-3, 5 and 6; slot 4 counts
	 * all rows. This is the layout AddTrieLocations_msgfPlus and AddMS2DBLocations read in
	 * msgfplus mode. Slots 7-9 stay null.
	 */
	public Hashtable<String, Object[]> LoadPeptides_msgfplus()
	{
		System.out.println("Loading Peptides from MSGFPlus...");
		Hashtable<String, Object[]> CurrPeptides = new  Hashtable<String, Object[]>();
		BufferedReader InFile = null;
		String Line = null;
		
		for (int FileIndex=0; FileIndex<InputFiles.length; FileIndex++) {
			System.out.println(" ..."+InputFiles[FileIndex]);
			InFile = Utils.openBufferedReader(InputFiles[FileIndex]);
			Line = Utils.readNextLine(InFile, InputFiles[FileIndex]);
			String[] columnHeaders = null;
			
			while(Line!=null) {
				Line = Line.trim();
				if (Line.length()==0 || Line.charAt(0)=='#') {
					if (Line.length()>0 && Line.charAt(0)=='#') { columnHeaders = Line.substring(1).split("\t"); }
					Line = Utils.readNextLine(InFile, InputFiles[FileIndex]);
					continue;
				}
				
				MSGFPlusAnnotation NewAnn = new MSGFPlusAnnotation(Line, columnHeaders);
				String UnModded = NewAnn.getStringAttribute(MSGFPlusAnnotation.unmoddedPeptide);
				if (Debug) { System.out.println("Next Peptide: "+UnModded); }
				
				Object[] Temp = null;
				if (CurrPeptides.containsKey(UnModded)) {
					Temp = CurrPeptides.get(UnModded);
					if (Debug) { System.out.println("but we've seen it before"); }
					
					double oldEVal = ((Double)Temp[2]).doubleValue();
					if (oldEVal > NewAnn.getDoubleAttribute(MSGFPlusAnnotation.specEValue)) {
						Temp[0] = NewAnn.getStringAttribute(MSGFPlusAnnotation.spectrumFileName);
						Temp[1] = new Integer(NewAnn.getIntAttribute(MSGFPlusAnnotation.spectrumIndex));
						Temp[2] = new Double(NewAnn.getDoubleAttribute(MSGFPlusAnnotation.specEValue));
						Temp[3] = new Double(NewAnn.getDoubleAttribute(MSGFPlusAnnotation.qValue));
						Temp[5] = new Double(NewAnn.getDoubleAttribute("LocalFDR"));
						Temp[6] = new Integer(NewAnn.getIntAttribute(MSGFPlusAnnotation.charge));
					}
					int OldCount = ((Integer)Temp[4]).intValue();
					OldCount++;
					Temp[4] = new Integer(OldCount);
				} else {
					Temp = new Object[10];
					if (Debug) { System.out.println("but we've never seen it before"); }
					Temp[0] = NewAnn.getStringAttribute(MSGFPlusAnnotation.spectrumFileName);
					Temp[1] = new Integer(NewAnn.getIntAttribute(MSGFPlusAnnotation.spectrumIndex));
					Temp[2] = new Double(NewAnn.getDoubleAttribute(MSGFPlusAnnotation.specEValue));
					Temp[3] = new Double(NewAnn.getDoubleAttribute(MSGFPlusAnnotation.qValue));
					Temp[4] = new Integer(1);
					Temp[5] = NewAnn.getDoubleAttribute("LocalFDR");
					Temp[6] = new Integer(NewAnn.getIntAttribute(MSGFPlusAnnotation.charge));
				}
				
				CurrPeptides.put(UnModded,Temp);
				Line = Utils.readNextLine(InFile, InputFiles[FileIndex]);
			} // end loop through lines
			
			Utils.closeBufferedReader(InFile, InputFiles[FileIndex]);
		} // end looping input files
		
		System.out.println("Total peptides to search: "+CurrPeptides.size());
		if (Debug) { Utils.WaitForEnter(); }
		
		return CurrPeptides;
	}
	
	
	/**
	 * Writes one row per location, with columns in the header order for the mode, through the
	 * writer RunLocator opened. A failed write prints its stack trace and the remaining rows are
	 * still tried. Peptides come out in Hashtable enumeration order.
	 */
	public void WriteLocations(Hashtable<String, ArrayList<GenomicLocation>> Locations, boolean msgfplusMode)
	{
		Enumeration<String> Keys = Locations.keys();
		System.out.println("Total Mapped Peptides: "+Locations.size());
		String[] header;
		String Peptide, ToWrite;
		ArrayList<GenomicLocation> Locs;
		GenomicLocation CurrLoc;
		if (msgfplusMode) { header = GenomicColumns.GenomicHeader_msgfplus.trim().split("\t"); }
		else { header = GenomicColumns.GenomicHeader.trim().split("\t"); }
		
		while (Keys.hasMoreElements()) {
			Peptide = Keys.nextElement();
			Locs = Locations.get(Peptide);
			for (int L=0; L<Locs.size(); L++) {
				CurrLoc = Locs.get(L);
				ToWrite = GenomicColumns.toString(header, CurrLoc, "\t");
				try { OutputFileWriter.write(ToWrite+"\n");
				} catch (IOException E) { E.printStackTrace(); }
			}
		} // end looping peptides
	}
	
	
	/**
	 * Sets IsUnique to true for every location of a peptide that has exactly one location across
	 * all databases, and false otherwise, replacing the per-database values the Add methods wrote.
	 * Removing and re-adding at the same index keeps the list order.
	 */
	private Hashtable<String, ArrayList<GenomicLocation>> DetermineUniqueness(Hashtable<String, ArrayList<GenomicLocation>> Locations)
	{
		Enumeration<String> Peptides = Locations.keys();
		String CurrPeptide;
		ArrayList<GenomicLocation> CurrLocs;
		GenomicLocation CurrLoc;
		boolean IsUnique;
		
		while (Peptides.hasMoreElements()) {
			CurrPeptide = Peptides.nextElement();
			CurrLocs = Locations.get(CurrPeptide);
			IsUnique = (CurrLocs.size() == 1);
			for (int i=0; i<CurrLocs.size(); i++) {
				CurrLoc = CurrLocs.remove(i);
				if (IsUnique) { CurrLoc.setAttribute(GenomicColumns.isUniqueHeader, Boolean.toString(true));
				}
				else { CurrLoc.setAttribute(GenomicColumns.isUniqueHeader, Boolean.toString(false)); }
				CurrLocs.add(i, CurrLoc);
			} // end looping locs
			Locations.put(CurrPeptide, CurrLocs);
		} // end looping peptides
	   
		return Locations;
	}
	
	
	/**
	 * Drives a run. It opens the output and writes the '#' header, which already ends in a
	 * newline, then loads the peptides for the mode. It then locates, labels and writes them in
	 * batches of 5000, each batch written before the next is searched. Each peptide falls in
	 * exactly one batch, so its LocationCount and IsUnique are complete. Peptides found in no
	 * database produce no row.
	 */
	public void RunLocator(boolean msgfplusMode)
	{
		try {
			OutputFileWriter = new FileWriter(OutputFile);
			if (msgfplusMode) { OutputFileWriter.write("#"+GenomicColumns.GenomicHeader_msgfplus); }
			else { OutputFileWriter.write("#"+GenomicColumns.GenomicHeader); }
		} catch (IOException E) { ErrorThrower.ThrowError(5, OutputFile); }
		
		Hashtable<String, Object[]> CurrPeptides = null;
		if (!msgfplusMode) { CurrPeptides = LoadPeptides(); }
		else { CurrPeptides = LoadPeptides_msgfplus(); }
		
		Enumeration<String> Peptides = CurrPeptides.keys();
		ArrayList<String> PeptidesToSearch = new ArrayList<String>();
		
		while (Peptides.hasMoreElements()) {
			PeptidesToSearch.add(Peptides.nextElement());
			
			if (PeptidesToSearch.size()>=5000) {
				Hashtable<String, ArrayList<GenomicLocation>> Locs = 
					GetAllLocations(CurrPeptides, PeptidesToSearch, TrieFiles, MS2DBFiles, msgfplusMode);
				Locs = DetermineUniqueness(Locs);
				WriteLocations(Locs, msgfplusMode);
				PeptidesToSearch.clear();
			}
		} // end looping peptides

		// Remainder batch of fewer than 5000 peptides.
		if (PeptidesToSearch.size()>0) {
			Hashtable<String, ArrayList<GenomicLocation>> Locs = 
				GetAllLocations(CurrPeptides, PeptidesToSearch, TrieFiles, MS2DBFiles, msgfplusMode);
			Locs = DetermineUniqueness(Locs);
			WriteLocations(Locs, msgfplusMode);
		} // end looking for another batch of peptides
		
		
		
		try { OutputFileWriter.close();
		} catch (IOException E) { ErrorThrower.ThrowError(8, OutputFile); }
	}


	/**
	 * Parses -r, -w and -t with values and -d and -m as flags. Only the first -r and the first -w
	 * value are used, while every -t value becomes a database.
	 */
	public static void main(String[] args) {
		String[] options = new String[] {"-r", "-w", "-t", "-d", "-m"};
		boolean[] values = new boolean[] {true, true, true, false, false};
		Hashtable<String, ArrayList<String>> CommandLineArgs = Utils.ParseCommandLineMulti(args, options, values);

		if (!CommandLineArgs.containsKey("-r")) {
			System.out.println(UsageInfo);
			ErrorThrower.ThrowError(2, "You must specify an input file");
		}
		ArrayList<String> Temp = CommandLineArgs.get("-r");
		String InputFile = Temp.get(0);

		if (!CommandLineArgs.containsKey("-t")) {
			System.out.println(UsageInfo);
			ErrorThrower.ThrowError(2, "You must specify at least one genomic database of known proteins");
		}
		Temp = CommandLineArgs.get("-t");
		String[] SearchDBs = Utils.ConvertArraylistToStringArray(Temp);

		if (!CommandLineArgs.containsKey("-w")) {
			System.out.println(UsageInfo);
			ErrorThrower.ThrowError(2, "You must specify at an output file");
		}
		Temp = CommandLineArgs.get("-w");
		String OutputFile = Temp.get(0);

		GenomicLocator Locator = new GenomicLocator(InputFile, SearchDBs, OutputFile);
		if (CommandLineArgs.containsKey("-d")) { Locator.Debug = true; }
		
		Locator.RunLocator(CommandLineArgs.containsKey("-m"));
	}

}
