/*
 * Builds a histogram of the lengths of one feature type in a GFF file and saves it as a PNG bar
 * chart. Plot reads the file line by line and keeps lines whose third column matches the feature
 * name. It bins each kept feature's end minus start into fixed-width bins, clamping long ones into
 * the last bin. It then charts bins 0 through the highest one used with JFreeChart and writes a
 * 1000 by 1000 image. main checks the three required flags, reads the optional bin count and
 * width, lower-cases the feature name and calls Plot.
 */
package obnoTix;

import basicUtils.Utils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class PlotFeatureSizeHistogram
{
	public static String UsageInfo =
	"obnoTix.PlotFeatureSizeHistogram\n" +
	"Plots a histogram of the sizes of a given feature (e.g. 'CDS' or 'intron') from a\n" +
	"GFF file.\n" +
	"[Required]:\n" +
	"-r [FILE] The GFF file containing the features\n" +
	"-n [FEATURE] Feature name (case insensitive)\n" +
	"-o [FILE] Output png file to create image\n" +
	"[Optional]:\n" +
	"-c [NUM] The maximum number of bins to plot (default: 5000)\n" +
	"-x [NUM] The width of each bin (default: 10)\n";

	/**
	 * Used when -c and -x are absent: up to 5000 bins, each 10 wide, so lengths from 50000 up
	 * share the last bin.
	 */
	private static int DEFAULT_NUM_BINS = 5000;
	private static int DEFAULT_BIN_WIDTH = 10;

	//GFF column indices
	private static int FEATURE_COLUMN = 2;
	private static int START_COLUMN = 3;
	private static int END_COLUMN = 4;	
	
	public static void Plot(String InputGFF, String FeatureName, String OutputFile, int NumBins, int BinWidth)
	{
		// Counts has a fixed size of NumBins, so every length must be mapped to a valid index
		// before it is counted.
		double [] Counts = new double[NumBins];
		System.out.println("Scanning " + InputGFF + " for features of type " + FeatureName);
		// MaxBinIndex tracks the highest bin used, so the chart stops there instead of drawing all
		// NumBins bars.
		int MaxBinIndex = 0;
		boolean LocalDebug = false;
		BufferedReader buf = null;
		String Line = null;
		try
		{
			buf = new BufferedReader(new FileReader(InputGFF));
			Line = buf.readLine();
		}
		catch (IOException E)
		{
			E.printStackTrace();
			return;
		}
		while (Line != null)
		{
			Line = Line.trim();
			// Blank lines and lines starting with '#' are not features and are skipped.
			if (Line.length() != 0 && Line.charAt(0) != '#')
			{
				//GFF feature line - process
				String [] Bits = Line.split("\t");
				// The column is lower-cased but FeatureName is not, so a caller must pass it in
				// lower case, as main does; a mixed-case name matches nothing.
				if (Bits[FEATURE_COLUMN].toLowerCase().compareTo(FeatureName) == 0)
				{
					if (LocalDebug)
						System.out.println(Line);
					int Start = Integer.parseInt(Bits[START_COLUMN]);
					int End = Integer.parseInt(Bits[END_COLUMN]);
					// Integer division gives the bin; for example, start 100 and end 355 with
					// width 10 give 255/10 = 25.
					int Bin = (End - Start) / BinWidth;
					// Lengths past the last bin are all counted there; with 5000 bins of width 10,
					// any length of 50000 or more goes to bin 4999.
					if (Bin >= NumBins)
						Bin = NumBins - 1;
					Counts[Bin] += 1;
					if (Bin > MaxBinIndex)
					{
						MaxBinIndex = Bin;
					}
				}
			}
			try
			{
				Line = buf.readLine();
			}
			catch (IOException E)
			{
				E.printStackTrace();
				return;	
			}
		}
		Utils.closeBufferedReader(buf, InputGFF);
		
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (int i = 0; i <= MaxBinIndex; i++)
		{
			// Each bar is labelled with its bin's lower edge, so bin 3 at width 10 reads "30 AAs".
			dataset.addValue(Counts[i], "Lengths", ((i*BinWidth) + " AAs"));
			System.out.println(i + " " + Counts[i]);
		}
		
		// The three booleans are JFreeChart's legend, tooltips and URLs flags.
		JFreeChart Chart = ChartFactory.createBarChart(
		"Histogram of " + FeatureName + " Sizes",  //Title
		"Size (AA)",  //Domain
		"Counts",  //Range
		dataset,
		PlotOrientation.VERTICAL,  
		true, true,
		false);
		
	
		
		int ImageSize = 1000;
		BufferedImage Image = Chart.createBufferedImage(ImageSize, ImageSize);
		// The image name is the -o value without its extension plus ".png".
		String ImageFileName = (Utils.GetFileNameNoExtension(OutputFile) + ".png");
		System.out.println("Created histo..." + ImageFileName);
		try 
		{
			ImageIO.write(Image, "png", new File(ImageFileName));
		}
		catch (Exception E)
		{
			// A failed image write only prints the exception message, and the method ends
			// normally.
			System.err.println(E.getMessage());
		}	

	}
	public static void main(String[] args)
	{
		
		String [] Options = {"-r", "-n", "-o", "-c", "-x"};
		boolean [] OptionReq = {true, true, true, true, true};
		Hashtable CommandLineArgs = Utils.ParseCommandLine(args, Options, OptionReq);

		if (CommandLineArgs.containsKey("-r") == false)
		{
			System.err.println("ERROR: You must specify an input file");
			System.out.println(UsageInfo);
			return;
		}
		if (CommandLineArgs.containsKey("-n") == false)
		{
			System.err.println("ERROR: You must specify a feature type");
			System.out.println(UsageInfo);
			return;
		}
		if (CommandLineArgs.containsKey("-o") == false)
		{
			System.err.println("ERROR: You must specify an output file");
			System.out.println(UsageInfo);
			return;
		}
  		String InputFile = (String)CommandLineArgs.get("-r");
		String OutputFile = (String)CommandLineArgs.get("-o");
		String FeatureName = (String) CommandLineArgs.get("-n");
		// Lower-cased here because Plot compares it exactly against each lower-cased feature
		// column.
		FeatureName = FeatureName.toLowerCase();
		int NumBins = DEFAULT_NUM_BINS;
		int BinWidth = DEFAULT_BIN_WIDTH;
		if (CommandLineArgs.containsKey("-c"))
		{
			// A non-numeric -c or -x value makes parseInt throw, and an -x of 0 makes Plot's bin
			// division throw on the first matching feature.
			NumBins = Integer.parseInt((String)CommandLineArgs.get("-c"));
		}
		if (CommandLineArgs.containsKey("-x"))
		{
			BinWidth = Integer.parseInt((String)CommandLineArgs.get("-x"));
		}
		Plot(InputFile, FeatureName, OutputFile, NumBins, BinWidth);
	}
}
