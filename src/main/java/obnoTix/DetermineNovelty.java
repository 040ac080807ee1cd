package obnoTix;

import basicUtils.InspectAnnotation;
import basicUtils.MSGFPlusAnnotation;
import basicUtils.Utils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import trieUtils.TrieDB;

/**
 * Splits search results into peptides found in a known protein database and peptides found in
 * none. Unmodified sequences are searched in batches, and each verdict is cached so a repeated
 * peptide is not searched again.
 */
public class DetermineNovelty {
	public static final String UsageInfo = "obnoTix.DetermineNovelty, version 2011.11.17\n" +
            "This program takes a file of Inspect results and determines which peptides are derived from novel proteins\n" +
    			"and which are derived from known proteins(specified with the -t option).  If a filtered set is specified (-x) then \n" +
    			"peptide is searched in this database before the other database.  The output format is still Inspect Results format.\n" +
                "[REQUIRED]\n" +
            		" -r [FILE] An Inspect results file (pre PValue.py)\n" +
            		" -t [FILE] A .trie file of known protein sequences\n" +
            		" -w [FILE] An output file name for the 'known' peptides\n" +
             		" -n [FILE] An output file name for the 'novel' peptides\n" +
                "[OPTIONAL]\n" +
            		" -x [FILE] A .trie file of filtered protein sequences\n" +
            		" -d Run in debug mode\n";
	
	private String InputFileName;	//The original input file
	private TrieDB TrieFile;		//The known protein database
	private TrieDB FilteredSetTrieFile; //The filtered set of peptides to try first
	private String OutputFileKnown;	//The file in which to store the known peptides
	private String  OutputFileNovel;	//The file in which to store the novel peptides
    public boolean Debug;	//Run in debug mode
	
	/**
	 * Opens the known database at once. A null filtered file name leaves FilteredSetTrieFile null,
	 * and the runs then use only the known database.
	 */
	public DetermineNovelty(String InputFileName, String TrieFileName, String FilteredFileName, String OutputFileNameKnown, String OutputFileNameNovel)
	{
		//Initialization
		Debug = false;
		this.InputFileName = null;
		this.TrieFile = null;
		this.FilteredSetTrieFile = null;
		this.OutputFileKnown = null;
		this.OutputFileNovel = null;
		
		//Copy over the filenames and open the databases
		this.InputFileName = InputFileName;
		this.TrieFile = new TrieDB(TrieFileName);
		this.OutputFileKnown = OutputFileNameKnown;
		this.OutputFileNovel = OutputFileNameNovel;
		if(FilteredFileName != null)
		{
			this.FilteredSetTrieFile = new TrieDB(FilteredFileName);
		}
	}
	
	/**
	 * Sets fields and opens the databases only when MSGFDBFlag is true. With the flag false,
	 * every field keeps its default.
	 */
	public DetermineNovelty(String InputFileName, String TrieFileName, String FilteredFileName, String OutputFileNameKnown, String OutputFileNameNovel, boolean MSGFDBFlag)
	{
		//Copy over the filenames and open the databases
		if(MSGFDBFlag)
		{
			this.InputFileName = InputFileName;
			this.TrieFile = new TrieDB(TrieFileName);
			this.OutputFileKnown = OutputFileNameKnown;
			this.OutputFileNovel = OutputFileNameNovel;
			if(FilteredFileName != null)
			{
				this.FilteredSetTrieFile = new TrieDB(FilteredFileName);
			}
		}
	}
	
	/**
	 * Reads Inspect results and writes each row to the novel or the known file. A row is known if
	 * its unmodified sequence occurs in the known or filtered database, and known rows also get
	 * location fields.
	 */
	public void Run()
	{
		//Debug info
        if (Debug)
		{
			System.out.println("--DetermineNovelty---");
			System.out.println("InputFile: " + InputFileName);
			System.out.println("TrieDB: " + TrieFile.GetDBFileName());
			if(FilteredSetTrieFile != null)
			{
				System.out.println("FilteredSet: " + FilteredSetTrieFile.GetDBFileName());
			}
			
			System.out.println("OutputKnown: " + OutputFileKnown);
			System.out.println("OutputNovel: " + OutputFileNovel);
			// Debug mode pauses for Enter here and after every data line, so it needs an
			// interactive console.
			Utils.WaitForEnter();
		}
		
		//Initialization
		Hashtable CurrPeptides = new Hashtable<String, ArrayList>();
		Hashtable SeenPeptides = new Hashtable<String, Boolean>();
		int NovelCount = 0;
		int KnownCount = 0;
        boolean wroteNovelHeader = false, wroteKnownHeader = false;
		
		//Open the input file and output files
		BufferedReader InFile = null;
		String Line = null;
		FileWriter OutFileKnown = null;
		FileWriter OutFileNovel = null;
		String[] columnHeaders = null;
		try
		{
			InFile = new BufferedReader(new FileReader(InputFileName));
			Line = InFile.readLine();
			OutFileKnown = new FileWriter(OutputFileKnown);
			OutFileNovel = new FileWriter(OutputFileNovel);
        }
        catch (IOException E)
        {
            E.printStackTrace();
            return;
        }
		
		//Process each line
		while(Line != null)
		{
			// Trimming removes surrounding whitespace, tabs included. Queued lines are stored in
			// this trimmed form.
			Line = Line.trim();
			if(Line.length() == 0 || Line.charAt(0) == '#')
			{
				// Any '#' line replaces the current header, with the '#' dropped and the text
				// split on tabs. Later data rows, and queued rows parsed at flush time, use the
				// latest one.
				if (Line.length() > 0 && Line.charAt(0) == '#') 
                {
                    //determine the column headers
                    columnHeaders = Line.substring(1).split("\t");
                }
				//Read the next line
				try
				{
					Line = InFile.readLine();
				}
	            catch(IOException E)
	            {
	                E.printStackTrace();
	                return;
	            }            
			}
			else
			{
				//Process the line
                InspectAnnotation NewAnn = new InspectAnnotation(Line,columnHeaders);
                
                //if this is not the list of column headers place IsNovel at the end
                if (NewAnn.columnHeaders == null || Utils.FindStringInArray(NewAnn.columnHeaders, "IsNovel") < 0) {
                    // Every output row gets the IsNovel column, so the header written out gains
                    // this column unless the input header already had it.
                    NewAnn.columnHeaders = Utils.appendToArray(NewAnn.columnHeaders, "IsNovel");
                }
				
				//Get the unmodded peptide
				String UnModded = Utils.GetUnModded(NewAnn.Annotation);
				if(Debug)
                {
                    System.out.println("Next Peptide: " + UnModded);
                }
				
				//See if the peptide has been seen
				if(SeenPeptides.containsKey(UnModded))
				{
					if(Debug)
                    {
                        System.out.println("We've seen it before!");
                    }
					// A cached TRUE means novel and FALSE means known. Cached rows are written at
					// once, while uncached rows wait for the next batch flush. The output files
					// therefore do not keep input order.
					NewAnn.IsNovel = (Boolean) SeenPeptides.get(UnModded);
					
					//Output what we need to
					try
					{
						if(NewAnn.IsNovel)
						{
                            //if this is the first novel writted, write the column headers
                            if (wroteNovelHeader == false) {
                                OutFileNovel.write("#" + Utils.JoinStringArray(NewAnn.columnHeaders, "\t") + "\n");
                                wroteNovelHeader = true;
                            }
							OutFileNovel.write(NewAnn.toString() + "\n");
						}
						else
						{
                            //if this is the first known writted, write the column headers
                            if (wroteKnownHeader == false) {
                                OutFileKnown.write("#" + Utils.JoinStringArray(NewAnn.columnHeaders, "\t") + "\n");
                                wroteKnownHeader = true;
                            }
							OutFileKnown.write(NewAnn.toString() + "\n");
						}
	                }
	            	catch(IOException E)
	                {
	                    E.printStackTrace();
	                    return;
	                }
				}
				else
				{
					if(Debug)
                    {
                        System.out.println("We've not searched it before");
                    }
					
					//Add the peptide to the current set to search
					ArrayList Temp = null;
					if(CurrPeptides.containsKey(UnModded))
					{
						Temp = (ArrayList) CurrPeptides.get(UnModded);
						if(Debug)
                        {
                            System.out.println("but we've seen it before");
                        }
						
					}
					else
					{
						Temp = new ArrayList<String>();
						if(Debug)
                        {
                            System.out.println("but we've never seen it before");
                        }
						
					}
					// The whole trimmed line is kept, so the annotation can be rebuilt once the
					// verdict is known.
					Temp.add(Line);
					CurrPeptides.put(UnModded,Temp);
					
					//See if we've reached the limit of peptides to search
					if(CurrPeptides.size() >= 5000)
					{
						System.out.println("We've reached " + CurrPeptides.size() + " peptides, so we search...");
						
						//Get the list of peptides to search
						String[] PeptidesToSearch = Utils.GetHashtableKeysString(CurrPeptides);
						
                        Hashtable FilteredLocations = new Hashtable<String, ArrayList<String[]>>();
                        // The table stays empty when no filtered database was given, so the
                        // containsKey checks below just fall through to the known database.
                        if(FilteredSetTrieFile != null)
                        {
				            //Search the filtered locations
				            FilteredLocations = FilteredSetTrieFile.GetAllLocations(PeptidesToSearch);
                        }

						//Search the peptides
						Hashtable Locations = TrieFile.GetAllLocations(PeptidesToSearch);
						for(int i = 0; i < PeptidesToSearch.length; i++)
						{
							//If it exists in neither
							if((!Locations.containsKey(PeptidesToSearch[i])) && (!FilteredLocations.containsKey(PeptidesToSearch[i])))
							{
								if(Debug)
                                {
                                    System.out.println(PeptidesToSearch[i] + " - NOVEL");
                                }
								
								//Update counters
								NovelCount++;
								SeenPeptides.put(PeptidesToSearch[i], Boolean.TRUE);
								
								//write out each sequence
								ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
								for(int j = 0; j < Lines.size(); j++)
								{
									// Stored lines are parsed again at flush time with the header
									// that is current then. If a new '#' header line appeared
									// after a row was queued, that row is read with the newer
									// columns.
									InspectAnnotation Ann = new InspectAnnotation((String)Lines.get(j),columnHeaders);
                                    
                                    //if this is not the list of column headers place IsNovel at the end
									if (Ann.columnHeaders == null || Utils.FindStringInArray(Ann.columnHeaders, "IsNovel") < 0) {
									       Ann.columnHeaders = Utils.appendToArray(Ann.columnHeaders, "IsNovel");
                                    }
                                        
									Ann.IsNovel = true;
									try
									{
                                        //if this is the first novel writted, write the column headers
									    if (wroteNovelHeader == false) {
                                            OutFileNovel.write("#" + Utils.JoinStringArray(Ann.columnHeaders, "\t") + "\n");
                                            wroteNovelHeader = true;
                                        }

										OutFileNovel.write(Ann.toString() + "\n");
                                    }
                                    catch(IOException E)
                                    {
                                     	E.printStackTrace();
                                        return;
                                    }									
								}								
							}
							else
							{
								//Get the filename it is located in
								ArrayList Locs = new ArrayList<Object[]>();
								// Counted once per distinct peptide whose sequence was found in
								// either database.
								KnownCount++;	//is this correct?
								String DBFileName = "";
								String PeptideWithFlankingAA = "";
								int ProteinID = -1;
								String ProteinName = "";
								int TrieDBPos = -1;

								if(Locations.containsKey(PeptidesToSearch[i]))
								{
									Locs.addAll((ArrayList)Locations.get(PeptidesToSearch[i]));
									DBFileName = TrieFile.GetDBFileName();
									// Only the first hit is used. Its slots are read as: [0] the
									// peptide with flanking residues, [1] an Integer protein ID,
									// [2] an Integer offset, [3] the protein name.
									Object[] Location = (Object[]) Locs.get(0);
									PeptideWithFlankingAA =(String) Location[0];
									ProteinID = (Integer) Location[1];
									ProteinName = (String)Location[3];
									// The absolute position is the protein's start plus the offset
									// within it. For example, a protein starting at 1200 with the
									// peptide at offset 35 gives 1235.
									TrieDBPos = (TrieFile.GetTriePos(ProteinID) + ((Integer) Location[2]));
								}
								if(FilteredLocations.containsKey(PeptidesToSearch[i]))
								{
									Locs.addAll((ArrayList)FilteredLocations.get(PeptidesToSearch[i]));
									DBFileName = FilteredSetTrieFile.GetDBFileName();
									Object[] Location = (Object[]) ((ArrayList)FilteredLocations.get(PeptidesToSearch[i])).get(0);
									PeptideWithFlankingAA =(String) Location[0];
									ProteinID = (Integer) Location[1];
									ProteinName = (String)Location[3];
									TrieDBPos = (FilteredSetTrieFile.GetTriePos(ProteinID) + ((Integer) Location[2]));
								}
								
								//Log where it is located and write out the sequence
								if(Locs.size() > 0)
								{
									if(Debug)
                                    {
                                        System.out.println(PeptidesToSearch[i] + " - KNOWN:" + DBFileName);
                                    }
									
									SeenPeptides.put(PeptidesToSearch[i], Boolean.FALSE);
									ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
									for(int j = 0; j < Lines.size(); j++)
									{
										InspectAnnotation Ann = new InspectAnnotation((String)Lines.get(j),columnHeaders);
                                        
										//if this is not the list of column headers place IsNovel at the end
									    if (Ann.columnHeaders == null || Utils.FindStringInArray(Ann.columnHeaders, "IsNovel") < 0) {
                                    	    Ann.columnHeaders = Utils.appendToArray(Ann.columnHeaders, "IsNovel");
                                        }
                                    
                                        // All rows of this peptide get the same location, taken
                                        // from the first hit.
                                        Ann.AnnotationWithFlanking = PeptideWithFlankingAA;
										Ann.ProteinID = ProteinID;
										Ann.ProteinName = ProteinName;
										Ann.TrieDBPos = TrieDBPos;
										Ann.SearchDB = DBFileName;
										Ann.IsNovel = false;
										try
										{
                                            //if this is the first known writted, write the column headers
                                            if (wroteKnownHeader == false) {
                                                OutFileKnown.write("#" + Utils.JoinStringArray(Ann.columnHeaders, "\t") + "\n");
                                                wroteKnownHeader = true;
                                            }

											OutFileKnown.write(Ann.toString() + "\n");
		                                }
		                                catch(IOException E)
		                                {
		                                	E.printStackTrace();
		                                    return;
		                                }													
									}
								}
							}
						}
						
						// Every queued peptide now has a verdict in the cache, so the batch can be
						// emptied before reading on.
						CurrPeptides.clear();
						
						//We may need to clear the known peptides list
						//if it gets too big
						if(SeenPeptides.size() > Utils.MAX_STORED_PEPTIDES)
						{
							System.out.println("Reached the max stored peptides, clearing the list");
							SeenPeptides.clear();
						}
                    }
                }

                //Read the next line to process
                try
                {
                    Line = InFile.readLine();
                }
                catch(IOException E)
                {
                	E.printStackTrace();
                    return;
                }
                if(Debug)
				{
					Utils.WaitForEnter();
				}	
			}
		}
		
		//See if we have any peptides left over to search
		if(CurrPeptides.size() > 0)
		{
			// Peptides still queued when the input ends would otherwise never be written. They are
			// searched and written the same way as a full batch.
			System.out.println("We have " + CurrPeptides.size() + " leftover peptides to search...");
			
			//Get the list of peptides to search
			String[] PeptidesToSearch = Utils.GetHashtableKeysString(CurrPeptides);
			
			//Search the filtered locations
			Hashtable FilteredLocations = new Hashtable<String, ArrayList<String[]>>();
            // The table stays empty without a filtered database, so only the known database
            // decides.
            if (FilteredSetTrieFile != null)
            {
			    FilteredLocations = FilteredSetTrieFile.GetAllLocations(PeptidesToSearch);
                }
			
			//Search the peptides
			Hashtable Locations = TrieFile.GetAllLocations(PeptidesToSearch);
			for(int i = 0; i < PeptidesToSearch.length; i++)
			{
				//If it exists in neither
				if((!Locations.containsKey(PeptidesToSearch[i])) && (!FilteredLocations.containsKey(PeptidesToSearch[i])))
				{
					if(Debug)
                    {
                        System.out.println(PeptidesToSearch[i] + " - NOVEL");
                    }
					
					//Update counters
					NovelCount++;
					SeenPeptides.put(PeptidesToSearch[i], Boolean.TRUE);
					
					//write out each sequence
					ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
					for(int j = 0; j < Lines.size(); j++)
					{
						InspectAnnotation Ann = new InspectAnnotation((String)Lines.get(j),columnHeaders);
						//if this is not the list of column headers place IsNovel at the end
						if (Ann.columnHeaders == null || Utils.FindStringInArray(Ann.columnHeaders, "IsNovel") < 0) {
                            Ann.columnHeaders = Utils.appendToArray(Ann.columnHeaders, "IsNovel");
                        }

						Ann.IsNovel = true;
						try
						{
                            //if this is the first novel writted, write the column headers
                            if (wroteNovelHeader == false) {
								OutFileNovel.write("#" + Utils.JoinStringArray(Ann.columnHeaders, "\t") + "\n");
                                wroteNovelHeader = true;
                            }

							OutFileNovel.write(Ann.toString() + "\n");
						}
						catch(IOException E)
						{
							E.printStackTrace();
	                        return;
						}   
					}
				}
				else
				{
					//Get the filename it is located in
					ArrayList Locs = new ArrayList<Object[]>();
					KnownCount++;	//is this correct?
					String DBFileName = "";
					String PeptideWithFlankingAA = "";
					int ProteinID = -1;
					String ProteinName = "";
					int TrieDBPos = -1;
					if(Locations.containsKey(PeptidesToSearch[i]))
					{
						Locs.addAll((ArrayList)Locations.get(PeptidesToSearch[i]));
						DBFileName = TrieFile.GetDBFileName();
						Object[] Location = (Object[]) Locs.get(0);
						PeptideWithFlankingAA =(String) Location[0];
						ProteinID = (Integer) Location[1];
						ProteinName = (String)Location[3];
						TrieDBPos = (TrieFile.GetTriePos(ProteinID) + ((Integer) Location[2]));
					}
					if(FilteredLocations.containsKey(PeptidesToSearch[i]))
					{
						Locs.addAll((ArrayList)FilteredLocations.get(PeptidesToSearch[i]));
						DBFileName = FilteredSetTrieFile.GetDBFileName();
						Object[] Location = (Object[]) ((ArrayList)FilteredLocations.get(PeptidesToSearch[i])).get(0);
						PeptideWithFlankingAA =(String) Location[0];
						ProteinID = (Integer) Location[1];
						ProteinName = (String)Location[3];
						TrieDBPos = (FilteredSetTrieFile.GetTriePos(ProteinID) + ((Integer) Location[2]));
					}
					
					//Log where it is located and write out the sequence
					if(Locs.size() > 0)
					{
						if(Debug)
                        {
                            System.out.println(PeptidesToSearch[i] + " - KNOWN:" + DBFileName);
                        }
						
						SeenPeptides.put(PeptidesToSearch[i], Boolean.FALSE);
						ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
						for(int j = 0; j < Lines.size(); j++)
						{
							InspectAnnotation Ann = new InspectAnnotation((String)Lines.get(j),columnHeaders);
                            
							//if this is not the list of column headers place IsNovel at the end
                            if (Ann.columnHeaders == null || Utils.FindStringInArray(Ann.columnHeaders, "IsNovel") < 0) {
                                Ann.columnHeaders = Utils.appendToArray(Ann.columnHeaders, "IsNovel");
                            }

							Ann.AnnotationWithFlanking = PeptideWithFlankingAA;
							Ann.ProteinID = ProteinID;
							Ann.ProteinName = ProteinName;
							Ann.TrieDBPos = TrieDBPos;
							Ann.SearchDB = DBFileName;
							Ann.IsNovel = false;
							try
							{
                                //if this is the first known writted, write the column headers
                                if (wroteKnownHeader == false) {
    								OutFileKnown.write("#" + Utils.JoinStringArray(Ann.columnHeaders, "\t") + "\n");
                                    wroteKnownHeader = true;
                                }

								OutFileKnown.write(Ann.toString() + "\n");
                            }
                            catch(IOException E)
                            {
                               	E.printStackTrace();
                                return;
                            }													
						}
					}
				}
			}
			
			CurrPeptides.clear();
		}	
		
		//Close the inputfile and output files
		try
		{
			InFile.close();
			OutFileKnown.close();
			OutFileNovel.close();
	     }
	     catch(IOException E)
	     {
	         E.printStackTrace();
	         return;
	     }
		 
		//Print out counts
		System.out.println("Total peptides searched: " + SeenPeptides.size());
		System.out.println("Novel Peptides: " + NovelCount);
		System.out.println("Known Peptides: " + KnownCount);
	}	


	/**
	 * Same flow as Run, but rows are parsed with the extra true flag and written with
	 * toStringMSGFDBFormat. Rows that do not match the header width are skipped.
	 */
	public void RunMSGFDBFormat()
	{
		//Debug info
        if (Debug)
		{
			System.out.println("--DetermineNovelty---");
			System.out.println("InputFile: " + InputFileName);
			System.out.println("TrieDB: " + TrieFile.GetDBFileName());
			if(FilteredSetTrieFile != null)
			{
				System.out.println("FilteredSet: " + FilteredSetTrieFile.GetDBFileName());
			}
			
			System.out.println("OutputKnown: " + OutputFileKnown);
			System.out.println("OutputNovel: " + OutputFileNovel);
			Utils.WaitForEnter();
		}
		
		//Initialization
		Hashtable CurrPeptides = new Hashtable<String, ArrayList<String>>();
		Hashtable SeenPeptides = new Hashtable<String, Boolean>();
		int NovelCount = 0;
		int KnownCount = 0;
        boolean wroteNovelHeader = false, wroteKnownHeader = false;
		
		//Open the input file and output files
		BufferedReader InFile = null;
		String Line = null;
		FileWriter OutFileKnown = null;
		FileWriter OutFileNovel = null;
		String[] columnHeaders = null;
		try
		{
			InFile = new BufferedReader(new FileReader(InputFileName));
			Line = InFile.readLine();
			OutFileKnown = new FileWriter(OutputFileKnown);
			OutFileNovel = new FileWriter(OutputFileNovel);
        }
        catch (IOException E)
        {
            E.printStackTrace();
            return;
        }
		
		//Process each line
		while(Line != null)
		{
			Line = Line.trim();
			if(Line.length() == 0 || Line.charAt(0) == '#')
			{
				if (Line.length() > 0 && Line.charAt(0) == '#') 
                {
                    //determine the column headers
                    columnHeaders = Line.substring(1).split("\t");
                }
				//Read the next line
				try
				{
					Line = InFile.readLine();
				}
	            catch(IOException E)
	            {
	                E.printStackTrace();
	                return;
	            }            
			}
			else
			{
				//Process the line
				String[] linesplit = Line.split("\t");
				// Rows whose field count differs from the header are echoed and written to neither
				// file. String.split drops trailing empty fields.
				if(linesplit.length != columnHeaders.length)
				{
					//Skip lines that don't match the header
					System.out.println(Line);
					try
					{
						Line = InFile.readLine();
					}
					catch(IOException E)
					{
						E.printStackTrace();
						return;
					}
					continue;
				}
			    InspectAnnotation NewAnn = new InspectAnnotation(Line,true,columnHeaders);
                
                //if this is not the list of column headers place IsNovel at the end
                if (NewAnn.columnHeaders == null || Utils.FindStringInArray(NewAnn.columnHeaders, "IsNovel") < 0) {
                    NewAnn.columnHeaders = Utils.appendToArray(NewAnn.columnHeaders, "IsNovel");
                }
				
				//Get the unmodded peptide
				String UnModded = Utils.GetUnModded(NewAnn.Annotation);
				if(Debug)
                {
                    System.out.println("Next Peptide: " + UnModded);
                }
				
				//See if the peptide has been seen
				if(SeenPeptides.containsKey(UnModded))
				{
					if(Debug)
                    {
                        System.out.println("We've seen it before!");
                    }
					// Rows whose verdict is cached are written immediately, ahead of earlier rows
					// still waiting in the batch. Output order can therefore differ from input
					// order.
					NewAnn.IsNovel = (Boolean) SeenPeptides.get(UnModded);
					
					//Output what we need to
					try
					{
						if(NewAnn.IsNovel)
						{
                            //if this is the first novel writted, write the column headers
                            if (wroteNovelHeader == false) {
                                OutFileNovel.write("#" + Utils.JoinStringArray(NewAnn.columnHeaders, "\t") + "\n");
                                wroteNovelHeader = true;
                            }
							OutFileNovel.write(NewAnn.toStringMSGFDBFormat() + "\n");
						}
						else
						{
                            //if this is the first known writted, write the column headers
                            if (wroteKnownHeader == false) {
                                OutFileKnown.write("#" + Utils.JoinStringArray(NewAnn.columnHeaders, "\t") + "\n");
                                wroteKnownHeader = true;
                            }
							OutFileKnown.write(NewAnn.toStringMSGFDBFormat() + "\n");
						}
	                }
	            	catch(IOException E)
	                {
	                    E.printStackTrace();
	                    return;
	                }
				}
				else
				{
					if(Debug)
                    {
                        System.out.println("We've not searched it before");
                    }
					
					//Add the peptide to the current set to search
					ArrayList Temp = null;
					if(CurrPeptides.containsKey(UnModded))
					{
						Temp = (ArrayList) CurrPeptides.get(UnModded);
						if(Debug)
                        {
                            System.out.println("but we've seen it before");
                        }
						
					}
					else
					{
						Temp = new ArrayList<String>();
						if(Debug)
                        {
                            System.out.println("but we've never seen it before");
                        }
						
					}
					Temp.add(Line);
					CurrPeptides.put(UnModded,Temp);
					
					//See if we've reached the limit of peptides to search
					if(CurrPeptides.size() >= 5000)
					{
						System.out.println("We've reached " + CurrPeptides.size() + " peptides, so we search...");
						
						//Get the list of peptides to search
						String[] PeptidesToSearch = Utils.GetHashtableKeysString(CurrPeptides);
						
                        Hashtable FilteredLocations = new Hashtable<String, ArrayList<String[]>>();
                        if(FilteredSetTrieFile != null)
                        {
				            //Search the filtered locations
				            FilteredLocations = FilteredSetTrieFile.GetAllLocations(PeptidesToSearch);
                        }

						//Search the peptides
						Hashtable Locations = TrieFile.GetAllLocations(PeptidesToSearch);
						for(int i = 0; i < PeptidesToSearch.length; i++)
						{
							//If it exists in neither
							if((!Locations.containsKey(PeptidesToSearch[i])) && (!FilteredLocations.containsKey(PeptidesToSearch[i])))
							{
								if(Debug)
                                {
                                    System.out.println(PeptidesToSearch[i] + " - NOVEL");
                                }
								
								//Update counters
								NovelCount++;
								SeenPeptides.put(PeptidesToSearch[i], Boolean.TRUE);
								
								//write out each sequence
								ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
								for(int j = 0; j < Lines.size(); j++)
								{
									InspectAnnotation Ann = new InspectAnnotation((String)Lines.get(j),true,columnHeaders);
                                    
                                    //if this is not the list of column headers place IsNovel at the end
									if (Ann.columnHeaders == null || Utils.FindStringInArray(Ann.columnHeaders, "IsNovel") < 0) {
									       Ann.columnHeaders = Utils.appendToArray(Ann.columnHeaders, "IsNovel");
                                    }
                                        
									Ann.IsNovel = true;
									try
									{
                                        //if this is the first novel writted, write the column headers
									    if (wroteNovelHeader == false) {
                                            OutFileNovel.write("#" + Utils.JoinStringArray(Ann.columnHeaders, "\t") + "\n");
                                            wroteNovelHeader = true;
                                        }

										OutFileNovel.write(Ann.toStringMSGFDBFormat() + "\n");
                                    }
                                    catch(IOException E)
                                    {
                                     	E.printStackTrace();
                                        return;
                                    }									
								}								
							}
							else
							{
								//Get the filename it is located in
								ArrayList Locs = new ArrayList<Object[]>();
								KnownCount++;	//is this correct?
								String DBFileName = "";
								String PeptideWithFlankingAA = "";
								int ProteinID = -1;
								String ProteinName = "";
								int TrieDBPos = -1;

								if(Locations.containsKey(PeptidesToSearch[i]))
								{
									Locs.addAll((ArrayList)Locations.get(PeptidesToSearch[i]));
									DBFileName = TrieFile.GetDBFileName();
									Object[] Location = (Object[]) Locs.get(0);
									PeptideWithFlankingAA =(String) Location[0];
									ProteinID = (Integer) Location[1];
									ProteinName = (String)Location[3];
									TrieDBPos = (TrieFile.GetTriePos(ProteinID) + ((Integer) Location[2]));
								}
								if(FilteredLocations.containsKey(PeptidesToSearch[i]))
								{
									Locs.addAll((ArrayList)FilteredLocations.get(PeptidesToSearch[i]));
									DBFileName = FilteredSetTrieFile.GetDBFileName();
									Object[] Location = (Object[]) ((ArrayList)FilteredLocations.get(PeptidesToSearch[i])).get(0);
									PeptideWithFlankingAA =(String) Location[0];
									ProteinID = (Integer) Location[1];
									ProteinName = (String)Location[3];
									TrieDBPos = (FilteredSetTrieFile.GetTriePos(ProteinID) + ((Integer) Location[2]));
								}
								
								//Log where it is located and write out the sequence
								if(Locs.size() > 0)
								{
									if(Debug)
                                    {
                                        System.out.println(PeptidesToSearch[i] + " - KNOWN:" + DBFileName);
                                    }
									
									SeenPeptides.put(PeptidesToSearch[i], Boolean.FALSE);
									ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
									for(int j = 0; j < Lines.size(); j++)
									{
										InspectAnnotation Ann = new InspectAnnotation((String)Lines.get(j),true,columnHeaders);
                                        
										//if this is not the list of column headers place IsNovel at the end
									    if (Ann.columnHeaders == null || Utils.FindStringInArray(Ann.columnHeaders, "IsNovel") < 0) {
                                    	    Ann.columnHeaders = Utils.appendToArray(Ann.columnHeaders, "IsNovel");
                                        }
                                    
                                        Ann.AnnotationWithFlanking = PeptideWithFlankingAA;
										Ann.ProteinID = ProteinID;
										Ann.ProteinName = ProteinName;
										Ann.TrieDBPos = TrieDBPos;
										Ann.SearchDB = DBFileName;
										Ann.IsNovel = false;
										try
										{
                                            //if this is the first known writted, write the column headers
                                            if (wroteKnownHeader == false) {
                                                OutFileKnown.write("#" + Utils.JoinStringArray(Ann.columnHeaders, "\t") + "\n");
                                                wroteKnownHeader = true;
                                            }

											OutFileKnown.write(Ann.toStringMSGFDBFormat() + "\n");
		                                }
		                                catch(IOException E)
		                                {
		                                	E.printStackTrace();
		                                    return;
		                                }													
									}
								}
							}
						}
						
						CurrPeptides.clear();
						
						//We may need to clear the known peptides list
						//if it gets too big
						if(SeenPeptides.size() > Utils.MAX_STORED_PEPTIDES)
						{
							System.out.println("Reached the max stored peptides, clearing the list");
							SeenPeptides.clear();
						}
                    }
                }

                //Read the next line to process
                try
                {
                    Line = InFile.readLine();
                }
                catch(IOException E)
                {
                	E.printStackTrace();
                    return;
                }
                if(Debug)
				{
					Utils.WaitForEnter();
				}	
			}
		}
		
		//See if we have any peptides left over to search
		if(CurrPeptides.size() > 0)
		{
			// Peptides still queued at end of input are searched and written here.
			System.out.println("We have " + CurrPeptides.size() + " leftover peptides to search...");
			
			//Get the list of peptides to search
			String[] PeptidesToSearch = Utils.GetHashtableKeysString(CurrPeptides);
			
			//Search the filtered locations
			Hashtable FilteredLocations = new Hashtable<String, ArrayList<String[]>>();
            if (FilteredSetTrieFile != null)
            {
			    FilteredLocations = FilteredSetTrieFile.GetAllLocations(PeptidesToSearch);
                }
			
			//Search the peptides
			Hashtable Locations = TrieFile.GetAllLocations(PeptidesToSearch);
			for(int i = 0; i < PeptidesToSearch.length; i++)
			{
				//If it exists in neither
				if((!Locations.containsKey(PeptidesToSearch[i])) && (!FilteredLocations.containsKey(PeptidesToSearch[i])))
				{
					if(Debug)
                    {
                        System.out.println(PeptidesToSearch[i] + " - NOVEL");
                    }
					
					//Update counters
					NovelCount++;
					SeenPeptides.put(PeptidesToSearch[i], Boolean.TRUE);
					
					//write out each sequence
					ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
					for(int j = 0; j < Lines.size(); j++)
					{
						InspectAnnotation Ann = new InspectAnnotation((String)Lines.get(j),true,columnHeaders);
						//if this is not the list of column headers place IsNovel at the end
						if (Ann.columnHeaders == null || Utils.FindStringInArray(Ann.columnHeaders, "IsNovel") < 0) {
                            Ann.columnHeaders = Utils.appendToArray(Ann.columnHeaders, "IsNovel");
                        }

						Ann.IsNovel = true;
						try
						{
                            //if this is the first novel writted, write the column headers
                            if (wroteNovelHeader == false) {
								OutFileNovel.write("#" + Utils.JoinStringArray(Ann.columnHeaders, "\t") + "\n");
                                wroteNovelHeader = true;
                            }

							OutFileNovel.write(Ann.toStringMSGFDBFormat() + "\n");
						}
						catch(IOException E)
						{
							E.printStackTrace();
	                        return;
						}   
					}
				}
				else
				{
					//Get the filename it is located in
					ArrayList Locs = new ArrayList<Object[]>();
					KnownCount++;	//is this correct?
					String DBFileName = "";
					String PeptideWithFlankingAA = "";
					int ProteinID = -1;
					String ProteinName = "";
					int TrieDBPos = -1;
					if(Locations.containsKey(PeptidesToSearch[i]))
					{
						Locs.addAll((ArrayList)Locations.get(PeptidesToSearch[i]));
						DBFileName = TrieFile.GetDBFileName();
						Object[] Location = (Object[]) Locs.get(0);
						PeptideWithFlankingAA =(String) Location[0];
						ProteinID = (Integer) Location[1];
						ProteinName = (String)Location[3];
						TrieDBPos = (TrieFile.GetTriePos(ProteinID) + ((Integer) Location[2]));
					}
					if(FilteredLocations.containsKey(PeptidesToSearch[i]))
					{
						Locs.addAll((ArrayList)FilteredLocations.get(PeptidesToSearch[i]));
						DBFileName = FilteredSetTrieFile.GetDBFileName();
						Object[] Location = (Object[]) ((ArrayList)FilteredLocations.get(PeptidesToSearch[i])).get(0);
						PeptideWithFlankingAA =(String) Location[0];
						ProteinID = (Integer) Location[1];
						ProteinName = (String)Location[3];
						TrieDBPos = (FilteredSetTrieFile.GetTriePos(ProteinID) + ((Integer) Location[2]));
					}
					
					//Log where it is located and write out the sequence
					if(Locs.size() > 0)
					{
						if(Debug)
                        {
                            System.out.println(PeptidesToSearch[i] + " - KNOWN:" + DBFileName);
                        }
						
						SeenPeptides.put(PeptidesToSearch[i], Boolean.FALSE);
						ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
						for(int j = 0; j < Lines.size(); j++)
						{
							InspectAnnotation Ann = new InspectAnnotation((String)Lines.get(j),true,columnHeaders);
                            
							//if this is not the list of column headers place IsNovel at the end
                            if (Ann.columnHeaders == null || Utils.FindStringInArray(Ann.columnHeaders, "IsNovel") < 0) {
                                Ann.columnHeaders = Utils.appendToArray(Ann.columnHeaders, "IsNovel");
                            }

							Ann.AnnotationWithFlanking = PeptideWithFlankingAA;
							Ann.ProteinID = ProteinID;
							Ann.ProteinName = ProteinName;
							Ann.TrieDBPos = TrieDBPos;
							Ann.SearchDB = DBFileName;
							Ann.IsNovel = false;
							try
							{
                                //if this is the first known writted, write the column headers
                                if (wroteKnownHeader == false) {
    								OutFileKnown.write("#" + Utils.JoinStringArray(Ann.columnHeaders, "\t") + "\n");
                                    wroteKnownHeader = true;
                                }

								OutFileKnown.write(Ann.toStringMSGFDBFormat() + "\n");
                            }
                            catch(IOException E)
                            {
                               	E.printStackTrace();
                                return;
                            }													
						}
					}
				}
			}
			
			CurrPeptides.clear();
		}	
		
		//Close the inputfile and output files
		try
		{
			InFile.close();
			OutFileKnown.close();
			OutFileNovel.close();
	     }
	     catch(IOException E)
	     {
	         E.printStackTrace();
	         return;
	     }
		 
		//Print out counts
		System.out.println("Total peptides searched: " + SeenPeptides.size());
		System.out.println("Novel Peptides: " + NovelCount);
		System.out.println("Known Peptides: " + KnownCount);
	}	

	/**
	 * Same flow for MSGF+ rows. Columns are read through named attributes, and only the known
	 * database is searched.
	 */
	public void RunMSGFPlusFormat()
	{
		//Initialization
		Hashtable CurrPeptides = new Hashtable<String, ArrayList<String>>();
		Hashtable SeenPeptides = new Hashtable<String, Boolean>();
		int NovelCount = 0;
		int KnownCount = 0;
        boolean wroteNovelHeader = false, wroteKnownHeader = false;
		
		//Open the input file and output files
		BufferedReader InFile = Utils.openBufferedReader(InputFileName);
		String Line = Utils.readNextLine(InFile,InputFileName);
		FileWriter OutFileKnown = Utils.openFileWriter(OutputFileKnown);
		FileWriter OutFileNovel = Utils.openFileWriter(OutputFileNovel);
		String[] columnHeaders = null;
		String[] writeHeaders = null;
		
		//Process each line
		while(Line != null)
		{
			Line = Line.trim();
			if(Line.length() == 0 || Line.charAt(0) == '#')
			{
				if (Line.length() > 0 && Line.charAt(0) == '#') 
                {
                    //determine the column headers
                    columnHeaders = Line.substring(1).split("\t");
                }
				//Read the next line
				Line = Utils.readNextLine(InFile,InputFileName);   
			}
			else
			{
				//Without a header line use the default one
				if (columnHeaders == null) {
					// Used only when no '#' line came before the first data row. A later '#' line
					// still replaces it.
					columnHeaders = MSGFPlusAnnotation.defaultHeader.split("\t");
				}
				
				//Process the line
				String[] linesplit = Line.split("\t");
				// Rows whose field count differs from the header are echoed to standard output and
				// written to neither file. String.split drops trailing empty fields, so a row
				// ending in empty columns counts fewer fields.
				if(linesplit.length != columnHeaders.length)
				{
					//Skip lines that don't match the header
					System.out.println(Line);
					Line = Utils.readNextLine(InFile,InputFileName);
					continue;
				}
				
			    MSGFPlusAnnotation NewAnn = new MSGFPlusAnnotation(Line,columnHeaders);
                
				//Get the unmodded peptide
				String UnModded = NewAnn.getStringAttribute(MSGFPlusAnnotation.unmoddedPeptide);
				if(Debug)
                {
                    System.out.println("Next Peptide: " + UnModded);
                }
				
				//See if the peptide has been seen
				if(SeenPeptides.containsKey(UnModded))
				{
					if(Debug)
                    {
                        System.out.println("We've seen it before!");
                    }
					// A cached TRUE means novel and FALSE means known. Such rows are written at
					// once, ahead of rows still queued in the batch.
					Boolean isNovel = (Boolean)SeenPeptides.get(UnModded);
					NewAnn.setAttribute("IsNovel",isNovel.booleanValue());
										
					//Set the write headers
					if (writeHeaders == null) {
						// The output columns are fixed from the first row written, after IsNovel
						// has been set on it. Every later row in both files is written in this
						// same column order.
						writeHeaders = NewAnn.getAttributeNames();
					}
					
					//Output what we need to
					if(isNovel)
					{
						//if this is the first novel writted, write the column headers
						if (wroteNovelHeader == false) {
							Utils.writeLine(OutFileNovel,OutputFileNovel, "#" + Utils.JoinStringArray(writeHeaders, "\t") + "\n");
							wroteNovelHeader = true;
						}
						Utils.writeLine(OutFileNovel,OutputFileNovel, NewAnn.toString(writeHeaders,"\t") + "\n");
					}
					else
					{
						//if this is the first known writted, write the column headers
						if (wroteKnownHeader == false) {
							Utils.writeLine(OutFileKnown,OutputFileKnown, "#" + Utils.JoinStringArray(writeHeaders, "\t") + "\n");
							wroteKnownHeader = true;
						}
						Utils.writeLine(OutFileKnown,OutputFileKnown, NewAnn.toString(writeHeaders,"\t") + "\n");
					}
				}
				else
				{
					//Add the peptide to the current set to search
					ArrayList<String> Temp = null;
					if(CurrPeptides.containsKey(UnModded))
					{
						Temp = (ArrayList) CurrPeptides.get(UnModded);
						if(Debug)
                        {
                            System.out.println("but we've seen it before");
                        }
						
					}
					else
					{
						Temp = new ArrayList<String>();
						if(Debug)
                        {
                            System.out.println("but we've never seen it before");
                        }
						
					}
					Temp.add(Line);
					CurrPeptides.put(UnModded,Temp);
					
					//See if we've reached the limit of peptides to search
					if(CurrPeptides.size() >= 5000)
					{
						System.out.println("We've reached " + CurrPeptides.size() + " peptides, so we search...");
						
						//Get the list of peptides to search
						String[] PeptidesToSearch = Utils.GetHashtableKeysString(CurrPeptides);
						
						//There are no filtered locations in this format
						Hashtable FilteredLocations = new Hashtable<String, ArrayList<String[]>>();
						
						//Search the peptides
						Hashtable Locations = TrieFile.GetAllLocations(PeptidesToSearch);
						for(int i = 0; i < PeptidesToSearch.length; i++)
						{
							//If it exists in neither
							if((!Locations.containsKey(PeptidesToSearch[i])) && (!FilteredLocations.containsKey(PeptidesToSearch[i])))
							{
								if(Debug)
                                {
                                    System.out.println(PeptidesToSearch[i] + " - NOVEL");
                                }
								
								//Update counters
								NovelCount++;
								SeenPeptides.put(PeptidesToSearch[i], Boolean.TRUE);
								
								//write out each sequence
								ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
								for(int j = 0; j < Lines.size(); j++)
								{
									MSGFPlusAnnotation Ann = new MSGFPlusAnnotation((String)Lines.get(j),columnHeaders);
                                    Ann.setAttribute("IsNovel",true);
                                    
									//Set the write headers
									if (writeHeaders == null) {
										// Set only once for the whole run. Both files share this
										// column order.
										writeHeaders = Ann.getAttributeNames();
									}
																		
                                    //if this is the first novel writted, write the column headers
								    if (wroteNovelHeader == false) {
                                        Utils.writeLine(OutFileNovel,OutputFileNovel,"#" + Utils.JoinStringArray(writeHeaders, "\t") + "\n");
                                        wroteNovelHeader = true;
                                    }

									Utils.writeLine(OutFileNovel,OutputFileNovel, Ann.toString(writeHeaders,"\t") + "\n");									
								}								
							}
							else
							{
								//Get the filename it is located in
								ArrayList Locs = new ArrayList<Object[]>();
								KnownCount++;	//is this correct?
								String DBFileName = "";
								String PeptideWithFlankingAA = "";
								int ProteinID = -1;
								String ProteinName = "";
								int TrieDBPos = -1;

								if(Locations.containsKey(PeptidesToSearch[i]))
								{
									Locs.addAll((ArrayList)Locations.get(PeptidesToSearch[i]));
									DBFileName = TrieFile.GetDBFileName();
									Object[] Location = (Object[]) Locs.get(0);
									PeptideWithFlankingAA =(String) Location[0];
									ProteinID = (Integer) Location[1];
									ProteinName = (String)Location[3];
									// The absolute position is the protein start plus the hit
									// offset. For example, a start of 1200 plus an offset of 35
									// gives 1235.
									TrieDBPos = (TrieFile.GetTriePos(ProteinID) + ((Integer) Location[2]));
								}					
								//Write out the sequence
								if(Locs.size() > 0)
								{
									// FALSE marks the peptide as known for later rows with the
									// same sequence.
									SeenPeptides.put(PeptidesToSearch[i], Boolean.FALSE);
									ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
									for(int j = 0; j < Lines.size(); j++)
									{
										MSGFPlusAnnotation Ann = new MSGFPlusAnnotation((String)Lines.get(j),columnHeaders);
                                        Ann.setAttribute("IsNovel", false);

										//Set the write headers
										if (writeHeaders == null) {
											writeHeaders = Ann.getAttributeNames();
										}
																			
										//if this is the first known writted, write the column headers
										if (wroteKnownHeader == false) {
											Utils.writeLine(OutFileKnown,OutputFileKnown, "#" + Utils.JoinStringArray(writeHeaders, "\t") + "\n");
											wroteKnownHeader = true;
										}

										Utils.writeLine(OutFileKnown,OutputFileKnown, Ann.toString(writeHeaders,"\t") + "\n");
									}
								}
								else
								{
									//This should never happen
									ErrorThrower.ThrowError(19,"We should never have a peptide in the has with no locations!!");
								}
							}
						}
						
						CurrPeptides.clear();
						
						//We may need to clear the known peptides list
						//if it gets too big
						if(SeenPeptides.size() > Utils.MAX_STORED_PEPTIDES)
						{
							System.out.println("Reached the max stored peptides, clearing the list");
							SeenPeptides.clear();
						}
                    }
                }

                //Read the next line to process
				Line = Utils.readNextLine(InFile,InputFileName);
                if(Debug)
				{
					Utils.WaitForEnter();
				}	
			}
		}
		
		//See if we have any peptides left over to search
		if(CurrPeptides.size() > 0)
		{
			// Peptides still queued at end of input are searched and written here.
			System.out.println("We have " + CurrPeptides.size() + " leftover peptides to search...");
			
			//Get the list of peptides to search
			String[] PeptidesToSearch = Utils.GetHashtableKeysString(CurrPeptides);
			
			//Search the peptides
			Hashtable Locations = TrieFile.GetAllLocations(PeptidesToSearch);
			for(int i = 0; i < PeptidesToSearch.length; i++)
			{
				//If it is not in the known set
				if(!Locations.containsKey(PeptidesToSearch[i]))
				{
					if(Debug)
                    {
                        System.out.println(PeptidesToSearch[i] + " - NOVEL");
                    }
					
					//Update counters
					NovelCount++;
					SeenPeptides.put(PeptidesToSearch[i], Boolean.TRUE);
					
					//write out each sequence
					ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
					for(int j = 0; j < Lines.size(); j++)
					{
						MSGFPlusAnnotation Ann = new MSGFPlusAnnotation((String)Lines.get(j), columnHeaders);
						//mark the peptide as novel
						Ann.setAttribute("IsNovel",true);

						//Set the write headers
						if (writeHeaders == null) {
							writeHeaders = Ann.getAttributeNames();
						}
																	
						//if this is the first novel writted, write the column headers
						if (wroteNovelHeader == false) {
							Utils.writeLine(OutFileNovel,OutputFileNovel,"#" + Utils.JoinStringArray(writeHeaders, "\t") + "\n");
							wroteNovelHeader = true;
						}
						Utils.writeLine(OutFileNovel,OutputFileNovel, Ann.toString(writeHeaders,"\t") + "\n");									
					}
				}
				else
				{
					//Get the filename it is located in
					ArrayList Locs = new ArrayList<Object[]>();
					KnownCount++;	//is this correct?
					String DBFileName = "";
					String PeptideWithFlankingAA = "";
					int ProteinID = -1;
					String ProteinName = "";
					int TrieDBPos = -1;
					if(Locations.containsKey(PeptidesToSearch[i]))
					{
						Locs.addAll((ArrayList)Locations.get(PeptidesToSearch[i]));
						DBFileName = TrieFile.GetDBFileName();
						Object[] Location = (Object[]) Locs.get(0);
						PeptideWithFlankingAA =(String) Location[0];
						ProteinID = (Integer) Location[1];
						ProteinName = (String)Location[3];
						TrieDBPos = (TrieFile.GetTriePos(ProteinID) + ((Integer) Location[2]));
					}					
					//Write out the sequence
					if(Locs.size() > 0)
					{
						SeenPeptides.put(PeptidesToSearch[i], Boolean.FALSE);
						ArrayList Lines = (ArrayList) CurrPeptides.get(PeptidesToSearch[i]);
						for(int j = 0; j < Lines.size(); j++)
						{
							MSGFPlusAnnotation Ann = new MSGFPlusAnnotation((String)Lines.get(j), columnHeaders);
							Ann.setAttribute("IsNovel", false);

							//Set the write headers
							if (writeHeaders == null) {
								writeHeaders = Ann.getAttributeNames();
							}
																
							//if this is the first known writted, write the column headers
							if (wroteKnownHeader == false) {
								Utils.writeLine(OutFileKnown,OutputFileKnown, "#" + Utils.JoinStringArray(writeHeaders, "\t") + "\n");
								wroteKnownHeader = true;
							}

							Utils.writeLine(OutFileKnown,OutputFileKnown, Ann.toString(writeHeaders,"\t") + "\n");
						}
					}
				}
			}
			
			CurrPeptides.clear();
		}	
		
		//Close the inputfile and output files
		Utils.closeBufferedReader(InFile,InputFileName);
		Utils.closeFileWriter(OutFileNovel,OutputFileNovel);
		Utils.closeFileWriter(OutFileKnown,OutputFileKnown);
		
		 
		//Print out counts
		System.out.println("Total peptides searched: " + SeenPeptides.size());
		System.out.println("Novel Peptides: " + NovelCount);
		System.out.println("Known Peptides: " + KnownCount);
	}	

	
	public static void main(String[] args)
{
    //get the command line parameters as a hashtable for easy handling
    String[] options = {"-r","-w","-t","-d","-x","-n","-m"};
    //options marked true require values

	boolean[] valueFlags = {true,true,true,false,true,true,false};
    // -d and -m take no value, and the other options each expect one.
    Hashtable<String,ArrayList<String>> CommandLineArgs = Utils.ParseCommandLineMulti(args, options, valueFlags);
   
    if (CommandLineArgs.containsKey("-r") == false)
    {
        System.err.println("ERROR: You must specify an input file");
        System.out.println(UsageInfo);
        return;
	}
    ArrayList<String> Temp = CommandLineArgs.get("-r");
    // Only the first value is used if an option is repeated.
    String InputFile = Temp.get(0);
    
    //Get the known trie Database to use
    if (CommandLineArgs.containsKey("-t") == false) {
        System.err.println("ERROR: You must specify a database of known proteins");
        System.out.println(UsageInfo);
        return;
    }
    Temp = CommandLineArgs.get("-t");
    String KnownFile = Temp.get(0);
    
	//Get the filtered trie Database to use
    String FilteredFile = null;
    if (CommandLineArgs.containsKey("-x"))
    {
        Temp = (CommandLineArgs.get("-x"));
		FilteredFile = Temp.get(0);
    }

    //Get the output files
    if (CommandLineArgs.containsKey("-w") == false || CommandLineArgs.containsKey("-n") == false) {
        System.err.println("ERROR: You must specify an output file for known and novel peptides");
        System.out.println(UsageInfo);
        return;
    }

    Temp = CommandLineArgs.get("-w");
    String OutputFileKnown = Temp.get(0);

    Temp = CommandLineArgs.get("-n");
    String OutputFileNovel = Temp.get(0);
    
    //Create the object
    DetermineNovelty Runner = new DetermineNovelty(InputFile, KnownFile, FilteredFile, OutputFileKnown, OutputFileNovel);

    //Set debug mode
    if (CommandLineArgs.containsKey("-d"))
    {
        // Debug output and the pauses apply only to runs started after this is set.
        Runner.Debug = true;
    }
    
	//run method
	if(CommandLineArgs.containsKey("-m") == false)
	{
		// Without -m the input is read as Inspect results. With -m it is read as MSGF+ results.
		Runner.Run();
	}
	else
	{
		Runner.RunMSGFPlusFormat();
	}
}
}
