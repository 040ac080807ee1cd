/*
 * Reads a result file whose first line must be a '#' header into InspectAnnotation objects,
 * keeping rows from the top until one has an FDR above the given threshold.
 */
package basicUtils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.util.ArrayList;

public class MSGFPlusParser {

	
	public MSGFPlusParser(String fileName){
		
		
	}
	
	
	
	
	
	public static InspectAnnotation[] getAllPSMs(String fileName, double fdr){
		
		if(!Utils.IsFile(fileName))
			ErrorThrower.ThrowError(1, "Invalid file name '" + fileName + "'");
		
		BufferedReader buf = Utils.openBufferedReader(fileName);
		String headerLine = Utils.readNextLine(buf, fileName);
		if(headerLine.charAt(0) != '#'){
			ErrorThrower.ThrowError(12, "First line of msgfplus result file must be a header line begining with '#'");
		}
		// Header names are lowercased after the '#' is dropped, so InspectAnnotation receives
		// lower-case column names.
		headerLine = headerLine.substring(1).toLowerCase();
		String[] columnNames = headerLine.split("\t");
		
		ArrayList<InspectAnnotation> res = new ArrayList<InspectAnnotation>();
		
		String line = Utils.readNextLine(buf, fileName);
		while(line != null){
			InspectAnnotation ann = new InspectAnnotation(line, true, columnNames);
			
			
			// Reading stops at the first row above fdr. Later rows are never seen, even if they
			// would pass, so only the leading run is returned.
			if(ann.FDR <= fdr)
			res.add(ann);
			
			else break;
			
			line = Utils.readNextLine(buf, fileName);
		}
		
		Utils.closeBufferedReader(buf, fileName);
		
		return InspectAnnotation.ArrayListToList(res);
	}
	
}
