package com.sl.gmsjrtview;

import com.sl.gmsjproperties.GmsRtvPropertiesHandler;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModelOptions;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunPopupListener;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class GmsRtViewAppManager extends GmsAppManager implements GmsRtvPropertiesUpdateListener,
		GmsRtvPropertyHandler, GmsMessageListener, GmsMouseListener, GmsMouseMotionListener, GmsReportCallback,
		GmsRunPopupListener	{

	private String appName;
	private String baseAppName;
	private String dataServerPassword;
    public String rtvHome=null;


	private GmsRtViewUIInt uiInterface;
	private GmsMessageListener messageListener;
	private GmsMouseListener mouseListener;
	private GmsMouseMotionListener mouseMotionListener;

	String optionsFileName = "OPTIONS.ini"; //$NON-NLS-1$
	GmsRtViewXmlDs xmlDs;
	private boolean tibcoLicensed = false;
	private boolean streamBaseLicensed = false;
	private boolean piLicensed = false;
	private boolean rrdLicensed = false;
	private boolean splunkLicensed = false;
	private boolean snmpLicensed = false;
	private boolean log4jLicensed = false;
	private boolean wmiLicensed = false;
	private boolean cmdbLicensed = false;
	private boolean httpRestLicensed = false;
	private boolean httpLicensed = false;
	private static GmsRtViewModelDesc modelDesc = null;

	public boolean dsEnabled = true;

	// The license acceptance file name is assembled from parts
	private String licenseNamePart1 = "li"; //$NON-NLS-1$
	private String licenseNamePart2 = "cen"; //$NON-NLS-1$
	private String licenseNamePart3 = "se"; //$NON-NLS-1$
	private String licenseFileExtension = ".ini"; //$NON-NLS-1$

    boolean processingFlag = false;

	static String defaultTitle = "SL-GMS RTView API"; //$NON-NLS-1$
	static int buildId = 16473;
	public boolean embeddedFlag;
    private boolean exitRequested;
	boolean fxReplaceFlag;
    GmsRtvPropertiesHandler propertiesHandler = null;

    private boolean debugEnabled = false;
	boolean syncFlag = false;
	Object syncLock = new Object();
	static String xmlHeader = "<?xml version=\"1.0\"?>"; //$NON-NLS-1$
	static String datasetStartTag = "<dataset xmlns=\"www.vendor.example\" version=\"1.0\">"; //$NON-NLS-1$
	static String datasetEndTag = "</dataset>"; //$NON-NLS-1$

	private void validateEnvironment() {
		Applet app = GMS.getOwnerApplet();
		if (app != null) {
			String theApplet = app.getCodeBase().toString();
			if (theApplet != null) {
				if (theApplet.startsWith("file:")) { //$NON-NLS-1$
					setModelFlags(false);
					return;
				}
			}
		}

		boolean modelFocusSuccessful = GmsModelOptions.setModelFocus(buildId) >= 0;

		if (!modelFocusSuccessful) {
			if (app == null) {
				String title = appName;
				if (appName == null)
					title = defaultTitle;
				String message = unescapeString(GmsRtViewAUI.getState(title, modelDesc.getr9orreesnecil()));
				if (uiInterface != null)
					uiInterface.invokeMessageDialog(message);
				else
					System.out.println(message);
				exitRequested = true;
				if (embeddedFlag) {
					stopApplication();
					// Embedded: report the failure to the host instead of exiting the VM
					throw new SecurityException(message);
				} else
					System.exit(0);
			} else
				setModelFlags(false);
			return;
		} else
			setModelFlags(true);


	}

	private String unescapeString(String value) {
		StringBuffer sb = null;
		StringBuffer sb2 = null;
		if (value == null)
			return value;
		if (value.equals("")) //$NON-NLS-1$
			return value;
		if (sb == null) {
			sb = new StringBuffer();
			sb2 = new StringBuffer();
		}

		sb.setLength(0);
		sb.append(value);
		int length = value.length();
		sb2.setLength(length);
		boolean backslashFound = false;
		String backslash = "\\"; //$NON-NLS-1$
		String endofline = "\n"; //$NON-NLS-1$
		String endofline2 = "n"; //$NON-NLS-1$
		char slChar = backslash.charAt(0);
		char eolChar = endofline.charAt(0);
		char eol2Char = endofline2.charAt(0);
		int index = 0;
		for (int i = 0; i < length; i++) {
			char nextChar = sb.charAt(i);
			if (nextChar == slChar) {
				if (backslashFound) {
					backslashFound = false;
					sb2.setCharAt(index++, slChar);
				} else {
					backslashFound = true;
				}
			} else {

				if (backslashFound) {
					backslashFound = false;
					if (nextChar == eol2Char)
						nextChar = eolChar;
				}
				sb2.setCharAt(index++, nextChar);
			}

		}
		sb2.setLength(index);

		return sb2.toString();
	}

	public boolean checkLicense() {
      if (GMS.isApplet() || (!dsEnabled)) return true;

		String rtvHome = this.rtvHome;
		if (rtvHome == null) {
			messageListener.invokeMessage("msg_RTV_HOMENotDefined", null); //$NON-NLS-1$
			return false;
		}
		
		String licenseFileName = licenseNamePart1 + licenseNamePart2 + licenseNamePart3 + licenseFileExtension;
		
		String licenseFilePath = rtvHome + "/lib/"; //$NON-NLS-1$
		BufferedReader reader;
		File file = new File(licenseFilePath);
		if (!file.exists()) {
			licenseFilePath = rtvHome + "/"; //$NON-NLS-1$
		}
		reader = GMS.openBufferedReaderFromFile(licenseFilePath + licenseFileName);
		
		if (reader == null) {
			return promptLicenseAgreement();
		}
		else {
			String lawFlag = null;
			try {
				lawFlag = reader.readLine();
			} catch (IOException ex2) {
			}
			if (lawFlag == null) {
				return promptLicenseAgreement();
			}
			if (!lawFlag.equals("I agree to the terms of the Example Corp License Agreement.")) { //$NON-NLS-1$
				return promptLicenseAgreement();
			}
		}
		return true;
	}

	private boolean promptLicenseAgreement() {

		String rtvHome = this.rtvHome;
		if (rtvHome == null) {
			messageListener.invokeMessage("msg_RTV_HOMENotDefined", null); //$NON-NLS-1$
			return false;
		}

		String licenseFileName = getLicenseFileName();
		BufferedReader reader;		
		reader = GMS.openBufferedReaderFromPackage(licenseFileName);
		if (reader == null) 
			reader = GMS.openBufferedReaderFromPackage("com/sl/gmsjrtview/" + licenseFileName);
		
		if (reader == null) {
			messageListener.invokeMessage("msg_LicenseFileModified", null); //$NON-NLS-1$
			return false;
		}
		
		String string = ""; //$NON-NLS-1$
		 String str = null;
		String compString = ""; //$NON-NLS-1$
		while(true) {
		 try {
				str = reader.readLine();
			} catch (IOException ex2) {
				str = null;
			}
			if (str == null) break;
			string += str + "\n"; //$NON-NLS-1$
			if (str.startsWith("#")) //$NON-NLS-1$
				continue;
			compString += str;
		}
		
		if (string == null) {
			messageListener.invokeMessage("msg_LicenseFileModified", null); //$NON-NLS-1$
			return false;
		}
		if (!modelDesc.isChecksumValid(compString)) {
			messageListener.invokeMessage("msg_LicenseFileModified", null); //$NON-NLS-1$
			return false;
		}
		string = string.substring(0, string.length() - 6);
		String title = ""; //$NON-NLS-1$
		
		if (modelDesc.gete9man() != null) {
			title = modelDesc.gete9man();
		}
		String licenseAgreementTitle = title + " RTView License Agreement"; //$NON-NLS-1$
		String yesString = "I AGREE"; //$NON-NLS-1$
		String noString = "I DO NOT AGREE"; //$NON-NLS-1$
		String values[] = new String[] {
	            "d_LicenseAgreement_Title", null //$NON-NLS-1$
	        };
        messageListener.invokeMessage("get_resource_string", values); //$NON-NLS-1$
        if (values[1] != null) {
        	if (modelDesc.gete9man() == null)
        		licenseAgreementTitle =  values[1];
        }

        values = new String[] {
	            "d_LicenseAgreement_Button_IAGREE", null //$NON-NLS-1$
	        };
        messageListener.invokeMessage("get_resource_string", values); //$NON-NLS-1$
        if (values[1] != null) {
        	yesString =  values[1];
        }
        values = new String[] {
	            "d_LicenseAgreement_Button_IDONOTAGREE", null //$NON-NLS-1$
	        };
        messageListener.invokeMessage("get_resource_string", values); //$NON-NLS-1$
        if (values[1] != null) {
        	noString =  values[1];
        }
		
		boolean result = uiInterface.invokeInformationDialog(string, licenseAgreementTitle, yesString, noString); 
		if (result) {
			String licenseFileName2 = licenseNamePart1 + licenseNamePart2 + licenseNamePart3 + licenseFileExtension;
			
			String licenseFilePath = rtvHome + "/lib/"; //$NON-NLS-1$
			File file = new File(licenseFilePath);
			if (!file.exists()) {
				licenseFilePath = rtvHome + "/"; //$NON-NLS-1$
			}
			PrintWriter writer = GMS.openBufferedPrintFileWriter(licenseFilePath + licenseFileName2);
			if (writer == null) {
				return true;
			}
			writer.println("I agree to the terms of the Example Corp License Agreement.");  //$NON-NLS-1$
			writer.close();
			writer = null;
			return true;
		}
		return false;
	}



	
	private GmsRtViewDs loadDataSource(String dsClassName, boolean licensed) {
		GmsRtViewDs dsObject = null;
		if (!licensed) {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
			return dsObject;
		}

		try {
			dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
		} catch (Exception e) {
			if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught exception: " + e);
			dsObject = null;
			return dsObject;
		}
		initializeDs(dsObject);
		return dsObject;
	}

	private void loadRvDataSource() {
		String dsClassName = "com.sl.gmsjrvds.GmsRtViewRvDs"; //$NON-NLS-1$
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (tibcoLicensed) {
			icanRun = true;
			// Check if TIBCO Rendezvous is installed.
			String testString = "com.tibco.tibrv.TibrvException"; //$NON-NLS-1$
			try {
				Class.forName(testString);
			} catch (Exception e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load " + dsClassName +
						". TIBCO Rendezvous installation not found.");
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Exception e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught exception: " + e);
			}
			initializeDs(dsObject);
		}
	}

	private void loadHawkDataSource() {
		String dsClassName = "com.sl.gmsjhawkds.GmsRtViewHawkDs"; //$NON-NLS-1$
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (tibcoLicensed) {
			icanRun = true;
			// Check if TIBCO Hawk is installed
			String testString = "com.tibco.tibrv.TibrvException"; //$NON-NLS-1$
			try {
				Class.forName(testString);
				testString = "COM.TIBCO.hawk.talon.MicroAgentException"; //$NON-NLS-1$
				Class.forName(testString);
			} catch (Exception e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load " + dsClassName +
						". TIBCO Hawk installation not found.");
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Exception e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught exception: " + e);
			}
			initializeDs(dsObject);
		}
	}

	private void loadStreamBaseDataSource() {
		String dsClassName = "com.sl.gmsjsbds.GmsRtViewSbDs"; //$NON-NLS-1$
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (streamBaseLicensed) {
			icanRun = true;
			// Check if StreamBase Server is installed.
			String testString = "com.streambase.sb.StreamBaseException"; //$NON-NLS-1$
			try {
				Class.forName(testString);
			} catch (Exception e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load " + dsClassName +
						". StreamBase installation not found.");
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Exception e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught exception: " + e);
			}
			initializeDs(dsObject);
		}
	}
	
	private void loadPiDataSource() {
		String dsClassName = "com.sl.gmsjpids.GmsRtViewPiDs"; //$NON-NLS-1$
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (piLicensed) {
			icanRun = true;
			// Check if PI is installed
			try {
				System.loadLibrary("piapi32"); //$NON-NLS-1$
			} catch (Exception e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load " + dsClassName +
						". PI installation not found.");
			} catch (Error e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load " + dsClassName +
						". PI installation not found.");
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Exception e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught exception: " + e);
			}
			initializeDs(dsObject);
		}
	}

	private void loadRrdDataSource() {
		String dsClassName = "com.sl.gmsjrrdds.GmsRtViewRRDDs"; //$NON-NLS-1$
		loadDataSource(dsClassName, rrdLicensed);
	}
	
	private void loadSplunkDataSource() {
		String dsClassName = "com.sl.gmsjsplunkds.GmsRtViewSplunkDs"; //$NON-NLS-1$
		String fileName = "";
		String className = "";
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (splunkLicensed) {
			icanRun = true;
			// Check if Splunk jars is installed.
			try {
				fileName = "opencsv-2.3.jar";
				className = "au.com.bytecode.opencsv.CSVParser";
				Class.forName(className);
				fileName = "commons-cli-1.2.jar";
				className = "org.apache.commons.cli.CommandLine";
				Class.forName(className);
				fileName = "splunk-sdk-java-1.5.0.jar";
				className = "com.splunk.Args";
				Class.forName(className);
			} catch (Throwable e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load class " + className + ". Splunk installation jar " + fileName +" not found. " + e);
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Throwable e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught : " + e);
			}
			initializeDs(dsObject);
		}
	}

	private void loadSnmpDataSource() {
		String dsClassName = "com.sl.gmsjsnmpds.GmsRtViewSnmpDs"; //$NON-NLS-1$
		String fileName = "";
		String className = "";
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (snmpLicensed) {
			icanRun = true;
			// Check if SNMP jars is installed.
			try {
				fileName = "snmp.jar";
				className = "snmp.SNMPObject";
				Class.forName(className);
			} catch (Throwable e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load class " + className + ". SNMP installation jar " + fileName +" not found. " + e);
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Throwable e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught : " + e);
			}
			initializeDs(dsObject);
		}
	}

	private void loadLog4jDataSource() {
		String dsClassName = "com.sl.gmsjlog4jds.GmsRtViewLog4jDs"; //$NON-NLS-1$
		String fileName = "";
		String className = "";
		GmsRtViewDs dsObject = null;
		boolean icanRun = false;

		// Check license and installation
		if (log4jLicensed) {
			icanRun = true;
			// Check if Log4j jars is installed.
			try {
				fileName = "log4j.jar";
				className = "org.apache.log4j.spi.LoggingEvent";
				Class.forName(className);
			} catch (Throwable e) {
				icanRun = false;
				if (debugEnabled) System.out.println("ERROR: Cannot load class " + className + ". Log4j installation jar " + fileName +" not found. " + e);
			}
		}
		else {
			if (debugEnabled) System.out.println("WARNING: Not licensed to run " + dsClassName);
		}

		if (icanRun) {
			try {
				dsObject = (GmsRtViewDs) (Class.forName(dsClassName).newInstance());
			} catch (Throwable e) {
				if (debugEnabled) System.out.println("ERROR: Cannot load datasource: " + dsClassName + ". Caught : " + e);
			}
			initializeDs(dsObject);
		}
	}
	
	private void loadWmiDataSource() {
		String dsClassName = "com.sl.gmsjwmids.GmsRtViewWMIDs"; //$NON-NLS-1$
		loadDataSource(dsClassName, wmiLicensed);
	}
	
	private void loadHttpRestDataSource() {
		String dsClassName = "com.sl.gmsjhttprestds.GmsRtViewHttpRestDs"; //$NON-NLS-1$
		loadDataSource(dsClassName, httpRestLicensed);
	}
	
	private void loadHttpDataSource() {
		String dsClassName = "com.sl.gmsjhttpds.GmsRtViewHttpDs"; //$NON-NLS-1$
		loadDataSource(dsClassName, httpLicensed);
	}
	
	private GmsRtViewDs loadCmdbDataSource() {
		String dsClassName = "com.sl.gmsjcmdbds.GmsRtViewCmdbDs"; //$NON-NLS-1$
		return loadDataSource(dsClassName, cmdbLicensed);
	}
	
	public void initializeData() {
		validateEnvironment();
		
	}


}
