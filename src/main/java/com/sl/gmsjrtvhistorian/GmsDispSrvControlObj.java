package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrtview.FontInfo;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.HashMap;

public class GmsDispSrvControlObj implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String objName;
	public String iconName;
	public boolean visible = true;
	public boolean enabled = true;

	/**
	 * The extent rectangle.
	 */
	public Rectangle extent;
	
	/**
	 * The clip rectangle.
	 */
	public Rectangle clip;
	public GmsDispSrvActions actions;
	
	public String controlType;
	
	/**
	 * Variable to use for value, if one is used.
	 */
	public String varToSet;
	public boolean varIsGlobal;
	
	/**
	 * Label string.
	 */
	public String label = "";
	
	/**
	 * Resolved variable or string value.
	 */
	public String value = "";

	/**
	 * A valid css color string.
	 */
	public String bgcolor = "";
	
	/**
	 * A valid css color string.
	 */
	public String fgcolor = "";
	
	/**
	 * Font index: 1-based index into fontProps, or a key into a font table.
	 */
	public int fontIndex = -1;
	
	/**
	 * size in pixels.
	 */
	public int fontSize = -1;
	
	public int tabIndex;

	/**
	 * (-1=unset).
	 */
	public int alignx = -1;

	/**
	 * Tooltip description text.
	 */
	public String mouseOver;
	
	/**	
	 * Graphic image name, if any.
	 */
	public String imgName;
	
	/**
	 * css style class name.
	 */
	public String styleClass;

	/**
	 * User defined object name.
	 */
	public String actionObjName;

	/**
	 * Grid container property (-1=unset).
	 */
	public int gridRow = -1;

	/**
	 * Part number.
	 */
	public int partNum;
	
	public boolean valueIsStatic;
	
	public boolean executeOnFocusLostFlag;
	
	/**
	 * When true, the controlType script should run after every keystroke.
	 */
	public boolean executeOnKeystrokeFlag;
	
	public boolean executeOnlyIfChanged;
	
	public boolean readonly;

	public boolean validate;
	
	/**
	 * Textbox indicator.
	 */
	public boolean wrap;
	
	/**
	 * Scroller property.
	 */
	public int minval;
	
	/**
	 * Scroller property.
	 */
	public int maxval;
	
	/**
	 * Scroller property.
	 */
	public int orientation;	

	/**
	 * Hotkey for buttons.
	 */
	public char hotKey;
	
	public boolean isDefaultButton;
	
	public int menuIndex;

	/**
	 * Holds the menu group value.
	 */
	public String menuGrp;

	/**
	 * Sub menu name.
	 */
	public String submenu;

	public String fgDisabled;
	public String hoverColor;
	public String hoverBgColor;

	/**
	 * Applies to dropdown.
	 */
	public String selBgColor;

	/**
	 * Applies to dropdown.
	 */
	public String selFgColor;

	/**
	 * JSON Properties string
	 */
	public String jsonProps;


	public static String makeCSSFontProperty(int fontIndex, int fontSize, HashMap<Integer, FontInfo> fontTable) {
		return(" font: " + makeCSSFontStyle(fontIndex, fontSize, fontTable) + "; ");
	}
	
	public static String makeCSSFontProperty(int fontIndex, int fontSize) {
		return(makeCSSFontProperty(fontIndex, fontSize, null));
	}

	public static String makeCSSFontStyle(int fontIndex, int fontSize, HashMap<Integer, FontInfo> fontTable) {
		// out of range indexes use the first built-in font, but are still looked up in the font table
		int propIndex = fontIndex;
		if(fontIndex <= 0 ||
			fontIndex > fontProps.length/3)
			propIndex = 1;
			
		if(fontSize <= 0)
			fontSize = 12;
			
		int i = (propIndex-1) * 3;
		String current_style = fontProps[i+1];
		String current_weight = fontProps[i+2];
		String current_family = fontProps[i];
		FontInfo fi;
		
		if(fontTable != null) {
			if((fi=fontTable.get(Integer.valueOf(fontIndex))) != null) {
				current_style = fi.italic ? "italic" : "normal";
				current_weight = fi.bold ? "bold" : "normal";
				current_family = fi.family;
			}
		}
		
		return(current_style + " " + "normal " + current_weight + " " +
				fontSize + "px " + current_family);
	}
	
	public static String makeCSSFontStyle(int fontIndex, int fontSize) {
		return(makeCSSFontStyle(fontIndex, fontSize, null));
	}
	
	public final static String fontProps[] = {
		"sans-serif", "normal", "normal", // 1
		"monospace", "normal", "bold", // 2
		"monospace", "normal", "normal", // 3
		"serif", "normal", "normal", // 4
		"monospace", "italic", "normal", // 5
		"serif", "normal", "bold", // 6
		"sans-serif", "normal", "bold", // 7
		"sans-serif", "italic", "normal", // 8
		"serif", "italic", "bold", // 9
		"serif", "italic", "normal", // 10
		"sans-serif", "italic", "bold", // 11
		"monospace", "italic", "bold"}; // 12


	/**
	 * Make an html style clip string.
	 * @param r Rectangle.
	 * @return String for a css clip property, or "auto" if r is null.
	 */
	public static String makeClipStyle(Rectangle r) {
		if(r == null) {return("auto");}
		return("rect(" + r.y + "px,"
				+ (r.x+r.width) + "px,"
				+ (r.y+r.height) + "px,"
				+ r.x + "px)");
	}

}
