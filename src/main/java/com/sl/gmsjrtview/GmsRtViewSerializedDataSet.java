/*
 * Gathers named string values, tables and table deltas into pending lists by kind, then copies
 * them into parallel public arrays for Java serialization. Callers add entries, call
 * prepForSerialization once to fill the arrays and drop the transient lists, and may then use
 * getApproxSize on the arrays. toXML writes string and table entries, reading the pending lists
 * before prepping and the arrays after; deltas are not written to XML.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTabularDelta;
import com.sl.gmsjxmldata.GmsXMLOut;

import java.io.Serializable;
import java.util.ArrayList;

public class GmsRtViewSerializedDataSet implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Parallel arrays: skeys[i] pairs with svalues[i], and likewise for tkeys/tvalues and
	 * tdkeys/tdvalues; all are set only by prepForSerialization.
	 */
	public String[] skeys, svalues;
	public String[] tkeys;
	public GmsTabularData[] tvalues;
	
	public String[] tdkeys;
	public GmsTabularDelta[] tdvalues;
	
	private transient boolean prepped;
	/**
	 * Field initializers do not run on deserialization here, so a deserialized instance has null
	 * pending lists and prepped false.
	 */
	private transient ArrayList<String> pendingSKeys = new ArrayList<String>();
	private transient ArrayList<String> pendingSValues = new ArrayList<String>();
	private transient ArrayList<String> pendingTKeys = new ArrayList<String>();
	private transient ArrayList<GmsTabularData> pendingTValues = new ArrayList<GmsTabularData>();
	private transient ArrayList<String> pendingTDKeys = new ArrayList<String>();
	private transient ArrayList<GmsTabularDelta> pendingTDValues = new ArrayList<GmsTabularDelta>();
	

    /**
     * The only way to create an instance, since the constructor is private.
     */
    public static GmsRtViewSerializedDataSet newDataSet()
    {
    	return new GmsRtViewSerializedDataSet();
    }
    
    
    private GmsRtViewSerializedDataSet()
    {
    }
    
    /**
     * Routes by runtime type; any value that is neither table nor delta is cast to String, so
     * other types throw ClassCastException, while a null value lands in the string lists.
     */
    public void add(String key, Object value)
    {
    	if(value instanceof GmsTabularData)
    	{
        	pendingTKeys.add(key);
        	pendingTValues.add((GmsTabularData) value);
    	}
    	else if(value instanceof GmsTabularDelta)
    	{
        	pendingTDKeys.add(key);
        	pendingTDValues.add((GmsTabularDelta) value);    		
    	}
    	else
    	{
    		pendingSKeys.add(key);
    		pendingSValues.add((String) value);
    	}
    }
    
    /**
     * Chosen at compile time when the argument's static type is GmsTabularData; same effect as the
     * table branch above.
     */
    public void add(String name, GmsTabularData table)
    {
    	pendingTKeys.add(name);
    	pendingTValues.add(table);
    }
    
    /**
     * A second call only prints an error, leaving the arrays as they are; any add afterwards
     * throws NullPointerException because the lists are nulled.
     */
    public void prepForSerialization()
    {
    	if(prepped)
    	{
    		System.out.println("ERROR: dataset already prepped for serialization");
    		return;
    	}
    	
    	prepped = true;
    	skeys = new String[pendingSKeys.size()];
    	pendingSKeys.toArray(skeys);
    	pendingSKeys = null;
		svalues = new String[pendingSValues.size()];
		pendingSValues.toArray(svalues);
		pendingSValues = null;
		tkeys = new String[pendingTKeys.size()];
		pendingTKeys.toArray(tkeys);
		pendingTKeys = null;
		tvalues = new GmsTabularData[pendingTValues.size()];
		pendingTValues.toArray(tvalues);
		pendingTValues = null;
		
		tdkeys = new String[pendingTDKeys.size()];
		pendingTDKeys.toArray(tdkeys);
		pendingTDKeys = null;
		tdvalues = new GmsTabularDelta[pendingTDValues.size()];
		pendingTDValues.toArray(tdvalues);
		pendingTDValues = null;
    }

	/**
	 * Returns 0 before prepping, because it reads only the arrays, which are null until then.
	 */
	public int getApproxSize() {
		int size = 0;
		
		// add up all the string stuff: more or less accurate
		for(int i=0; skeys!=null && i<skeys.length; ++i)
		{
			size += skeys[i].length();
			if(svalues[i] != null)
				size += svalues[i].length();
		}
		
		// add table overheads
		for(int ti=0; tkeys!=null && ti<tkeys.length; ++ti)
		{
			size += tkeys[ti].length();
			 
			if(tvalues[ti] != null)
			{
				GmsTabularData table = tvalues[ti];
				
				// this is not perfectly accurate but it comes close
				int nr = table.getNumRows();
				int nc = table.getNumColumns();
				
				// Guarantees nr is at least 1 below, so the averages never divide by zero.
				if(nr != 0 && nc != 0)
				{
					// assume a 64-bit object reference per regular table cell
					// this is only important for object types
					// this depends on cell types for other types
					for(int ci=0; ci<nc; ++ci)
					{
						int cellSize = 0;
						
						// Codes 1 and 256 are estimated from sampled string lengths, 2 and 32 as 4
						// per cell, and every other code as 8 per cell.
						switch(table.getColumnTypeCodes()[ci])
						{
						case 1:
						case 256:
						{
							// use the average of the first ten entries
							int ss = 0;
							int scount = 10;
							if(nr < 10)
								scount = nr;

							for(int ei = 0; ei < scount; ++ei)
							{
								String s = (String)table.getCellValue(ei, ci);
								if(s != null)
									ss += s.length();
							}
							
							// Example: sampled lengths totalling 47 over 10 rows give 47/10 + 1 =
							// 5, so a 100-row column adds 500.
							cellSize = ss / scount + 1;		// do the average
							break;
						}
						case 2: case 32: 
							cellSize = 4; break;
						default:
							cellSize = 8; break;
						}

						size += cellSize * nr;
					}
					
					// add header overheads and remember this cannot be perfectly accurate
					for(int ci=0; ci<nc; ++ci)
					{
						String s = table.getColumnNames()[ci];
						size += s.length();
					}
					
					// use the average of the first ten entries
					int scount = 10;
					if(nr < 10)
						scount = nr;
					
					int ss = 0;
					for(int i=0; i<scount; ++i)
					{
						String s = table.getRowNames()[i];
						if(s != null)
							ss += s.length();
					}
					// Same sampling as the string columns: row names totalling 23 over 5 rows give
					// 23/5 + 1 = 5 per row.
					size += (ss/scount + 1) * nr;	// an average of the first 'scount' entries
				}
			}
		}
		
		for(int i=0; tdkeys!=null && i<tdkeys.length; ++i)
		{
			size += tdkeys[i].length();
			GmsTabularDelta d = tdvalues[i];
			// Deltas contribute their own precomputed estSize rather than a per-cell estimate.
			if(d != null)
				size += d.estSize;
		}
		
		return size;
	}
	
    // uses the pending lists if not yet prepped, otherwise the serialized arrays
    public String toXML(boolean compress)
    {
        GmsXMLOut xout = new GmsXMLOut(compress);
        StringBuffer buffer = new StringBuffer();
        xout.appendDatasetHeader(buffer);
        // A non-null pending list means prepForSerialization has not yet run, so the lists are the
        // current data.
        if(pendingSKeys != null)
        {
	        for(int i=0; i<pendingSKeys.size(); ++i)
	        {
	        	xout.appendData(buffer, pendingSKeys.get(i), (String)pendingSValues.get(i));
	        }
        }
        else if(skeys != null)
        {
	        for(int i=0; i<skeys.length; ++i)
	        {
	        	xout.appendData(buffer, skeys[i], svalues[i]);
	        }
        }
        
        if(pendingTKeys != null)
        {
	        for(int i=0; i<pendingTKeys.size(); ++i)
	        {
	        	xout.appendTable(buffer, pendingTKeys.get(i), (GmsTabularData) pendingTValues.get(i));
	        }
        }
        else if(tkeys != null)
        {
	        for(int i=0; i<tkeys.length; ++i)
	        {
	        	xout.appendTable(buffer, tkeys[i], (GmsTabularData) tvalues[i]);
	        }
        }
        
        xout.appendDatasetTrailer(buffer);
        
        return buffer.toString();
    }		
}
