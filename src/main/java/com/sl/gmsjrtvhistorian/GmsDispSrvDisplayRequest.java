package com.sl.gmsjrtvhistorian;

import java.awt.Dimension;
import java.io.Serializable;

public class GmsDispSrvDisplayRequest
    implements Serializable
{
    private static final long serialVersionUID = 1L;
    public String displayName;          //  name of display
    public String subs;                 //  substitutions
    public boolean clearSubs;               //  clear all current subs?
    public String scrollbarPositions;   //  table scrollbar info
    public String localVarSettings;		//  local vars
    public boolean noLogoFlag;				//  show no "Powered By" logo or link?
    public String user;                 //  currently logged in user and role
    public String role;
    public String selectedTableId;  //  selected table row name
    public GmsDispSrvPdfOptions pdfOptions;
	public String sessionId;		//  session-id
	public long clientDataModTime;	//	current time stamp of display's data
	public String serverPanelID;	//  server-panel id, null if not allocated yet
	public String layoutPanelName;	//  layout-panel name, if this is a layout's panel, null o/w
    public int updateMode;      //  type of update required:
    public static final int UPDATE_FULL = 1;  //  full object data set
    public static final int UPDATE_IMAGE = 2;  //  image object data set (no table/control objects)
    public static final int UPDATE_STALE = 3;  //  stale object data set, shallow include
    public static final int UPDATE_STALE2 = 4;  //  stale object data set, deep include
    public Dimension resize;    //  if set, server screen is to be resized to this
    public String sessionStyleSheet;  //  short name of style-sheet to use for entire session
    public String userAgent = "";  //  browser user-agent string
    public boolean html5_OK;   //  OK to use HTML5 where appropriate?
	public String clientAddr;
	public String realSess;
    
    public GmsDispSrvDisplayRequest (String nm, String subs, String pos, String js, boolean f)
    {
        displayName = nm;
        this.subs = subs;
        scrollbarPositions = pos;
		localVarSettings = js;
        noLogoFlag = f;
    }
    
    public boolean isRefreshRequest ()
    {
        if (updateMode == UPDATE_FULL
            || updateMode == UPDATE_IMAGE
            || updateMode == UPDATE_STALE
            || updateMode == UPDATE_STALE2)
            return (true);
        return (false);
    }
    
    public boolean needAllObjects ()
    {
        if (updateMode == 0
            || updateMode == UPDATE_FULL
            || clientDataModTime <= 0)
            return (true);
        return (false);
    }
    
    public boolean needStaleObjectsOnly ()
    {
        if (clientDataModTime > 0
            && (updateMode == UPDATE_STALE
                || updateMode == UPDATE_STALE2))
            return (true);
        return (false);
    }
    
    public boolean needImgObjectsOnly ()
    {
        if (updateMode == UPDATE_IMAGE
            && clientDataModTime > 0)
            return (true);
        return (false);
    }
    
    public String getIDString ()
    {
        String n = displayName;
        if (n == null)
            return ("");
        if (n.endsWith(".rtv") || n.endsWith(".RTV"))
            n = n.substring(0, n.length() - 4);
        StringBuilder buf = new StringBuilder(n);
        if (!strempty(subs))
        {
            buf.append('+');
            buf.append(subs);
        }
        if (!strempty(scrollbarPositions))
        {
            buf.append('+');
            buf.append(scrollbarPositions);
        }
        if (!strempty(localVarSettings))
        {
            buf.append('+');
            buf.append(localVarSettings);
        }
        if (resize != null)
        {
            buf.append('+');
            buf.append(resize.height);
            buf.append('x');
            buf.append(resize.width);
        }
        return (buf.toString());
    }
    
    private boolean strempty (String s)
    {
        if (s == null || s.length() == 0)
            return (true);
        return (false);
    }
}
