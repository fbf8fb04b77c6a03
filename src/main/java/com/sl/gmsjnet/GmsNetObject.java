package com.sl.gmsjnet;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsDataObjectType;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsViewAUI;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

/** This abstract class provides the common methods and behaviours of all
 *  J/Net network objects.
 */
public abstract class GmsNetObject extends GmsAppObject {
	private static String        versionNumber    = "2.0b0";
	private static String        versionDate      = "02 October 2002";
	private static long          buildNumber      = 9389640;

	public String                name        = "";
	private GmsAppObject         icon        = null;
	public String drillDownTarget;
	protected Image              foregroundImage = null;
	protected Image              backgroundImage = null;
	protected String             foregroundImageName = null;
	protected String             backgroundImageName = null;
	protected boolean            foregroundImageScaleFlag = false;
	protected boolean            backgroundImageScaleFlag = false;

	protected int                imageWidth            = -1;
	protected int                imageHeight           = -1;

	protected static int[]       xx                = new int[1];
	protected static int[]       yy                = new int[1];
	protected static int         zoom_trigger_value = 100;

	/* True if icon scaling enabled. */
	public static boolean        scaledIconFlag = false;

	private static Hashtable     imageCache = null;

	public GmsNetObject() {
		setConstantSizeFlag(true);
		GmsViewAUI aui = GmsViewAUI.getInstance();
		aui.getViewUI(this);
	}

	/** Return implementation version string.
	 *  @return Library version and date.
	 */
	public static String getVersion() {
		String s = "SL-GMS J/Net Library Version: " + versionNumber + ", " + versionDate;
		return s;
	}

	/** Return library build number.
	 *  @return Software build number.
	 */
	public static long getBuild() {
		return buildNumber;
	}

	/** Utility to find index of an element matching by name.
	 */
	static int indexOfElementNamed(GmsAppObjectArray elements, String nameStr) {
		for (int i = 0; i < elements.size(); i++) {
			GmsNetObject object = (GmsNetObject)elements.elementAt(i);
			if (object.name == null) {
				continue;
			}
			if (object.name.equals(nameStr)) {
				return i;
			}
		}
		return -1;
	}

	/** Set representation zoom level.
	 *  @param value Zoom trigger value.
	 */
	public static void setZoomTriggerValue(int value) {
		zoom_trigger_value = value;
		gpanel.getViewMatrix();
	}

// ***************** GmsNetObject Attribute Methods

	@Override
	public synchronized Object clone() {
		GmsNetObject object = (GmsNetObject)super.clone();
		if (icon != null) {
			object.icon = (GmsAppObject)icon.clone();
		}
		return object;
	}

	/** Get the Application Object name.
	 *  @return Application Object name.
	 */
	public String getName() {
		return name;
	}

	/** Assigns a (label) name to the object.
	 *  @param nameStr Application Object name.
	 */
	public void setName(String nameStr) {
		name = nameStr;
	}

	/** Get Application Object drill down target.
	 *  @return Drill down target.
	 */
	public String getDrillDownTarget() {
		return drillDownTarget;
	}

	/** Assigns a drill down target name.
	 *  @param name Application Object drill down target.
	 */
	public void setDrillDownTarget(String name) {
		drillDownTarget = name;
	}

	/** Returns true if icon is visible.
	 */
	public boolean isVisible() {
		return visible;
	}

	/** Set icon visibility.  This is used to hide or remove
	 *  icons from a diagram.
	 *  @param flag True to show icon, false to hide.
	 */
	public void setVisible(boolean flag) {
		visible = flag;
	}

	/** Assigns ownership to this object and its icon.
	 *
	 *  @param owner New ownership Gms Model or null to revoke ownership.
	 */
	@Override
	public void setOwner(GmsModelCode owner) {
		if (icon != null) {
			icon.setOwner(owner);
		}
		super.setOwner(owner);
	}

	/** Set to true to draw node icon at constant screen size
	 *
	 *  @param flag Flag to give drawn icons constant pixel sizes.  When set
	 *  the icon shows at a fixed drawing size and will not scale with model.
	 */
	@Override
	public void setConstantSizeFlag(boolean flag) {
		super.setConstantSizeFlag(flag);
		if (icon != null) {
			icon.setConstantSizeFlag(flag);
		}
	}

	/** Returns a World Coordinate Rectangle that the icon occupies.
	 *  @return World Coordinate Extent Rectangle.
	 */
	@Override
	public Rectangle getWCExtent() {
		GmsAppObject icon = getIcon();
		if (icon != null && icon != this) {
			icon.x = x;
			icon.y = y;
			g$wcextent2 = icon.getWCExtent();
		} else {
			g$wcextent2.x = g$wcextent.x + x;
			g$wcextent2.y = g$wcextent.y + y;
			g$wcextent2.width = g$wcextent.width;
			g$wcextent2.height = g$wcextent.height;
		}
		/* Take into account the image size;
		 * if there is no image, return g$wcextent2.
		 */
		if (foregroundImage == null && backgroundImage == null) {
			return g$wcextent2;
		}
		int xwidth = 0, xheight = 0;
		int bgxwidth = 0, bgxheight = 0;
		GmsPanelType gpanel = (GmsPanelType)((GmsModel)owner).getContainer();
		if (foregroundImage != null && !foregroundImageScaleFlag) {
			// origin of image is in its center, so take the max extent....
			xwidth = foregroundImage.getWidth(gpanel) * getPanel().getIxpsf();
			xheight = foregroundImage.getHeight(gpanel) * getPanel().getIxpsf();
		}
		if (backgroundImage != null && !backgroundImageScaleFlag) {
			bgxwidth = backgroundImage.getWidth(gpanel) * getPanel().getIxpsf();
			bgxheight = backgroundImage.getHeight(gpanel) * getPanel().getIxpsf();
		}
		xwidth = (xwidth<bgxwidth?bgxwidth:xwidth);
		xheight = (xheight<bgxheight?bgxheight:xheight);

		if (xwidth >= 0) {
			if (bgxwidth < 0) {
				// return true extent:
				return g$wcextent2;
			}
			/* Add border extent size.  All sizes are in pixel, we have
			 * to convert to window....
			 */
			GmsMatrix matrix = getPanel().getViewAndWindowMatrix();
			if (matrix != null) {
				xwidth = (int) Math.round((double)xwidth                               / matrix.sx);
				xheight = (int) Math.round((double)xheight                             / matrix.sy);
			}
			int xx = x - xwidth / (int)2;
			int yy = y - xheight / (int)2;
			int xx2 = x + xwidth / (int)2;
			int yy2 = y + xheight / (int)2;

			if (xx < g$wcextent2.x) g$wcextent2.x = xx;
			if (yy < g$wcextent2.y) g$wcextent2.y = yy;

			if (xx2 > g$wcextent2.x + g$wcextent2.width)
				g$wcextent2.width = xx2 - g$wcextent2.x;
			if (yy2 > g$wcextent2.y + g$wcextent2.height)
				g$wcextent2.height = yy2 - g$wcextent2.y;
		}
		return g$wcextent2;
	}

	/** Returns distance from given location to this icon.  If the
	 *  icon is not visible, a -1 distance is returned.
	 *
	 *  @param p Reference point from which to measure the distance to this icon.
	 *  @param operation Optional operation flag.
	 *  @return Distance to this icon, or -1 if not visible.
	 */
	@Override
	public int getDistanceFromPoint(Point p, int operation) {
		if (!visible) {
			return -1;
		}
		GmsAppObject icon = getIcon();
		if (foregroundImage == null && backgroundImage == null && icon != null && icon != this) {
			icon.x = x;
			icon.y = y;
			return icon.getDistanceFromPoint(p, operation);
		}
		return super.getDistanceFromPoint(p, operation);
	}

	/** Gets the model whose data colors may be used to override the GmsGraphicObject.
	 *  @return GmsModel embedded model at which to get override colors.
	 */
	@Override
	public GmsModel getColorTableModel() {
		if (icon != null) {
			return icon.getColorTableModel();
		} else {
			return super.getColorTableModel();
		}
	}

	public void setImageName(String name) {
		if (imageCache == null) {
			imageCache = new Hashtable();
		}
		if (name == null || name.equals("")) {
			foregroundImageName = name;
			foregroundImage = null;
			imageWidth = -1;
			imageHeight = -1;
			return;
		} else {
			if (!imageCache.containsKey(name)) {
				Image image = GMS.loadImage(name, owner.getContainer());
				if (image == null) {
					System.out.println("ERROR: Cannot Load: " + name);
					return;
				}
				foregroundImage = image;
				imageCache.put(name, foregroundImage);
			} else {
				foregroundImage = (Image)imageCache.get(name);
			}
			if (foregroundImage != null) {
				foregroundImageName = name;
			} else {
				foregroundImageName = "";
			}
			return;
		}
	}

	public String getImageName() {
		return foregroundImageName;
	}

	public void setImageScaleFlag(boolean flag) {
		foregroundImageScaleFlag = flag;
	}

	public void setBackgroundImageName(String name) {
		if (imageCache == null) {
			imageCache = new Hashtable();
		}
		if (name == null || name.equals("")) {
			backgroundImageName = name;
			backgroundImage = null;
			imageWidth = -1;
			imageHeight = -1;
			return;
		} else {
			if (!imageCache.containsKey(name)) {
				Image image = GMS.loadImage(name, owner.getContainer());
				if (image == null) {
					System.out.println("ERROR: Cannot Load: " + name);
					return;
				}
				backgroundImage = image;
				imageCache.put(name, backgroundImage);
			} else {
				backgroundImage = (Image)imageCache.get(name);
			}
			if (backgroundImage != null) {
				backgroundImageName = name;
			} else {
				backgroundImageName = "";
			}
			return;
		}
	}

	public String getBackgroundImageName() {
		return backgroundImageName;
	}

	public void setBackgroundImageScaleFlag(boolean flag) {
		backgroundImageScaleFlag = flag;
	}

	private Point tempPoint = new Point();
	protected void paintImage(Image xImage, GmsModel model, Graphics g, GmsMatrix matrix, boolean bgFlag) {
		if (model.getRedrawMode() == 3) {
			return;
		}
		GmsPanelType gpanel = (GmsPanelType)((GmsModel)owner).getContainer();
		imageWidth = xImage.getWidth(gpanel);
		imageHeight = xImage.getHeight(gpanel);
		GmsAppObject icon = getIcon();
		int ix2 = x;
		int iy2 = y;
		int width2 = imageWidth;
		int height2 = imageHeight;
		if (!bgFlag) {
			tempPoint.x = ix2;
			tempPoint.y = iy2;
			ic2dc(tempPoint, matrix);
			ix2 = tempPoint.x;
			iy2 = tempPoint.y;
			width2 = imageWidth;
			height2 = imageHeight;
			/* Rescale image by the matrix scale. */
			if (matrix != null && matrix.type == 2 &&
					!constantSizeFlag) {
				width2 = (int)Math.round((double)width2 * (double)matrix.sx) + 1;
				height2 = (int)Math.round((double)height2 * (double)matrix.sy) + 1;
			}
			if (this instanceof GmsNetCard) {
				iy2 = iy2 - height2;
			} else {
				ix2 = ix2 - width2 / 2;
				iy2 = iy2 - height2 / 2;
			}
		} else {
			/* Background is drawn over the icon extent. */
			if (icon == null) {
				icon = this;
			}
			Rectangle rectTemp = icon.getWCExtent();
			ix2 = rectTemp.x;
			iy2 = rectTemp.y;
			tempPoint.x = ix2;
			tempPoint.y = iy2;
			ic2dc(tempPoint, matrix);
			ix2 = tempPoint.x;
			iy2 = tempPoint.y;
			width2 = rectTemp.width;
			height2 = rectTemp.height;

			if (matrix != null && matrix.type == 2) {
				width2 = (int)Math.round((double)width2 * (double)matrix.sx) + 1;
				height2 = (int)Math.round((double)height2 * (double)matrix.sy) + 1;
			}
			width2 = model.pc2dcw(width2);
			height2 = model.pc2dch(height2);
			iy2 = iy2 - height2;
		}
		g.drawImage(xImage, ix2, iy2, width2, height2, gpanel);
	}

	/** Assigns icon to this network object.
	 *  @param icon Assigned icon, which is a GmsAppObject.
	 */
	public void setIcon(GmsAppObject icon) {
		this.icon = icon;
		if (icon != null && icon != this) {
			icon.setOwner(getOwner());
			icon.setConstantSizeFlag(constantSizeFlag);
			// Force repaint:
			if (icon.getObjectArray() != null) {
				redrawBlinkFlag = true;
			}
		}
	}

	/** Returns assigned icon for this app object.
	 */
	public GmsAppObject getIcon() {
		return icon;
	}

	/** Allows replacement of this network object icon, and copies
	 *  over any existing icon data columns found.
	 */
	public void replaceIcon(GmsAppObject newIcon) {
		GmsNetObject.copyGmsVars2(newIcon, getIcon());
		setIcon(newIcon);
	}

	/** Copy the GMS Shared Variables from one object to another.
	 *  @param xTo GmsAppObject to which to copy the shared variables.
	 *  @param xFrom GmsAppObject from which to copy the shared variables.
	 */
	static void copyGmsVars2(GmsAppObject xTo, GmsAppObject xFrom) {
		if (xTo == null || xFrom == null) {
			return;
		}
		String gmsVarNames[] = xFrom.getGmsVarNames();
		int gmsVarTypes[] = xFrom.getGmsVarTypes();
		for (int i = 0; i < gmsVarNames.length; i++) {
			int gmsVarType = gmsVarTypes[i];
			String gmsVarName = gmsVarNames[i];
			switch (gmsVarType) {
			case 2:
				xTo.setGmsVar(gmsVarName, xFrom.getGmsIntVar(i));
				break;
			case 256:
				xTo.setGmsVar(gmsVarName, xFrom.getGmsStringVar(i));
				break;
			case 8:
				xTo.setGmsVar(gmsVarName, xFrom.getGmsDoubleVar(i));
				break;
			}
		}
	}

	/** Applies a data field to this object, which is changed with the data field value.
	 *
	 * @param container Data object holding the field values.
	 * @param dataField String name of data field to insert.
	 */
	@Override
	public void applyDataField(GmsDataObjectType container, String dataField) {
		if (container == null || dataField == null) {
			return;
		}
		String fieldName = dataField;

		// Get new data value:
		String value = (String)container.getDataField(fieldName);
		if (value == null) {
			System.out.println("... data field " + fieldName + " not defined for " + getName());
			return;
		}
		GmsAppObject xIcon = getIcon();
		if (xIcon == null) {
			return;
		}
		xIcon.setGmsVarFromString(fieldName, value);
		GmsModelCode model = getOwner();
		if (model != null) {
			model.setRedrawMode(2);
		}
	}

	/** Applies a collection of data to this object
	 *
	 * @param container Data object holding the field values.
	 * @param repaintFlag Currently not used.
	 */
	@Override
	public void applyData(GmsDataObjectType container, int repaintFlag) {
		// Get each data field and expand into its value.
		GmsAppObject xIcon = getIcon();
		if (xIcon == null) {
			return;
		}
		if (container == null) {
			return;
		}
		Hashtable data = container.getData();
		if (data == null) {
			return;
		}
		Enumeration e = data.keys();
		if (e == null) {
			return;
		}
		boolean flag = false;
		while (e.hasMoreElements()) {
			String fieldName = (String)(e.nextElement());
			String value = (String)data.get(fieldName);
			if (value == null) {
				continue;
			}
			xIcon.setGmsVarFromString(fieldName, value);
			flag = true;
		}
		if (!flag) {
			return;
		}
		GmsModelCode model = getOwner();
		if (model != null) {
			model.setRedrawMode(2);
		}
	}

	/** Transform position from model space to screen coordinate.
	 *  Apply world coordinate matrix scale and position information,
	 *  then convert to screen coordinate pixel coordinates.
	 *
	 *  @param p Positional value to transform
	 *  @param gmsMatrix Matrix used to perform transform
	 */
	protected void ic2dc(Point p, GmsMatrix gmsMatrix) {
		int xx3;
		int yy3;
		if (gmsMatrix != null) {
			xx[0] = p.x;
			yy[0] = p.y;
			gmsMatrix.xfpt(xx, yy, 0);
			xx3 = xx[0];
			yy3 = yy[0];
		} else {
			xx3 = p.x;
			yy3 = p.y;
		}
		int xoffset = getPanel().getIxoff();
		int yoffset = getPanel().getIyoff();
		int x1 = xx3 - xoffset;
		int y1 = yy3 - yoffset;
		int xScr = (int) Math.round((double)x1 / (double)getPanel().getIxpsf());
		int yScr = (int) Math.round((double)(getPanel().getIHeight() - y1) / (double)getPanel().getIxpsf());
		p.x = xScr;
		p.y = yScr;
		return;
	}

	/** Middle command to add scaled transform matrix.  Given a prior matrix,
	 * this adds a scale center matrix, which scales based upon viewscale.
	 */
	protected GmsMatrix addScaleToCtm(GmsMatrix gmsMatrix) {
		GmsNetObject xObj = this;
		GmsMatrix gmsMatrix2 = xObj.getPanel().getViewMatrix();
		double s;
		if (gmsMatrix2 == null || gmsMatrix2.sx < xObj.scaleLowThreshold) {
			s = xObj.minScale;
		} else if (gmsMatrix2.sx > xObj.scaleHighThreshold) {
			s = xObj.maxScale;
		} else {
			/* This causes the image to zoom based on the scale factor.
			 */
			double rx = (gmsMatrix2.sx - xObj.scaleLowThreshold) /
					(xObj.scaleHighThreshold - xObj.scaleLowThreshold);
			rx = Math.sqrt(rx);
			s = xObj.minScale + rx *
					(xObj.maxScale - xObj.minScale);
		}

		/* Note, we use the concept of focused scaling matrix, which means
		 * to offset the matrix to a focal point, scale it, and
		 * offset it back.....
		 */
		if (s != 1.0) {
			GmsMatrix mAddTranslate1 = new GmsMatrix(xObj.x, xObj.y);
			if (gmsMatrix != null) {
				mAddTranslate1 = mAddTranslate1.combine(gmsMatrix);
			}
			GmsMatrix m2AddScale = new GmsMatrix(0, 0, s, s);
			if (mAddTranslate1 != null) {
				m2AddScale = m2AddScale.combine(mAddTranslate1);
			}
			GmsMatrix mAddTranslate2 = new GmsMatrix(-xObj.x, -xObj.y);
			if (m2AddScale != null) {
				mAddTranslate2 = mAddTranslate2.combine(m2AddScale);
			}
			gmsMatrix = mAddTranslate2;
		}
		return gmsMatrix;
	}
	private double scaleLowThreshold = 2;
	private double scaleHighThreshold = 35;
	private double minScale = 0.5;
	private double maxScale = 2.5;
// ***************** GmsAppObject Auxiliary Methods

    /** Recovers the list of GMS Graphic Object's Variable Names.
     *  @return Shared Variable name array.
     */
    @Override
    public String[] getGmsVarNames() {
    	if (icon != null) {
    		return icon.getGmsVarNames();
    	} else {
    		return null;
    	}
    }

    /** Recovers the type of each GMS Graphic Object's Variable.
     *  @return Shared Variable type array.
     */
    @Override
    public int[] getGmsVarTypes() {
    	if (icon != null) {
	    	return icon.getGmsVarTypes();
    	} else {
    		return null;
    	}
	}

	/** Set the integer data value of the GMS application object variable.
	 *  @param index Index location of the data.
	 *  @param value Data value to be assigned to the GMS Variable.
	 */
	@Override
	public void setGmsVar(int index, int value) {
		if (icon != null) {
			icon.setGmsVar(index, value);
			updateModTime();
		}
	}

	/** Set the double data value of the GMS application object variable.
	 *  @param index Index location of the data.
	 *  @param value Data value to be assigned to the GMS Variable.
	 */
	@Override
	public void setGmsVar(int index, double value) {
		if (icon != null) {
			icon.setGmsVar(index, value);
			updateModTime();
		}
	}

	/** Set the String data value of the GMS application object variable.
	 *  @param index Index location of the data.
	 *  @param value Data value to be assigned to the GMS Variable.
	 */
	@Override
	public void setGmsVar(int index, String value) {
		if (icon != null) {
			icon.setGmsVar(index, value);
			updateModTime();
		}
	}

	/** Gets the integer data values from the GMS Shared Variables.
	 */
	@Override
	public int getGmsIntVar(int index) {
		if (icon != null) {
			return icon.getGmsIntVar(index);
		} else {
			return 0;
		}
	}

	/** Gets the double data values from the GMS Shared Variables.
	 */
	@Override
	public double getGmsDoubleVar(int index) {
		if (icon != null) {
			return icon.getGmsDoubleVar(index);
		} else {
			return 0;
		}
	}

	/** Gets the String data values from the GMS Shared Variables.
	 */
	@Override
	public String getGmsStringVar(int index) {
		if (icon != null) {
	    	return icon.getGmsStringVar(index);
    	} else {
    		return null;
    	}
	}

    /// ************ GMS Application Object Support Methods

	/** Returns the instance array stored at the appropriate GMS Variable name.
	 */
	@Override
	public Object getGmsArrayVar(String gmsArrayName) {
		if (icon != null) {
			return icon.getGmsArrayVar(gmsArrayName);
		} else {
			return null;
		}
	}

	/**  Sets the values of a given GMS array variable.
	 */
	@Override
	public void setGmsArrayVar(String gmsArrayName, Object values) {
		if (icon != null) {
			int modcount = icon.getModCount();
			icon.setGmsArrayVar(gmsArrayName, values);
			icon.updateModTime(modcount);
		}
	}

    /** Updates the modification time of the icon.
     */
    @Override
    public void updateModTime() {
		if (icon != null) {
			icon.updateModTime(-1);
		}
    }

    /** Updates the modification time of the icon against the given
     *  modification count.  Returns false if there is no icon.
     */
    @Override
    public boolean updateModTime(int check_modcount) {
		if (icon != null) {
			return icon.updateModTime(check_modcount);
		} else {
			return false;
		}
	}

	/** Returns the time at which the icon was last modified, or 0.
	 */
	@Override
	public long getModTime() {
		if (icon != null) {
			return icon.getModTime();
		} else {
			return 0L;
		}
	}

	/** Return this objects modification number, or init value.
	 */
	@Override
	public int getModCount() {
		if (icon != null) {
			return icon.getModCount();
		} else {
			return -1;
		}
	}

	/** Bumps the modification count of the icon.
	 */
	@Override
	public void bumpModCount() {
		if (icon != null) {
			icon.bumpModCount();
		}
	}

	/**  Sets the edit mode of this object and its icon.
	 */
	public void setEditMode(boolean flag) {
		editMode = flag;
		if (icon != null) {
			icon.editMode = flag;
		}
	}
}
