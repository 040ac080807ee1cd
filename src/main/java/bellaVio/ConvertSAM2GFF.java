package bellaVio;

import basicUtils.Utils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Converts SAM alignments to GFF: one exon line per aligned block of every mapped record, the
 * blocks of a record being split at the introns ('N') of its CIGAR.
 */
public class ConvertSAM2GFF {
	public static String usageInfo = "ConvertSAM2GFF version 0.1\n"
		    + "Usage: java bellaVio.ConvertSAM2GFF\n"
		    + " -s [FILE] SAM file, or a text file listing one SAM file per line\n"
		    + " -o [FILE] Output GFF file name\n";

	public static void main(String[] args) {
		String[] options = { "-s", "-o" };
		boolean[] values = {true, true};
		Hashtable<String, String> commandLineArgs = Utils.ParseCommandLine(args, options, values);
		if(!commandLineArgs.containsKey("-s") || !commandLineArgs.containsKey("-o")) {
		      System.out.println(usageInfo);
		      ErrorThrower.ThrowError(2, "Must specify a SAM file and an output GFF file");
		}
		String samFile = commandLineArgs.get("-s");
		if(!Utils.IsFile(samFile)) {
		      ErrorThrower.ThrowError(1, "Input SAM file '" + samFile + "' does not exist");
		}
		convert(getSAMFiles(samFile), commandLineArgs.get("-o"));
	}

	/**
	 * A file whose first line names an existing file is a list of SAM files, otherwise it is a SAM
	 * file itself.
	 */
	private static String[] getSAMFiles(String samFile) {
		ArrayList<String> files = new ArrayList<String>();
		BufferedReader reader = Utils.openBufferedReader(samFile);
		String line = Utils.readNextLine(reader, samFile);
		if(line != null && Utils.IsFile(line.trim())) {
			while(line != null) {
				if(line.trim().length() > 0) {
					files.add(line.trim());
				}
				line = Utils.readNextLine(reader, samFile);
			}
		} else {
			files.add(samFile);
		}
		Utils.closeBufferedReader(reader, samFile);
		return Utils.ConvertArraylistToStringArray(files);
	}

	/**
	 * Records are numbered over all the input files, so each record gets its own parent.
	 */
	private static void convert(String[] samFiles, String gffFile) {
		FileWriter writer = Utils.openFileWriter(gffFile);
		int recordNum = 0;
		for(int f=0; f<samFiles.length; f++) {
			BufferedReader reader = Utils.openBufferedReader(samFiles[f]);
			String line = Utils.readNextLine(reader, samFiles[f]);
			while(line != null) {
				if(line.length() > 0 && line.charAt(0) != '@') {
					recordNum++;
					String[] bits = line.split("\t");
					int flag = Integer.parseInt(bits[1]);
					if((flag & 4) == 0 && !bits[2].equals("*")) {
						String strand = ((flag & 16) != 0) ? "-" : "+";
						for(int i=11; i<bits.length; i++) {
							if(bits[i].startsWith("XS:A:")) {
								strand = bits[i].substring(5);
							}
						}
						String parent = "Parent=" + bits[0] + "." + recordNum;
						int[][] blocks = getBlocks(Integer.parseInt(bits[3]), bits[5]);
						for(int b=0; b<blocks.length; b++) {
							Utils.writeLine(writer, gffFile, bits[2] + "\tSAM\texon\t" + blocks[b][0] + "\t" + blocks[b][1]
									+ "\t.\t" + strand + "\t.\t" + parent + "\n");
						}
					}
				}
				line = Utils.readNextLine(reader, samFiles[f]);
			}
			Utils.closeBufferedReader(reader, samFiles[f]);
		}
		Utils.closeFileWriter(writer, gffFile);
	}

	/**
	 * Walks the CIGAR from the 1-based position pos: M, =, X and D extend the current block, N
	 * closes it and skips the reference, I, S, H and P take no reference. Returns the blocks as
	 * 1-based inclusive {start, end}.
	 */
	private static int[][] getBlocks(int pos, String cigar) {
		ArrayList<int[]> blocks = new ArrayList<int[]>();
		int blockStart = pos;
		int refPos = pos;
		int len = 0;
		for(int i=0; i<cigar.length(); i++) {
			char c = cigar.charAt(i);
			if(Character.isDigit(c)) {
				len = len*10 + (c - '0');
				continue;
			}
			if(c == 'M' || c == '=' || c == 'X' || c == 'D') {
				refPos += len;
			} else if(c == 'N') {
				if(refPos > blockStart) {
					blocks.add(new int[] {blockStart, refPos - 1});
				}
				refPos += len;
				blockStart = refPos;
			}
			len = 0;
		}
		if(refPos > blockStart) {
			blocks.add(new int[] {blockStart, refPos - 1});
		}
		return blocks.toArray(new int[0][]);
	}
}
