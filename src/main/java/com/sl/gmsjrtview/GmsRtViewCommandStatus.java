package com.sl.gmsjrtview;

import java.io.Serializable;

/*********************************************************************************
* The method result containing the execution state of an action commands. The GmsRtViewCommandStatus can contain a return value either directly or via a pending response that the method caller can later access.
*/
public class GmsRtViewCommandStatus implements Serializable {
   private static final long serialVersionUID = 1L; 
   // Predefined status constants for the GmsRtViewCommandStatus method result.
   public static final int OK = 0;
   public static final int ERROR = -1;
   public static final int REPLY_PENDING = 1;

   // The execution status of the command. It can contain any of the predefined status constants or any user-defined value.
   public int status;

   // The message associated with the execution (or null).
   public String message;

   // The pending response ID, if the command return value is an asynchronous/pending invocation's result. Null otherwise.
   public String pendingID;
   public String response;

   public GmsRtViewCommandStatus() {
      status = OK;
      message = null;
      pendingID = null;
      response = null;
   }

}
