package com.sl.gmsjrtview;

import static org.junit.Assert.*;

import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsModelVariables;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjxmldata.GmsXMLOut;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data sources of RTView feed a display. GmsJRtView's start ends at the licence check (GmsRtViewAppManager
 * .validateEnvironment prints "NOT LICENSED 0" and exits at the top of initializeData), and unlicensed the check
 * also withholds the XML data source for files and custom data sources; so each test gives the manager its data
 * sources as initializeData(false) does behind the check, then opens the display as GmsRtViewBody does.
 */
public class GmsRtViewDataSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GmsRtViewAppManager am;

	/** The manager turns off the network status panels for every later GmsNetRunPanel; they are given back. */
	private boolean statusPanels = GmsNetRunPanel.statusPanelEnabled;

	@After
	public void restoreStatusPanels() {
		GmsNetRunPanel.statusPanelEnabled = statusPanels;
	}

	/** The README example: a custom data source whose table "polls" counts the polls. */
	public static class PollCountDs extends GmsRtViewCustomDs {
		private GmsRtViewDataObject polls = new GmsRtViewDataObject("polls");
		private int count;

		public boolean initializeData() {
			return addDataObject(polls);
		}

		public boolean updateData() {
			if (!super.updateData())
				return false;
			GmsTabularData table = new GmsTabularData();
			table.addColumn("Polls", 2);
			table.addRow("0");
			table.setCellValue(++count, 0, 0);
			polls.updateDataField(table);
			applyData(polls);
			return true;
		}
	}

	/** A function library for -funclib: "Filter Rows" keeps the rows whose column has the value. */
	public static class RowFilterLib extends GmsRtViewCustomFunctionHandler {
		public Vector<GmsRtViewFunctionDescriptor> getFunctionDescriptors() {
			Vector<GmsRtViewFunctionDescriptor> v = new Vector<>();
			v.add(new GmsRtViewFunctionDescriptor("Filter Rows", new GmsRtViewFunctionArgument[] {
				new GmsRtViewFunctionArgument("Table", 32768, "t_arg1"),
				new GmsRtViewFunctionArgument("Column", 256, "s_arg1"),
				new GmsRtViewFunctionArgument("Value", 256, "s_arg2") }, 32768, null, "Filter Rows", null, false));
			return v;
		}

		public GmsTabularData getTabularResult(String name, GmsRtViewFunctionDescriptor fd, GmsModelVariables mv) {
			try {
				GmsTabularData t = fd.getArgTableReadLocked("Table", mv);
				return t == null ? null : t.newRowSubset(fd.getArgStringValue("Column", mv), fd.getArgStringValue("Value", mv));
			} catch (Exception e) {
				printErrorMessage(mv, e.toString());
				return null;
			}
		}
	}

	/** Sales: Region, Amount, Color; East 10 3, West 32.5 westColor, East 7 9. */
	private File writeSales(int westColor) throws Exception {
		File file = new File(tmp.getRoot(), "sales.xml");
		GmsXMLOut out = new GmsXMLOut();
		StringBuffer xml = new StringBuffer();
		assertTrue(out.openXMLFile(file.getPath()));
		out.appendTableBegin(xml, "Sales");
		out.appendTableColumn(xml, "Region", "string", true);
		out.appendTableColumn(xml, "Amount", "double", false);
		out.appendTableColumn(xml, "Color", "integer", false);
		Object[][] rows = { { "East", 10, 3 }, { "West", 32.5, westColor }, { "East", 7, 9 } };
		for (int r = 0; r < rows.length; r++) {
			out.appendTableRowBegin(xml, "" + r);
			for (Object cell : rows[r])
				out.appendTableData(xml, String.valueOf(cell));
			out.appendTableRowEnd(xml);
		}
		out.appendTableEnd(xml);
		out.writeData(xml);
		assertTrue(out.closeXMLFile());
		return file;
	}

	private File writeDisplay(String body) throws Exception {
		File file = new File(tmp.getRoot(), "test.rtv");
		Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<rtview xmlns=\"www.sl.com\" version=\"3.4\">\n" + body
			+ "\n</rtview>\n").getBytes("UTF-8"));
		return file;
	}

	/**
	 * What GmsRtViewAppManager.initializeData(false) does once its licence checks pass: the main arguments go to
	 * the manager, then the XML, function, local and -customds:/-ds: data sources join it, take their main
	 * arguments and are initialized and polled. Then the display opens on the main panel, as GmsRtViewBody loads it.
	 */
	private GmsRtViewPanel open(File display, String... args) throws Exception {
		GMS.setUrlBase("file:");
		am = new GmsRtViewAppManager((message, data) -> { });
		am.swingEnabled = false;
		for (String arg : args)
			am.processMainArgument(arg);
		am.xmlDs = new GmsRtViewXmlDs(null, null);
		am.functionDs = new GmsRtViewFunctionDs(false);
		am.localDs = new GmsRtViewLocalDs(false);
		ArrayList<GmsRtViewDs> dsList = new ArrayList<>(Arrays.asList(am.xmlDs, am.functionDs, am.localDs));
		for (String dsName : am.cachedNames)
			dsList.add((GmsRtViewDs) Class.forName(dsName).newInstance());
		for (GmsRtViewDs ds : dsList) {
			am.getDsManager().addDataSource(ds);
			ds.appMgr = am;
		}
		for (GmsRtViewDs ds : dsList) {
			for (String arg : args)
				ds.processMainArgument(arg);
			ds.initializeData();
			ds.updateData();
		}
		GmsRtViewPanel panel = new GmsRtViewPanel(am, "main");
		am.mainRtvPanel = panel;
		GmsNullPanel nullPanel = new GmsNullPanel();
		panel.setPanels(nullPanel, nullPanel, null);
		panel.setModel(new m_basemodel());
		am.setRtvFileOnExistingPanel(panel, null, display.getPath(), "", false, null, false, true);
		return panel;
	}

	private static int bgColor(GmsRtViewPanel panel) {
		return panel.modelVars.getGmsIntVar("bgColor");
	}

	@Test
	public void xmlTableFeedsTheDisplayAndIsReadAgain() throws Exception {
		File data = writeSales(5);
		GmsRtViewPanel panel = open(writeDisplay("<model file=\"com.sl.gmsjrtview.m_basemodel\"><vardef varname=\"bgColor\" dsstring=\"xml " + data + " Sales Color Region West\"/></model>"),
			"-xmlsource:" + data + ":1");
		assertEquals(5, bgColor(panel));
		writeSales(12);
		am.updateData();
		assertEquals(12, bgColor(panel));
		writeSales(7);	// each value on a line of its own
		Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath())).replace("<td>", "<td>\n").replace("</td>", "\n</td>").getBytes());
		am.updateData();
		assertEquals(7, bgColor(panel));
	}

	@Test
	public void missingFileIsReportedAndBadColumnBlanksTheValue() throws Exception {
		File data = writeSales(5), none = new File(tmp.getRoot(), "none.xml");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		GmsRtViewPanel panel;
		try {
			panel = open(writeDisplay("<model file=\"com.sl.gmsjrtview.m_basemodel\">"
				+ "<vardef varname=\"bgColor\" dsstring=\"xml " + data + " Sales Colour\"/>"
				+ "<vardef varname=\"bgBorderColor\" dsstring=\"xml " + none + " Sales Color\"/></model>"),
				"-xmlsource:" + data + ":1", "-xmlsource:" + none + ":1");
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString(), log.toString().contains("ERROR: GmsRtViewXmlDs -- " + none + " not found."));
		assertEquals(0, bgColor(panel));
	}

	@Test
	public void functionsOfTheDisplayComputeTheirTables() throws Exception {
		File data = writeSales(5);
		GmsRtViewPanel panel = open(writeDisplay(
			"<object name=\"f1\" class=\"obj_function\" function=\"Filter Rows\" resultName=\"east\" s_arg1=\"Region\" s_arg2=\"East\">\n"
			+ "<vardef varname=\"t_arg1\" dsstring=\"xml " + data + " Sales\"/></object>\n"
			+ "<object name=\"f2\" class=\"obj_function\" function=\"EVALJ\" resultName=\"eastTotal\" s_arg1=\""
			+ "public double eval(GmsTabularData t) { double s = 0; for (int r = 0; r &lt; t.getNumRows(); r++) s += t.getDoubleCellValue(r, 1); return s; }\">\n"
			+ "<vardef varname=\"t\" dsstring=\"function east\"/></object>"),
			"-xmlsource:" + data + ":1", "-funclib:" + RowFilterLib.class.getName());
		am.updateData();
		GmsTabularData east = (GmsTabularData) am.functionDs.getDataObjectByKey(panel.getGmsPanel(), "east").getDataField();
		assertEquals(2, east.getNumRows());
		assertEquals("17.0", am.functionDs.getDataObjectByKey(panel.getGmsPanel(), "eastTotal").getDataField());
	}

	/** A function result named RtvScheduleRuleTable gives the scheduler its rules; a start time that is no number bounds nothing. */
	@Test
	public void scheduleRulesComeFromTheRuleTableFunction() throws Exception {
		File rules = new File(tmp.getRoot(), "rules.xml");
		GmsXMLOut out = new GmsXMLOut();
		StringBuffer xml = new StringBuffer();
		assertTrue(out.openXMLFile(rules.getPath()));
		out.appendTableBegin(xml, "Rules");
		for (String column : new String[] { "Name", "Days", "Start Time", "End Time", "Interval", "Exception" })
			out.appendTableColumn(xml, column, "string", false);
		String[][] rows = { { "night", "*", "22:00", "23:30", "1h", "false" }, { "noon", "*", "twelve", "", "", "false" } };
		for (int r = 0; r < rows.length; r++) {
			out.appendTableRowBegin(xml, "" + r);
			for (String cell : rows[r])
				out.appendTableData(xml, cell);
			out.appendTableRowEnd(xml);
		}
		out.appendTableEnd(xml);
		out.writeData(xml);
		assertTrue(out.closeXMLFile());
		open(writeDisplay("<object name=\"f1\" class=\"obj_function\" function=\"Filter Rows\" resultName=\"RtvScheduleRuleTable\""
			+ " s_arg1=\"Days\" s_arg2=\"*\"><vardef varname=\"t_arg1\" dsstring=\"xml " + rules + " Rules\"/></object>"),
			"-xmlsource:" + rules + ":1", "-funclib:" + RowFilterLib.class.getName());
		am.scheduler = new Scheduler(am);	// as initializeData(false) makes it
		am.updateData();
		assertNotNull(am.scheduler.getRule("night"));
		assertNotNull(am.scheduler.getRule("noon"));
	}

	@Test
	public void localVariablesFollowSubstitutionsAndCommands() throws Exception {
		GmsRtViewPanel panel = open(writeDisplay("<localvar name=\"__$color\" initValue=\"1\"/>\n"
			+ "<model file=\"com.sl.gmsjrtview.m_basemodel\"><vardef varname=\"bgColor\" dsstring=\"local __$color\"/></model>"),
			"-sub:$color:4");
		assertEquals(4, bgColor(panel));
		am.addSubstitution("$color", "6");
		assertEquals(6, bgColor(panel));
		am.setUI(new GmsJRtViewUI());
		GmsRtViewCommand command = new GmsRtViewCommand("system dd $. . $color:8");
		command.rtobj = panel.modelVars;
		assertEquals(0, am.executeCommand(command).status);
		assertEquals(8, bgColor(panel));
		assertEquals("8", panel.getLocalVarValue("__$color"));
	}

	/** -customds: the table reaches a function argument by the custom data source's row merge, and through it the display. */
	@Test
	public void customDataSourceIsLoadedAndAskedForData() throws Exception {
		GmsRtViewPanel panel = open(writeDisplay("<object name=\"f1\" class=\"obj_function\" function=\"Filter Rows\" resultName=\"polls\">"
			+ "<vardef varname=\"t_arg1\" dsstring=\"custom polls\"/></object>\n"
			+ "<model file=\"com.sl.gmsjrtview.m_basemodel\"><vardef varname=\"bgColor\" dsstring=\"function polls Polls\"/></model>"),
			"-customds:" + PollCountDs.class.getName(), "-funclib:" + RowFilterLib.class.getName());
		am.updateData();
		int polls = bgColor(panel);
		assertTrue(polls > 0);
		am.updateData();
		assertEquals(polls + 1, bgColor(panel));
	}
}
