package com.sl.gmsjrt;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A typed table passed between data sources, functions, the historian and the agent.
 * <p>
 * The data is kept by column: allData holds one array per column, its type given by the column type code:
 * 2 int (int[]), 3 long (long[]), 4 float (float[]), 8 double (double[]), 16 date (long[] of milliseconds),
 * 32 boolean (boolean[]), 256 string (String[]). A column added under another type name gets code 1 and is kept as
 * strings. The arrays may be longer than the number of rows. Each row has a name and a sequence number; the index
 * column names, a modification counter and a read/write lock complete the table.
 */
public class GmsTabularData implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	public static ArrayList<String> customPatterns = new ArrayList<String>();  // user date formats, tried first when parsing dates
	public static boolean debugDateConversions = false;  // set to true to trace date string conversions
	public static boolean ROW_FILTER_SUBS_FLAG = false;  // set by the "-rowfiltersubs" option and "rowfiltersubs" property; not read here

	private static final int[] TYPE_CODES = { 2, 3, 4, 8, 16, 32, 256 };
	private static final String[] TYPE_NAMES = { "java.lang.Integer", "java.lang.Long", "java.lang.Float",
			"java.lang.Double", "com.sl.gmsjrt.GmsTabularData.DATE", "java.lang.Boolean", "java.lang.String" };
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String DATE_FORMAT_TZ = "yyyy-MM-dd HH:mm:ss:SSS z";
	private static final String[] DATE_FORMATS = { DATE_FORMAT, DATE_FORMAT_TZ, "yyyy-MM-dd HH:mm:ss.SSS z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss",
			"MM/dd/yyyy" };
	private static final long NULL_DATE = -2L;  // value of a date that could not be parsed
	private static final AtomicInteger lastRowSeqNum = new AtomicInteger();

	public Vector<Object> allData;  // one array per column
	public int firstDeltaRow;  // rows before this one are known to be unchanged since the last delta
	public String rtvserver;  // name of the data server the table came from

	private String[] columnNames = new String[0];
	private int[] columnTypeCodes = new int[0];
	private String[] columnTypes = new String[0];
	private String[] rowNames = new String[10];
	private int[] rowSeqNums = new int[10];  // ascending while rows are only appended and removed, else null
	private int numRows;
	private String[] indexNames;
	private long modCount;
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	public GmsTabularData() {
		this(10);
	}

	/**
	 * @param numColumns the expected number of columns
	 */
	public GmsTabularData(int numColumns) {
		this.allData = new Vector<Object>(Math.max(numColumns, 1));
	}

	// ---------------------------------------------------------------------
	// locks, held by callers around reads and changes made from several threads

	public void readLock() {
		this.rwLock.readLock().lock();
	}

	public void readUnlock() {
		this.rwLock.readLock().unlock();
	}

	public void writeLock() {
		this.rwLock.writeLock().lock();
	}

	public void writeUnlock() {
		this.rwLock.writeLock().unlock();
	}

	// ---------------------------------------------------------------------
	// structure

	public int getNumRows() {
		return this.numRows;
	}

	public int getNumColumns() {
		return this.columnNames.length;
	}

	public String[] getColumnNames() {
		return this.columnNames;
	}

	public String getColumnName(int col) {
		return this.columnNames[col];
	}

	public int getColumnIndex(String name) {
		for (int i = 0; i < this.columnNames.length; i++) {
			if (this.columnNames[i].equals(name)) return i;
		}
		return -1;
	}

	public int[] getColumnTypeCodes() {
		return this.columnTypeCodes;
	}

	public int getColumnTypeCode(int col) {
		return this.columnTypeCodes[col];
	}

	/**
	 * @return the type names of the columns: Java class names, "com.sl.gmsjrt.GmsTabularData.DATE" for dates
	 */
	public String[] getColumnTypes() {
		return this.columnTypes;
	}

	public Object getColumnData(int col) {
		return this.allData.elementAt(col);
	}

	public String[] getIndexNames() {
		return this.indexNames;
	}

	/**
	 * @return the row names; the array may be longer than the number of rows
	 */
	public String[] getRowNames() {
		return this.rowNames;
	}

	public String getRowName(int row) {
		return this.rowNames[row];
	}

	void setRowName(int row, String name) {
		this.rowNames[row] = name;
	}

	/**
	 * @return the row sequence numbers, or null once rows were inserted before the end or sorted
	 */
	int[] getRowSeqNums() {
		return this.rowSeqNums;
	}

	public long getModCount() {
		return this.modCount;
	}

	public void setModCount(long modCount) {
		this.modCount = modCount;
	}

	public void addColumn(String name, int typeCode) {
		this.insertColumnAt(name, typeCode, this.getNumColumns());
	}

	/**
	 * Adds a column by type name: a Java class name such as "java.lang.Integer", or
	 * "com.sl.gmsjrt.GmsTabularData.DATE". Other names give a column of type code 1 kept as strings.
	 * The third argument (initial values) is null at every caller and is not used.
	 */
	public void addColumn(String name, String typeName, Object values) {
		int i = Arrays.asList(TYPE_NAMES).indexOf(typeName);
		this.insertColumn(name, i < 0 ? 1 : TYPE_CODES[i], typeName, this.getNumColumns());
	}

	public void insertColumnAt(String name, int typeCode, int col) {
		int i = Arrays.binarySearch(TYPE_CODES, typeCode);
		this.insertColumn(name, typeCode, i < 0 ? "java.lang.Object" : TYPE_NAMES[i], col);
	}

	private void insertColumn(String name, int typeCode, String typeName, int col) {
		int n = this.getNumColumns();
		this.columnNames = insert(this.columnNames, new String[n + 1], col, name);
		this.columnTypes = insert(this.columnTypes, new String[n + 1], col, typeName);
		int[] codes = insert(this.columnTypeCodes, new int[n + 1], col, null);
		codes[col] = typeCode;
		this.columnTypeCodes = codes;
		this.allData.insertElementAt(newArray(typeCode, this.rowNames.length), col);
		this.modCount++;
	}

	private static <T> T insert(T from, T to, int at, Object value) {
		int n = Array.getLength(from);
		System.arraycopy(from, 0, to, 0, at);
		System.arraycopy(from, at, to, at + 1, n - at);
		if (value != null) Array.set(to, at, value);
		return to;
	}

	private static Object newArray(int typeCode, int size) {
		switch (typeCode) {
		case 2:
			return new int[size];
		case 3:
		case 16:
			return new long[size];
		case 4:
			return new float[size];
		case 8:
			return new double[size];
		case 32:
			return new boolean[size];
		default:
			return new String[size];
		}
	}

	private static Object copyArray(Object array, int size, int count) {
		Object copy = Array.newInstance(array.getClass().getComponentType(), size);
		System.arraycopy(array, 0, copy, 0, count);
		return copy;
	}

	private boolean isStringColumn(int col) {
		return this.allData.elementAt(col) instanceof String[];
	}

	/**
	 * @return a new, empty table with the same columns and index columns
	 */
	public GmsTabularData cloneStructure() {
		GmsTabularData t = new GmsTabularData(this.getNumColumns());
		this.copyStructure(t, null);
		return t;
	}

	private void copyStructure(GmsTabularData t, String[] names) {
		for (String name : names != null ? names : this.columnNames) {
			int c = this.getColumnIndex(name);
			if (c >= 0) t.insertColumn(name, this.columnTypeCodes[c], this.columnTypes[c], t.getNumColumns());
		}
		t.indexNames = this.indexNames;
	}

	@Override
	public Object clone() {
		GmsTabularData t = null;
		try {
			t = (GmsTabularData) super.clone();
		} catch (CloneNotSupportedException x) {}
		t.allData = new Vector<Object>(this.allData.size());
		for (Object col : this.allData) {
			t.allData.add(copyArray(col, this.rowNames.length, this.numRows));
		}
		t.columnNames = this.columnNames.clone();
		t.columnTypeCodes = this.columnTypeCodes.clone();
		t.columnTypes = this.columnTypes.clone();
		t.rowNames = this.rowNames.clone();
		if (this.rowSeqNums != null) t.rowSeqNums = this.rowSeqNums.clone();
		t.rwLock = new ReentrantReadWriteLock();
		return t;
	}

	// ---------------------------------------------------------------------
	// rows

	public void setRowCapacity(int capacity) {
		if (capacity <= this.rowNames.length) return;
		for (int c = 0; c < this.allData.size(); c++) {
			this.allData.set(c, copyArray(this.allData.elementAt(c), capacity, this.numRows));
		}
		this.rowNames = Arrays.copyOf(this.rowNames, capacity);
		if (this.rowSeqNums != null) this.rowSeqNums = Arrays.copyOf(this.rowSeqNums, capacity);
	}

	/**
	 * Makes room for count empty rows starting at row at, which is at most the number of rows.
	 */
	private void openRows(int at, int count) {
		if (this.numRows + count > this.rowNames.length) {
			this.setRowCapacity(Math.max(this.numRows + count, 2 * this.rowNames.length));
		}
		for (int c = 0; c < this.allData.size(); c++) {
			Object col = this.allData.elementAt(c);
			System.arraycopy(col, at, col, at + count, this.numRows - at);
			System.arraycopy(newArray(this.columnTypeCodes[c], count), 0, col, at, count);
		}
		System.arraycopy(this.rowNames, at, this.rowNames, at + count, this.numRows - at);
		Arrays.fill(this.rowNames, at, at + count, "");
		if (at < this.numRows) this.rowSeqNums = null;
		else if (this.rowSeqNums != null) {
			for (int i = at; i < at + count; i++) this.rowSeqNums[i] = lastRowSeqNum.incrementAndGet();
		}
		this.numRows += count;
		this.modCount++;
	}

	public void addRow(String name) {
		this.openRows(this.numRows, 1);
		this.rowNames[this.numRows - 1] = name;
	}

	/**
	 * Inserts a row before the given one; a row past the end first gets empty rows added up to it.
	 */
	public void insertRowAt(String name, int row) {
		while (this.numRows < row) this.addRow("");
		this.openRows(row, 1);
		this.rowNames[row] = name;
	}

	public void removeRowAt(int row) {
		for (Object col : this.allData) {
			System.arraycopy(col, row + 1, col, row, this.numRows - row - 1);
		}
		System.arraycopy(this.rowNames, row + 1, this.rowNames, row, this.numRows - row - 1);
		if (this.rowSeqNums != null) System.arraycopy(this.rowSeqNums, row + 1, this.rowSeqNums, row, this.numRows - row - 1);
		this.numRows--;
		this.modCount++;
	}

	public void removeRows(ArrayList<Integer> rows) {
		this.removeRows2(rows, true);
	}

	/**
	 * Removes the listed rows, which must be in descending order unless sortFlag is set.
	 */
	void removeRows2(ArrayList<Integer> rows, boolean sortFlag) {
		if (sortFlag) {
			rows = new ArrayList<Integer>(rows);
			rows.sort(Collections.reverseOrder());
		}
		for (Integer row : rows) this.removeRowAt(row.intValue());
	}

	/**
	 * Copies the values of a row of src into a row of dst, column by column position.
	 *
	 * @param copyRowName also copy the row name
	 * @param convertTypes values of columns of different types are converted through their string form;
	 * otherwise such columns are skipped
	 */
	public static void copyRowData(GmsTabularData dst, int dstRow, GmsTabularData src, int srcRow, boolean copyRowName,
			boolean convertTypes) {
		int n = Math.min(dst.getNumColumns(), src.getNumColumns());
		for (int c = 0; c < n; c++) {
			if (dst.columnTypeCodes[c] == src.columnTypeCodes[c]) {
				System.arraycopy(src.allData.elementAt(c), srcRow, dst.allData.elementAt(c), dstRow, 1);
			} else if (convertTypes) {
				dst.setCellValueFromString(src.getCellValue(srcRow, c), dstRow, c);
			}
		}
		if (copyRowName) dst.rowNames[dstRow] = src.rowNames[srcRow];
		dst.modCount++;
	}

	/**
	 * Adds the rows fromRow to toRow of a table, taking its columns if this table has none yet.
	 */
	protected void addRows(GmsTabularData src, int fromRow, int toRow) {
		if (this.getNumColumns() == 0) src.copyStructure(this, null);
		toRow = Math.min(toRow, src.getNumRows() - 1);
		for (int r = Math.max(fromRow, 0); r <= toRow; r++) {
			this.addRow(src.getRowName(r));
			copyRowData(this, this.numRows - 1, src, r, true, true);
		}
	}

	/**
	 * Appends the rows of data at the end of this table.
	 * @return this table
	 */
	public GmsTabularData appendData(GmsTabularData data) {
		return this.insertData(data, 0);
	}

	/**
	 * Inserts the rows of data at the top of this table if atTopFlag is positive, else at its end.
	 * @return this table
	 */
	public GmsTabularData insertData(GmsTabularData data, int atTopFlag) {
		int at = atTopFlag > 0 ? 0 : this.numRows;
		this.openRows(at, data.getNumRows());
		for (int r = 0; r < data.getNumRows(); r++) {
			copyRowData(this, at + r, data, r, true, true);
		}
		return this;
	}

	/**
	 * Updates the rows whose index column values match a row of data and adds the other rows of data.
	 * Without index columns there is nothing to match on, and the new data replaces this table.
	 * @return the merged table
	 */
	public GmsTabularData mergeData(GmsTabularData data) {
		int[] keys = this.getIndexColumns();
		if (keys == null) return data;
		for (int r = 0; r < data.getNumRows(); r++) {
			int row = this.numRows - 1;
			while (row >= 0 && !this.keysEqual(keys, row, data, r)) row--;
			if (row < 0) {
				this.addRow(data.getRowName(r));
				row = this.numRows - 1;
			}
			copyRowData(this, row, data, r, true, true);
		}
		this.sortRows();
		return this;
	}

	private int[] getIndexColumns() {
		if (this.indexNames == null || this.indexNames.length == 0) return null;
		int[] cols = new int[this.indexNames.length];
		for (int i = 0; i < cols.length; i++) {
			if ((cols[i] = this.getColumnIndex(this.indexNames[i])) < 0) return null;
		}
		return cols;
	}

	private boolean keysEqual(int[] keys, int row, GmsTabularData data, int dataRow) {
		for (int c : keys) {
			if (!String.valueOf(this.getCellValue(row, c)).equals(String.valueOf(data.getCellValue(dataRow, c)))) return false;
		}
		return true;
	}

	/**
	 * @return a new table holding the named columns (all columns if colNames is null) of all rows
	 */
	public GmsTabularData newColumnSubset(String[] colNames) {
		return this._newColumnSubset(colNames, null);
	}

	/**
	 * Fills subTab (a new table if null) with copies of the named columns (all if colNames is null).
	 */
	protected GmsTabularData _newColumnSubset(String[] colNames, GmsTabularData subTab) {
		if (subTab == null) subTab = new GmsTabularData();
		this.copyStructure(subTab, colNames);
		subTab.openRows(0, this.numRows);
		for (int c = 0; c < subTab.getNumColumns(); c++) {
			Object col = this.allData.elementAt(this.getColumnIndex(subTab.columnNames[c]));
			System.arraycopy(col, 0, subTab.allData.elementAt(c), 0, this.numRows);
		}
		System.arraycopy(this.rowNames, 0, subTab.rowNames, 0, this.numRows);
		if (this.rowSeqNums != null) subTab.rowSeqNums = Arrays.copyOf(this.rowSeqNums, subTab.rowNames.length);
		return subTab;
	}

	/**
	 * Row filter.
	 * @return a new table with the rows whose value in column filterColumn equals filterValue, or this table
	 * when no filter column or value ("*" = any) is given
	 */
	public GmsTabularData newRowSubset(String filterColumn, String filterValue) {
		if (filterColumn == null || filterColumn.length() == 0 || filterColumn.equals("*") || filterValue == null
				|| filterValue.equals("*")) return this;
		GmsTabularData t = this.cloneStructure();
		int c = this.getColumnIndex(filterColumn);
		if (c < 0) return t;
		int type = this.columnTypeCodes[c];
		double num = type == 16 ? dateStringToLong2(filterValue) : parseDouble(filterValue);
		for (int r = 0; r < this.numRows; r++) {
			boolean match;
			switch (type) {
			case 2:
			case 3:
			case 4:
			case 8:
			case 16:
				match = this.getDoubleCellValue(r, c) == num;
				break;
			default:
				match = type == 32 ? filterValue.equalsIgnoreCase(this.getCellValue(r, c)) : filterValue.equals(this.getCellValue(r, c));
			}
			if (match) {
				t.addRow(this.rowNames[r]);
				copyRowData(t, t.numRows - 1, this, r, true, true);
			}
		}
		return t;
	}

	/**
	 * @param colNames column names separated by ';', "*" or empty for all columns
	 * @return true if every named column is in the table
	 */
	public boolean validateColumnNames(String colNames) {
		if (colNames == null || colNames.trim().length() == 0 || colNames.trim().equals("*")) return true;
		for (String name : colNames.split(";")) {
			if (this.getColumnIndex(name.trim()) < 0) return false;
		}
		return true;
	}

	/**
	 * @return true if the filter value can be read as a value of the filter column's type
	 */
	public boolean validateFilterValues(String filterColumn, String filterValue) {
		int c = this.getColumnIndex(filterColumn);
		if (c < 0) return false;
		switch (this.columnTypeCodes[c]) {
		case 2:
		case 3:
		case 4:
		case 8:
			return !Double.isNaN(parseDouble(filterValue));
		case 16:
			return !isNullDate(dateStringToLong2(filterValue));
		case 32:
			return filterValue.equalsIgnoreCase("true") || filterValue.equalsIgnoreCase("false");
		default:
			return true;
		}
	}

	// ---------------------------------------------------------------------
	// sorting

	/**
	 * Sorts the rows ascending on the index columns; a table without index columns keeps its order.
	 */
	public void sortRows() {
		int[] keys = this.getIndexColumns();
		if (keys != null) this.sortRows(keys, true, false);
	}

	public void sortRows(int[] cols, boolean ascending, boolean ignoreCase) {
		boolean[] asc = new boolean[cols.length];
		Arrays.fill(asc, ascending);
		this.sortRows(cols, asc, ignoreCase);
	}

	/**
	 * Sorts the rows on the given columns, the first column first; columns out of range are skipped.
	 *
	 * @param ascending per column, true for ascending order
	 * @param ignoreCase compare string columns without regard to case
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortRows(int[] cols, boolean[] ascending, boolean ignoreCase) {
		Integer[] order = new Integer[this.numRows];
		for (int r = 0; r < order.length; r++) order[r] = Integer.valueOf(r);
		Comparator<Object> strCompare = (Comparator) (ignoreCase ? String.CASE_INSENSITIVE_ORDER : Comparator.naturalOrder());
		Arrays.sort(order, (a, b) -> {
			for (int i = 0; i < cols.length; i++) {
				if (cols[i] < 0 || cols[i] >= this.getNumColumns()) continue;
				Object col = this.allData.elementAt(cols[i]);
				Object va = Array.get(col, a.intValue());
				Object vb = Array.get(col, b.intValue());
				int d = va == vb ? 0 : va == null ? -1 : vb == null ? 1
						: va instanceof String ? strCompare.compare(va, vb) : ((Comparable) va).compareTo(vb);
				if (d != 0) return ascending[i] ? d : -d;
			}
			return 0;
		});
		for (int c = 0; c < this.allData.size(); c++) {
			Object col = this.allData.elementAt(c);
			Object sorted = copyArray(col, this.rowNames.length, 0);
			for (int r = 0; r < order.length; r++) System.arraycopy(col, order[r].intValue(), sorted, r, 1);
			this.allData.set(c, sorted);
		}
		String[] names = this.rowNames.clone();
		for (int r = 0; r < order.length; r++) names[r] = this.rowNames[order[r].intValue()];
		this.rowNames = names;
		this.rowSeqNums = null;
		this.modCount++;
	}

	// ---------------------------------------------------------------------
	// cell values

	public String getCellValue(int row, int col) {
		return this.getCellValue(row, col, this.allData.elementAt(col));
	}

	/**
	 * @param colData the array of column col, as found in allData
	 */
	public String getCellValue(int row, int col, Object colData) {
		switch (this.columnTypeCodes[col]) {
		case 16:
			return formatDate(((long[]) colData)[row]);
		default:
			Object v = Array.get(colData, row);
			return v == null || v instanceof String ? (String) v : v.toString();
		}
	}

	public Object getCellValueObject(int row, int col) {
		return Array.get(this.allData.elementAt(col), row);
	}

	public int getIntCellValue(int row, int col) {
		Object colData = this.allData.elementAt(col);
		return colData instanceof int[] ? ((int[]) colData)[row] : (int) this.getLongCellValue(row, col);
	}

	public long getLongCellValue(int row, int col) {
		Object colData = this.allData.elementAt(col);
		return colData instanceof long[] ? ((long[]) colData)[row] : (long) this.getDoubleCellValue(row, col);
	}

	public float getFloatCellValue(int row, int col) {
		Object colData = this.allData.elementAt(col);
		return colData instanceof float[] ? ((float[]) colData)[row] : (float) this.getDoubleCellValue(row, col);
	}

	/**
	 * @return the value of a numeric or date cell, 1 or 0 for a boolean cell, the number read from a string cell
	 * (NaN if it holds none)
	 */
	public double getDoubleCellValue(int row, int col) {
		Object v = Array.get(this.allData.elementAt(col), row);
		if (v instanceof Number) return ((Number) v).doubleValue();
		if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
		return parseDouble((String) v);
	}

	public boolean getBooleanCellValue(int row, int col) {
		Object v = Array.get(this.allData.elementAt(col), row);
		if (v instanceof Boolean) return ((Boolean) v).booleanValue();
		if (v instanceof Number) return ((Number) v).doubleValue() != 0;
		return "true".equalsIgnoreCase((String) v);
	}

	/**
	 * @return the date in milliseconds; a string cell is parsed as a date
	 */
	public long getDateCellValue(int row, int col) {
		return this.isStringColumn(col) ? dateStringToLong2(this.getCellValue(row, col)) : this.getLongCellValue(row, col);
	}

	public void setCellValue(String value, int row, int col) {
		if (this.isStringColumn(col)) {
			((String[]) this.allData.elementAt(col))[row] = value;
			this.modCount++;
		} else this.setCellValueFromString(value, row, col);
	}

	public void setCellValue(int value, int row, int col) {
		this.setCellValue((long) value, row, col);
	}

	public void setCellValue(long value, int row, int col) {
		Object colData = this.allData.elementAt(col);
		if (colData instanceof int[]) ((int[]) colData)[row] = (int) value;
		else if (colData instanceof long[]) ((long[]) colData)[row] = value;
		else if (colData instanceof boolean[]) ((boolean[]) colData)[row] = value != 0;
		else if (colData instanceof String[]) ((String[]) colData)[row] = String.valueOf(value);
		else this.setCellValue((double) value, row, col);
		this.modCount++;
	}

	public void setCellValue(float value, int row, int col) {
		Object colData = this.allData.elementAt(col);
		if (colData instanceof float[]) ((float[]) colData)[row] = value;
		else if (colData instanceof String[]) ((String[]) colData)[row] = String.valueOf(value);
		else this.setCellValue((double) value, row, col);
		this.modCount++;
	}

	public void setCellValue(double value, int row, int col) {
		Object colData = this.allData.elementAt(col);
		if (colData instanceof int[]) ((int[]) colData)[row] = (int) value;
		else if (colData instanceof long[]) ((long[]) colData)[row] = (long) value;
		else if (colData instanceof float[]) ((float[]) colData)[row] = (float) value;
		else if (colData instanceof double[]) ((double[]) colData)[row] = value;
		else if (colData instanceof boolean[]) ((boolean[]) colData)[row] = value != 0;
		else ((String[]) colData)[row] = String.valueOf(value);
		this.modCount++;
	}

	public void setCellValue(boolean value, int row, int col) {
		Object colData = this.allData.elementAt(col);
		if (colData instanceof boolean[]) ((boolean[]) colData)[row] = value;
		else if (colData instanceof String[]) ((String[]) colData)[row] = String.valueOf(value);
		else this.setCellValue(value ? 1L : 0L, row, col);
		this.modCount++;
	}

	/**
	 * Sets a cell from text read as a value of the column's type: numbers that cannot be read give 0
	 * (NaN for float and double columns), dates are parsed as by dateStringToLong2.
	 */
	public void setCellValueFromString(String value, int row, int col) {
		switch (this.columnTypeCodes[col]) {
		case 2:
		case 3:
			long l;
			try {
				l = Long.parseLong(value.trim());
			} catch (Exception x) {
				double d = parseDouble(value);
				l = Double.isNaN(d) ? 0 : (long) d;
			}
			this.setCellValue(l, row, col);
			break;
		case 4:
		case 8:
			this.setCellValue(parseDouble(value), row, col);
			break;
		case 16:
			this.setCellValue(dateStringToLong2(value), row, col);
			break;
		case 32:
			this.setCellValue(value != null && value.trim().equalsIgnoreCase("true"), row, col);
			break;
		default:
			this.setCellValue(value, row, col);
		}
	}

	private static double parseDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception x) {
			return Double.NaN;
		}
	}

	public String[] getStringArray(String[] strings) {
		return this.getStringArray(strings, false);
	}

	/**
	 * @param strings array to fill if long enough, else null
	 * @param dry let equal values share one String object
	 * @return the cell values as strings, row after row
	 */
	public String[] getStringArray(String[] strings, boolean dry) {
		int n = this.numRows * this.getNumColumns();
		if (strings == null || strings.length < n) strings = new String[n];
		HashMap<String, String> pool = dry ? new HashMap<String, String>() : null;
		int i = 0;
		for (int r = 0; r < this.numRows; r++) {
			for (int c = 0; c < this.getNumColumns(); c++) {
				String s = this.getCellValue(r, c);
				if (pool != null && s != null) s = pool.computeIfAbsent(s, k -> k);
				strings[i++] = s;
			}
		}
		return strings;
	}

	/**
	 * @param countStrings add the characters of string cells (2 bytes each)
	 * @return the bytes taken by the rows of the column arrays
	 */
	public long getArraysByteCount(boolean countStrings) {
		long bytes = 0;
		for (int c = 0; c < this.getNumColumns(); c++) {
			Object colData = this.allData.elementAt(c);
			bytes += (long) this.numRows * (colData instanceof boolean[] ? 1
					: colData instanceof int[] || colData instanceof float[] ? 4 : 8);
			if (countStrings && colData instanceof String[]) {
				for (int r = 0; r < this.numRows; r++) {
					String s = ((String[]) colData)[r];
					if (s != null) bytes += 2L * s.length();
				}
			}
		}
		return bytes;
	}

	// ---------------------------------------------------------------------
	// dates

	/**
	 * @return the date as "yyyy-MM-dd HH:mm:ss.SSS" in the local time zone, "" for a null date
	 */
	public static String formatDate(long ms) {
		return isNullDate(ms) ? "" : new SimpleDateFormat(DATE_FORMAT).format(new Date(ms));
	}

	/**
	 * @return the date as "yyyy-MM-dd HH:mm:ss:SSS z" in the local time zone, "" for a null date
	 */
	public static String formatDateWithTimezone(long ms) {
		return isNullDate(ms) ? "" : new SimpleDateFormat(DATE_FORMAT_TZ).format(new Date(ms));
	}

	/**
	 * A null date is 0 (a date cell never set) or the value of a date that could not be parsed.
	 */
	public static boolean isNullDate(long ms) {
		return ms == 0L || ms == NULL_DATE;
	}

	public static boolean isNullDateString(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Reads a date with the custom patterns, then as milliseconds, then with the built-in formats
	 * ("yyyy-MM-dd HH:mm:ss.SSS", with time zone, ISO 8601, shorter and US forms).
	 *
	 * @return the date in milliseconds
	 * @throws ParseException if no format reads the whole string
	 */
	public static long dateStringToLong(String s) throws ParseException {
		String str = s == null ? "" : s.trim();
		ArrayList<String> patterns = new ArrayList<String>(customPatterns);
		patterns.add(null);
		patterns.addAll(Arrays.asList(DATE_FORMATS));
		for (String pattern : patterns) {
			Date date = null;
			if (pattern == null) {
				if (str.matches("-?\\d+")) date = new Date(Long.parseLong(str));
			} else {
				try {
					SimpleDateFormat format = new SimpleDateFormat(pattern);
					format.setLenient(false);
					ParsePosition pos = new ParsePosition(0);
					date = format.parse(str, pos);
					if (pos.getIndex() != str.length()) date = null;
				} catch (IllegalArgumentException x) {}  // bad custom pattern
			}
			if (date != null) {
				if (debugDateConversions) System.out.println("GmsTabularData: date <" + s + "> read with " + (pattern == null ? "ms" : pattern) + ": " + date.getTime());
				return date.getTime();
			}
		}
		if (debugDateConversions) System.out.println("GmsTabularData: cannot read date <" + s + ">");
		throw new ParseException("invalid date: " + s, 0);
	}

	/**
	 * @return the date in milliseconds, or -2 if the string is not a date
	 */
	public static long dateStringToLong2(String s) {
		try {
			return dateStringToLong(s);
		} catch (ParseException x) {
			return NULL_DATE;
		}
	}
}
