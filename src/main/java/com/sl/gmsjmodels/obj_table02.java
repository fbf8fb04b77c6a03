package com.sl.gmsjmodels;

/**
 * Table object of the object library; the display server sets its page size for web grids.
 */
public class obj_table02
{
	/** Rows per page of a table shown as a web grid, -webGridRowsPerPage:N; 0 for no paging. */
	public static int webGridRowsPerPageDefault = 0;
}
