package com.sl.gmsjsqlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.sl.gmsjrt.GmsTabularData;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

public class DatabaseUtilitiesTest {

	/** On PostgreSQL (loopback, -Dhist.jdbc.url/user/password): dialect, table list, insert and select of a time range. */
	@Test
	public void insertAndSelectOnPostgreSQL() throws Exception {
		Connection c = new GmsRtViewSqlDs().getDBConnection("test", "org.postgresql.Driver",
			System.getProperty("hist.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/rtvhist"),
			System.getProperty("hist.jdbc.user", "rtv"), System.getProperty("hist.jdbc.password", "rtv"), false);
		assumeTrue("no PostgreSQL on loopback", c != null);
		try {
			DatabaseUtilities du = new DatabaseUtilities(c, "test", false);
			du.getTypeMappings();
			assertEquals(6, du.dbType);
			Statement s = c.createStatement();
			s.executeUpdate("drop table if exists DUTEST");
			s.executeUpdate("create table DUTEST (NAME " + du.varcharName + "(20), VAL " + du.doubleName
				+ ", OK " + du.booleanName + ", TIME_STAMP " + du.timestampName + ")");
			// unquoted names are folded by the database, the list is keyed in upper case
			assertEquals("dutest", du.getListOfTables(false, c).get("DUTEST"));

			GmsTabularData t = new GmsTabularData();
			t.addColumn("NAME", 256);
			t.addColumn("VAL", 8);
			t.addColumn("OK", 32);
			t.addColumn("TIME_STAMP", 16);
			long t0 = 1700000000000L;
			for (int i = 0; i < 3; i++) {
				t.addRow("");
				t.setCellValue("it's " + i, i, 0);
				t.setCellValue(i * 1.5, i, 1);
				t.setCellValue(i == 1, i, 2);
				t.setCellValue(t0 + i * 60000L, i, 3);
			}
			du.boolean01Flag = true;
			assertTrue(du.doInsertSQL("DUTEST", c, t, true, false, false));

			GmsTabularData r = du.doSynchSelectSQL("select * from DUTEST where TIME_STAMP > "
				+ du.getDateSqlStr(t0) + " order by TIME_STAMP", c);
			assertEquals(2, r.getNumRows());
			assertEquals("it's 1", r.getCellValue(0, 0));
			assertEquals(3.0, r.getDoubleCellValue(1, 1), 0);
			assertTrue(r.getBooleanCellValue(0, 2));
			assertEquals(t0 + 60000L, r.getDateCellValue(0, 3));
			s.executeUpdate("drop table DUTEST");
		} finally {
			c.close();
		}
	}
}
