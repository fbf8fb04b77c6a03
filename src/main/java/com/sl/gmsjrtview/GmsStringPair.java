package com.sl.gmsjrtview;

/**
 * Utility class for storing a pair of strings, for use as an
 * object store or sortable list of string pairs.
 */
public class GmsStringPair implements Comparable<Object>
{
	/**
	 * First string in pair pair (not modifiable).
	 */
	final public String string1;

	/**
	 * Second string in pair (not modifiable).
	 */
	final public String string2;

	// strings are immutable, so no cloning is necessary:
	public GmsStringPair(String string1, String string2)
	{
		this.string1 = string1;
		this.string2 = string2;
	}
  
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((string1 == null) ? 0 : string1.hashCode());
		result = PRIME * result + ((string2 == null) ? 0 : string2.hashCode());
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final GmsStringPair other = (GmsStringPair) obj;
		if (string1 == null) {
			if (other.string1 != null)
				return false;
		} else if (!string1.equals(other.string1))
			return false;
		if (string2 == null) {
			if (other.string2 != null)
				return false;
		} else if (!string2.equals(other.string2))
			return false;
		return true;
	}
      
	public int compareTo(Object obj)
	{
		if (obj != null && ! (obj instanceof GmsStringPair))
		{
			throw new ClassCastException("Object is not a GmsStringPair");
		}
		else if (obj == null)
		{
			return(this == null ? 0 : 1);
		}
		else if (this == null)
		{
			return(obj == null ? 0 : -1);
		}
		else if (this.equals(obj)) return(0);
		int comparison = 0;
		GmsStringPair pair = (GmsStringPair)obj;
		// compare first strings first and return result if nonzero ...
		comparison = this.string1.compareTo(pair.string1);
		if (comparison == 0) {
			// ... otherwise compare second strings and skip middle return ...
			comparison = this.string2.compareTo(pair.string2);
		}

		// ... then return one common point
		return(comparison);
	}

	public String toString()
	{
		return("\""+string1+"\", \""+string2+"\"");
	}
}
