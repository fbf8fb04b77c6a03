package com.sl.gmsjrt;

import java.applet.Applet;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
A collection of application objects.
**/
public class GmsAppObjectArray extends Vector<GmsAppObject> implements GmsObjRef, Cloneable {

	/** Exemplar object for reading file and creating GmsAppObjects **/
	private GmsAppObject exemplar;

	private GmsLayoutManager gmsLayout; // layout manager

	// read mode that creates a new element for each data line
	// used in readAppObjects when INITIALIZING
	public static final int INITIALIZE = 0;

	// read mode that passes each data line to the existing elements in order
	public static final int UPDATE = 1;

	private boolean encodingError;

	public GmsAppObjectArray()
	{
		super(10, 10);
	}

	public GmsAppObjectArray(GmsAppObject gmsApp)
	{
		super(1000, 1000);
		exemplar = gmsApp;
	}

	public void setGmsLayout(GmsLayoutManager gmsLayout)
	{
		this.gmsLayout = gmsLayout;
	}

	/** *
	 * Returns the internal data array.
	 * Array is trimmed to size before being returned.
	 *
	 **/

	public Object[] getElementData()
	{
		trimToSize();
		return elementData;
	}

	/** *
	 * Specify an exemplar object that is cloned for each data line read.
	 * Without an exemplar, the class of each new instance is chosen
	 * from the first token of its data line.
	 *
	 * @param gmsApp the exemplar
	 **/

	public void setExemplar(GmsAppObject gmsApp)
	{
		exemplar = gmsApp;
	}

	/** *
	 *  Reads application objects from a datafile.
	 *
	 *  @param	filename	the name of datafile to be opened
	 *
	 **/

	public void readAppObjectDataFile(String filename, int mode)
	{

		// Open the file.
		BufferedReader stream = GMS.openBufferedReader(filename);

		// Return if the open fails.
		if ( stream == null ) return;

		// Read data lines.
		readAppObjects(stream, mode);

		// Close the connection and return.
		GMS.closeBufferedReader(stream);
		stream = null;
		if (encodingError) {
			System.err.println("Unreadable character in " + filename
                         + ".\nUTF8 encoding recommended for files containing non-ASCII characters.");
	}

	}

	public void readAppObjectDataFile(String filename)
	{
		readAppObjectDataFile(filename, INITIALIZE);
	}

	public void readAppObjectDataFile(Applet applet, String filename)
	{
		readAppObjectDataFile(filename, INITIALIZE);
	}

	public void readAppObjectDataFile(Applet applet, String filename, int mode)
	{
		readAppObjectDataFile(filename, mode);
	}

	public void readAppObjectDataFile(String appletCodebase, String filename, int mode)
	{
		readAppObjectDataFile(filename, mode);
	}

	/** *
	 *  Reads application objects data lines from an already open stream that's
	 *  been positioned at the proper section of a datafile.
	 *
	 *  @param	stream	the open reader
	 *
	 **/
	public void readAppObjects(BufferedReader stream, int mode) {

		String line;
		GmsAppObject gAppObj;
		int numObjs=0;
		String str;

		StringBuffer sbuf = new StringBuffer();
		char ch;
		GmsAppObject temp;

		encodingError = false;

		// Read dataline for each new GmsAppObject.
		while (true)
		{
			try {
				line = stream.readLine();
			} catch (IOException e) {
				line = null;
				if (e.getClass().getName().equals("sun.io.MalformedInputException")) {
					System.err.println("... ERROR: Bad character encoding.");
					encodingError = true;
				}
			}
			if (line == null) return;

			if (mode == INITIALIZE) {
				if (exemplar == null) {
					sbuf.setLength(0);
					// Extract the leading token up to the first whitespace
					str = null;
					for (int i=0; i<line.length(); i++) {
						ch = line.charAt(i);
						if (Character.isWhitespace(ch)) break;
						sbuf.append(ch);
					}
					str = sbuf.toString();
					if (str.length() == 0) continue;
					try {
						temp = GMS.newAppObjectByClassName(str);
					} catch (ClassNotFoundException e) {
						temp = null;
					}
					if (temp == null) continue;
					line = line.substring(str.length());
				} else {
					temp = (GmsAppObject) exemplar.clone();
				}
				// Add the new instance
				addElement(temp);
				// Initialize
				temp.parseDataLine(line, mode);
			} else {
				try{
					gAppObj = elementAt(numObjs);
				} catch (ArrayIndexOutOfBoundsException e) {
					System.err.println ("ERROR: GmsAppObjectArray Bounds Error.");
					return;
				}
				gAppObj.parseDataLine(line, mode);
				numObjs++;
			}
		}
	}


	/** *
	 * Auxiliary method: extracts the next token in a StringTokenizer, paying
	 * attention to double quotes in order to collect text within quotes as a single token.
	 * The quotes are not included in the returned token.
	 *
	 **/

	public static String nextString(StringTokenizer tok)
	{
		String str = tok.nextToken();
		if (str.startsWith("\""))
		{
			if (str.endsWith("\"")) return str.substring(1,str.length()-1);
			StringBuffer sbuf = new StringBuffer();
			for (int i=1; i<str.length(); i++)
			{
				sbuf.append(str.charAt(i));
			}
			while (tok.hasMoreTokens())
			{
				sbuf.append(' ');
				str = tok.nextToken();
				if (str.endsWith("\""))
				{
					for (int i=0; i<str.length()-1; i++)
					{
						sbuf.append(str.charAt(i));
					}
					break;
				}
				sbuf.append(str);
			}
			str = sbuf.toString();
		}
		return str;
	}


	public void writeAppObjectDataFile(String filename) {

		// Open the file.
		PrintWriter stream = GMS.openBufferedPrintFileWriter(filename);
		if ( stream == null ) return;

		// Write data.
		writeAppObjects(stream);

		// Close the connection and return.
		stream.close();
		stream = null;
	}

	protected void writeAppObjects(PrintWriter stream) {


		String str;
		GmsAppObject gAppObj;

		if (stream == null) return;

		int numObjs = 0;


		// Write dataline for each new GmsAppObject.
		for (int i = 0; i < elementCount; i++){

            gAppObj = (GmsAppObject)elementData[i];

            if (gAppObj == null){continue;}

            str = gAppObj.writeDataLine();

            if (str == null){continue;}

			stream.println(str);
		}

		str = null;
		gAppObj = null;
    }// end writeAppObjects

	public void updateAllAppObjects() {

		GmsAppObject gAppObj;

		for (int i = 0; i < elementCount; i++){

			gAppObj = (GmsAppObject)elementData[i];
			if (gAppObj != null) gAppObj.updateObjectValues(i);
		}

		gAppObj = null;

    }

	public GmsAppObject findClosestAppObject(GmsPanelType gmsPanel, GmsMouseEvent event) {
		return findClosestAppObject(gmsPanel, event, GmsEventState.G_DEFAULT_APERTURE);
	}

	/** *
	 *  Loops through array of GmsAppObjects, returns the
	 *  object that is closest to the mouse event, if any.
	 *  The distance is measured from the mouse event coordinates
	 *  given in the GmsEvent argument.
	 *
	 *  @param gmsPanel the GmsPanel on which the event occurred
	 *  @param event the GmsEvent containing mouse coordinates
	 *
	 **/

	public GmsAppObject findClosestAppObject(GmsPanelType gmsPanel, GmsMouseEvent event, int maxDeviceDistance) {

		GmsMatrix mWV = gmsPanel.getViewAndWindowMatrix();
		gmsPanel.getModel().setContainer((Container)gmsPanel);

		int maxDistance = maxDeviceDistance * gmsPanel.getIxpsf(); // maximum distance at which actions open, WC
		int dist;							// distance in wc units
		GmsAppObject gAppObj = null;
		Point p;								// location in wc pixels of mouse click event
		p = event.getWCPoint();
		int minDistance = 100000000;
		int minObj = -1;

		if (mWV != null) {
			maxDistance = (int) Math.round(maxDistance / mWV.sx);
		}

		// Search through all GmsAppObjects associated with the GmsPanel to
		// locate the closest object, if any.

		for(int objIndex = 0; objIndex < elementCount; objIndex++) {

 			gAppObj = (GmsAppObject)elementData[objIndex];
			if (gAppObj == null) continue;

			dist = gAppObj.getDistanceFromPoint(p, maxDistance);
			if (dist < 0) continue;
			if (dist > minDistance) continue;
 			minDistance = dist;
 			minObj = objIndex;
 		}

		gAppObj = null;

 		if(minObj >= 0) {
 			gAppObj = (GmsAppObject)elementData[minObj];
 		}
 		return gAppObj;
 	}

	/**
	 * Sets the app objects' owner reference for this panel.
 	 *
 	**/

	@Override
	public void setOwner(GmsModelCode o) {

        for (int i = 0; i < elementCount; i++) {
			if (elementData[i] != null) ((GmsAppObject)elementData[i]).setOwner(o);
		}

    }

    /**
	 * Loops through the GmsAppObject array, calling
	 * prePaintObject for each GmsAppObject, then
	 * validates the GmsLayoutManager.
	**/

	@Override
	public final void prePaintObject() {

    	GmsAppObject gAppObj;
        for (int i = 0; i < elementCount; i++) {

            gAppObj = (GmsAppObject)elementData[i];
            if (gAppObj != null) gAppObj.prePaintObject();
		}
        gAppObj = null;
        //After running the update methods, validate
		//the layout, if any
        if (gmsLayout != null) {
            gmsLayout.validate();
        }
	}

	/**
	 * Loops through the GmsAppObject array, calling the specified
	 * paint method for each GmsAppObject.
	 *
	 * @param penType	the pen type
    * @param gms_model	the GmsModel for this paint operation
    * @param g		the graphics context
    * @param mWV		the world to virtual matrix
    *
 	**/

	@Override
	public final void paintObject(GmsModelCode penType, GmsModel gms_model,
                                  Graphics g, GmsMatrix mWV) {

    	GmsAppObject gAppObj;
    	Composite originalComposite;

        for (int i = 0; i < elementCount; i++) {
            gAppObj = (GmsAppObject)elementData[i];
            //Not clear if nulls are possible
            if(gAppObj != null) {
            	gms_model.colorDelegate = gAppObj.getColorTableModel();
            	
            	originalComposite = gAppObj.applyAlpha(g);
            	gAppObj.paintObjectSuper(penType, gms_model, g, mWV);
            	gAppObj.restoreAlpha(g, originalComposite);
            	gms_model.colorDelegate = null;            	
            }
		}

		gAppObj = null;
 	}
}
