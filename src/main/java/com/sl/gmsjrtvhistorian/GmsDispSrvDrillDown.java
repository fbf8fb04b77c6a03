package com.sl.gmsjrtvhistorian;

import java.awt.Dimension;
import java.io.Serializable;

/**
 * One drill-down action: which display to open, where, and in what kind of window.
 */
public class GmsDispSrvDrillDown
	implements Serializable
{
	private static final long serialVersionUID = 1L;
    public String label;		//  object label
    public String displayName;  //  name of next display
    public String subs;         //  substitutions for next display
    public String targetPanel;  //  target layout panel if layout is shown
    public String branchFunction;  //  for selector function, name of branch function to call
    public boolean clearSubs;    //  clear subs for target layout?
	public Dimension modelSize;  //  default size of panel (-1) for don't care
	public String title = "";  //  title for new window
	public int winPos;		//  window position code:
	public static final int DEFAULT = 0;		//  default position (screen center)
	public static final int CENTER_SCREEN = 1;  //  x/y = pct offset from center screen
	public static final int CENTER_PARENT = 2;  //  x/y = pct offset from center of this panel
	public static final int REL_SCREEN = 3;  //  x/y = normal pixel values relative to top left corner of screen
	public static final int REL_PARENT = 4;  //  x/y = normal pixel values relative to top left corner of this panel
	public int xpos, ypos;		//  position
	public int winType;		//  window type
	public static final int NORMAL = 0;		//  normal window
	public static final int MODAL = 1;		//  modal window
	public static final int TOPMOST = 2;	//  normal window but stay in front of main
		
	public GmsDispSrvDrillDown ()
	{
	}
	
	public GmsDispSrvDrillDown (String pLabel, String dispName, String pSubsStr, String target,
				String pBranchFunction, boolean pClearSubs,
				Dimension cliModelSize, int pWinPos, int pXpos, int pYpos, int pWinType, String pTitle)
	{
		label = pLabel;
		displayName = stripQuotes(dispName);
		subs = pSubsStr;
		targetPanel = target;
		branchFunction = pBranchFunction;
		clearSubs = pClearSubs;
		// A null size becomes (-1, -1), meaning don't care; appendDDJsArgs reads width and height
		// directly.
		modelSize = (cliModelSize != null ? cliModelSize : new Dimension(-1, -1));
		winPos = pWinPos;
		xpos = pXpos;
		ypos = pYpos;
		winType = pWinType;
		title = pTitle;
	}
	
	private String stripQuotes (String s)
	{
		// Removes one pair of enclosing single quotes, so "'main'" becomes "main".
		if (s != null && s.startsWith("'") && s.endsWith("'"))
			return (s.substring(1, s.length() - 1));
		else
			return (s);
	}
	
	public static String convertTargetName (String name)
	{
		if (name == null)
			return (null);
		name = name.trim();
		// Empty and "." mean no target panel, the same as null.
		if (name == null || name.length() == 0 || name.equals("."))
			return (null);
		if (name.equals("*"))
			return ("_blank");		//  special case of new-window
		return (name);
	}
	
	public boolean ddInPlace (String curDispName)
	{
		String tn = convertTargetName(targetPanel);
		// In place only when there is no target panel and the display name does not change.
		if (tn == null && sameDisplay(displayName, curDispName))
			return (true);
		else
			return (false);
	}

	public static boolean sameDisplay (String dn1, String dn2)
	{
		// Also covers both null, which counts as the same display.
		if (dn1 == dn2)
			return (true);
		if (dn1 == null || dn2 == null)
			return (false);
		// Names compare with or without the extension, so "main" and "main.rtv" match.
		if (!dn1.endsWith(".rtv"))
			dn1 = dn1 + ".rtv";
		if (!dn2.endsWith(".rtv"))
			dn2 = dn2 + ".rtv";
		return (dn1.equals(dn2));
	}
	
    /**
     * Appends the fields only, with no surrounding braces and no trailing comma, so the caller
     * supplies those. Without JSON the values are positional, so their order here must not change.
     */
    public void appendDDJsArgs (StringBuilder buf, boolean useJSON)
    {
        GmsDispSrvDrillDown dd = this;
        if (useJSON)
        	buf.append("\"label\":");
        buf.append(GmsDispSrvCommand.jsEscapeArg(dd.label, useJSON));
        buf.append(',');

        if (useJSON)
        	buf.append("\"target\":");
        String tn = GmsDispSrvDrillDown.convertTargetName(dd.targetPanel);
        if (tn == null)
        {
            buf.append("null");
        }
        else
        {
            buf.append(GmsDispSrvCommand.jsEscapeArg(tn, useJSON));
        }
        buf.append(',');

        if (useJSON)
        	buf.append("\"w\":");
        buf.append(dd.modelSize.width);
        buf.append(",");
        if (useJSON)
        	buf.append("\"h\":");
        buf.append(dd.modelSize.height);
        buf.append(",");

        if (useJSON)
        	buf.append("\"winpos\":");
        buf.append(dd.winPos);
        buf.append(",");
        if (useJSON)
        	buf.append("\"x\":");
        buf.append(dd.xpos);
        buf.append(",");
        if (useJSON)
        	buf.append("\"y\":");
        buf.append(dd.ypos);
        buf.append(",");
        if (useJSON)
        	buf.append("\"wintype\":");
        buf.append(dd.winType);
        buf.append(",");

        if (useJSON)
        	buf.append("\"branch\":");
        // Only whether a non-blank branch function exists is sent, as true or false; its name is
        // not written.
        buf.append((dd.branchFunction != null && dd.branchFunction.trim().length() > 0));
    }
    
}
