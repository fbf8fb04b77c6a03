package com.sl.gmsjrtvhistorian;

import java.io.Serializable;

public class GmsDispSrvDisplayReply
    implements Serializable
{
    private static final long serialVersionUID = 1L;
    public byte[] image;      //  data for background image
    public GmsDispSrvMapEntry imageMap[];  //  array of image map objects (or null)
    public GmsDispSrvSB sbMap[];  //  scrollbar map
    public GmsDispSrvControlObj[] controls;
    public GmsDispSrvTableObj[] tables;
    public GmsDispSrvFlexObj[] flexObjects;
    public GmsDispSrvImgObj[] images;
    public int refreshInterval = -1;			//  refresh interval 
    public long lastDataModTime;
    public String serverPanelID;	//  server-panel id, null if not allocated yet
    public boolean clientMustReload;
    public int resizeMode;	//  additional resize mode info
    public boolean imageScrollFlag;  //  re-draw image next time?
    public int navNotifyCount;
    public static String PRELOAD_ID_PREFIX = "preload";

    public boolean isPreloadedDisplay ()
    {
    	return (serverPanelID != null && serverPanelID.startsWith(PRELOAD_ID_PREFIX));
    }
}
