package com.sl.gmsjrtvhistorian;

import java.io.Serializable;

public class GmsDispSrvSubsRequest
	implements Serializable
{
	private static final long serialVersionUID = 1L;
    public int operation;					//  drilldown, etc.
    public static final int DRILLDOWN = 1;
    public static final int CLIENT_COMMAND = 2;  //  execute this javascript action on client and return current client panel in reply
    public static final int SERVER_COMMAND = 3;  //  execute this server-function
    public static final int SETMAPVAR = 4;		//  set map-var
    public static final int MULTI_COMMAND = 5;  	//  execute this javascript action on client and also execute image-list action and return objects table
    public boolean needConfirm;
    public String srcDisplayName;
    public String srcObjName;				//  object label
    public String srcSubs;
    public String user;
    public String role;
    public String localVarSettings;
    public String actionLabel;			//  for command only
    public String sessionId;
	public String serverPanelID;  //  server-panel id
	public String mappedVarToSet;
	public String cellSubs;			//  for table only
	public String rowName;	//  for table only
	public short row = -1, column = -1;	//  for table only
	public String tableVarName; 		//  of selected row (or null if none)
	public String ctrlValue;			//  for table or control only
	public boolean html5_OK;			//  OK to use HTML5?
}
