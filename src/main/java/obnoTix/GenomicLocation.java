package obnoTix;

import basicUtils.Utils;

import errorUtils.ErrorThrower;

import java.util.Hashtable;

/** GenomicLocation is a class used to identify a molecular entity on the genome.  Its attributes are named
 * after the columns of the result files it is read from.*/

public class GenomicLocation
{	protected Hashtable<String,String> attributes;

	/**
	 * A new location starts with no attributes, so every getter warns until values are set.
	 */
	public GenomicLocation()
	{	 attributes = new Hashtable<String,String>();
	}
	
	/** Returns the location attribute labeled @param name.*/
	
	public String getAttribute(String name)
	{	if(attributes!=null&&attributes.containsKey(name))
			return attributes.get(name);
		// A missing attribute warns, waits for Enter, then returns null.
		ErrorThrower.ThrowWarning(13, "Invalid location attribute '" + name + "'");
		System.err.println("Eligible attributes: " + Utils.JoinStringArray(Utils.GetHashtableKeysString(attributes), " "));
		Utils.WaitForEnter();
		return null;
	}
	
	
	public boolean containsKey(String name)
	{	return attributes.containsKey(name);
	}

	/** Returns the location attribute labeled @param name as an integer.*/
	
	public int getAttribute_int(String name)
	{	if(attributes!=null&&attributes.containsKey(name))
			return Integer.parseInt(attributes.get(name));
		ErrorThrower.ThrowWarning(13, "Invalid location attribute '" + name + "'");
		System.err.println("Eligible attributes: " + Utils.JoinStringArray(Utils.GetHashtableKeysString(attributes), " "));
		Utils.WaitForEnter();
		// Integer.MIN_VALUE marks a missing attribute.
		return Integer.MIN_VALUE;
	}

	/** Returns the location attribute labeled @param name as a double.*/
	
	public double getAttribute_double(String name)
	{	if(attributes!=null&&attributes.containsKey(name))
			return Double.parseDouble(attributes.get(name));
		ErrorThrower.ThrowWarning(13, "Invalid location attribute '" + name + "'");
		System.err.println("Eligible attributes: " + Utils.JoinStringArray(Utils.GetHashtableKeysString(attributes), " "));
		Utils.WaitForEnter();
		// Double.MIN_VALUE is the smallest positive double, not the most negative.
		return Double.MIN_VALUE;
	}

	/** Returns the location attribute labeled @param name as a boolean.*/
	
	public boolean getAttribute_boolean(String name)
	{	if(attributes!=null&&attributes.containsKey(name))
			return Boolean.parseBoolean(attributes.get(name));
		ErrorThrower.ThrowWarning(13, "Invalid location attribute '" + name + "'");
		System.err.println("Eligible attributes: " + Utils.JoinStringArray(Utils.GetHashtableKeysString(attributes), " "));
		Utils.WaitForEnter();
		// A missing attribute returns false, the same as a stored "false".
		return false;
	}
	/** Converts GenomicLocation objects into strings when provided with a delimiter and ordering set of attributes
	 * 
	 * @param header the order of the attributes
	 * @param delim the delimiter (e.g., '\t' or ',')
	 * @return the attribute values joined by the delimiter
	 */
	public String toString(String[] header, String delim)
	{	String ret = "";
		for(int i=0;i<header.length;i++)
		{	if(i>0)
				ret+=delim;
			// A header name with no attribute is written as the text "null".
			ret+=attributes.get(header[i]);
		}
		return ret;
	}
	
	/** Sets the genomic location's attribute settings*/
	
	public void setAttribute(String name, double d) 
	{	attributes.put(name, Double.toString(d));
	}
	
	public void setAttribute(String name, int d) 
	{	attributes.put(name, Integer.toString(d));
	}
	
	public void setAttribute(String name, String d) 
	{	attributes.put(name, d);
	}
	
	public void setAttribute(String name, boolean d) 
	{	attributes.put(name, Boolean.toString(d));
	}
	
	/**
	 * Hashtable key order is unspecified, so this order can differ from the file's column order.
	 */
	public String getHeaderString()
	{	return Utils.JoinStringArray(Utils.GetHashtableKeysString(attributes), " ");
	}
	
	/**
	 * This returns keys in the same unspecified order, not the order of the GenomicHeader.
	 */
	public String[] getHeader()
	{	return Utils.GetHashtableKeysString(attributes);
	}
}
