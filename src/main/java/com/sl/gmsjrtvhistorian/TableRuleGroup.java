package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTimer;
import com.sl.gmsjrt.GmsTimerEvent;
import com.sl.gmsjrt.GmsTimerListener;
import com.sl.gmsjrtview.GmsRtViewAppManager;
import com.sl.gmsjrtview.obj_function;
import com.sl.gmsjsqlds.DatabaseUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Compaction and retention rules for one history table, with its column settings. A GmsTimer
 * drives the rules, and a daemon SmoothingThread does the startup pass.
 */
public class TableRuleGroup  implements GmsTimerListener {
	String tableName;				// table name for this rule
	DatabaseUtilities dbUtils;		// the shared DatabaseUtilities object
	Connection connection;		    // the compaction database connection

	GmsTabularData columnData;	    // current column data for getting meta data

	static int logLevel = 0;

	boolean dbUpdatesEnabled = (obj_history.skipCompactionDBUpdates)? false:true;

	private GmsTimer compactionTimer;		// activates compaction when started
	private Boolean smoothingInProgress = new Boolean(false);

	static boolean useChunkedDeletes = false;	   // use delete chunking
	static long deleteChunkMS = 86400000L;	// 1 day default chunk

	boolean connectionPrepared = false;

	boolean compactionEnabled = false;

	boolean rulesInvalid = false;			// set when the rules are invalid
	boolean multipleRuleTableNames = false;	// multiple (stripe) table mode

	// The rules in two forms:
	// 1) the rules keyed by compaction interval
	HashMap<String, CompactionRule>rulesByInterval;
	// 2) a sorted array of CompactionRules
	CompactionRule[] sortedRules;


	// validateColumnTypes name-type pairs
	HashMap<String, String> columnTypes = new HashMap<String, String>();
	private ArrayList<String> columnTypeOrder = new ArrayList<String>();


	// index based groupby info
	HashMap<String, Integer> groupByIndexPositions = new HashMap<String, Integer>();
	ArrayList<String> groupByIndexColumns = new ArrayList<String>();


	private ArrayList<String> columnNamesInfo = new ArrayList<String>();


	private CompactionRule longestRetentionRule = null;


	public final static int RULE_DISPLACE = 0;
	public final static int RULE_AGGREGATE = 1;
	// guards the compaction work: 0 when idle, 2 while working
	private Integer deleteState = new Integer(0);


	public final long SELECT_QUERY_TIME_LIMIT = 30 * 1000L; // 30 seconds	

	// upper limit for the retention processing delay
	public static long retentionMaxInMinutes = 30L;

	// how much smoothing lookback is done if tables exist when
	// compaction rules are set
	static long smoothingLookbackMS = 0L; // default is zero

	// When looking for work, rules that are due within this latency are
	// treated as ready to run.
	public static long dbLatencyInMS = 5000L; // default is 5 seconds

	private Calendar calendar;
	private Date scratchDate;

	private long periodMS;
	// 0 = time, 1 = day, 2 = week, 3 = month, 4 = quarter, 5 = year
	private int dateUnitCode;
	private boolean hasError;
	private int errorCode;
	private String functionName;
	private String dateFormatPattern;
	private SimpleDateFormat logDateFormat;

	private obj_history historyObject = null;

	boolean quoteNames = false;						// default is false
	String timestampColumnName = "time_stamp";	// default timestamp col name
	String[] indexColumnNames = null;			// index column names

	protected static GmsRtViewAppManager staticAppMgr = null;


	public static boolean showLogCat = false;                    // True if shown in LogCat
	public static String currentLogCatStr = "[advhistorian]"; // Current LogCat id for this class

	private final boolean useAvgAggregation =
		GmsRtViewAppManager.getInstance().customRtViewManagerClassName.endsWith("RtvApmRtViewManager");

	// default aggregation for numeric columns: "avg" for the RtvApm manager, otherwise "sum"
	private final String defaultAggregation = (useAvgAggregation)? "avg":"sum";

	
	private TableRuleGroup(){
		
		tableName = null;				        // table name for this rule
		dbUtils = null;	   		            // the shared DatabaseUtilities object
		connection = null;				        // the compaction database connection
		columnData = null;					    // current column data for getting meta data
		dbUpdatesEnabled = (obj_history.skipCompactionDBUpdates)? false:true;
		deleteState = new Integer(0);
		calendar = new GregorianCalendar();
		scratchDate = new Date(0L);
		periodMS = 0;
		dateUnitCode = 0;
		hasError = false;
		errorCode = 0;
		functionName = "";
		dateFormatPattern = "yyyy-MM-dd HH:mm:ss.SSS zzz";
		logDateFormat = new SimpleDateFormat(dateFormatPattern);

		
	}
	
	public TableRuleGroup(String aTableName,
			DatabaseUtilities theDbUtils,
			Connection theConnection, GmsRtViewAppManager theAppMgr){

		this(); // Do basic initialization of calendar, logdate format etc.


		tableName = aTableName;				        // table name for this rule
		dbUtils = theDbUtils;	 		            // the shared DatabaseUtilities object
		connection = theConnection;				    // the compaction database connection		

		// staticAppMgr is shared by every group. The last constructor given a manager sets it, and
		// logIt uses it when showLogCat is on.
		if (theAppMgr != null) {
			staticAppMgr = theAppMgr;
			showLogCat = theAppMgr.showLogCat;
		}
	}

	
	/**
	 * Cache table settings from the matching history object.
	 */
	public void setupCacheFields(GmsRtViewHistorianBody theBody) {
		if(tableName == null) return;

		// find the matching obj_history object and cache some details
		historyObject = theBody.cachePersister.getHistoryObjectByTableName(tableName);
		if (historyObject != null) {

			// save the quote names flag
			quoteNames = historyObject.quoteNames;

			// use the table's timestamp column name, if given
			String tableTimestampColumnName = historyObject.timestampColumnName;
			if ((tableTimestampColumnName != null) && (tableTimestampColumnName.length() > 0))
				timestampColumnName = tableTimestampColumnName;

			indexColumnNames = historyObject.indexColumnNames;

			if (logLevel > 0) logIt("... setupCacheFields for table: "
					+ tableName
					+ " quoteNamesFlag: " + quoteNames
					+ " tableTimestampColumnName: " + timestampColumnName);

			if (indexColumnNames != null && indexColumnNames.length > 0) {
				// build a semicolon separated list of the index column names
				StringBuffer indexNamesListBuf = new StringBuffer();
				for (String indexColumnName : indexColumnNames) {indexNamesListBuf.append(indexColumnName+";");}
				String indexNamesListStr = indexNamesListBuf.toString();
				if (logLevel > 0) logIt("... setupCacheFields for table: "
						+ tableName + " indexColNames: " + indexNamesListStr);

				addGroupByIndexInfo(indexNamesListStr);
			}
		}
	}

	/**
	 * Add an aggregation rule for this table.
	 * @param tableName the table name
	 * @param tableRetentionIntervalStr a rule string "<retentionperiod> <interval> [destTableName]"
	 * e.g. 5d 2h or 2h 2m
	 */
	void addAggregationRule(String tableName, String tableRetentionIntervalStr) {
		if (tableName == null) return;
		if (tableRetentionIntervalStr == null || tableRetentionIntervalStr.length() == 0)
			return;

		StringTokenizer argParser = new StringTokenizer(tableRetentionIntervalStr);
		if (!argParser.hasMoreTokens()) return;
		String retentionPeriod  = argParser.nextToken();
		if (!argParser.hasMoreTokens()) return;

		String compactionInterval  = argParser.nextToken();

		// optional rename of destination table
		String destTableRename = null;
		if (argParser.hasMoreTokens()) destTableRename = argParser.nextToken();

		boolean multipleTables = false;
		// A non-empty third token makes this rule write to its own table under that name.
		String baseTableName = tableName;
		if (destTableRename != null) {
			if (destTableRename.length() > 0) {
				multipleTables = true;
				baseTableName = destTableRename;
			}
		}

		CompactionRule aCompactionRule = new CompactionRule(
				RULE_AGGREGATE, this,
				multipleTables, baseTableName,
				retentionPeriod, compactionInterval);

		if (rulesByInterval == null) rulesByInterval = new HashMap<String, CompactionRule>();
		if (rulesByInterval == null) return;

		if (aCompactionRule.argumentError) {
			logIt("ERROR: Rule for table: " + baseTableName + " had an argument error. Rule ignored.");
			return;
		}

		if (logLevel > 0) logIt("... Aggregate Rule added for table: " + baseTableName
				+ " rule: " + aCompactionRule.toMinString());
		// check for duplicates
		CompactionRule previousRule = rulesByInterval.get(aCompactionRule.compactionIntervalKey);
		if (previousRule != null) {
			logIt("WARNING: tablename = " + tableName + " and compaction interval = "
					+ aCompactionRule.compactionIntervalKey
					+ ". An existing aggregation rule is being overridden.");
		}

		// A later rule with the same interval text replaces the earlier one. The key is the
		// trimmed text, so "5m" and "300s" are distinct keys.
		rulesByInterval.put(aCompactionRule.compactionIntervalKey, aCompactionRule);

		// incrementally check the rules
		checkRules(aCompactionRule);
	}

	/**
	 * Add a displacement compaction rule
	 * @param tableName
	 * @param tableRetentionIntervalStr an rule string format is like "5d 2h" or "2h 2m"
	 */
	void addDisplacementRule(String tableName, String tableRetentionIntervalStr) {
		if (tableName == null) return;
		if (tableRetentionIntervalStr == null || tableRetentionIntervalStr.length() == 0)
			return;

		StringTokenizer argParser = new StringTokenizer(tableRetentionIntervalStr);
		if (!argParser.hasMoreTokens()) return;
		String retentionPeriod  = argParser.nextToken();

		if (!argParser.hasMoreTokens()) return;
		String compactionInterval  = argParser.nextToken();

		CompactionRule aCompactionRule = new CompactionRule(
				RULE_DISPLACE, this,
				false, tableName,
				retentionPeriod, compactionInterval);

		if (rulesByInterval == null) rulesByInterval = new HashMap<String, CompactionRule>();
		if (rulesByInterval == null) return;

		if (aCompactionRule.argumentError) {
			logIt("ERROR: Rule for table: " + tableName + " had an argument error. Rule ignored.");
			return;
		}
		// check for duplicates
		CompactionRule previousRule = rulesByInterval.get(aCompactionRule.compactionIntervalKey);
		if (previousRule != null) {
			logIt("WARNING: tablename = " + tableName + " and compaction interval = "
					+ aCompactionRule.compactionIntervalKey
					+ ". An existing displacement rule is being overridden.");
		}
		rulesByInterval.put(aCompactionRule.compactionIntervalKey, aCompactionRule);

		// incrementally check the rules
		checkRules(aCompactionRule);
	}

	
	/**
	 * Add groupBy index info.
	 * @param theGroupByIndexColumnInfo a semicolon separated string of names (serialized list)
	 */
	void addGroupByIndexInfo(String theGroupByIndexColumnInfo) {

		if (theGroupByIndexColumnInfo == null || theGroupByIndexColumnInfo.length() == 0)
			return;

		// parse it
		String[] nameTypeArray =  theGroupByIndexColumnInfo.split(";");
		for (String colName: nameTypeArray) {
			if (colName.length() > 0) {	
				Integer existingInfo = groupByIndexPositions.get(colName);
				if (existingInfo == null) {
					groupByIndexColumns.add(colName); // add to end of list
					// get its position and store
					Integer position = Integer.valueOf(groupByIndexColumns.indexOf(colName));
					// The position is the column's place in groupByIndexColumns; a repeated name
					// keeps its first position.
					if (position.intValue() != -1) groupByIndexPositions.put(colName, position);
				} else {
					// replace previous info
					groupByIndexPositions.put(colName, existingInfo);
					groupByIndexColumns.set(existingInfo, colName);
					if (logLevel > 0) logIt("... GroupBy Index Column Names info replaced for table: "
							+ tableName
							+ " column " + colName
							+ " was already set at: index: " + existingInfo);
				}
			}
		}
		if (logLevel > 0) logIt("... GroupBy Index Column Names info added for table: "
				+ tableName
				+ " indexColumnsList: " + groupByIndexColumns.toString());
	}
	
	
	/**
	 * Add groupBy type info
	 * @param theGroupByTypesInfo a semicolon separated string of name;type pairs (serialized list)
	 */
	void addGroupByTypesInfo(String theGroupByTypesInfo) {

		if (theGroupByTypesInfo == null || theGroupByTypesInfo.length() == 0)
			return;

		// parse it
		String[] nameTypeArray =  theGroupByTypesInfo.split(";");
		// Entries are read as name;type pairs, e.g. "cpu;avg;mem;max". A trailing name with no
		// type, or an empty name or type, is ignored.
		for (int j=0; j< nameTypeArray.length;j++) {
			String colName = nameTypeArray[j].trim();
			String colType = "";
			if (j+1 < nameTypeArray.length) {
				colType = nameTypeArray[++j].trim();
			}
			if ((colName.length() > 0) && (colType.length() > 0)) {	
				String existingType = columnTypes.get(colName);
				if (existingType == null) {
					columnTypeOrder.add(colName); // add to end of list
					columnTypes.put(colName, colType);
				} else {
					// replace previous type
					columnTypes.put(colName, colType);
					int existingIndex = columnTypeOrder.indexOf(colName);
					if (existingIndex != -1)
						columnTypeOrder.set(existingIndex, colName);
					if (logLevel > 0) logIt("... GroupBy Types info replaced for table: "
							+ tableName
							+ " column " + colName
							+ " was already set at: index: " + existingIndex);
				}
			}
		}
		if (logLevel > 0) logIt("... GroupBy Types info added for table: " + tableName
				+ ": " + columnTypes.toString());
	}

	
	/**
	 * Add saved column Names Info (printable column names) from the cache to make it easy to
	 * convert names back to their print names when coming from the database
	 * @param tName the table name
	 * @param theColumnNamesInfo the serialized info semicolon separated
	 */
	public void addColumnNamesInfo(String tName, String theColumnNamesInfo) {
		if (theColumnNamesInfo == null || theColumnNamesInfo.length() == 0) return;
		if (logLevel > 0) logIt("... Column Names Info added for table: " + tName
				+ " " + theColumnNamesInfo);
		// add the column names to the arraylist
		String[] colNameArray =  theColumnNamesInfo.split(";");
		// Empty entries from doubled or trailing ';' are dropped. Names are appended, so a second
		// call can list the same name twice.
		for (String columnNameStr: colNameArray) {
			if ((columnNameStr != null) && (columnNameStr.length() > 0)) {
				columnNamesInfo.add(columnNameStr);
			}
		}
	}


	/**
	 * Add a rule from the "*" rules, if there is not a rule interval match
	 * with the current set of rules.
	 * @param starRules the rule group for the * entry in table-rules
	 */
	public void addStarRules(TableRuleGroup starRules) {
		if (starRules == null) return;
		HashMap<String, CompactionRule> starRulesHash = starRules.rulesByInterval;
		if (starRulesHash == null) return;
		Collection<CompactionRule> starRulesCollection = starRulesHash.values();
		if (starRulesCollection == null) return;

		if (rulesByInterval == null) rulesByInterval = new HashMap<String, CompactionRule>();
		for (CompactionRule incomingStarRule : starRulesCollection) {
			// Table-specific rules take precedence for each interval key. Star rules fill only the
			// intervals this table lacks and are copied with this table's name and multipleTables
			// false.
			CompactionRule existingRule = rulesByInterval.get(incomingStarRule.compactionIntervalKey);
			if (existingRule == null) {
				// need to replicate the *-rule
				CompactionRule specialTableRule = new CompactionRule(
						incomingStarRule, tableName);					
				// add the special name rule
				if (rulesByInterval == null) rulesByInterval = new HashMap<String, CompactionRule>();
				rulesByInterval.put(specialTableRule.compactionIntervalKey, specialTableRule);
			}
		}
	}

	
	public void addStarColumnTypes(TableRuleGroup starColumnTypes) {
		if (starColumnTypes == null) return;
		HashMap<String, String> starColumnTypesHash = starColumnTypes.columnTypes;
		if (starColumnTypesHash == null) return;
		Set<Map.Entry<String, String>> starColumnTypesSet = starColumnTypesHash.entrySet();
		if (starColumnTypesSet == null) return;

		for (Map.Entry<String, String> starEntry : starColumnTypesSet) {
			String starColumnName = starEntry.getKey();
			// does this name exist in "real" columnsTypes?
			String existingColumnName = columnTypes.get(starColumnName);
			// Table-specific types take precedence. Star types are added to columnTypes only, not
			// to columnTypeOrder.
			if (existingColumnName == null) {
				// use this * column type
				columnTypes.put(starColumnName, starEntry.getValue());
			}
			// continue to the next * entry
		}
	}

	/**
	 * Check rules and record any invalid combinations by setting rulesInvalid = true
	 * @param newRule
	 */
	public void checkRules(CompactionRule newRule) {
		// Once invalid, the group stays invalid, and later additions are not checked.
		if (rulesInvalid) return;

		Set<Map.Entry<String, CompactionRule>> rulesSet = rulesByInterval.entrySet();
		if (rulesSet == null) return;

		boolean isAggregation = false;
		boolean isDisplacement = false;
		int specialNameCount = 0;
		int specialNamesCount = 0;

		// A special table name on a raw rule only produces a warning.
		if ((newRule.multipleTables) && (!newRule.isCompactionRule())) {
			logIt("Compaction Rules: A special table name was given for : " + tableName + " " +
					newRule.retentionPeriodText + " " + newRule.compactionIntervalText + " This is a non compaction (raw) rule. The special name will be ignored.");
		}

		for (Map.Entry<String, CompactionRule> calcInfoPair : rulesSet) {
			String compactionIntervalKey = calcInfoPair.getKey();
			CompactionRule testRule = rulesByInterval.get(compactionIntervalKey);
			// check for aggregation plus displacement combination
			if (testRule.ruleType == RULE_AGGREGATE) {
				// specialNamesCount counts aggregate compaction rules and specialNameCount counts
				// those with a special name. Once any has a name, a mismatch makes the group
				// invalid.
				if (testRule.isCompactionRule()) specialNamesCount++;
				if (testRule.multipleTables && testRule.isCompactionRule()) {
					specialNameCount++;
				}
				isAggregation = true;
			}

			if ((testRule.ruleType == RULE_DISPLACE) && (!isDisplacement))
				isDisplacement = true;

			if (isAggregation && isDisplacement) {
				logIt("ERROR: Compaction Rules for table: "
						+ tableName
						+ ": Simultaneous Aggregate and Displace Rules are not permitted.");
				String badRule = "displace";
				if (testRule.ruleType == RULE_AGGREGATE) badRule = "aggregate";
				logIt("Compaction Rules: The problem was seen at rule: "
						+ badRule + " "
						+ tableName + " "
						+ newRule.retentionPeriodText + " "
						+ newRule.compactionIntervalText);

				rulesInvalid = true;
				return;
			}
			if (specialNameCount > 0) {
				if (specialNameCount != specialNamesCount) {
					logIt("ERROR: Compaction Rules for table: "
							+ tableName
							+ ": If one Aggregate Rule uses a special table name, then all rules must use special table names.");
					rulesInvalid = true;
					return;
				}

				// multipleRuleTableNames reflects the counts at the last rule examined.
				multipleRuleTableNames = true;
			} else {
				multipleRuleTableNames = false;
			}
		}
	}

	/**
	 * Add the defined rules to the sortedRules array
	 */
	public void sortRules() {

		Set<Map.Entry<String, CompactionRule>> rulesSet = rulesByInterval.entrySet();
		if (rulesSet == null) return;

		sortedRules = new CompactionRule[rulesSet.size()];
		int i =0;
		for (Map.Entry<String, CompactionRule> calcInfoPair : rulesSet) {
			String compactionIntervalKey = calcInfoPair.getKey();
			CompactionRule testRule = rulesByInterval.get(compactionIntervalKey);
			sortedRules[i++] = testRule;
		}

		// Uses CompactionRule.compareTo, so the shortest interval comes first.
		Arrays.sort(sortedRules);
	}

	
	/**
	 * Dump the rules to the log.
	 */
	public void printRules() {
		long retentionTotalInSeconds = 0;
		for(CompactionRule aCompactionRule : sortedRules) {
			logIt(aCompactionRule.toString());
			// The sum is meaningful only for a single table, where the stripes add up.
			retentionTotalInSeconds += aCompactionRule.retentionSeconds;
		}

		if (multipleRuleTableNames) {
			logIt("... Compaction is using special table names for each rule. The Data retention period is managed separately for each table.");
			for(CompactionRule aCompactionRule : sortedRules) {
				String delayText = aCompactionRule.getRetentionDelayString();
				logIt("...... " + aCompactionRule.toMinString() + " the" + delayText);
			}
		} else {
			logIt("... Compaction - total retention period before older data will be purged is: "
					+ retentionTotalInSeconds + " seconds.");
		}
	}

	
	/**
	 * Share prior and next compaction rule info among the rules.
	 */
	public void setNextPriorRuleReferences() {
		CompactionRule priorRule = null;
		// The links follow sortedRules order, so sortRules must run first. The prior rule is the
		// next shorter interval and the next rule the next longer one.
		for(CompactionRule aCompactionRule : sortedRules) {
			aCompactionRule.setPriorRule(priorRule);
			priorRule = aCompactionRule;
		}
		// do in reverse order
		CompactionRule nextRule = null;
		int sortLength = sortedRules.length;

		for(int i=sortLength-1; i>=0; i--) {
			CompactionRule aCompactionRule = sortedRules[i];
			aCompactionRule.setNextRule(nextRule);
			nextRule = aCompactionRule;
		}
	}


	public void setupMultipleRules() {
		// are there any multiple rules? If so, then all rules use multiple tables
		boolean hasMultipleRules = false;
		// If any rule names its own table, all rules are switched to multiple-table mode.
		for(CompactionRule aCompactionRule : sortedRules) {
			if (aCompactionRule.multipleTables) hasMultipleRules = true;
		}

		for(CompactionRule aCompactionRule : sortedRules) {
			aCompactionRule.multipleTables = hasMultipleRules;
		}
	}

	/**
	 * Set the retention stripe size of each rule. With multiple rule tables each
	 * rule keeps its full retention period, otherwise each rule keeps the part of
	 * its retention period not already covered by the prior rules.
	 */
	public void setStripeSize() {
		long retentionTotalInSeconds = 0;

		for(CompactionRule aCompactionRule : sortedRules) {
			CompactionRule priorRule = aCompactionRule.getPriorRule();
			if (priorRule == null) {
				aCompactionRule.retentionSeconds = aCompactionRule.getRetentionPeriodInSeconds();
				retentionTotalInSeconds = aCompactionRule.retentionSeconds;
			} else {
				long retentionPeriodInSeconds = aCompactionRule.getRetentionPeriodInSeconds();
				if (multipleRuleTableNames) {
					aCompactionRule.retentionSeconds = retentionPeriodInSeconds;
				} else {
					// In single-table mode each rule keeps only the part of its retention beyond
					// what earlier rules already hold. For example, rules of 1d then 7d give
					// stripes of 1d and 6d, a 7d total. A later retention shorter than the running
					// total (3d after 7d) would go negative, so the full 3d is used instead.
					long stripeSizeInSeconds = retentionPeriodInSeconds - retentionTotalInSeconds;
					if (stripeSizeInSeconds < 0) {
						stripeSizeInSeconds = retentionPeriodInSeconds; // use the whole thing
						logIt("WARNING: tablename = " + tableName
								+ " the retention interval for rule "
								+ aCompactionRule.toMinString()
								+ " is too short to absorb the previous retention lengths."
								+ " Full retention interval length was used.");
					}
					retentionTotalInSeconds += stripeSizeInSeconds;
					aCompactionRule.retentionSeconds = stripeSizeInSeconds;
				}
			}
			// retentionMS is derived here for every rule and replaces the value set during
			// parsing.
			aCompactionRule.retentionMS = ((long)aCompactionRule.retentionSeconds) * 1000L;
		}
	}


	public boolean hasWorkingCompactionRules() {
		if (rulesByInterval == null) return false;
		if (sortedRules == null) return false;

		if ((!compactionEnabled) || (sortedRules.length <= 0) ||  rulesInvalid)  return false;
		else return true;
	}


	/**
	 * Start the compaction timer if needed and let the rules look for work.
	 */
	public void doCompactionCheck() {

		if (sortedRules == null) return;

		// see if we are allowed to do any work
		if ((!compactionEnabled) || (sortedRules.length <= 0) || rulesInvalid ) {
			return;
		}

		// The timer is created only after smoothing has finished; until then each check just logs
		// and waits.
		if ((compactionTimer == null) && (!smoothingInProgress)) {
			// The timer period is connectionErrorLimit seconds; at zero or below no timer is
			// created.
			int propFreq = obj_history.connectionErrorLimit*1000;

			if (propFreq > 0) {
				compactionTimer = new GmsTimer(propFreq, this);
				compactionTimer.setName("CompactionThread: " + tableName);
				compactionTimer.startTimer();
			}

			if (logLevel > 0) {
				long intermediateTime = System.currentTimeMillis();
				Timestamp id = new Timestamp(intermediateTime);
				String idTimeStampStr = id.toString();
				logIt(idTimeStampStr.substring(11, 19) + "... Compaction: timer created for " + tableName);
			}

		} else if (smoothingInProgress) {
			if (logLevel > 0) {
				long intermediateTime = System.currentTimeMillis();
				Timestamp id = new Timestamp(intermediateTime);
				String idTimeStampStr = id.toString();
				logIt(idTimeStampStr.substring(11, 19) + "... Compaction: waiting for smoothing to complete for " + tableName);
			}
		}

		// look for work up to 1 second from now
        for(CompactionRule aCompactionRule : sortedRules) {
        	aCompactionRule.lookForWork(System.currentTimeMillis() + 1000L);
        }
	}


	/**
	 * The compaction timer has asked for some work.
	 * @param evt the GmsTimerEvent.
	 */
	@Override
	public void gmsTimerFired(GmsTimerEvent evt) {

		// are we allowed to write to the database?
		if (!obj_history.writeDataFlag) {
			// Cleared so autocommit is set again on the first tick after writes resume.
			connectionPrepared = false;
			return;
		}

		synchronized(deleteState) {

			// set the dbconn used by rules if necessary
			if (logLevel>0) {
				if (obj_history.compactionConnection == null) {
					logIt("ERROR Compaction: database is not connected for " + tableName);
					return;
				}

				if (obj_history.compactionConnection != connection) {
					logIt("... Compaction: database will be reconnected for " + tableName);
				}
			}

			// Re-prepared whenever obj_history provides a new connection; every rule gets the new
			// connection too.
			if ((!connectionPrepared) || (obj_history.compactionConnection != connection)) {
				connection = obj_history.compactionConnection;
				if (connection != null) {
					// pass to the rules
					for(CompactionRule aCompactionRule : sortedRules) {
						aCompactionRule.connection = obj_history.compactionConnection;
					}

					// set autocommit mode to false. must do commit/rollback
					try {
						connection.setAutoCommit(false);
						if (logLevel>1) {
							long intermediateTime = System.currentTimeMillis();
							Timestamp id = new Timestamp(intermediateTime);
							String idTimeStampStr = id.toString();
							logIt(idTimeStampStr.substring(11, 19) + "... Compaction: database auto commit for "
									+ tableName + " has been set to false.");
							logIt("");
						}
					} catch (SQLException e) {
						logIt("ERROR: compaction database connection for " + tableName + " could not be set to auto commit.");
						logIt(e.getMessage());
					}

					// Set even when setAutoCommit failed, so the attempt is not repeated until the
					// connection changes.
					connectionPrepared = true;
				}
			}

			if (logLevel>0) {
				long intermediateTime = System.currentTimeMillis();
				Timestamp id = new Timestamp(intermediateTime);
				String idTimeStampStr = id.toString();
				logIt(idTimeStampStr.substring(11, 19) + "... Compaction: working for " + tableName);
			}

			// deleteState keeps passes from overlapping: work starts only from 0 and returns to 0
			// afterwards.
			if (compactionEnabled && (sortedRules.length > 0) && !rulesInvalid && obj_history.writeDataFlag
					&& (deleteState.intValue() == 0)) {
				// mark as working and only do one rule table at a time.
				deleteState = 2;

				long jobRuntime = System.currentTimeMillis();

				boolean hadSuccess = false;
		        // Rules run shortest interval first, all with the same job time. A failure stops
		        // the later rules and skips retention for this tick.
		        for(CompactionRule aCompactionRule : sortedRules) {
		        	hadSuccess = aCompactionRule.doWork(jobRuntime);
		        	// break out on failure
					if (!hadSuccess) break;
		        }

				// all work was completed, now do the retention work
				if (hadSuccess) {
					doDeletesForTooOld(jobRuntime);
					if (logLevel>1) {
						long intermediateTime = System.currentTimeMillis();
						Timestamp id = new Timestamp(intermediateTime);
						String idTimeStampStr = id.toString();
						logIt(idTimeStampStr.substring(11, 19) + "... Retention: completed for " + tableName);
					}
				}
				deleteState = 0;
			}
		}
	}


	private void doDeletesForTooOld(long jobRuntime) {
		if (logLevel>0) {
			long intermediateTime = System.currentTimeMillis();
			Timestamp id = new Timestamp(intermediateTime);
			String idTimeStampStr = id.toString();
			logIt(idTimeStampStr.substring(11, 19) + "... Retention: working for " + tableName);
		}

		// displacement rules drop their aged-out tables
		int sortedRulesRuleType = sortedRules[0].ruleType;
		// The first sorted rule's type stands for the whole group, because checkRules rejects any
		// mix of aggregate and displace rules.
		if (sortedRulesRuleType == RULE_DISPLACE) {
	        for(CompactionRule aCompactionRule : sortedRules) {
	        	// Stops at the first rule whose drops fail.
	        	if (aCompactionRule.doDropOlderTables(jobRuntime)) continue;
	        	else return;
	        }
			return;
		} else if (multipleRuleTableNames) {
			for (CompactionRule aCompactionRule : sortedRules) {
	        	if (aCompactionRule.doDeletionForTooOld(jobRuntime)) continue;
	        	else return;
	        }
			return;
		}

		// In a single table, one delete by the rule with the longest retention covers all stripes.
		if (longestRetentionRule != null) longestRetentionRule.doDeletionForTooOld(jobRuntime);
	}



	/**
	 * Find the rule with the longest retention period and set the search
	 * retention of the rules.
	 */
	public void findLongestRetentionRule() {

		long jobRuntime = System.currentTimeMillis();
		long oldestDate = jobRuntime;

		CompactionRule longestRule = null;

        for(CompactionRule aCompactionRule : sortedRules) {
        	// Strict less-than keeps the first of several equal retentions, and a rule with zero
        	// retention is never chosen.
        	long olderThanCutOff = jobRuntime - (aCompactionRule.retentionSeconds*1000L);
        	if (olderThanCutOff < oldestDate) {
        		oldestDate = olderThanCutOff;
        		longestRule = aCompactionRule;
        	}
        }
        longestRetentionRule = longestRule;

		// with multiple rule tables each rule uses its own retention
		if (multipleRuleTableNames) {
	        for(CompactionRule testRule : sortedRules) {
	        	testRule.searchRetentionMS = testRule.retentionSeconds*1000L;
	        }
		} else if (longestRetentionRule != null) {
			long rangeInSeconds = longestRetentionRule.retentionSeconds;
			// In single-table mode only the longest rule gets searchRetentionMS; that rule is the
			// one doDeletesForTooOld calls.
			longestRetentionRule.searchRetentionMS = rangeInSeconds*1000L;
		}
	}

	/**
	 * Log the text to LogCat or stdout.
	 * @param msgStr the message
	 */
	public static void logIt(String msgStr) {
		if (showLogCat) {
			staticAppMgr.printlnWithPrefix(currentLogCatStr, msgStr);
		} else {
			System.out.println(msgStr);
		}
	}

	protected void initializeRTVLog() {
		if (showLogCat) showLogCat = true;
	}


	/**
	 * Inner class to hold compaction rules.
	 */
	class CompactionRule implements Comparable {

		int ruleType;
		private TableRuleGroup sourceGroup;
		private DatabaseUtilities dbUtils;
		Connection connection;		// the shared database connection

		boolean multipleTables; // When true, each rule writes to its own table
		private String tableName;
		String baseTableName;	// the base table name
		boolean tableCreated;

		private CompactionRule priorRule;
		private CompactionRule nextRule;

		String retentionPeriodText;
		private int retentionCount;
		private char retentionUnit;
		long retentionSeconds;				// computed from retentionPeriodText
		long retentionMS;
		long searchRetentionMS;

		String compactionIntervalText;
		private int compactionCount;

		private long compactionSeconds;		// computed from compactionIntervalText
		private long compactionMS;

		private char compactionUnit;

		private long delaySeconds;
		private long delayMS;

		private Date nextRunDate;	// use for all rule types

		private long processedDeleteTime;	// retention - delete records before this time
		private long retentionProcessingDelayMS;	// retention delete delay

		private String retentionDelayText = null;

		private Date periodStartDate;	// period start
		private Date compactedUpToDate;		// period stop
		private Date rangeStartDate;		// start of the next compaction range
		private Date processedUpToDate;	    // use for all rule types

		private long elapsedNeededMS;		// for compaction rules

		private boolean hasRun;
		private boolean readyToRun;

		boolean argumentError;

		String compactionIntervalKey;


		private ArrayList<TableByDate> displacedTables;
		private TableRuleGroup outerGroup;

		private class TableByDate {
			public String tableName;	// when displaced
			public Date endDate;	 	// the date after which the table is dropped

			public TableByDate(String aName, Date startDate, Date endDate) {
				tableName = aName;
				this.endDate = endDate;
			}
		}
		
		/**
		 * Empty constructor, inner class CompactionRule.
		 */
		private CompactionRule(){
			outerGroup = TableRuleGroup.this;

			multipleTables = false;
			tableCreated = false;
			retentionCount = 0;
			retentionUnit = ' ';
			retentionSeconds = 0;
			retentionMS = 0;
			searchRetentionMS = 0;

			compactionCount = 0;
			compactionSeconds = 0;
			compactionMS = 0;
			compactionUnit = ' ';
			delaySeconds = 0;
			delayMS = 0;

			retentionProcessingDelayMS = 30 * 1000L; // default is 30 seconds

			retentionDelayText = null;
			elapsedNeededMS = 0L;

			hasRun = false;
			readyToRun = false;

			argumentError = false; // if an error occurs while parsing

			displacedTables = new ArrayList<TableByDate>();
			// All progress markers start at obj_history.createdDate, which is the reference point
			// for first-run timing.
			rangeStartDate = obj_history.createdDate;
			processedUpToDate = obj_history.createdDate; 
			processedDeleteTime = obj_history.createdDate.getTime();
			periodStartDate = obj_history.createdDate;
			compactedUpToDate = obj_history.createdDate;
		}

		/**
		 * Create a copy of a "*" rule for the given table
		 * @param aRule the original * rule
		 * @param aTableName the mapped tableName with the same rule content
		 */
		public CompactionRule(CompactionRule aRule, String aTableName) {
			this();


			ruleType = aRule.ruleType;
			sourceGroup = aRule.sourceGroup;

			// A star-rule copy always writes to this table, never to a special name.
			multipleTables = false;
			tableName = aTableName;
			baseTableName = tableName;

			retentionPeriodText = aRule.retentionPeriodText;
			compactionIntervalText = aRule.compactionIntervalText;

			compactionIntervalKey = aRule.compactionIntervalKey;

			parseFrequencyAndPeriod();
		}


		/**
		 * Create a new CompactionRule. Parse out the units and durations.
		 * @param tRuleType RULE_DISPLACE or RULE_AGGREGATE
		 * @param aGroup the rule group
		 * @param aMultipleTables true if the rule writes to its own table
		 * @param aTableName the table for this compaction rule
		 * @param retentionText the text "<duration><units>"
		 * @param compactionText the text "<duration><units>"
		 */
		public CompactionRule(int tRuleType, TableRuleGroup aGroup, boolean aMultipleTables, String aTableName,
				String retentionText, String compactionText){
			this(); // initialize the fields
			ruleType = tRuleType;
			sourceGroup = aGroup;
			multipleTables = aMultipleTables;
			tableName = aTableName;
			baseTableName = tableName; // may be replaced later
			retentionPeriodText = retentionText;
			compactionIntervalText = compactionText;

			compactionIntervalKey = compactionText.trim();

			parseFrequencyAndPeriod();

			// A count of 0 (a raw "-" rule or a zero interval) uses the group's own table name.
			if (compactionCount == 0) {
				// set the tableName to be the group's table
				tableName = aGroup.tableName;
			}
		}

		/**
		 * Drop displaced tables that have aged out and remove them from the list.
		 * @param jobStartTimeMS: tables 'older' than this will be dropped.
		 * @return false if a drop failed.
		 */
		public boolean doDropOlderTables(long jobStartTimeMS) {

			boolean worked = true;

			ArrayList<TableByDate> listToRemove = new ArrayList<TableByDate>();
			for (TableByDate aTableInfo : displacedTables) {
				if (aTableInfo == null) continue;
				if (aTableInfo.endDate == null) continue;

				long endTimeMSForTable = aTableInfo.endDate.getTime();
				if (endTimeMSForTable < jobStartTimeMS) {
					// drop the table and remove from the list
					worked = dropTable(connection, aTableInfo.tableName);
					// Stops at the first failed drop. Tables already dropped are still removed
					// from the list below; the rest stay for the next pass.
					if (worked) listToRemove.add(aTableInfo);
					else break; // something failed
				}
			}

			// remove the dropped tables from the list
			for (TableByDate aTableInfo : listToRemove) displacedTables.remove(aTableInfo);

			return worked;
		}

		/**
		 * Set the prior rule
		 * @param priorRule
		 */
		public void setPriorRule(CompactionRule priorRule) {
			this.priorRule = priorRule;		
		}

		/**
		 * Get the prior rule.
		 * @return the prior rule or null if this is the first rule.
		 */
		public CompactionRule getPriorRule() {
			return priorRule;
		}

		/**
		 * Set the next rule.
		 * @param nextRule
		 */
		public void setNextRule(CompactionRule nextRule) {
			this.nextRule = nextRule;		
		}

		/**
		 * @return true if this is not a non-compaction (raw) rule
		 */
		public boolean isCompactionRule() {
			// Only the '-' unit marks a raw rule; any other unit, even a blank one, counts as
			// compaction.
			if ('-' != compactionUnit) return true;
			return false;
		}

		/**
		 * Mark this rule ready to run if its next run time is due.
		 * @param checkTime the time to check against
		 */
		public void lookForWork(long checkTime) {
			// A rule already marked ready stays marked until doWork clears it.
			if (readyToRun) {
				return;
			}

			// see if this rule should run now
			long runItMS = 0;
			// Before the first run the time is computed and cached in nextRunDate. Afterwards only
			// the value stored by the last run is used.
			if (hasRun)  runItMS = nextRunDate.getTime();
			else {
				runItMS = getNextRunTime(checkTime);
				nextRunDate = new Date(runItMS);
			}
			if (runItMS <= 0) {
				return; // can't do anything
			}

			// A rule due within dbLatencyInMS of checkTime counts as ready. With the 1 s lookahead
			// from doCompactionCheck and the 5 s default, anything due in the next 6 s qualifies.
			if ((checkTime + dbLatencyInMS) < runItMS) return; // this would run in the future

			readyToRun = true;
		}

		
		/**
		 * Look for work for this rule and do it, if necessary.
		 * @param jobStartTimeMS the time of this job
		 * @return true if the task completed, false if it failed.
		 */
		public boolean doWork(long jobStartTimeMS) {
			
			boolean worked = true;
			Date rangeStart = new Date(jobStartTimeMS);
			Date rangeEnd = new Date(jobStartTimeMS);


			// A first run is held back while the prior compaction rule has no compactedUpToDate.
			// readyToRun is cleared, and the rule waits for a later timer tick.
			if ((readyToRun) && (!hasRun) && (priorRule != null) && (priorRule.isCompactionRule())
					&& (priorRule.compactedUpToDate == null)) {
				readyToRun = false;
			}

			if (readyToRun) {
				if (hasRun) {
					// Next range: compaction rules continue from rangeStartDate for one interval.
					// Raw rules end one delay step after compactedUpToDate and reach back one
					// retention period. Displacement rules multiply the delay by the count, e.g.
					// 5m gives 60 s * 5 = 300 s.
					long incrementTimeMS = delayMS;
					if (ruleType == RULE_DISPLACE) incrementTimeMS = delayMS*compactionCount;
					if (isCompactionRule()) {
						rangeStart = rangeStartDate;
						long rangeEndLong = rangeStart.getTime() + compactionMS;
						rangeEnd = new Date(rangeEndLong);
					} else {
						long rangeEndLong = compactedUpToDate.getTime() + incrementTimeMS;
						rangeEnd = new Date(rangeEndLong);
						rangeStart = new Date(rangeEndLong - retentionMS);
					}
				} else {
					// a compaction rule or displacement rule that hasn't yet run
					long compIntervalUsed = compactionMS;
					if (!isCompactionRule()) compIntervalUsed = retentionMS;

					// A first run of a later rule covers one interval (or one retention, for raw
					// rules) after createdDate. The first rule ends at its scheduled nextRunDate.
					if (priorRule != null) {
						long rangeEndLong = obj_history.createdDate.getTime() + compIntervalUsed;
						rangeEnd = new Date(rangeEndLong);
					} else {
						rangeEnd = nextRunDate;
					}
					rangeStart = new Date(rangeEnd.getTime() - compIntervalUsed);
				}

				worked = runRule(true, rangeStart, rangeEnd, jobStartTimeMS);
			} else {
				// waiting for its time to run
				if (logLevel ==2) {
					String ruleDesc = "Compaction Rule for "
						+ baseTableName
						+" " + this.toMinString();
					logIt("... " + ruleDesc + " will run after " + outerGroup.logDateFormatter(nextRunDate) + ".");
				}
			}

			// Cleared on every path, so lookForWork must mark the rule again before it can run.
			readyToRun = false;
			return worked;
		}

		
		private Date getOldestDataDate(String aTableName, Date defaultDate) {
			boolean verbose = (logLevel >1);
			return dbUtils.getOldestDateInTable(connection, aTableName, outerGroup.quoteNames,
					outerGroup.timestampColumnName, verbose, defaultDate);
		}


		private boolean checkForMultipleMakingStripeTooNarrow() {
			boolean narrowStripe = false;
			if (priorRule != null) {
				long priorUpToMS = priorRule.processedUpToDate.getTime();
				long priorCompactionStartMS = priorRule.rangeStartDate.getTime();
				long priorCompactionIntervalMS = priorRule.compactionMS;
				// Narrow when the gap between the prior rule's range start and its processed-up-to
				// point, less one prior interval, is within the prior retention. For example, a 3h
				// gap, a 1h interval and 2h retention give 3 - 1 = 2 h, which counts as narrow.
				if ((priorCompactionStartMS - priorUpToMS) - priorCompactionIntervalMS <= priorRule.retentionMS)
					narrowStripe = true;
			}
			return narrowStripe;
		}


		/**
		 * Compact or displace the table for one period for this rule
		 * @param verbose -- not used
		 * @return false if the compaction or displacement failed
		 */
		private boolean runRule(boolean verbose, Date desiredStart, Date desiredEnd, long jobStartTimeMS) {

			boolean worked = true;

			// get time rounded down to the previous period
			long reqComprationStartMS = floorDateToSamplePeriod(desiredStart.getTime());
			long reqCompactionStopMS = floorDateToSamplePeriod(desiredEnd.getTime());

			// check against the data available from the prior rule. If the prior rule is
			// not far enough, then we have to skip this rule.
			if (isCompactionRule()) {
				// Available source data. For a later rule it runs from the prior rule's
				// processedUpToDate to the prior rule's rangeStartDate; for the first rule it runs
				// up to this job's start.
				long priorCompactionEndMS = rangeStartDate.getTime();
				long priorCompactionStartMS = priorCompactionEndMS;
				if (priorRule != null) {
					priorCompactionEndMS = priorRule.rangeStartDate.getTime();
					priorCompactionStartMS = priorRule.processedUpToDate.getTime();
				} else {
					priorCompactionEndMS = jobStartTimeMS;
					priorCompactionStartMS = processedUpToDate.getTime();
				}

				long priorCompactionEndFloorMS = floorDateToSamplePeriod(priorCompactionEndMS);
				long priorCompactionStartFloorMS = floorDateToSamplePeriod(priorCompactionStartMS);

				if (logLevel == 2) {
					logIt("... Compaction Rule "
							+ baseTableName
							+ " " + this.toMinString()
							+ " has data available (for compaction) from: "
							+ outerGroup.logDateFormatter(new Date(priorCompactionStartFloorMS))
							+ " to: "
							+ outerGroup.logDateFormatter(new Date(priorCompactionEndFloorMS))
							+ " and needs it up to: "
							+ outerGroup.logDateFormatter(new Date(reqCompactionStopMS))
							);
				}


				if (reqComprationStartMS > priorCompactionEndFloorMS) {
					// skip this compaction -- no data available yet
					if (logLevel == 2) {
						logIt("... Compaction Rule "
							+ baseTableName
							+ " " + this.toMinString()
							+ " needs data from: "
							+ new Date(reqComprationStartMS)
							+ " and only has data available up to: "
							+ outerGroup.logDateFormatter(new Date(priorCompactionEndFloorMS))
							+ " so no compaction is needed yet."
							);
					}
					worked = true;
					return worked;
				}

				if (priorCompactionEndFloorMS < reqCompactionStopMS) {
					// delay the rule, the prior rule has not compacted far enough
					if (logLevel == 2) {
						String priorCompactRule = "(prior rule)";
						if (priorRule != null) priorCompactRule = priorRule.toMinString();

						long compactionsNeeded = 0;
						long priorSecondsRemaining = 0;
						long secondsPerPriorCompaction = 0;
						if (nextRule != null) {
							secondsPerPriorCompaction = nextRule.compactionSeconds;
						}

						String compactionRunOrRuns = " run.";

						// The millisecond gap is turned into seconds and divided by the next
						// rule's interval. The estimate is only used in the log text.
						priorSecondsRemaining = reqCompactionStopMS - priorCompactionEndFloorMS;
						priorSecondsRemaining /= 1000;
						if (secondsPerPriorCompaction > 0)
							compactionsNeeded = priorSecondsRemaining / secondsPerPriorCompaction;

						if ((compactionsNeeded > 1) || (compactionsNeeded < 1))
							compactionRunOrRuns = " runs.";
						String trailText = " after " +  compactionsNeeded + " more compaction" + compactionRunOrRuns;
						if (compactionsNeeded < 1) trailText = " ";


						logIt("... Compaction Rule for "
								+ this.toMinString()
								+" " + baseTableName
								+ " is delayed so rule "
								+ priorCompactRule
								+ " can compact up to "
								+ outerGroup.logDateFormatter(new Date(priorCompactionEndFloorMS))
								+ trailText);
					}
					worked = true;
					return worked;
				}

				// the data is available up to the stop time. okay to continue compacting.
				if (ruleType == RULE_AGGREGATE) {
					// if the compaction rule is way behind, aggregate several periods
					if ((obj_history.skipNewTableCheck == false)
							&& (priorCompactionEndFloorMS > 0)
							&& (priorCompactionEndFloorMS - reqCompactionStopMS > compactionMS)) {
						// More than one interval behind: catch up period by period from the
						// requested start to the end of the available data, instead of aggregating
						// a single period.
						worked = doAggregationForAllPeriodsForwards(reqComprationStartMS, priorCompactionEndFloorMS);
					} else {
						worked = doAggregationForOnePeriod(reqComprationStartMS, reqCompactionStopMS);
					}
				} else if (ruleType == RULE_DISPLACE){
					worked = doDisplaceForPeriod(reqComprationStartMS, reqCompactionStopMS, true);
				}

				if (logLevel == 2) {
					String ruleDesc = "......... "
						+ "Compaction"
						+ " Rule for "
						+ baseTableName
						+" " + this.toMinString();

					if (worked) logIt(ruleDesc + " ran.");
					else logIt(ruleDesc + " did NOT run successfully.");
				}
			} else {
				// non-compaction rule (raw rule)
				doNonCompactionForPeriod(reqComprationStartMS, reqCompactionStopMS);

				if (logLevel>1) {
					logIt("... Compaction Rule "
							+ baseTableName
							+ " " + this.toMinString()
							+ " trimming completed for times between: "
							+ outerGroup.logDateFormatter(new Date(reqComprationStartMS))
							+ " and: "
							+ outerGroup.logDateFormatter(new Date(reqCompactionStopMS))
							);
				}
			}

			return worked;
		}

		
		/**
		 * Round the time down to the start of this rule's compaction period
		 * @param desiredTimeMS
		 * @return the floored time
		 */
		private long floorDateToSamplePeriod(long desiredTimeMS) {

			if (dbUtils == null) dbUtils = obj_history.du;

			// The time goes in as a millisecond string and comes back as text in the
			// second-precision dbType pattern, so the floor is re-parsed from that text.
			String dateStr = "" + desiredTimeMS;
			String unitStr = "" + compactionUnit;
			int countStr = compactionCount;

			// non-compaction rules will be trimmed to a minute value
			if (unitStr.equals("-")) {unitStr = "m"; countStr = 1;}

			String simpleDateFormatStr = getSimpleDateFormatStr(dbUtils.dbType);

			SimpleDateFormat formatter = new SimpleDateFormat(simpleDateFormatStr);
			// Defaults to the current time. If dateFloor fails or its output cannot be parsed, the
			// caller gets now rather than a floored value.
			Date startDate = new Date();
			String dateFloorStr = "";

			try {
				dateFloorStr = outerGroup.dateFloor(dateStr, countStr, unitStr, simpleDateFormatStr);
			} catch (Exception e) {
				logIt("...... dateFloor : threw an Exception: " + e.getMessage());
			}

			if ((dateFloorStr == null) || (dateFloorStr.length() <= 0)) {
				logIt("...... dateFloor : empty date cannot be parsed.");
			} else {

				try {
					startDate = formatter.parse(dateFloorStr);
				} catch (ParseException pe) {
					logIt("...... dateFloor : Invalid Date Parser Exception: " + pe.getMessage());
				}

			}

			return startDate.getTime();
		}

		private long floorDateToSamplePeriodPlusOne(long desiredTimeMS) {
			// Adds one compaction interval past the floor. With a 5m rule, 10:47 floors to 10:45
			// and this returns 10:50.
			long floorDateInMSPlus1 = floorDateToSamplePeriod(desiredTimeMS) + compactionMS;
			return floorDateInMSPlus1;
		}

		/**
		 * Record the period as processed for a non-compaction rule
		 * @param jobStartTimeMS the period start
		 * @param rangeEnd the period end
		 */
		private void doNonCompactionForPeriod(long jobStartTimeMS, long rangeEnd) {
			// The next raw run comes one delay step after the range end, and all range markers
			// move to rangeEnd.
			nextRunDate = new Date(rangeEnd + delayMS);
			hasRun = true;
			periodStartDate = new Date(jobStartTimeMS);
			compactedUpToDate = new Date(rangeEnd);
			rangeStartDate = new Date(rangeEnd);
		}

		private boolean doAggregationForOnePeriod(long compactStartMS, long compactStopMS) {
			return doAggregationForOnePeriod(compactStartMS, compactStopMS, true, null);
		}
		/**
		 * Aggregate the table for one period for this rule
		 * @param compactStartMS
		 * @param compactStopMS
		 * @param verbose
		 * @param elapsedInCompaction accumulates the elapsed time, may be null
		 * @return false if it failed.
		 */
		private boolean doAggregationForOnePeriod(long compactStartMS, long compactStopMS, boolean verbose, long[] elapsedInCompaction) {

			boolean ok = false;

			if (dbUtils == null) {
				dbUtils = obj_history.du;
				if (dbUtils != null) dbUtils.verboseFlag = obj_history.debugFlag;
			}
			if (connection == null) connection = obj_history.compactionConnection;

			if ((dbUtils != null) && (connection != null)) {
				if (logLevel ==2) {
					logIt("... doCompactionForPeriod from: "
							+ outerGroup.logDateFormatter(new Date(compactStartMS))
							+ " to: "
							+ outerGroup.logDateFormatter(new Date(compactStopMS)));
				}

				// guard against an invalid period
				int iters = getNumberofCompactionPeriods(compactStartMS, compactStopMS);
				if (iters > 0) {
					// Use the dbUtils connection guard
					if (!dbUtils.canProceed(verbose)) {
						if (logLevel > 0)
							logIt("...... database connection for aggregation busy, skip " + baseTableName );
						return ok;
					}

					long startTimeMS = System.currentTimeMillis();

					// The lock taken by canProceed is released right after this call, whether or
					// not the aggregation worked.
					ok = doActualAggregation(compactStartMS, compactStopMS);

					// release the db lock
					dbUtils.setFree();

					if (ok) {
						long stopTimeMS = System.currentTimeMillis();
						if (elapsedInCompaction != null) elapsedInCompaction[0] += (stopTimeMS - startTimeMS);

						// schedule the next run
						long incrementTime = (delayMS * compactionCount);
						// The next run is counted from when this aggregation finished, not from
						// the period end. A 5m rule finishing at t runs again at t + 60 s * 5.
						long rangeEndLong = stopTimeMS + incrementTime;
						nextRunDate = new Date(rangeEndLong);

						hasRun = true;
						compactedUpToDate = new Date(compactStopMS);

						periodStartDate = new Date(compactStartMS);
						// The next range begins where this one stopped.
						rangeStartDate = new Date(compactStopMS);
					}
				} else {
					// no compaction done
					ok = true;
					if (logLevel > 0) {
						logIt("...... found zero iterations for " + baseTableName);
					}
				}
			}
			return ok;
		}


		private boolean doActualAggregation(long compactionStartMS, long compactionStopMS) {
			boolean ok = true;

			// Until the prior rule's table exists there is nothing to read. Returning true keeps
			// this from counting as a failure, which would stop the remaining rules in
			// gmsTimerFired.
			if (priorRule != null) {
				if (!priorRule.tableCreated) {
					if (logLevel > 0)
						logIt("...... doActualAggregation for rule: " + this.toMinString()
								+ " table: " + tableName
								+ " ran but found that the table containing the source data has yet to be created.");

					return true; // continue doing this rule
				}
			}

			String selectSQLStr = "";
			PreparedStatement selectPreparedStatement = null;

			Date rangeFloorDateInMS = new Date(compactionStartMS);
			Date rangeCeilDateInMS = new Date(compactionStopMS);

			// get the data to aggregate
			if (obj_history.usePreparedStatements()) {
				try {
					selectPreparedStatement = getSelectStatementForAggregation(connection, compactionStartMS, compactionStopMS);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				selectSQLStr = getSelectSQLForAggregation(compactionStartMS, compactionStopMS);
			}

			if (logLevel==2) {
				if (obj_history.usePreparedStatements())
					logIt("...... doActualAggregation for rule: " + this.toMinString()
							+ " table: " + tableName
							+ " using PreparedStatement: ["
							+ selectPreparedStatement + "]");
				else
					logIt("...... doActualAggregation for rule: " + this.toMinString()
						+ " table: " + tableName
						+ " using SQL: ["
						+ selectSQLStr + "]");
			}

			// Reads and writes are serialized on the shared connection, which the other rules also
			// lock.
			synchronized(connection) {
				GmsTabularData sourceTableContents;
				if (obj_history.usePreparedStatements())
					sourceTableContents = dbUtils.doSynchSelectStatement(selectPreparedStatement, connection);
				else
					sourceTableContents = dbUtils.doSynchSelectSQL(selectSQLStr, connection);
				if ((sourceTableContents != null) && (sourceTableContents.getNumRows() > 0)) {
					if (logLevel>0)
						logIt("...... doActualAggregation: found "
							+ sourceTableContents.getNumRows()
							+ " rows to aggregate for : "
							+ tableName
							+ " between: "
							+ outerGroup.logDateFormatter(rangeFloorDateInMS)
							+ " and: "
							+ outerGroup.logDateFormatter(rangeCeilDateInMS));

					// aggegrate the data
					GmsTabularData aggregatedRows = aggregateData(
							rangeFloorDateInMS,
							rangeCeilDateInMS,
							sourceTableContents);

					// If no change was made to the timestamps, then no aggregation
					// needs to be written.
					boolean initialPopulationMode =
						areTimestampColumnsEqual(
								sourceTableContents,
								aggregatedRows,
								sourceTableContents.getColumnIndex(outerGroup.timestampColumnName));

					// Output timestamps equal to the input mean the rows are already at this
					// rule's resolution, so nothing is deleted or written.
					if (initialPopulationMode) {
						ok = true;
						if (logLevel>0) {
							logIt("...... Aggregation input == output for rule: " + this.toMinString()
								+ " " + tableName
								+ " between: "
								+ outerGroup.logDateFormatter(rangeFloorDateInMS)
								+ " and: "
								+ outerGroup.logDateFormatter(rangeCeilDateInMS));
						}

					} else if ((aggregatedRows != null) && (aggregatedRows.getNumRows() > 0)) {

						boolean isTableCreated = initTableIfNecessary(compactionStartMS, sourceTableContents);
						ok = isTableCreated;

						if (isTableCreated) {
							// in a single table, delete the source rows of this period
							if (!multipleTables) {
								if (obj_history.usePreparedStatements()) {
									try (PreparedStatement deleteStatement = getDeleteStatementForAggregation(connection, compactionStartMS, compactionStopMS)) {
										ok = dbUtils.doDeleteStatement(tableName, " Compaction", deleteStatement, connection,
												dbUpdatesEnabled, (logLevel==2));
									} catch (SQLException e) {
										ok = false;
										logIt("...... getDeleteStatementForAggregation : " + tableName + " threw an Exception: " + e.getMessage());
									}
								} else {
									String deleteAggSQLStr = getDeleteSQLForAggregation(compactionStartMS, compactionStopMS);
									ok = dbUtils.doDeleteSQL(tableName, " Compaction", deleteAggSQLStr, connection,
											dbUpdatesEnabled, (logLevel==2));
								}
							}

							// The prior rule's processedUpToDate advances only after the table is
							// ready and any source delete has succeeded.
							if ((ok) && (priorRule != null)) {
								priorRule.processedUpToDate = new Date(compactionStopMS);
							}
						}

						// The insert follows the delete in the same transaction. In a single table
						// the aggregated rows replace the raw rows of the period, and a failure at
						// either step rolls both back.
						if (ok) {

							if (obj_history.usePreparedStatements()) {
								ok = dbUtils.doInsertStatement(baseTableName,
									connection, aggregatedRows, dbUpdatesEnabled, outerGroup.quoteNames, (logLevel==2));
							} else {
								ok = dbUtils.doInsertSQL(baseTableName,
										connection, aggregatedRows, dbUpdatesEnabled, outerGroup.quoteNames, (logLevel==2));
							}
						}
						// aggregation is done so commit
						if (ok) {
							dbUtils.doCommit(connection);
							if (logLevel>0) {
								logIt("...... Compaction completed for rule: "
										+ this.toMinString()
										+" " + tableName
										+ " between: "
										+ outerGroup.logDateFormatter(rangeFloorDateInMS)
										+ " and: "
										+ outerGroup.logDateFormatter(rangeCeilDateInMS)
										);
							}
						} else {
							try {
								connection.rollback();
							} catch (SQLException e) {
								logIt("...... rollback : " + tableName + " threw an Exception: " + e.getMessage());
							}
						}
					} else if (aggregatedRows != null) {
						// received an empty table (not an error)
						ok = true;
						if (logLevel==2) {
							logIt("...... aggregateData returned no rows for : "
									+ tableName
									+ " between: "
									+ outerGroup.logDateFormatter(rangeFloorDateInMS)
									+ " and: "
									+ outerGroup.logDateFormatter(rangeCeilDateInMS));
						}
					} else {
						// wait for next time
						ok = false;
						if (logLevel>0) {
							logIt("ERROR: there was an error in aggregateData: "
									+ tableName
									+ " between: "
									+ outerGroup.logDateFormatter(rangeFloorDateInMS)
									+ " and: "
									+ outerGroup.logDateFormatter(rangeCeilDateInMS)
									);
							logIt("ERROR: transaction is incomplete.");
						}
					}
				} else if (sourceTableContents != null) {
					// no source rows
					ok = true; // not an error
					if (logLevel==2) {
						logIt("...... found no rows to aggregate for : "
							+ tableName
							+ " between: "
							+ outerGroup.logDateFormatter(rangeFloorDateInMS)
							+ " and: "
							+ outerGroup.logDateFormatter(rangeCeilDateInMS));
					}
				} else {
					// could not connect to the database
					ok = false;
					if (logLevel==2) {
						logIt("...... could not connect for : "
								+ tableName
								+ " between: "
								+ outerGroup.logDateFormatter(rangeFloorDateInMS)
								+ " and: "
								+ outerGroup.logDateFormatter(rangeCeilDateInMS));
					}
				}
			}

			return ok;
		}



		/**
		 * Compare the timestamp fields of two tables.
		 * @param sourceTable
		 * @param destinationTable
		 * @return true when the timestamp columns are the same between tables
		 */
		private boolean areTimestampColumnsEqual(GmsTabularData sourceTable,
				GmsTabularData destinationTable, int timestampColIndex) {
			
			// The timestamp index comes from the source table and is used for both tables, and a
			// missing column counts as different. The same object, or equal row counts with equal
			// times row by row, count as equal.
			if (timestampColIndex < 0) return false;

			if (sourceTable == destinationTable) return true;
			if (sourceTable == null) return false;
			if (destinationTable == null) return false;

			int rowCnt = sourceTable.getNumRows();
			if (rowCnt != destinationTable.getNumRows()) return false;

			for (int i=0;i<rowCnt;i++) {
				long sourceDateInMS = sourceTable.getDateCellValue(i, timestampColIndex);
				long destDateInMS = destinationTable.getDateCellValue(i, timestampColIndex);
				if (sourceDateInMS != destDateInMS) return false;
			}
			return true;
		}



		private boolean initTableIfNecessary(long compactStartMS,
				GmsTabularData sourceTableContents) {
			boolean isCreated = tableCreated;

			if (!isCreated) {
				// On first use processedUpToDate starts at the period start. With multiple tables,
				// a kept table moves it back to its oldest row.
				processedUpToDate = new Date(compactStartMS);

				// for multiple tables, rebuild or clear the rule's table as necessary
				if (multipleTables) {
					if (obj_history.willRebuildTable(baseTableName)) {
						CreateHistoryTable.rebuildTable(connection, baseTableName, sourceTableContents,
								false, outerGroup.quoteNames, outerGroup.indexColumnNames);
					} else {
						if (obj_history.clearDataOnStart) {
							obj_history.deleteTableData(baseTableName, outerGroup.quoteNames);
						} else {
							processedUpToDate = getOldestDataDate(baseTableName, new Date(compactStartMS));
						}
					}
				}
			}

			// Always returns true; the table is marked created whether or not any step above ran.
			tableCreated = true;
			isCreated = true;

			return isCreated;
		}



		/**
		 * Get the default calculation for this column data type
		 * @param columnTypeCode the gmsTabularData type code
		 * @return the calculation name used in groupByTime()
		 */
		private String getDefaultCalc(int columnTypeCode) {
			String calcFunctionDefault;
			// Type codes 2, 3, 4 and 8 take defaultAggregation, which is "avg" or "sum" depending
			// on the manager class. Every other code gets "sum".
			switch (columnTypeCode) {
				// these type codes use the default aggregation
				case 2:
				case 3:
				case 4:
				case 8:
					calcFunctionDefault = outerGroup.defaultAggregation;
					break;
				default:
					calcFunctionDefault = "sum";
					break;
			}
			return calcFunctionDefault;
		}


		/**
		 * Aggregate the data for the compaction period.
		 * @param startDateInMS the period start
		 * @param stopDateInMS the period stop
		 * @param sourceTable the table to compact, as a gmsTabularData object.
		 * @return the aggregated data
		 */
		private GmsTabularData aggregateData(Date startDateInMS, Date stopDateInMS, GmsTabularData sourceTable) {
			GmsTabularData aggregatedTable = null;

			if (sourceTable == null) return null;
			int numColumns = sourceTable.getNumColumns();
			int numRows = sourceTable.getNumRows();
			if ((numColumns <= 0) || (numRows <= 0)) return null;


			// build the parameters
			String columnNamesList = "";
			String calcFunctionsList = "";


			String timestampColNameList = outerGroup.timestampColumnName;

			String calcUnits = "" + compactionUnit;
			int calcInterval = compactionCount;

			String groupByColNamesList = "";


			// build a group by column names
			boolean groupByColumnsExist = false;
			if (outerGroup.groupByIndexColumns != null) {
				if (outerGroup.groupByIndexColumns.size() > 0) {
					// Group-by columns are joined with ';' in their index order.
					for (String columnNameStr : outerGroup.groupByIndexColumns) {
						if (groupByColumnsExist) groupByColNamesList += ";";
						groupByColNamesList += columnNameStr;
						groupByColumnsExist = true;
					}
				}
			}

			String[] colNameArray = sourceTable.getColumnNames();
			if (outerGroup.columnTypes != null) {
				// loop through the attributes
				for(int j=0; j<numColumns;j++) {
					String columnNameStr = colNameArray[j];
					String columnCalcFunctionStr = outerGroup.columnTypes.get(columnNameStr);
					if ((columnCalcFunctionStr == null) || (columnCalcFunctionStr.length() == 0)) {
						// get the default columnCalcFunction for this columnType
						columnCalcFunctionStr = getDefaultCalc(sourceTable.getColumnTypeCode(j));
					}
					// groupby (primary and index) columns are omitted
					if (((columnNameStr != null) && (columnNameStr.equals(timestampColNameList))) ||
							((columnNameStr != null)
									&& (outerGroup.groupByIndexPositions != null)
									&& (outerGroup.groupByIndexPositions.get(columnNameStr) != null))) {
						continue;
					}
					calcFunctionsList += columnCalcFunctionStr;
					columnNamesList += columnNameStr;
					if (j < numColumns-1) {
						calcFunctionsList += ";";
						columnNamesList += ";";
					}
				}
			}

			obj_function aggregatedDataUtil;
			GmsTabularData aggregatedDataRet;
			long startEpoch = startDateInMS.getTime();
			long stopEpoch = stopDateInMS.getTime();

			if (logLevel == 2) logIt("...... before aggregateData for : " + baseTableName
					+ " input rows: " + sourceTable.getNumRows());

			try {
				aggregatedDataUtil = new obj_function();
				// Start and stop are passed as epoch-millisecond strings; a non-positive time is
				// passed as empty.
				aggregatedDataRet = aggregatedDataUtil.getGroupByTimeAndUniqueValues(
						sourceTable, calcFunctionsList, timestampColNameList, calcUnits, calcInterval,
						0, (startEpoch > 0) ? (String.valueOf(startEpoch)) : "", (stopEpoch > 0) ? (String.valueOf(stopEpoch)) : "",
						1, groupByColNamesList, null,
						0, 1, true);
				aggregatedTable = aggregatedDataRet;

				// rename the count column when count is the calculation
				if ((aggregatedTable != null) && calcFunctionsList.equalsIgnoreCase("count")) {
					// Applies only when the whole calculation list is exactly "count", i.e. a
					// single counted column.
					fixTableForCountColumn(sourceTable, aggregatedTable);
				}
			} catch (Exception e) {
				logIt("...... getGroupByTimeAndUniqueValues : " + outerGroup.tableName
						+ " threw an Exception: " + e.getMessage());
			}

			if (logLevel == 2) {
				if (aggregatedTable != null) logIt("...... after aggregateData for : " + baseTableName
						+ " output rows: " + aggregatedTable.getNumRows());
			}

			return aggregatedTable;
		}


		/**
		 * Rename a table column
		 * @param uniqueTable the table with the column
		 * @param existingName the column to rename
		 * @param desiredName the new name for the column
		 */
		private void renameColumn(GmsTabularData uniqueTable, String existingName, String desiredName) {
			if (uniqueTable == null) return;
			int numColumns = uniqueTable.getNumColumns();
			if (numColumns <= 0) return;
			if ((existingName == null) || (existingName.equals(""))) return;
			if ((desiredName == null) || (desiredName.equals(""))) return;

			String[] columnNameArray = uniqueTable.getColumnNames();
			if (columnNameArray.length == 0) return;
			for (int i=0;i < columnNameArray.length; i++) {
				if ((columnNameArray[i] != null) && (columnNameArray[i].equalsIgnoreCase(existingName))) {
					columnNameArray[i] = desiredName;
					return;
				}
			}
		}


		/**
		 * Rename the "Count" column to the last column name of the source table
		 * @param sourceTable
		 * @param uniqueTable
		 */
		private void fixTableForCountColumn(GmsTabularData sourceTable, GmsTabularData uniqueTable) {

			int numColumns = sourceTable.getNumColumns();
			renameColumn(uniqueTable, "Count", sourceTable.getColumnName(numColumns-1));
		}
		

		private String getDeleteSQLForAggregation(long compactStartMS, long compactStopMS) {
			StringBuffer deleteSQLBuf = new StringBuffer();
			deleteSQLBuf.append("delete from ");
			deleteSQLBuf.append(dbUtils.quoteID(tableName, outerGroup.quoteNames));
			deleteSQLBuf.append(" where ");
			deleteSQLBuf.append(dbUtils.quoteID(outerGroup.timestampColumnName, outerGroup.quoteNames));
			deleteSQLBuf.append(" between ");
			deleteSQLBuf.append(dbUtils.getDateSqlStr(compactStartMS));
			deleteSQLBuf.append(" and ");
			// An inclusive between up to stop - 1 ms gives the half-open period [start, stop). A
			// 1h period from 10:00 removes rows through 10:59:59.999, matching the select.
			deleteSQLBuf.append(dbUtils.getDateSqlStr(compactStopMS-1));

			String deleteSQLStr = deleteSQLBuf.toString();
			return deleteSQLStr;
		}		
		
		private PreparedStatement getDeleteStatementForAggregation(Connection conn, long compactStartMS, long compactStopMS) throws SQLException {
				return dbUtils.getDeleteStatementForAggregation(conn, tableName, outerGroup.timestampColumnName, 
						outerGroup.quoteNames, compactStartMS, compactStopMS, (logLevel==2));
		}		
		
		/**
		 * Compute the elapsed time needed before this rule first runs: the
		 * retentionMS interval of the prior rule plus the compactionMS interval of
		 * this rule.
		 */
		public void getElapsedNeeded() {

			long priorRetentionMS = 0;

			// For example, a prior retention of 2h (7,200,000 ms) plus this rule's 5m (300,000 ms)
			// gives 7,500,000 ms. With multiple tables elapsedNeededMS stays 0, so the rule is due
			// as soon as it is checked.
			if (priorRule != null) priorRetentionMS = priorRule.retentionMS;
			
			// Elapsed is not used with multiple tables
			if (!multipleTables) elapsedNeededMS = priorRetentionMS + compactionMS;
		}

		private long getAdjustedCompactedUpTo() {
				// use the next rule's compacted-up-to time, if there is a next rule
				long weHaveCompactedUpToHereInMS = compactedUpToDate.getTime();
				
				// The result is only used in the waiting messages of doDeletionForTooOld.
				if (nextRule != null) {
					weHaveCompactedUpToHereInMS = nextRule.compactedUpToDate.getTime();
				}

			return weHaveCompactedUpToHereInMS;
		}

		/**
		 * Process the deletion of rows that are older than the retention of this rule.
		 * @param jobStartTimeMS
		 * @return true when nothing was to be done or the deletion worked.
		 */
		private boolean doDeletionForTooOld(long jobStartTimeMS) {
			boolean ok = false;

			// With timestampMode "str" the retention deletes are skipped, and this is reported as
			// success.
			if (obj_history.timestampMode.equals("str")) {
				if (logLevel ==2) {
					logIt("... Retention Rule for "
							+ baseTableName
							+" " + this.toMinString()
							+ ". (Rule will not run because timestampMode  = timestamp:str.)"
							);
				}
				return true; // can't do deletions, and not an error.
			}

			// only if the time of this job after the delete date
			long desiredDeleteDate = processedDeleteTime;
			if (jobStartTimeMS < desiredDeleteDate) {
				if (logLevel > 1) {
					logIt("... Retention Rule for "
							+ baseTableName
							+" " + this.toMinString()
							+ " retention delete will run after: "
							+ outerGroup.logDateFormatter(new Date(desiredDeleteDate)));
				}
				return true; // rule can't run now -- don't delete anything yet
			}

			// Deletes are spaced at least one retentionProcessingDelayMS apart, because this value
			// becomes the next processedDeleteTime after a delete.
			long ifRuleHasRunDeleteUpToTime =processedDeleteTime + retentionProcessingDelayMS;

			if (isCompactionRule() && (!tableCreated)) {
				if (logLevel ==2) {
					logIt("... Retention Rule for "
						+ baseTableName
						+" " + this.toMinString()
						+ " - table " + baseTableName
						+ " - This rule has never written data, so no deletes are needed."
						);
				}
				return true; // no deletions are needed
			} else if (isCompactionRule() && multipleTables && (!tableCreated)) {
				if (logLevel ==2) {
					logIt("... Retention Rule for "
						+ baseTableName
						+" " + this.toMinString()
						+ " - table " + baseTableName
						+ " has not yet been created."
						);
				}
				return true; // can't do deletions yet
			}

			long weHaveCompactedUpToHereInMS = getAdjustedCompactedUpTo();

			// for non-multiple stripes
			if (((nextRule == null) || (outerGroup.multipleRuleTableNames))) {

				// Only the last rule in a single table, or every rule when each has its own table,
				// deletes rows. An earlier rule in a single table returns true and leaves purging
				// to the rule after it.
				if (useChunkedDeletes) {
					ok = deleteTooOldInChunks(jobStartTimeMS, ifRuleHasRunDeleteUpToTime);
				} else {
					ok = deleteTooOld(jobStartTimeMS, ifRuleHasRunDeleteUpToTime);
				}

			} else if ((nextRule != null) || (!outerGroup.multipleRuleTableNames)){
				// wait for the next rule to compact
				if (logLevel == 2) {
					long nextRuleIntervalInSeconds = nextRule.compactionSeconds;
					long compactionsNeeded = 0;
					long secondsRemaining = 0;

					String compactionRunOrRuns = " run.";

					secondsRemaining = ifRuleHasRunDeleteUpToTime - weHaveCompactedUpToHereInMS;
					secondsRemaining /= 1000;
					if (nextRuleIntervalInSeconds > 0) compactionsNeeded = secondsRemaining/nextRuleIntervalInSeconds;
					if ((compactionsNeeded > 1) || (compactionsNeeded < 1)) compactionRunOrRuns = " runs.";
					String trailText = " after " +  compactionsNeeded + " more compaction" + compactionRunOrRuns;
					if (compactionsNeeded < 1) trailText = "";

					logIt("... Retention Rule for "
							+ baseTableName
							+" " + this.toMinString()
							+ " (deletes processed to "
							+ outerGroup.logDateFormatter(new Date(processedDeleteTime)) + ")"
							+ " will run after "
							+ nextRule.toMinString()
							+ " has compacted up to " + outerGroup.logDateFormatter(new Date(ifRuleHasRunDeleteUpToTime))
							+ trailText
							);
				}
				return true;
			} else {
				if (logLevel == 2) {
					logIt("... Retention Rule for "
							+ baseTableName
							+" " + this.toMinString()
							+ " (compacted up to "
							+ outerGroup.logDateFormatter(new Date(weHaveCompactedUpToHereInMS))
							+ " and deletes processed to "
							+ outerGroup.logDateFormatter(new Date(processedDeleteTime))
							+ ") will run after compactedUpTo < deletesProcessedTo."
							);
				}
			}

			return ok;
		}

		
		private boolean deleteTooOldInChunks(long runStartDate, long desiredDeleteDate) {
			boolean ok = true;

			if (connection == null) connection = obj_history.compactionConnection;


			long deleteAllBefore = runStartDate - searchRetentionMS;

			if (dbUtils == null) dbUtils = obj_history.du;

			// Chunks start at the oldest row the table reports, with the cutoff passed as the
			// default.
			Date oldestTableDate = new Date(deleteAllBefore);
			oldestTableDate = getOldestDataDate(baseTableName, oldestTableDate);
			long tryDate = oldestTableDate.getTime();

			if (connection != null) {
 				synchronized(connection) {
					// Each pass deletes [tryDate, nextDate) and commits, so a long purge is split
					// into short transactions. For example, 3.5 days of old rows with 1-day chunks
					// takes four deletes, the last clipped to half a day.
					while (tryDate < deleteAllBefore) {
						long nextDate = tryDate + deleteChunkMS;
						if (nextDate > deleteAllBefore) nextDate = deleteAllBefore;

						// delete with either a Prepared Statement or standard SQL
						if (obj_history.usePreparedStatements()) {
							try (PreparedStatement deleteStatement = getDeleteStatementForOlderThanDeletionSE(
										connection, tryDate, nextDate, logLevel > 1)) {
								// perform the 'delete >= time and < time' SQL
								ok = dbUtils.doDeleteStatement(baseTableName, " Retention",
										deleteStatement, connection,
										dbUpdatesEnabled, (logLevel>0));
							} catch (SQLException e) {
								logIt("...... getDeleteStatementForOlderThanDeletionSE : " + baseTableName
										+ " threw an Exception: " + e.getMessage());
								ok = false;
							}
						} else {
							String deleteSQLStr = getDeleteSQLForOlderThanDeletionSE(tryDate, nextDate, logLevel > 1);
							ok = dbUtils.doDeleteSQL(baseTableName, " Retention",
									deleteSQLStr, connection,
									dbUpdatesEnabled, (logLevel>0));
						}
	
						// commit each chunk
						dbUtils.doCommit(connection);

						tryDate += deleteChunkMS;
					}
 				}
				// the next time we hit retention deletion, process up to here
				processedDeleteTime = desiredDeleteDate;
				processedUpToDate = new Date(tryDate);


				if (logLevel == 2) {
					logIt("... Retention Rule for "
						+ baseTableName
						+" " + this.toMinString()
						+ " next database processing is after "
						+ outerGroup.logDateFormatter(new Date(processedDeleteTime)) + ")"
						);
				}
			} else {
				// could not connect to the database
				ok = false;
				System.out.println(GmsRtViewHistorianBody.getResourceString("msg_CompConnectionTestFailed")
					+ " <" + GmsRtViewHistorianBody.dbName + ">");
			}

			return ok;
		}



		// this is for the chunked mode
		private String getDeleteSQLForOlderThanDeletionSE(long tryDate, long nextDate, boolean verboseMode) {
			StringBuffer deleteSqlBuf = new StringBuffer();
			deleteSqlBuf.append("delete from ");
			deleteSqlBuf.append(dbUtils.quoteID(baseTableName, outerGroup.quoteNames));
			deleteSqlBuf.append(" where ");
			deleteSqlBuf.append(dbUtils.quoteID(outerGroup.timestampColumnName, outerGroup.quoteNames));
			// Half-open chunk bounds: a row exactly on a boundary belongs to the later chunk, so
			// adjacent chunks never both cover it.
			deleteSqlBuf.append(" >= ");
			deleteSqlBuf.append(dbUtils.getDateSqlStr(tryDate));
			deleteSqlBuf.append(" AND ");
			deleteSqlBuf.append(dbUtils.quoteID(outerGroup.timestampColumnName, outerGroup.quoteNames));
			deleteSqlBuf.append(" < ");
			deleteSqlBuf.append(dbUtils.getDateSqlStr(nextDate));

			String deleteSqlStr = deleteSqlBuf.toString();

			if (verboseMode) {
				logIt("...... Retention Rule for "
						+ baseTableName
						+" " + this.toMinString()
						+ " is about to run using SQL: ["
						+ deleteSqlStr + "]"
						);
			}
			return deleteSqlStr;
		}

		
		
		// this is for the chunked mode
		private PreparedStatement getDeleteStatementForOlderThanDeletionSE(Connection conn, long tryDate, long nextDate, boolean verboseMode) throws SQLException {

			PreparedStatement pStmt;

			StringBuffer deleteSqlBuf = new StringBuffer();
			deleteSqlBuf.append("delete from ");
			deleteSqlBuf.append(dbUtils.quoteID(baseTableName, outerGroup.quoteNames));
			deleteSqlBuf.append(" where ");
			deleteSqlBuf.append(dbUtils.quoteID(outerGroup.timestampColumnName, outerGroup.quoteNames));
			deleteSqlBuf.append(" >= ");
			deleteSqlBuf.append("?");
			deleteSqlBuf.append(" AND ");
			deleteSqlBuf.append(dbUtils.quoteID(outerGroup.timestampColumnName, outerGroup.quoteNames));
			deleteSqlBuf.append(" < ");
			deleteSqlBuf.append("?");

			String deleteSqlStr = deleteSqlBuf.toString();

			// Print out the parameterized Delete Statement if in verbose mode
			if (verboseMode) {
				System.out.println("Made delete PreparedStatement SQL: " + deleteSqlStr);
			}

			pStmt = conn.prepareStatement(deleteSqlStr);
			pStmt.setTimestamp(1, new Timestamp(tryDate));
			pStmt.setTimestamp(2, new Timestamp(nextDate));

			if (verboseMode) {
				System.out.println("Populated delete PreparedStatement VALUES: "
						+ "values("
						+ dbUtils.getDateSqlStr(tryDate) + ","
						+ dbUtils.getDateSqlStr(nextDate + ")"));
			}
			if (verboseMode) {
				logIt("...... Retention Rule for "
						+ baseTableName
						+" " + this.toMinString()
						+ " is about to run using PreparedStatement: ["
						+ pStmt + "]"
						);
			}
			return pStmt;
		}		
		
		
		private boolean deleteTooOld(long runStartDate, long desiredDeleteDate) {
			boolean ok = true;

			// Rows older than searchRetentionMS before the job start are deleted. For example, a
			// 7d search retention removes rows older than 604,800,000 ms before the start.
			// searchRetentionMS is set in findLongestRetentionRule.
			long deleteAllBefore = runStartDate - searchRetentionMS;
			if (dbUtils == null) dbUtils = obj_history.du;

			String deleteSQLStr = "";
			PreparedStatement pStmt = null;

			if (connection == null) connection = obj_history.compactionConnection;

			if (obj_history.usePreparedStatements()) {
				if (connection != null)
					pStmt = getDeleteStatementForOlderThanDeletion(connection, deleteAllBefore, (logLevel>0));
			} else
				deleteSQLStr = getDeleteSQLForOlderThanDeletion(deleteAllBefore);

			if (connection != null) {
 				synchronized(connection) {
 					if (obj_history.usePreparedStatements()) {
 						if (logLevel > 0)
 							logIt("...... Retention Rule for "
 									+ baseTableName
 									+" " + this.toMinString()
 									+ " is about to run using PreparedStatement: ["
 									+ pStmt + "]"
 									);
 					}
 					else {
 						if (logLevel > 0)
 							logIt("...... Retention Rule for "
 									+ baseTableName
 									+" " + this.toMinString()
 									+ " is about to run using SQL: ["
 									+ deleteSQLStr + "]"
 									);
 					}

 					if (dbUtils == null) dbUtils = obj_history.du;
 					if (obj_history.usePreparedStatements())
 						ok = dbUtils.doDeleteStatement(baseTableName, " retention",
 								pStmt, connection, dbUpdatesEnabled, (logLevel>0));
 					else
 						ok = dbUtils.doDeleteSQL(baseTableName, " retention",
 								deleteSQLStr, connection, dbUpdatesEnabled, (logLevel>0));
 					// Committed here because autocommit is turned off in gmsTimerFired.
 					dbUtils.doCommit(connection);
 				}

				// the next time we hit retention deletion, process up to here
				processedDeleteTime = desiredDeleteDate;
				// processedUpToDate records the cutoff. processedDeleteTime moves to the delayed
				// time, so the next delete waits.
				processedUpToDate = new Date(deleteAllBefore);


				if (logLevel == 2) {
					logIt("... Retention Rule for "
						+ baseTableName
						+" " + this.toMinString()
						+ " next database processing is after "
						+ outerGroup.logDateFormatter(new Date(processedDeleteTime)) + ")"
						);
				}
			} else {
				// could not connect to the database
				ok = false;
				System.out.println(GmsRtViewHistorianBody.getResourceString("msg_CompConnectionTestFailed")
					+ " <" + GmsRtViewHistorianBody.dbName + ">");
			}

			return ok;
		}




		
		private String getDeleteSQLForOlderThanDeletion(long tryDate) {
			StringBuffer deleteSQLBuf = new StringBuffer();
			deleteSQLBuf.append("delete from ");
			deleteSQLBuf.append(dbUtils.quoteID(baseTableName, outerGroup.quoteNames));
			deleteSQLBuf.append(" where ");
			deleteSQLBuf.append(dbUtils.quoteID(outerGroup.timestampColumnName, outerGroup.quoteNames));
			deleteSQLBuf.append(" < ");
			deleteSQLBuf.append(dbUtils.getDateSqlStr(tryDate));

			String deleteSQLStr = deleteSQLBuf.toString();
			return deleteSQLStr;
		}
		
		private PreparedStatement getDeleteStatementForOlderThanDeletion(Connection conn, long tryDate, boolean verboseMode) {

			PreparedStatement pStmt = null;
			StringBuffer deleteSQLBuf = new StringBuffer();
			deleteSQLBuf.append("delete from ");
			deleteSQLBuf.append(dbUtils.quoteID(baseTableName, outerGroup.quoteNames));
			deleteSQLBuf.append(" where ");
			deleteSQLBuf.append(dbUtils.quoteID(outerGroup.timestampColumnName, outerGroup.quoteNames));
			deleteSQLBuf.append(" < ");
			deleteSQLBuf.append("?");

			String deleteSQLStr = deleteSQLBuf.toString();

			// Print out the parameterized Delete Statement if in verbose mode
			if (verboseMode) {
				System.out.println("Made delete PreparedStatement SQL: " + deleteSQLStr);
			}
			try {
				pStmt = conn.prepareStatement(deleteSQLStr);
				pStmt.setTimestamp(1,new Timestamp(tryDate));
				if (verboseMode) {
					System.out.println("Populated delete PreparedStatement VALUES: values("
							+ dbUtils.getDateSqlStr(tryDate + ")"));
				}
			} catch (SQLException e) {
				System.out.println("Error in getDeleteStatementForOlderThanDeletion(): " + e);
			}


			return pStmt;
		}	
		
		
		private String getSelectSQLForAggregation(long compactStartMS, long compactStopMS) {
			StringBuffer selectSQLBuf = new StringBuffer();
			selectSQLBuf.append("select * from ");
			selectSQLBuf.append(dbUtils.quoteID(tableName, outerGroup.quoteNames));
			selectSQLBuf.append(" where ");
			selectSQLBuf.append(dbUtils.quoteID(outerGroup.timestampColumnName, outerGroup.quoteNames));
			selectSQLBuf.append(" between ");
			selectSQLBuf.append(dbUtils.getDateSqlStr(compactStartMS));
			selectSQLBuf.append(" and ");
			// Same bounds as the aggregation delete, so the rows removed are exactly the rows
			// read.
			selectSQLBuf.append(dbUtils.getDateSqlStr(compactStopMS-1));

			String selectSQLStr = selectSQLBuf.toString();
			return selectSQLStr;
		}

		
		private PreparedStatement getSelectStatementForAggregation(Connection conn, long compactStartMS, long compactStopMS) throws SQLException {
			return dbUtils.getSelectStatementForAggregation(conn, tableName, outerGroup.timestampColumnName,
					outerGroup.quoteNames, compactStartMS, compactStopMS, (logLevel==2));
		}		
		
		/**
		 * Find the number of compaction periods between the two times.
		 * @param jobRuntime the start time
		 * @param latestCompactionEndTime the end time
		 * @return the number of compaction periods
		 */
		private int getNumberofCompactionPeriods(long jobRuntime, long latestCompactionEndTime) {
			int iterMax = 0;

			// Counts whole intervals only. A 2h30m range with a 1h rule gives 9000 / 3600 = 2, and
			// anything under one interval gives 0, so nothing is aggregated.
			long requestedRangeMS = latestCompactionEndTime - jobRuntime;
			if ((requestedRangeMS > 0) && (compactionSeconds > 0)) {
				long requestedRangeSeconds = requestedRangeMS/1000;
				iterMax = (int) (requestedRangeSeconds / compactionSeconds);
			}

			return iterMax;
		}


		

		/**
		 * Displace the table: rename it to a dated table name and create a new
		 * empty table.
		 * @param cStartMS
		 * @param cStopMS
		 * @param verbose
		 * @return true if the rename worked.
		 */
		private boolean doDisplaceForPeriod(long cStartMS, long cStopMS, boolean verbose) {

			boolean ok = false;

			if (dbUtils == null) dbUtils = obj_history.du;
			if (connection == null) connection = obj_history.compactionConnection;

			if ((dbUtils != null) && (connection != null)) {

				// Use the dbUtils connection guard
				if (!dbUtils.canProceed(verbose)) {
					if (logLevel > 0)
						logIt("...... database connection for displace busy, skip " + baseTableName);
					return ok;
				}

				synchronized(connection) {
					long stopAsDate = cStopMS;

					// rename the base table and recreate
					Date displacedDateTimeInMS = new Date(stopAsDate);
					// The dated name comes from the period end, and the suffix granularity follows
					// the compaction unit.
					String tempName = getNewTableName(tableName, displacedDateTimeInMS);
					ok = dbUtils.doRenameTable(tableName, tempName, connection, outerGroup.quoteNames, obj_history.debugFlag);

					if (ok) {
						// The recreated table uses the group's columnData as its template.
						createEmptyTable(tableName, sourceGroup.columnData, connection, false);
						dbUtils.doCommit(connection);
					} else {
						// The lock from canProceed is released on a failed rename too.
						dbUtils.setFree();
						return ok;
					}

					// the displaced table is dropped after its retention period
					long deletionDate = stopAsDate + retentionMS;
					// For example, a table displaced at stop with 7d retention is dropped by the
					// first retention pass that starts after stop + 604,800,000 ms.
					Date deletionDateTimeInMS = new Date(deletionDate);
					TableByDate displacedTableInfo = new TableByDate (tempName, displacedDateTimeInMS, deletionDateTimeInMS);
					displacedTables.add(displacedTableInfo);


					// The next displacement comes one full interval after this period's end, e.g.
					// 86,400 s * 1 for 1d.
					long computedDelayMS = delayMS * compactionCount;
					long rangeEndLong = cStopMS + computedDelayMS;
					nextRunDate = new Date(rangeEndLong);

					periodStartDate = new Date(cStartMS);
					compactedUpToDate = new Date(cStopMS);
					rangeStartDate = new Date(cStopMS);
					hasRun = true;

					if (logLevel > 0) {
						logIt("...... doDisplaceForPeriod for : "
								+ this.toMinString()
								+ " created table: " + tempName);
					}
				}

				// release the db lock
				dbUtils.setFree();
			}

			return ok;
		}


		void createEmptyTable(String tableName, GmsTabularData aTemplateTable,
				Connection connection, boolean verboseOutput) {
			CreateHistoryTable.createTable(connection, tableName, aTemplateTable, verboseOutput, outerGroup.quoteNames);
		}

		boolean dropTable(Connection conn, String tableName) {
			boolean ok= true;

			String sql = "drop table " + dbUtils.quoteID(tableName, outerGroup.quoteNames);

			if (logLevel > 0) {
				logIt("...... dropTable for : "
						+ this.toMinString()
						+ " dropped table: " + tableName);
			}
			try {
				synchronized(conn) {
					Statement stmt = conn.createStatement();
					stmt.executeUpdate(sql);
					stmt.close();
				}
				// Committed because autocommit is off on this connection.
				conn.commit();

			} catch (SQLException ex) {
				System.err.println(ex);
				ok = false;
			}

			return ok;
		}


		/**
		 * Get a derived newTableName based on the table name, when the table
		 * is displaced. Use an underbar and the formatted date for the suffix.
		 * @param tableName
		 * @param displacedDateInMS
		 * @return the new table name
		 */

		private String getNewTableName(String tableName, Date displacedDateInMS) {
			SimpleDateFormat sdf;
			String newTableName = tableName + "_";

			sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
			switch(compactionUnit) {
				case 'M':
					sdf = new SimpleDateFormat("yyyy_MM");
					break;
				case 'd':
					// Day periods use the year and the day of the year.
					sdf = new SimpleDateFormat("yyyy_DDD");
					break;
				case 'h':
					sdf = new SimpleDateFormat("yyyy_MM_dd_HH");
					break;
				case 'm':
					sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
					break;
				case 's':
					sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
					break;
				case 'w':
					// Week periods use the year and the week-of-year number.
					sdf = new SimpleDateFormat("yyyy_ww");
					break;
				case 'y':
					sdf = new SimpleDateFormat("yyyy");
					break;
				default:
					break;
			}

			newTableName += sdf.format(displacedDateInMS);
			return newTableName;
		}

		/**
		 * Get the time of the next possible run of this rule.
		 * @param checkTime the time to check against
		 * @return the millisecond time of the next run
		 */
		private long getNextRunTime(long checkTime) {
			long nextRunMillis;

			long createdDateMS = obj_history.createdDate.getTime();

			if (hasRun) {
				if (priorRule == null) {
					nextRunMillis = nextRunDate.getTime();
				} else {
					// With a prior rule, the next run comes one own interval after the prior
					// rule's latest period start, which ties later rules to the pace of earlier
					// ones.
					long priorCompactionMS = priorRule.periodStartDate.getTime();
					nextRunMillis = priorCompactionMS + compactionMS;
				}
			} else {
				if ((!isCompactionRule()) && (priorRule == null)) {
					// raw rules run immediately the first time
					nextRunMillis = createdDateMS;
				} else {
					// Other rules wait until elapsedNeededMS has passed since createdDate, e.g.
					// 2h05m for a 5m rule that follows a rule with 2h retention. Once that much
					// time has passed they run at checkTime.
					long elapsedAfterCreatedMS = checkTime - createdDateMS;
					if (elapsedAfterCreatedMS >= elapsedNeededMS) {
						nextRunMillis = checkTime;	// run IMMEDIATELY
					} else {
						nextRunMillis = createdDateMS + elapsedNeededMS;
					}									
				}
			}

			return nextRunMillis;
		}


		private String getRetentionDelayString() {

			if (retentionDelayText == null) {
				long retentionDelayMinutes = retentionProcessingDelayMS/60000L;
				retentionDelayText = " retention processing delay for this rule is ";
				if (retentionDelayMinutes < 1) {
					retentionDelayText += (retentionProcessingDelayMS/1000L) + " seconds.";
				} else {
					retentionDelayText += (retentionDelayMinutes) + " minutes.";
				}
			}
			return retentionDelayText;

		}

		public long getCompactionInSeconds() {

			long divisorInSeconds;

			switch(compactionUnit) {
			case '-':
				divisorInSeconds = 0;
				break;
			case 'M':
				// A month counts as 31 days and a year as 365 days. These fixed lengths are used
				// for ordering and spacing; calendar flooring is done separately by dateFloor.
				divisorInSeconds = 31*24*60*60;
				break;
			case 'd':
				divisorInSeconds = 24*60*60;
				break;
			case 'h':
				divisorInSeconds = 60*60;
				break;
			case 'm':
				divisorInSeconds = 60;
				break;
			case 's':
				divisorInSeconds = 1;
				break;
			case 'w':
				divisorInSeconds = 7*24*60*60;
				break;
			case 'y':
				divisorInSeconds = 365*24*60*60;
				break;
			default:
				divisorInSeconds = 0;
				break;
			}

			// For example, "5m" is 5 * 60 = 300 s; raw "-" rules give 0.
			long retentionInSeconds = compactionCount * divisorInSeconds;

			return retentionInSeconds;
		}

		public long getRetentionPeriodInSeconds() {

			long divisorInSeconds;

			switch(retentionUnit) {
			case 'M':
				divisorInSeconds = 31*24*60*60;
				break;
			case 'd':
				divisorInSeconds = 24*60*60;
				break;
			case 'h':
				divisorInSeconds = 60*60;
				break;
			case 'm':
				divisorInSeconds = 60;
				break;
			case 's':
				divisorInSeconds = 1;
				break;
			case 'w':
				divisorInSeconds = 7*24*60*60;
				break;
			case 'y':
				divisorInSeconds = 365*24*60*60;
				break;
			default:
				divisorInSeconds = 0;
				break;
			}

			long retentionInSeconds = retentionCount * divisorInSeconds;

			return retentionInSeconds;
		}


		public long getDelayIntervalInSeconds() {

			long divisorInSeconds;

			// Returns the length of one unit, not count times unit; callers multiply by
			// compactionCount where needed. Raw rules take the retention unit, so "2h -" gives
			// 3600 s.
			char compactionOrRetentionUnit = compactionUnit;
			if (!isCompactionRule()) compactionOrRetentionUnit = retentionUnit;

			switch(compactionOrRetentionUnit) {
			case 'M':
				divisorInSeconds = 31*24*60*60;
				break;
			case 'd':
				divisorInSeconds = 24*60*60;
				break;
			case 'h':
				divisorInSeconds = 60*60;
				break;
			case 'm':
				divisorInSeconds = 60;
				break;
			case 's':
				divisorInSeconds = 1;
				break;
			case 'w':
				divisorInSeconds = 7*24*60*60;
				break;
			case 'y':
				divisorInSeconds = 365*24*60*60;
				break;
			default:
				divisorInSeconds = 0;
				break;
			}

			return divisorInSeconds;
		}


		/**
		 * Set the retentionProcessingDelayMS: the retention of this rule plus the
		 * compaction interval of the next rule, limited to retentionMaxInMinutes.
		 */
		private void findDeletionParameters() {

			long maxRetentionSearch = retentionMaxInMinutes*60000L;

			// For example, 1h retention plus a next-rule interval of 5m is 65 min, cut to 30 min
			// with the default retentionMaxInMinutes. A rule with no next rule uses its retention
			// alone.
			retentionProcessingDelayMS = retentionMS;

			if (nextRule != null) {
				retentionProcessingDelayMS += nextRule.compactionMS;
			}

			// limit the delay
			if (retentionProcessingDelayMS > maxRetentionSearch) retentionProcessingDelayMS = maxRetentionSearch;
		}

		
		private void parseFrequencyAndPeriod() {

			// get the unit and the number
			argumentError = parseTimeArgs(true);
			// Retention is parsed first and the interval only if that succeeded. The derived
			// seconds and milliseconds are set only when both parses succeeded.
			if (!argumentError) {
				argumentError = parseTimeArgs(false);
				if (!argumentError) {
					compactionSeconds = getCompactionInSeconds();
					compactionMS = compactionSeconds * 1000L;

					retentionSeconds = getRetentionPeriodInSeconds();
					retentionMS = retentionSeconds * 1000L;

					delaySeconds = getDelayIntervalInSeconds();
					delayMS = delaySeconds * 1000L;
				}
			}
		}


		private boolean parseTimeArgs(boolean forRetention) {

			boolean formatError = false;
			int num=0;
			char unitCode=' ';
			String argStr = null;
			if (forRetention) argStr = retentionPeriodText;
			else argStr = compactionIntervalText;

			if (argStr == null) {
				formatError = true;
			} else if ((argStr.length() == 1) && (!forRetention)) {
				// non-compaction mode
				unitCode = argStr.charAt(0);
				// A lone "-" as the interval marks a raw rule with count 0.
				if (unitCode == '-'){
					compactionUnit = '-';
					compactionCount = 0;
				}
			} else if (argStr.length() >= 2) {
				StringBuffer numStrBuf = new StringBuffer();
				int argLength = argStr.length();
				int pos = 0;

				// Leading digits form the count and the first non-digit is the unit, so "15m"
				// gives 15 and 'm'; characters after the unit are not read. With no digits
				// parseInt fails, and an all-digit string ends with a digit as its unit, which the
				// switch rejects.
				unitCode = argStr.charAt(pos);
				while ((pos < argLength) && (unitCode >= '0') && (unitCode <= '9')){
					numStrBuf.append(unitCode);
					pos++;
					if (pos < argLength) unitCode = argStr.charAt(pos);
				}

				try {
					num = Integer.parseInt(numStrBuf.toString());
					switch(unitCode) {
					case '-':	formatError = false; break;
					case 'M':	formatError = false; break;
					case 'd':	formatError = false; break;
					case 'h':	formatError = false; break;
					case 'm':	formatError = false; break;
					case 's':	formatError = false; break;
					case 'w':	formatError = false; break;
					case 'y':	formatError = false; break;
					default:	formatError = true;  break;
					}
				} catch (NumberFormatException nfe) {
					formatError = true;
				}

				if (!formatError) {
					if (forRetention) {
						retentionUnit = unitCode;
						retentionCount = num;
					} else {
						compactionUnit = unitCode;
						compactionCount = num;
					}
				}
			}

			if (formatError) {
				if (forRetention) {
					logIt("ERROR: Rule for table: " + baseTableName + " Invalid retentionPeriod: " +  retentionPeriodText);
				} else {
					logIt("ERROR: Rule for table: " + baseTableName + " Invalid compactionInterval: " +  compactionIntervalText);
				}
			}

			return formatError;
		}


		/**
		 *  Return the SimpleDateFormat pattern for the db type.
		 */
		public String getSimpleDateFormatStr(int dbType) {
			String[][] datePatternArray = {
					// dbTypeStr, simpleDateFormatStr
					{"ACCESS", "yyyy-MM-dd HH:mm:ss"},
					{"HSQLDB", "yyyy-MM-dd HH:mm:ss"},
					{"SQL Server", "yyyy-MM-dd HH:mm:ss",},
					{"Oracle", "yyyy-MM-dd HH:mm:ss"},
					{"DB2", "yyyy-MM-dd HH:mm:ss"},
					{"MySQL", "yyyy-MM-dd HH:mm:ss"},
					{"PostgreSQL", "yyyy-MM-dd HH:mm:ss"},
					{"Sybase", "yyyy-MM-dd HH:mm:ss"},
			};

			// dbType 0 to 7 picks the matching row and any other value uses row 1. Every row
			// carries the same second-precision pattern.
			String returnString = datePatternArray[1][1];

			switch(dbType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				returnString = datePatternArray[dbType][1];
				break;
			default:
				break;
			}

			return returnString;
		}
		
		

		public String toMinString() {
			StringBuffer sb = new StringBuffer();
			String prefix = "(";
			String suffix = ")";

			sb.append(prefix);
			sb.append(retentionPeriodText);
			sb.append(" ");
			sb.append(compactionIntervalText);
			sb.append(suffix);

			return sb.toString();
		}

		@Override
		public String toString() {

			StringBuffer sb = new StringBuffer();
			String prefix = "... ";
			String suffix = "";

			sb.append(prefix);
			sb.append("Compaction Rule for ");
			sb.append(baseTableName);
			sb.append(" (");
			sb.append(retentionPeriodText);
			sb.append(" ");
			sb.append(compactionIntervalText);
			sb.append(")");
			sb.append(" retention period(seconds): ");
			sb.append(retentionSeconds);
			sb.append(" elapsed needed(seconds): ");
			sb.append(elapsedNeededMS/1000L);
			sb.append(" multiple tables: ");
			sb.append(multipleTables);
			sb.append(suffix);

			return sb.toString();
		}

		@Override
		public int compareTo(Object anotherObject) throws ClassCastException {
	        if (!(anotherObject instanceof CompactionRule) && (anotherObject != null))
	            throw new ClassCastException("Object is not a CompactionRule");

	        if (anotherObject == null) {
	        	if (this == null) return 0;
	        	else return 1;
	        }
	        
	        if (this == null) {
	        	if (anotherObject == null) return 0;
	        	else return -1;
	        }
	        
	        if (this.equals(anotherObject)) return 0;

			// Rules sort by compaction interval, then by retention, so raw rules (0 s) come first.
			// Rules equal in both compare as 0.
			long compactionSecondsStartCmp = ((CompactionRule)anotherObject).getCompactionInSeconds();
			if (compactionSeconds > compactionSecondsStartCmp) {
				return 1;
			} else if (compactionSeconds < compactionSecondsStartCmp) {
				return -1;
			} else {
				long retentionPeriodInSecondsEndCmp = ((CompactionRule)anotherObject).getRetentionPeriodInSeconds();
				if (retentionSeconds > retentionPeriodInSecondsEndCmp) {
					return 1;
				} else if (retentionSeconds < retentionPeriodInSecondsEndCmp) {
					return -1;
				}
			}
			return 0;
	   }
		
		public boolean doAggregationForAllPeriodsBackwards(long oldestDataDate, long compactionFirstDate, long[] elapsedInCompaction) {
			
			boolean hadSuccess = true;
			// A value of -1 for either bound, or no data before the first compaction date, means
			// there is nothing to do.
			if (oldestDataDate == -1) return true;
			if (compactionFirstDate == -1) return true;
			if (oldestDataDate >= compactionFirstDate) return true;


			if (logLevel > 1) {
				logIt("... Compaction Rule for "
						+ outerGroup.tableName
						+" " + this.toMinString()
						+ " is aggregating multiple periods (backwards): start = "
						+ outerGroup.logDateFormatter(new Date(oldestDataDate))
						+ " end = "
						+ outerGroup.logDateFormatter(new Date(compactionFirstDate)));
			}
			
			// Walks back one interval at a time from compactionFirstDate until the period end
			// passes oldestDataDate. With a 1h rule and an end of 12:00, it covers 11:00 to 12:00,
			// then 10:00 to 11:00, and so on.
			long periodEnd = compactionFirstDate;
			long periodStart = periodEnd - compactionMS;

			while ((hadSuccess) && (periodEnd >= oldestDataDate)) {
				
				// loopLimit is both the sleep per retry in ms and the amount taken off
				// retryLimitMS. For example, defaultRetryCount 3 and defaultPollSeconds 30 sleep 3
				// s per retry, for at most 10 retries.
				int loopLimit = obj_history.defaultRetryCount  * 1000;
		    	int retryLimitMS = obj_history.defaultPollSeconds * 1000;

				// attempt loop
				do {
					if (logLevel > 1) {
						logIt("... Compaction Rule for "
								+ outerGroup.tableName
								+" is about to compact one period -- nearer = "
								+ outerGroup.logDateFormatter(new Date(periodEnd))
								+ " older = "
								+ outerGroup.logDateFormatter(new Date(periodStart)));
					}

					// Retries continue only while the connection is not prepared and retry budget
					// remains. With a prepared connection, a failure ends the walk at once.
					hadSuccess = doAggregationForOnePeriod(periodStart, periodEnd, true, elapsedInCompaction);
					if (!hadSuccess) {
						// we failed a loop attempt -- log details before we sleep.
						if (logLevel > 1) {
							logIt("... Compaction Rule for "
									+ outerGroup.tableName
									+" doing a sleep before retry -- retryLimitMS = "
									+ retryLimitMS
									+ " nearer = "
									+ outerGroup.logDateFormatter(new Date(periodEnd))
									+ " older = "
									+ outerGroup.logDateFormatter(new Date(periodStart)));
						}
						// we're going to sleep and retry
						retryLimitMS = sleepBeforeDbConnRetry(loopLimit, retryLimitMS);
						if (logLevel > 1) {
							logIt("... Compaction Rule for "
									+ outerGroup.tableName
									+" woke up after sleep after retry -- retryLimitMS = "
									+ retryLimitMS
									+ " nearer = "
									+ outerGroup.logDateFormatter(new Date(periodEnd))
									+ " older = "
									+ outerGroup.logDateFormatter(new Date(periodStart)));
						}
					}
				} while ((!hadSuccess) && (!outerGroup.connectionPrepared) && (retryLimitMS > 0));

				if (hadSuccess) {
					if (logLevel > 1) {
						logIt("... Compaction Rule for "
								+ outerGroup.tableName
								+" has successfully compacted one period -- nearer = "
								+ outerGroup.logDateFormatter(new Date(periodEnd))
								+ " older = "
								+ outerGroup.logDateFormatter(new Date(periodStart)));
					}
					// we are still successful
					periodEnd = periodStart;
					periodStart -= compactionMS;
				} else {
					if (logLevel > 1) {
						logIt("... Compaction Rule for "
								+ outerGroup.tableName
								+" has reached max retry without success -- nearer = "
								+ outerGroup.logDateFormatter(new Date(periodEnd))
								+ " older = "
								+ outerGroup.logDateFormatter(new Date(periodStart)));
					}
				}
			}

			return hadSuccess;
		}

	    private int sleepBeforeDbConnRetry(int loopLimit, int retryLimitMS) {

	    	if (logLevel > 1) {
	    		logIt("... start sleepBeforeDbConnRetry " + outerGroup.tableName
	    		+ " retryRepeatMS = " + loopLimit + " retryLimitMS = " + retryLimitMS);
	    	}
			// The loop repeats the sleep after an early wake-up; an exception ends the wait.
			long startTimeMS = System.currentTimeMillis();
			long loopEndTimeMS = startTimeMS + loopLimit;

			// sleep for loopLimit milliseconds
			while (System.currentTimeMillis() < loopEndTimeMS) {
				try {
					Thread.sleep(loopLimit);
				} catch (Exception e) {
					break;
				}
			}

			retryLimitMS -= loopLimit;

	    	if (logLevel > 1) {
	    		logIt("... after sleepBeforeDbConnRetry " + outerGroup.tableName
	    		+ " retryLimitMS = " + retryLimitMS);
	    	}

	    	return retryLimitMS;	    		
		}	    	

		public boolean doAggregationForAllPeriodsForwards(long oldestDataDate, long compactionFirstDate) {
			
			boolean hadSuccess = true;
			if (oldestDataDate == -1) return true;
			if (compactionFirstDate == -1) return true;
			if (oldestDataDate >= compactionFirstDate) return true;


			if (logLevel > 1) {
				logIt("... Compaction Rule for "
						+ outerGroup.tableName
						+" " + this.toMinString()
						+ " is aggregating multiple periods (forwards): start = "
						+ outerGroup.logDateFormatter(new Date(oldestDataDate))
						+ " end = "
						+ outerGroup.logDateFormatter(new Date(compactionFirstDate)));
			}
			
			// Steps forward from oldestDataDate while the period end stays before
			// compactionFirstDate, so a final partial interval is left for the normal schedule. It
			// also stops once the prior rule's stripe gets too narrow.
			long periodStart = oldestDataDate;
			long periodEnd = periodStart + compactionMS;
			boolean narrowStripe = false;
			while ((hadSuccess) && (periodEnd < compactionFirstDate) && (!narrowStripe)) {
				hadSuccess = doAggregationForOnePeriod(periodStart, periodEnd);

				periodStart = periodEnd;
				periodEnd += compactionMS;
				narrowStripe = checkForMultipleMakingStripeTooNarrow();
			}
			return hadSuccess;
		}

		/**
		 * If we are doing multiple tables, then read from the prior rule's table
		 */
		public void setupRuleTableNames() {
			// In multiple-table mode each rule reads from the prior rule's table and writes to its
			// own baseTableName, forming a chain.
			if (multipleTables && (priorRule != null)) {
				this.tableName = priorRule.baseTableName;
			}
			
		}
	}

	/**
	 * Check the columns for unknown names and illegal types.
	 * @param cancelOnError
	 */
	public void checkColumns(boolean cancelOnError) {

		if (columnTypes == null) return;
		// don't check when there is no columnData (nothing can match)
		if ((!cancelOnError) && (columnData == null)) return;

		Set<Map.Entry<String,String>> columnTypeSet = columnTypes.entrySet();
		if (columnTypeSet == null) return;

		for (Map.Entry<String,String> calcInfoPair : columnTypeSet) {
			String columnName = calcInfoPair.getKey();
			String columnType = calcInfoPair.getValue();
			// A type is checked only when its column name exists in columnData.
			if (validateColumnName(columnName)) {
				validateColumnType(columnName, columnType);
			}
		}
	}

	public GmsTabularData restoreColumnNames(GmsTabularData queryTable) {
		if (logLevel > 0) {
			logIt("...... restoreColumnNames called for table: " + tableName + " " + columnNamesInfo);
		}
		GmsTabularData newTable = null;
		if (queryTable == null) return null;
		if (queryTable.getNumColumns() <= 0) return queryTable;
		if (columnNamesInfo == null || columnNamesInfo.size() == 0) return queryTable;
		
		try {
			// Works on a clone, so the caller's table keeps its names. Matching against the saved
			// print names ignores case.
			newTable = (GmsTabularData)queryTable.clone();
			String[] columnNames = newTable.getColumnNames();
			for (int i = 0; i < columnNames.length; i++) {
				String qna = columnNames[i];
				int ind = newTable.getColumnIndex(qna);
				if (ind >= 0) {
					// replace in the list of names
					for (int k = 0; k < columnNamesInfo.size(); k++) {
						String cna = (String)columnNamesInfo.get(k);
						if (qna.equalsIgnoreCase(cna)) {
							columnNames[ind] = cna;
							if (logLevel > 0) {
								logIt("...... Column Names Info restored for table: " + tableName + " " + cna);
							}
							break;
						}
					}
				}
			}
			
		} catch (Exception e) {
			logIt("ERROR: " + e);
			e.printStackTrace();
		}
		return newTable;
	}

	private boolean validateColumnType(String columnName, String columnType) {
		boolean canProceed = true;

		// With skipVarSetup every type is accepted without a check.
		if (obj_history.skipVarSetup) return true;

		if (columnData == null) return false;

		if ((columnType == null) || (columnName == null)) return false;
		int columnIndex = columnData.getColumnIndex(columnName);
		if (columnIndex == -1) {
			canProceed = false;
		} else {
			// check the calculation type
			obj_function func = new obj_function();
			int gmsType = func.getGroupTypeCode(columnType);
			if (gmsType == -1) {
				logIt("ERROR: Compaction Rules for table: " + tableName + " column name: " + columnName
						+ " column type: " + columnType + " is not valid.");
				canProceed = false;
			}
		}

		return canProceed;
	}

	private boolean validateColumnName(String columnName) {
		boolean canProceed = true;

		if (columnData == null) return false;
		
		// use the saved column name, if one matches
		for (int i = 0; i < columnNamesInfo.size(); i++) {
			String cna = (String)columnNamesInfo.get(i);
			if (columnName.equalsIgnoreCase(cna)) {
				columnName = cna;
				break;
			}
		}
		
		// The lookup uses the saved print name when one matched ignoring case.
		int columnIndex = columnData.getColumnIndex(columnName);
		if (columnIndex == -1) {
			logIt("ERROR: Compaction Rules for table: " + tableName + " column name: " + columnName
					+ " is not valid.");
			canProceed = false;
		}
		return canProceed;
	}

	public boolean hasCompactionRules() {
		boolean hasCompactionRule = false;

		for(CompactionRule aCompactionRule : sortedRules) {
			if (aCompactionRule.isCompactionRule()) {
				hasCompactionRule = true;
				break;
			}
		}

		return hasCompactionRule;
	}

	public String logDateFormatter(Date date) {
		String returnValue = "";
		
		try {
			returnValue = logDateFormat.format(date);
		} catch (Exception e) {
			returnValue = date.toString();
		}

		return returnValue;
	}

	/**
	 * Take the time part smaller than the interval down to a prior interval
	 * @param dateArgStr value
	 * @param dateIntervalValue e.g., 1, 10, etc
	 * @param dateIntervalUnit e.g., "s", "m", "h", "d", "w", "M", "q", "y" (default is "s")
	 * @param incomingDateFormatStr e.g., "yyy-MM-dd HH:mm:ss zzz"
	 * @return the floored date as a string
	 */
	public String dateFloor(String dateArgStr, int dateIntervalValue, String dateIntervalUnit, String incomingDateFormatStr) {
		String returnString;
		returnString = "";

		// An invalid unit sets hasError and the floor comes back as an empty string;
		// floorDateToSamplePeriod then falls back to the current time.
		interpretIntervalAndUnits(dateIntervalValue, dateIntervalUnit);
		if (hasError) return returnString;

		long dateVal = GmsTabularData.dateStringToLong2(dateArgStr);

		long dateInMS=0;
		if (dateUnitCode == 0) {
			// handle smaller than day as special case since it is
			// independent of a time zone
			TimeZone timeZone = calendar.getTimeZone();
			// The local zone offset is added before dividing and removed after, so hour and minute
			// periods align to local wall-clock boundaries. With a +5:30 offset and a 1h period,
			// 10:45 local floors to 10:00 local, not to the UTC hour boundary at 10:30 local.
			long offsetMS = timeZone.getOffset(dateVal);
			long offsetInterval = dateVal + offsetMS;
			long offsetIntervalDivMS = (offsetInterval / periodMS) * periodMS;
			dateInMS = offsetIntervalDivMS - offsetMS;
		} else if ((dateUnitCode == 1) || (dateUnitCode == 2)) {
			// handle day, week
			
			// clear the time fields to zero
			setCalTimeInMillis(calendar, dateVal);
			// Clearing and resetting the calendar drops hours, minutes, seconds and milliseconds,
			// so days and weeks floor to local midnight. For these units only the unit is used;
			// the count held in periodMS plays no part.
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.clear();
			calendar.set(year, month, day, 0, 0, 0);

			if (dateUnitCode == 2) {
				// now set the date to the first day of that week
				int wd = calendar.get(Calendar.DAY_OF_WEEK);
				int fdow = calendar.getFirstDayOfWeek();
				int bump = 0;
				if (wd >= fdow) bump = -(wd - fdow);
				else bump = -(7 - (fdow - wd));
				calendar.add(Calendar.DAY_OF_MONTH, bump);
			}
			dateInMS = calendar.getTimeInMillis();
		} else {
			// handle months, quarters and years by periods of a month
			int monthsPerInterval = getMonthsPerPeriod();
			
			int timeInMonths = calcMonthsSinceEpoch(dateVal);

			// Integer division floors to a multiple of the interval counted from January 1970. For
			// example, 17 months with a quarter interval (3 months) gives 5 * 3 = 15, which is
			// month index 3 of year 1970 + 1.
			int monthsPer = timeInMonths / monthsPerInterval;

			int floorTimeInMonths = monthsPer * monthsPerInterval;

			// interpret as <year, month, day 1> date
			int modMon = floorTimeInMonths % 12;
			int modYear = floorTimeInMonths / 12 + 1970;
			calendar.clear();
			calendar.set(modYear, modMon, 1, 0, 0, 0);
			dateInMS = calendar.getTimeInMillis();
		}
		returnString = toDateTime(dateInMS, incomingDateFormatStr);

		return returnString;
	}	
 
	/**
	 * 
	 * @param theIntervalString The string representation of an interval amount followed by the
	 * interval unit, e.g. 24h, or 6M
	 * 
	 * @return long integer value of the logical date math interval amount in milliseconds
	 */
	public static long getMSForRange(String theIntervalString) throws IllegalArgumentException {
		
		int num=0;
		char unitCode=' ';
		long unitMultiplier = 0;
		boolean isInvalid = false;

		if (theIntervalString.length() >= 2) {
			StringBuffer numStrBuf = new StringBuffer();
			int argLength = theIntervalString.length();
			int pos = 0;

			unitCode = theIntervalString.charAt(pos);	
			while ((pos < argLength) && (unitCode >= '0') && (unitCode <= '9')){
				numStrBuf.append(unitCode);
				pos++;
				if (pos < argLength) unitCode = theIntervalString.charAt(pos);
			}

			try {
				num = Integer.parseInt(numStrBuf.toString());
				switch(unitCode) {
				case 's':	unitMultiplier = 1;	break;
				case 'm':	unitMultiplier = 60;  break;
				case 'h':	unitMultiplier = 60 * 60;  break;
				case 'd':	unitMultiplier = 24 * 60 * 60;  break;
				case 'w':	unitMultiplier = 7 * 24 * 60 * 60;   break;
				case 'M':	unitMultiplier = 31 * 24 * 60 * 60;  break;
				case 'y':	unitMultiplier = 365 * 24 * 60 * 60;  break;
				default:	unitMultiplier = 0; isInvalid = true; break;
				}
			} catch (NumberFormatException nfe) { 
				isInvalid = true;
			}
		} else {
			isInvalid = true;
		}
		if (isInvalid)
			throw new IllegalArgumentException("Badly formed range given: " + theIntervalString);
		
		// For example, "24h" gives 24 * 3600 * 1000 = 86,400,000 ms, and "M" counts 31 days.
		// Throws for strings shorter than two characters, with no leading digits or with an
		// unknown unit.
		long returnVal = ((long)num * unitMultiplier) * 1000;
		
		return returnVal;
	}

	/**
	 * Interpret the date arguments, report an error if not valid
	 * @param dateIntervalValue
	 * @param dateIntervalUnit
	 */
	private void interpretIntervalAndUnits(long dateIntervalValue, String dateIntervalUnit) {
		dateUnitCode = -1;
		// A null or empty unit is treated as seconds.
		if ((dateIntervalUnit == null) || dateIntervalUnit.equals("") || (dateIntervalUnit.equals("s"))) {
			dateUnitCode = 0;
			periodMS = dateIntervalValue * 1000;
		} else if (dateIntervalUnit.equals("m")) {
			dateUnitCode = 0;
			// Units below a day store milliseconds in periodMS, e.g. 15m gives 15 * 60000 =
			// 900,000.
			periodMS = dateIntervalValue * 60000;
		} else if (dateIntervalUnit.equals("h")) {
			dateUnitCode = 0;
			periodMS = dateIntervalValue * 60 * 60000;
		} else if (dateIntervalUnit.equals("d")) {
			dateUnitCode = 1;
			// For day and longer units periodMS holds the plain count, not milliseconds;
			// getMonthsPerPeriod depends on this.
			periodMS = dateIntervalValue ;
		} else if (dateIntervalUnit.equals("w")) {
			dateUnitCode = 2;
			periodMS = dateIntervalValue ;
		} else if (dateIntervalUnit.equals("M")) {
			dateUnitCode = 3;
			periodMS = dateIntervalValue ;
		} else if (dateIntervalUnit.equals("q")) {
			dateUnitCode = 4;
			periodMS = dateIntervalValue ;
		} else if (dateIntervalUnit.equals("y")) {
			dateUnitCode = 5;
			periodMS = dateIntervalValue ;
		}
		
		if (dateUnitCode == -1) {
			handleError(true, -4, "Invalid Date Part: " + dateIntervalUnit);
			dateUnitCode = 0;
		} else if (errorCode == -4) {		    		
			errorCode = 0;
		}
	}

	
	/**
	 * Set the calendar time through a reused Date object.
	 * @param aCalendar
	 * @param dateVal
	 */
	private void setCalTimeInMillis(Calendar aCalendar, long dateVal) {
		if (scratchDate != null) scratchDate.setTime(dateVal);
		else scratchDate = new Date(dateVal);
		if ((aCalendar != null) && (scratchDate != null)) aCalendar.setTime(scratchDate);
	}

	
	/**
	 * Record an error and print it, if there was no previous error.
	 * @param errorStr the error message
	 */
	private void handleError(boolean hasError0, int errorCode0, String errorStr) {
		// Only the first error code is kept and printed. Later errors still update hasError but
		// stay silent until the code is cleared, which toDateTime and interpretIntervalAndUnits do
		// on success.
		this.hasError = hasError0;
		
		//Set error only when there was no previous error.
		if (errorCode == 0) {
			errorCode = errorCode0;
			errorStr = "ERROR: function " + "<" + functionName + ">"
				+ ", " + errorStr;
			System.err.println(errorStr);
		}
	}
	
	
	/**
	 * Create a formatted date String from a long datetime value. If formatStr is null, we use
	 * default format
	 * @param dateInMilliseconds The java.util.Date value in milliseconds
	 * @param formatStr the date format to use.
	 * @return a string representing the given date in the given format, or "" for zero. 
	 */
	public String toDateTime( long dateInMilliseconds, String formatStr ) {
		// A zero time formats as the empty string, so a floor landing exactly on the epoch reads
		// as unparsable in floorDateToSamplePeriod.
		if (dateInMilliseconds == 0L) return "";
		String returnString = "";
		// format the date long
		String dateStr = "" + dateInMilliseconds;
		Date whenAsDate = new Date(dateInMilliseconds);
		returnString = dateStr;
		try {
			if (formatStr != null && !formatStr.equals("")) {
				SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
				returnString = formatter.format(whenAsDate);
			} else {
				DateFormat df = DateFormat.getInstance();
				returnString = df.format(whenAsDate);
			}
			if (errorCode == -3) errorCode = 0; // reset the error
		} catch (Exception e) {
			handleError(false, -3, "Invalid date/time format: " + formatStr);
		}
		return returnString;
	}
	
	
	private int getMonthsPerPeriod() {
		int monthsPerInterval = 0;
		// These units carry the plain count in periodMS, e.g. 2 quarters give 6 months. Any other
		// unit code returns 0, so this must only be reached for codes 3 to 5.
		switch (dateUnitCode) {
			case 3: // month
				monthsPerInterval = (int) periodMS;
				break;
			case 4: // quarter
				monthsPerInterval = (int) periodMS * 3;
				break;
			case 5: // year
				monthsPerInterval = (int) periodMS * 12;
				break;
		}
		return monthsPerInterval;
	}

	private int calcMonthsSinceEpoch(long dateVal) {
		setCalTimeInMillis(calendar, dateVal);
		int timeInMonths = 0;
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		// Months since January 1970 in the calendar's zone, ignoring the day. For example, month
		// index 4 one year after 1970 gives 12 + 4 = 16.
		timeInMonths = (year - 1970) * 12 + month;
		return timeInMonths;
	}

	
	/**
	 * Set the elapsed needed and deletion parameters for the rules.
	 */
	public void setupRuleTimes() {

        for(CompactionRule aCompactionRule : sortedRules) {
          	aCompactionRule.getElapsedNeeded();
			aCompactionRule.findDeletionParameters();
		}
	}


	public void setupRuleTableNames() {
		for(CompactionRule aCompactionRule : sortedRules) {
          	aCompactionRule.setupRuleTableNames();
		}
	}

	
	/** 
	 * Run smoothCompaction in a separate thread
	 */
	public void doSmoothCompaction() {

		if (dbUtils == null) dbUtils = obj_history.du;
		if (dbUtils == null) return;

		if (hasWorkingCompactionRules()) {
		
			// Both ends start at createdDate; the thread widens the start back to the oldest row
			// found.
			Date startDate = obj_history.createdDate;
			Date endDate = obj_history.createdDate;
			synchronized (this) {
				smoothingInProgress = true;
				SmoothingThread st = new SmoothingThread(endDate, startDate);
				st.start();
			}
		} else {
			if (logLevel > 0) logIt("... Smoothing: started and finished for "
					+ tableName
					+ ", no working rules were found so no table changes were made."
					);
		}
	}
	
	

	/**
	 * Mark the rule tables as created: only the first rule when it uses
	 * multiple tables, otherwise all rules.
	 */
	public void markMainTableCanHandleSelectSQL() {
		if (sortedRules.length > 0) {
			CompactionRule testRule = sortedRules[0];
			// With multiple tables only the first rule's table is marked created up front; later
			// rule tables are marked on first write in initTableIfNecessary.
			if (testRule.multipleTables) {
				testRule = sortedRules[0];
				testRule.tableCreated = true;
			} else {
		        for(CompactionRule aCompactionRule : sortedRules) {
		        	aCompactionRule.tableCreated = true;
		        }
			}
		}
	}

	
	/**
	 * Run startup smoothing as a thread
	 *
	 */
	class SmoothingThread extends Thread {

		private Date smoothStart = null;
		private Date smoothEnd = null;
		private int ruleCount = 0;
		
		private TableRuleGroup group;
		
		SmoothingThread(Date theSmoothStart, Date theSmoothEnd) {
			super("SmoothingThread: " + tableName);
			group = TableRuleGroup.this;
			// Daemon, so a running smoothing pass does not keep the process alive.
			setDaemon(true);
			smoothStart = theSmoothStart;
			smoothEnd = theSmoothEnd;
			ruleCount = sortedRules.length;
		}
		
		@Override
		public void run() {
			
			if (logLevel > 0) {
				long startTime = System.currentTimeMillis();
				Timestamp id = new Timestamp(startTime);
				String idTimeStampStr = id.toString();
				logIt(idTimeStampStr.substring(11, 19) + "... Smoothing: started for " + group.tableName);
			}

			// find the oldest date in the rule tables
			for (int i=0;i<ruleCount;i++) {
				// The oldest date is searched in the first rule's table; further rule tables are
				// searched only in multiple-table mode.
				CompactionRule aCompactionRule = sortedRules[i];
				String aTableName = aCompactionRule.baseTableName;
				Date oldestDateInRollupTable = group.dbUtils.getOldestDateInTable(
									group.connection,
									aTableName,
									group.quoteNames,
									group.timestampColumnName,
									(logLevel>1),
									smoothStart);
				// Only an older date widens the window here.
				if (oldestDateInRollupTable != null) {
					if (oldestDateInRollupTable.getTime() < smoothStart.getTime())
						smoothStart = oldestDateInRollupTable;
				}
				logIt("... smoothing: oldest date in  " + group.tableName + " is "
						+ group.logDateFormatter(smoothStart));
				// check the lookback parameter

				if (smoothingLookbackMS > 0) {
					// The lookback can only narrow the window: the start moves later, to the end
					// minus the lookback, and never earlier than the oldest row.
					String smoothingInfoStr = "... requested smoothing start date for ";
					long requestedSmoothingStartMS = smoothEnd.getTime() - smoothingLookbackMS; 
					if (requestedSmoothingStartMS < smoothStart.getTime()) {
						// table is not as old as requested -- so use table's date
						logIt(smoothingInfoStr + group.tableName + " is older than oldest row - will use oldest row date: "
							+ group.logDateFormatter(smoothStart));
					} else {
						smoothStart = new Date(requestedSmoothingStartMS);
						logIt(smoothingInfoStr + group.tableName + " is more recent than oldest row - will use newer requested row date: "
							+ group.logDateFormatter(smoothStart));
					}
				}

				// only multiple table rules look at the further tables
				if (!aCompactionRule.multipleTables) break;
			}
			
			if (logLevel > 0) {
				logIt("... smoothing start date: " + group.tableName + " date = " + group.logDateFormatter(smoothStart));
				logIt("... smoothing end date: " + group.tableName + " date = " + group.logDateFormatter(smoothEnd));
			}
			long[] compactionInfo = new long[1];
			compactionInfo[0] = 0;
			doSmoothingCompactionBetween(smoothStart, smoothEnd, compactionInfo);
			
			if (logLevel > 0) {
				logIt("... Smoothing: finished for " + group.tableName
						+ ", msec=" + compactionInfo[0]);
			}
			// Cleared under the group's lock, matching the set in doSmoothCompaction;
			// doCompactionCheck creates the timer only once this is false.
			synchronized (group) {
				smoothingInProgress = false;
			}
		}



		/**
		 * Do the compaction rules for the period between the two dates, going
		 * backwards in time for each compaction rule.
		 * @param compactionStartDateInMs the start date
		 * @param compactionStopDateInMs the stop date
		 * @param compactionInfo accumulates the elapsed compaction time
		 */
		private void doSmoothingCompactionBetween(Date compactionStartDateInMs, Date compactionStopDateInMs, long[] compactionInfo) {

	        if (compactionStartDateInMs == null) return;
	        if (compactionStopDateInMs == null) return;

	        long[] beginWorkTime = new long[ruleCount];
	        long[] endWorkTime = new long[ruleCount];

			if (logLevel > 0) {
				logIt("");
			}
			// compute the starting and stopping times for each rule
			for (int i=0;i<ruleCount;i++) {

				CompactionRule aCompactionRule = sortedRules[i];

				// Each rule's window ends where the previous rule's window begins, so the windows
				// chain backwards without overlap. For example, a 5m rule with 2h retention covers
				// the last 2h, and a 1h rule after it covers the day before that.
				long rulesMaxBack = aCompactionRule.retentionMS;

				// get time rounded down to the previous period
				long floorStartCompactionInMS = aCompactionRule.floorDateToSamplePeriod(compactionStartDateInMs.getTime());

				// The first rule stops one interval past the floored end, so the period containing
				// the end is included.
				long stopCompactionInMS = aCompactionRule.floorDateToSamplePeriodPlusOne(compactionStopDateInMs.getTime());
				if ((i != 0) && (aCompactionRule.isCompactionRule())) {
					// stop where the prior rule starts
					 stopCompactionInMS = beginWorkTime[i-1];
				}
				// start no earlier than the retention before the stop, nor before the floored start
				long startCompactionInMS = stopCompactionInMS - rulesMaxBack;
				if (floorStartCompactionInMS > startCompactionInMS) {
					startCompactionInMS = floorStartCompactionInMS;
				}

				beginWorkTime[i] = startCompactionInMS;
				endWorkTime[i] = stopCompactionInMS;

				if (logLevel > 0) {
					String msgStr = "... doCompactionBetween: " + group.tableName + aCompactionRule.toMinString() + " compaction start = ";
					if (beginWorkTime[i] != -1) msgStr += group.logDateFormatter(new Date(beginWorkTime[i]));
					else msgStr += "no compaction for raw";
					logIt(msgStr);
					msgStr = "... doCompactionBetween: " + group.tableName + aCompactionRule.toMinString() + " compaction end = ";
					if (endWorkTime[i] != -1) msgStr += group.logDateFormatter(new Date(endWorkTime[i]));
					else msgStr += "no compaction for raw";
					logIt(msgStr);
					logIt("");
				}
			}

			// do the work, from the shortest to the longest period.
			for (int i=0;i<ruleCount;i++) {

				CompactionRule testRule = sortedRules[i];
				if (testRule.isCompactionRule()) {
					// Marked created before aggregating, so the next rule's prior-table check in
					// doActualAggregation lets it proceed.
					testRule.tableCreated = true;
					testRule.doAggregationForAllPeriodsBackwards(beginWorkTime[i], endWorkTime[i], compactionInfo);
				}
			}
		}

	}
	
}
