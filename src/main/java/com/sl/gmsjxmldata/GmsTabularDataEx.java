package com.sl.gmsjxmldata;

import com.sl.gmsjrt.GmsTabularData;

import java.io.Serializable;

/**
 *
 * Extension of GmsTabularData to capture row numbering info for paged views. It
 * adds the information of the original table size and the row numbers for the
 * starting and ending rows. The columns of this coming from a larger original
 * table, so beginning row is not in general 0.
 *
 */
public class GmsTabularDataEx extends GmsTabularData implements Serializable {
	//---------------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	private int totalRows = 0; // number of rows in original table
	private int firstRow = -1; // number of first row kept (0-rel)
	private int lastRow = -1; // number of last row kept (0-rel)

	//---------------------------------------------------------------------
	/**
	 * Package-private constructor for use when only have extended data.
	 */
	GmsTabularDataEx() {
		super();
	}

	//---------------------------------------------------------------------
	/**
	 * Constructor copying from a portion of an existing table. A negative
	 * fromStartRow is stored as 0.
	 *
	 * @param fromTable    Table to copy from. Its values will
	 *                     be locked during the copy operation.
	 * @param fromStartRow start row within fromTable.
	 * @param fromEndRow   end row within fromTable.
	 */
	public GmsTabularDataEx(GmsTabularData fromTable, int fromStartRow, int fromEndRow) {
		super();
		if (fromTable == null) {
			return;
		}
		// Lock table so that is doesn't change while we copy
		fromTable.readLock();
		try {
			// Get portion from original table
			addRows(fromTable, fromStartRow, fromEndRow);

			int origRows = fromTable.getNumRows();
			int xtrRows = getNumRows();

			if (xtrRows <= 0) {
				// No rows
				fromStartRow = -1;
				fromEndRow = -1;
			} else {
				if (fromStartRow < 0)
					fromStartRow = 0;
				if (fromEndRow >= origRows)
					fromEndRow = origRows - 1;
			}

			totalRows = origRows;
			firstRow = fromStartRow;
			lastRow = fromEndRow;
		} finally {
			fromTable.readUnlock();
		}
	}

	//---------------------------------------------------------------------
	/**
	 * Get the total number of rows in the original table.
	 *
	 * @return Number of rows in original table.
	 */
	public int getTotalRowCount() {
		return totalRows;
	}

	//---------------------------------------------------------------------
	/**
	 * Get the row number of the first row included in this table.
	 *
	 * @return Index of first row, or -1 if this table is empty.
	 */
	public int getFirstRowNum() {
		return firstRow;
	}

	//---------------------------------------------------------------------
	/**
	 * Get the row number of the last row included in this table.
	 *
	 * @return Index of last row, or -1 if this table is empty.
	 */
	public int getLastRowNum() {
		return lastRow;
	}

	//---------------------------------------------------------------------
	/**
	 * Get a newly allocated table with a single subset of columns. This version
	 * works the same way as the super class's method, but retains the extended
	 * info, including ranges and original table size.
	 *
	 * @param colArr  Columns to copy.
	 * @param subTabZ Table to store result, or null to allocate a new table.
	 *
	 */
	@Override
	protected GmsTabularData _newColumnSubset(String[] colArr, GmsTabularData subTabZ) {
		if (subTabZ == null) {
			// Allocate a new table with extended arrs
			GmsTabularDataEx extendT = new GmsTabularDataEx();
			extendT.totalRows = this.totalRows;
			extendT.firstRow = this.firstRow;
			extendT.lastRow = this.lastRow;
			subTabZ = extendT;
		}

		return super._newColumnSubset(colArr, subTabZ);
	}

	//---------------------------------------------------------------------

}
