package com.sl.gmsjnet;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsObject;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

/**
*  This class extends GmsNetObject.
*  @see GmsNetObject
*/

public class GmsNetCard extends GmsNetObject {
	public String slotName;
	public String info;		// line of info associated with this object
	/**
	 * Shared by every card; each writeDataLine call clears it before building its line, so the
	 * returned String is what callers keep.
	 */
	private static StringBuffer dataBuffer = new StringBuffer();

	/**
	* Blank constructor.
	*/
	public GmsNetCard() {
		slotName = "";
		setConstantSizeFlag (false);
	}

	/**
	* Constructs a card placed at the named slot.
	*/
	public GmsNetCard (String sn) {
		this ();
		slotName = sn;
		if (owner != null) setLocFromSlotName (slotName);
	}

	/**
	* A card may have a slot name as a reference point.
	*/
	public void setSlotName (String s) {
		slotName = s;
		setLocFromSlotName (slotName);
	}

	public String getSlotName() {
		return slotName;
	}

	/**
	* There may also be an "information string",
	* which may be set via the net file.
	*/
	public void setInfoString (String s) {
		info = s;
	}

	public String getInfoString() {
		return info;
	}

	public String toString() {
		return this.getClass().getName() + ": " +
		name + " " + slotName + " " + x + " " + y;
	}

/**
* NET file format:
* <pre>
* class-name  "card name"  "slot name"  icon-class  "info string"  "drill-down target"
* </pre>
* A "-" stands for a missing field.
*/
	public void parseDataLine (String s) {
		String z;
		StringTokenizer st = new StringTokenizer (s);

		name = GmsAppObjectArray.nextString (st);
		slotName = GmsAppObjectArray.nextString (st);
		setLocFromSlotName (slotName);

		// Trailing fields are optional. Parsing stops at the first missing one and leaves the rest
		// of the fields as they were.
		if (!st.hasMoreTokens() ) return;

		z = st.nextToken();
		// A "-" leaves the current icon in place. A class that fails to load clears the icon.
		if (! z.equals ("-") ) {
			try {
				GmsAppObject p = GMS.newAppObjectByClassName (z);
				if (p != null && p instanceof GmsAppObject) setIcon (p);
				else {
					System.out.println ("ERROR: <" + z +
					"> is not a GmsAppObject." );
					setIcon (null);
				}
			}
			catch (ClassNotFoundException e) {
				System.out.println ("ERROR: cannot find <" + z + ">" );
				setIcon (null);
			}
		}
		if (!st.hasMoreTokens() ) return;

		z = GmsAppObjectArray.nextString (st);
		if (! z.equals ("-") ) info = z;
		if (!st.hasMoreTokens() ) return;

		z = GmsAppObjectArray.nextString (st);
		if (! z.equals ("-") ) drillDownTarget = z;
	}

	public String writeDataLine() {
		dataBuffer.setLength (0);
		GmsAppObject p;

		dataBuffer.append (this.getClass().getName() );
		dataBuffer.append (" ");

		dataBuffer.append ("\"");
		dataBuffer.append (name);
		dataBuffer.append ("\"");

		dataBuffer.append (" ");
		dataBuffer.append ("\"");
		dataBuffer.append (slotName);
		dataBuffer.append ("\"");

		p = getIcon();
		dataBuffer.append (" ");
		if (p == null) {
			dataBuffer.append ("-");
		}
		else {
			dataBuffer.append (p.getClass().getName() );
		}

		dataBuffer.append (" ");
		// Null or empty is written as "-" so reading it back leaves info unset. The extra space is
		// harmless because the tokenizer splits on whitespace.
		if (info != null && ! info.equals ("") ) {
			dataBuffer.append ("\"");
			dataBuffer.append (info);
			dataBuffer.append ("\"");
		}
		else {
			dataBuffer.append ("- ");
		}

		dataBuffer.append (" ");
		if (drillDownTarget != null && ! drillDownTarget.equals ("") ) {
			dataBuffer.append ("\"");
			dataBuffer.append (drillDownTarget);
			dataBuffer.append ("\"");
		}
		else {
			dataBuffer.append ("- ");
		}

		return dataBuffer.toString();
	}

/**
* May use slot name at run-time to assign x,y from net element.
*/
	public void setLocFromSlotName (String sn) {
		// A null name leaves both the slot name and the location unchanged.
		if (sn == null) return;

		slotName = sn;

		GmsObject[] a = owner.getObjectArray();
		GmsObject n = null;

		for (int i = 0; i < a.length; i++) {
			// The loop does not stop at a match, so if several objects share the slot name, the
			// last one wins.
			if (a[i].getObjectName().equals (slotName) ) n = a[i];
		}
		// If no object matches, x and y keep their current values.
		if (n == null) return;
		Rectangle r = n.getWCExtent();
		x = r.x; y = r.y;
	}

	public void paintObject (GmsModelCode mdl,
	GmsModel vm, Graphics g, GmsMatrix gm) {
		GmsAppObject p;

		if (visible == false) return;

		p = getIcon();
		if (p != null) {
			// The icon is drawn at the card's position, so its coordinates are reset before each
			// paint.
			p.x = x; p.y = y;
		}
		// Drawing order sets the layering: background image, then icon, then foreground image on
		// top.
		if (backgroundImage != null) {
			paintImage (backgroundImage, vm, g, gm,
				backgroundImageScaleFlag);
		}
		if (p != null) p.paintObject (mdl, vm, g, gm);
		if (foregroundImage != null) {
			paintImage (foregroundImage, vm, g, gm,
				foregroundImageScaleFlag);
		}
	}
}
