package com.sl.gmsjrt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GmsTabularDataTest {

	private static GmsTabularData table(Object[][] rows) {
		GmsTabularData t = new GmsTabularData();
		t.addColumn("Name", 256);
		t.addColumn("Rows", 2);
		for (Object[] row : rows) {
			t.addRow("");
			t.setCellValue((String) row[0], t.getNumRows() - 1, 0);
			t.setCellValue(((Integer) row[1]).intValue(), t.getNumRows() - 1, 1);
		}
		return t;
	}

	@Test
	public void sortRowsOnSeveralColumns() {
		GmsTabularData t = table(new Object[][] { { "b", 1 }, { "A", 2 }, { "a", 1 } });
		t.sortRows(new int[] { 0, 1 }, true, true);  // as the function statistics table
		assertArrayEquals(new String[] { "a", "A", "b" }, new String[] { t.getCellValue(0, 0), t.getCellValue(1, 0), t.getCellValue(2, 0) });
		t.sortRows(new int[] { 1, -1 }, new boolean[] { false, true }, false);  // as a Kendo grid sort, unknown column skipped
		assertEquals(2, t.getIntCellValue(0, 1));
		assertEquals("a", t.getCellValue(1, 0));
	}

	@Test
	public void subsetsAreFilteredCopies() {
		GmsTabularData t = table(new Object[][] { { "x", 1 }, { "y", 2 }, { "x", 3 } });
		GmsTabularData sub = t.newRowSubset("Rows", "3.0");
		assertEquals(1, sub.getNumRows());
		assertEquals("x", sub.getCellValue(0, 0));
		assertEquals(2, t.newRowSubset("Name", "x").getNumRows());
		assertEquals(0, t.newRowSubset("Missing", "x").getNumRows());
		assertTrue(t.newRowSubset(null, null) == t);

		GmsTabularData cols = t.newColumnSubset(new String[] { "Rows" });
		cols.setCellValue(9, 0, 0);
		assertArrayEquals(new String[] { "Rows" }, cols.getColumnNames());
		assertEquals(1, t.getIntCellValue(0, 1));
	}

	@Test
	public void datesParseAndFormat() throws Exception {
		long ms = GmsTabularData.dateStringToLong2("2021-03-04 05:06:07.089");
		assertEquals("2021-03-04 05:06:07.089", GmsTabularData.formatDate(ms));
		assertEquals(ms, GmsTabularData.dateStringToLong(GmsTabularData.formatDateWithTimezone(ms)));
		assertEquals(-2L, GmsTabularData.dateStringToLong2("not a date"));
		assertTrue(GmsTabularData.isNullDate(-2L) && !GmsTabularData.isNullDateString("not a date"));

		GmsTabularData.customPatterns.add("dd.MM.yyyy");
		try {
			GmsTabularData t = new GmsTabularData();
			t.addColumn("Time", "com.sl.gmsjrt.GmsTabularData.DATE", null);
			t.addRow("");
			t.setCellValueFromString("04.03.2021", 0, 0);
			assertEquals(GmsTabularData.dateStringToLong("2021-03-04"), t.getDateCellValue(0, 0));
			assertFalse(t.validateFilterValues("Time", "yesterday"));
		} finally {
			GmsTabularData.customPatterns.clear();
		}
	}
}
