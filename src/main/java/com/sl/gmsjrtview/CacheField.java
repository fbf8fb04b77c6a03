/*
 * Describes one named, typed cache column and renders it as plain text, HTML table rows, column
 * definitions for six SQL dialects, and a column of a GmsTabularData table. Flags and options are
 * set after construction, then the to* renderers read them. Each SQL renderer also records that
 * dialect's size for the field as a side effect. getCacheFieldSize only reports those recorded
 * values, so it returns 0 for a dialect whose renderer has not yet produced a column.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;

public class CacheField {
	private String name;
	private String type;
	/**
	 * These flags start false and only their setters change them, to true; nothing resets them.
	 * History, index and timeStamp decide whether any SQL column is emitted.
	 */
	private boolean index = false;
	private boolean timeStamp = false;
	private boolean history = false;
	private boolean expiredCol = false;
	private boolean customSize = false;
	private String compaction = null;
	private String condense = null;
	/**
	 * Read only by the string branches of the type mappers, and only when customSize is true.
	 */
	private String customSizeValue = null;
	/**
	 * Each size stays 0 until its dialect's type mapper runs for a type it recognises, and keeps
	 * the last value written.
	 */
	private int oracleSize = 0;
	private int hsqldbSize = 0;
	private int sybaseSize = 0;
	private int db2Size = 0;
	private int sqlServerSize = 0;
	private int mySqlSize = 0;

	public CacheField(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public void setIndex() {
		index = true;
	}

	public void setTimeStamp() {
		timeStamp = true;
	}

	public void setCompaction(String compaction) {
		this.compaction = compaction;
	}

	/**
	 * The size is kept as text and parsed only during SQL rendering, so a non-numeric or null
	 * value fails there with NumberFormatException, not here.
	 */
	public void setCustomSize(String size) {
		customSize = true;
		customSizeValue = size;
	}

	/**
	 * Dialect names are matched exactly and case-sensitively. Any other name, including null or a
	 * differently cased one such as "oracle", falls to the Sybase size.
	 */
	public int getCacheFieldSize(String cacheType) {

		int cacheFieldSize;
		if ("Oracle".equals(cacheType)) {
			cacheFieldSize = oracleSize;
		} else if ("Db2".equals(cacheType)) {
			cacheFieldSize = db2Size;
		} else if ("Hsqldb".equals(cacheType)) {
			cacheFieldSize = hsqldbSize;
		} else if ("SqlServer".equals(cacheType)) {
			cacheFieldSize = sqlServerSize;
		} else if ("MySql".equals(cacheType)) {
			cacheFieldSize = mySqlSize;
		} else {
			cacheFieldSize = sybaseSize;
		}
		return cacheFieldSize;
	}

	public void setCondense(String condense) {
		this.condense = condense;
	}

	public String getName() {
		return name;
	}

	public String getCompaction() {
		return compaction;
	}

	public String getCondense() {
		return condense;
	}

	public void setHistory() {
		history = true;
	}

	public void setExpiredCol() {
		expiredCol = true;
	}

	public boolean isIndex() {
		return index;
	}

	public boolean isTimeStamp() {
		return timeStamp;
	}

	public boolean isHistory() {
		return history;
	}

	/**
	 * Presence alone counts: any non-null value passed to setCondense makes this true, and passing
	 * null makes it false again.
	 */
	public boolean isCondense() {
		return ((condense != null) ? true : false);
	}

	public boolean isCompaction() {
		return ((compaction != null) ? true : false);
	}

	public boolean isExpiredCol() {
		return expiredCol;
	}

	/**
	 * Only history fields get the condense and compaction suffix. Other fields give the same
	 * fixed-width type/name pair as toTxt.
	 */
	public String toDataTxt() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%-10s%-15s", type, name));
		if (history) {
			sb.append(String.format("%-5s", "(history) ") + String.format("cond.:%-5s ", getCondense())
					+ String.format("comp.:%-5s ", getCompaction()));
		}
		return sb.toString();
	}

	public String toTxt() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%-10s%-15s", type, name));
		return sb.toString();
	}

	public String toHtml() {
		StringBuilder sb = new StringBuilder();
		if (history) {
			sb.append("<tr class=\"TableRowColorHistory\">");
		} else {
			sb.append("<tr class=\"TableRowColor\">");
		}
		sb.append("<td class=\"TableTypeCell\">");
		sb.append("<code>&nbsp;" + type + "</code></fonrt></td>");
		sb.append("<td class=\"TableDataCell\"><code><b><a href=\"#\">" + name + "</a></b></code></td>");
		sb.append("</tr>");
		return sb.toString();
	}

	/**
	 * Non-history rows are padded with three empty cells, so every row has five cells and lines up
	 * with the three history cells below.
	 */
	public String toDataHtml() {
		StringBuilder sb = new StringBuilder();
		if (history) {
			sb.append("<tr class=\"TableRowColorHistory\">");
		} else {
			sb.append("<tr class=\"TableRowColor\">");
		}
		sb.append("<td class=\"TableTypeCell\">");
		sb.append("<code>&nbsp;" + type + "</code></fonrt></td>");
		sb.append("<td class=\"TableDataCell\"><code><b><a href=\"#\">" + name + "</a></b></code></td>");
		if (history) {
			sb.append("<td class=\"TableHistoryCell\">yes</td>" + "<td class=\"TableHistoryCell\">" + getCondense()
					+ "</td>" + "<td class=\"TableHistoryCell\">" + getCompaction() + "</td>");
		} else {
			sb.append("<td class=\"TableDataCell\">&nbsp;</td><td class=\"TableDataCell\">&nbsp;</td>"
					+ "<td class=\"TableDataCell\">&nbsp;</td>");
		}
		sb.append("</tr>");
		return sb.toString();
	}

	/**
	 * Returns an empty string unless the field is a history, index or timestamp field. Callers
	 * building a column list must skip empty results. The name is double-quoted.
	 */
	public String toDB2() {
		StringBuilder sb = new StringBuilder();
		if (history || index || timeStamp) {
			sb.append("\"" + name + "\" " + getDB2Type(type));
		}
		return sb.toString();
	}

	/**
	 * Returns the DB2 type and sets db2Size. For a string field it first takes 800 (200 * 4). A
	 * custom size replaces both, e.g. "50" gives VARCHAR(50) and 400. Otherwise an indexed string
	 * gets VARCHAR(100) and any other VARCHAR(255).
	 */
	private String getDB2Type(String type) {
		String name;
		if (type.equals("date")) {
			db2Size = 80;
			name = "TIMESTAMP";
		} else if (type.equals("string")) {
			db2Size = 200 * 4;
			if (customSize) {
				db2Size = Integer.parseInt(customSizeValue) * 8;
				name = "VARCHAR" + "(" + customSizeValue + ")";
			} else {
				name = (index ? "VARCHAR" + "(" + 25 * 4 + ")" : "VARCHAR" + "(" + 255 + ")");
			}
		} else if (type.equals("long")) {
			db2Size = 64;
			name = "BIGINT";
		} else if (type.equals("boolean")) {
			db2Size = 16;
			name = "SMALLINT";
		} else if (type.equals("int")) {
			db2Size = 32;
			name = "INTEGER";
		} else if (type.equals("double")) {
			db2Size = 64;
			name = "DOUBLE";
		} else if (type.equals("float")) {
			db2Size = 32;
			name = "FLOAT";
		} else {
			// An unrecognised type is passed through as the SQL type text, and db2Size keeps its
			// earlier value.
			name = type;
		}
		return name;
	}

	public String toMySql() {
		StringBuilder sb = new StringBuilder();
		if (history || index || timeStamp) {
			sb.append("\"" + name + "\" " + getMySqlType(type));
		}
		return sb.toString();
	}

	/**
	 * Uses the same string and custom-size rules as the DB2 mapper. The other types differ, e.g.
	 * boolean becomes BOOLEAN with size 8.
	 */
	private String getMySqlType(String type) {
		String name;
		if (type.equals("date")) {
			mySqlSize = 32;
			name = "TIMESTAMP";
		} else if (type.equals("string")) {
			mySqlSize = 200 * 4;
			if (customSize) {
				mySqlSize = Integer.parseInt(customSizeValue) * 8;
				name = "VARCHAR" + "(" + customSizeValue + ")";
			} else {
				name = (index ? ("VARCHAR" + "(" + 25 * 4 + ")") : ("VARCHAR" + "(" + 255 + ")"));
			}
		} else if (type.equals("long")) {
			mySqlSize = 64;
			name = "BIGINT";
		} else if (type.equals("boolean")) {
			mySqlSize = 8;
			name = "BOOLEAN";
		} else if (type.equals("int")) {
			mySqlSize = 32;
			name = "INTEGER";
		} else if (type.equals("double")) {
			mySqlSize = 64;
			name = "DOUBLE";
		} else if (type.equals("float")) {
			mySqlSize = 32;
			name = "FLOAT";
		} else {
			name = type;
		}
		return name;
	}

	/**
	 * SQL Server names are bracketed instead of double-quoted, and the same
	 * history/index/timestamp rule decides whether anything is emitted.
	 */
	public String toSqlServer() {
		StringBuilder sb = new StringBuilder();
		if (history || index || timeStamp) {
			sb.append("[" + name + "] " + getSqlServerType(type));
		}
		return sb.toString();
	}

	/**
	 * Dates map to DATETIME. Both double and float become FLOAT with size 64, and long is recorded
	 * as 32.
	 */
	private String getSqlServerType(String type) {
		String name;
		if (type.equals("date")) {
			sqlServerSize = 64;
			name = "DATETIME";
		} else if (type.equals("string")) {
			sqlServerSize = 200 * 4;
			if (customSize) {
				sqlServerSize = Integer.parseInt(customSizeValue) * 8;
				name = "VARCHAR" + "(" + customSizeValue + ")";
			} else {
				name = (index ? ("VARCHAR" + "(" + 25 * 4 + ")") : ("VARCHAR" + "(" + 255 + ")"));
			}
		} else if (type.equals("long")) {
			sqlServerSize = 32;
			name = "BIGINT";
		} else if (type.equals("boolean")) {
			sqlServerSize = 32;
			name = "BIT";
		} else if (type.equals("int")) {
			sqlServerSize = 32;
			name = "INT";
		} else if (type.equals("double")) {
			sqlServerSize = 64;
			name = "FLOAT";
		} else if (type.equals("float")) {
			sqlServerSize = 64;
			name = "FLOAT";
		} else {
			name = type;
		}
		return name;
	}

	public String toSyBase() {
		StringBuilder sb = new StringBuilder();
		if (history || index || timeStamp) {
			sb.append("\"" + name + "\" " + getSyBaseType(type));
		}
		return sb.toString();
	}

	/**
	 * Only this mapper spells out nullability: a non-indexed column gets " NULL" appended to most
	 * types.
	 */
	private String getSyBaseType(String type) {
		String name;
		if (type.equals("date")) {
			sybaseSize = 64;
			// For dates the timeStamp flag, not index, chooses between the plain and the nullable
			// form.
			name = timeStamp ? "DATETIME" : "DATETIME NULL";
		} else if (type.equals("string")) {
			sybaseSize = 200 * 4;
			// An index overrides a custom size here. An indexed string always becomes VARCHAR(100)
			// and keeps the size 800.
			if (customSize && !index) {
				sybaseSize = Integer.parseInt(customSizeValue) * 8;
				name = "VARCHAR" + "(" + customSizeValue + ")";
			} else {
				// A non-indexed string with no custom size becomes "VARCHAR(255) NULL".
				name = (index ? ("VARCHAR" + "(" + 25 * 4 + ")") : ("VARCHAR" + "(" + 255 + ")" + " NULL"));
			}
		} else if (type.equals("long")) {
			sybaseSize = 64;
			name = (index ? "BIGINT" : "BIGINT NULL");
		} else if (type.equals("boolean")) {
			sybaseSize = 8;
			name = (index ? "SMALLINT" : "SMALLINT NULL");
		} else if (type.equals("int")) {
			sybaseSize = 32;
			name = (index ? "INT" : "INT NULL");
		} else if (type.equals("double")) {
			sybaseSize = 32;
			name = (index ? "FLOAT" : "FLOAT NULL");
		} else if (type.equals("float")) {
			sybaseSize = 32;
			name = (index ? "FLOAT" : "FLOAT NULL");
		} else {
			name = type;
		}
		return name;
	}

	public String toOracle() {
		StringBuilder sb = new StringBuilder();
		if (history || index || timeStamp) {
			sb.append("\"" + name + "\" " + getOracleType(type));
		}
		return sb.toString();
	}

	/**
	 * Both int and long map to NUMBER with size 32. Double maps to REAL and float to FLOAT.
	 */
	private String getOracleType(String type) {
		String name;
		if (type.equals("date")) {
			oracleSize = 64;
			name = "TIMESTAMP";
		} else if (type.equals("string")) {
			oracleSize = 200 * 4;
			if (customSize) {
				oracleSize = Integer.parseInt(customSizeValue) * 8;
				name = "VARCHAR" + "(" + customSizeValue + ")";
			} else {
				name = (index ? ("VARCHAR" + "(" + 25 * 4 + ")") : ("VARCHAR" + "(" + 255 + ")"));
			}
		} else if (type.equals("long")) {
			oracleSize = 32;
			name = "NUMBER";
		} else if (type.equals("boolean")) {
			oracleSize = 8;
			name = "SMALLINT";
		} else if (type.equals("int")) {
			oracleSize = 32;
			name = "NUMBER";
		} else if (type.equals("double")) {
			oracleSize = 64;
			name = "REAL";
		} else if (type.equals("float")) {
			oracleSize = 64;
			name = "FLOAT";
		} else {
			name = type;
		}
		return name;
	}

	public String toHSQLDB() {
		StringBuilder sb = new StringBuilder();
		if (history || index || timeStamp) {
			sb.append("\"" + name + "\" " + getHSQLDBType(type));
		}
		return sb.toString();
	}

	/**
	 * Mirrors the MySQL mapper except that float is recorded as 64.
	 */
	private String getHSQLDBType(String type) {
		String name;
		if (type.equals("date")) {
			hsqldbSize = 64;
			name = "TIMESTAMP";
		} else if (type.equals("string")) {
			hsqldbSize = 200 * 4;
			if (customSize) {
				hsqldbSize = Integer.parseInt(customSizeValue) * 8;
				name = "VARCHAR" + "(" + customSizeValue + ")";
			} else {
				name = (index ? ("VARCHAR" + "(" + 25 * 4 + ")") : ("VARCHAR" + "(" + 255 + ")"));
			}
		} else if (type.equals("long")) {
			hsqldbSize = 64;
			name = "BIGINT";
		} else if (type.equals("boolean")) {
			hsqldbSize = 8;
			name = "BOOLEAN";
		} else if (type.equals("int")) {
			hsqldbSize = 32;
			name = "INTEGER";
		} else if (type.equals("double")) {
			hsqldbSize = 64;
			name = "DOUBLE";
		} else if (type.equals("float")) {
			hsqldbSize = 64;
			name = "FLOAT";
		} else {
			name = type;
		}
		return name;
	}

	/**
	 * The column type code comes from getGmsTabularDataType, so an unrecognised field type is
	 * added with the int code.
	 */
	public void addColumnDefinition(GmsTabularData tabularData) {
		tabularData.addColumn(this.name, getGmsTabularDataType());
	}

	/**
	 * Package-private, and independent of the SQL mappers: it sets no size fields.
	 */
	int getGmsTabularDataType() {
		int gmsType = 2; // default, same as int
		if (this.type.equals("date")) {
			gmsType = 16;
		} else if (this.type.equals("string")) {
			gmsType = 256;
		} else if (this.type.equals("long")) {
			gmsType = 3;
		} else if (this.type.equals("boolean")) {
			gmsType = 32;
		} else if (this.type.equals("int")) {
			gmsType = 2;
		} else if (this.type.equals("double")) {
			gmsType = 8;
		} else if (this.type.equals("float")) {
			gmsType = 4;
		}
		return gmsType;
	}
}
