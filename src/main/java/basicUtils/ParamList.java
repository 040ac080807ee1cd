/*
 * Stores named parameters as string arrays in a hashtable, and can load them from a configuration
 * file of 'name=value' lines. ParseParamFile stores names lowercased, and getValue lowercases its
 * argument, so a parsed entry is found by any case. The setParam overloads store names exactly as
 * given. Parameters are printed with ',' between values and written to a file with ';'.
 */
package basicUtils;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.util.Hashtable;

// Holds a table of parameters
public class ParamList{

	private Hashtable<String, String[]> params;

	public ParamList() {
		params = new Hashtable<String, String[]> ();
	}

	public ParamList(String name, String[] value) {
		this();
		params.put(name, value);
	}

	/**
	 * paramOptions and paramNumValues are parallel arrays: option i takes exactly
	 * paramNumValues[i] comma-separated values, and names match ignoring case. Example:
	 * 'Tol=0.5,2,9' with option 'tol' and count 2 stores tol -> ['0.5','2'] and drops the extra
	 * value. A line with fewer values than the count, or an unknown name, is skipped.
	 */
	public static ParamList ParseParamFile(String configFile, String[] paramOptions, int[] paramNumValues) {

		ParamList ret = new ParamList();

		BufferedReader buf = Utils.openBufferedReader(configFile);
		String Line = Utils.readNextLine(buf, configFile);

		while( Line != null){
			String[] vals = Line.split("=");

			// skip lines that carry no "name=value" pair
			if( vals.length < 2){
				Line = Utils.readNextLine(buf, configFile);
				continue;
			}

			String ID = vals[0].toLowerCase();

			String[] Values = null;
			for(int i = 0; i < paramOptions.length; i++) {
				if(ID.compareTo(paramOptions[i].toLowerCase()) == 0 ) {
					Values = new String[paramNumValues[i]];
					break;
				}
			}

			// Only the text between the first and second '=' is used as the value list.
			String[] splitVals = vals[1].split(",");

			if( Values != null && splitVals.length >= Values.length){

				for( int j = 0; j < Values.length; j++)
					Values[j] = splitVals[j];

				ret.setParam(ID.toLowerCase(), Values);
			}

			//Read the next Line..
			Line = Utils.readNextLine(buf, configFile);
		}
		Utils.closeBufferedReader(buf, configFile);
		return ret;
	}

	public void setParam(String name, String[] values) {

		if(params == null)
			return;

		params.put(name, values);
	}

	/**
	 * The name is matched as given, without the lowercasing that getValue applies.
	 */
	public boolean containsParam(String name) {

		if(params == null)
			return false;

		if(params.containsKey(name))
			return true;

		return false;
	}

	public String[] getValue( String name) {

		if(params == null)
			return null;

		if(params.containsKey(name.toLowerCase()))
			return params.get(name.toLowerCase());

		return null;
	}

	public void setParam(String name, String value) {

		if(params==null)
			return;

		String[] t = new String[1];
		t[0] = value;

		params.put(name, t);
	}

	public void printParams() {

		if(params == null)
			System.out.println("ParamList is null");

		String[] keys = Utils.GetHashtableKeysString(params);

		for(int i=0; i < keys.length; i++){
			System.out.println(keys[i] + "=" + Utils.JoinStringArray(params.get(keys[i]), ","));
		}
	}

	public void writeParams(String pathNameFromOutputDir) {
		if(params == null)
			return;

		FileWriter fWrite = Utils.openFileWriter(pathNameFromOutputDir);

		String[] keys = Utils.GetHashtableKeysString(params);

		for(int i=0; i < keys.length; i++){
			// Writes one 'name=v1;v2' line per parameter, in the key order returned by
			// GetHashtableKeysString.
			Utils.writeLine(fWrite, pathNameFromOutputDir, keys[i] + "=" + Utils.JoinStringArray(params.get(keys[i]), ";") + "\n");
		}

		Utils.closeFileWriter(fWrite, pathNameFromOutputDir);

	}

	public void setParam(String name, int value) {

		if(params==null)
			return;

		String[] t = new String[1];
		t[0] = value+"";

		params.put(name, t);
		
	}
}
