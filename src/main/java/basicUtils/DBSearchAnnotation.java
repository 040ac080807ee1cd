/*
 * Parses tab-separated database search result files into row objects that map each header column
 * name to its cell text. A line starting with '#' sets the column names for the rows after it, and
 * each row is checked for 'Protein' and 'Charge' columns. Typed getters parse the stored text on
 * each call, and setters store values back as text. One loader keeps every row in file order; the
 * other keeps, per spectrum, the lowest-valued target row and the lowest-valued decoy row and
 * returns them sorted by that value.
 */
package basicUtils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class DBSearchAnnotation {
	protected String[] header;
	protected Hashtable<String, String> attributes;
	
	public DBSearchAnnotation(String line, String[] header) {
		if (header == null || header.length == 0)
			ErrorThrower.ThrowErrorCustum(100, "No header column specified for the db search annotation");

		// set the header
		this.header = header;
		
		// String.split drops trailing empty fields, so a row whose last cells are blank yields
		// fewer bits than header columns and falls into the short-line check.
		String[] bits = line.split("\t");
		if (bits.length < header.length)
			ErrorThrower.ThrowErrorCustum(100, "Short database search result line!");
		attributes = new Hashtable<String, String>();
		// Extra cells beyond the header are ignored; if a column name repeats in the header, the
		// later cell wins.
		for (int i = 0; i < header.length; i++) {
			attributes.put(header[i], bits[i]);
		}
		
		if (!attributes.containsKey("Protein"))
			ErrorThrower.ThrowError(18, "DBSearch header must contain the column 'Protein'");
		if (!attributes.containsKey("Charge"))
			ErrorThrower.ThrowError(18, "DBSearch header must contain the column 'Charge'");
	}
	
	public String[] getHeader() {
		return header;
	}
	
	public static DBSearchAnnotation[] LoadResultsFileIncreasingOrderTwoVotes_Double(String fileName, String colName, String specFileColName, String scanIndexColName) {
		double currVal;
		String hashKey;
		DBSearchAnnotation ann;
		boolean isDecoy;
		double otherVal;
		
		Hashtable<String, DBSearchAnnotation[]> bestHash = new Hashtable <String, DBSearchAnnotation[]>();
		DBSearchAnnotation[] prevAnns;
		BufferedReader buf = Utils.openBufferedReader(fileName);
		String line = Utils.readNextLine(buf, fileName);
		String[] headerCols = null;
		while (line != null) {
			line = line.trim();
			if (line.length() == 0) {
				line = Utils.readNextLine(buf, fileName);
				continue;
			}
			// The header may be redefined mid-file; a data row seen before any header reaches the
			// constructor with a null header.
			if (line.charAt(0) == '#') {
				line = line.substring(1);
				headerCols = line.split("\t");
				
			} else {
				ann = new DBSearchAnnotation(line, headerCols);
				currVal = ann.getDoubleAttribute(colName);
				isDecoy = Utils.IsDecoyProtein(ann.attributes.get("Protein"));
				// Rows are grouped per spectrum by spectrum file plus scan index, for example
				// "run1.mgf@42".
				hashKey = ann.getStringAttribute(specFileColName) + "@" + ann.getStringAttribute(scanIndexColName);
				if (bestHash.containsKey(hashKey)) {
					prevAnns = bestHash.get(hashKey);
					// Slot 1 holds the best decoy row and slot 0 the best target row; the strict
					// less-than keeps the earlier row on ties, so lower values count as better.
					if (isDecoy) {
						if (prevAnns[1] == null)
							prevAnns[1] = ann;
						else {
							otherVal = Double.parseDouble(prevAnns[1].attributes.get(colName));
							if (currVal < otherVal)
								prevAnns[1] = ann;
						}
					} else {
						if (prevAnns[0] == null)
							prevAnns[0] = ann;
						else {
							otherVal = Double.parseDouble(prevAnns[0].attributes.get(colName));
							if (currVal < otherVal)
								prevAnns[0] = ann;
						}
					}
					bestHash.put(hashKey, prevAnns);
				} else {
					prevAnns = new DBSearchAnnotation[2];
					prevAnns[0] = null;
					prevAnns[1] = null;
					if (isDecoy)
						prevAnns[1] = ann;
					else
						prevAnns[0] = ann;
					bestHash.put(hashKey, prevAnns);
				}
			}
			line = Utils.readNextLine(buf, fileName);
		}
		Utils.closeBufferedReader(buf, fileName);
		// now pull out all the anns
		ArrayList<DBSearchAnnotation> anns = new ArrayList<DBSearchAnnotation>();
		String[] keys = Utils.GetHashtableKeysString(bestHash);
		
		for (int i = 0; i < keys.length; i++) {
			DBSearchAnnotation[] currAnns = bestHash.get(keys[i]);
			// Decoy is inserted before target, so with equal values the target row ends up after
			// the decoy.
			anns = insertInIncreasingOrder_Double(anns, currAnns[1], colName);
			anns = insertInIncreasingOrder_Double(anns, currAnns[0], colName);
		}
		
		return DBSearchAnnotation.convertDBSearchAnnotationArrayListToArray(anns);
	}
	
	/**
	 * Linear insertion before the first strictly larger value, so equal values go after existing
	 * ones: inserting 3 into [1,3,5] gives [1,3,3,5].
	 */
	protected static ArrayList<DBSearchAnnotation> insertInIncreasingOrder_Double(ArrayList<DBSearchAnnotation> anns, DBSearchAnnotation dbSearchAnnotation, String colName) {
		if (dbSearchAnnotation == null)
			return anns;
		double val = Double.parseDouble(dbSearchAnnotation.attributes.get(colName));
		double listVal;
		boolean found = false;
		for (int j = 0; j < anns.size(); j++) {
			listVal = Double.parseDouble(anns.get(j).attributes.get(colName));
			if (val < listVal) {
				anns.add(j, dbSearchAnnotation);
				found = true;
				break;
			}
		}
		if (!found)
			anns.add(dbSearchAnnotation);
		return anns;
	}
	
	public static DBSearchAnnotation[] convertDBSearchAnnotationArrayListToArray(ArrayList<DBSearchAnnotation> anns) {
		// Returns null for an empty list, unlike LoadResultsFile, which returns an empty array.
		if (anns == null || anns.size() == 0)
			return null;
		DBSearchAnnotation[] ret = new DBSearchAnnotation[anns.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = anns.get(i);
		}
		return ret;
	}
	
	/**
	 * Merges rawAnns into the sorted list in a single pass, which needs rawAnns already in
	 * increasing order; equal values are placed before matching list entries. Example: list [2,4]
	 * and raw [1,3,5] give [1,2,3,4,5], with 5 added once j reaches the list end.
	 */
	public static ArrayList<DBSearchAnnotation> insertInIncreasingOrder_Double(ArrayList<DBSearchAnnotation> allAnnsSorted, DBSearchAnnotation[] rawAnns, String colName) {
		int i, j;
		double insertVal, listValue;
		if (allAnnsSorted == null)
			allAnnsSorted = new ArrayList<DBSearchAnnotation>();
		j = 0;
		// MAX_VALUE marks that j has passed the end of the list, so the while loop stops
		// advancing.
		listValue = Double.MAX_VALUE;
		if (allAnnsSorted.size() > j)
			listValue = Double.parseDouble(allAnnsSorted.get(j).attributes.get(colName));
		for (i = 0; j < allAnnsSorted.size() && i < rawAnns.length; i++) {
			insertVal = Double.parseDouble(rawAnns[i].attributes.get(colName));
			while (j < allAnnsSorted.size() && insertVal > listValue) {
				j++;
				listValue = Double.MAX_VALUE;
				if (allAnnsSorted.size() > j)
					listValue = Double.parseDouble(allAnnsSorted.get(j).attributes.get(colName));
			}
			// After the insert, j points at the element that was at j, so listValue still matches
			// it.
			allAnnsSorted.add(j++, rawAnns[i]);
		}
		
		// add all the remaining ones
		while (i < rawAnns.length) {
			allAnnsSorted.add(rawAnns[i]);
			i++;
		}
		return allAnnsSorted;
	}
	
	/**
	 * If ThrowError returns instead of stopping, the caller gets -1 for a missing column, which is
	 * indistinguishable from a real -1.
	 */
	public int getIntAttribute(String colName) {
		if (attributes.containsKey(colName)) {
			return Integer.parseInt(attributes.get(colName));
		}
		ErrorThrower.ThrowError(18, "DB search results do not have a column for '" + colName + "'");
		return -1;
	}
	
	public double getDoubleAttribute(String colName) {
		if (attributes.containsKey(colName)) {
			return Double.parseDouble(attributes.get(colName));
		}
		ErrorThrower.ThrowError(18, "DB search results do not have a column for '" + colName + "'");
		return -1.0;
	}
	
	public boolean getBooleanAttribute(String colName) {
		if (attributes.containsKey(colName)) {
			return Boolean.parseBoolean(attributes.get(colName));
		}
		ErrorThrower.ThrowError(18, "DB search results do not have a column for '" + colName + "'");
		return false;
	}
	
	public String getStringAttribute(String colName) {
		if (attributes.containsKey(colName)) {
			return attributes.get(colName);
		}
		ErrorThrower.ThrowError(18, "DB search results do not have a column for '" + colName + "'");
		return null;
	}
	
	public void setAttribute(String colName, double value) {
		// Values are stored as their string form, for example 0.5 becomes "0.5", which
		// getDoubleAttribute parses back.
		attributes.put(colName, value + "");
	}
	
	public void setAttribute(String colName, boolean value) {
		attributes.put(colName, value + "");
	}

	public String[] getAttributeNames() {
		return Utils.GetHashtableKeysString(attributes);
	}
	
	@Override
	public String toString() {
		String[] keys = Utils.GetHashtableKeysString(attributes);
		String ret = "";
		for (int i = 0; i < keys.length; i++) {
			// Each pair ends with a comma, including the last one.
			ret += keys[i] + "=" + attributes.get(keys[i]) + ",";
		}
		return ret;
	}
	
	public String toString(String[] headers, String delim) {
		String ret = "";
		
		for (int i = 0; i < headers.length; i++) {
			if (i == 0)
				ret +=  attributes.get(headers[i]);
			else
				ret =  ret + delim + attributes.get(headers[i]); 
		}

		return ret;
	}
	
	/**
	 * Keeps every data row in file order and does no deduplication or sorting.
	 */
	public static DBSearchAnnotation[] LoadResultsFile(String fileName) {
		ArrayList<DBSearchAnnotation> tempList = new ArrayList<DBSearchAnnotation>();
		BufferedReader buf = Utils.openBufferedReader(fileName);
		String line = Utils.readNextLine(buf, fileName);
		String[] header = null;
		while (line != null) {
			line = line.trim();
			if (line.length() == 0) {
				line = Utils.readNextLine(buf, fileName);
				continue;
			}
			if (line.charAt(0) == '#') {
				header = line.substring(1).split("\t");
				line = Utils.readNextLine(buf, fileName);
				continue;
			}
			DBSearchAnnotation newAnn = new DBSearchAnnotation(line, header);
			
			tempList.add(newAnn);
			line = Utils.readNextLine(buf, fileName);
		}
		Utils.closeBufferedReader(buf, fileName);
		
		DBSearchAnnotation[] ret = new DBSearchAnnotation[tempList.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = tempList.get(i);
		}
		return ret;
	}
}
