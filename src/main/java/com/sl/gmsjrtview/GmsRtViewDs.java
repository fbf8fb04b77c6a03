package com.sl.gmsjrtview;

import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjproperties.GmsRtvPropertyInfo;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;

import java.applet.Applet;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Abstract base class for RTV Data Sources.
 * A data source extends this class in order to:
 * <ul>
 * <li>parse option information unique to that data source
 * <li>define property metadata unique to that data source
 * <li>supply data objects and manage listeners for data updates
 * <li>execute commands via the data source
 * </ul>
 */
abstract public class GmsRtViewDs implements GmsRtvPropertyHandler {

    /*
     * Logging:
     */
    public int traceLevel = 0;
    public static int timeTrace = 0;
    public boolean traceUpdates = false;
    public boolean showLogCat = false;
    public String currentLogCatStr = "[]";

    /** 
	 * graph objects whose time ranges are maintained by updateGraphsData().
	 */
	protected Vector Graphs = new Vector ();

    private int defaultNumPoints = 1024;
    
    private long defaultTimeRange = 60*1000;  // in ms
    private long defaultTimeShift = -15*1000; // in ms

    /**
     * connectToDatasource indicates whether this data source should connect at startup.
     * Implementations of this class can use this variable as necessary.
     */
	public boolean connectToDatasource = true;
	public boolean dataEnabled = true;
   	public boolean editFlag = false;
	public String rtvHome = null;

	protected GmsRtViewAppManager appMgr;

	static GmsRtViewAppManager defaultAppManager = null;

	
	/**
	 * characters used as delimiters when searching a dsString for a substitution.
	 */
	public static final String subDelims = ":|. \t\n,;=><'\"&/\\{}[]()";
	
	
	//
	// login handling for the data source:
	//
    protected int loginMode = NO_LOGIN;
	protected String loginUserName = null;
	protected String loginPassword = null;
	
	public static int NO_LOGIN = 0;
	public static int SINGLE_CLIENT_LOGIN = 1;
	public static int MULTI_CLIENT_SUB_LOGIN = 2;
	public static int MULTI_CLIENT_DSSTRING_LOGIN = 3;

    
	/**
	 * Sets a data source attribute.
	 * @return true if this datasource object knows how to handle the given attribute, and false otherwise
	 */
	public boolean setDsAttribute (String attr, String val) {return false;}


	/**
	 * Returns the value of a data source attribute, or null if not supported.
	 */
	public Object getDsAttribute (Object dsAttrName) {return null;}

	
	/**
	 * processMainArgument method allows for processing of the datasource-specific
	 * arguments on the command line
	 * @param arg String command line argument
	 * @return true if this data source knows how to process this argument
	 */
	public boolean processMainArgument (String arg) {return false;}

	
	/**
	 * processAppletParameters is the method used for retrieving parameter values specified
	 * for the applet.
	 * @param gmsapplet the applet holding the parameters
	 */
	public void processAppletParameters (Applet gmsapplet) {}
	
	
	/**
	 * Parses an option string which is specific to this DS type, using the property keys
	 * provided by the subclass via the getPropertyKeys() method.
	 * @return true if this object knows how to handle the given option
	 */
	public boolean parseOptionString (String optionVal) {
		Hashtable pkeys = getPropertyKeys();
		if (pkeys == null)
			return false;
			
		StringTokenizer st = new StringTokenizer (optionVal);
		if (! st.hasMoreTokens())
			return false;
		
		String key = st.nextToken();
		if (key == null)
			return false;
		
		if (pkeys.containsKey(key)) {
			// A key with no value is processed with an empty string.
			if (st.hasMoreTokens()) {
				// The value is everything after the key and one delimiter, kept intact with inner
				// spaces: "key a b" gives "a b". This assumes optionVal begins with the key;
				// leading whitespace would shift the cut.
				String value = optionVal.substring(key.length() + 1);
				processProperty (key, value, false, 2);
			} else
				processProperty (key, "", false, 2);
		} else
			return false;
		
		return true;
	}
	
	
	/**
	 * returns option table, if supported
	 */
	public Hashtable<String,GmsRtvPropertyInfo> getOptionKeys() { return null; }
	
	/**
	 * processes a single property; returns true if it was handled
	 */
	@Override
	public boolean processProperty(String propName, String propVal, boolean ogPresent, int configSource) { return false; }
	
	/**
	 * returns the prefix used for the properties of this data source.
	 */
	@Override
	public String getPropertyPrefix() { return ""; }

	/**
	 * default method of the GmsRtViewDs base class.  This operation is not supported.
	 */
	@Override
	public Hashtable<String,GmsRtvPropertyInfo> getPropertyKeys() { return null; }
	
	
	
	/**
	 * With the default empty description this yields " Data Source".
	 */
	@Override
	public String getPropHandlerName() { return getDsDescription() + " Data Source"; }
	
	
	public void saveOptionString (PrintWriter pw, boolean useNodePrefixes) {}

	public void saveOption (PrintWriter pw, boolean encoded, String propVal) {
		// The single-argument encode uses the platform default charset and turns spaces into '+'.
		if (encoded)
			pw.println(URLEncoder.encode(propVal));
		else
			pw.println(propVal);
	}
	
	
    /**
	 * initializeData() performs whatever is needed before data from this data source can be
	 * displayed.
	 */
	public boolean initializeData () {
		return false;
	}
	

    /**
	 * This method enables any of the logging features
	 */
	protected void initializeRTVLog() {
	// appMgr must be set before this call. The log prefix becomes "[key] " for this data source's
	// key.
	appMgr.addLoggingEntry(getDsKey(), traceLevel, traceUpdates, this);
    if (appMgr.showLogCat) {
        showLogCat = true;
        StringBuilder sb = new StringBuilder("[");
        sb.append(this.getDsKey());
        sb.append("] ");
        currentLogCatStr = sb.toString();
    }

}
	

	/**
	 * Starts the data flow of this data source.
	 */
	public boolean startData() { return false; }
	
	
	/**
	 * updates the data of this data source.
	 */
	public abstract boolean updateData();
	
	/**
	 * Updates the data of this data source; by default delegates to updateData().
	 */
	public boolean updateData(boolean full_update) { return updateData(); }
	
	/**
	 * Synchronizes the data of this data source.  Default does nothing.
	 */
	public void synchData() {}
	
	
	/**
	 * terminateData: counterpart of the initializeData() method.  Default does nothing.
	 */
	public void terminateData() {}

	
	/**
	 * Removes the logging entry of this DS (see 'initializeRTVLog()' method). 
	 */
	protected void terminateRTVLog() {
		appMgr.deleteLoggingEntry (this.getDsKey());
	}

	
	/**
	 * method used to retrieve DS data. Subclass must implement.
	 */
	abstract public GmsRtViewDataObjectType getDataObject(GmsRtObject objectname, String fieldname);
	
	
	/**
	 * method for retrieving a collection of the object names on this data source.
	 * Default implementation returns null.
	 */
	public Vector getObjectNames(Object dataquery) {
		if (traceLevel>2)
			outputMessage("getObjectNames", "STUB METHOD called in superclass, returning null. queryObject = " + dataquery);
		return null;
	}
	
	/** 
	 * method for adding listeners for data updates (subclass must implement)
	 */
	abstract public boolean addListener(GmsRtObject rtobj, String fieldname);
	
	/**
	 * method for removing listeners (subclass must implement)
	 */
	abstract public boolean removeListener(GmsRtObject rtobj, String fieldname);
	
	
	
	/**
	 * The applyDataField() method retrieves the data object for the given field via
	 * getDataObject() and applies it to the given object.
	 */
	public void applyDataField(GmsRtObject rtobj, String fieldname) {
		if (traceLevel>2) {
			String realname = rtobj == null ? "null" : rtobj.getName();
			outputMessage("applyDataField", "rtobj <" + realname + ">, fieldName <" + fieldname + ">");
			outputMessageContinuation("    " + rtobj);
		}
		
        // A null fieldname returns before getDataObject is called. A missing data object only logs
        // an error, and the object keeps its old data.
        if (fieldname == null)
        	return;
		GmsRtViewDataObjectType dobj = getDataObject (rtobj, fieldname);
		if (dobj == null)
			errorMessage("applyDataField", "data not available for " + rtobj);
		else
			rtobj.applyDataField (dobj, fieldname, false);
	}
	
	
	/**
	 * This method calls applyDataToListeners on the GmsRtViewDataObjectType object received as an argument.
	 */
	public void applyData (GmsRtViewDataObjectType dobj) {
		if (traceLevel>2) {
			String name = dobj == null ? "null" : dobj.getName();
			outputMessage("applyData", "dataobj <" + name + ">");
			outputMessageContinuation("    " + dobj);
		}
		
		if (dobj == null)
			return;
		dobj.applyDataToListeners (false);
	}
	
	
	
	/**
	 * Executes a command on this data source.
	 * Implemented by subclass.
	 */
	public void executeCommand (String cmd) { System.out.println("Unable to execute command <" + cmd + ">."); }


	/**
	 * Executes a command, for this user and with this login.  Unless subclass overrides this method, it just
	 * invokes executeCommand(cmd).
	 */
	public void executeCommand (String cmd, String user, String pwd) {
		executeCommand(cmd);
	}
	
	
	/**
	 * Executes the given command and returns its status.  The default implementation
	 * uses the executeCommand(cmd, user, pwd) method above.
	 */
	public GmsRtViewCommandStatus executeCommand (GmsRtViewCommand gmscmd) {
		executeCommand (gmscmd.commandString, gmscmd.user, gmscmd.pwd);
		return new GmsRtViewCommandStatus();
	}
	public final GmsRtViewCommandStatus exec_command (String commandName, String user, String pwd, GmsRtObject rtobj) {
		GmsRtViewCommand gmscmd = new GmsRtViewCommand (commandName);
		gmscmd.user = user;
		gmscmd.pwd = pwd;
		gmscmd.rtobj = rtobj;
		
		// A subclass may return null, but callers of exec_command always get a status object.
		GmsRtViewCommandStatus status = executeCommand (gmscmd);
		if (status == null)
			status = new GmsRtViewCommandStatus();
		return status;
	}

	
	
	/**
	 * initializes the point count and time range variables of the graph of the given object.
	 */
	protected void setupGraph (GmsRtObject rtobj, GmsRtViewDataObjectType dobj) {
		GmsAppObject gmsappobj = rtobj.getIcon();
		if (dobj == null)
			return;
		if (gmsappobj == null)
			return;
			
		// The graph's shift variable receives the negative default, while the range computation
		// uses its positive counterpart.
		gmsappobj.setGmsVar("__num_points_val0", defaultNumPoints);
		gmsappobj.setGmsVar("__x_shift_val0", defaultTimeShift);

		// The cast applies before the multiplication, so fractional seconds are dropped: a
		// timeRange of 1.5 gives 1000 ms. A non-positive result falls back to the defaults below.
		long time_range = (long) gmsappobj.getGmsDoubleVar("timeRange") * 1000;  // sec->ms
		long time_shift = (long) gmsappobj.getGmsDoubleVar("timeShift") * 1000;
		time_range = time_range > 0 ? time_range : defaultTimeRange;
		// defaultTimeShift is negative, so the fallback shift is +15000 ms. time_shift is
		// therefore always positive, which the division below relies on.
		time_shift = time_shift > 0 ? time_shift : -defaultTimeShift;

		long now = System.currentTimeMillis();
		// Integer division rounds the current time down to a multiple of time_shift. With the
		// defaults (range 60000 ms, shift 15000 ms) and now = 100000, span = 90000, min = 45000
		// and max = 105000. So max is the first shift boundary after now, and now lies inside the
		// range.
		long span = now / time_shift * time_shift;
		long min_time = span - time_range + time_shift;
		long max_time = min_time + time_range;
		gmsappobj.setGmsVar("__min_time_value0", min_time);
		gmsappobj.setGmsVar("__max_time_value0", max_time);
		gmsappobj.setGmsVar("__trigger0_reset", (int) 0);
	}
	
	
	
	
	//
	// graph update handling: when the current time passes the end of a graph's time range,
	// the range is shifted forward (see updateGraphsData()).
	// 

	private int triggerInterval = 20*60*1000;  // fixed at 20 min.
	/**
	 * Static, so nextTriggerTime and firstUpdate are shared by all data source instances. Only the
	 * first updateGraphsData() call of any instance sets the trigger time.
	 */
	private static long nextTriggerTime;
	private static boolean firstUpdate = true;
	long lastUpdateTime;

	
	/**
	 * Updates the various graphs' time ranges contained in this data source, if such graphs require
	 * time-shifting.
	 */
	public final void updateGraphsData() {
		
		/*
		 * compute update time and next trigger time:
		 */
		lastUpdateTime = new GregorianCalendar().getTime().getTime(); 
		if (firstUpdate) {
			nextTriggerTime = lastUpdateTime + triggerInterval;
			firstUpdate = false;
		}
		
		for (int i=0; i<Graphs.size(); i++) {
			GmsRtObject rtobj = (GmsRtObject) Graphs.elementAt(i);
			
			// Entries that are null or have no owner are dropped. i is decremented so the element
			// shifted into slot i is not skipped.
			if ((rtobj == null) || (rtobj.getOwner() == null)) {
				Graphs.removeElementAt(i);
				i--;
				continue;
			}
			if (rtobj != null)
				updateGraphData (rtobj);
		}
		
		if (lastUpdateTime > nextTriggerTime)
			triggerGraph ();
	}
	
	/**
	 * updates the current time of a graph object, shifting the time range
	 * when the current time is beyond it, and resetting the trigger if it is
	 * "on".
	 */
	private void updateGraphData (GmsRtObject rtobj) {
		GmsAppObject gmsappobj = rtobj.getIcon();
		if (gmsappobj == null)
			return;
			
		gmsappobj.setGmsVar("__currentTime", lastUpdateTime);
		
		/*
		 * if beyond range, then "slide" it as necessary:
		 */
		if (lastUpdateTime >= gmsappobj.getGmsDoubleVar("__max_time_value0")) {
    		double min = gmsappobj.getGmsDoubleVar("__min_time_value0");
    		double max = gmsappobj.getGmsDoubleVar("__max_time_value0");
    		
    		double time_range = gmsappobj.getGmsDoubleVar("timeRange") * 1000;  // sec->ms
    		double time_shift = gmsappobj.getGmsDoubleVar("timeShift") * 1000;
    		
    		time_range = time_range > 0 ? time_range : defaultTimeRange;
    		time_shift = time_shift > 0 ? time_shift : -defaultTimeShift;
    		
    		// A positive min means the range was set before. It is stepped forward by whole shifts
    		// so it stays on the same grid, looping until the current time falls below max.
    		// time_shift is always positive here, so the loop ends after about (elapsed time /
    		// shift) passes.
    		if (min > 0) {
        		do {
        			min += time_shift;
        			max = min + time_range;
        		} while (lastUpdateTime >= max);
    		} else {
        		// This division is in double, so span equals lastUpdateTime. min becomes now -
        		// range + shift and max lands one shift past now, with no rounding to a shift
        		// boundary as in setupGraph().
        		double span = lastUpdateTime / time_shift * time_shift;
        		min = span - time_range + time_shift;
        		max = min + time_range;
    		}
			gmsappobj.setGmsVar("__min_time_value0", min);
			gmsappobj.setGmsVar("__max_time_value0", max);
			// The reset flag is 1 only for the update in which the range moved. The next update
			// inside the range clears it, so it acts as a one-update pulse.
			gmsappobj.setGmsVar("__trigger0_reset", (int) 1);
		} else {
    		// Written only when set, so an unchanged variable is not rewritten on every update.
    		if (gmsappobj.getGmsIntVar("__trigger0_reset") != 0)
	    		gmsappobj.setGmsVar("__trigger0_reset", (int) 0);	
		}
	}
	
	private void triggerGraph () {
	}
	
	
	/**
	 * utility methods: methods for enhanced parsing and handling of sub vectors, etc.
	 */
	
	
	public static void getTableSubs(String dsname, GmsTabularData tdata,
			int rows[],  // may be null
			int curr_col, String subs_spec, Vector subnames, Vector subvals) {
				
		_getTableSubs (dsname, tdata, rows, curr_col, subs_spec, subnames, subvals, false);
	}


	static void _getTableSubs(String dsname, GmsTabularData tdata,
			int rows[],  // may be null
			int curr_col, String subs_spec, Vector subnames, Vector subvals, boolean offline) {
						
		// In offline mode a null table is allowed, and every sub named in subs_spec then gets an
		// empty value.
		if ((tdata == null) && (! offline))
			return;
		
		int row = -1;
		if ((tdata != null) && (rows != null) && (rows.length > 0))  // row=-1 if non-selected.
			row = rows[0];
		
		// A row beyond the table adds no substitutions at all, not even $celldata and $colName.
		if (tdata != null)  // may be "null" 
			if (row >= tdata.getNumRows())
				return;

		String colnames[] = tdata != null ? tdata.getColumnNames() : null;


		/*
		 * subs_spec is a space-separated set of tokens of the form subname:colname,
		 * naming the column whose value is associated with each sub.
		 * 
		 * if subs_spec is empty, only the value of the first column is set, as $col1.
		 */
		if ((subs_spec == null) || subs_spec.equals("")) {
			if (tdata != null) {
				String col1val = null;
				if (tdata.getNumColumns() > 0)
					col1val = getColumnValueForRows(tdata, 0, rows);
				subnames.addElement("$col1");
				subvals.addElement(col1val);
			}
		}
		else {
			subs_spec = subs_spec.trim();
			StringTokenizer st = new StringTokenizer (subs_spec, " ", false);
			
			while (st.hasMoreTokens()) {
				String var = nextString (st);
				int idx = var.indexOf(":");
				if (idx < 0)
					continue;
				String prefix = var.substring(0, idx);
				String colname = var.substring(idx+1);
				String value = "";
				
				if (tdata != null) {
					int colidx = tdata.getColumnIndex(colname);
					// When a table is present, an unknown column skips the sub entirely. Offline,
					// the sub is still added with "".
					if (colidx < 0)
						continue;
					value = getColumnValueForRows(tdata, colidx, rows);
				}
				
				// For "__parse" the column value is split into further name/value pairs instead of
				// being added under that name.
				if (prefix.equals("__parse"))   // "magic" ...
					GmsRtViewPanel.parseSubStrings (value, subnames, subvals);
				else {
					subnames.addElement(prefix);
					subvals.addElement(value);
				}
			}
		}
						
		String rowname = "";
		if (row >= 0)
			if (tdata != null)
				rowname = tdata.getRowName(row);
		
		getRowNameSubs (dsname, rowname, subnames, subvals);
		
		
		// $celldata and $colName are always appended, so callers can rely on both names being
		// present. They are empty when no row is selected or curr_col is outside the table.
		if ((curr_col >= 0) && (tdata != null) && (tdata.getNumColumns() > curr_col)) {
			String celldata = "";
			if (row >= 0)
				celldata = tdata.getCellValue(row, curr_col);
			subnames.addElement("$celldata");
			subvals.addElement(celldata);
			
			String column_name = "";
			if (row >= 0)
				column_name = tdata.getColumnNames()[curr_col];
			subnames.addElement("$colName");
			subvals.addElement(column_name);
		} else {
			subnames.addElement("$celldata");
			subvals.addElement("");
			subnames.addElement("$colName");
			subvals.addElement("");
		}
	}
		
	
	
	private static String getColumnValueForRows (GmsTabularData tdata, int colidx, int rows[]) {
		
		String retstr = "";
		
		if ((rows == null) || (rows.length == 0) || (rows[0] < 0))
			return retstr;
		
		StringBuilder sb = new StringBuilder();
		// The column is fetched once and reused for every row.
		Object col = tdata.allData.elementAt(colidx);
		
		// Values for several selected rows are joined with ';', so rows {2,5} give "v2;v5". Only
		// rows[0] decides whether the result is empty.
		for (int i=0; i<rows.length; i++) {
			if (i > 0)
				sb.append(";");
			int rowidx = rows[i];
			String str = tdata.getCellValue(rowidx, colidx, col);
			sb.append(str);
		}
		
		String ret = sb.toString();
		return ret;
	}

	
	
	/**
	 * method invoked by methods which wish to get the sub values implied by a
	 * row name, depending on the data source named by dsname.
	 */
	public static void getRowNameSubs (String dsname, String rowname, Vector subnames, Vector subvals) {
		
		if (dsname == null)
			return;
			
		// "rv" and "hawk" match any name with that start, while "jms " and "jmx " require the
		// trailing space.
		if (dsname.startsWith("rv"))
			getRowNameSubsRv(rowname, subnames, subvals);
		else if (dsname.startsWith("hawk"))
			getRowNameSubsHawk(rowname, subnames, subvals);
		else if (dsname.startsWith("jms "))
			getRowNameSubsJms(rowname, subnames, subvals);
		else if (dsname.startsWith("jmx "))
			getRowNameSubsJmx(rowname, subnames, subvals);
		else
			getRowNameSubs (rowname, subnames, subvals);
	}
			
	
	private static void getRowNameSubs (String rowname, Vector subnames, Vector subvals) {
		if (rowname == null) {
			subnames.addElement("$1rowName");
			subvals.addElement(rowname);
			return;
		}
		if (rowname.indexOf(":") < 0) {
			subnames.addElement("$1rowName");
			subvals.addElement(rowname);
			return;
		}

		// Empty tokens are dropped, so "a::b" yields only two names.
		StringTokenizer stn = new StringTokenizer (rowname, ":", false);
		String nexts = null;
		int i=1;
		String prevs = null;	
		
		while (stn.hasMoreTokens()) {
			prevs = nexts;
			String tagname = "$" + i + "rowName";
			nexts = stn.nextToken();
			subnames.addElement(tagname);
			subvals.addElement(nexts);
			i++;
		}
		// With three or more parts, the last two also become the filter pair. "a:b:c" gives
		// $1rowName a, $2rowName b, $3rowName c, $filterfield b and $filtervalue c. Two parts give
		// no filter pair.
		if ((i > 3) && (prevs != null) && (! prevs.equals(""))) {
			subnames.addElement("$filterfield");
			subvals.addElement(prevs);
			subnames.addElement("$filtervalue");
			subvals.addElement(nexts);
		}
	}


	private static void getRowNameSubsJms (String rowname, Vector subnames, Vector subvals) {
		if ((rowname == null) || (rowname.indexOf(":") < 0)) {
			subnames.addElement("$conn");
			subvals.addElement(rowname);
			subnames.addElement("$topic");
			subvals.addElement("");
			subnames.addElement("$filterfield");
			subvals.addElement("");
			subnames.addElement("$filtervalue");
			subvals.addElement("");
			return;
		}

		int first_index = rowname.indexOf(":");
		String val = rowname.substring(0, first_index);
		
		subnames.addElement("$conn");
		subvals.addElement(val);
				
		int second_index = rowname.indexOf(":", first_index+1);
		val = "";
		if (second_index > 0)
			val = rowname.substring(first_index+1, second_index);
		else
			val = rowname.substring(first_index+1);
		
		subnames.addElement("$topic");
		subvals.addElement(val);
				
		if (second_index > 0) {
			val = rowname.substring(second_index+1);
			// "c:t:a:b:v" gives $filterfield "a:b" and $filtervalue v. With only "c:t" no filter
			// entries are added, unlike the no-colon case above, which adds them empty.
			int third_index = val.lastIndexOf(":");
			if (third_index > 0) {
				String name = val.substring(0, third_index);
				subnames.addElement("$filterfield");
				subvals.addElement(name);
				val = val.substring(third_index+1);
				subnames.addElement("$filtervalue");
				subvals.addElement(val);
			} else {
				subnames.addElement("$filterfield");
				subvals.addElement(val);
			}
		}
	}
	
	
	private static void getRowNameSubsJmx (String rowname, Vector subnames, Vector subvals) {
		if (rowname == null) {
			subnames.addElement("$conn");
			subvals.addElement(rowname);
			return;
		}
		if (rowname.indexOf(":") < 0) {
			subnames.addElement("$conn");
			subvals.addElement(rowname);
			return;
		}
	
		int first_index = rowname.indexOf(":");
		String conn = rowname.substring(0, first_index);
		subnames.addElement("$conn");
		subvals.addElement(conn);
		
		// This skips one colon so the mbean keeps an inner colon, as in a domain:key form. For
		// "c:d:type=X:0:f:v" the result is $conn c, $mbean "d:type=X", $rowindex 0, $filterfield f
		// and $filtervalue v. With fewer than three colons, second_index is -1 and the mbean is
		// the rest of the name.
		int second_index = rowname.indexOf(":", first_index +1) < 0 ? -1 : rowname.indexOf(":", rowname.indexOf(":", first_index +1)+1);
		String mbean = "";
		if (second_index > 0)
			mbean = rowname.substring(first_index+1, second_index);
		else
			mbean = rowname.substring(first_index+1);
			
		subnames.addElement("$mbean");
		subvals.addElement(mbean);
 
		String rowindex = "";
		int third_index = second_index < 0 ? -1 : rowname.indexOf(":", second_index + 1);
		if (third_index > 0)
			rowindex = rowname.substring(second_index + 1, third_index);  
		else if (second_index > 0)
			rowindex = rowname.substring(second_index + 1);
			
		// $rowindex is added, possibly empty, whenever the name has a colon. The filter entries
		// appear only when a fourth colon exists.
		subnames.addElement("$rowindex");
		subvals.addElement(rowindex);
		
		if (third_index > 0) {
			String val = rowname.substring(third_index + 1);
			// lastIndexOf lets the filter field contain colons; only the text after the last colon
			// is the filter value.
			int fourth_index = val.lastIndexOf(":");
			if (fourth_index > 0) {
				String name = val.substring(0, fourth_index);
				subnames.addElement("$filterfield");
				subvals.addElement(name);
				val = val.substring(fourth_index+1);
				subnames.addElement("$filtervalue");
				subvals.addElement(val);
			} else {
				subnames.addElement("$filterfield");
				subvals.addElement(val);
			}
		}
	}
	
	private static void getRowNameSubsRv (String rowname, Vector subnames, Vector subvals) {
		if ((rowname == null) || (rowname.indexOf(":") < 0)) {
			subnames.addElement("$subject");
			subvals.addElement(rowname);

			subnames.addElement("$filterfield");
			subvals.addElement("");
			subnames.addElement("$filtervalue");
			subvals.addElement("");
			return;
		}
		int first_index = rowname.indexOf(":");
		String subject = rowname.substring(0, first_index);
		subnames.addElement("$subject");
		subvals.addElement(subject);
		
		String val = rowname.substring(first_index+1);
		// Here the first colon splits field from value, so "s:f:a:b" gives $filterfield f and
		// $filtervalue "a:b". A remainder starting with a colon (index 0) is taken whole as the
		// filter field.
		int second_index = val.indexOf(":");
		if (second_index > 0) {
			String name = val.substring(0, second_index);
			subnames.addElement("$filterfield");
			subvals.addElement(name);
			val = val.substring(second_index+1);
			subnames.addElement("$filtervalue");
			subvals.addElement(val);
		} else {
			subnames.addElement("$filterfield");
			subvals.addElement(val);
		}
	}
	
	private static void getRowNameSubsHawk (String rowname, Vector subnames, Vector subvals) {
		if ((rowname == null) || (rowname.indexOf(":") < 0)) {
			subnames.addElement("$agent");
			subvals.addElement(rowname);
			subnames.addElement("$ma");
			subvals.addElement("");
			return;
		}
		
		String agent, ma;
		int first_index = rowname.indexOf(":");
		agent = rowname.substring(0, first_index);
		// Everything after the first colon, further colons included, becomes $ma.
		ma = rowname.substring(first_index+1);
		
		subnames.addElement("$agent");
		subvals.addElement(agent);
		subnames.addElement("$ma");
		subvals.addElement(ma);
	}
	
	
	
	/**
	 * static methods making available the table of alert classes.
	 */
	
	private static final String[] alertClassNames = {
		"com.sl.gmsjalertds.obj_alert_discrete",	
		"com.sl.gmsjalertds.obj_alert_limits",	
		"com.sl.gmsjalertds.obj_alert_multi",	
		"com.sl.gmsjalertds.obj_alert_event"		
	};
	
	/**
	 * This returns the shared array itself, so callers must not modify it.
	 */
	public static final String[] getAlertClassNames () { return GmsRtViewDs.alertClassNames; }


	private static final String[] cacheClassNames = {
		"com.sl.gmsjcacheds.obj_cache_double",
		"com.sl.gmsjcacheds.obj_cache_table"
	};

	public static final String[] getCacheClassNames () { return GmsRtViewDs.cacheClassNames; }
	
	
	

	/**
	* getAttachDataDialogName() supports the Attach Data operation in the RTV Editor.
	* Returns the name of the dialog for the specified mode, or null if none.
	*/
   	public String getAttachDataDialogName (int mode) {
   		return null;
   	}
	
	
	/**
	 * getDefineCommandDialogName() supports the Define Command operation in the RTV Editor.
	 * Returns the name of the dialog for the specified mode, or null if none.
	 */
   	public String getDefineCommandDialogName (int mode) {
   		return null;
   	}
   	
	   	
   	/**
   	* returns the name of the class which, for this DS, manages the options tab.
   	* If returning null, then no option tab exists for this data source.
   	*/
   	public String getOptionTabClassName () {
   		return null;
   	}
   	
   	
   	/**
   	* returns the name of the option file associated with this data source, or null if
   	* there is none.
   	*/
   	public String getOptionFileName () { return null; }
   	
   	   	
	/**
	 * identifies whether this data source has any options to be saved.
	 */
	public boolean hasOptionsToSave() { return true; }
	
	
   	/**
   	 * returns the key by which this DS is identified.
   	 */
	public String getDsKey() { return null; }
	
   	
   	/**
   	 * returns the description by which this DS is known. 
   	 */
   	public String getDsDescription() { return ""; }
   	
   	
   	/**
   	 * returns a vector, populated by file-name strings of the files on which this DS object
   	 * relies.
   	 */
   	public abstract Vector<String> getDsFileNames();
   	
   	
   	/**
   	 * returns true if the dsString has a substitution by such name, using the AttrValue1
   	 * rules when the dsString is in that format.
   	 */
	boolean dsStringContainsSub (String dsString, String subname) {
		
		if ((dsString == null) || (subname == null))
			return false;
			
		if (GmsRtNode.hasAttrValue1Format(dsString))
			return GmsRtNode.attrValue1DsStringContainsSub (dsString, subname);
			
		/*
		 * simply do a textual search.  We need to seperate in tokens so as to make sure
		 * there are not facsimiles.
		 */
		if (dsString.indexOf(subname) < 0)
			return false;
			
		// Delimiters are returned as tokens, so a substitution matches only as a whole token:
		// "$id" is found in "x=$id;" but not in "x=$idx". '$' is not a delimiter, so it stays part
		// of the token.
		StringTokenizer st = new StringTokenizer (dsString, subDelims, true);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals(subname))
				return true;
		}
			
		return false;
	}
	
	
	/**
	 * converts the dsString to the dsString to be applied for the current version of this data source.
	 * Default returns the dsString unchanged.
	 */
	protected String fixDsStringForVersion (String dsString, String version) { return dsString; }
	
	
	/**
	 * returns true if the given panel is a global panel of the globals manager.
	 */
	public static boolean isGlobalPanel (GmsPanelType panel) {
		return panel instanceof GmsRtViewGlobalsManager.GlobalGmsPanel; 
	}
    
    
    /**
     * The isDataServer() and isDisplayServer() methods return true if the build of the
     * application manager is that of a data server or a display server respectively.
     */
    public static boolean isDataServer() {
    	// Only an exact build value matches; any other value makes both this and isDisplayServer()
    	// false.
    	return GmsRtViewAppManager.getBuild() == 11465904L;
    }
    public static boolean isDisplayServer() {
    	return GmsRtViewAppManager.getBuild() == 11531800L;
    }
    
    
    
    /**
     * method for notifying a DS of a standby mode change.
     */
    protected void standbyModeChanged (int oldMode, int newMode, boolean isEditMode) {}
    
    
	
	/**
	 * Static String methods for parsing command strings, where single-quoted strings
	 * may span several tokens and "/'" escapes a quote.
	 */
	
	public static StringTokenizer makeTokenizer (String str) {
		return new StringTokenizer (str, " \t");
	}
	
	public static String nextString (StringTokenizer st) {
		return nextString (st, false, true);
	}
	public static String nextString (StringTokenizer st, boolean compactOutputString) {
		return nextString (st, compactOutputString, true);
	}
	
	public static String nextString (StringTokenizer st, boolean compactOutputString, boolean cleanupQuotes) {
		String str = st.nextToken();
		String retstr;
		
		// manage front quote first.
		//
		if (! str.startsWith("\'"))
			retstr = cleanupQuotes ? removeEscapeOnQuotes(str) : str;
		else {
			// A lone "'" never takes the single-token branches and starts a multi-token string. A
			// final token ending in "/'" is treated as quoted at both ends: "'ab/'" gives "ab/"
			// with no escape removal.
			if (str.endsWith("/\'") && (! st.hasMoreTokens()))
				// assume single-token starting with a quote ...
				retstr = str.substring(1, str.length()-1);
			else if ((! str.endsWith("/\'")) && str.endsWith("\'") && !str.equals("\'")) {
				// same ...
				str = cleanupQuotes ? removeEscapeOnQuotes(str) : str;
				// Escapes are removed before the quotes are stripped, so "'it/'s'" gives "it's".
				retstr = str.substring(1, str.length()-1);
			}
			else {
				// handle case where the quoted string spans multiple tokens.  The tokens are
				// joined with a single space, unless compactOutputString is set.
				//
				StringBuffer sb = new StringBuffer();
				for (int i=1; i<str.length(); i++)  // i=1 to remove the 'front' quote!!!
					sb.append(str.charAt(i));
				while (st.hasMoreTokens()) {
					// The tokens "'a" and "b'" give "a b", or "ab" when compactOutputString is
					// set.
					if (! compactOutputString)
						sb.append(' ');
					str = st.nextToken();
					// A token ending in "/'" is an escaped quote and does not close the string
					// unless it is the last token. With no closing quote, all remaining tokens are
					// consumed.
					if ((! str.endsWith("/\'")) || (! st.hasMoreTokens()))  // either simply standalone-token, or last token of seq.
						if (str.endsWith("\'")) {
							for (int i=0; i<str.length()-1; i++)  // remove last char (\')
								sb.append(str.charAt(i));
							break;
						}
					sb.append(str);
				}
				retstr = sb.toString();
				retstr = cleanupQuotes ? removeEscapeOnQuotes(retstr) : retstr;
			}
		}
	
		return retstr;
	}
	
	
	/**
	 * method which replaces each escaped quote ("/'") with a plain quote
	 */
	public static String removeEscapeOnQuotes (String str) {
		int idx0 = str.indexOf("/\'");
		if (idx0 < 0)
			return str;
			
		try {
			StringBuilder sb = new StringBuilder(str.length() + 10);
			int last_pos = 0;
			
			while (idx0 > -1) {
				sb.append(str.substring(last_pos, idx0));
				sb.append("\'");
				// Each "/'" pair is replaced by one quote: "a/'b/'" becomes "a'b'".
				last_pos = idx0+2;
				idx0 = str.indexOf("/\'", last_pos);
			}
			sb.append(str.substring(last_pos));
			return sb.toString();
		} catch (Exception e) {
			   System.out.println("exception caught in GmsRtViewDs.removeEscapeOnQuotes(), string= <" + str + ">");
			   e.printStackTrace();
			   return str;
		}
	}
	
	
	public static String escapeSingleQuotes (String s) {
		int idx = s.indexOf("\'");
		while (idx > -1) {
			s = s.substring(0, idx) + "/" + s.substring(idx);
			// idx+2 moves past the inserted "/'" so each quote is escaped once: "it's" becomes
			// "it/'s". s must be non-null.
			idx = s.indexOf("\'", idx+2);
		}
		return s;
	}
    
    
    /**
     * determines whether login passthrough to the data source is active for the given
     * login name.  Default is false.
     */
    public boolean loginPassthroughActive (String loginUserName) { return false; }
    
	
	// encodes each character as a 5-digit number (char code + 1234)
	protected String ec (String str) {
		if (str == null) return null;
		
		DecimalFormat df = new DecimalFormat("00000");
	    FieldPosition fp = new FieldPosition(0);

		int baseLen = str.length() * 5;
		StringBuffer sb = new StringBuffer (baseLen);
		
		for (int i=0; i < str.length(); i++) {
			int c = (int) str.charAt(i);
			// 'A' (65) becomes 1299, written as "01299". The largest char value plus 1234 is
			// 66769, so every character takes exactly five digits and the output length is five
			// times the input length.
			c += 1234;
			df.format(c, sb, fp);
		}
		
		return sb.toString();
	}
	

	// reverses ec(); input that is not in the encoded form is returned unchanged
	protected String dc (String str) {
		// Null, empty and "-" all decode to null.
		if ((str == null) || str.equals("") || str.equals("-")) return null;
		
		StringBuffer sb = new StringBuffer();
		
		int max_len = str.length();
		
		// Input whose length is not a multiple of five is returned unchanged. If a chunk fails to
		// parse, the whole input is appended after any characters already decoded.
		if ((max_len % 5) == 0) {	
			for (int i=0; i<max_len; i+=5) {
				int c = 0;
				try {
					c = Integer.valueOf(str.substring(i, i+5));
				} catch (Exception e) {
					sb.append(str);
					break;
				}
				c -= 1234;
				sb.append((char) c);
			}
		} else
			sb.append(str);
			
		return sb.toString();
	}
	
	
	/**
	 * getStringPool() returns a new GmsStringPool object.
	 */
	public GmsStringPool getStringPool () { return new GmsStringPool(); }
    
	
	/**
	 * method for routing output message.  Default is to System.out
	 */
	private void outputMessage (String source, String msg) {
		System.out.println("GmsRtViewDs: " + source + " -- " + msg);
	}

	private void outputMessageContinuation (String msg) {
		System.out.println (msg);
	}
	
	private void errorMessage (String source, String msg) {
		System.err.println("... ERROR in GmsRtViewDs: " + source + " -- " + msg);
	}

    public void setCurrentLogCategory() {
        // Unlike initializeRTVLog(), this tolerates a missing application manager.
        if (appMgr != null)
            appMgr.setCurrentLogCat(this.getDsKey());
    }


} // end of GmsRtViewDs class
