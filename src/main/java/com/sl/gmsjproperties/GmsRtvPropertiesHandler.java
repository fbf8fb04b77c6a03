package com.sl.gmsjproperties;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsTabularData;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Reads the properties files given with -properties: into a GmsRtvProperties table.
 * A property may start with the name of a filter (-propfilter:) or group (-propgroup:),
 * e.g. "collector.sl.rtview.sub=...": the filter name is stripped when that filter is in use.
 * %VAR% references in values are expanded from the environment or the system properties.
 * Every property read is recorded in the raw properties table, every property applied
 * by a handler in the applied properties table.
 */
public class GmsRtvPropertiesHandler {

	/** Trace each properties file and property read (-traceProperties) */
	public static boolean tracingEnabled = false;
	/** Trace when properties files are read (-tracePropertyQueries) */
	public static boolean tracePropQueries = false;
	/** Print the read time of each properties file (-tracePropTimes) */
	public static boolean traceTime = false;

	/** The command line arguments of the application */
	public String[] cmdLineArgs = null;

	/** One row for each property read: Order, Source, Original Name, Name, Value */
	GmsTabularData rawPropsTable = newRawPropsTable();
	/** The sender.* properties read */
	Properties senderProperties = new Properties();

	private GmsRtvPropertiesUpdateListener updateListener;
	private Vector<String> propertiesFiles = new Vector<String>();
	private Vector<String> prefixes = new Vector<String>();
	private GmsRtvProperties propertyTable = null;
	private GmsTabularData appliedPropsTable = null;

	public GmsRtvPropertiesHandler(GmsRtvPropertiesUpdateListener listener) {
		updateListener = listener;
	}

	public void addPropertiesFile(String fileName) {
		if (fileName != null && fileName.trim().length() > 0)
			propertiesFiles.add(fileName.trim());
	}

	public int getPropertiesFileCount() {
		return propertiesFiles.size();
	}

	/** Use the properties that start with this filter name */
	public void addFilter(String filter) {
		if (filter != null && filter.trim().length() > 0)
			prefixes.add(filter.trim() + ".");
	}

	/** Use the properties that start with this group name */
	public void addGroup(String group) {
		addFilter(group);
	}

	/** Read the properties files; the result is returned by getPropertyTable() */
	public void processInitialProperties() {
		propertyTable = readProperties();
	}

	/** Read the properties files in the background, then pass them to the listener */
	public void processPropertyUpdates(final GmsRtvPropertiesUpdateListener listener) {
		Thread reader = new Thread("GmsRtvPropertiesHandler") {
			public void run() {
				GmsRtvProperties props = null;
				try {
					props = readProperties();
					propertyTable = props;
				} finally {
					(listener != null ? listener : updateListener).propUpdateFinished(props);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public GmsRtvProperties getPropertyTable() {
		return propertyTable;
	}

	private synchronized GmsRtvProperties readProperties() {
		rawPropsTable = newRawPropsTable();
		senderProperties = new Properties();
		GmsRtvProperties props = new GmsRtvProperties(prefixes, "", this);
		for (String fileName : propertiesFiles) {
			props.senderId = fileName;
			readPropertiesFile(fileName, props);
		}
		return props;
	}

	private void readPropertiesFile(String fileName, GmsRtvProperties props) {
		long start = System.currentTimeMillis();
		String name = fileName;
		BufferedReader reader = GMS.openBufferedReader(name);
		if (reader == null && !name.endsWith(".properties")) {
			name = fileName + ".properties";
			reader = GMS.openBufferedReader(name);
		}
		if (reader == null) {
			System.out.println("ERROR: cannot read properties file <" + fileName + ">");
			return;
		}
		if (tracingEnabled || tracePropQueries)
			System.out.println("Reading properties file: " + name);

		int count = 0;
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#") || line.startsWith("!"))
					continue;
				int eq = line.indexOf('=');
				if (eq <= 0)
					continue;
				String key = line.substring(0, eq).trim();
				String value = GmsRtvProperties.expandEnvVars(line.substring(eq + 1).trim());
				if (tracingEnabled)
					System.out.println("\t" + key + "=" + value);
				props.put(key, value);
				count++;
			}
		} catch (IOException e) {
			System.out.println("ERROR: reading properties file <" + name + ">: " + e);
		} finally {
			GMS.closeBufferedReader(reader);
		}
		if (traceTime)
			System.out.println("\tproperties file " + name + ": " + count + " properties read in " +
			                   (System.currentTimeMillis() - start) + "ms.");
	}

	/** Number the raw property rows in their order */
	void indexRawRows() {
		GmsTabularData table = rawPropsTable;
		for (int i = 0; i < table.getNumRows(); i++)
			table.setCellValue(i, i, 0);
	}

	private static GmsTabularData newRawPropsTable() {
		GmsTabularData table = new GmsTabularData();
		table.addColumn("Order", 2);
		table.addColumn("Source", 256);
		table.addColumn("Original Name", 256);
		table.addColumn("Name", 256);
		table.addColumn("Value", 256);
		return table;
	}

	/** Record a property passed to a handler */
	public synchronized void updateAppliedPropTable(String handlerName, String propName, String propValue,
	                                                String prevValue, int mode, boolean applied, long time) {
		if (appliedPropsTable == null) {
			appliedPropsTable = new GmsTabularData();
			appliedPropsTable.addColumn("Handler", 256);
			appliedPropsTable.addColumn("Prop Name", 256);
			appliedPropsTable.addColumn("Prop Value", 256);
			appliedPropsTable.addColumn("Previous Value", 256);
			appliedPropsTable.addColumn("Action", 256);
			appliedPropsTable.addColumn("Applied", 32);
			appliedPropsTable.addColumn("Time", 16);
		}
		int row = appliedPropsTable.getNumRows();
		appliedPropsTable.addRow("");
		appliedPropsTable.setCellValue(handlerName, row, 0);
		appliedPropsTable.setCellValue(propName, row, 1);
		appliedPropsTable.setCellValue(propValue == null ? "" : propValue, row, 2);
		appliedPropsTable.setCellValue(prevValue == null ? "" : prevValue, row, 3);
		appliedPropsTable.setCellValue(modeString(GmsRtvPropertyHandler.PROP_LABEL_STRINGS, mode), row, 4);
		appliedPropsTable.setCellValue(applied, row, 5);
		appliedPropsTable.setCellValue(time, row, 6);
	}

	/** The tables of the properties info: PropConfig, RawProps or AppliedProps */
	public synchronized GmsTabularData getPropInfoTable(String tag) {
		if ("PropConfig".equals(tag)) {
			GmsTabularData table = new GmsTabularData();
			table.addColumn("Files", 256);
			table.addColumn("Filters", 256);
			StringBuilder filters = new StringBuilder();
			for (String prefix : prefixes) {
				if (filters.length() > 0) filters.append(",");
				filters.append(prefix.substring(0, prefix.length() - 1));
			}
			for (int i = 0; i < propertiesFiles.size(); i++) {
				table.addRow("");
				table.setCellValue(propertiesFiles.get(i), i, 0);
				table.setCellValue(filters.toString(), i, 1);
			}
			return table;
		}
		if ("RawProps".equals(tag))
			return (GmsTabularData) rawPropsTable.clone();
		if ("AppliedProps".equals(tag))
			return appliedPropsTable == null ? null : (GmsTabularData) appliedPropsTable.clone();
		return null;
	}

	/** Properties read by the start scripts, not by the application */
	public static Vector<GmsRtvPropertyInfo> getLauncherPropInfos() {
		Vector<GmsRtvPropertyInfo> infos = new Vector<GmsRtvPropertyInfo>();
		infos.add(new GmsRtvPropertyInfo("sl.rtview.cp", true, false));
		infos.add(new GmsRtvPropertyInfo("sl.rtview.jvm", true, false));
		return infos;
	}

	/** Properties taken by this handler itself */
	public static Vector<GmsRtvPropertyInfo> getPropHandlerPropInfos() {
		Vector<GmsRtvPropertyInfo> infos = new Vector<GmsRtvPropertyInfo>();
		infos.add(new GmsRtvPropertyInfo("sender.", true, false));
		return infos;
	}

	/** Print the properties of the launcher and of this handler */
	public static void traceProperties() {
		System.out.println("Supported properties for Launcher:");
		for (GmsRtvPropertyInfo info : getLauncherPropInfos())
			System.out.println("\t" + info.key + " -- multiple: " + info.supportsMulti + " -- updates: " + info.supportsUpdates);
		System.out.println("Supported properties for PropHandler:");
		for (GmsRtvPropertyInfo info : getPropHandlerPropInfos())
			System.out.println("\t" + info.key + " -- multiple: " + info.supportsMulti + " -- updates: " + info.supportsUpdates);
	}

	/** Print a property passed to a handler */
	public static void tracePropUpdate(String propName, String propValue, int mode, boolean applied) {
		System.out.println(modeString(GmsRtvPropertyHandler.PROP_DEBUG_STRINGS, mode) + " property " + propName +
		                   "=" + propValue + (applied ? "" : " (not applied)"));
	}

	private static String modeString(String[] strings, int mode) {
		return (mode >= 0 && mode < strings.length) ? strings[mode] : String.valueOf(mode);
	}
}
