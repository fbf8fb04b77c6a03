package com.sl.gmsjrtview;
import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunPopupListener;
import com.sl.gmsjxml.GmsXMLUtil;
import java.awt.Component;
import java.awt.Container;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class GmsRtViewAppManager extends GmsAppManager
        implements GmsRtvPropertiesUpdateListener, GmsRtvPropertyHandler,
        GmsMessageListener, GmsMouseListener, GmsMouseMotionListener, GmsReportCallback, GmsRunPopupListener {

	private ArrayList<String> stringList;
    public GmsRtViewPrintStream rtvOut = null;
    public boolean rtvDebugFlag = false;
    public boolean compactFlag = false;			// controls formatting
	private PrintWriter xmlWriter;
	private String xmlFileName;
	private File tempFile;

	static String xmlHeader = "<?xml version=\"1.0\"?>";
	static String datasetOpenTag = "<dataset xmlns=\"www.sl.com\" version=\"1.0\">";
	static String datasetCloseTag = "</dataset>";
	private static String lineSeparator;
    GmsRtViewXmlDs xmlDs;
	public GmsRtViewFunctionDs functionDs;

	// --------------------------------------------------------------------
	public void dumpVarDefs(GmsRtObject gro)
	// --------------------------------------------------------------------
	{
		if (gro == null)
			return;

		System.out.println("********************************************");
		System.out.println("===>> Dumping VarDefs for: " + gro);
		System.out.println("... varTable: " + gro.varTableToString());

		System.out.println("... vardefs on object: ");
		Enumeration en1;
		Enumeration en = gro.getVarNames();
		if (en == null)
			return;
			
		while (en.hasMoreElements()) {
			String varname = (String) en.nextElement();
			System.out.println("... ... varname: " + varname);

			String dss0 = gro.getDsString(varname, false);
			System.out.println("... ... dss0: " + dss0);
			String dss1 = gro.getDsString(varname, true);
			System.out.println("... ... dss1: " + dss1);
		}
		
		System.out.println("... dsstrings on object: ");
		en1 = gro.getDsStrings();
		if (en1 == null)
			return;
			
		while (en1.hasMoreElements()) {
			String dss = (String) en1.nextElement();
			System.out.println("... ... dsstring: " + dss);
		}

		System.out.println("********************************************");
		
	}
	// --------------------------------------------------------------------
	// Dump the DataObjects for a specified data source.
	public void dumpDataObjects(String key)
	// --------------------------------------------------------------------
	{
        if (key == null || key.equals(""))
			return;

		System.out.println("********************************************");
        System.out.println("===>> Dumping DataObjects for Ds: " + key);

        GmsRtViewDs ds = getDsByKey(key);
        if (ds != null) {
			Vector objectNames = ds.getObjectNames(null);
			for (int i = 0; i < objectNames.size(); i++) {
				String objectName = (String) objectNames.elementAt(i);
				System.out.println("... ... <" + objectName + ">");
				Vector listeners = ((GmsRtViewXmlDs)ds).getDataObjectByKey(objectName).getListeners();

				int listenerCount = 0;
				if (listeners != null)
					listenerCount = listeners.size();

				System.out.println("... ... ... # listeners = " + listenerCount);
			}
		}
		System.out.println("********************************************");
	}
	// --------------------------------------------------------------------
	// Dump all run panels to System.out.
	// --------------------------------------------------------------------
	public static void dumpRunPanels()
	// --------------------------------------------------------------------
	{
		System.out.println("===============");
		Enumeration en = GmsRunPanel.getAllRunPanels();
		while (en.hasMoreElements()) {
			GmsRunPanel rp = (GmsRunPanel) en.nextElement();
			System.out.println("... rp = " + rp);

			GmsPanelType gmsPanel = rp.getGmsPanel();
			System.out.println("... gp2 hash: " + (gmsPanel != null ? gmsPanel.hashCode() : 0));
			System.out.println("... gp2: " + gmsPanel);
		}
		System.out.println("===============");
	}
	// --------------------------------------------------------------------
	// Dump the specified components in the container to System.out.
	// --------------------------------------------------------------------
	public static void dumpContainer(Component c, int level)
	// --------------------------------------------------------------------
	{
		if (!(c instanceof Container))
			return;
				
		Container container = (Container) c;
		for (int i = 0; i < level; i++)
			System.out.print("  ");

		System.out.println(" " + c.hashCode() + ":" + c.getClass().getName());

		// Don't dig into popup menu; multiple parents causes recursion.
		if (c.getClass().getName().endsWith("PopupMenu"))
			return;
				
		// Dig into the children.
		int count = container.getComponentCount();
		for (int i = 0; i < count; i++) {
			Component subc = container.getComponent(i);
			dumpContainer(subc, level + 1);
		}
	}
	// --------------------------------------------------------------------
	// Dump the System Properties.
	// --------------------------------------------------------------------
	private void dumpSystemProperties()
	// --------------------------------------------------------------------
	{
		System.out.println("===============");
		System.out.println("Dump System Properties: ");
		
		try {
			Properties props = System.getProperties();
			if (props == null || props.isEmpty()) {
				printlnNoDate("No System Properties");
				printlnNoDate("===============");
				return;
			}
			
			Enumeration en = props.keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();
				printlnNoDate(key + "=" + props.get(key));
			}
		}
		catch (Exception e) {
			System.out.println("ERROR: Can't print System properties: " + e);
		}	
		printlnNoDate("===============");
	}
	// --------------------------------------------------------------------
	public void printlnNoDate(String str)
	// --------------------------------------------------------------------
	{
		if (rtvOut != null)
			rtvOut.println(str, false);			//false -> no date
		else
			System.out.println(str);
	}
	// --------------------------------------------------------------------
	public void printlnWithPrefix(String prefix, String str)
	// --------------------------------------------------------------------
	{
		if (rtvOut != null)
			rtvOut.println(prefix, str);
		else
			System.out.println(prefix + str);
	}

	// --------------------------------------------------------------------
	protected void updateDebugData()
	// Dump out the tables that make up debug XML data.
	// This method uses the tabular xml format.
	// --------------------------------------------------------------------
	{
		if (!rtvDebugFlag)
			return;

		openXMLFile("__RTVDEBUG.xml");

    	updateRunPanelData();
    	updateRunPanelSubstData();
    	updateDisplayCacheData();
		updateXmlDsData();
		updateFctnDsData();
		closeXMLFile();
	}
	// --------------------------------------------------------------------
	public void updateRunPanelData() 
	// Dump out the panel data.
    // <table key="RtViewPanels">
    // 		<tc name="Panel Name" type="string" index="false" />
    // 		<tc name="RTView Name" type="string" index="false" />
    // 		<tc name="Parent Name" type="string" index="false" />
    // 		<tr name="1">
    // 			<data key="Panel Name" value="Process Metrics" />
    // 			<data key="RTView Name" value="/tmp/gms/_rtview/nonservertomcatstats_RecordsPerSecond.rtv" />
    // 			<data key="Parent Name" value="Data Recorder Summary" />
    // 		</tr>
    // </table>
    // --------------------------------------------------------------------
    {
	    StringBuffer sb = new StringBuffer();
		appendTableBegin(sb, "RtViewPanels");
		appendTableColumn(sb, "Panel Name", "string", false);
		appendTableColumn(sb, "RTView Name", "string", false);
		appendTableColumn(sb, "Parent Name", "string", false);
		int rowCount = 0;
		Enumeration en = GmsRunPanel.getAllRunPanels();
        while(en.hasMoreElements()) {
            GmsRunPanel rp = (GmsRunPanel) en.nextElement();
            if (!(rp instanceof GmsRtViewPanel))
				continue;

			GmsRtViewPanel rtvPanel = (GmsRtViewPanel) rp;
			rowCount++;
			appendTableRowBegin(sb, "" + rowCount);
    		appendTableData(sb, rtvPanel.getName());
			appendTableData(sb, rtvPanel.rtvFileName);
			GmsRtViewPanel rtvParent = (GmsRtViewPanel) rp.parent;
            if (rtvParent != null)
				appendTableData(sb, rtvParent.getName());
            else
				appendTableData(sb, "");
			appendTableRowEnd(sb);
        }
		appendTableEnd(sb);
		writeData(sb);
    }
	// --------------------------------------------------------------------
	public void updateRunPanelSubstData() 
	// Dump out the substitution property data.
    // <table key="Substitutions">
    // 		<tc name="Panel Name" type="string" index="false" />
    // 		<tc name="Subst String" type="string" index="false" />
    // 		<tc name="Subst Value" type="string" index="false" />
    // 		<tr name="1">
    // 			<data key="Panel Name" value="*" />
    // 			<data key="Subst String" value="dr_tss_interval" />
    // 			<data key="Subst Value" value="300000" />
    // 		</tr>
    // 		<tr name="2">
    //			<data key="Panel Name" value="GMS:RUN_TOMCAT_STAT_FUNCTIONS.rtv" />
    //			<data key="Subst String" value="dr_server_name" />
    //			<data key="Subst Value" value="" />
    //		</tr>
    // </table>
    // --------------------------------------------------------------------
    {
	    StringBuffer sb = new StringBuffer();
		appendTableBegin(sb, "Substitutions");
		appendTableColumn(sb, "Panel Name", "string", false);
		appendTableColumn(sb, "Subst String", "string", false);
		appendTableColumn(sb, "Subst Value", "string", false);
		
		int rowCount = 0;
		
		// Global substitution strings (not tied to a panel).
		Enumeration en2 = getSubStrings();
	  	while (en2.hasMoreElements()) {
			String varName = (String)en2.nextElement();
					
			String value = getSubValue(varName);
			rowCount++;
			appendTableRowBegin(sb, "" + rowCount);
			appendTableData(sb, "*");								// all Panels (so, not specific to a panel)
			appendTableData(sb, varName);							// subst string name
			appendTableData(sb, value);								// subst string value
			appendTableRowEnd(sb);
		}
				
		// Substitutions defined on each RTView Panel.
		Enumeration en = GmsRunPanel.getAllRunPanels();
		while(en.hasMoreElements()) {
			GmsRunPanel rp = (GmsRunPanel) en.nextElement();

            if (!(rp instanceof GmsRtViewPanel))
                continue;

			GmsRtViewPanel rtvPanel = (GmsRtViewPanel) rp;
		  	Enumeration en0 = rtvPanel.getSubStringsSimple();
	    	if (en0 == null)
		    	continue;

			while (en0.hasMoreElements()) {
				String varName = (String)en0.nextElement();
				String value = rtvPanel.getSubSimple(varName);
				rowCount++;
				appendTableRowBegin(sb, "" + rowCount);
				appendTableData(sb, rtvPanel.getName());			// panel name
				appendTableData(sb, varName);						// subst string name
				appendTableData(sb, value);							// subst string value
				appendTableRowEnd(sb);
			}
        }
		appendTableEnd(sb);
		writeData(sb);
    }
	// --------------------------------------------------------------------
	public void updateDisplayCacheData() 
	// Dump out the display cache data.
    // --------------------------------------------------------------------
    {
		GmsRtViewPanel.updateDisplayCacheData(this);
	}
	// --------------------------------------------------------------------
	public void updateXmlDsData() 
	// Dump out the xmlDs temporal data.
    // <table key="XmlDs DataObjects">
    // 		<tc name="Name" type="string" index="false" />
    // 		<tc name="Listeners" type="string" index="false" />
    // 		<tr name="0">
    //			<data key="Name" value="table:device_io_mbps.timeseries" />
    //			<data key="Listeners" value="2 - ChartDisks, ChartDisks_AIX" />
    //		</tr>
    // 		<tr name="1">
    //			<data key="Name" value="table:drs1_status.tabular" />
    //			<data key="Listeners" value="0" />
    //		</tr>
    // </table>
    // --------------------------------------------------------------------
    {
	    if (xmlDs == null)
		    return;

	    StringBuffer sb = new StringBuffer();
		appendTableBegin(sb, "XmlDs DataObjects");
		appendTableColumn(sb, "Name", "string", false);
		appendTableColumn(sb, "Listeners", "string", false);
		Vector objectNames = xmlDs.getObjectNames(null);
		for (int i = 0; i < objectNames.size(); i++) {
			String objectName = (String) objectNames.elementAt(i);
			Vector listeners = xmlDs.getDataObjectByKey(objectName).getListeners();

			int listenerCount = 0;
			if (listeners != null)
				listenerCount = listeners.size();

			String listenerStr = "" + listenerCount;
			for (int j = 0; j < listenerCount; j++) {
				if (j == 0)
					listenerStr += " - ";
				else
					listenerStr += ", ";
				GmsRtObject gro = (GmsRtObject) listeners.elementAt(j);
				listenerStr += gro.getName();
			}

			appendTableRowBegin(sb, "" + i);
			appendTableData(sb, objectName);
			appendTableData(sb, listenerStr);
			appendTableRowEnd(sb);
       	}
		appendTableEnd(sb);
		writeData(sb);
	}
	// --------------------------------------------------------------------
	public void updateFctnDsData()
	// Dump out the function temporal data.
    // <table key="FctnDs DataObjects">
    // 		<tc name="Panel" type="string" index="false" />
    // 		<tc name="Name" type="string" index="false" />
    // 		<tc name="Listeners" type="string" index="false" />
    //		<tr name="0">
    //		    <data key="Panel" value="Process Metrics" />
    //		    <data key="Name" value="aDisplayTime@Process Metrics" />
    //		    <data key="Listeners" value="2 - Function:aDisplayTime, Function:aDisplayTime@Process Metrics" />
    //		</tr>
    // </table>
    // --------------------------------------------------------------------
	{
	    StringBuffer sb = new StringBuffer();
		appendTableBegin(sb, "FctnDs DataObjects");
		appendTableColumn(sb, "Panel", "string", false);
		appendTableColumn(sb, "Name", "string", false);
		appendTableColumn(sb, "Listeners", "string", false);
		Enumeration en = GmsRunPanel.getAllRunPanels();
		while(en.hasMoreElements()) {
			GmsRunPanel rp = (GmsRunPanel) en.nextElement();
			if (!(rp instanceof GmsRtViewPanel))
				continue;

            GmsRtViewPanel rtvPanel = (GmsRtViewPanel) rp;
            GmsNetGraph ng = rtvPanel.getNetGraph();
            if (ng == null)
                continue;

            GmsAppObjectArray aoa = ng.getNetNodes();
            if (aoa == null)
                continue;

            for (int i = 0; i < aoa.size(); i++) {
                GmsRtObject gro = (GmsRtObject) aoa.elementAt(i);
                if (gro.isFunction()) {
			        GmsAppObject go = gro.getIcon();
					String resultName = go.getGmsStringVar("resultName");

					Vector dataObjects = functionDs.getDataObjectsForFunction(rtvPanel.getGmsPanel(), resultName);
					if (dataObjects == null)	
						continue;

					for (GmsRtViewFunctionDataObject dataObj : (Vector<GmsRtViewFunctionDataObject>)dataObjects) {
						Vector listeners = dataObj.getListeners();

						int listenerCount = (listeners != null ? listeners.size() : 0);
						String listenerStr = "" + listenerCount;
						for (int j = 0; j < listenerCount; j++) {
							listenerStr += (j == 0 ? " - " : ", ");
							listenerStr += ((GmsRtObject)listeners.get(j)).getName();
						}

						appendTableRowBegin(sb, "" + i);
						GmsRtViewPanel rvDt = (GmsRtViewPanel) GmsRunPanel.getRunPanelFromPanel(dataObj.panelType);
						appendTableData(sb, rvDt != null ? rvDt.getName() : "?");
						appendTableData(sb, dataObj.getName());
						appendTableData(sb, listenerStr);
						appendTableRowEnd(sb);
					}
                }
            }
        }
		appendTableEnd(sb);
		writeData(sb);
	}
	// --------------------------------------------------------------------
	public GmsTabularData getFunctionStatistics()
	// Get the function statistics data for all functions.
	// --------------------------------------------------------------------
	{
		GmsTabularData td = new GmsTabularData();
		td.addColumn("Panel Name", 256);
		td.addColumn("Function Name", 256);
		td.addColumn("Function Type", 256);
		td.addColumn("Execution Count", 3);
		td.addColumn("Last Row Count", 2);
		td.addColumn("Last Column Count", 2);
		td.addColumn("Last Execution Time", 8);
		td.addColumn("Avg Execution Time", 8);

		int rowCount = 0;
		Enumeration en = GmsRunPanel.getAllRunPanels();
		while(en.hasMoreElements()) {
			GmsRunPanel rp = (GmsRunPanel) en.nextElement();
			if (!(rp instanceof GmsRtViewPanel))
				continue;

            GmsRtViewPanel rtvPanel = (GmsRtViewPanel) rp;
			String panelName = (rtvPanel != null ? rtvPanel.getName() : "?");
            GmsNetGraph ng = rtvPanel.getNetGraph();
            if (ng == null)
				continue;

            GmsAppObjectArray aoa = ng.getNetNodes();
            if (aoa == null)
				continue;

            for (int i = 0; i < aoa.size(); i++) {
                GmsRtObject gro = (GmsRtObject) aoa.elementAt(i);
                if (gro.isFunction()) {
			        GmsAppObject go = gro.getIcon();
					String function = go.getGmsStringVar("function");
					String resultName = go.getGmsStringVar("resultName");
					long executionCount = (long) go.getGmsDoubleVar("__executionCount");
					int lastRowCount = (int) go.getGmsDoubleVar("__lastRowCount");
					int lastColCount = go.getGmsIntVar("__lastColCount");
					long lastExecutionNanos = (long) go.getGmsDoubleVar("__executionNanos");
					long totalExecutionNanos = (long) go.getGmsDoubleVar("__totalExecutionNanos");
					// seconds, rounded to 5 decimals
					double lastTime = (int) (((double)lastExecutionNanos) / 1000000000 * 100000 + 0.5) / 100000.0;
					double avgTime = (int) (((double)totalExecutionNanos) / 1000000000 / executionCount * 100000 + 0.5) / 100000.0;

					td.addRow("");
					int col = 0;
					td.setCellValue(panelName, rowCount, col++);
					td.setCellValue(resultName, rowCount, col++);
					td.setCellValue(function, rowCount, col++);
					td.setCellValue(executionCount, rowCount, col++);
					td.setCellValue(lastRowCount, rowCount, col++);
					td.setCellValue(lastColCount, rowCount, col++);
					td.setCellValue(lastTime, rowCount, col++);
					td.setCellValue(avgTime, rowCount, col++);
					rowCount++;
				}
			}
		}

		return td;
	}
    // --------------------------------------------------------------------
	public boolean openXMLFile(String   outputFileName)
	// open the XML file
	// --------------------------------------------------------------------
	{
	    if (outputFileName == null)
		    return false;

        if (xmlWriter != null)
	        closeXMLFile();
		
		try {
			tempFile = File.createTempFile("gms", null, new File("."));
			OutputStreamWriter oswriter = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
			xmlWriter = new PrintWriter(new BufferedWriter(oswriter));
		}
		catch (IOException e) {
			tempFile = null;
			System.err.println("ERROR: cannot create temp file:" + e);
			return false;
		}

		writeDatasetHeader();
        xmlFileName = outputFileName;
		return true;
	}

	// --------------------------------------------------------------------
	public boolean closeXMLFile()
	// close the XML file (and then rename temp file to output)
	// --------------------------------------------------------------------
	{
		writeDatasetTrailer();

		if (xmlWriter == null)
			return false;

		xmlWriter.close();
		xmlWriter = null;

		if (tempFile == null)
			return true;

		// move temp file to the permanent location
		File ofile;
		try {
			ofile = new File(xmlFileName);
		}
		catch (Exception e) {
			System.err.println("ERROR: cannot write "  + xmlFileName);
			tempFile.delete();
			tempFile = null;
			return false;
		}
		boolean moved = false;
		for (int i = 0; !moved && i <= 3 && tempFile != null; i++) {
			ofile.delete();
			moved = tempFile.renameTo(ofile);

			if (!moved) {
				try {
					Thread.sleep(300L);			// sleep of 0.3s
				} catch (Exception e) {}
			}
		}
		tempFile = null;
		return moved;
	}

    // --------------------------------------------------------------------
	public void writeData(StringBuffer sb)
	// --------------------------------------------------------------------
	{
		if (sb == null)
			return;

		writeData(sb.toString());
	}

	// --------------------------------------------------------------------
	public void writeData(String str)
	// --------------------------------------------------------------------
	{
		if (str == null || xmlWriter == null)
			return;

		xmlWriter.print(str);
	}

	// --------------------------------------------------------------------
	public void writeDatasetHeader()
	// --------------------------------------------------------------------
	{
		if (xmlWriter == null)
			return;
		
		xmlWriter.println(xmlHeader);
		xmlWriter.println(datasetOpenTag);
	}

	// --------------------------------------------------------------------
	public void writeDatasetTrailer()
	// --------------------------------------------------------------------
	{
		if (xmlWriter == null)
			return;

		xmlWriter.println(datasetCloseTag);
	}

    // --------------------------------------------------------------------
	public void appendDatasetHeader(StringBuffer sb)
	// --------------------------------------------------------------------
	{
		sb.append(xmlHeader);
		sb.append(lineSeparator);
		sb.append(datasetOpenTag);
		sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendDatasetTrailer(StringBuffer sb)
	// --------------------------------------------------------------------
	{
		sb.append(lineSeparator);
		sb.append(datasetCloseTag);
		sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendData(StringBuffer sb, String dataKey, int dataValue)
	// --------------------------------------------------------------------
	{
		sb.append("<data key=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(dataKey));
		sb.append("\" value=\"");
		sb.append(dataValue);
		sb.append("\"/>");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendData(StringBuffer sb, String dataKey, double dataValue)
	// --------------------------------------------------------------------
	{
		sb.append("<data key=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(dataKey));
		sb.append("\" value=\"");
		sb.append(dataValue);
		sb.append("\"/>");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendData(StringBuffer sb, String dataKey, String dataValue)
	// --------------------------------------------------------------------
	{
		sb.append("<data key=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(dataKey));
		sb.append("\" value=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(dataValue));
		sb.append("\"/>");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendTableBegin(StringBuffer sb, String tableKey)
	// --------------------------------------------------------------------
	{
		sb.append("<table key=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(tableKey));
		sb.append("\">");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendTableEnd(StringBuffer sb)
	// --------------------------------------------------------------------
	{
		sb.append("</table>");
		sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendTableColumn(StringBuffer sb, String cName, String cType, boolean cIndex)
	// --------------------------------------------------------------------
	{
		if (!compactFlag)
			sb.append("\t");

		sb.append("<tc name=\"" + GmsXMLUtil.escapeXMLChars(cName) + "\"");

		if (!compactFlag)
			sb.append(lineSeparator + "\t\t");

		sb.append(" type=\"" + cType + "\"");

		if (!compactFlag)
			sb.append(lineSeparator + "\t\t");

		sb.append(" index=\"" + cIndex + "\"/>");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendTableRowBegin(StringBuffer sb, String rowName)
	// --------------------------------------------------------------------
	{
		if (!compactFlag)
			sb.append("\t");

		sb.append("<tr name=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(rowName));
		sb.append("\">");

		if (!compactFlag)
			sb.append(lineSeparator);
	}

	// --------------------------------------------------------------------
	public void appendTableRowEnd(StringBuffer sb)
	// --------------------------------------------------------------------
	{
		if (!compactFlag)
			sb.append("\t");

		sb.append("</tr>");

		if (!compactFlag)
			sb.append(lineSeparator);
	}
}
