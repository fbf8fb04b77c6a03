package com.sl.gmsjrtview;

import java.io.Serializable;

public class GmsClientCommandReq implements Serializable {

	private static final long serialVersionUID=1L;
	public String[] cred; // login credentials
	public Serializable commandArg; // command argument to execute 
	public String commandString; // command to execute
	public String pendingID; // ID assigned to this pending request.
	// used by pending command execution
	public int batchNum;
	public boolean batchEnd;
}
