/*
 * Holds the five parts of an XML data attachment: source, data key, columns, filter column and
 * filter value. Beside each part sits an int status that starts at UNKNOWN and is changed only
 * through its setter. Callers fill in the strings, record GOOD, BAD, NOTREQ or OFFLINE per part,
 * and read both back.
 */
package com.sl.gmsjrtview;

public class GmsRtViewXmlDataKeyValidator {
	private String xmlSource;
	private String dataKey;
	private String columns;
	private String filterColumn;
	private String filterValue;
 
	/**
	 * These initializers can name UNKNOWN before its declaration because static final int
	 * constants are compile-time constants.
	 */
	private int xmlSourceValid = UNKNOWN;
	private int dataKeyValid   = UNKNOWN;
	private int columnsValid   = UNKNOWN;
	private int filterColumnValid = UNKNOWN;
	private int filterValueValid  = UNKNOWN;
 
	public static final int GOOD = 0;
	public static final int UNKNOWN = 1;
	public static final int BAD = 2;
	public static final int NOTREQ = 3;
	public static final int OFFLINE = 4;
 
	public void setXmlSource(String xmlSource) {this.xmlSource = xmlSource;}
	public void setDataKey(String dataKey)     {this.dataKey = dataKey;}
	public void setColumns(String columns)     {this.columns = columns;}
	public void setFilterColumn(String filterColumn) {this.filterColumn = filterColumn;}
	public void setFilterValue(String filterValue) {this.filterValue = filterValue;}

	public String getXmlSource() {return xmlSource;}
	public String getDataKey()  {return dataKey;}
	public String getColumns()  {return columns;}
	public String getFilterColumn() {return filterColumn;}
	public String getFilterValue()  {return filterValue;}

	/**
	 * The status setters store any int without checking it against the five constants.
	 */
	public void setXmlSourceValid(int mode) {xmlSourceValid = mode;}
	public void setDataKeyValid(int mode)   {dataKeyValid = mode;}
	public void setColumnsValid(int mode)   {columnsValid = mode;}
	public void setFilterColumnValid(int mode) {filterColumnValid = mode;}
	public void setFilterValueValid(int mode)  {filterValueValid = mode;}

	public int  getXmlSourceValid() {return xmlSourceValid;}
	public int  getDataKeyValid() {return dataKeyValid;}
	public int  getColumnsValid() {return columnsValid;}
	public int  getFilterColumnValid() {return filterColumnValid;}
	public int  getFilterValueValid()  {return filterValueValid;}

}
