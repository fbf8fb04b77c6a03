package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjsqlds.DatabaseUtilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class CreateHistoryTable
{
	private static String historyCreateSql;
	private static String historySTableCreateSql;

	static Hashtable<String,String> existingTables = new Hashtable<String,String> ();
	static boolean verboseFlag = false;
	private static StringBuffer createSqlBuffer = new StringBuffer();
	private static DatabaseUtilities dbUtils = null;

	/**
	 * Default length to use for VARCHAR string columns.
	 */
	static String defaultColLength = "50";
	
	/**
	 * Length to use for VARCHAR string columns. Set to "max" to use max length supported by db.
	 */
	static String stringColLength = "50";
	
	/**
	 * Length to use for VARCHAR string columns in index columns.
	 * <br>Normally unset, which means use the same value as used for the stringColLength.
	 */
	static String indexColLength = null;
	
	/**
	 * @param connection JDBC Connection.
	 * @param databaseName Name of database connected to.
	 * @return true if history table exists and contains proper fields, or false if not.
	 */
	static boolean checkDataBaseTables(Connection connection, String databaseName) {
		if(connection == null) {
			System.out.println(
				GmsRtViewHistorianBody.getResourceString("msg_CannotConnectToDatabase") +
				" <" + databaseName + ">");
			return false;
		}
		
		synchronized(connection) {
	
			dbUtils = new DatabaseUtilities(connection, databaseName, verboseFlag);
			
			if (dbUtils == null) {
				System.out.println(
					GmsRtViewHistorianBody.getResourceString("msg_CannotConnectToDatabase") +
					" <" + databaseName + ">");
					return false;
			}
	
			obj_history.du = dbUtils;
			dbUtils.kdbFlag = obj_history.kdbFlag;
			
			dbUtils.boolean01Flag = obj_history.boolean01Flag;
	
			// since the constructor above sets the sharpDatesFlag, don't turn it off if it isn't set inside that one ...
			if(obj_history.sharpDatesFlag)
				dbUtils.sharpDatesFlag = true;
	    		
	    	dbUtils.getTypeMappings();	
			
			existingTables = dbUtils.getListOfTables(verboseFlag, connection);
	    	if(existingTables == null)
	    		existingTables = new Hashtable<String,String>();
	
			if(dbUtils.dmd == null)
				return false;
	
			if(verboseFlag)
				System.out.println("");
			
			if( (obj_history.rebuildAllTables ||
			   obj_history.rebuildListedTables) ) {
				obj_history.lastRetentionMillis = System.currentTimeMillis();
			}
			
			if(!obj_history.useStandardTables())
				return true;
	
			String historyTableName = GmsRtViewHistorianBody.historyTableName;
			String historySTableName = historyTableName + "_S";
			
			int ntables;
	
			if( (ntables=existingTables.size()) == 0) {
				// none exist, so let's create both the History and History_S tables...
				if( ! obj_history.createTablesDisabled)  {
					System.out.println(
						GmsRtViewHistorianBody.getResourceString("msg_createTable") +
							" " + "HISTORY/HISTORY_S");
					buildTableCreationStrings();
					try {
						Statement stmt = connection.createStatement();
						stmt.executeUpdate(historyCreateSql);
						stmt.executeUpdate(historySTableCreateSql);
						stmt.close();
						existingTables.put(historyTableName, historyTableName);
						existingTables.put(historySTableName, historySTableName);
						return true;
					}
					catch (SQLException e) {
						System.out.println(
							GmsRtViewHistorianBody.getResourceString("msg_CannotAddTables") +
							" " + e);
						return false;
					}
				}
				else
					return true;
			}
			else {
				// at least one of the tables already exists, so let's analyze...
				// the stored names are used as the database reports them
				String existingHistoryTable = existingTables.get(historyTableName);
				String existingHistorySTable = existingTables.get(historySTableName);
				
				if(obj_history.rebuildAllTables || obj_history.rebuildListedTables) {
					boolean qn = false;
					if(existingHistoryTable != null && obj_history.willRebuildTable(existingHistoryTable)) {
						obj_history histObj = obj_history.historyTables.get(existingHistoryTable);
						if(histObj != null)
							qn = histObj.quoteNames;
						System.out.println(
							GmsRtViewHistorianBody.getResourceString("msg_rebuildTable") +
								" " + obj_history.quoteID(existingHistoryTable, qn));
						existingTables.remove(existingHistoryTable);
						dropTable(connection, existingHistoryTable, qn);
						existingHistoryTable = null;
					}
					if(existingHistorySTable != null && obj_history.willRebuildTable(existingHistorySTable)) {
						obj_history histObj = obj_history.historyTables.get(existingHistorySTable);
						if(histObj != null)
							qn = histObj.quoteNames;
						System.out.println(
							GmsRtViewHistorianBody.getResourceString("msg_rebuildTable") +
								" " + obj_history.quoteID(existingHistorySTable, qn));
						existingTables.remove(existingHistorySTable);
						dropTable(connection, existingHistorySTable, qn);
						existingHistorySTable = null;
					}
				}
				
				if(existingHistoryTable != null) {
					if( ! verifyHistTable(dbUtils.dmd, existingHistoryTable, false) )
						return false;
				}
				else {
					if( ! obj_history.createTablesDisabled) {
						if(historyCreateSql == null) {
							buildTableCreationStrings();
						}
						if(obj_history.debugFlag)
							System.out.println(
								GmsRtViewHistorianBody.getResourceString("msg_createTable") + " " + "HISTORY");
						if(obj_history.debugFlag)
							System.out.println(obj_history.timestampString.substring(11)+"\t"+historyCreateSql);
						try {
							Statement stmt = connection.createStatement();
							stmt.executeUpdate(historyCreateSql);
							stmt.close();
							existingTables.put(historyTableName, historyTableName);
						}
						catch (SQLException e) {
							System.out.println(
								GmsRtViewHistorianBody.getResourceString("msg_CannotAddHistoryTable") +
								" " + e);
							return false;
						}
					}
				}
				
				if(existingHistorySTable != null) {
					if( ! verifyHistTable(dbUtils.dmd, existingHistorySTable, true) )
						return false;
				}
				else {
					if( ! obj_history.createTablesDisabled) {
						if(historySTableCreateSql == null) {
							buildTableCreationStrings();
						}
						if(obj_history.debugFlag)
							System.out.println(
								GmsRtViewHistorianBody.getResourceString("msg_createTable") + " " + "HISTORY_S");
						if(obj_history.debugFlag)
							System.out.println(obj_history.timestampString.substring(11)+"\t"+historySTableCreateSql);
						try {
							Statement stmt = connection.createStatement();
							stmt.executeUpdate(historySTableCreateSql);
							stmt.close();
							existingTables.put(historySTableName, historySTableName);
						}
						catch (SQLException e) {
							System.out.println(
								GmsRtViewHistorianBody.getResourceString("msg_CannotAddHistorySTable") +
								" " + e);
							return false;
						}
					}
				}
				return true;
			}
		}
	}
	
	/**
	 * Drop a table from a database.
	 * @param connection Db conn
	 * @param tableName name of table.
	 * @param quoteNames true if table name should be quoted.
	 */
	static void dropTable(Connection connection, String tableName, boolean quoteNames) {

		String sql = "drop table " + obj_history.quoteID(tableName, quoteNames);

		if(obj_history.debugFlag)
			System.out.println(obj_history.timestampString.substring(11)+"\t"+sql);

		try {
			synchronized(connection) {
				Statement stmt = connection.createStatement();
				stmt.executeUpdate(sql);
				stmt.close();
			}
		}
		catch(SQLException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Verify a history* table.
	 * <br>The check varies between types based on the historyTimestampMode.
	 * @param dmd database meta data.
	 * @param tableName name of table to verify
	 * @param isStringTable true=s table, false=regular table.
	 * @return true if table has required values or false if not.
	 */
	private static boolean verifyHistTable(DatabaseMetaData dmd, String tableName, boolean isStringTable) {
		ResultSet rs;
		String colName;
		boolean foundVarName=false;
		boolean foundTimeStamp=false;
		boolean foundTimeStampFrac=false;
		boolean foundValue=false;
		
		try {
			rs = dmd.getColumns(null, null, tableName, null);
		}
		catch (SQLException e) {
			System.out.println(
				GmsRtViewHistorianBody.getResourceString(isStringTable ? "msg_CannotVerifyHistorySTable" : "msg_CannotVerifyHistoryTable") +
				" " + e);
			return false;
		}
		
		try {
			if(obj_history.timestampMode.equals("str")) {
				while(rs.next()) {
					colName = rs.getString(4);
					if(colName == null)
						continue;
					if( ! foundVarName && colName.equalsIgnoreCase("VAR_NAME") ) {
						foundVarName = true;
						continue;
					}
					if( ! foundTimeStamp && colName.equalsIgnoreCase("TIME_STAMP") ) {
						foundTimeStamp = true;
						continue;
					}
					if( ! foundTimeStampFrac && colName.equalsIgnoreCase("TIME_STAMP_LS") ) {
						foundTimeStampFrac = true;
						continue;
					}
					if( ! foundValue && colName.equalsIgnoreCase(isStringTable?"VAR_SVALUE" : "VAR_VALUE") ) {
						foundValue = true;
					}
				}
			}
			else if(obj_history.timestampMode.equals("sql")) {
				while(rs.next()) {
					colName = rs.getString(4);
					if(colName == null)
						continue;
					if( ! foundVarName && colName.equalsIgnoreCase("VAR_NAME") ) {
						foundVarName = true;
						continue;
					}
					if( ! foundTimeStamp && colName.equalsIgnoreCase("TIME_STAMP") ) {
						foundTimeStamp = true;
						continue;
					}
					if( ! foundTimeStampFrac && colName.equalsIgnoreCase(isStringTable?"VAR_SVALUE" : "VAR_VALUE") ) {
						foundTimeStampFrac = true;
					}
				}
				// for sql timetsamp of any flavor, don't expect to see an extra one
				foundValue = true;
			}
			else {
				while(rs.next()) {
					colName = rs.getString(4);
					if(colName == null)
						continue;
					if( ! foundVarName && colName.equalsIgnoreCase("VAR_NAME") ) {
						foundVarName = true;
						continue;
					}
					if( ! foundTimeStamp && colName.equalsIgnoreCase(isStringTable?"VAR_SVALUE" : "VAR_VALUE" ) ) {
						foundTimeStamp = true;
					}
				}
				// for none timetsamp of any flavor, don't expect to see an extra one
				foundTimeStampFrac = true;
				foundValue = true;
			}
			rs.close();

			if( ! (foundVarName && foundTimeStamp && foundTimeStampFrac && foundValue)) {
				System.out.println(
					GmsRtViewHistorianBody.getResourceString(isStringTable ? "msg_HistorySTableDoesNotContainReqFields" : "msg_HistoryTableDoesNotContainReqFields"));
				return false;
			}
			return true;
		}
		catch (SQLException e) {
			System.out.println(
				GmsRtViewHistorianBody.getResourceString(isStringTable ? "msg_CannotVerifyHistorySTable" : "msg_CannotVerifyHistoryTable") +
				" " + e);
		}
		return false;
	}
	
	/**
	 * Build database independent SQL strings for creating the history and history string tables.
	 */
	private static void buildTableCreationStrings() {
		if(dbUtils == null) {
			return;
		}
		// hard coded lengths for the name column and the string value column
		String maxRangeLength = "100";
		String maxSValueLength = "40";
		
		if(obj_history.timestampMode.equals("str")) {
			historyCreateSql = "create table " + GmsRtViewHistorianBody.historyTableName +
					" (VAR_NAME " + dbUtils.varcharName + "(" + maxRangeLength + ")" +
					", TIME_STAMP " + dbUtils.varcharName + "(30)" +
					", TIME_STAMP_LS " + dbUtils.varcharName + "(14)" +
					", VAR_VALUE " + dbUtils.doubleName +
					")";
					
			historySTableCreateSql = "create table " + GmsRtViewHistorianBody.historyTableName + "_S" +
					" (VAR_NAME " + dbUtils.varcharName + "(" + maxRangeLength + ")" +
					", TIME_STAMP " + dbUtils.varcharName + "(30)" +
					", TIME_STAMP_LS " + dbUtils.varcharName + "(14)" +
					", VAR_SVALUE " + dbUtils.varcharName + "(" + maxSValueLength + ")" +
					")";
		}
		else if(obj_history.timestampMode.equals("sql")) {
			historyCreateSql = "create table " + GmsRtViewHistorianBody.historyTableName +
					" (VAR_NAME " + dbUtils.varcharName + "(" + maxRangeLength + ")" +
					", TIME_STAMP " + dbUtils.timestampName +
					", VAR_VALUE " + dbUtils.doubleName +
					")";
					
			historySTableCreateSql = "create table " + GmsRtViewHistorianBody.historyTableName + "_S" +
					" (VAR_NAME " + dbUtils.varcharName + "(" + maxRangeLength + ")" +
					", TIME_STAMP " + dbUtils.timestampName +
					", VAR_SVALUE " + dbUtils.varcharName + "(" + maxSValueLength + ")" +
					")";
		}
		else {
			historyCreateSql = "create table " + GmsRtViewHistorianBody.historyTableName +
					" (VAR_NAME " + dbUtils.varcharName + "(" + maxRangeLength + ")" +
					", VAR_VALUE " + dbUtils.doubleName +
					")";
					
			historySTableCreateSql = "create table " + GmsRtViewHistorianBody.historyTableName + "_S" +
					" (VAR_NAME " + dbUtils.varcharName + "(" + maxRangeLength + ")" +
					", VAR_SVALUE " + dbUtils.varcharName + "(" + maxSValueLength + ")" +
					")";
		}
	}
	
	/**
	 * Drops a table, if it exists, and then re-creates it with the table data in the argument.
	 * @param connection		db connection.
	 * @param tableName			table name.
	 * @param data				GmsTabularDAta object holding names of columns and their types.
	 * @param addTimestamp		true if a timestamp value should be added and maintained on each line when written.
	 * @param quoteNames		true if the table name should be quoted.
	 * @return true if table was create or false if not. 
	 */
	static boolean rebuildTable(Connection connection, String tableName, GmsTabularData data, boolean addTimestamp, boolean quoteNames, String[] stringLengthTrueCols) {

		System.out.println(
			GmsRtViewHistorianBody.getResourceString("msg_rebuildTable") + " " +
			obj_history.quoteID(tableName, quoteNames));

		if(connection == null )
			return(false);

	   	if(tableName == null || tableName.equals(""))
	   		return(false);
	   	
		if(data == null)
			return false;

		synchronized(connection) {
			dropTable(connection, tableName, quoteNames);
			return(doCreateTable(connection, tableName, data, addTimestamp, quoteNames, stringLengthTrueCols));
		}
	}
	
	/**
	 * Creates a table with the table data in the argument.
	 * @param connection		db connection.
	 * @param tableName			table name.
	 * @param data				GmsTabularData object holding names of columns and their types.
	 * @param addTimestamp		true if a timestamp value should be added and maintained on each line when written.
	 * @param quoteNames		true if the table name should be quoted.
	 * @return true if table was create or false if not. 
	 */
	public static boolean createTable(
		Connection connection, String tableName,
		GmsTabularData data, boolean addTimestamp, boolean quoteNames)
	{
		return(createTable(connection, tableName, data, addTimestamp, quoteNames, null));
	}

	/**
	 * Creates a table with the table data in the argument.
	 * @param connection		db connection.
	 * @param tableName			table name.
	 * @param data				GmsTabularDAta object holding names of columns and their types.
	 * @param addTimestamp		true if a timestamp value should be added and maintained on each line when written.
	 * @param quoteNames		true if the table name should be quoted.
	 * @param indexCols			optional distincet-value index columns that should get special treamtent. 
	 * @return true if table was create or false if not. 
	 */
	public static boolean createTable(
		Connection connection, String tableName,
		GmsTabularData data, boolean addTimestamp, boolean quoteNames,
		String[] indexCols)
	{
		if(obj_history.debugFlag)
			System.out.println(GmsRtViewHistorianBody.getResourceString("msg_createTable") + " " + tableName);
	
		if(connection == null )
			return(false);

	   	if(tableName == null || tableName.equals(""))
	   		return(false);
	   	
		if(data == null)
			return false;
		
		return(doCreateTable(connection, tableName, data, addTimestamp, quoteNames, indexCols));
	}

	/**
	 * Creates a table with the table data in the argument.
	 * <br>Does not obey the createTablesDisabled property.
	 * @param connection		db connection.
	 * @param tableName			table name.
	 * @param data				GmsTabularDAta object holding names of columns and their types.
	 * @param addTimestamp		true if a timestamp value should be added and maintained on each line when written.
	 * @param quoteNames		true if the table name should be quoted.
	 * @param indexCols			optional distincet-value index columns that should get special treamtent. 
	 * @return true if table was create or false if not. 
	 */
	static boolean doCreateTable(
		Connection connection, String tableName,
		GmsTabularData data, boolean addTimestamp, boolean quoteNames,
		String[] indexCols) {

		createSqlBuffer.setLength(0);
		createSqlBuffer.append("create table " + obj_history.quoteID(tableName, quoteNames) + " (");

		int nvals = data.getNumColumns();
		String s;
		int type;
		boolean isIndexCol;
	
		String mainStrColTypeStr = getStrColType(stringColLength);
		String indexStrColTypeStr = getStrColType(indexColLength);
		if(indexStrColTypeStr == null)
			indexStrColTypeStr = mainStrColTypeStr;
		
		String typeStr;
		
		// database type 7 gets an explicit "null" on its non-index, non-BIT columns
		boolean needFillNullFlag = dbUtils.dbType == 7;

		for(int i = 0; i < nvals; i++) {
		
			type = data.getColumnTypeCodes()[i];
			s = data.getColumnNames()[i];
			
			isIndexCol = isIndexCol(s, indexCols);
			
			if(i > 0)
				createSqlBuffer.append(",");
				
		    if(quoteNames || s.indexOf(" ") >= 0)
		    	createSqlBuffer.append("\"");
		    createSqlBuffer.append(s);
		    if(quoteNames || s.indexOf(" ") >= 0)
		    	createSqlBuffer.append("\"");
				
		    createSqlBuffer.append(" ");

			// column type codes: 2=int, 3=long, 4=float, 8=double, 16=timestamp, 32=boolean
			switch(type) {
			    case 32:
			    	typeStr = dbUtils.booleanName;
			    	break;
			    case 8:
			    	typeStr = dbUtils.doubleName;
			    	break;
			    case 2:
			    	typeStr = dbUtils.intName;
			    	break;
			    case 3:
			    	typeStr = dbUtils.longName;
			    	break;
			    case 4:
			    	typeStr = dbUtils.floatName;
			    	break;
			    case 16:
			    	typeStr = dbUtils.timestampName;
			    	break;
			    default:
			    	typeStr = isIndexCol? indexStrColTypeStr : mainStrColTypeStr; 
			    	break;
			}
			createSqlBuffer.append(typeStr);
			if(needFillNullFlag && ! isIndexCol && ! "BIT".equals(typeStr))
				createSqlBuffer.append(" null");
		}
		
		if(addTimestamp) {		
			if(obj_history.timestampMode.equals("str")) {
				createSqlBuffer.append(",");
				createSqlBuffer.append("TIME_STAMP");
				createSqlBuffer.append(" ");
				createSqlBuffer.append(dbUtils.varcharName + "(30)");
		
				createSqlBuffer.append(",");
				createSqlBuffer.append("TIME_STAMP_LS");
				createSqlBuffer.append(" ");
				createSqlBuffer.append(dbUtils.varcharName + "(14)");
	
			}
			else if(obj_history.timestampMode.equals("sql")) {
				createSqlBuffer.append(",");
				createSqlBuffer.append("TIME_STAMP");
				createSqlBuffer.append(" ");
				createSqlBuffer.append(dbUtils.timestampName);
			}
		}
		
		createSqlBuffer.append(")");

		String sql = createSqlBuffer.toString();
		
		boolean needCommitFlag = dbUtils.dbType == 7;
				
		if(obj_history.debugFlag)
			System.out.println(obj_history.timestampString.substring(11)+"\t"+sql);

		try {
			synchronized(connection) {
				if(needCommitFlag && ! connection.getAutoCommit()) {
					dbUtils.doCommit(connection);
				}
				Statement stmt = connection.createStatement();
				stmt.executeUpdate(sql);
				stmt.close();
			}
			return true;
		}
		catch (SQLException e) {
			System.out.println(
				GmsRtViewHistorianBody.getResourceString("msg_CannotAddHistoryTable") + " " + e);
				return false;
		}
	}

	/**
	 * @param colLength String input for the maxTextFieldLastLength.
	 * @return string for use in create table SQL.
	 */
	private static String getStrColType(String colLength) {
		if("true".equalsIgnoreCase(colLength) || "max".equalsIgnoreCase(colLength)) {
			return dbUtils.getMaxStringTypeStr();
		}
		if(colLength == null || colLength.length() <= 0)
			return null;
		return (dbUtils.varcharName + '(' + colLength + ')');
	}

	/**
	 * @param name column name to search for
	 * @param indexCols array of index column names.
	 * @return true if name matches and item in indexCols, or false if not or indexCols is null. 
	 */
	private static boolean isIndexCol(String name, String[] indexCols) {
		if(indexCols == null)
			return false;
		for(String s : indexCols) {
			if(name.equals(s))
				return true;
		}
		return false;
	}

}
