package com.sl.gmsjcs;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/** Externals for methods and messages, plus static helper methods
 */

public class GmsCs {

	private GmsCs() { }

	// **************************************************************************************************************
	// general connection stuff

	/** default port used if none configured */
	public static int default_port=4231;

	/** time stamp pattern used to configure timestamp formatter */
	public static final String TRACE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	/** if false, trace messages carry no timestamp */
	public static boolean traceTimestampFlag = true;

	/** method name used to reject a connection */
	public final static String REJECT_CONNECTION="__gmsjcsReject"; 

	// **************************************************************************************************************
	// GmsCs provides loader for GmsCsSSLUtil wrapper object, using a class.forName to avoid
	// compiler errors...
	static GmsCsSSLUtilI getSSLUtil() { 
		try {
			Class.forName("javax.net.ssl.SSLSocket");
			Class c = Class.forName("com.sl.gmsjcs.GmsCsSSLUtil");
			return((GmsCsSSLUtilI)c.newInstance());  
		} 
		catch( Throwable e ) {  
			return(null);  
		}
	}

	// *************************************************************************

	/**
	 * allocates a unique identifier...can be used by callers to generate other
	 * UIDs by appending to the rv.
	 * 
	 * @return rv unique identifer
	 */
	public static String makeUID() {
		return (UUID.randomUUID().toString().replace("-", ""));
	}

	/** formats timestamp for trace message...in yyyy-MM-dd HH:mm:ss.SSS form */
	public static String getTraceTimestamp(SimpleDateFormat sdf) {
		if( !traceTimestampFlag ) { return(""); }
		String ts=sdf.format(new Date());
		return(ts+" ");
	}
	
	// ************************************************************************
	static private String defaultProcessName;

	/** sets the default process name, used if no PROCESS_NAME system property is set */
	public static void setDefaultProcessName(String processName ) { defaultProcessName=processName; }
	
	/** returns the process id and name for the client registration.
	 * 
	 * <p> The id is the runtime name of the JVM, with a trailing "@localhost" part stripped. The name is
	 * the "PROCESS_NAME" system property, or the default process name if that is not set.</p> 
	 * <p> Both fields are never null.</p>
	 * @return array of strings {id,name}
	 */
	public static String[] getProcessIdAndName() {
		
		String localProcessId=null;
		String localProcessName=null;

		// get runtime name of the JVM...
		try {
			localProcessId=ManagementFactory.getRuntimeMXBean().getName();
		} catch(Throwable e) { }
		
		// get java properties PROCESS_NAME entry...
		try{
			localProcessName=System.getProperty("PROCESS_NAME");
		} catch(Throwable e) { }
		
		// strip PID down to bare minimum...
		if(localProcessId==null) { localProcessId=""; } 
		else {
			int idx;
			if((idx=localProcessId.indexOf("@localhost"))>0) { localProcessId=localProcessId.substring(0,idx); }
		}
		
		// name comes back null if none yet...
		if(localProcessName==null) { localProcessName=""; }
		if(localProcessName.length()==0 && defaultProcessName!=null ) {localProcessName=defaultProcessName; }
		
		String[] nameSet={ localProcessId, localProcessName };
		return(nameSet);
	}


}
