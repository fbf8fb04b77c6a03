/*
 * Parses a command string attached to a runtime object into a GmsDispSrvCommand core and decides
 * where each part runs. procCmdStr runs in three stages: display, drill-down and execution. Each
 * stage adds more substitution. A "multiple" command is split into child commands, each parsed the
 * same way and counted as client, server or both. The server parts run on a daemon thread. On
 * serialization the object is replaced by its core, carrying the cores of the client-side
 * children.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrtview.GmsRtNode;
import com.sl.gmsjrtview.GmsRtObject;
import com.sl.gmsjrtview.GmsRtViewCommand;
import com.sl.gmsjrtview.GmsRtViewCommandStatus;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjrtview.GmsRtViewPanel;

import java.awt.Container;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
This command provides the "data" core of a GmsDispSrvCommand,
but maintains the original command string and the server to
parse and perform the command properly.

<p> @see GmsDispSrvCommand
<p> @see GmsDispSrvDrillDown
*/

public class GmsDisplayServerCommand implements Serializable {


	private static final long serialVersionUID = 1L;
	private GmsRtViewDisplayServerDs dsrv;
	private GmsRtObject rtobj;
	private String ctrlValue;
	private String rtvName;
	private String rawCmdStr;
	private String execCmdStr;
	private boolean valid;
	/**
	 * 0 means the command runs on both server and client, 1 client only, 2 server only, as the
	 * counts and ServerCmdThread treat it.
	 */
	private int execLocation;
	/**
	 * Parsed data handed to the client; writeReplace serializes this in place of the whole object.
	 */
	GmsDispSrvCommand core;

	/**
	 * For a "multiple" command, getChildCommands fills children and the four counts, and each
	 * child points back through parent.
	 */
	private GmsDisplayServerCommand parent;
	private GmsDisplayServerCommand[] children;
	private int ddCount;
	private int serverCmdCount;
	private int clientCmdCount;
	private int totalCmdCount;

	/**
	 * Returns null when the object has no non-empty command string or the constructed command is
	 * not valid.
	 */
	static GmsDisplayServerCommand getCommand(GmsRtViewDisplayServerDs dsrv,
											  GmsRtObject rtobj,
											  String rtvName,
											  String val) {

		String cmdstr;
		GmsDisplayServerCommand cmd;

		if ((cmdstr=getCommandString(rtobj)) == null) {
			return null;
		}

		cmd = new GmsDisplayServerCommand(dsrv, rtobj, cmdstr, val, rtvName);

		if (cmd.isValid()) {
			return cmd;
		}

		return null;
	}

	/**
	 * Display stage: no $value or substitutions are applied, and a multiple command is not split
	 * into children.
	 */
	GmsDispSrvCommand parseForDisplayInfo() {

		valid = procCmdStr(null, 0);

		if (valid) {
			return core;
		}

		return null;
	}

	/**
	 * Drill-down stage: the control value replaces $value, and multiple commands are expanded into
	 * children.
	 */
	boolean parseForDrillDownInfo() {

		valid = procCmdStr(null, 1);
		return valid;
	}
	
	/**
	 * Execution stage: data-source strings and substitutions are also applied; a non-null
	 * drillDownSub is used in place of the object's own substitutions.
	 */
	boolean parseForExecutionInfo(String drillDownSub) {

		valid = procCmdStr(drillDownSub, 2);
		return valid;
	}

	private static String getCommandString(GmsRtObject rtobj) {

		String cmdstr;

		// Controls use their actionCommand variable and other objects their command string. Both
		// pass through processDsStrings, and an empty result counts as no command.
		cmdstr = rtobj.processDsStrings(rtobj.isControl() ?
						rtobj.getGmsStringVar("actionCommand") :
						rtobj.getCommandString(true), true);

		if (cmdstr != null && cmdstr.length() > 0) {
			return cmdstr;
		}
		else {
			return null;
		}
	}

	/**
	 * With no command string the object is left invalid with a null core, so callers must check
	 * isValid before using it.
	 */
	GmsDisplayServerCommand(GmsRtViewDisplayServerDs dsrv,
							GmsRtObject rtobj,
							String cmdstr,
							String val,
							String rtvName) {

		if (cmdstr == null) {
			cmdstr = getCommandString(rtobj);
		}

		if (cmdstr == null) {
			valid = false;
			return;
		}

		this.rawCmdStr = cmdstr.trim();
		this.dsrv = dsrv;
		this.rtobj = rtobj;
		this.ctrlValue = val;
		this.rtvName = rtvName;

		this.core = new GmsDispSrvCommand();
		this.core.label = "c1";
		this.core.confirmFlag = commandConfirmNeeded(rtobj);
		this.core.closeWindow = rtobj.getCloseWinOnCmdSuccess();

		this.valid = true;
	}

	/**
	 * cnt is zero-based, so the first piece is labelled "mseq1". The child starts invalid with a
	 * fresh core and is marked valid only after its own procCmdStr succeeds.
	 */
	private GmsDisplayServerCommand makeChild(int cnt, String cmdstr) {

		GmsDisplayServerCommand child;

		child = new GmsDisplayServerCommand(this.dsrv, this.rtobj, cmdstr, this.ctrlValue, this.rtvName);
		child.parent = this;
		child.valid = false;
		child.core = new GmsDispSrvCommand();
		child.core.label = "mseq" + (cnt+1);

		return child;
	}

	boolean isValid() {
		return this.valid;
	}

	private boolean commandConfirmNeeded(GmsRtObject rtobj) {

		// The application-wide flag overrides the object: -1 never confirms, 1 always does, and
		// any other value uses the object's own setting.
		switch (dsrv.historianBody.appManager.confirmFlag) {
		case -1:
			return false;

		case 1:
			return true;

		default:
			return rtobj.getCommandConfirm();
		}
	}

	/**
	 * location is 0 for display, 1 for drill-down and 2 for execution. The method returns false
	 * only when the processed string has fewer than two tokens.
	 */
	private boolean procCmdStr(String subs, int location) {

		String cmdstr = this.rawCmdStr;
		StringTokenizer st;
		String s3, s4, s5;

		// the control value is substituted for $value only when parsing
		// for drill-down or execution

		if ((this.rtobj.isControl() || this.ctrlValue != null) &&
			(location == 1 || location == 2)) {

			cmdstr = addCtrlValueToString(cmdstr);
		}

		// Multiple commands are skipped here because each child piece is processed on its own in
		// getChildCommands.
		if (location == 2 && !cmdstr.startsWith("multiple")) {
			if (rtobj != null && GmsRtNode.strContainsInternalVar(cmdstr)) {
				cmdstr = rtobj.processDsStrings(cmdstr, true);
			}

			// Drill-down commands are left without substitution here. Without explicit subs, the
			// object's own substitutions are used.
			if (!cmdstr.startsWith("system dd")) {
				if (subs == null && rtobj != null) {
					cmdstr = rtobj.processSubs(cmdstr, true);
				}
				else {
					cmdstr = applySubsToStr(cmdstr, subs, true);
				}
			}
		}

		st = new StringTokenizer(cmdstr);

		if (st.countTokens() < 2) {
			return false;
		}

		core.type = st.nextToken();

		// Children are built only at the drill-down and execution stages. The parent itself gets
		// location 0.
		if (core.type.equals("multiple")) {
			if (location == 1 || location == 2) {
				getChildCommands(cmdstr, location, subs);
			}
			execLocation = 0;
			return true;
		}

		// The substituted string kept here is what ServerCmdThread sends for execution.
		execCmdStr = cmdstr;

		if (!core.type.equals("system")) {
			// any non-system command is executed by the data server
			core.type = "DS";
			core.args = null;
			execLocation = 2;
			return true;
		}

		// at this point the command is some kind of system type command.
		// the "system" subtypes handled below ("args" in parentheses):
		//
		//		dd <label>
		//		url (url)
		//		audio (file)
		//		browseUrl (url | target)
		//		cust (program | arguments)
		//		close (title)
		//		email, snmp, cmd	- executed on the server
		//
		// any other subtype is marked as unsupported.

		s3 = core.type = st.nextToken();

		if (s3.equals("dd")) {

			// The label is everything after the first ten characters, so "system dd main" gives
			// "main", and a bare "system dd" gives an empty label.
			int pos = "system dd ".length();
			String lbl;

			if (cmdstr.length() > pos) {
				lbl = cmdstr.substring(pos);
			}

			else {
				lbl = "";
			}

			core.dd = dsrv.getDrillDown(rtobj, lbl, rtvName);

			// The drill-down takes the command's label ("c1" or "mseqN"), which is how
			// getDDFromMultiCmd finds it later.
			if (this.core.dd != null) {
				core.dd.label = core.label;
			}

			core.confirmFlag = false;
			execLocation = 1;
		}

		else if (s3.equals("url")) {

			s4 = GmsRtViewDs.nextString(st);
			core.args = new String[] { s4 };
			execLocation = 1;
		}

		else if (s3.equals("audio")) {

			s4 = GmsRtViewDs.nextString(st);
			core.args = new String[] { s4 };
			execLocation = 1;
		}

		else if (s3.equals("browseUrl")) {

			s4 = GmsRtViewDs.nextString(st);

			if (st.hasMoreTokens()) {
				s5 = GmsRtViewDs.nextString(st);
			}
			else {
				// With only a URL given, the browser target defaults to "_blank".
				s5 = "_blank";
			}

			core.args = new String[]{ s4, s5 };
			execLocation = 1;
		}

		else if (s3.equals("cust")) {

			s4 = GmsRtViewDs.nextString(st);
			s5 = "";

			// Program arguments are gathered only at the execution stage; earlier stages carry an
			// empty argument string.
			if (location == 2) {
				if (st.hasMoreTokens()) {
					s5 = appendRemainingTokens(s5, st);
				}
			}

			// This program name is turned into a client-side browseUrl opened in "_top". Every
			// other cust command gets location 0, so it is invoked on both server and client.
			if (s4.equals("rtvapm_change_role")) {
				core.type = "browseUrl";
				execLocation = 1;
				core.args = new String[]{makeURLForRoleChange(s5), "_top"};
			}
			else {
				core.args = new String[]{ s4, s5 };
				execLocation = 0;
			}
		}

		else if (s3.equals("close")) {

			s5 = "";

			if (st.hasMoreTokens()) {
				s5 = GmsRtViewDs.nextString(st);
			}

			core.args = new String[] { s5 };
			execLocation = 1;
		}

		else if (s3.equals("email") || core.type.equals("snmp") ||
											 s3.equals("cmd")) {

			core.args = null;
			execLocation = 2;
		}

		else {
			// Unknown subtypes go to the client flagged unsupported and never ask for
			// confirmation.
			execLocation = 1;
			core.unsupported = true;
			core.confirmFlag = false;
		}

		return true;
	}

	/**
	 * Null or empty subs or cmd gives cmd back unchanged. Otherwise the subs string is split into
	 * parallel name and value lists for GmsRtNode.processSubs.
	 */
	String applySubsToStr(String cmd, String subs, boolean replaceChainedSubs) {

		Vector<String> subNames;
		Vector<String> subVals;

		if (subs == null || subs.length() == 0 || cmd == null || cmd.length() == 0) {
			return cmd;
		}

		subNames = new Vector<String>();
		subVals = new Vector<String>();

		GmsRtViewPanel.parseSubStrings(subs, subNames, subVals);

		return GmsRtNode.processSubs(cmd, subNames, subVals, replaceChainedSubs);
	} 

	/**
	 * details such as "role=ops;file=A.ini" yields "panels.jsp?rtvrole=ops&file=A.ini". file
	 * defaults to PANELS.ini, and a later duplicate key wins.
	 */
	private String makeURLForRoleChange(String details) {

		String role = null;
		String file = "PANELS.ini";
		String[] dpar = details.split(";");

		for (String s1 : dpar) {

			if (s1.startsWith("role=")) {
				role = s1.substring("role=".length());
			}

			else if (s1.startsWith("file=")) {
				file = s1.substring("file=".length());
			}
		}

		return "panels.jsp?rtvrole=" + role + "&file=" + file;
	}

	/**
	 * Walks up the AWT parent chain from the object's panel and returns the owner of the first
	 * GmsJRtViewDisplayGenPanel found, or null if there is none.
	 */
	static GmsRtViewPanel getRtViewPanelForObj(GmsRtObject obj) {

		GmsRtViewPanel disppan;
		Container p;

		for (p=(Container)obj.getPanel();
			 p != null;
			 p = p.getParent()) {

			if (p instanceof GmsJRtViewDisplayGenPanel) {

				disppan = ((GmsJRtViewDisplayGenPanel)p).owner;
				return disppan;
			}
		}

		return null;
	}

	private void getChildCommands(String cmdstr,
								  int location,
								  String subs) {
		List<String> ncmd;
		List<GmsDisplayServerCommand> chl;
		GmsDisplayServerCommand cmd;
		int cnt = 0;
		GmsDispSrvDrillDown dd;
		String drillsubs;
		GmsRtViewPanel disppan;

		// Counts are reset so repeated parsing does not add to earlier totals.
		children = null;
		this.totalCmdCount = 0;
		this.ddCount = this.serverCmdCount = this.clientCmdCount = 0;

		chl = new ArrayList<GmsDisplayServerCommand>();
		disppan = getRtViewPanelForObj(rtobj);

		ncmd = GmsRtViewCommand.getIndividualCommands(cmdstr);

		for (String s1 : ncmd) {

			s1 = this.rtobj.processDsStrings(s1, true);

			cmd = makeChild(cnt++, s1);

			// A piece that fails to parse is dropped and not counted, but cnt has already
			// advanced. If the second of three pieces fails, the survivors are labelled mseq1 and
			// mseq3.
			if (cmd.procCmdStr(subs, location)) {
				cmd.valid = true;
				chl.add(cmd);
				this.totalCmdCount++;

				switch (cmd.execLocation) {
				// Falling through is intended: a location-0 child adds to both the server and the
				// client count.
				case 0:
					// this specially marked command will get both a server
					// and client invocation.
					this.serverCmdCount++;
				case 1:

					this.clientCmdCount++;

					if ((dd=cmd.core.dd) != null) {

						this.ddCount++;

						// cnt was already incremented, so cnt < ncmd.size() means more pieces
						// follow. Such a drill-down into the current panel folds its subs into
						// subs, and later children parse with those values.
						if ("."
							.equals(dd.targetPanel) &&
							cnt < ncmd.size()) {

							drillsubs = dsrv.combineSubs(subs, dd.subs);
							subs = dsrv.expandChainedSubs(disppan, drillsubs);
						}
					}
					break;

				case 2:
					this.serverCmdCount++;
					break;
				}
			}
		}

		// children stays null when no piece parsed.
		if (chl.size() > 0) {
			this.children = chl.toArray(new GmsDisplayServerCommand[chl.size()]);
		}
	}

	boolean isDrillDownCommand() {

		if (this.core.dd != null) {
			return true;
		}
		else {
			return false;
		}
	}

	GmsDispSrvDrillDown getDrillDown() {
		return this.core.dd;
	}

	boolean isMultiCommand() {
		return "multiple".equals(this.core.type);
	}

	/**
	 * Also true for a multiple command with no valid children, since both counts are then zero.
	 */
	boolean isMultiCommandDDOnly() {

		if (isMultiCommand() && this.ddCount == this.totalCmdCount) {
			return true;
		}
		else {
			return false;
		}
	}

	int getClientCmdCount() {

		if (isMultiCommand()) {
			return this.clientCmdCount;
		}
		else if (this.execLocation == 1 || this.execLocation == 0) {
			return 1;
		}
		else {
			return 0;
		}
	}

	/**
	 * A single command returns itself. A multiple command returns its location-0 and location-1
	 * children in order, sized by clientCmdCount. With no client part the result is null.
	 */
	public GmsDisplayServerCommand[] getClientCommands() {

		GmsDisplayServerCommand[] client;
		int ccnt, tmp;

		ccnt = getClientCmdCount();

		if (ccnt <= 0) {
			return null;
		}

		if (!isMultiCommand()) {
			client = new GmsDisplayServerCommand[]{this};
			return client;
		}

		client = new GmsDisplayServerCommand[ccnt];
		tmp = 0;

		for (GmsDisplayServerCommand c1 : this.children) {

			switch (c1.execLocation) {
			case 0:
			case 1:
				client[tmp++] = c1;
				break;
			}

			if (tmp == ccnt) {
				break;
			}
		}

		return client;
	}

	int getServerCmdCount() {

		if (isMultiCommand()) {
			return this.serverCmdCount;
		}
		else if (this.execLocation == 2 || this.execLocation == 0) {
			return 1;
		}
		else {
			return 0;
		}
	}

	/**
	 * lbl is a child label such as "mseq2"; only children holding a drill-down can match.
	 */
	GmsDispSrvDrillDown getDDFromMultiCmd(String lbl) {

		if (this.children == null) {
			return null;
		}

		for (GmsDisplayServerCommand c1 : this.children) {
			if (c1.core.dd != null && c1.core.label.equals(lbl)) {
				return c1.core.dd;
			}
		}

		return null;
	}

	/**
	 * Sets a message only for confirmed commands that are not drill-downs. The object's confirm
	 * text is used when present, otherwise a default prompt plus the substituted command. Chained
	 * substitutions are not expanded in either case.
	 */
	void setConfirmMessage(String subs) {

		String cm, cmdstr;

		if (!this.core.confirmFlag)
			return;

		if (this.isDrillDownCommand()) {
			return;
		}

		cm = rtobj.getConfirmText();

		if (cm != null && cm.length() > 0) {

			if (rtobj.isControl()) {
				cm = addCtrlValueToString(cm);
			}

			cm = applySubsToStr(cm, subs, false);
		}

		else {
			cm = "Execute this command ? \\n ";

			if (this.isMultiCommand()) {
				cm += "(multiple command)";
			}
			else {

				cmdstr = this.rawCmdStr;

				if (rtobj.isControl()) {
					cmdstr = addCtrlValueToString(cmdstr);
				}

				cm += applySubsToStr(cmdstr, subs, false);
			}
		}

		this.core.confirmMessage = cm;
	}

	/**
	 * Returns s1 unchanged unless it contains $value and the object is a control or has a value.
	 * For a button, ctrlValue is overwritten from valueToSet, and that change stays on this object
	 * for later calls.
	 */
	private String addCtrlValueToString(String s1) {

		String val;
		Vector<String> subn;
		Vector<String> subv;

		if (s1 == null || s1.length() == 0) {
			return s1;
		}

		if (s1.indexOf("$value") < 0) {
			return s1;
		}

		if (!rtobj.isControl() && ctrlValue == null) {
			return s1;
		}

		if ("obj_c1button".equals(rtobj.getIconName())) {
			// buttons take the value from their valueToSet property.
			ctrlValue = rtobj.getGmsStringVar("valueToSet");
			// the null case for action only buttons is handled below, giving back "''"
			// for this symbol.
		}

		val = (ctrlValue != null) ? ctrlValue : "";

		s1 = s1.replace("//'$value//'", "/'$value/'");

		// An empty or already-quoted empty value becomes the literal '' instead of a blank.
		if ("''".equals(val) || "".equals(val)) {
			s1 = s1.replace("$value", "''");
		}

		else {
			subn = new Vector<String>();
			subn.add("$value");
			subv = new Vector<String>();
			subv.add(val);
			s1 = GmsRtNode.processSubs(s1, subn, subv, true);
		}

		return s1;
	}

	/**
	 * Joins the remaining tokens with single spaces, so tokens "a" and "b" give "a b".
	 */
	private String appendRemainingTokens(String s5, StringTokenizer st) {

		while (st.hasMoreTokens()) {

			String s1 = GmsRtViewDs.nextString(st);

			if (s5 == null || s5.length() == 0) {
				s5 = s1;
			}
			else {
				s5 += " " + s1;
			}
		}

		return s5;
	}
	
	/**
	 * Starts the thread and returns at once, without waiting for the commands or their results.
	 */
	void execServerCommands(String userName) {

		if (getServerCmdCount() > 0) {
			ServerCmdThread t1;
			t1 = new ServerCmdThread(userName);
			t1.start();
		}
	}
	
	/**
	 * The commands to run are fixed when the thread is constructed. run sends them one after
	 * another, and each result message is only printed.
	 */
	class ServerCmdThread extends Thread {

		private String user;
		private ArrayList<String> commandStrings;
		private GmsDisplayServerCommand owner;

		ServerCmdThread(String user) {

			super("ServerCommandThread: " + 
				  (GmsDisplayServerCommand.this.isMultiCommand() ? "multi" : 
				  GmsDisplayServerCommand.this.execCmdStr));
			this.commandStrings = new ArrayList<String>();
			this.owner = GmsDisplayServerCommand.this;
			super.setDaemon(true);
			this.user = user;

			if (GmsDisplayServerCommand.this.isMultiCommand()) {

				// execServerCommands builds this thread only when getServerCmdCount is positive.
				// For a multiple command that means at least one child parsed, so children is not
				// null here.
				for (GmsDisplayServerCommand c1 : GmsDisplayServerCommand.this.children) {
					// avoid client commands
					if (c1.execLocation != 1 && c1.execCmdStr != null) {
						this.commandStrings.add(c1.execCmdStr);
					}
				}
			}

			else if (GmsDisplayServerCommand.this.execCmdStr != null &&
					 (GmsDisplayServerCommand.this.execLocation == 2 ||
					  GmsDisplayServerCommand.this.execLocation == 0)) {
				this.commandStrings.add(GmsDisplayServerCommand.this.execCmdStr);
			}
		}

		public void run() {

			GmsRtViewCommand rcmd;
			GmsRtViewCommandStatus st;

			for (String s1 : this.commandStrings) {

				if (owner.dsrv.historianBody.verbose) {
					System.out.println("execute command: " + s1);
				}

				rcmd = new GmsRtViewCommand(s1);
				rcmd.rtobj = this.owner.rtobj;

				if (this.user != null) {
					rcmd.user = this.user;
					// With a user name, the command carries that user and a password from
					// appMgr.gpwfu; otherwise neither is set.
					rcmd.pwd = this.owner.dsrv.appMgr.gpwfu(this.user);
				}

				if ((st = this.owner.dsrv.appMgr.executeCommand(rcmd))
					!= null &&
					st.message != null && st.message.length() > 0) {
					System.out.println(st.message);
				}
			}
		}
	}

	/**
	 * Serialization writes the core, not this wrapper. For a multiple command with client
	 * children, cmdseq is set on the core itself, listing the client children's cores in order up
	 * to clientCmdCount.
	 */
	private Object writeReplace() throws ObjectStreamException {

		GmsDispSrvCommand copy = this.core;

		if (!this.isMultiCommand() || this.clientCmdCount == 0) {
			return copy;
		}

		copy.cmdseq = new GmsDispSrvCommand[this.clientCmdCount];

		int ccnt = 0;

		for (GmsDisplayServerCommand c1 : this.children) {

			if (ccnt >= this.clientCmdCount) {
				break;
			}

			switch (c1.execLocation) {
			case 0:
			case 1:
				copy.cmdseq[ccnt++] = c1.core;
				break;
			}
		}

		return copy;
	}


}
