package com.sl.gmsjrt;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represents a delta between two versions of a tabular data object, as well as providing methods to compute, apply,
 * append and serialize deltas.
 * <p>
 * The row operations are stored as pairs of an op code and a row index: 0 inserts a row, 1 changes a row,
 * 3 removes a row and 4 separates two sequences of remove operations coming from appended deltas.
 */
public class GmsTabularDelta implements Serializable, Cloneable {
	public static boolean traceFlag = false;  // set to true to output delta apply/compute traces
	private GmsTabularData rowData;
	private ArrayList<Object> rowOps;
	private transient int serializedOpCount = 0;
	private static final long serialVersionUID = 1L;
	private static Method binarySearchMethod;
	private static boolean binarySearchLookedUp;
	public int numChanges = -1;
	public int estSize;
	public int sequenceNum;

	/**
	 * Create a delta by comparing two table data's
	 */
	public GmsTabularDelta(GmsTabularData base, GmsTabularData modified) {
		this(base, modified, 0);
	}

	/**
	 * Create a delta by comparing two table data's. The skipCount parameter contains the number of rows
	 * at the beginning that can be treated as unchanged and are not compared.
	 */
	public GmsTabularDelta(GmsTabularData base, GmsTabularData modified, int skipCount) {
		if (modified == base) {
			this.numChanges = 0;
			return;
		}
		if (modified == null) return;

		// lock the two tables to avoid changes while a delta is computed
		base.readLock();
		modified.readLock();

		try {
			this.computeDelta(base, modified, skipCount);
		} catch (Throwable x) {  // catch handles, low memory, runtime exceptions
			System.out.println("Exception while computing table delta " + x);
			x.printStackTrace(System.out);
			this.numChanges = -1;
		} finally {
			base.readUnlock();
			modified.readUnlock();
		}
	}

	/**
	 * Computes the row operations that turn the base table into the modified one
	 */
	private void computeDelta(GmsTabularData base, GmsTabularData modified, int skipCount) {
		int numBaseCols = base.getNumColumns();
		if (numBaseCols != modified.getNumColumns()) return;  // fail!

		// validate schema match
		for (int i = 0; i < numBaseCols; i++) {
			if ((base.getColumnTypeCodes()[i] != modified.getColumnTypeCodes()[i])
					|| !base.getColumnNames()[i].equals(modified.getColumnNames()[i])) {
				return;  // fail!
			}
		}
		int baseSize = base.getNumRows();
		int modSize = modified.getNumRows();
		if (baseSize == 0 && modSize == 0) {
			this.numChanges = 0;
			return;
		}

		int[] keyArrayIndexes = this.getIndexColumnMap(base);
		if (keyArrayIndexes == null) return;  // fail!

		int extGrowSize = 1000;

		int[] curModRowMap = new int[baseSize + extGrowSize];
		int maxSize = Math.max(baseSize, modSize);
		// per modified row: 0 = unmatched (insert), 1 = changed, 2 = unchanged
		char[] modRowOpFlags = new char[maxSize + extGrowSize];
		Arrays.fill(modRowOpFlags, (char) 0);

		this.rowOps = new ArrayList<Object>();

		Object[] baseCols = new Object[numBaseCols];
		Object[] modCols = new Object[numBaseCols];
		int[] colTypeCode = new int[numBaseCols];
		for (int i = 0; i < numBaseCols; i++) {
			if (i < base.allData.size()) {
				baseCols[i] = base.allData.elementAt(i);
			}
			if (i < modified.allData.size()) {
				modCols[i] = modified.allData.elementAt(i);
			}
			colTypeCode[i] = base.getColumnTypeCode(i);
		}
		int[] nonKeyArrayIndexes = this.getNonIndexColumns(base, keyArrayIndexes);
		int[][] rowSeqNumArrays = this.getRowSeqNumArrays(base, modified);

		// walk across old rows going backwards (right to left), matching them to rows in the modified object
		// matching for table's with key access is quadratic
		int origRow, modRow;
		origRow = base.getNumRows() - 1;
		modRow = modified.getNumRows() - 1;
		while (origRow >= 0) {
			if (origRow < skipCount) {
				curModRowMap[origRow] = origRow;
				modRowOpFlags[origRow] = (1 << 1);  // key columns are assumed to match.  However, this might not actually have been changed!
				modRow--;
				origRow--;
				continue;
			}
			int matchRow;
			if (rowSeqNumArrays != null) {
				matchRow = this.binarySearchRow(origRow, rowSeqNumArrays[0], rowSeqNumArrays[1], 0, modRow);
			} else {
				// linear search
				matchRow = this.findMatchingRow(baseCols, origRow, modCols, modRow, 0, colTypeCode,
						keyArrayIndexes);
			}
			curModRowMap[origRow] = matchRow;

			if (matchRow > -1) {
				modRowOpFlags[matchRow] = GmsTabularDelta.rowsEqual(baseCols, origRow, modCols, matchRow, colTypeCode,
						nonKeyArrayIndexes) ? (char) (1 << 1) : (char) (1 << 0);
				modRow = matchRow - 1;
			}
			origRow--;
		}

		// we now have a matrix (incomplete 2-d matrix)
		// now we can compute deltas.
		// we can output up to 3 kinds of deltas -- 1) deletes, 2) modifies and 3) adds, for a table structure
		this.numChanges = 0;
		origRow = base.getNumRows() - 1;

		// deletes include cases where the key is absent, or a key value has been changed in a row.
		while (origRow >= 0) {
			modRow = curModRowMap[origRow];

			if (modRow < 0) {
				// no match found
				if (GmsTabularDelta.traceFlag) System.out.println("record: remove row " + origRow);
				this.addRowOp(Character.valueOf('\u0003'));

				this.addRowOp(Integer.valueOf(origRow));  // index of deleted row

				this.estSize += 8;
				this.numChanges++;
			} else {
				// match found -- check that a modification occurred
				if (modRowOpFlags[modRow] == (1 << 0)) {
					if (GmsTabularDelta.traceFlag) System.out.println("record: change row " + origRow + GmsTabularDelta.describeRow(modified, modRow));
					this.addRowOp(Character.valueOf('\u0001'));

					this.addRowOp(Integer.valueOf(origRow));  // index of changed row
					this.recordRowData(modified, modRow);

					this.estSize += 8;
					this.numChanges++;
				}
			}

			origRow--;
		}

		// scan forward across destination rows, looking for add ops
		for (modRow = 0; modRow < modified.getNumRows(); modRow++) {
			if (modRowOpFlags[modRow] == 0) {
				if (GmsTabularDelta.traceFlag) System.out.println("record: insert at " + modRow + " " + GmsTabularDelta.describeRow(modified, modRow));
				this.addRowOp(Character.valueOf('\0'));

				this.addRowOp(Integer.valueOf(modRow));  // index of inserted row
				this.recordRowData(modified, modRow);

				this.estSize += 8;
				this.numChanges++;
			}
		}
		this.estimateSize(this.rowData);
	}

	/**
	 * return seq num arrays for the two tables, 0th subscript is old array, 1st is modified
	 */
	private int[][] getRowSeqNumArrays(GmsTabularData base, GmsTabularData modified) {
		int[] baseRSNums = base.getRowSeqNums();
		int[] modRSNums = modified.getRowSeqNums();
		if (baseRSNums == null || modRSNums == null) return null;

		int baseSize = base.getNumRows();
		int modSize = modified.getNumRows();
		if (baseSize == 0 || modSize == 0) return null;

		if (baseRSNums[0] > modRSNums[modSize - 1]) return null;  // no overlaps

		if (GmsTabularDelta.binarySearchMethod == null && !GmsTabularDelta.binarySearchLookedUp) {
			// test if a special version of binarySearch supporting fromIndex and toIndex is present
			GmsTabularDelta.binarySearchLookedUp = true;
			try {
				GmsTabularDelta.binarySearchMethod = java.util.Arrays.class.getMethod("binarySearch", new Class[] {
						int[].class, int.class, int.class, int.class });
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

		if (GmsTabularDelta.binarySearchMethod == null) {
			return null;
		}
		return new int[][] { baseRSNums, modRSNums };
	}

	/**
	 * identify new table column indexes for a set of index column names
	 */
	private int[] getIndexColumnMap(GmsTabularData base) {
		String[] keyColNames = base.getIndexNames();

		if (keyColNames == null) return null;
		int[] keyColIndex = new int[keyColNames.length];

		int numArrsMatched = 0;
		String[] cols = base.getColumnNames();

		for (int i = 0; i < keyColIndex.length; i++) {
			for (int j = 0; j < cols.length; j++) {
				if (keyColNames[i].equals(cols[j])) {
					keyColIndex[i] = j;
					numArrsMatched++;
					break;
				}
			}
		}
		return numArrsMatched == keyColIndex.length ? keyColIndex : null;
	}

	/***
	 * Identify list of non-index columns
	 */
	private int[] getNonIndexColumns(GmsTabularData base, int[] keyColumns) {
		int numArrays = base.getNumColumns();
		int[] nonKeyArrays = new int[Math.max(0, numArrays - keyColumns.length)];
		int numNonKeyArrays = 0;
		for (int i = 0; i < numArrays && numNonKeyArrays < nonKeyArrays.length; i++) {
			boolean matched = false;
			for (int a : keyColumns) {
				if (a == i) {
					matched = true;
					break;
				}
			}
			if (!matched) {
				nonKeyArrays[numNonKeyArrays++] = i;
			}
		}
		return nonKeyArrays;
	}

	/**
	 * walk backwards in the rows to find a matching row
	 *
	 * @param baseRows columnar values of the old (base) table
	 * @param baseRow index of the base row in the old (base) table
	 * @param modRows columnar values of the new table
	 * @param modRow starting row in the new table
	 * @param endModRow last row in new table
	 * @param baseColTypeCodes type codes for columns in base and mod tables
	 * @param keyColIndexes column map giving indexes of key columns in the two tables.
	 * @return -1 if no match found, otherwise index of matching row
	 */
	private int findMatchingRow(Object[] baseRows, int baseRow, Object[] modRows, int modRow, int endModRow,
			int[] baseColTypeCodes, int[] keyColIndexes) {
		while (modRow >= endModRow) {
			if (GmsTabularDelta.rowsEqual(baseRows, baseRow, modRows, modRow, baseColTypeCodes, keyColIndexes)) {
				return modRow;
			}
			modRow--;
		}
		return -1;
	}

	/**
	 * does a quick log-time matching based on sequence numbers
	 * @param baseIndex base row to be found
	 * @param baseSeqNums sequence numbers of base table
	 * @param modSeqNums modified seq num array to search
	 * @param startModIndex starting index to match in new set
	 * @param endModIndex last index to match in new set
	 * @return -1 if no match found, otherwise index of row in new set
	 */
	private int binarySearchRow(int baseIndex, int[] baseSeqNums, int[] modSeqNums, int startModIndex,
			int endModIndex) {
		if (baseIndex < 0 || baseIndex >= baseSeqNums.length) return -1;
		int sid = baseSeqNums[baseIndex];
		int ix = -1;
		if (startModIndex < 0) startModIndex = 0;

		try {  // catch catastrophic errors
			ix = ((Integer) GmsTabularDelta.binarySearchMethod.invoke(null, new Object[] { modSeqNums,
					Integer.valueOf(startModIndex), Integer.valueOf(endModIndex + 1), Integer.valueOf(sid) })).intValue();
		} catch (Throwable x) {
			x.printStackTrace();
		}

		return (ix < 0) ? -1 : ix;
	}

	/**
	 * a row is equal if all columns are equal and of the same type.
	 *
	 * @param baseRows old rows
	 * @param baseRowIx old index
	 * @param modRows new rows
	 * @param modRowIx new index
	 * @param colTypeCodes column types of old and new
	 * @param colList subset of columns to match. If null, all columns are compared. If 0 length then columns are not compared.
	 * @return true if rows are equal on the basis of keys
	 */
	private static boolean rowsEqual(Object[] baseRows, int baseRowIx, Object[] modRows, int modRowIx,
			int[] colTypeCodes, int[] colList) {
		boolean colsEqual = true;
		int len = colList != null ? colList.length : baseRows.length;

		for (int i = 0; i < len; i++) {
			int colIx = colList != null ? colList[i] : i;
			if (colIx < 0) continue;
			Object rowA = baseRows[colIx];
			Object rowB = modRows[colIx];
			if (rowA == rowB) {
				// these are pointers to the same arrays in the two tables
				continue;
			}

			switch (colTypeCodes[colIx]) {
			case 32:
				colsEqual = ((boolean[]) rowA)[baseRowIx] == ((boolean[]) rowB)[modRowIx];
				break;
			case 2:
				colsEqual = ((int[]) rowA)[baseRowIx] == ((int[]) rowB)[modRowIx];
				break;
			case 3:
			case 16:
				colsEqual = ((long[]) rowA)[baseRowIx] == ((long[]) rowB)[modRowIx];
				break;
			case 4:
				colsEqual = ((float[]) rowA)[baseRowIx] == ((float[]) rowB)[modRowIx];
				break;
			case 8:
				colsEqual = ((double[]) rowA)[baseRowIx] == ((double[]) rowB)[modRowIx];
				if (!colsEqual) {
					// two NaN values are treated as equal
					if (Double.isNaN(((double[]) rowA)[baseRowIx]) && Double.isNaN(((double[]) rowB)[modRowIx])) {
						colsEqual = true;
					}
				}
				break;
			default:
				colsEqual = GmsTabularDelta.stringsEqual(((String[]) rowA)[baseRowIx], ((String[]) rowB)[modRowIx]);
				break;
			}
			if (!colsEqual) {
				break;
			}
		}
		return colsEqual;
	}

	/**
	 * @return true if strings are all equal, null null -> true
	 */
	private static boolean stringsEqual(String str1, String str2) {
		return str1 == str2 ? true : (str1 == null || str2 == null) ? false : str1.equals(str2);
	}

	/**
	 * add a row operation.
	 */
	private void addRowOp(Object val) {
		this.rowOps.add(val);
		this.accountSize(val);
	}

	private void accountSize(Object val) {
		if (val instanceof String) this.estSize += ((String) val).length() + 1;
		else
			this.estSize += 8;
	}

	/**
	 * Add cell data corresponding to the specified row to the deltaRows array
	 */
	private void recordRowData(GmsTabularData modified, int modRow) {
		if (this.rowData == null) this.rowData = modified.cloneStructure();
		this.rowData.addRow(modified.getRowName(modRow));
		GmsTabularData.copyRowData(this.rowData, this.rowData.getNumRows() - 1, modified, modRow, true,
				true);
	}

	/**
	 * describes the cell values of a row, used for tracing
	 */
	private static String describeRow(GmsTabularData tabData, int modRow) {
		String desc = "";
		for (int i = 0; i < tabData.getNumColumns(); i++) {
			desc += tabData.getCellValue(modRow, i) + (i + 1 < tabData.getNumColumns() ? ":" : "");
		}

		return desc;
	}

	/**
	 * Apply this delta to a base object.
	 * <p>
	 * The base must have the same "schema" (column names and types) as the tables the delta was computed from.
	 *
	 * @return false if an operation could not be applied
	 */
	public boolean applyDelta(GmsTabularData base) {
		if (this.rowOps == null || this.numChanges <= 0) return true;

		int opIx = 0;
		int deltaRowIx = 0;
		ArrayList<Integer> deletedRows = new ArrayList<Integer>();

		base.writeLock();

		try {
			int numArrays = base.getNumColumns();
			while (opIx < this.rowOps.size()) {
				char opType = ((Character) this.rowOps.get(opIx++)).charValue();
				int tgtIx = ((Integer) this.rowOps.get(opIx++)).intValue();
				int size = base.getNumRows();
				switch (opType) {
				case '\0':
					if (tgtIx < 0) tgtIx = size;
					// fall into
				case '\u0001':
					// modify or add row
					if (tgtIx < 0 || tgtIx > size || (opType == '\u0001' && tgtIx >= size)) return false;

					if (opType == '\0') {
						// insert a new row
						base.insertRowAt("", tgtIx);
					}

					if (this.rowData != null) {
						base.setRowName(tgtIx, this.rowData.getRowName(deltaRowIx));
						GmsTabularData.copyRowData(base, tgtIx, this.rowData, deltaRowIx, true, true);
						deltaRowIx++;
					}
					else {
						base.setRowName(tgtIx, (String) this.rowOps.get(opIx++));
						for (int i = 0; i < numArrays; i++) {
							GmsTabularDelta.setCellFromOp(base, this.rowOps.get(opIx++), tgtIx, i);
						}
					}
					if (GmsTabularDelta.traceFlag) System.out.println("apply: " + (opType == '\0' ? "insert" : "change") + " row " + tgtIx
							+ GmsTabularDelta.describeRow(base, tgtIx));
					break;
				case '\u0003':
					// delete row - may be combined with other deletes
					if (tgtIx < 0 || tgtIx >= size) return false;
					for (;;) {
						deletedRows.add(Integer.valueOf(tgtIx));
						if (opIx >= this.rowOps.size() || ((Character) this.rowOps.get(opIx)).charValue() != '\u0003') {
							break;
						}
						tgtIx = ((Integer) this.rowOps.get(opIx + 1)).intValue();
						opIx += 2;
					}
					if (GmsTabularDelta.traceFlag) {
						if (deletedRows.size() == 1) System.out.println("apply: remove row " + ((Integer) deletedRows.get(0)).intValue());
						else
							System.out.println("apply: remove rows " + ((Integer) deletedRows.get(0)).intValue() + " - "
									+ (((Integer) deletedRows.get(0)).intValue() + deletedRows.size()));
					}
					base.removeRows2(deletedRows, false);
					deletedRows.clear();
					break;
				} // switch
			} // while
			return true;
		} catch (Exception x) {
			x.printStackTrace();
		} finally {
			base.writeUnlock();
		}
		return false;
	}

	/**
	 * coerces a serialized operation value into the target cell according to the column type
	 */
	private static void setCellFromOp(GmsTabularData targTab, Object val, int targRowIx, int targColIx) {
		switch (targTab.getColumnTypeCodes()[targColIx]) {
		case 256:
			targTab.setCellValue((String) val, targRowIx, targColIx);
			break;
		case 4:
			targTab.setCellValue(((Float) val).floatValue(), targRowIx, targColIx);
			break;
		case 8:
			targTab.setCellValue(((Double) val).doubleValue(), targRowIx, targColIx);
			break;
		case 3:
			targTab.setCellValue(((Long) val).longValue(), targRowIx, targColIx);
			break;
		case 16:
			if (val instanceof Long)
				targTab.setCellValue(((Long) val).longValue(), targRowIx, targColIx);
			else targTab.setCellValue(val.toString(), targRowIx, targColIx);
			break;
		case 2:
			targTab.setCellValue(((Integer) val).intValue(), targRowIx, targColIx);
			break;
		case 32:
			targTab.setCellValue(((Boolean) val).booleanValue(), targRowIx, targColIx);
			break;
		}
	}

	/**
	 * append the operations of another delta to this one
	 */
	public synchronized void append(GmsTabularDelta moreChanges) {
		if (this.rowOps == null) {
			this.rowOps = moreChanges.rowOps;
			this.rowData = moreChanges.rowData;  // inherit pointers
		}
		else if (moreChanges.rowOps != null) {
			// this marks end of series of row delete lists
			if (moreChanges.rowOps.size() > 0 && ((Character) moreChanges.rowOps.get(0)).charValue() == '\u0003'
					&& this.rowOps.size() >= 2 && this.rowOps.get(this.rowOps.size() - 2) instanceof Character	// not a compacted row's data
					&& ((Character) this.rowOps.get(this.rowOps.size() - 2)).charValue() == '\u0003') {
				this.rowOps.add(Character.valueOf('\u0004'));
				this.rowOps.add(Integer.valueOf(-1));
			}

			this.rowOps.addAll(moreChanges.rowOps);  // this.rowOps will grow to what's needed

			if (moreChanges.rowData != null) {
				if (this.rowData == null) this.rowData = moreChanges.rowData;
				else
					this.rowData.appendData(moreChanges.rowData);
			}
		}
		this.estSize += moreChanges.estSize;
		this.numChanges += moreChanges.numChanges;
	}

	/**
	 * estimate size from arrays.
	 */
	private void estimateSize(GmsTabularData tData) {
		if (tData == null) return;
		int numRows = tData.getNumRows();
		int numArrays = tData.getNumColumns();

		// grab array sizes
		for (int i = 0; i < numArrays; i++) {
			switch (tData.getColumnTypeCodes()[i]) {
			case 1:
			case 256:
				// average string length over at most the first 10 rows
				int rows = Math.min(10, numRows);
				int ttlSize = 0;
				for (int j = 0; j < rows; j++) {
					String str = tData.getCellValue(j, i);
					if (str != null) ttlSize += str.length();
				}
				this.estSize += numRows * (ttlSize / rows + 1);
				break;
			case 2:
			case 32:
				this.estSize += numRows * 4;  // roughly
				break;
			default:
				this.estSize += numRows * 8;  // roughly
			}
		}

		// do column names
		for (int i = 0; i < numArrays; i++) {
			this.estSize += tData.getColumnNames()[i].length();
		}

		// do row names
		int rows = Math.min(10, numRows);
		int ttlSize = 0;
		for (int j = 0; j < rows; j++) {
			String str = tData.getRowNames()[j];
			if (str != null) ttlSize += str.length();
		}
		this.estSize += numRows * (ttlSize / rows + 1);
	}

	@Override
	public synchronized Object clone() {
		GmsTabularDelta tgt = null;
		try {
			tgt = (GmsTabularDelta) super.clone();
		} catch (CloneNotSupportedException x) {}
		if (this.rowOps != null) tgt.rowOps = (ArrayList<Object>) this.rowOps.clone();
		if (this.rowData != null) tgt.rowData = (GmsTabularData) this.rowData.clone();
		return tgt;
	}

	/**
	 * Prepares a delta for serialization. If not already compacted, this routine moves the row data of all "add"
	 * or "modify" operations into the operation list.
	 *
	 * @param noCompactFlag if true does not compact operations.
	 * @return false if the operations refer to more rows than the row data holds
	 */
	public synchronized boolean prepForSerialization(boolean noCompactFlag) {
		if (noCompactFlag) return true;
		if (this.rowData == null || this.rowData.getNumRows() == 0) return true;

		// prepare a nice compact array that can be deserialized speedily
		ArrayList<Object> newRowOp;
		int numArrays = this.rowData.getNumColumns();
		int rowSize = numArrays + 1;
		int capacity = Math.max(0, 2 * (this.rowOps.size() - this.serializedOpCount) + this.rowData.getNumRows() * (rowSize));
		newRowOp = new ArrayList<Object>(capacity);
		newRowOp.addAll(this.rowOps.subList(0, this.serializedOpCount));	// keep the operations compacted before
		Object[] rowArrays = new Object[numArrays];
		for (int i = 0; i < numArrays; i++) {
			rowArrays[i] = this.rowData.allData.elementAt(i);
		}
		int rowIx = 0;
		int opIx;
		opIx = this.serializedOpCount;
		boolean retFlag = true;

		while (retFlag && opIx < this.rowOps.size()) {
			char op = ((Character) this.rowOps.get(opIx++)).charValue();
			int tgtIx = ((Integer) this.rowOps.get(opIx++)).intValue();
			newRowOp.add(Character.valueOf(op));

			newRowOp.add(Integer.valueOf(tgtIx));
			switch (op) {
			case '\0':
			case '\u0001':
				if (rowIx >= this.rowData.getNumRows()) {
					retFlag = false;
					continue;
				}

				newRowOp.add(this.rowData.getRowName(rowIx));
				// write out array values
				for (int i = 0; i < numArrays; i++) {
					newRowOp.add(Array.get(rowArrays[i], rowIx));
				}
				rowIx++;
				break;
			case '\u0003':	// do nothing
			case '\u0004':
				break;
			}
		}
		this.rowOps = newRowOp;
		this.serializedOpCount = this.rowOps.size();
		this.rowData = null;
		return retFlag;
	}
}
