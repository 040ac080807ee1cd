package basicUtils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;

/* GFFFramePredictor
 * 
 * This script adds a frame to GFF files that currently contain none.  This is generally
 * the case with mapped ESTs.  There are two modes for adding frames: 1) Use all in the file and 2) Use the one
 * with the longest open reading frame (unimplemented).
 * 
 * Assumptions:
 * 1.  Coordinates for the features to be linked are always in increasing coordinate order.
 */
public class GFFFramePredictor {
	/* Constants */
	private static final String DEFAULT_ATT_TAG = "parent";
	private static final String DEFAULT_FEATURE_NAME = "cds";
	
	public static String usageInfo = "basicUtils.GFFFramePredictor version 2012.03.20\n" +
			"This script adds a frame to GFF files that currently contain none.  This is generally\n" +
			"the case with mapped ESTs.  There are two modes for adding frames: 1) Use all in the file and 2) Use the one\n" +
			"with the longest open reading frame (unimplemented).\n" +
			"Assumptions:\n" +
			" 1.  Coordinates for the features to be linked are always in increasing coordinate order.\n" +
			"Usage:\n" +
			" -r [FILE] Input GFF file\n" +
			" -w [FILE] Output GFF file with newly predicted frames\n(" + 
			"-n [NAME] Name in attribute column to link exons of the same match, case-insensitive (default: " +
			"Parent)\n(" +
			"-t [NAME] Type of feature to consider, case insensitive (default: CDS)\n" +
			"";
	
	private String gffFileName, outputFileName, attTag, featureName;
	private boolean debug = false;
	
	public GFFFramePredictor(String gffFileName, String outputFileName, String attTag, String featureName) {
		if (!Utils.IsFile(gffFileName))
			ErrorThrower.ThrowError(4, gffFileName);
		this.gffFileName = gffFileName;
		this.outputFileName = outputFileName;
		this.attTag = attTag;
		this.featureName = featureName;
	}
	
	public static void main(String[] args) {
        String[] options = { "-r", "-w", "-n", "-t", "-d" };
        boolean[] values = new boolean[] { true, true, true, true, false };

        Hashtable CommandLineArgs = Utils.ParseCommandLine(args, options, values);

        String gffFileName, outputFileName, attTag, featureName;
        // -r, -w and -t must all be given, even though -t has a default.
        if (!CommandLineArgs.containsKey("-r") || !CommandLineArgs.containsKey("-w") || !CommandLineArgs.containsKey("-t")) {
            System.err.println("ERROR: Must specify an input file/directory, a proteome file, and a choosing scheme!");
            System.err.println(usageInfo);
            System.exit(0);
        }
        
		gffFileName = (String) CommandLineArgs.get("-r");
		outputFileName = (String) CommandLineArgs.get("-w");
		
		// set variables to defaults
		attTag = GFFFramePredictor.DEFAULT_ATT_TAG;
		featureName = GFFFramePredictor.DEFAULT_FEATURE_NAME;
		
		// see if the variables are to be overwritten
		if (CommandLineArgs.containsKey("-n"))
			attTag = (String) CommandLineArgs.get("-n");
		if (CommandLineArgs.containsKey("-t"))
			featureName = (String) CommandLineArgs.get("-t");

		GFFFramePredictor p = new GFFFramePredictor(gffFileName, outputFileName, attTag, featureName);
		if (CommandLineArgs.containsKey("-d"))
			p.debug = true;
		p.runPrediction();		
	}
	
	/**
	 * Groups consecutive features of the chosen type that share the link attribute. Each group is
	 * written three times, once per starting frame, with the link value renamed to
	 * "<parent>.frame0", ".frame1" and ".frame2". Comment lines, blank lines and features of other
	 * types are not written to the output.
	 */
	public void runPrediction() {				
		String currParent = null;
		ArrayList currLines = new ArrayList();
		int currStrand = Integer.MAX_VALUE;
		int prevEnd = -1, frame, start, end, newStart, newEnd, prevStart = -1, prefix, suffix, strand;
		String[] bits;
		Hashtable atts;
		String parent;
		BufferedReader buf;
		FileWriter f;
		// loop through GFF file
		buf = Utils.openBufferedReader(gffFileName);
		String line = Utils.readNextLine(buf, gffFileName);
		f = Utils.openFileWriter(outputFileName);
		while (line != null) {
			line = line.trim();
			if (line.length() == 0 || line.charAt(0) == '#') {
				line = Utils.readNextLine(buf, gffFileName);
				continue;
			}
			bits = line.split("\t");
			if (debug) {
				System.out.println(line);
				System.out.println("feature type: " + bits[GFFFile.GFFColumns.FeatureType]);
			}
			if (bits[GFFFile.GFFColumns.FeatureType].equalsIgnoreCase(featureName)) {
				// first find out if this new guy has the same parent as the last guy
				atts = GFFFile.getAttributesFromCol(bits[GFFFile.GFFColumns.Attributes]);
				// The lookup uses the lowercased tag; if control returns from the error call, the
				// line is skipped.
				if (!atts.containsKey(attTag.toLowerCase())) {
					ErrorThrower.ThrowErrorCustum(100, "GFF attributes do not contain tag '" + attTag + "': " + bits[GFFFile.GFFColumns.Attributes]);
					line = Utils.readNextLine(buf, gffFileName);
					continue;
				}
				parent = (String) atts.get(attTag.toLowerCase());
				newStart = Integer.parseInt(bits[GFFFile.GFFColumns.Start]);
				newEnd = Integer.parseInt(bits[GFFFile.GFFColumns.End]);
				strand = GFFFile.getStrand(line);
				
				if (debug)
					System.out.println(parent + " - " + strand);
				// Only consecutive lines are joined; a parent that shows up again after another
				// parent starts a separate group under the same name.
				if (currParent != null && parent.equals(currParent)) {
					// the same parent, we append this guy to the last set
					// but first make sure features are in increasing coordinate order!
					if (Utils.HasOverlap(prevStart - 1, prevEnd, newStart - 1, newEnd)) {
						// warn the user and skip this feature
						ErrorThrower.ThrowWarningCustom(101, "Current feature overlaps previous feature in this group: " + line);
					} else {
						currLines.add(bits);
						if (debug)
							System.out.println("Continuing previous feature!");
						prevStart = newStart;
						prevEnd = newEnd;
					}
				} else {
					// a new parent
					// write out the previous group once for each of the 3 frames
					if (currParent != null) {
						if (debug)
							System.out.println("Starting a new feature!!!");
						// we have 3 new copies for each frame
						prefix = 0;
						suffix = 0;
						for (frame = 0; frame < 3; frame++) {
							prefix = frame;
							suffix = frame;
							if (debug)
								System.out.println("Frame: " + frame);
							for (int i = 0; i < currLines.size(); i++) {
								String[] currBits = (String[]) currLines.get(i);
								// Work on a copy so the stored fields stay unchanged for the other
								// two frames.
								String[] newBits = new String[currBits.length];
								for (int j = 0; j < currBits.length; j++) {
									newBits[j] = currBits[j];
								}
								start = Integer.parseInt(currBits[GFFFile.GFFColumns.Start]);
								end = Integer.parseInt(currBits[GFFFile.GFFColumns.End]);
								
								String newParent = currParent + ".frame" + frame;
								Hashtable currAtts = GFFFile.getAttributesFromCol(newBits[GFFFile.GFFColumns.Attributes]);
								currAtts.put(attTag.toLowerCase(), newParent);
								// add the new parent name for this frame to the feature
								newBits[GFFFile.GFFColumns.Attributes] = GFFFile.setAttributesCol(currAtts);
								
								// adjust our coordinates
								// do not use the frames listed in the original GFF file, use the ones we calculate
								if (i == 0) {
									// Frame f drops the first f bases of the first feature, which
									// then gets phase 0.
									start += frame;
									prefix = 0;
									suffix = 0;
								}
								if (currStrand == 1) { // forward strand
									newBits[GFFFile.GFFColumns.Start] = start + "";
									newBits[GFFFile.GFFColumns.Frame] = prefix + "";
									// Forward strand: suffix is the number of bases left after the
									// last full codon, and the next feature's phase is the number
									// of bases it must give to finish that codon. Example: 100-110
									// with phase 0 has length 11 and suffix 2, so the next feature
									// gets phase 1.
									suffix = (end - start + 1 - prefix) % 3;				
									if (debug) {
										System.out.println("Forward strand (" + i + "): ");
										System.out.println("(" + prefix + ") " + start + "-" + end + "(" + suffix + ")");
									}
									prefix = (3 - suffix) % 3;
								} else {
									newBits[GFFFile.GFFColumns.Start] = start + "";
									// Reverse strand: the phase is counted from the end, using the
									// suffix carried from the previous feature. Example: 100-110
									// with suffix 0 gives phase 2, so the next feature starts with
									// suffix 1.
									prefix = (end - start + 1 - suffix) % 3;
									newBits[GFFFile.GFFColumns.Frame] = prefix + "";
									if (debug) {
										System.out.println("Reverse strand (" + i + "): ");
										System.out.println("(" + suffix + ") " + start + "-" + end + "(" + prefix + ")");
									}
									suffix = (3 - prefix) % 3;
								}
								// The last feature's end is cut back so it stops on a codon
								// boundary. Example: forward 200-210 with phase 1 leaves suffix 1,
								// giving 200-209.
								if (i == currLines.size() - 1) {
									// trim off the last frame characters depending on strand in case they are
									// incomplete codons
									if (currStrand == 1)
										end -= suffix;
									else {
										// On the reverse strand the last feature is trimmed by its
										// phase and is then written with phase 0.
										end -= prefix;
										newBits[GFFFile.GFFColumns.Frame] = 0 + "";
									}
									newBits[GFFFile.GFFColumns.End] = end + "";
								}
								// write the current bit out
								Utils.writeLine(f, outputFileName, Utils.JoinStringArray(newBits, "\t") + "\n");
							}
							if (debug) {
								// In debug mode this pauses after each frame of a group; the final
								// group does not pause.
								Utils.WaitForEnter();
							}
						}
						currLines.clear();
					} else if (debug)
						System.out.println("First guy!");
					// start a new group with this feature
					currLines.add(bits);
					prevStart = newStart;
					prevEnd = newEnd;
					// The strand of the first feature is used for the whole group; the strands of
					// later features are not checked.
					currStrand = strand;
					currParent = parent;	
				}
			} else
				if (debug)
					System.out.println("Skipping because wrong feature type");
			// advance to the next line
			line = Utils.readNextLine(buf, gffFileName);
		}
		// replicate for the last one
		if (currLines.size() > 0) {
			if (debug)
				System.out.println("Last guy");
			// we have 3 new copies for each frame
			prefix = 0;
			suffix = 0;
			for (frame = 0; frame < 3; frame++) {
				prefix = frame;
				suffix = frame;
				if (debug)
					System.out.println("Frame: " + frame);
				for (int i = 0; i < currLines.size(); i++) {
					String[] currBits = (String[]) currLines.get(i);
					String[] newBits = new String[currBits.length];
					for (int j = 0; j < currBits.length; j++) {
						newBits[j] = currBits[j];
					}
					start = Integer.parseInt(currBits[GFFFile.GFFColumns.Start]);
					end = Integer.parseInt(currBits[GFFFile.GFFColumns.End]);
					
					String newParent = currParent + ".frame" + frame;
					Hashtable currAtts = GFFFile.getAttributesFromCol(newBits[GFFFile.GFFColumns.Attributes]);
					currAtts.put(attTag.toLowerCase(), newParent);
					// add the new parent name for this frame to the feature
					newBits[GFFFile.GFFColumns.Attributes] = GFFFile.setAttributesCol(currAtts);
					
					// adjust our coordinates
					// do not use the frames listed in the original GFF file, use the ones we calculate
					if (i == 0) {
						start += frame;
						prefix = 0;
						suffix = 0;
					}
					if (currStrand == 1) { // forward strand
						newBits[GFFFile.GFFColumns.Start] = start + "";
						newBits[GFFFile.GFFColumns.Frame] = prefix + "";
						suffix = (end - start + 1 - prefix) % 3;				
						if (debug) {
							System.out.println("Forward strand (" + i + "): ");
							System.out.println("(" + prefix + ") " + start + "-" + end + "(" + suffix + ")");
						}
						prefix = (3 - suffix) % 3;
					} else {
						newBits[GFFFile.GFFColumns.Start] = start + "";
						prefix = (end - start + 1 - suffix) % 3;
						newBits[GFFFile.GFFColumns.Frame] = prefix + "";
						if (debug) {
							System.out.println("Reverse strand (" + i + "): ");
							System.out.println("(" + suffix + ") " + start + "-" + end + "(" + prefix + ")");
						}
						suffix = (3 - prefix) % 3;
					}
					if (i == currLines.size() - 1) {
						// trim off the last frame characters depending on strand in case they are
						// incomplete codons
						if (currStrand == 1)
							end -= suffix;
						else {
							end -= prefix;
							newBits[GFFFile.GFFColumns.Frame] = 0 + "";
						}
						newBits[GFFFile.GFFColumns.End] = end + "";
					}
					// write the current bit out
					Utils.writeLine(f, outputFileName, Utils.JoinStringArray(newBits, "\t") + "\n");
				}

			} 
		}
		
		Utils.closeBufferedReader(buf, gffFileName);
		Utils.closeFileWriter(f, outputFileName);	
	}

}
