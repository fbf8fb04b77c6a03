package com.sl.gmsjrtvhistorian;

import java.io.Serializable;

public class GmsDispSrvPanelLayout
	implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String title;
	public String stylesheet;  //  short name of style-sheet to use for entire layout
	public boolean useDividers;
	public boolean resizable;
	public int logoHeight;
	public Panel[] panels;
	
	public static final int RTVIEW_PANEL = 1;
	public static final int TABBED_PANEL = 2;
	public static final int TREE_PANEL = 3;
	public static final int ACCORDION_PANEL = 4;
	public static final int LOGO_PANEL = 100;
	
	//	Region numbers
	public static final int N = 0;
	public static final int S = 1;
	public static final int E = 2;
	public static final int W = 3;
	public static final int C = 4;
	
	public GmsDispSrvPanelLayout ()
	{
		panels = new Panel[5];		//  always allocate 5 elements to allow referencing by using N, S, etc.
	}
	
	public static class Panel implements Serializable
	{
		public int panelType;		//  RTVIEW_PANEL, etc.
		public String panelName;	//  name/id of panel
		public int region;			//  region: [NSEW]
		public String displayName;	//  RTV display name (RTVIEW panels only)
		public String subs;			//  RTV substitutions (RTVIEW panels only)
		public String dataFilename;  //  RTV data file name (preload only)
		public int width;			//  width hint
		public int height;			//  height hint
		public boolean tabsAtBottom;	//  tab layout only: tabs at bottom instead of top
		public boolean showLogo;	//  tab/tree layout only: show logo?
		public boolean minimized;	//  is this panel minimized?
		public boolean noDivider;	//  do not enable divider resize for this panel?
	}
	
	//	Helper: convert region name to region number
	public static int getRegionNumber (String region)
	{
		if ("north".equalsIgnoreCase(region))
			return (N);
		else if ("south".equalsIgnoreCase(region))
			return (S);
		else if ("east".equalsIgnoreCase(region))
			return (E);
		else if ("west".equalsIgnoreCase(region))
			return (W);
		else if ("center".equalsIgnoreCase(region))
			return (C);
		else return (C);	//  default: center
	}
	
	//	Helper: convert to region name
	public static String getRegionName (int regionNum)
	{
		switch (regionNum) {
		case N:
			return ("north");
		case S:
			return ("south");
		case E:
			return ("east");
		case W:
			return ("west");
		default:	//  C
			return ("center");
		}
	}
}
