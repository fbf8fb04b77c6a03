package com.sl.gmsjrtvhistorian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTimer;
import com.sl.gmsjrtview.GmsRtViewAppManager;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjrtview.GmsRtViewXmlDs;
import com.sl.gmsjsqlds.GmsRtViewSqlDs;
import com.sl.gmsjxmldata.GmsXMLOut;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Historian (GmsJRtViewHistorianDaemon) on PostgreSQL (loopback, -Dhist.jdbc.url/user/password).
 * Its start stops at the licence check (there is no key), so each test starts it, sees the check refuse,
 * and then runs what follows the check as it runs once the check passes.
 */
public class GmsRtViewHistorianTest {

	static final String URL = System.getProperty("hist.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/rtvhist");
	static final String USER = System.getProperty("hist.jdbc.user", "rtv");
	static final String PASSWORD = System.getProperty("hist.jdbc.password", "rtv");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PrintStream out0 = System.out, err0 = System.err;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private Connection db;
	private GmsRtViewHistorianBody body;
	private File dir;

	@Before
	public void setUp() throws Exception {
		try {
			db = DriverManager.getConnection(URL, USER, PASSWORD);
		} catch (SQLException e) {
			assumeTrue("no PostgreSQL on loopback: " + e.getMessage(), false);
		}
		dropTables();
		dir = tmp.getRoot();
		System.setProperty("com.sl.rtview.optionsFileDir", dir.getPath());
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) { log.write(b); out0.write(b); }
		}, true));
		// the data file, in the format GmsXMLOut writes
		GmsTabularData procs = new GmsTabularData();
		procs.addColumn("Name", 256);
		procs.addColumn("Cpu", 8);
		procs.addRow("0");
		procs.setCellValue("java", 0, 0);
		procs.setCellValue(10.0, 0, 1);
		GmsXMLOut xmlOut = new GmsXMLOut();
		StringBuffer xml = new StringBuffer();
		xmlOut.appendDatasetHeader(xml);
		xmlOut.appendData(xml, "cpu", 42.5);
		xmlOut.appendData(xml, "host", "alpha's");
		xmlOut.appendTable(xml, "procs", procs);
		xmlOut.appendDatasetTrailer(xml);
		write("data.xml", xml.toString());
		// the data configuration: a node with values, a table object with a history table
		String source = "xml " + new File(dir, "data.xml").getPath();
		write("hist.rtv", "<?xml version=\"1.0\"?>\n<rtview xmlns=\"www.sl.com\" version=\"3.4\">\n"
			+ "<object class=\"com.sl.gmsjnet.i_netnode\" name=\"n1\">\n"
			+ "\t<vardef varname=\"status\" dsstring=\"" + source + " cpu\"/>\n"
			+ "\t<vardef varname=\"name\" dsstring=\"" + source + " host\"/>\n</object>\n"
			+ "<object class=\"obj_table02\" name=\"t1\" historyTableName=\"PROCSTEST\">\n"
			+ "\t<vardef varname=\"valueTable\" dsstring=\"" + source + " procs\"/>\n</object>\n</rtview>\n");
	}

	@After
	public void tearDown() throws Exception {
		if (body != null)
			stop();
		endProcess();
		System.setOut(out0);
		System.setErr(err0);
		System.clearProperty("com.sl.rtview.optionsFileDir");
		if (db != null) {
			dropTables();
			db.close();
		}
	}

	private void dropTables() throws SQLException {
		try (Statement s = db.createStatement()) {
			s.executeUpdate("drop table if exists HISTTEST, HISTTEST_S, PROCSTEST");
		}
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	/** HISTORY.ini: the data configuration, the database and the given lines. */
	private void historyIni(String password, String... lines) throws Exception {
		write("HISTORY.ini", "history_config " + new File(dir, "hist.rtv").getPath() + "\n"
			+ "driver org.postgresql.Driver\nurl " + URL + "\nusername " + USER + "\npassword " + password + "\n"
			+ "historyTableName HISTTEST\n" + String.join("\n", lines) + "\n");
	}

	/**
	 * Starts the Historian as GmsJRtViewHistorianDaemon.start does, up to the licence check in
	 * GmsRtViewAppManager.initializeData, which refuses; then does what follows the check when it passes:
	 * the SQL and XML data sources (sqlDsEnabled, xmlDsEnabled), compaction ("checkHC"),
	 * the rest of initApplication and startApplication.
	 */
	private void start(String... args) throws Exception {
		endProcess();
		try {
			GmsJRtViewHistorianDaemon.start(args, true);
			fail("the Historian started without a licence");
		} catch (SecurityException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("RTView Historian is not licensed"));
		}
		body = obj_history.historianBody;
		GmsRtViewAppManager appManager = body.appManager;
		Method setupDataSource = GmsRtViewAppManager.class.getDeclaredMethod("setupDataSource", GmsRtViewDs.class, boolean.class);
		setupDataSource.setAccessible(true);
		GmsRtViewXmlDs xmlDs = new GmsRtViewXmlDs(null, null);
		for (GmsRtViewDs ds : new GmsRtViewDs[] { xmlDs, new GmsRtViewSqlDs() }) {
			setupDataSource.invoke(appManager, ds, true);
			ds.initializeData();
		}
		appManager.getDsManager().setDataServerDs(xmlDs);
		appManager.initApplication();
		obj_history.compactionRulesEnabled = true;
		body.cachePersister = new CachePersister(body);
		Method loadHistDisplays = GmsRtViewHistorianBody.class.getDeclaredMethod("loadHistDisplays");
		loadHistDisplays.setAccessible(true);
		loadHistDisplays.invoke(body);
		body.startApplication();
	}

	private void stop() {
		body.stopApplication();
		body.dbstop();
		body = null;
	}

	/** The static state a new process starts with; the compaction timers run until the process ends. */
	private void endProcess() throws Exception {
		Field timer = TableRuleGroup.class.getDeclaredField("compactionTimer");
		timer.setAccessible(true);
		for (TableRuleGroup group : obj_history.tableRuleGroups.values()) {
			if (timer.get(group) != null)
				((GmsTimer)timer.get(group)).stopTimer();
		}
		obj_history.tableRuleGroups.clear();
		obj_history.historyTables.clear();
		obj_history.resetDupTagFilter();
		obj_history.timestampMode = "str";
		obj_history.clearDataOnStart = true;
		obj_history.dataServerFlag = false;
		GmsRtViewHistorianBody.displayServerFlag = false;
	}

	/** Waits up to 15 s for the query to give a row; returns its first column. */
	private String poll(String sql) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql)) {
				if (rs.next())
					return rs.getString(1);
			} catch (SQLException e) {
				// the table is not there yet
			}
		}
		fail("no row for " + sql);
		return null;
	}

	private int count(String sql) throws SQLException {
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Values of the XML data file land in HISTORY (numbers) and HISTORY_S (strings, quoted), keyed by data source string. */
	@Test
	public void writesXmlValuesIntoTheHistoryTables() throws Exception {
		historyIni(PASSWORD);
		start("-u:200", "-ds:com.sl.gmsjsqlds.GmsRtViewSqlDs");
		String source = "xml " + new File(dir, "data.xml").getPath();
		assertEquals("42.5", poll("select VAR_VALUE from HISTTEST where VAR_NAME = '" + source + " cpu'"));
		assertEquals("alpha's", poll("select VAR_SVALUE from HISTTEST_S where VAR_NAME = '" + source + " host'"));
		assertTrue(Long.parseLong(poll("select TIME_STAMP_LS from HISTTEST")) > System.currentTimeMillis() - 60000);
	}

	/** A second start verifies the tables the first one created and, with -noreset, keeps their rows. */
	@Test
	public void secondStartFindsTheExistingTables() throws Exception {
		historyIni(PASSWORD);
		start("-u:200", "-ds:com.sl.gmsjsqlds.GmsRtViewSqlDs");
		String first = poll("select min(TIME_STAMP_LS) from HISTTEST having count(*) > 0");
		stop();
		int rows = count("select count(*) from HISTTEST");
		start("-u:200", "-noreset", "-ds:com.sl.gmsjsqlds.GmsRtViewSqlDs");
		poll("select 1 from HISTTEST having count(*) > " + rows);
		assertEquals(first, poll("select min(TIME_STAMP_LS) from HISTTEST"));
	}

	/** An aggregate rule from HISTORY.ini rolls the rows of a history table up into 2 s periods. */
	@Test
	public void aggregateRuleRollsRowsUp() throws Exception {
		historyIni(PASSWORD, "timestamp sql", "compactiontimerinterval 1",
			"aggregate PROCSTEST 1h 2s", "groupbyindexcolumns PROCSTEST name");
		start("-u:200", "-ds:com.sl.gmsjsqlds.GmsRtViewSqlDs");
		// a rolled up row sums the rows of its period and is stamped at the period's start
		String stamp = poll("select TIME_STAMP from PROCSTEST where CPU > 10");
		assertEquals(0, java.sql.Timestamp.valueOf(stamp).getTime() % 2000);
		assertEquals(1, count("select count(*) from PROCSTEST where TIME_STAMP >= '" + stamp
			+ "' and TIME_STAMP < timestamp '" + stamp + "' + interval '2 seconds'"));
	}

	/** A wrong password: the Historian says so and stays disconnected. */
	@Test
	public void wrongPasswordIsReported() throws Exception {
		historyIni("wrong");
		start("-u:200", "-ds:com.sl.gmsjsqlds.GmsRtViewSqlDs");
		assertFalse(body.dbConnected);
		assertTrue(log.toString(), log.toString().contains("ERROR: historian connection to __RTVHISTORY unsuccessful"));
	}
}
