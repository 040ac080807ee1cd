/*
 * Turns tab-separated database-search result rows into annotations keyed by header column names,
 * and loads whole result files of them. The constructor first lets the superclass call run, then
 * rewrites entries in attributes: it trims the spectrum ID, adds an unmodified peptide, and splits
 * the first protein entry into a name plus one-letter Prefix and Suffix residues. Both loaders
 * read a file line by line. They treat each line starting with '#' as the header for the rows
 * after it and build one annotation per row, so a header line has to come before the data rows.
 */
package basicUtils;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class MSGFPlusAnnotation extends DBSearchAnnotation{
	
	
	/**
	 * Column-name keys used to look values up in attributes. They are public and not final, so
	 * reassigning one changes lookups in every instance.
	 */
	public static String spectrumFileName = "SpecFile";
	
	public static String spectrumIndex = "SpecID";		//scan # we use
	
	public static String scanNumber = "ScanNum";
	
	public static String fragMethod = "FragMethod";
	
	public static String precursorMZ = "Precursor";
	
	public static String precursorError = "PrecursorError(Da)";
	
	public static String charge = "Charge";
	
	public static String peptide = "Peptide";
	
	public static String unmoddedPeptide = "UnmoddedPeptide";
	
	public static String specEValue = "SpecEValue";
	
	public static String qValue = "QValue";
	
	public static String protein = "Protein";
	
//	We really need to make the parser order independent 
	public static String defaultHeader = "SpecFile\tSpecID\tScanNum\tTitle\tFragMethod\tPrecursor\tIsotopeError\tPrecursorError(Da)\tCharge\t" +
											"Peptide\tProtein\tDeNovoScore\tMSGFScore\tSpecEValue\tEValue\tQValue\tPepQValue";
	
	
	/**
	 * headerCols must name the columns of line in order. Every step below only reads or overwrites
	 * entries in attributes after the superclass call.
	 */
	public MSGFPlusAnnotation(String line, String[] headerCols) {
		super(line, headerCols);
		
		boolean localDebug = false; 
	
		
		//keep only the part after "=" in the spectrum index

		
		if(attributes.containsKey(spectrumIndex)){
			String val = attributes.get(spectrumIndex);
			if(localDebug)
				System.out.println("SpecID: " + val);
			// For a value like 'index=12', only the text after the first '=' is kept, giving '12'.
			// With more than one '=', split keeps just the piece between the first and second. A
			// value without '=' is stored unchanged.
			if(val.indexOf("=") >= 0)
				attributes.put(spectrumIndex, val.split("=")[1]);
			else
				attributes.put(spectrumIndex, val);
		}
		
		if(attributes.containsKey(peptide)){
			String pep = attributes.get(peptide);
			// The stripped sequence is stored under UnmoddedPeptide, next to the Peptide value,
			// which is left as read.
			String unModded = Utils.GetUnModded(pep);
	
			if(localDebug){
				System.out.println("UnmoddedPeptide: " + unModded);
				System.out.println("Peptide: " + pep);
			}
		
			attributes.put(unmoddedPeptide, unModded);
		}
		
		//next, parse the protein
		
		
		if(attributes.containsKey(protein) && (!attributes.containsKey("Prefix"))){
			
			// Only the first of several ';'-separated protein entries is kept. The Prefix check
			// above means a row that already has a Prefix column keeps its protein text untouched.
			String protein = attributes.get(MSGFPlusAnnotation.protein).split(";")[0];
			
			if(localDebug)
				System.out.println("Protein: " + protein);
			
			String[] temp = protein.split("\\(");
			
			if(temp.length < 2)
				System.out.println("Protein: " + protein);
			
			// Example: 'Prot1(pre=K,post=A)' splits at '(' into the name 'Prot1' and the flank
			// text 'pre=K,post=A)'.
			String abuttingInfo = protein.split("\\(")[1];
			abuttingInfo.substring(0, abuttingInfo.length()-1);		//get rid of closing parenthesis
					
			protein	= protein.split("\\(")[0];
			
			
			attributes.put(MSGFPlusAnnotation.protein, protein);
			
			//abuttingInfo = Pre=*,Post=-
			String[] abuttingBits = abuttingInfo.split(",");
			
			
			// Each part keeps the first character after its '=', so 'pre=K,post=A)' gives Prefix
			// 'K' and Suffix 'A'. The trailing ')' never reaches the stored values.
			String prefix = "" + abuttingBits[0].split("=")[1].charAt(0);
			String suffix = "" + abuttingBits[1].split("=")[1].charAt(0);
			
			attributes.put("Prefix", prefix);
			attributes.put("Suffix", suffix);
			
		}
		
	}

	
	
	
	
	/**
	 * For each spectrum-file-plus-scan key, keeps the lowest-valued target row and the
	 * lowest-valued decoy row among rows whose colName value is at most maxValue. Returns all kept
	 * rows in increasing order of colName.
	 */
	public static DBSearchAnnotation[] LoadResultsFileIncreasingOrderTwoVotes_Double(String fileName, String colName, String specFileColName, String scanIndexColName, double maxValue){

		// Maps 'specFile@scanIndex' to a two-slot array: slot 0 holds the best target, slot 1 the
		// best decoy. Either slot may stay null.
		Hashtable<String, DBSearchAnnotation[]> bestHash = new Hashtable<String, DBSearchAnnotation[]>();
		
		BufferedReader buf = Utils.openBufferedReader(fileName);
		
//		 make sure to move past comments, get to header
		String line = Utils.readNextLine(buf,fileName);
		
	
		String[] headerCols = null;
		
		while(line != null){
			line = line.trim();
			if(line.length() == 0){
				line = Utils.readNextLine(buf,fileName);
				continue;
			}
	
			else{
			
				if(line.charAt(0) == '#'){
					line = line.substring(1);
	//				parse this line
					headerCols = line.split("\t");
				}
				else{
					DBSearchAnnotation ann = new MSGFPlusAnnotation(line, headerCols);
					
					double currVal = ann.getDoubleAttribute(colName);
					
					
					//only want to keep anns that are to have value less than max
					if(currVal <= maxValue){
						boolean isDecoy = Utils.IsDecoyProtein(ann.attributes.get(MSGFPlusAnnotation.protein));
						// Example key: 'run1.mzML@1234'. Rows from different spectrum files with
						// the same scan never collide.
						String hashKey = ann.getStringAttribute(specFileColName) + "@" + ann.getStringAttribute(scanIndexColName);
						
						//if there is something already in the hash
						if(bestHash.containsKey(hashKey)){
							DBSearchAnnotation[] prevAnns = bestHash.get(hashKey);
							
							// A new row replaces the stored one of the same kind only if its value
							// is strictly lower, so on a tie the row read first stays.
							if(isDecoy)
							{
								
								if(prevAnns[1] == null)
									prevAnns[1] = ann;
								else{
									double otherVal = Double.parseDouble(prevAnns[1].attributes.get(colName));
									if(currVal < otherVal)
										prevAnns[1] = ann;
								}
									
							}
							else if(!isDecoy){
								if(prevAnns[0] == null)
									prevAnns[0] = ann;
								else{
									double otherVal = prevAnns[0].getDoubleAttribute(colName);
									if(prevAnns[0] == null || currVal < otherVal)
										prevAnns[0] = ann;
								}
							}
							bestHash.put(hashKey, prevAnns);
						}
						//if we haven't encountered this spec/scan
						else{
							DBSearchAnnotation[] prevAnns = new DBSearchAnnotation[2];
							prevAnns[0] = null;
							prevAnns[1] = null;
							
							if(isDecoy)
								prevAnns[1] = ann;
							else
								prevAnns[0] = ann;
							bestHash.put(hashKey, prevAnns);
						}
					}
					
				}
			}
			line = Utils.readNextLine(buf,fileName);
		}
		Utils.closeBufferedReader(buf, fileName);
		
		ArrayList<DBSearchAnnotation> anns = new ArrayList<DBSearchAnnotation>();
		
		// Both slots of each key are passed to insertInIncreasingOrder_Double, decoy first, then
		// target, so the result is ordered by colName across all keys.
		String[] keys = Utils.GetHashtableKeysString(bestHash);
		
		for(int i=0; i < keys.length; i++){
			DBSearchAnnotation[] currAnns = bestHash.get(keys[i]);
			
			anns = DBSearchAnnotation.insertInIncreasingOrder_Double(anns, currAnns[1], colName);
			anns = DBSearchAnnotation.insertInIncreasingOrder_Double(anns, currAnns[0], colName);
		}
	
		return DBSearchAnnotation.convertDBSearchAnnotationArrayListToArray(anns);
	}
	
	
/**
 * Collects the distinct unmodified peptide sequences from one result file, or from each entry
 * listed in a directory. Each file's '#' line locates the Peptide column for the rows below it.
 */
public static String[] LoadPeptidesDir(String knownPeptidesDir) {
		
		
		String[] fileNames = null;
		if(Utils.IsFile(knownPeptidesDir)){
			fileNames = new String[1];
			fileNames[0] = knownPeptidesDir;
		}
		else if(Utils.IsDir(knownPeptidesDir)){
			fileNames = Utils.ListDir(knownPeptidesDir);
		}
		
		// The HashSet drops duplicates, so a sequence seen in several rows or files is returned
		// once. The array order follows the set, not the files.
		HashSet<String> tempPepList = new HashSet<String>();
		String[] header = null;
		
		for(int i=0; i < fileNames.length; i++){
			BufferedReader buf = Utils.openBufferedReader(fileNames[i]);
			String line = null;
			
			line = Utils.readNextLine(buf, fileNames[i]);
			
					
			while(line != null){
				line = line.trim();
				if(line.length() == 0){
					line = Utils.readNextLine(buf, fileNames[i]);
					continue;
				}
		
				else{
					if(line.charAt(0) == '#'){
						header = line.substring(1).split("\t");
						
					}
					//regular line
					else {
						MSGFPlusAnnotation ann = new MSGFPlusAnnotation(line, header);
						tempPepList.add(Utils.GetUnModded(ann.getStringAttribute(peptide)));
						
					}
				}
				line = Utils.readNextLine(buf, fileNames[i]);
			}
			Utils.closeBufferedReader(buf, fileNames[i]);
		}
		return Utils.ConvertHashSetToStringArray(tempPepList);
	}
	
}
