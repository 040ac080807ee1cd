/*
 * Classifies the distinct peptides in one or more annotation files by where they map in a trie
 * proteome, and prints how many are protein-unique, locus-unique or shared. Peptides have their
 * flanking residues stripped and are queued without duplicates. They are looked up in batches of
 * 5000, with a final partial batch after all files are read. The protein-to-gene map from the
 * translation file lets ObnoTix.getUniquenessType decide each peptide's class from its locations.
 */
package obnoTix;

import basicUtils.InspectAnnotation;
import basicUtils.Utils;
import errorUtils.ErrorThrower;

import java.util.ArrayList;
import java.util.Hashtable;

import trieUtils.TrieDB;

public class PeptideAnalyzer
{
  public static void main(String args[])
  {
    if (args.length < 3)
    {
      System.err.println("ERROR: Missing args");

      for (int i = 0; i < args.length; i++)
        System.out.println("args[" + i + "] = " + args[i]);

      System.err.println("Usage: java -jar PeptideAnalyzer.jar (Input File/Dir) (Trie Proteome File) (Translation file)");
      System.exit(0);
    }
	 Hashtable ProteinToGeneMap = ObnoTix.loadTranslationFile(args[2], 3, 1);

  	 String [] inputFiles = null;
  	 if (Utils.IsFile(args[0]))
  	 {
  		 inputFiles = new String[1];
  		 inputFiles[0] = args[0];
  	 }
  	 else if (Utils.IsDir(args[0]))
  	 {
  		 inputFiles = Utils.ListDir(args[0]);
  	 }
  	 else
  		 ErrorThrower.ThrowError(1, args[0]);

    TrieDB t = new TrieDB(args[1]);

    // peptideHash maps each looked-up peptide to its uniqueness type, which keeps peptides
    // repeated across files from being queued again. Only peptides that GetAllLocations returns as
    // keys get an entry.
    Hashtable peptideHash = new Hashtable();
    int uniqueCount = 0, locusUniqueCount = 0, sharedCount = 0;
    ArrayList currPeptides = new ArrayList();
    for (int i = 0; i < inputFiles.length; i++)
    {
    	 System.out.println("Loading " + inputFiles[i]);
  		 String peps[] = InspectAnnotation.LoadPeptidesFile(inputFiles[i]);
  		 for (int j = 0; j < peps.length; j++)
  		 {
			 String p = Utils.RemoveFlankingAAs(peps[j]);

		 	 if (!peptideHash.containsKey(p))
			 {
		 		 // currPeptides.contains keeps a peptide from being queued twice in the same
		 		 // batch, at the cost of a linear scan over up to 5000 entries.
		 		 if (!currPeptides.contains(p))
		 		 {
		 			 	currPeptides.add(p);
						// Sending at most 5000 peptides per GetAllLocations call keeps each lookup
						// to a bounded size.
						if (currPeptides.size() >= 5000)
						{
		 			 		System.out.println("Reached " + currPeptides.size() + " peptides...");
							Hashtable locs = t.GetAllLocations(Utils.ConvertArraylistToStringArray(currPeptides));
							String [] keys = Utils.GetHashtableKeysString(locs);
							for (int k = 0; k < keys.length; k++)
							{
								String foundPep = keys[k];
								ArrayList pepLocs = (ArrayList) locs.get(foundPep);
								ObnoTix.uniqueType u = ObnoTix.getUniquenessType(pepLocs, ProteinToGeneMap);
								peptideHash.put(foundPep, u);
								if (u == ObnoTix.uniqueType.PROT_UNIQUE)
									uniqueCount++;
								else if (u == ObnoTix.uniqueType.LOC_UNIQUE)
									locusUniqueCount++;
								else if (u == ObnoTix.uniqueType.SHARED)
									sharedCount++;
							}
		 			 		// The batch is cleared only after all its results are stored in
		 			 		// peptideHash and counted.
		 			 		currPeptides.clear();
						}
		 		 }
	 		}
		 }
    	}

		{
			// Flushes the last, partial batch; without it, peptides queued after the last full
			// batch of 5000 would never be looked up or counted.
			if (currPeptides.size() > 0)
			{
	 			System.out.println("Reached " + currPeptides.size() + " peptides...");
				Hashtable locs = t.GetAllLocations(Utils.ConvertArraylistToStringArray(currPeptides));
				String [] keys = Utils.GetHashtableKeysString(locs);
			

				for (int k = 0; k < keys.length; k++)
				{
					String foundPep = keys[k];
					ArrayList pepLocs = (ArrayList) locs.get(foundPep);
					ObnoTix.uniqueType u = ObnoTix.getUniquenessType(pepLocs, ProteinToGeneMap);
					peptideHash.put(foundPep, u);
					if (u == ObnoTix.uniqueType.PROT_UNIQUE)
						uniqueCount++;
					else if (u == ObnoTix.uniqueType.LOC_UNIQUE)
						locusUniqueCount++;
					else if (u == ObnoTix.uniqueType.SHARED)
						sharedCount++;
				}
			}
		}

    // The total is the number of classified peptides, while the sum adds only the three named
    // types.
    System.out.println("Total peptides: " + peptideHash.size());
    System.out.println(" - unique: " + uniqueCount);
    System.out.println(" - locUnique: " + locusUniqueCount);
    System.out.println(" - sharedCount: " + sharedCount);
    System.out.println(" sum: " + (uniqueCount + locusUniqueCount + sharedCount));
  }
}
