package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtHistorianCustomHandler;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjsqlds.DatabaseUtilities;
import com.sl.gmsjsqlds.GmsRtViewSqlDs;
import com.sl.gmsjxmldata.GmsXMLOut;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

//Model Name: obj_history

/** Class for storing variable data to history tables and cache data to cache tables.
*/

public class obj_history extends GmsAppObject implements GmsTableVariables
{
  /**
   * The data connection also serves as the lock for every write and batch flush.
   */
  static Connection dataConnection = null;
  /**
   * Used by compaction rule groups, kept apart from writes.
   */
  static Connection compactionConnection = null;
  
  private static int exceptionCount = 0;
  static boolean clearDataOnStart = true;
  static boolean debugFlag = false;
  
  /** If true, compaction database updates are skipped. */
  public static boolean skipCompactionDBUpdates = false;
  
  // Duplicate tag filter table.
  private static Hashtable dupTagTable = new Hashtable();

  // Values stored in data server mode, keyed by variable name.
  private Hashtable dataServerValues = new Hashtable();
  
  /** Map of history tables used by obj_history. */
  public static Hashtable<String,obj_history> historyTables = new Hashtable<>();
  
  // Configuration Rules Hashtable.
  // Keys are history table names.  Values are TableRuleGroup instances.
  public static Hashtable<String,TableRuleGroup> tableRuleGroups = new Hashtable<>();
  
  // Insert batch size and time variables.
  private static int batchSize = 0;
  private static long batchTimeMillis = 0;
  /**
   * 0 means no batch window is open. It is set by the first batched command and reset by
   * clearBatch.
   */
  private static long batchStartMillis;
  
  // Hashtable for insert statement batching.
  private static Hashtable<String,ArrayList<String>> batchCommands = new Hashtable<>();
  
  /**
   * Has effect only with batchTimeMillis > 0; see clearBatchForTag.
   */
  private static boolean storeLastValueOnly;
  private static int batchedCount;

  // Data backlog support.
  static boolean useBacklog = false;
  private static HistBacklogThread backlogThread = new HistBacklogThread();
  
  // KDB support configuration flag.
  public static boolean kdbFlag = false;
  
  public static boolean sharpDatesFlag = false;
  
  public static boolean boolean01Flag = true;
  
  static boolean rebuildAllTables = false;
  static boolean rebuildListedTables = false;
  private static HashMap<String,String> rebuildTableMap = new HashMap<>();
  
  static boolean skipVarSetup = false;
  static boolean skipNewTableCheck = false;
  
  static boolean smoothAllTables = false;
  static boolean smoothListedTables = false;
  private static HashMap<String,String> smoothingTableMap = new HashMap<>();
  static long pendingWriteCount = 0;

  /**
   * 300 seconds.
   */
  static int defaultPollSeconds = 5 * 60;
  static int defaultRetryCount = 30;
  static boolean createTablesDisabled = false;
  
  // timestampMode may be sql, str or none
  /** Time stamp mode, default is <tt>"str"</tt>, other possible values include <tt>"sql"</tt> and <tt>"none"</tt>.
  */
  public static String timestampMode = "str";
  
  // If true, insert statements list column names, in the format:
  //   insert into tablename (column1,column2, ...) values(value1,value2, ...)
  // otherwise, insert statements will contain just the values, e.g.
  //   insert into tablename values(value1,value2, ...)
  /** If true, insert statements list column names; otherwise just column values. */
  public static boolean insertColumnNamesFlag = false;
  
  /** If true, duplicate tag filter will be turned off. */
  public static boolean noDupFilter = false;
  
  /** If true, runs in data server mode. */
  public static boolean dataServerFlag = false;
  
  /** If true, data writes are enabled. */
  public static boolean writeDataFlag = false;
  
  static String defaultDataFilename = "rtvdata.xml";
  
  /** instance of DatabaseUtilities */
  public static DatabaseUtilities du = null;
  
  // Data retention variables. Retention and check interval values are in minutes.
  static long retentionMinutes = -1;
  /**
   * Longest gap between retention deletes; a shorter retention is checked every half retention.
   */
  static long retentionCheckIntervalMinutes = 60;
  static long lastRetentionMillis = 0;
  
  // Startup time stamp.
  static Date createdDate = new Date(System.currentTimeMillis());
  
  static int connectionErrorLimit = 5;
  
  // If true, table compaction rules are used.
  static boolean compactionRulesEnabled = false;
  
  /** Name of the XML file written in data server mode. */
  public static String dataServerFilename = defaultDataFilename;
  
  /** If true, data server output is not written to the data file. */
  public static boolean dataSocketFlag = false;
  
  static boolean verboseStartup = false;
  
  static GmsRtViewHistorianBody historianBody;
  
  // SQL data source.
  private static GmsRtViewSqlDs sqlDataSource = null;
  
  
  /**
   * Null means this instance writes the standard history tables.
   */
  public String historyTableName;
  
  /** If true, row names are stored as the first column of history table rows. */
  public boolean historyTableRowNameFlag;
  
  /** If true, indexes are created on newly created history tables. */
  static boolean createIndexFlag;
  
  
  String timestampColumnName;
  
  /**
   * Caches the timestamp mode found by deleteOldData for this table.
   */
  private String timestampModeOverride = null;
  
  String[] indexColumnNames;
  
  String updateTableName;
  
  /** Boolean indicating whether or not names should be quoted in insert/update SQL and when creating tables.
  * If true, names are quoted with <tt>'"'</tt>.
  */
  boolean quoteNames;
  
  /** Cache tables that have been initialized, keyed by table name. */
  private static Hashtable<String,obj_history> updatedTables = new Hashtable<>();
  
  CachePersister.CachePersistConfig cachePersistConfig;
  
  // The Data Server string buffer.
  private StringBuffer dataLineBuffer = new StringBuffer();
  
  // Flag indicating purge is in progress; writes are skipped while it is set.
  private static boolean purging = false;
  
  // The GmsXMLOut instance that handles xml out.
  private static GmsXMLOut xmlOut = new GmsXMLOut(true);
  
  // XML data lines to write to the data file, keyed by name.
  private static Hashtable dataLines = new Hashtable();
  
  // Local time of the current write, in milliseconds.
  private static long lastTimeMillis;
  
  //for "sql" time stamp
  static String timestampString;
  private Date localTimeDate;
  
   //for "str" time stamp
  private String localDateString;
  private String localTimeMillisString;
  
  // If true, history rows are inserted with PreparedStatements.
  private static boolean usePreparedStatementsFlag = true;
  
  public static boolean usePreparedStatements()
  {
    return usePreparedStatementsFlag;
  }
  
  public static void setUsePreparedStatements(boolean tf)
  {
    usePreparedStatementsFlag = tf;
  }
  
  
  /**
  * Creates an instance of <tt>obj_history</tt>.
  */
  public obj_history()
  {
    g$width = 144;  
      g$height = 32;  
      g$xloc = -72;    
      g$yloc = -16;   
      g$wcextent = new Rectangle(-720, -160, 1440, 320);
      g$wcextent2 = new Rectangle(g$wcextent);
      g$xpsf = 10;
      g$psf = 80;
  }
  
  
  public String getModelName()
  {
    return "obj_history";
  }
  
  public void paintObject(GmsModelCode gmsCode, GmsModel gmsModel, Graphics g, GmsMatrix gmsMatrix)
  {
  
  
  }
  
  /** Sets the variables used by this history model: (1) array of variable names, (2) array of variable data types,
  * (3) array of table names handled by the variables.
  * @param numTables   number of variables
  * @param tableVarNames   variable names
  * @param tableVarTypes   variable data types
  * @param tableNames   table names handled by the variables
  */
  public void setHistoryVars(int numTables, String[] tableVarNames, int[] tableVarTypes, 
				       String[] tableNames)
  {
   // When skipVarSetup is set, the previous arrays are kept. Otherwise copies are stored, so later
   // changes to the caller's arrays are not seen.
   if (skipVarSetup) return;
  
    this.varNames = (String[])tableVarNames.clone();
    this.varTypes = (int[])tableVarTypes.clone();
    this.varTableNames = (String[])tableNames.clone();
  
  }
  
  // Names of data tables handled by GMS variables.
  private String varTableNames[] = null;
  
  // GMS variable names
  private String[] varNames = null;
  
  // GMS variable types
  private int[] varTypes = null;
  
  /** Returns <tt>varNames</tt>. */
  public String[] getGmsVarNames()
  {
    return this.varNames;
  }
  
  /** Returns <tt>varTypes</tt>. */
  public int[] getGmsVarTypes()
  {
    return this.varTypes;
  }
  
  public int getGmsIntVar(int index)
  {
    return 0;
  }
  
  public double getGmsDoubleVar(int index)
  {
    return 0;
  }
  
  public String getGmsStringVar(int index)
  {
    return "";
  }
  
  /** If dataServerFlag, returns from <tt>dataServerValues</tt> the Object value for the specified name. Otherwise returns <tt>null</tt>. */
  public Object getGmsArrayVar(String name)
  {
    // Values are kept only in data server mode. Any other mode, or a null name, returns null.
    if (dataServerFlag) {
      if (name == null) {
        return null;
      }
      
      Object varValue = dataServerValues.get(name);
      
      return varValue; 
    }
    
    return null;
  }
  
  public void setGmsVar(int index, int value)
  {
    if (useBacklog) {
      // With backlog on, values are queued for the backlog thread instead of written now. An int
      // is widened to Double.
      backlogThread.addItemToBacklog(this, this.varTableNames[index], Double.valueOf(value));
    } else {
      storeData(this.varTableNames[index], (double)value);
    }
  }
  
  public void setGmsVar(int index, double value)
  {
    if (useBacklog) {
      backlogThread.addItemToBacklog(this, this.varTableNames[index], Double.valueOf(value));
    } else {
      storeData(this.varTableNames[index], value);
    }
  }
  
  public void setGmsVar(int index, String value)
  {
    int type;
    // For type code 32768, outside history and cache table instances, a value that parses as a
    // double is stored through the double path. Only an unparsable value is stored as a string.
    if ((type = getGmsVarTypes()[index]) == 32768) {
    
      // Unless this is a history or cache table value, try to store it
      // as a double value before storing it as a string value.
      if (historyTableName != null || updateTableName != null) return;
      
      try {
        double val = java.lang.Double.valueOf(value).doubleValue();
        setGmsVar(index, val);
        
       return;
      }
      catch (Exception ex) {
        // pass
      }
      
    }
    
    if (useBacklog) {
      backlogThread.addItemToBacklog(this, this.varTableNames[index], value);
    } else {
      storeData(this.varTableNames[index], value);
    }
  }
  
  public void setGmsArrayVar(String tableName, Object value)
  { 
    if (useBacklog) {
      backlogThread.addItemToBacklog(this, tableName, value);
    } else {
      storeData(tableName, value);
    }
  }
  
  public void updateVariables()
  {
  
  }
  
  public static void resetDupTagFilter()
  {
    dupTagTable.clear();
  }
  
  /**
   * The first instance to store a tag owns it. Later stores of the same tag from other instances
   * are dropped. Callers append "_gDbl" or "_gStr", so one name can appear once in each standard
   * table.
   */
  private boolean filterDupTag(String tag)
  {
    // If filter is off, return false
    if (noDupFilter) return false;
  
    // Check for duplicate variable name.
    // When found, if from another obj_history instance return true, otherwise false
    obj_history gms;
    if ((gms = (obj_history)dupTagTable.get(tag)) != null) {
      if (gms != this) {
        return true;
      } else {
        return false;
      }
    }
    
    // Otherwise save this tag and return false
    dupTagTable.put(tag, this);
    return false;
  }
  
  // Replaces single quotes in the tag with back quotes.
  private String encodeTag(String tag)
  {
    // Single quotes become back quotes, one character for one, so the result has the tag's length
    // before trim. The result is then trimmed, e.g. "it's " becomes "it`s". Data server mode
    // returns the tag untouched.
    if (dataServerFlag) return tag;
    
    if (tag == null) return tag;
    if (tag.equals("")) return tag;
    if (tag.indexOf("'") < 0) return tag; // return the string as is
    
    StringBuffer sbStr = new StringBuffer(tag);
    StringBuffer sbNew = new StringBuffer();
    sbNew.setLength(sbStr.length());
    
    String ts = "\\";
    String tsp = " ";
    String tsq = "\"";
    String tsQ = "'";
    String ts2 = "`";
    char tc = ts.charAt(0);
    char tcp = tsp.charAt(0);
    char tcq = tsq.charAt(0);
    char tcQ = tsQ.charAt(0);
    char tc2 = ts2.charAt(0);
    char ch;
    
    int nn = 0;
    int ii = 0;
    while(ii < tag.length()) {
        if((ch = sbStr.charAt(ii)) == tcQ) sbNew.setCharAt(nn++, tc2 );
        else sbNew.setCharAt(nn++, ch);
        ii++;
    }
    
    return sbNew.toString().trim();
  }
  
  /**
   * The pending commands are copied and the shared map cleared before executing. Commands added
   * meanwhile land in a fresh map. A failing command is logged and skipped, and the rest are still
   * committed together.
   */
  public static void doBatch()
  {
    if (batchCommands.isEmpty()) return;
    
    // Skip if writing is not currently allowed.
    if (!writeCheck()) return;
    
    long beginMillis = System.currentTimeMillis();
    Statement stmt = null;
    String sqlCmd = null;
    
    try {
      // 
      // Perform commit. 
      //
      int cmdCount = 0;
      
      // Make a copy of the command map and clear the original map.
      Hashtable<String,ArrayList<String>> cmdMap = (Hashtable<String,ArrayList<String>>)batchCommands.clone();
      clearBatch();
      
      synchronized(dataConnection) {
      
        stmt = dataConnection.createStatement();
        boolean autoCommitOn;
        // Autocommit is turned off so the whole batch commits at once. It is restored afterwards
        // only if it was on before.
        if (autoCommitOn = dataConnection.getAutoCommit()) {
          setAutoCommit(false);
        }
        
        for (ArrayList<String> cmdArray : cmdMap.values()) {
          for (String cmdStr : cmdArray) {
        
            try {
              sqlCmd = cmdStr;
              stmt.executeUpdate(sqlCmd);
              ++cmdCount;
            } catch (Exception ex) {
              System.err.println("SQLException: " 
                                + ex.getMessage() + " while attempting: " + sqlCmd);
              }
            }
        }
          
        dataConnection.commit();
        
        stmt.close();
        
        if (autoCommitOn) {
          setAutoCommit(true);
        }
      }
      
      stmt = null;
      
      long commitMillis = System.currentTimeMillis();
      if (debugFlag) {
            System.out.println(GmsRtViewHistorianBody.getResourceString("msg_committingRecords") 
                                                                  + " <" + cmdCount + ">, msec = " + (commitMillis - beginMillis));
      }
    }
    catch (Exception ex) {
            System.err.println("SQLException: "+ ex.getMessage());
            if (stmt != null) {
              try { stmt.close(); }
              catch (Exception ex2) { /* pass */ }
            }
            
              checkConnectionAfterException(ex);
    }
  }
  
  private static synchronized void clearBatch()
  {
    batchCommands.clear();
    batchedCount = 0;
    batchStartMillis = 0;
  }
  
  /**
   * The size trigger is ignored in last-value-only mode. The time trigger needs batchStartMillis,
   * which dbwrite sets on the first batched command. Example: with batchTimeMillis 5000, the batch
   * flushes on the first check at or after 5 seconds.
   */
  private static boolean doBatchIfDue()
  {
    boolean batchIt = false;
    if (!storeLastValueOnly && batchSize > 0) {
      if (batchedCount >= batchSize) batchIt = true;
    }
    if (!batchIt && batchTimeMillis > 0 && batchStartMillis > 0) {
      long elapsedMillis = System.currentTimeMillis() - batchStartMillis;
      if (elapsedMillis >= batchTimeMillis) batchIt = true;
    } 
    if (!batchIt) return false;
    
    doBatch();
    return true;
  }
  
  public static boolean batchIsEmpty()
  {
    return (batchCommands == null || batchCommands.isEmpty());
  }
  
  /**
   * Acts only in last-value-only mode with time batching on. It drops this tag's pending commands
   * so only the newest value is committed. If the batch was due, it was just flushed and there is
   * nothing left to clear.
   */
  private void clearBatchForTag(String suffix)
  {
    if (!storeLastValueOnly || batchTimeMillis <= 0) return;
    
    // Check for batch commit of pending data, 
    // then clear pending commands for this tag.
    if (doBatchIfDue()) return;
    
    ArrayList<String> cmds;
    if ((cmds = getCmdsForTag(suffix)) == null) return;
    
    // Clear it.
    batchedCount -= cmds.size();
    if (batchedCount < 0) batchedCount = 0;
    
    cmds.clear();
  }
  
  private ArrayList<String> getCmdsForTag(String suffix)
  {
    String s = addTagBatchSuffix(suffix);
    return batchCommands.get(s);
  }
  
  // Increments count of batched statements.
  private void addCmdForTag(String suffix, String cmdStr)
  {
    ArrayList<String> cmds;
    if ((cmds = getCmdsForTag(suffix)) == null) {
      cmds = new ArrayList<>();
      batchCommands.put(addTagBatchSuffix(suffix), cmds);
    }
    
    cmds.add(cmdStr);
    ++batchedCount;
  }
  
  /**
   * In last-value-only mode, "@" plus this instance's hash code is appended. Instances sharing a
   * tag then keep separate command lists, e.g. "cpu" becomes "cpu@12345". Appending is skipped if
   * the suffix is already there, so calling it twice gives the same key.
   */
  private String addTagBatchSuffix(String suffix)
  {
    if (!storeLastValueOnly) return suffix;
    
    // Append hash code suffix.
    final String hashCodeSuffix = "@" + String.valueOf(this.hashCode());
    
    // If suffix already includes hash code, that is ok.
    if (!suffix.endsWith(hashCodeSuffix)) suffix += hashCodeSuffix;
    
    return suffix;
  }
  
  private void storeLocalTimeStamps()
  {
    // Every timestamp form comes from one millisecond value, so the "str" and "sql" columns of a
    // row agree.
    lastTimeMillis = System.currentTimeMillis();

       // For "sql" time stamp
       localTimeDate = new Date(lastTimeMillis);
       localDateString = DateFormat.getDateTimeInstance().format(localTimeDate);
       
       // For "str" time stamp.
       localTimeMillisString = String.valueOf(lastTimeMillis);
       
       Timestamp ts = new Timestamp(lastTimeMillis);
       timestampString = ts.toString();
  }
  
  /** Quotes the identifier if quoteNames is set or it contains a space or dash. */
  public String quoteID(String value)
  {
    return obj_history.quoteID(value, quoteNames);
  }
  
  /** Quotes the identifier if doQuote is set or it contains a space or dash. */
  static public String quoteID(String value, boolean doQuote)
  {
    // The value must be non-empty, because the first character is read unconditionally. Names
    // starting with "*" or '"' are never wrapped, so quoted names are not quoted twice.
    if (value == null) return null;
    
    char firstChar = value.charAt(0);
    
    if (firstChar != '*' && firstChar != '\"') {
        
      // If asked to quote or value includes special char, quote it.
      if (doQuote || value.indexOf(' ') >= 0 || value.indexOf('-') >= 0)
        return "\"" + value + "\"";
    }
    return value;
  }
  
  /** Appends the identifier to the builder, quoted if needed. */
  private void quoteID(String value, StringBuilder sb)
  {
    // Same rules as quoteID(String, boolean) with quoteNames, but appends to sb. Null appends
    // nothing.
    if (value == null) return;
    
    char firstChar = value.charAt(0);
    
    if (firstChar != '*' && firstChar != '\"') {
        
      // If asked to quote or value includes special char, quote it.
      if (quoteNames || value.indexOf(' ') >= 0 || value.indexOf('-') >= 0) {
        sb.append('\"');
        sb.append(value);
        sb.append('\"');
        
        return;
      }
    }
    sb.append(value);
  }
  
  /** Sets the list of tables to rebuild.
  * Returns count of entries added to the map.
  * @param tableList    ArrayList of table names
  */
  static public int createRebuildMap(ArrayList<String> tableList)
  {
    rebuildTableMap.clear();
    int num = 0;
    for (String tName : tableList) {
      rebuildTableMap.put(tName, tName);
      ++num;
    }
    
    return num;
  }
  
  /** Tells if the specified table will be rebuilt.
  * @param tName   table name
  */
  static public boolean willRebuildTable(String tName)
  {
    if (rebuildAllTables) return true;
    if (rebuildListedTables && rebuildTableMap.containsKey(tName)) return true;
    
    return false;
  }
  
  /** Writes a double value to the standard history table.
  * @param varName   variable name
  * @param value   variable value
  */
  void storeData(String varName, double value)
  {
    // Check for duplicate variable name -- return if a dup name is found.
    if (filterDupTag(varName + "_gDbl")) return;
    
    // Return if standard tables are not in use.
    if (!useStandardTables()) return;
    
    if (!writeCheck()) return;
    
    // Store the time stamps.
    storeLocalTimeStamps();
    
    if (dataServerFlag) {
            if (debugFlag) {
                System.out.println(value + "\t" + varName);
      }
      
            // Clear and then append the buffer.
            dataLineBuffer.setLength(0); 
      xmlOut.appendData(dataLineBuffer, varName, value);
            
            // Call putDataLine.
            this.putDataLine(varName, dataLineBuffer);
            
            return;
        }
        
    String varNameStr = encodeTag(varName);
        
        StringBuffer sb = new StringBuffer();
        sb.append("insert into ");
        sb.append(historianBody.historyTableName); 
        sb.append(" values('");
        sb.append(varNameStr);
        sb.append("'");
        sb.append(getTimestampSqlStr());
        sb.append(",");
            sb.append(du.getSqlStr(value, 8));
            sb.append(")");
        
        String query = sb.toString();
      
    if (debugFlag) System.out.println("new double data\t[" + query + "]");
    
    this.clearBatchForTag(varName);
        dbwrite(query, varName);
  }
  
  /** Writes a string value to the standard string history table.
  * @param varName   variable name
  * @param value   variable value
  */
  void storeData(String varName, String value)
  {
    // Check for duplicate variable name -- return if a dup name is found.
    if (filterDupTag(varName + "_gStr")) return;
    
    // Return if standard history tables are not in use.
    if (!useStandardTables()) return;
        
    if (!writeCheck()) return;
    
    // Store the time stamps.
    storeLocalTimeStamps();
    
    if (dataServerFlag) {
            if (debugFlag) {
                System.out.println(value + "\t" + varName);
      }
      
            // Clear and then append the buffer.
            dataLineBuffer.setLength(0); 
      xmlOut.appendData(dataLineBuffer, varName, value);
            
            // Call putDataLine.
            this.putDataLine(varName, dataLineBuffer);
            
            return;
        }
    
    String varNameStr = encodeTag(varName);
        
        StringBuffer sb = new StringBuffer();
        sb.append("insert into ");
        sb.append(historianBody.historyTableName + "_S");
        sb.append(" values('");
        sb.append(varNameStr);
        sb.append("'");
        sb.append(getTimestampSqlStr());
        sb.append(",");
        sb.append(du.getSqlStr(value, 256));
            sb.append(")");
        
        String query = sb.toString();
      
    if (debugFlag) System.out.println("new string data\t[" + query + "]");
      
    this.clearBatchForTag(varName);
        dbwrite(query, varName);
  }
  
  /** Writes the table data to the appropriate database table, as needed.
  * @param name   variable name
  * @param table   Object (GmsTabularData instance)
  */
  synchronized void storeData(String name, Object table)
  {
    // handle data server case (variable may be array or scalar)
    if (dataServerFlag && (table != null)) {
      dataServerValues.put(name, table);
    }
    
    // Not a table? Return
    if (!(table instanceof GmsTabularData)) return;
    
    // This is a table. Check for writeability (e.g. connection).
    if (!writeCheck(GmsRtHistorianCustomHandlerFactory.getInstance() == null)) return;
    
    // Store the time stamps.
    storeLocalTimeStamps();
    
    GmsTabularData varTable = (GmsTabularData)table;
    
    if (dataServerFlag) {
            // In data server mode, tables are kept as XML lines keyed by the variable's table
            // name, and later written by writeDataFile.
            int vindex = this.getVarIndex(name);
            if (vindex >= 0) {
        String tableName = varTableNames[vindex];
                storeTableDataToXmlString(tableName, varTable);
            }
            return;
        }
    
    // A table that is both a history and a cache table is written to both. Only when it is neither
    // are cells stored as scalars in the standard tables.
    boolean storedTable = false;
    // If history table, do special write to that table.
    if (historyTableName != null) {
            this.insertTableDataIntoDb(name, historyTableName, varTable);
            storedTable = true;
        }
    
    // If cache table, do special write to that table.
    if (updateTableName != null) {
            this.updateDbTable(name, updateTableName, varTable);
            storedTable = true;
        }
    
    if (storedTable) return;
    
    // Otherwise determine the table name for the given variable.
    int vindex = this.getVarIndex(name);
    if (vindex < 0) return;
    String tableName = varTableNames[vindex];
    
    clearBatchForTag(tableName);

    // Store as scalars.
    int numColumns = varTable.getNumColumns(); 
    // Every cell becomes its own row in the standard tables, taken column by column.
    for (int column = 0; column < numColumns; column++) {
      for (int row = 0; row < varTable.getNumRows(); row++) {
      this.storeTableDataToDbAsScalars(tableName, varTable, row, column);
            }
        } 
  }
  
  private void storeTableDataToDbAsScalars(String varName, GmsTabularData varTable, int row, int column)
  {
    int columnType;
    String tableName;
    String rawStr;
    String varNameStr;
    
    // Do not store if this is a data server.
    if (dataServerFlag) return;
    
    // Check for writeability.
    if (!writeCheck()) return;
    
    if (!useStandardTables()) return;
    
    columnType = varTable.getColumnTypeCodes()[column];
    
    varNameStr = encodeTag(varName);
    String query = null;
    // Type 256 goes to the string table; 2, 3, 4 and 8 go to the numeric table. Cells of any other
    // type are not stored.
    if (columnType == 256) {
      tableName = historianBody.historyTableName + "_S";
      rawStr = varTable.getCellValue(row, column);
      query = "insert into " + tableName + " values('" + varNameStr + "'"
                              + getTimestampSqlStr()
                              + "," +
                              du.getSqlStr(rawStr, 256)
                              + ")";
      
      if (debugFlag) System.out.println(rawStr + "\t" + varName); 
      
    } else if (columnType == 2 ||
          columnType == 3 ||
          columnType == 8 ||
          columnType == 4) {
      tableName = historianBody.historyTableName;
      double rawValue = varTable.getDoubleCellValue(row, column);
      query = "insert into " + tableName + " values('" + varNameStr + "'"
                              + getTimestampSqlStr()
                              + "," + du.getSqlStr(rawValue, 8)
                              + ")";
      
      if (debugFlag) System.out.println(rawValue + "\t" + varName); 
      
    }
    
    if (query != null) dbwrite(query, varName);
  }
  
  /** Creates the table in the database, if need be, and then writes the GmsTabularData instance to it.
  * @param dataName   variable name
  * @param dbTableName   database table name
  * @param table   table data
  */
  synchronized private void insertTableDataIntoDb(String dataName, String dbTableName, GmsTabularData table)
  {
    // Not operative in data server mode.
    if (dataServerFlag) return;
    
    // Return if no table data.
    if (table == null || table.getNumRows() <= 0) return;
    
    // "__cacheDelete" is a cache-table operation and is never written to a history table.
    if (dataName.equals("__cacheDelete")) return;
    
    GmsRtHistorianCustomHandler customHandler;
    
    // With a custom handler installed, it does all writing, and the connection is not required.
    if ((customHandler = GmsRtHistorianCustomHandlerFactory.getInstance()) != null) {
      // If there is a custom handler, let it write the table, if writes are allowed.
      if (writeCheck(false)) {
        this.customHandlerWrite(customHandler, dataName, dbTableName, table);
      }
      return;
    }
    
    // Return if writing is not allowed.
    if (!writeCheck()) return;
    
    // Before inserting data check for existence of the table in the history tables map.
    if (!this.historyTables.containsKey(dbTableName)) {
      
      // Make an entry in the map for this history table.
      this.historyTables.put(dbTableName, this);
      
      // Maybe set up configuration rules for this history table.
      TableRuleGroup rulesGroup;
      if (compactionRulesEnabled) {
        if ((rulesGroup = getTableRuleGroup(dbTableName)) != null) {
          if (!rulesGroup.compactionEnabled) {
            rulesGroup.columnData = table;
            analyzeRules(rulesGroup);
          }
        }
      }
      
      // If the table does not exist, create it and setup any indices.
      boolean createdNewTable = false;
      
      boolean hasTimestampColumn = timestampColumnName != null;
      
      // Timestamp columns are added only when the table does not name its own timestamp column.
      if (initDbTable(dbTableName, table, !hasTimestampColumn, indexColumnNames)) {
        createdNewTable = true;
        
        // Indexes are created only for tables created on this call, never for tables that already
        // existed.
        if (createIndexFlag && hasTimestampColumn) {
          createIndexOnTable(dbTableName, new String[] {timestampColumnName}, "rtvts");
        }
      }
      
      // The composite index lists the index columns, then the timestamp column if there is one.
      // Example: {"host","app"} plus "ts" gives an index on (host,app,ts) named with prefix
      // "rtvpk".
      if (createdNewTable && createIndexFlag && indexColumnNames != null && indexColumnNames.length > 0) {
        int len = indexColumnNames.length;
        if (hasTimestampColumn) ++len;
        String[] indexNames = new String[len];
        System.arraycopy(indexColumnNames, 0, indexNames, 0, indexColumnNames.length);
        if (hasTimestampColumn) indexNames[len - 1] = timestampColumnName;
        createIndexOnTable(dbTableName, indexNames, "rtvpk");
      }
    }
    
    setAutoCommit(true);
    
    String batchTag = getTagForBatch(dataName, dbTableName);
    clearBatchForTag(batchTag);
    
    if (usePreparedStatements()) {
      insertDataIntoDbTable(dbTableName, batchTag, table, true, historyTableRowNameFlag);
    } else {
      int numRows = table.getNumRows();
      for (int row = 0; row < numRows; ++row) {
        insertRowIntoDbTable(dbTableName, batchTag, table, row, true, historyTableRowNameFlag);
      }
    }
  }
  
  // Obtains string to be used for batching, with a fallback value of dbTableName.
  private String getTagForBatch(String dataName, String dbTableName)
  {
    // Batch tag is the variable's table name when known and non-empty, otherwise the database
    // table name.
    String cacheName = null;
    int varIndex;
    if ((varIndex = getVarIndex(dataName)) >= 0) {
      cacheName = varTableNames[varIndex];
    }
    if (cacheName != null && cacheName.length() > 0) return cacheName;
    
    cacheName = dbTableName;
    
    return cacheName;
  }
  
  private static void setAutoCommit(boolean autoCommit)
  {
    if (dataConnection == null) return;
    
    synchronized(dataConnection) {
      try {
        if (dataConnection.getAutoCommit() != autoCommit) {
          dataConnection.setAutoCommit(autoCommit);
        }
      }
      catch (SQLException sex) {
        System.out.println(sex);
      }
    }
  }
  
  private boolean initDbTable(String dbTableName, GmsTabularData table, boolean fixTimeStampFlag, String[] indexColumnNames)
  {
    boolean createdNewTable = false;
    
    Hashtable tableTable = CreateHistoryTable.existingTables;
    
    // existingTables is keyed by upper-case table name.
    if (tableTable.get(dbTableName.toUpperCase()) == null)
    {
      
      if (!createTablesDisabled) 
        createdNewTable = CreateHistoryTable.createTable(dataConnection, dbTableName, table, fixTimeStampFlag, quoteNames, indexColumnNames);
      
    }
    else
    {
      // An existing table is rebuilt if listed. Otherwise it is cleared on start, and only when
      // not clearing is smoothing considered.
      if (willRebuildTable(dbTableName)) {
        createdNewTable = CreateHistoryTable.rebuildTable(dataConnection, dbTableName, table, fixTimeStampFlag, quoteNames, indexColumnNames);
        
      } else {
      
        // No table rebuild, but if table clear option or smooth table option are set, handle either here.
        if (clearDataOnStart) {
          obj_history.deleteTableData(dbTableName, quoteNames);
        } else if (smoothAllTables || smoothListedTables) {
          setupRunSmoothCompaction(dbTableName, table);
        }
      }
    }
    
    return createdNewTable;
  }
  
  public static void setupRunSmoothCompaction(String dbTableName, GmsTabularData table)
  {
    if (compactionRulesEnabled && willSmoothTable(dbTableName)) {
    
      TableRuleGroup rulesGroup;
      if ((rulesGroup = getTableRuleGroup(dbTableName)) != null) {
        if (!rulesGroup.compactionEnabled) {
          rulesGroup.columnData = table;
          analyzeRules(rulesGroup);
        }
      }
      
      // Smoothing runs even when the group was analyzed earlier.
      if (rulesGroup != null) rulesGroup.doSmoothCompaction();
    }
  }
  
  // Sets up rules without running smooth compaction.
  public static void doRuleSetup(String dbTableName, GmsTabularData table)
  {
    if (compactionRulesEnabled) {
    
      TableRuleGroup rulesGroup;
      if ((rulesGroup = getTableRuleGroup(dbTableName)) != null) {
        if (!rulesGroup.compactionEnabled) {
          rulesGroup.columnData = table;
          analyzeRules(rulesGroup);
        }
      }
    }
  }
  
  static public int createSmoothingMap(ArrayList<String> tableList)
  {
    smoothingTableMap.clear();
    int num = 0;
    for (String tName : tableList) {
      smoothingTableMap.put(tName, tName);
      ++num;
    }
    
    return num;
  }
  
  /** Tells if the specified table will be smoothed.
  * @param tName   table name
  */
  static public boolean willSmoothTable(String tName)
  {
    if (smoothAllTables) return true;
    // The name is lower-cased before lookup, so listed smoothing tables must be entered in lower
    // case.
    if (smoothListedTables && smoothingTableMap.containsKey(tName.toLowerCase())) return true;
    
    return false;
  }
  
  private void createIndexOnTable(String tableName, String[] columnNames, String indexPrefix)
  {
    if (columnNames == null || columnNames.length == 0) return;
    
    String indexName = makeIndexName(indexPrefix, tableName);
    
    StringBuilder sbSql = new StringBuilder(200);
    sbSql.append("CREATE INDEX ");
    quoteID(indexName, sbSql);
    sbSql.append(" ON ");
    quoteID(tableName, sbSql);
    sbSql.append(" (");
    for (int i = 0; i < columnNames.length; ++i) {
      if (i > 0) sbSql.append(",");
      quoteID(columnNames[i], sbSql);
    }
    sbSql.append(")");
    
    String sql = sbSql.toString();
    if (debugFlag) System.out.println(sql);
    try {
      synchronized(dataConnection) {
        Statement stmt = dataConnection.createStatement();
        stmt.executeUpdate(sql);
        
        stmt.close();
      }
    }
    catch (SQLException sex) {
      System.out.println("Can't create index on " + tableName + ": " + sex);
    }
  }
  
  // For database types 3 and 7, index names longer than 30 characters are shortened using a hash of the table name.
  private String makeIndexName(String indexPrefix, String tableName)
  {
    String indexName = indexPrefix + "_" + tableName;
    if (indexName.length() > 30) {
      if (du.dbType == 3 
                || du.dbType == 7) {
        int hashedName = 0;
        for (int i = 0; i < tableName.length(); ++i) {
          hashedName += tableName.charAt(i) * (i + 1);
        }
        indexName = indexPrefix + Integer.toString(hashedName, 16).toUpperCase() + '_' + tableName;
        indexName = indexName.substring(0, 30);
      }
    }
    
    return indexName;
  }
  
  private void insertRowIntoDbTable(String dbTableName, String batchTag, GmsTabularData table, 
                  int row, boolean fixTimeStampFlag, boolean rowNameFlag)
  {
    StringBuilder sbSql = new StringBuilder();
    
    // Start with the preamble to the appropriate table.
    if (kdbFlag) {
      sbSql.append("q).u.upd [`");
      sbSql.append(dbTableName);
      sbSql.append(";");
    } else {
      sbSql.append("insert into ");
      sbSql.append(quoteID(dbTableName));
    }
    
    // Append the column names clause?
    if (insertColumnNamesFlag) {
      sbSql.append(" (");
      String[] colArray = table.getColumnNames();
      for (int i = 0; i < table.getNumColumns(); i++) {
        if (i > 0) sbSql.append(",");
        quoteID(colArray[i], sbSql);
      }
      
      if (fixTimeStampFlag) {
        sbSql.append(getTimestampColNames());
      }
      
      sbSql.append(")");
    }
    
    // Append the VALUES preamble.
    if (kdbFlag) {
      sbSql.append("(");
    } else {
      sbSql.append(" values(");
    }
    
    // Append row name field/column?
    if (rowNameFlag) {
      sbSql.append(du.getSqlStr(table.getRowNames()[row], 256));
      if (table.getNumColumns() > 0) sbSql.append(du.getSqlFieldSeparator());
    }
    
    // Append data value fields/columns
    for (int column = 0; column < table.getNumColumns(); column++) {
    
      if (column > 0) sbSql.append(du.getSqlFieldSeparator());
      String cellValue = du.getCellSqlStr(table, row, column);
      sbSql.append(cellValue);
    }
    
    if (fixTimeStampFlag) {
      sbSql.append(getTimestampSqlStr());
    }
    
    sbSql.append(")");
    
    if (kdbFlag) sbSql.append("]");
    
    if (debugFlag) {
      System.out.println(sbSql.toString());
    }
    
    dbwrite(sbSql.toString(), batchTag);
  }
  
  // Writes table data to a cache table.
  // Without index columns, the table is cleared and all rows are inserted;
  // otherwise rows matching the index columns are replaced.
  synchronized private void updateDbTable(
                                 String dataName, String dbTableName,
                                 GmsTabularData table
                                 )
  {
    // Return if no table name or no table data.
    if (dbTableName == null || dbTableName.length() == 0 ||
          table == null || table.getNumRows() <= 0) return;
    
    // Not operative in data server mode.
    if (dataServerFlag) return;
      
    // Return if writing is not allowed.
    if (!writeCheck()) return;
    
    // KDB syntax is not supported for cache tables; this throws instead of writing.
    if (kdbFlag) throw new RuntimeException("kbdFlag not supported for updating cache current table");
    
    boolean isCacheDeleteFlag = dataName.equals("__cacheDelete");
    
    // The first call for a table name creates it if needed. If that first call is a cache delete,
    // the table is marked as set up and nothing else is done.
    boolean initializedTable = updatedTables.containsKey(dbTableName);
    if (!initializedTable) {
      updatedTables.put(dbTableName, this);
      
      if (isCacheDeleteFlag) return;
      
      boolean createdNewTable = false;
      if (this.initDbTable(dbTableName, table, false, indexColumnNames)) {
        createdNewTable = true;
        if (createdNewTable && indexColumnNames != null) {
          createIndexOnTable(dbTableName, indexColumnNames, "rtvpk");
        }
      }
    }
    
    setAutoCommit(true);
    
    String batchTag = getTagForBatch(dataName, dbTableName);
    
    // Without index columns the whole cache table is emptied and every row reinserted.
    if (indexColumnNames == null && !isCacheDeleteFlag) {
      clearBatchForTag(batchTag);
      deleteTableData(dbTableName, quoteNames);
        for (int row = 0; row < table.getNumRows(); row++) {
          insertRowIntoDbTable(dbTableName, batchTag, table, row, false, false);
      }
        
        return;
    }
    
    this.replaceRowsInTable(table, dbTableName, indexColumnNames, isCacheDeleteFlag, batchTag);
    }
    
  /**
   * For each row, rows with matching index column values are deleted, then the row is inserted,
   * unless this is a cache delete. Index columns not present in the table data are left out of the
   * where clause.
   */
  private void replaceRowsInTable(GmsTabularData table, String dbTableName, String[] indexColumnNames, 
                                                              boolean isCacheDeleteFlag, String batchTag)
  {
    clearBatchForTag(batchTag);
    StringBuilder sbSql = new StringBuilder();
    
        // Use a temporary batch size for larger tables when batching is off.
        int temporaryBatchSize = 0;
        // When batching is off and the table has 10 or more rows, a temporary global batch size is
        // set. It is rows × 2 (one delete plus one insert per row), or just rows for deletes only,
        // capped at 1000. Example: 300 rows gives 600; 700 rows gives 1000.
        if (batchTimeMillis <= 0 && batchSize == 0 
                  && table.getNumRows() >= 10) {
          temporaryBatchSize = table.getNumRows();
          if (!isCacheDeleteFlag) temporaryBatchSize <<= 1;
          temporaryBatchSize = Math.min(1000, temporaryBatchSize);
          obj_history.batchSize = temporaryBatchSize;
        }
        for (int row = 0; row < table.getNumRows(); row++) {
          
            // Delete table row(s) matching the index columns.
          if (indexColumnNames != null) {
              sbSql.setLength(0);
              sbSql.append("delete from ");
              quoteID(dbTableName, sbSql);
              sbSql.append(" where ");
              int numClauses = 0;
              for (int i = 0; i < indexColumnNames.length; ++i) {
                int indexColumn;
                if ((indexColumn = table.getColumnIndex(indexColumnNames[i])) < 0) continue;
                if (numClauses++ > 0) sbSql.append(" and ");
                quoteID(indexColumnNames[i], sbSql);
                sbSql.append(" = ");
                sbSql.append(du.getCellSqlStr(table, row, indexColumn));
              }
              
              if (debugFlag) {
                System.out.println(sbSql.toString());
              }
              
              dbwrite(sbSql.toString(), batchTag);
          }
          
          if (!isCacheDeleteFlag) {
            // Insert row
          insertRowIntoDbTable(dbTableName, batchTag, table, row, false, false);
          }
      }
        
        // Flushes what is left and turns batching back off. Only a temporary size set above is
        // reset.
        if (temporaryBatchSize > 0) {
          // Do batch, and reset batch size.
          obj_history.doBatch();
          obj_history.batchSize = 0;
        }
    }
  
  private static boolean writeCheck()
  {
    return writeCheck(true);
  }
  
  /**
   * In data server mode only writeDataFlag matters. Otherwise writes need a connection (unless
   * checkConnectionFlag is false), writeDataFlag set, no purge running, and this server being
   * primary.
   */
  private static boolean writeCheck(boolean checkConnectionFlag)
  {
    if (dataServerFlag) return writeDataFlag;

    if (checkConnectionFlag && dataConnection == null) return false;
    
    if (writeDataFlag && !purging) {
      if (historianBody.isPrimaryServer()) return true;
    }

    return false;
  }
  
  /**
   * Returns the extra column names with a leading separator: one for "sql", two for "str", none
   * for "none". Returns nothing when the table has its own timestamp column. The count must match
   * getTimestampSqlStr and getTimestampPreparedStatementValuePlaceholders, or column and value
   * counts differ.
   */
  private String getTimestampColNames()
  {
    if (timestampColumnName != null) return "";
    
    String str = "";
    if (timestampMode.equals("sql")) {
       str = du.getSqlFieldSeparator() + "TIME_STAMP";
    } else if (timestampMode.equals("str")) {
       str = du.getSqlFieldSeparator() + "TIME_STAMP,TIME_STAMP_LS";
    } else if (timestampMode.equals("none")) {
       str = "";
    }
    
    return str;
  }
  
  // Returns string SQL expression as ",str-date,str-millis" in "str" mode,
  // or as ",sql-date" in "sql" mode.
  private String getTimestampSqlStr()
  {
    // Begins with a field separator, so callers append it directly after the last value with no
    // comma of their own.
    if (timestampColumnName != null) return "";
    
    String str = "";
    if (timestampMode.equals("sql")) {
       str = du.getSqlFieldSeparator() + du.getDateSqlStr(timestampString);
    } else if (timestampMode.equals("str")) {
       str = du.getSqlFieldSeparator() + du.getSqlStr(localDateString, 256) 
                    + du.getSqlFieldSeparator() + du.getSqlStr(localTimeMillisString, 256);
    } else if (timestampMode.equals("none")) {
       str = "";
    }
    
    return str;
  }
  
  // Stores the table as an XML data line.
  private void storeTableDataToXmlString(String varName, GmsTabularData varTable)
  {
    // Clear and then append the buffer.
    dataLineBuffer.setLength(0); 
    xmlOut.appendTable(dataLineBuffer, varName, varTable);
    if (debugFlag) {
          System.out.println(dataLineBuffer.toString());
    }
      
    // Call putDataLine.
    this.putDataLine(varName, dataLineBuffer);
  }
  
  // Stores the buffer contents in the dataLines Hashtable, then clears the buffer.
  void putDataLine(String dataLineIndex, StringBuffer dataLineBuffer)
  {
    // The buffer is emptied after copying, so the next store starts with a clean buffer.
    dataLines.put(dataLineIndex, dataLineBuffer.toString());
    dataLineBuffer.setLength(0);
  }
  
  // Writes the XML data lines to the data file.
  public static void writeDataFile() 
  {
    // Empty the batch
    if (!dataServerFlag && dataConnection != null) doBatch();

    // Return if not a data server or if file output is not used.
    if (!dataServerFlag || dataSocketFlag 
      || historianBody.agentFlag) return;
    
    // Create the file and write the data.
    if (!xmlOut.openXMLFile(dataServerFilename)) return;
    
    // Iterate through the cache of data and write it.
    Enumeration enm =  dataLines.elements();
    // Only the latest line per name is written, since dataLines replaces earlier lines for the
    // same name.
    while (enm.hasMoreElements()) {
       String dataStr = (String)enm.nextElement();
        xmlOut.writeData(dataStr);
    }
    
    xmlOut.closeXMLFile();
  }
  
  // Writes the command to the database, or adds it to the batch when batching is on.
  private void dbwrite(String command, String batchTag)
  {
    if (dataServerFlag) return;
    
    // Skip if writing is not allowed.
    if (!writeCheck()) return;
    
    synchronized (dataConnection) {
      
      boolean standardHistoryTableFlag = false;
      // An instance with no history table of its own writes the standard tables, which always use
      // the simple retention check.
      if (this.historyTableName == null) standardHistoryTableFlag = true;
      
      if (batchSize == 0 && batchTimeMillis == 0) {
        // Execute this command.
        Statement stmt = null;
        try { 
          stmt = dataConnection.createStatement();
          stmt.executeUpdate(command); 
          stmt.close(); 
          stmt = null;
        } 
        catch( SQLException e ) {
            System.err.println("SQLException: " + e.getMessage() + ", update=" + command);
            if (stmt != null) {
              try { stmt.close(); }
              catch (Exception ex) { /* pass */ }
            }
            checkConnectionAfterException(e);
          return;
        }
        
        this.doDataRetentionCheck(standardHistoryTableFlag);
        return;
      }
      
      // Add it to the batch and return.
      if (batchCommands == null) {
        batchCommands = new Hashtable<>();
        batchedCount = 0;
      }
      if (batchTimeMillis > 0 && batchStartMillis == 0) {
        batchStartMillis = System.currentTimeMillis();
      }
      this.addCmdForTag(batchTag, command);
      
      // In last-value-only mode nothing is flushed here. Flushing happens in clearBatchForTag or
      // through an explicit doBatch.
      if (!storeLastValueOnly) {
        doBatchIfDue();
      }
      this.doDataRetentionCheck(standardHistoryTableFlag);
            return;
    }
  }
  
  /** Called after a SQL exception; closes the connection when it appears to be bad.
  */
  private static void checkConnectionAfterException(Exception ex)
  {
    // SQL mode only.
    if (dataConnection == null) return;
    
    ++exceptionCount;
    
    boolean reinitDb = false;
    if (du == null || !du.canDoConnectionTest()) {
      if (exceptionCount < 3) {
        System.err.println(GmsRtViewHistorianBody.getResourceString("msg_exceptionsSeen") + exceptionCount);
      } else if (exceptionCount >= 3) {
        System.err.println(GmsRtViewHistorianBody.getResourceString("msg_exceptionsLimitReached1")
                          + GmsRtViewHistorianBody.getResourceString("msg_exceptionsLimitReached2"));
        reinitDb = true;
      }
    } else {
      // Use connection test operation.
        if (!du.doConnectionTest(dataConnection)) {
          reinitDb = true;
          System.out.println(GmsRtViewHistorianBody.getResourceString("msg_ConnectionTestFailed")
                            + " <" + GmsRtViewHistorianBody.dbName + ">");
        }
    }
    
    // If connection status is bad, drop the connections.
    if (reinitDb) {
      if (dataConnection != null) {
        try { dataConnection.close(); }
        catch (SQLException ex2) { /* ignore */ }
      }
      
      dataConnection = null;
      compactionConnection = null;
      exceptionCount = 0;
    }
  }
  
  /**
   * "str" mode and standard-table instances always use the simple age-based delete. Compaction
   * rules apply only in "sql" mode, with rules enabled, and when this table's group has working
   * rules.
   */
  private void doDataRetentionCheck(boolean standardHistoryTableFlag)
  {
    if (timestampMode.equals("str") || standardHistoryTableFlag) {
      doSimpleRetentionCheck(GmsRtViewHistorianBody.getResourceString("msg_deleteOldDataTSString"));
      return;
    }
    
    if (!compactionRulesEnabled) {
      doSimpleRetentionCheck(GmsRtViewHistorianBody.getResourceString("msg_deleteOldDataTSSQL"));
      return;
    }
    
    // Check for and apply compaction rules.
    TableRuleGroup rulesGroup;
    if ((rulesGroup = tableRuleGroups.get(this.historyTableName)) == null) {
      doSimpleRetentionCheck(GmsRtViewHistorianBody.getResourceString("msg_deleteOldDataTSSQL"));
      return;
    }
    
      if (!rulesGroup.hasWorkingCompactionRules()) {
      doSimpleRetentionCheck(GmsRtViewHistorianBody.getResourceString("msg_deleteOldDataTSSQL"));
      return;
    }

    rulesGroup.doCompactionCheck();
  }
  
  private void doSimpleRetentionCheck(String errorMsg)
  {
    doSimpleRetentionCheck(errorMsg, "");
  }
  
  /**
   * Never purges when retentionMinutes ≤ 0. A retention no longer than the check interval is
   * checked every half retention. Example: retention 30 and interval 60 purge every 15 minutes
   * (900,000 ms). Retention 1440 purges every 60 minutes.
   */
  private void doSimpleRetentionCheck(String errorMsg, String tableNames)
  {
    if (retentionMinutes <= 0) return;
    
    long nowMillis = System.currentTimeMillis();
    
    long purgeIntervalMillis;
    
    // If retention is less than purge check interval, check time stamp deletions more often.
    if (retentionMinutes <= retentionCheckIntervalMinutes) {
      purgeIntervalMillis = retentionMinutes * 60 * 1000l / 2l;
    } else {
      purgeIntervalMillis = retentionCheckIntervalMinutes * 60 * 1000l;
    }
    
    if (nowMillis - lastRetentionMillis > purgeIntervalMillis) {
      deleteOldData(errorMsg, tableNames);
    }
  }
  
  /**
  * Opens the database connections used by <tt>obj_history</tt>.
  *
  * @param connectionString   JDBC database connection string
  * @param driverString       JDBC driver class name
  * @param username           user name
  * @param password           password
  * @param property           property value
  * @param skipTableCheck     if true, the database tables are not checked
  * @param notErrorOption     if true, errors are only reported in debug mode
  * @return true if the connections are available (or in data server mode)
  */
  public static synchronized boolean initDb(String connectionString, String driverString, 
                                                                                           String username, String password,
                                                                                           String property, boolean skipTableCheck, boolean notErrorOption)
  {
    // No database in data server mode.
    if (dataServerFlag) return true;
    
    // Steps run in order: load the driver, close old connections, open the data connection, then a
    // separate compaction connection, then check tables. Either connection failing returns false.
    historianBody.appManager.setCurrentLogCat("historian");
    
    try {
      Class.forName(driverString);
    }
    catch (java.lang.ClassNotFoundException e) {
      StringBuilder sb = new StringBuilder(100);
      sb.append("ClassNotFoundException: ");
      sb.append(e.getMessage());
      
      if ("sun.jdbc.odbc.JdbcOdbcDriver".equals(driverString) && DatabaseUtilities.getJavaSpecVersion() >= 1.8) {
    	  sb.append(" (ODBC driver is not available");
          sb.append(" in Java 1.8 or newer)");
      }

      if (!notErrorOption || debugFlag) System.err.println(sb);
      
      return false;
    }
    
    // Close any previous connections.
    closeDb();
      
      // Get shared SQL data source.
      GmsRtViewDs dds = historianBody.appManager.getDsByKey("sql");
      if ((Object)dds instanceof GmsRtViewSqlDs) {
        sqlDataSource = (GmsRtViewSqlDs)(Object)dds;
      }
      
      if (sqlDataSource == null) {
        System.out.println("ERROR: the SQL ds is unavailable.");
        return false;
      }
      
      dataConnection = sqlDataSource.getDBConnection(connectionString, driverString, username, password, 
                                                                                                property, notErrorOption && !debugFlag);
      if (dataConnection == null) {
        if (!notErrorOption || debugFlag) {
          System.out.println("ERROR: historian connection to " + connectionString + " unsuccessful");
        }
        return false;
      }
      
      if (debugFlag) System.out.println("Historian Data connection: " + dataConnection);
      
      // Open a second connection for compaction.
      compactionConnection = sqlDataSource.getDBConnection(connectionString, driverString, username, password, 
                                                                                                property, notErrorOption && !debugFlag);
      if (compactionConnection == null) {
        if (!notErrorOption || debugFlag) {
          System.out.println("ERROR: compaction connection to " + connectionString + " unsuccessful");
        }
        return false;
      }

      if (debugFlag) System.out.println("Historian Compaction connection: " + compactionConnection);
      
      // Seeds timestampString so it has a value before the first store.
      lastTimeMillis = System.currentTimeMillis();
      Timestamp tms = new Timestamp(lastTimeMillis);
      timestampString = tms.toString();
      
    // If not skipping table checks, check the history tables in the database.
      if (!skipTableCheck) {
      
      if (!CreateHistoryTable.checkDataBaseTables(dataConnection, connectionString)) {

          closeDb();
          return false;
      }
    }

    // Setup datetime formatting before possible use with delete of all data.
    obj_history.du.setupDataManager(historianBody.appManager);

    // Data is not cleared when the standard tables are about to be rebuilt or when table checks
    // are skipped.
    if (clearDataOnStart
                && useStandardTables() 
                && !rebuildingStandardTables()
      && !skipTableCheck) {
      
      deleteAllData();
    }
    
        return true;
  }
  
  // Return true if the standard tables will be rebuilt.
  private static boolean rebuildingStandardTables()
  {
    // The string table's rebuild is checked even when the standard tables are not in use.
    if ((useStandardTables() && willRebuildTable(historianBody.historyTableName))
        || willRebuildTable(historianBody.historyTableName + "_S")) return true;

    return false;
  }
  
  public static void closeDb()
  {
    if (dataServerFlag || dataConnection == null) return;

    // Pending batched commands are flushed before the connection is closed.
    synchronized(dataConnection) {
      // Empty the batch
      doBatch();
      
      try {
        dataConnection.close();
        
        dataConnection = null;
      }
      catch (SQLException ex) {
        System.out.println("SQLException: " + ex.getMessage());
      }
    }
    
    if (dataServerFlag || compactionConnection == null) return;
    
    synchronized(compactionConnection) {
      try {
        compactionConnection.close();
        compactionConnection = null;
      }
      catch (SQLException ex) {
        System.out.println("SQLException: " + ex.getMessage());
      }
    }
  }
  
  
  // Sets batching mode.
  public static void setBatchSize(int batchSize)
  {
    // Lowering the size flushes pending commands first, so they are not held past the new limit.
    // Size 0 restores autocommit.
    if (batchSize < obj_history.batchSize) {
      // Batch now.
      doBatch();
    }
    obj_history.batchSize = batchSize;
    if (batchSize == 0) setAutoCommit(true);
  }
  
  public static int getBatchSize()
  {
    return obj_history.batchSize;
  }
  
  public static void setBatchTime(int timeSeconds)
  {
    // Example: 5 seconds become 5000 ms. A shorter time flushes at once.
    int timeMillis = timeSeconds * 1000;
    if (timeMillis < obj_history.batchTimeMillis) {
      // Batch now.
      doBatch();
    }
    obj_history.batchTimeMillis = timeMillis;
    if (timeSeconds == 0) setAutoCommit(true);
  }
  
  public static int getBatchTime()
  {
    return (int)(obj_history.batchTimeMillis / 1000);
  }
  
  public static void setStoreLastBatchedValueOnlyFlag(boolean set)
  {
    storeLastValueOnly = set;
  }
  
  public static boolean getStoreLastBatchedValueOnlyFlag()
  {
    // Reported true only when time batching is on, since last-value-only has no effect without a
    // batch time.
    if (storeLastValueOnly && batchTimeMillis > 0) return true;
    return false;
  }
  
  // Removes all existing data from the standard history tables.
  // No connection is handled as a no-op.
  public static void deleteAllData()
  {
    if (dataConnection == null || purging) return;

    // Return if this is not the primary server.
    if (!historianBody.isPrimaryServer()) return;
    
    // Return if standard tables are not in use.
    if (!useStandardTables()) return;
    
    // purging makes writeCheck refuse writes while the delete runs. Pending batched commands are
    // discarded, not written.
    purging = true;
    
      if (debugFlag) {
        System.out.println(GmsRtViewHistorianBody.getResourceString("msg_purgingData") + " HISTORY/HISTORY_S");
      }
      
      Statement stmt = null;
      try {
         synchronized(dataConnection) {
           
           clearBatch();
           stmt = dataConnection.createStatement();
           
           String query = "delete from " + historianBody.historyTableName;
           if (debugFlag) {
             System.out.println(query);
           }
           stmt.executeUpdate(query);
           
           query = "delete from " + historianBody.historyTableName + "_S";
           if (debugFlag) System.out.println(query);
           stmt.executeUpdate(query);
           
           if (du != null && du.checkpointFlag) {
             stmt.executeUpdate("checkpoint");
           }
           
           stmt.close();
           if (!dataConnection.getAutoCommit()) dataConnection.commit();
           
           // Nothing older than the retention remains, so the retention clock restarts.
           lastRetentionMillis = System.currentTimeMillis();
         }
    }
    catch( SQLException e ) {
            System.err.println("SQLException: " + e.getMessage());
            if (stmt != null) {
              try { stmt.close(); }
              catch (Exception ex) { /* pass */ }
            }
        }
      
    purging = false;
  }
  
  // Removes all existing data from the specified table.
  // No connection is handled as a no-op.
  public static void deleteTableData(String tableName)
  {
    deleteTableData(tableName, false);
  }
  
  // Deletes data for the given table name.
  // No connection is handled as a no-op.
  static void deleteTableData(String tableName, boolean quote)
  {
    if (dataConnection == null) return;
    
    // Writes are blocked during the delete. Pending batch commands for all tables are discarded.
    purging = true;
    if (debugFlag) System.out.println(GmsRtViewHistorianBody.getResourceString("msg_purgingData") + " " + tableName);
    
    Statement stmt = null;
    try {
      synchronized(dataConnection) {
      
        clearBatch();
        stmt = dataConnection.createStatement();
        
        String query = "delete from " + quoteID(tableName, quote);
        // KDB statements need the "q) " prefix.
        if (kdbFlag) query = "q) " + query;
        
        if (debugFlag) {
          System.out.println(query);
        }
        stmt.executeUpdate(query);
        
        if (du != null && du.checkpointFlag) {
          stmt.executeUpdate("checkpoint");
        }

        stmt.close();
        if (!dataConnection.getAutoCommit()) dataConnection.commit();
      }
    }
    catch( SQLException e ) {
            System.err.println("SQLException: " 
                          + e.getMessage());
            
            if (stmt != null) {
              try { stmt.close(); }
              catch (Exception ex) { /* pass */ }
            }
      }
        
      purging = false;
  }
  
  // Removes data older than the retention period from the database.
  // If the data connection is not available, or no retention period is set,
  // this method is a no-op.
  public synchronized static void deleteOldData(String errorMsg, String tableNames)
  {
    // Cutoff is now minus the retention. Example: 60 minutes gives now − 3,600,000 ms.
    if (dataConnection == null || retentionMinutes <= 0) return;
    
    long beginMillis = System.currentTimeMillis();
    long purgeMillis = beginMillis - retentionMinutes * 60 * 1000l;
    
      if (debugFlag) {
          java.sql.Timestamp ts = new java.sql.Timestamp(purgeMillis);
          System.out.println(GmsRtViewHistorianBody.getResourceString("msg_deleteOldData") + ts + " " + errorMsg);
      }
      
      Statement stmt = null;
      try { synchronized(dataConnection) {
        stmt = dataConnection.createStatement();
        
        if (useStandardTables()) {
          String query;
          
          // TIME_STAMP_LS holds the millisecond count as quoted text, so this comparison is
          // between strings.
          if (obj_history.timestampMode.equals("str")) {
            query = "delete from " + historianBody.historyTableName
                        + " where TIME_STAMP_LS<'" + purgeMillis + "'";
            if (debugFlag) System.out.println(query);
            stmt.executeUpdate(query);
            query = "delete from " + historianBody.historyTableName + "_S"
                        + " where TIME_STAMP_LS<'" + purgeMillis + "'";
            if (debugFlag) System.out.println(query);
            stmt.executeUpdate(query);
          } else if (obj_history.timestampMode.equals("sql")) {
            query = "delete from " + historianBody.historyTableName
                        + " where TIME_STAMP<" + du.getDateSqlStr(purgeMillis);
            if (debugFlag) System.out.println(query);
            stmt.executeUpdate(query);
            query = "delete from " + historianBody.historyTableName + "_S"
                        + " where TIME_STAMP<" + du.getDateSqlStr(purgeMillis);
            if (debugFlag) System.out.println(query);
            stmt.executeUpdate(query);
          }
        }
        
        Hashtable tableMap = getTableNames(tableNames);
        Iterator it;
        Map.Entry entry;
        for (it = tableMap.entrySet().iterator(); it.hasNext(); ) {
          String mode = obj_history.timestampMode;
          entry = (Map.Entry)it.next();
          String tableName = (String)entry.getKey();
          obj_history gObject = (obj_history)entry.getValue();
          String tstampName = gObject.timestampColumnName;
          
          // Skip if using compaction rules and these have working rules.
          TableRuleGroup rulesGroup = null;
          // Tables with working compaction rules are pruned by those rules, not by this delete.
          if (compactionRulesEnabled) {
            rulesGroup = tableRuleGroups.get(tableName);
            if (rulesGroup != null) {
              if (rulesGroup.hasWorkingCompactionRules()) continue;
            }
          }
          
          // A table's timestamp mode is looked up once from the column's SQL type and cached in
          // timestampModeOverride. A TIMESTAMP type means "sql". A non-timestamp column named
          // TIME_STAMP_LS means "str". Any other column is skipped, and no result is cached.
          if (gObject.timestampModeOverride != null) {
            mode = gObject.timestampModeOverride;
          } else if (tstampName != null) {
      int tstampType;
            
            Object[] columnResults = obj_history.du.getColumnSqlType(tableName, tstampName, dataConnection);
            
            tstampType = ((Integer)columnResults[0]).intValue();
            String typeNameStr = (String)columnResults[1];
            
            if (tstampType == java.sql.Types.TIMESTAMP
                            || typeNameStr.equalsIgnoreCase(obj_history.du.timestampName)) {
              gObject.timestampModeOverride = mode = "sql";
            } else {
              if (tstampName.equals("TIME_STAMP_LS")) {
                gObject.timestampModeOverride = mode = "str";
              } else {
                continue;
              }
            }
          }
        
          String query = "delete from " + gObject.quoteID(tableName) + " where ";
          if (mode.equals("str")) {
            query += "TIME_STAMP_LS<'" + purgeMillis + "'";
          } else if (mode.equals("sql")) {
            String colName;
            if (tstampName != null) colName = gObject.quoteID(tstampName);
            else colName = "TIME_STAMP";
            query += colName + "<" + du.getDateSqlStr(purgeMillis);
          } else {
            continue;
          }
        
          if (debugFlag) System.out.println(query);
      
          stmt.executeUpdate(query);
        }

        if (du != null && du.checkpointFlag) {
          stmt.executeUpdate("checkpoint");
        }
        
        stmt.close();
        if (!dataConnection.getAutoCommit()) dataConnection.commit();
        
        lastRetentionMillis = System.currentTimeMillis();
      }
    }
    catch( SQLException e ) {
            System.err.println("SQLException: " + e.getMessage());
            if (stmt != null) {
              try { stmt.close(); }
              catch (Exception ex) { /* pass */ }
            }
            
          // The retention time is advanced even after a failure, so a failing delete is not
          // retried on every write until the next interval.
          lastRetentionMillis = System.currentTimeMillis();
        }
      
    purging = false;
  }
  
  /**
   * A non-empty name returns a new one-entry map for that table. Otherwise the live historyTables
   * map itself is returned.
   */
  public static Hashtable<String,obj_history> getTableNames(String tableNames)
  {
    // If a specific table is given, return a map with just that table.
    if (tableNames != null && tableNames.length() > 0) {
      obj_history tableObject;
      Hashtable<String,obj_history> tableMap;
      tableObject = historyTables.get(tableNames);
      tableMap = new Hashtable<>();
      tableMap.put(tableNames, tableObject);
      return tableMap;
    }
    
    // Otherwise, return the complete currently-registered list.
    return historyTables;
  }
  
  /**
   * A null, empty or "__none" (any case) history table name turns off the standard tables.
   */
  static boolean useStandardTables()
  {
    String histTableName = historianBody.historyTableName;
    
    // History table name must be non-null and non-empty, and NOT be reserved name "__none".
    if (histTableName != null && histTableName.length() > 0 
        && !histTableName.equalsIgnoreCase("__none")) return true;
    
    return false;
  }
  
  /** Adds a rule for the given table.
  * @see com.sl.gmsjrtvhistorian.TableRuleGroup
  */
  public static void addRule(String commandOption, String tableName, String text)
  {
    // Empty arguments are ignored. An unknown option still creates the table's rule group but adds
    // nothing.
    if (commandOption == null || commandOption.length() == 0) return;
    if (tableName == null || tableName.length() == 0) return;
    if (text == null || text.length() == 0) return;
    
    // Get table rules group for the named table.
    TableRuleGroup rulesGroup;
    rulesGroup = getTableRuleGroup(tableName);
    
    if (commandOption.equals("aggregate")) {
      rulesGroup.addAggregationRule(tableName, text);
    } else if (commandOption.equals("displace")) {
      rulesGroup.addDisplacementRule(tableName, text);
    } else if (commandOption.equals("groupbyindexcolumns")) {
      rulesGroup.addGroupByIndexInfo(text);
    } else if (commandOption.equals("groupbytypes")) {
      rulesGroup.addGroupByTypesInfo(text);
    } else if (commandOption.equals("columnnames")) {
      rulesGroup.addColumnNamesInfo(tableName, text);
    }
  }
  
  private static TableRuleGroup getTableRuleGroup(String tableName)
  {
    TableRuleGroup rulesGroup;
      // Groups are created on first use. An existing group gets the current compaction connection,
      // so it follows a reconnect.
      if ((rulesGroup = tableRuleGroups.get(tableName)) == null) {
      
      // Create new TableRuleGroup instance, put it in hashmap.
      rulesGroup = new TableRuleGroup(tableName, du, compactionConnection, historianBody.appManager);
      
      // Initialize message log.
      rulesGroup.initializeRTVLog();
      
        tableRuleGroups.put(tableName, rulesGroup);
      }
    
    // Otherwise, just update connection for the group.
    else if (compactionConnection != null) {
      rulesGroup.connection = compactionConnection;
    }
    
    return rulesGroup;
  }
  
  /**
   * The "*" group is never analyzed itself. Its rules and column types are merged into each named
   * table's group first.
   */
  private static void analyzeRules(TableRuleGroup group)
  {
    if (group == null) return;
    
    // The wildcard group itself is not analyzed.
    String tableName;
    if ((tableName = group.tableName) == null) return;
    if (tableName.equals("*")) return;
    
    // Maybe add wildcard compaction rules to this group.
    TableRuleGroup starGroup;
    if ((starGroup = tableRuleGroups.get("*")) != null) {
      group.addStarRules(starGroup);
    
      // Add wildcard column types information, if any.
      group.addStarColumnTypes(starGroup);
    }
    
    // If there are rules for this table, run rules initialization.
    if (group.rulesByInterval != null) {
    
      group.setupCacheFields(historianBody);
      group.sortRules();
      group.setNextPriorRuleReferences();
      group.setupMultipleRules();
      group.markMainTableCanHandleSelectSQL();
      group.findLongestRetentionRule();
      group.setupRuleTimes();
      group.setupRuleTableNames();
      group.setStripeSize();
      group.checkColumns(skipVarSetup);
      
      // Log rules.
      if (TableRuleGroup.logLevel > 0) {
        if (!group.rulesInvalid) {
          System.out.println();
          System.out.println("Compaction Rules for: " + tableName + " are now analyzed - " 
                                + group.rulesByInterval.size() + " rules found.");
          group.printRules();
          System.out.println();
        }
      }
      if (group.rulesInvalid) {
        System.err.println("Compaction Rules for: " + tableName + " are now analyzed. There is a rule ERROR. Rules for : "
                            + tableName + " WILL NOT run.");
      }
    } else {
      if (TableRuleGroup.logLevel > 0) {
        System.out.println("Compaction Rules for: " + tableName + " - No rules were found.");
      }
    }
    
    // Mark group as having been analyzed.
    group.compactionEnabled = true;
  }
  
  
//////// History Table Custom Handler Support.
  
  private void customHandlerWrite(GmsRtHistorianCustomHandler handler, String dataName, String dbTableName, GmsTabularData table)
  {
    // Cache, database and compaction settings are copied only when a cache persist config is set.
    // Otherwise the handler gets only table name, quoting, index and timestamp settings.
    GmsRtHistorianCustomHandler.WriteDataParams writeParams;
      writeParams = new GmsRtHistorianCustomHandler.WriteDataParams();
    CachePersister.CachePersistConfig cpc;
    
    // Cache name, database name and compaction settings may be in cachePersistConfig.
    if ((cpc = this.cachePersistConfig) != null) {
      writeParams.cacheName         = cpc.cacheName;
      writeParams.databaseName      = cpc.databaseName;
      writeParams.compactType       = cpc.compactionType;
      writeParams.compactGroupBy    = cpc.compactionGroupBy;
      writeParams.compactRules      = cpc.compactionRules;
    }
    writeParams.dbTableName               = dbTableName;
    writeParams.quoteNamesFlag      = quoteNames;
    writeParams.indexColumnNames = this.indexColumnNames;
    writeParams.timestampColumnName    = this.timestampColumnName;
    
    handler.writeData(table, writeParams);
  }
  
//////// Prepared Statement Support.
  
  // Inserts table row data into a database table using a PreparedStatement.
  private void insertDataIntoDbTable(
    String dbTableName,
    String batchTag,
    GmsTabularData table,
    boolean fixTimeStampFlag,  // append timestamp values
    boolean rowNameFlag)
  {
    // Do nothing if there is no database connection.
      if (dataConnection == null) return;
      
      // All rows go through one PreparedStatement under the data connection lock. Autocommit is
      // turned off only when batchSize > 0, and rows are then committed every batchSize rows.
      // Example: batchSize 100 and 250 rows commit at 100, at 200, then 50 at the end.
      synchronized(dataConnection) {
      
        try (
          PreparedStatement prepStmt = makeInsertStatement(dataConnection, dbTableName, table, fixTimeStampFlag, rowNameFlag);
        )
        {
          if (debugFlag) {
            System.out.println("Made insert PreparedStatement: " + prepStmt.toString());
          }
          
          boolean autoCommitOn = dataConnection.getAutoCommit();
          if (batchSize > 0 && autoCommitOn) {
            setAutoCommit(false);
          }
          int commitCount = 0;
          
          long commitMillis = System.currentTimeMillis();
          
          for (int row = 0; row < table.getNumRows(); ++row) {
            populateInsertStatement(prepStmt, table, row, rowNameFlag, fixTimeStampFlag);
            if (debugFlag) {
              System.out.println("Populated insert PreparedStatement: " + prepStmt.toString());
            }
            
            // A failed row is logged and skipped. The loop stops only if the failure caused the
            // connection to be dropped.
            if (dbwrite(prepStmt)) {
              commitCount++;
              if (doBatchCommit(commitCount, obj_history.batchSize, commitMillis)) {
                commitCount = 0;
                commitMillis = System.currentTimeMillis();
              }
            } else if (dataConnection == null) {
                // Connection was dropped after a failed write.
                return;
            }
          }
          if (batchSize > 0) {
            // Minimum size 1 commits whatever rows remain. doBatchCommit returns without
            // committing when none remain.
            doBatchCommit(commitCount, 1, commitMillis);

            if (autoCommitOn) {
              setAutoCommit(true);
            }
          } else if (!autoCommitOn && dataConnection != null) {
            dataConnection.commit();
          }
        
        }
        catch (SQLException sex) {
          System.out.println("ERROR: insertDataIntoDbTable: " + sex);
          
          checkConnectionAfterException(sex);
          return;
        }
        catch (Exception ex) {
          System.out.println("ERROR: insertDataIntoDbTable: " + ex);
          
          checkConnectionAfterException(ex);
          return;
        }
        
        this.doDataRetentionCheck(historyTableName == null);
      }
  }
 
  /**
   * SQL errors are logged and reported as false instead of thrown, so one bad row does not abort
   * the caller's loop.
   */
  private boolean dbwrite(PreparedStatement command) throws SQLException
  {
    if (dataServerFlag) return false;
    boolean ok = true;
    
    // Skip if writing is not allowed.
    if (!writeCheck()) return false;
    
        try { 
          command.executeUpdate(); 
        } 
        catch( SQLException e ) {
          ok = false;
            System.err.println("SQLException: " + e.getMessage() + ", update=" + command);
            
            checkConnectionAfterException(e);
        }
    
    return ok;
  }
  
  /**
   * Commits only when at least minimumCommitSize rows are pending and a connection exists. It
   * returns true so the caller resets its count and start time.
   */
  private boolean doBatchCommit(int commitCount, int minimumCommitSize, long commitMillis) throws SQLException
  {
    if (commitCount <= 0 || commitCount < minimumCommitSize
                    || dataConnection == null) return false;

    if (!dataConnection.getAutoCommit()) dataConnection.commit();

    long commitMillis1 = System.currentTimeMillis();
    if (debugFlag) {
      System.out.println(GmsRtViewHistorianBody.getResourceString("msg_committingRecords") 
                                + " <" + commitCount + ">, msec = " + (commitMillis1 - commitMillis));
    }
    
    return true;
  }
  
  /**
   * Builds one insert with a "?" for the row name (if any), one per column, then 0, 1 or 2
   * timestamp placeholders. Example: row name, 3 columns, "str" mode gives 6 placeholders. The
   * statement is reused for every row, so the layout must match populateInsertStatement.
   */
  public PreparedStatement makeInsertStatement(
    Connection dbConnection,
    String dbTableName,
    GmsTabularData table,
    boolean fixTimeStampFlag,  // append timestamp placeholders
    boolean rowNameFlag) throws SQLException
  {
    StringBuilder sbSql = new StringBuilder();
    
    if (kdbFlag) {
      sbSql.append("q).u.upd [`");
      sbSql.append(dbTableName);
      sbSql.append(";");
    } else {
      sbSql.append("insert into ");
      sbSql.append(quoteID(dbTableName, quoteNames));
    }
      
    if (insertColumnNamesFlag) {
      sbSql.append(" (");
      String[] colArray = table.getColumnNames();
      for (int i = 0; i < table.getNumColumns(); i++) {
        if (i > 0) sbSql.append(",");
        quoteID(colArray[i], sbSql);
      }
      
      if (fixTimeStampFlag) {
        sbSql.append(getTimestampColNames());
      }
      
      sbSql.append(")");
    }
    
    if (kdbFlag) {
      sbSql.append("(");
    } else {
      sbSql.append(" values(");
    }
    
    // Append row name field/column?
    if (rowNameFlag) {
      sbSql.append("?");
      if (table.getNumColumns() > 0) sbSql.append(du.getSqlFieldSeparator());
    }
    
    // Append data value placeholders
    for (int column = 0; column < table.getNumColumns(); column++) {
    
      if (column > 0) sbSql.append(du.getSqlFieldSeparator());
      sbSql.append("?");
      }
    
    if (fixTimeStampFlag) {
      sbSql.append(getTimestampPreparedStatementValuePlaceholders());
      }
    
    sbSql.append(")");
    
    if (kdbFlag) sbSql.append("]");
    
    String sql = sbSql.toString();
    if (debugFlag) System.out.println("Made insert PreparedStatement SQL: " + sql);
    
    return dbConnection.prepareStatement(sql);
  }
  
  // Populates placeholders in an insert Prepared Statement for a given row in a GmsTabularData table instance.
  private void populateInsertStatement(
    PreparedStatement prepStmt, 
    GmsTabularData table, 
    int row, 
    boolean rowNameFlag, 
    boolean fixTimeStampFlag) throws SQLException
  {
    // Parameter indexes are 1-based. With a row name, that name takes index 1 and every data
    // column moves up by one. Example: a row name and 3 columns bind indexes 1, 2-4, then the
    // timestamps from 5.
    int fieldNum = 1;
    StringBuilder sbDB = new StringBuilder("values(");
    
    if (rowNameFlag) {
      ++fieldNum;
      prepStmt.setString(1, table.getRowNames()[row]);
    }
    
    int nc = table.getNumColumns();
    for (int column = 0; column < nc; column++) {
    
      // Only type codes 2, 3, 4, 8, 16, 32 and 256 are bound. A column with any other code leaves
      // its placeholder unset.
      switch (table.getColumnTypeCode(column)) {
      case 2:
        prepStmt.setInt(fieldNum + column, table.getIntCellValue(row, column));
        break;
      case 3:
        prepStmt.setLong(fieldNum + column, table.getLongCellValue(row, column));
        break;
      case 4:
        prepStmt.setFloat(fieldNum + column, table.getFloatCellValue(row, column));
        break;
      case 8:
        prepStmt.setDouble(fieldNum + column, table.getDoubleCellValue(row, column));
        break;
      case 16:
        prepStmt.setTimestamp(fieldNum + column, new java.sql.Timestamp(table.getDateCellValue(row, column)));
        break;
      case 32:
        prepStmt.setBoolean(fieldNum + column, table.getBooleanCellValue(row, column));
        break;
      case 256:
        prepStmt.setString(fieldNum + column, table.getCellValue(row, column));
        break; 
      }
      
      if (debugFlag) {
        if (fieldNum + column > 1) sbDB.append(",");
        sbDB.append(du.getSqlStr(table.getCellValue(row, column), table.getColumnTypeCode(column)));
      }
      }
    
    if (fixTimeStampFlag) {
      // Timestamps follow the last data column. This must match the placeholder order built by
      // makeInsertStatement.
      populateTimestampValues(prepStmt, fieldNum + nc);
      
      if (debugFlag) {
        sbDB.append(getTimestampSqlStr());
      }
    }
    
    if (debugFlag) {
      sbDB.append(")");
      System.out.println("Populated insert PreparedStatement VALUES: " + sbDB.toString());
    }
  }
  
  // Populate timestamp values starting at startIndex, depending on timestampMode setting.
  private void populateTimestampValues(PreparedStatement prepStmt, int startIndex) throws SQLException
  {
    if (timestampColumnName != null) return;
    
    if (timestampMode.equals("sql")) {
      // Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss[.f]" form. timestampString is always
      // built with Timestamp.toString, which produces that form.
      prepStmt.setTimestamp(startIndex, Timestamp.valueOf(timestampString));
    } else if (timestampMode.equals("str")) {
      prepStmt.setString(startIndex, localDateString);
      prepStmt.setString(startIndex + 1, localTimeMillisString);
    } else if (timestampMode.equals("none")) {
    }
  }
  
  private String getTimestampPreparedStatementValuePlaceholders()
  {
    if (timestampColumnName != null) return "";
    
    String str = "";
    if (timestampMode.equals("sql")) {
       str = du.getSqlFieldSeparator() + "?";
    } else if (timestampMode.equals("str")) {
       str = du.getSqlFieldSeparator() + "?" + du.getSqlFieldSeparator() + "?";
    } else if (timestampMode.equals("none")) {
       str = "";
    }
    
    return str;
  }

}
