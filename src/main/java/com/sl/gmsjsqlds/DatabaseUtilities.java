package com.sl.gmsjsqlds;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtViewAppManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * SQL dialect and statement helper shared by the historian: type names, quoting,
 * date and string literals, inserts, deletes, selects and commits for one JDBC database.
 * <br>The dialect is chosen by the database product name reported by the driver.
 */
public class DatabaseUtilities
{
	/** Length of string columns created with the maximum length ("max"), property stringColMaxLen. */
	public static int MAX_STRCOL_STORE_LENGTH = 4000;

	/** Database product names, in the order of the dbType codes 0 to 7. */
	private static final String[] dbTypeNames = {
		"ACCESS", "HSQL", "SQL SERVER", "ORACLE", "DB2", "MYSQL", "POSTGRESQL", "SYBASE"
	};

	/** Database type code: 0 Access, 1 HSQLDB, 2 SQL Server, 3 Oracle, 4 DB2, 5 MySQL, 6 PostgreSQL, 7 Sybase, -1 other. */
	public int dbType = -1;

	/** Meta data of the connection, null if it could not be read. */
	public DatabaseMetaData dmd = null;

	public boolean kdbFlag = false;			// write q (kdb+) syntax
	public boolean boolean01Flag = false;	// write booleans as 1 and 0
	public boolean sharpDatesFlag = false;	// write dates as #date#
	public boolean verboseFlag = false;
	public boolean checkpointFlag = false;	// a "checkpoint" statement follows deletes

	// column type names used in create table statements
	public String varcharName = "VARCHAR";
	public String doubleName = "DOUBLE PRECISION";
	public String intName = "INTEGER";
	public String longName = "BIGINT";
	public String floatName = "REAL";
	public String booleanName = "BOOLEAN";
	public String timestampName = "TIMESTAMP";

	private String dbName;
	private boolean busy = false;
	private SimpleDateFormat dateFormatter = null;

	/**
	 * @param connection JDBC connection.
	 * @param dbName name of the database connected to.
	 * @param verbose true to trace.
	 */
	public DatabaseUtilities(Connection connection, String dbName, boolean verbose)
	{
		this.dbName = dbName;
		verboseFlag = verbose;

		String productName = null;
		try {
			dmd = connection.getMetaData();
			productName = dmd.getDatabaseProductName();
		}
		catch (SQLException e) {
			System.out.println("Cannot get database meta data <" + dbName + ">: " + e.getMessage());
		}
		if (productName != null) {
			String name = productName.toUpperCase();
			for (int i = 0; i < dbTypeNames.length; i++) {
				if (name.contains(dbTypeNames[i])) {
					dbType = i;
					break;
				}
			}
			if (dbType < 0 && name.contains("MARIADB"))
				dbType = 5;
			else if (dbType < 0 && name.contains("ADAPTIVE SERVER"))
				dbType = 7;
		}
		sharpDatesFlag = (dbType == 0);
		checkpointFlag = (dbType == 1);

		if (verboseFlag)
			System.out.println("Database <" + dbName + ">: " + productName + ", type " + dbType);
	}

	/** Sets the column type names for the database type. */
	public void getTypeMappings()
	{
		switch (dbType) {
		case 0:		// Access
			doubleName = "DOUBLE";
			booleanName = "BIT";
			timestampName = "DATETIME";
			break;
		case 1:		// HSQLDB
		case 4:		// DB2
		case 5:		// MySQL
			doubleName = "DOUBLE";
			if (dbType == 4)
				booleanName = "SMALLINT";
			if (dbType == 5)
				timestampName = "DATETIME(3)";
			break;
		case 2:		// SQL Server
		case 7:		// Sybase
			doubleName = "FLOAT";
			booleanName = "BIT";
			timestampName = "DATETIME";
			break;
		case 3:		// Oracle
			varcharName = "VARCHAR2";
			doubleName = "FLOAT";
			longName = "NUMBER(19)";
			booleanName = "NUMBER(1)";
			break;
		default:
			break;
		}
	}

	/** Prepares the date formatting used in SQL date literals; the app manager has set the time zone by then. */
	public void setupDataManager(GmsRtViewAppManager appMgr)
	{
		dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/**
	 * @return the tables of the database, keyed by upper case name, each with its name as the database reports it;
	 * or null on error.
	 */
	public Hashtable<String,String> getListOfTables(boolean verbose, Connection connection)
	{
		Hashtable<String,String> tables = new Hashtable<String,String>();
		try {
			if (dmd == null)
				dmd = connection.getMetaData();
			ResultSet rs = dmd.getTables(null, null, "%", new String[] { "TABLE" });
			while (rs.next()) {
				String name = rs.getString(3);
				if (name == null)
					continue;
				tables.put(name.toUpperCase(), name);
				if (verbose)
					System.out.println("... found table " + name);
			}
			rs.close();
		}
		catch (SQLException e) {
			System.out.println("Cannot get the list of tables <" + dbName + ">: " + e.getMessage());
			return null;
		}
		return tables;
	}

	/** @return {Integer sqlType, String typeName} of the column, {Types.NULL, ""} if it is not found. */
	public Object[] getColumnSqlType(String table, String col, Connection connection)
	{
		Object[] result = { Integer.valueOf(Types.NULL), "" };
		try {
			DatabaseMetaData md = connection.getMetaData();
			ResultSet rs = md.getColumns(null, null, table, col);
			if (!rs.next()) {
				// unquoted names are stored in the database's case
				rs.close();
				if (md.storesLowerCaseIdentifiers())
					rs = md.getColumns(null, null, table.toLowerCase(), col.toLowerCase());
				else
					rs = md.getColumns(null, null, table.toUpperCase(), col.toUpperCase());
				if (!rs.next()) {
					rs.close();
					return result;
				}
			}
			result[0] = Integer.valueOf(rs.getInt(5));
			result[1] = rs.getString(6);
			rs.close();
		}
		catch (SQLException e) {
			System.out.println("Cannot get the type of " + table + "." + col + ": " + e.getMessage());
		}
		return result;
	}

	/** @return the type for string columns of the maximum length. */
	public String getMaxStringTypeStr()
	{
		return varcharName + "(" + MAX_STRCOL_STORE_LENGTH + ")";
	}

	/** @return the separator between values of an insert. */
	public String getSqlFieldSeparator()
	{
		return kdbFlag ? ";" : ",";
	}

	/**
	 * @param value the value, a String or a Number.
	 * @param type column type code: 2 int, 3 long, 4 float, 8 double, 16 date, 32 boolean, other string.
	 * @return the value as an SQL literal.
	 */
	public String getSqlStr(Object value, int type)
	{
		if (value == null)
			return "NULL";
		String str = value.toString();
		switch (type) {
		case 2:
		case 3:
		case 4:
		case 8:
			if (value instanceof Number) {
				double d = ((Number)value).doubleValue();
				if (Double.isNaN(d) || Double.isInfinite(d))
					return "NULL";
			}
			return str.length() == 0 ? "NULL" : str;
		case 16:
			if (value instanceof Number)
				return getDateSqlStr(((Number)value).longValue());
			return getDateSqlStr(str);
		case 32:
			boolean b = str.equalsIgnoreCase("true") || str.equals("1");
			if (kdbFlag)
				return b ? "1b" : "0b";
			if (boolean01Flag)
				return b ? "'1'" : "'0'";
			return b ? "true" : "false";
		default:
			if (kdbFlag)
				return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
			return "'" + str.replace("'", "''") + "'";
		}
	}

	/** @return the table cell as an SQL literal. */
	public String getCellSqlStr(GmsTabularData table, int row, int col)
	{
		int type = table.getColumnTypeCode(col);
		if (type == 16)
			return getDateSqlStr(table.getDateCellValue(row, col));
		return getSqlStr(table.getCellValue(row, col), type);
	}

	/** @return the time as an SQL date literal. */
	public String getDateSqlStr(long ms)
	{
		if (dateFormatter != null) {
			synchronized (dateFormatter) {
				return getDateSqlStr(dateFormatter.format(new Date(ms)));
			}
		}
		return getDateSqlStr(new Timestamp(ms).toString());
	}

	/** @param timestamp a time stamp in the form yyyy-mm-dd hh:mm:ss.fff
	 *  @return the time stamp as an SQL date literal. */
	public String getDateSqlStr(String timestamp)
	{
		if (kdbFlag)
			return timestamp.replace('-', '.').replace(' ', 'D');
		if (sharpDatesFlag)
			return "#" + (timestamp.length() > 19 ? timestamp.substring(0, 19) : timestamp) + "#";
		if (dbType == 3)
			return "TO_TIMESTAMP('" + timestamp + "','YYYY-MM-DD HH24:MI:SS.FF')";
		return "'" + timestamp + "'";
	}

	/** Quotes the identifier if doQuote is set or it contains a space or dash. */
	public String quoteID(String value, boolean doQuote)
	{
		if (value == null || value.length() == 0)
			return value;
		char firstChar = value.charAt(0);
		if (firstChar != '*' && firstChar != '\"') {
			if (doQuote || value.indexOf(' ') >= 0 || value.indexOf('-') >= 0)
				return "\"" + value + "\"";
		}
		return value;
	}

	/** Commits the connection unless it is in auto commit mode. */
	public void doCommit(Connection connection)
	{
		try {
			if (!connection.getAutoCommit())
				connection.commit();
		}
		catch (SQLException e) {
			System.out.println("Commit failed <" + dbName + ">: " + e.getMessage());
		}
	}

	/** Runs a delete prepared statement; only traces it if not enabled. @return false on error. */
	public boolean doDeleteStatement(String table, String label, PreparedStatement statement, Connection connection,
		boolean enabled, boolean verbose)
	{
		if (!enabled) {
			if (verbose)
				System.out.println("..." + label + " delete disabled for " + table + ": " + statement);
			return true;
		}
		try {
			int count;
			synchronized (connection) {
				count = statement.executeUpdate();
			}
			if (verbose)
				System.out.println("..." + label + " deleted " + count + " rows from " + table);
			return true;
		}
		catch (SQLException e) {
			System.out.println("..." + label + " delete from " + table + " failed: " + e.getMessage());
			return false;
		}
	}

	/** Runs a delete SQL statement; only traces it if not enabled. @return false on error. */
	public boolean doDeleteSQL(String table, String label, String sql, Connection connection,
		boolean enabled, boolean verbose)
	{
		if (verbose)
			System.out.println("..." + label + (enabled ? "" : " (disabled)") + ": " + sql);
		if (!enabled)
			return true;
		try {
			int count;
			synchronized (connection) {
				Statement stmt = connection.createStatement();
				count = stmt.executeUpdate(sql);
				stmt.close();
			}
			if (verbose)
				System.out.println("..." + label + " deleted " + count + " rows from " + table);
			return true;
		}
		catch (SQLException e) {
			System.out.println("..." + label + " delete from " + table + " failed: " + e.getMessage());
			return false;
		}
	}

	/** Inserts the rows into the table with a prepared statement. @return false on error. */
	public boolean doInsertStatement(String table, Connection connection, GmsTabularData rows,
		boolean enabled, boolean quote, boolean verbose)
	{
		int nc = rows.getNumColumns();
		StringBuilder sb = new StringBuilder(getInsertPrefix(table, rows, quote));
		for (int col = 0; col < nc; col++) {
			if (col > 0)
				sb.append(getSqlFieldSeparator());
			sb.append('?');
		}
		sb.append(')');
		String sql = sb.toString();
		if (verbose)
			System.out.println("... insert " + rows.getNumRows() + " rows" + (enabled ? "" : " (disabled)") + ": " + sql);
		if (!enabled)
			return true;
		try {
			synchronized (connection) {
				PreparedStatement ps = connection.prepareStatement(sql);
				for (int row = 0; row < rows.getNumRows(); row++) {
					for (int col = 0; col < nc; col++) {
						switch (rows.getColumnTypeCode(col)) {
						case 2:
							ps.setInt(col + 1, rows.getIntCellValue(row, col));
							break;
						case 3:
							ps.setLong(col + 1, rows.getLongCellValue(row, col));
							break;
						case 4:
							ps.setFloat(col + 1, rows.getFloatCellValue(row, col));
							break;
						case 8:
							ps.setDouble(col + 1, rows.getDoubleCellValue(row, col));
							break;
						case 16:
							ps.setTimestamp(col + 1, new Timestamp(rows.getDateCellValue(row, col)));
							break;
						case 32:
							ps.setBoolean(col + 1, rows.getBooleanCellValue(row, col));
							break;
						default:
							ps.setString(col + 1, rows.getCellValue(row, col));
							break;
						}
					}
					ps.addBatch();
				}
				ps.executeBatch();
				ps.close();
			}
			return true;
		}
		catch (SQLException e) {
			System.out.println("... insert into " + table + " failed: " + e.getMessage());
			return false;
		}
	}

	/** Inserts the rows into the table with SQL statements. @return false on error. */
	public boolean doInsertSQL(String table, Connection connection, GmsTabularData rows,
		boolean enabled, boolean quote, boolean verbose)
	{
		String prefix = getInsertPrefix(table, rows, quote);
		try {
			synchronized (connection) {
				Statement stmt = enabled ? connection.createStatement() : null;
				for (int row = 0; row < rows.getNumRows(); row++) {
					StringBuilder sb = new StringBuilder(prefix);
					for (int col = 0; col < rows.getNumColumns(); col++) {
						if (col > 0)
							sb.append(getSqlFieldSeparator());
						sb.append(getCellSqlStr(rows, row, col));
					}
					sb.append(')');
					if (verbose)
						System.out.println("..." + (enabled ? "" : " (disabled)") + " " + sb);
					if (enabled)
						stmt.executeUpdate(sb.toString());
				}
				if (stmt != null)
					stmt.close();
			}
			return true;
		}
		catch (SQLException e) {
			System.out.println("... insert into " + table + " failed: " + e.getMessage());
			return false;
		}
	}

	// "insert into table (col,...) values(" for the columns of the rows
	private String getInsertPrefix(String table, GmsTabularData rows, boolean quote)
	{
		StringBuilder sb = new StringBuilder("insert into ");
		sb.append(quoteID(table, quote));
		sb.append(" (");
		String[] names = rows.getColumnNames();
		for (int col = 0; col < rows.getNumColumns(); col++) {
			if (col > 0)
				sb.append(',');
			sb.append(quoteID(names[col], quote));
		}
		sb.append(") values(");
		return sb.toString();
	}

	/** Runs the select prepared statement. @return the result, or null on error. */
	public GmsTabularData doSynchSelectStatement(PreparedStatement statement, Connection connection)
	{
		try {
			synchronized (connection) {
				ResultSet rs = statement.executeQuery();
				GmsTabularData table = makeTable(rs);
				rs.close();
				return table;
			}
		}
		catch (SQLException e) {
			System.out.println("... select failed: " + e.getMessage());
			return null;
		}
	}

	/** Runs the select SQL. @return the result, or null on error. */
	public GmsTabularData doSynchSelectSQL(String sql, Connection connection)
	{
		try {
			synchronized (connection) {
				Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				GmsTabularData table = makeTable(rs);
				rs.close();
				stmt.close();
				return table;
			}
		}
		catch (SQLException e) {
			System.out.println("... select failed: " + e.getMessage() + " [" + sql + "]");
			return null;
		}
	}

	// copies a result set into a table, with the column type codes of the SQL types
	private GmsTabularData makeTable(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		int nc = md.getColumnCount();
		int[] types = new int[nc];
		GmsTabularData table = new GmsTabularData();
		for (int col = 0; col < nc; col++) {
			switch (md.getColumnType(col + 1)) {
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				types[col] = 2;
				break;
			case Types.BIGINT:
				types[col] = 3;
				break;
			case Types.REAL:
				types[col] = 4;
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				types[col] = md.getScale(col + 1) == 0 ? 3 : 8;
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				types[col] = 8;
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				types[col] = 16;
				break;
			case Types.BOOLEAN:
			case Types.BIT:
				types[col] = 32;
				break;
			default:
				types[col] = 256;
				break;
			}
			table.addColumn(md.getColumnLabel(col + 1), types[col]);
		}
		int row = 0;
		while (rs.next()) {
			table.addRow("");
			for (int col = 0; col < nc; col++) {
				switch (types[col]) {
				case 2:
					table.setCellValue(rs.getInt(col + 1), row, col);
					break;
				case 3:
					table.setCellValue(rs.getLong(col + 1), row, col);
					break;
				case 4:
					table.setCellValue(rs.getFloat(col + 1), row, col);
					break;
				case 8:
					table.setCellValue(rs.getDouble(col + 1), row, col);
					break;
				case 16:
					Timestamp ts = rs.getTimestamp(col + 1);
					table.setCellValue(ts != null ? ts.getTime() : 0L, row, col);
					break;
				case 32:
					table.setCellValue(rs.getBoolean(col + 1), row, col);
					break;
				default:
					String s = rs.getString(col + 1);
					table.setCellValue(s != null ? s : "", row, col);
					break;
				}
			}
			row++;
		}
		return table;
	}

	/** @return a statement selecting the rows of the table with time stamps from startMs to stopMs-1. */
	public PreparedStatement getSelectStatementForAggregation(Connection connection, String table, String tsCol,
		boolean quote, long startMs, long stopMs, boolean verbose) throws SQLException
	{
		return getRangeStatement("select * from ", connection, table, tsCol, quote, startMs, stopMs, verbose);
	}

	/** @return a statement deleting the rows of the table with time stamps from startMs to stopMs-1. */
	public PreparedStatement getDeleteStatementForAggregation(Connection connection, String table, String tsCol,
		boolean quote, long startMs, long stopMs, boolean verbose) throws SQLException
	{
		return getRangeStatement("delete from ", connection, table, tsCol, quote, startMs, stopMs, verbose);
	}

	private PreparedStatement getRangeStatement(String verb, Connection connection, String table, String tsCol,
		boolean quote, long startMs, long stopMs, boolean verbose) throws SQLException
	{
		String sql = verb + quoteID(table, quote) + " where " + quoteID(tsCol, quote) + " between ? and ?";
		if (verbose)
			System.out.println("Made PreparedStatement SQL: " + sql);
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setTimestamp(1, new Timestamp(startMs));
		ps.setTimestamp(2, new Timestamp(stopMs - 1));
		if (verbose)
			System.out.println("Populated PreparedStatement VALUES: values("
				+ getDateSqlStr(startMs) + "," + getDateSqlStr(stopMs - 1) + ")");
		return ps;
	}

	/** @return the oldest time stamp in the table, or dflt if there is none. */
	public Date getOldestDateInTable(Connection connection, String table, boolean quote, String tsCol,
		boolean verbose, Date dflt)
	{
		String sql = "select min(" + quoteID(tsCol, quote) + ") from " + quoteID(table, quote);
		if (verbose)
			System.out.println("... " + sql);
		try {
			Timestamp ts;
			synchronized (connection) {
				Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				ts = rs.next() ? rs.getTimestamp(1) : null;
				rs.close();
				stmt.close();
			}
			return ts != null ? new Date(ts.getTime()) : dflt;
		}
		catch (SQLException e) {
			if (verbose)
				System.out.println("... " + sql + " failed: " + e.getMessage());
			return dflt;
		}
	}

	/** Renames a table. @return false on error. */
	public boolean doRenameTable(String oldName, String newName, Connection connection, boolean quote, boolean verbose)
	{
		String from = quoteID(oldName, quote);
		String to = quoteID(newName, quote);
		String sql;
		if (dbType == 2 || dbType == 7)
			sql = "exec sp_rename '" + oldName + "', '" + newName + "'";
		else if (dbType == 4)
			sql = "rename table " + from + " to " + to;
		else
			sql = "alter table " + from + " rename to " + to;
		if (verbose)
			System.out.println("... " + sql);
		try {
			synchronized (connection) {
				Statement stmt = connection.createStatement();
				stmt.executeUpdate(sql);
				stmt.close();
			}
			return true;
		}
		catch (SQLException e) {
			System.out.println("... rename of " + oldName + " failed: " + e.getMessage());
			return false;
		}
	}

	/** @return true if the connection can be tested, with doConnectionTest. */
	public boolean canDoConnectionTest()
	{
		return dmd != null;
	}

	/** @return true if the connection is still valid. */
	public boolean doConnectionTest(Connection connection)
	{
		try {
			return connection.isValid(10);
		}
		catch (SQLException e) {
			return false;
		}
	}

	/** Takes the database for a long operation. @return false if another one holds it. */
	public synchronized boolean canProceed(boolean verbose)
	{
		if (busy) {
			if (verbose)
				System.out.println("... database <" + dbName + "> busy");
			return false;
		}
		busy = true;
		return true;
	}

	/** Releases the database taken by canProceed. */
	public synchronized void setFree()
	{
		busy = false;
	}

	/** @return the Java specification version, e.g. 1.8 or 17. */
	public static double getJavaSpecVersion()
	{
		try {
			return Double.parseDouble(System.getProperty("java.specification.version"));
		}
		catch (Exception e) {
			return 0;
		}
	}
}
