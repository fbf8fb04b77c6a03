/*
 * Decides whether a display may be shown under a role, either through a custom manager class
 * loaded by name or through role definitions parsed from an XML file. activate must run first. It
 * tries the custom class once, and if that class is absent it reads the role file into a table
 * keyed by role name, then picks the current role. isAllowed removes a trailing ".rtv" and scans
 * the role's include/exclude entries from last to first, so the last matching entry decides. The
 * nested handler builds each RoleInfo from SAX callbacks, and getSubstitutions reports the role's
 * name/value pairs with $rtvrole placed first.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjxml.GmsXMLParser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.DocumentHandler;

public class GmsRoleManager {
	// entry types and match results of role display lists
	private static final int DISPLAY_INCLUDE = 0;
	/**
	 * These values serve both as the type of a display list entry and as the result of matchEntry,
	 * where TRY_AGAIN means the entry did not match.
	 */
	private static final int DISPLAY_EXCLUDE = 1;
	private static final int TRY_AGAIN = 2;

	private String roleFileName;
	/**
	 * Created when the parser meets the first role element and stays null if no role was read, in
	 * which case findRole returns null.
	 */
	private Hashtable roleTable;
	private String roleName;
	private RoleInfo currentRole;
	private boolean debug = false;

	/**
	 * Static, so the same name is used by every manager; it is resolved through
	 * GMS.newObjectByClassName.
	 */
	static String customManagerClassName = "MyRoleManager";
	private GmsCustomRoleManager customManager = null;
	/**
	 * Makes sure the custom class is looked up at most once per manager, even when the lookup
	 * fails.
	 */
	private boolean customLoadAttempted = false;

	public GmsRoleManager(String roleFileName, String roleName) {
		this.roleFileName = roleFileName;
		this.roleName = roleName;
	}

	public boolean activate() {
		if (roleName == null) {
			System.out.println("ERROR: No role specified.");
			return false;
		}

		// try to instantiate custom manager, if available
		if ((customManager == null) && (!customLoadAttempted)) {
			// Set before the attempt, so a failed load is not retried by a later activate.
			customLoadAttempted = true;

			// instantiate class object from name
			try {
				customManager = (GmsCustomRoleManager) GMS.newObjectByClassName(customManagerClassName);
			} catch (ClassNotFoundException unused) {
				// custom role manager not available; no problem
			} catch (Exception e) {
				// A security refusal is recognised by its exception class name. It and any other
				// failure end activation with false, while a missing class falls through to the
				// built-in manager.
				if (e.getClass().getName().equals("java.security.AccessControlException")) {
					System.out.println("ERROR: Unable to load " + customManagerClassName
							+ ". Pack it into one of your applet jars and restart the browser.");
					return false;
				} else {
					System.out.println("Unable to load " + customManagerClassName + ": " + e);
					return false;
				}
			}
		}
		if (customManager != null) {
			// Once a custom manager exists it answers all calls, and the role file is never read.
			return customManager.activate();
		}

		// else do built-in role manager:

		boolean result = false;
		if (readRoleXMLDataFile(roleFileName)) {
			result = true;
		} else {
			// The second attempt prefixes the package path, e.g. "roles.xml" is retried as
			// "com/sl/gmsjrtview/roles.xml".
			result = readRoleXMLDataFile("com/sl/gmsjrtview/" + roleFileName);
		}
		if (result) {
			// A readable file does not guarantee the requested role is defined in it, so the
			// lookup result is checked separately.
			currentRole = findRole(roleName);
			if (currentRole != null) {
				if (debug) {
					printDisplayList();
				}
			} else {
				System.out.println("ERROR: Role <" + roleName + "> not defined.");
				result = false;
			}
		} else {
			System.out.println("ERROR: Cannot find role definitions");
		}
		return result;
	}

	/**
	 * Always returns true. An unknown role leaves currentRole null, so the one-argument isAllowed
	 * then refuses every display; a custom manager receives roleName on each call instead.
	 */
	boolean selectRole(String roleName) {
		this.roleName = roleName;
		if (customManager != null) {
			return true;
		}
		currentRole = findRole(roleName);
		return true;
	}

	private RoleInfo findRole(String roleName) {
		if (roleTable == null) {
			return null;
		}
		if (roleName == null) {
			return null;
		}
		return (RoleInfo) roleTable.get(roleName);
	}

	private void printDisplayList() {
		if (!debug) {
			return;
		}
		if (currentRole == null) {
			return;
		}

		System.out.println("Displays list for current role = " + currentRole.roleName);
		Vector displays = currentRole.infoLists;
		int size = displays.size();
		for (int i = 0; i < size; i++) {
			RoleInfoList e = (RoleInfoList) displays.elementAt(i);
			if (e != null) {
				String marker = (e.type == DISPLAY_EXCLUDE) ? "exclude " : "include ";
				System.out.println(marker + e.value);
			}
		}
	}

	public boolean isAllowed(String displayName) {
		displayName = stripRtvExtension(displayName);
		if (customManager != null) {
			return customManager.isAllowed(displayName, roleName);
		}
		return matchesRole(displayName, currentRole);
	}

	/**
	 * A null override role refuses everything; user is only passed on to a custom manager.
	 */
	public boolean isAllowed(String displayName, String overrideRole, String user) {
		if (overrideRole == null) {
			return false;
		}
		displayName = stripRtvExtension(displayName);
		if (customManager != null) {
			return customManager.isAllowed(displayName, overrideRole, user);
		}
		RoleInfo overrideRoleInfo = findRole(overrideRole);
		return matchesRole(displayName, overrideRoleInfo);
	}

	private String stripRtvExtension(String displayName) {
		// E.g. "main.rtv" becomes "main". List entries are stripped the same way when parsed, so
		// both sides are compared without the extension.
		if (displayName != null && displayName.endsWith(".rtv")) {
			displayName = displayName.substring(0, displayName.length() - 4);
		}
		return displayName;
	}

	private boolean matchesRole(String displayName, RoleInfo role) {
		if (role == null) {
			return false;
		}
		boolean result = false;
		Vector displays = role.infoLists;
		int size = displays.size();
		// Walks backwards so later entries override earlier ones. With [include ALL, exclude
		// "admin*"], "adminPanel" hits the exclude first and gets false, while "overview" skips it
		// and reaches include ALL, giving true. No match at all yields false.
		for (int i = size - 1; i >= 0; i--) {
			RoleInfoList e = (RoleInfoList) displays.elementAt(i);
			if (e != null) {
				int rvalue = matchEntry(displayName, e.type, e.value);
				if (debug) {
					System.out.println(" rvalue =" + rvalue);
				}
				switch (rvalue) {
				case DISPLAY_INCLUDE:
					result = true;
					return result;
				case DISPLAY_EXCLUDE:
					result = false;
					return result;
				default: // try next entry
				}
			}
		}
		return result;
	}

	private int matchEntry(String displayName, int type, String value) {
		// "ALL" acts as a wildcard only in include entries; an exclude with value "ALL" is
		// compared as a literal name.
		if ((type == DISPLAY_INCLUDE) && value.equals("ALL")) {
			return DISPLAY_INCLUDE;
		}
		int i = value.indexOf("*");
		if (i == -1) {
			if (displayName.equals(value)) {
				return type;
			}
		} else {
			if (matchWildcard(i, displayName, value)) {
				return type;
			}
		}
		return TRY_AGAIN;
	}

	private boolean matchWildcard(int i, String displayName, String value) {
		// A second '*' after the first makes the entry match nothing.
		if (value.indexOf("*", i + 1) != -1) {
			System.out.println("ERROR! Multiple * not allowed in role definition");
			return false;
		}

		// Leading star: "*_ops" matches any name ending in "_ops", including "_ops" itself.
		if (i == 0) {
			if (displayName.endsWith(value.substring(1))) {
				return true;
			}
		} else if (i == value.length() - 1) {
			if (displayName.startsWith(value.substring(0, i))) {
				return true;
			}
		} else {
			// Inner star: only prefix, suffix and inequality to the prefix are checked, so
			// "dash*view" matches both "dash_view" and "dashview".
			String s1 = value.substring(0, i);
			String s2 = value.substring(i + 1);
			if (displayName.startsWith(s1)) {
				if (displayName.endsWith(s2)) {
					if (!displayName.equals(s1)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns two parallel vectors, names at index 0 and values at index 1. For role "ops" with a
	 * sub host=alpha the result is [$rtvrole, host] and [ops, alpha]; with no subs it is just
	 * [$rtvrole] and [roleName].
	 */
	public Vector[] getSubstitutions(String roleName) {
		Vector[] customSubs;
		if (customManager != null) {
			customSubs = customManager.getSubstitutions(roleName);
		} else {
			RoleInfo r;
			if ((roleTable != null) && (roleName != null)) {
				r = (RoleInfo) roleTable.get(roleName);
				if (r == null) {
					customSubs = null;
				} else {
					customSubs = r.getSubs();
				}
			} else {
				customSubs = null;
			}
		}

		/*
		 * Add $rtvrole with value of roleName into Substitutions
		 */

		Vector v1 = new Vector();
		v1.addElement("$rtvrole");

		Vector v2 = new Vector();
		v2.addElement(roleName);
		// Relies on the values vector being at least as long as the names vector, which addSub
		// keeps equal.
		if (customSubs != null && customSubs[0] != null) {
			for (int i = 0; i < customSubs[0].size(); i++) {
				v1.addElement(customSubs[0].elementAt(i));
				v2.addElement(customSubs[1].elementAt(i));
			}
		}

		Vector names_values[] = { v1, v2 };
		return names_values;
	}

	/**
	 * Holds one parsed role: its name, ordered include/exclude entries, the names from
	 * include_role elements, and optional substitutions.
	 */
	class RoleInfo {
		String roleName;
		Vector infoLists;
		Vector includeRoles;
		Vector subNames;
		Vector subValues;

		public RoleInfo() {
			infoLists = new Vector();
			includeRoles = new Vector();
			subNames = null;
			subValues = null;
		}

		void setRoleName(String s) {
			roleName = s;
		}

		void addRoleInclude(String s) {
			includeRoles.addElement(s);
		}

		void addToInfoList(int type, String value) {
			infoLists.addElement(new RoleInfoList(type, value));
		}

		/**
		 * The sub vectors are created on first use, which lets getSubs return null for a role
		 * without subs.
		 */
		void addSub(String name, String value) {
			if (subNames == null) {
				subNames = new Vector();
				subValues = new Vector();
			}
			subNames.addElement(name);
			subValues.addElement(value);
		}

		Vector[] getSubs() {
			if (subNames == null) {
				return null;
			}
			// Hands out the role's own vectors rather than copies.
			Vector[] names_values = { subNames, subValues };
			return names_values;
		}

	}

	class RoleInfoList {
		int type;
		String value;

		public RoleInfoList(int type, String value) {
			this.type = type;
			this.value = value;
		}
	}

	/**
	 * Each call uses a fresh handler but adds to the shared table, so a second successful read
	 * merges roles and a repeated name replaces the earlier entry. Returns false when the file
	 * cannot be opened.
	 */
	public boolean readRoleXMLDataFile(String roleFileName) {
		MyRoleXmlHandler xmlHandler = new MyRoleXmlHandler(roleFileName);
		xmlHandler.setDebugLevel(0);
		return xmlHandler.processConfigFile();
	}

	private void ensureRoleTable() {
		if (roleTable == null) {
			roleTable = new Hashtable();
		}
	}

	private void addRole(RoleInfo roleInfo) {
		// Hashtable rejects null keys, so a role must have received its name before its closing
		// tag.
		roleTable.put(roleInfo.roleName, roleInfo);
	}

	/**
	 * Static forwarders that take the manager explicitly; the handler strips list entries through
	 * stripRtvExtension(GmsRoleManager, String).
	 */
	static void initRoleTable(GmsRoleManager r) {
		r.ensureRoleTable();
	}

	static void addRole(GmsRoleManager r, RoleInfo roleInfo) {
		r.addRole(roleInfo);
	}

	static String stripRtvExtension(GmsRoleManager r, String displayName) {
		return r.stripRtvExtension(displayName);
	}

	/**
	 * SAX DocumentHandler driven by flags. A role element starts a RoleInfo, and
	 * name/include/exclude/include_role each set a flag that the next characters call consumes.
	 * The end of role stores the RoleInfo in the table.
	 */
	public class MyRoleXmlHandler implements DocumentHandler {
		String fileName;
		GmsXMLParser parser;
		String xmlVersion = null;
		double versionNumber = 0d;
		String maxVersionString = "3.1";
		/**
		 * A version above this is reported as an error but still returned.
		 */
		double maxVersion = 3.1;
		RoleInfo currentRole;
		boolean expectingName = false;
		boolean expectingInclude = false;
		boolean expectingExclude = false;
		boolean expectingIncludeRole = false;

		private int debugLevel = 0;
		int errorCount = 0;
		int maxErrors = 40;
		int warningCount = 0;
		int maxWarnings = 40;
		/**
		 * Only a failed close sets this false; errors reported through doERROR leave it true.
		 */
		boolean success = true;

		public MyRoleXmlHandler() {
			parser = new GmsXMLParser();
			parser.setDocumentHandler(this);
		}

		public MyRoleXmlHandler(String fileName) {
			this();
			this.fileName = fileName;
			parser.setFilename(fileName);
		}

		/*
		 * Set path and filename of current role file.
		 */
		public void setInitializationFileName(String fileName) {
			this.fileName = fileName;
		}

		public void setDebugLevel(int debugLevel) {
			this.debugLevel = debugLevel;
			if (this.debugLevel > 1) {
				if (parser != null) {
					parser.setDebugFlag(true);
				}
			}
		}

		/**
		 * Parses an already open stream; fileName is still used in error messages.
		 */
		public boolean processConfigFile(java.io.InputStream in) {
			errorCount = 0;
			warningCount = 0;
			parser.parse(in);
			return success;
		}

		public boolean processConfigFile() {
			try {
				processConfigFileForReal();
			} catch (FileNotFoundException fnfe) {
				return false;
			}
			return success;
		}

		public void processConfigFileForReal() throws FileNotFoundException {
			BufferedReader br;

			// A missing file becomes FileNotFoundException, which processConfigFile turns into
			// false; that false drives activate's fallback path.
			br = GMS.openBufferedReader(fileName);
			if (br == null) {
				throw new FileNotFoundException(fileName + " not found.");
			}
			errorCount = 0;
			warningCount = 0;
			parser.parse(br);
			try {
				br.close();
			} catch (IOException e) {
				success = false;
			}
			br = null;
		}

		/*
		 * XML document methods for SAXParser
		 */

		/** Set document locator. */
		public void setDocumentLocator(org.xml.sax.Locator a) {
		}

		/** Start document. */
		public void startDocument() throws org.xml.sax.SAXException {
		}

		/** End document. */
		public void endDocument() throws org.xml.sax.SAXException {
		}

		/** Start element. */
		public void startElement(String name, org.xml.sax.AttributeList atts) throws org.xml.sax.SAXException {
			if (debugLevel > 0) {
				System.out.println("... startElement(" + name + ", " + atts.getLength() + ")");
				dumpAttributes(name, atts);
			}

			// Any exception while handling an element is reported and parsing continues with the
			// next event.
			try {
				initializeElement(name, atts);
			} catch (Exception e) {
				doERROR("got exception (2): " + e);
				e.printStackTrace();
			}
		}

		private void initializeElement(String name, org.xml.sax.AttributeList atts) throws org.xml.sax.SAXException {
			if (name.equalsIgnoreCase("roles")) {
				xmlVersion = atts.getValue("version");
				versionNumber = getVersionNumber(atts);
				if (debugLevel > 0) {
					System.out.println("SL xml version = " + xmlVersion);
				}
				// Backslash quoting is turned on only when the roles element has no version
				// attribute.
				parser.setBackslashQuoteFlag((xmlVersion == null) ? true : false);
				return;
			}

			if (name.equalsIgnoreCase("role")) {
				ensureRoleTable();
				currentRole = new RoleInfo();
				return;
			}

			if (name.equalsIgnoreCase("sub")) {
				String subName = atts.getValue("name");
				String subValue = atts.getValue("value");
				if (subName == null || subValue == null) {
					return;
				}
				// A sub element outside a role is ignored.
				if (currentRole == null) {
					return;
				}
				currentRole.addSub(subName, subValue);
				return;
			}

			if (name.equalsIgnoreCase("name")) {
				expectingName = true;
				return;
			}

			if (name.equalsIgnoreCase("displays")) {
				return;
			}
			if (name.equalsIgnoreCase("include")) {
				expectingInclude = true;
				return;
			}

			if (name.equalsIgnoreCase("exclude")) {
				expectingExclude = true;
				return;
			}

			if (name.equalsIgnoreCase("include_role")) {
				expectingIncludeRole = true;
				return;
			}

			// Unknown elements are counted as errors but do not stop parsing.
			doERROR("unknown XML element: " + name);
		}

		/** End element. */
		public void endElement(String name) throws org.xml.sax.SAXException {
			if (debugLevel > 0) {
				System.out.println("... endElement(" + name + ")");
			}

			if (name.equalsIgnoreCase("roles")) {
				return;
			}

			if (name.equalsIgnoreCase("role")) {
				addRole(currentRole);
				currentRole = null;
				return;
			}

			if (name.equalsIgnoreCase("sub")) {
				return;
			}

			if (name.equalsIgnoreCase("name")) {
				return;
			}

			if (name.equalsIgnoreCase("displays")) {
				return;
			}
			if (name.equalsIgnoreCase("include")) {
				return;
			}
			if (name.equalsIgnoreCase("exclude")) {
				return;
			}
			if (name.equalsIgnoreCase("include_role")) {
				return;
			}

			doERROR("unknown XML element: " + name);
		}

		/** Return version number. */
		private double getVersionNumber(org.xml.sax.AttributeList atts) {
			String s;
			double dval = 0d;

			s = atts.getValue("version");
			// "2.5" is accepted as is. "0.9" reports an error and returns 0. "3.2" reports the
			// newer-version error yet returns 3.2. "abc" fails to parse, becomes 0, then also
			// triggers the ">= 1.0" error.
			if (s != null && !s.equals("")) {
				try {
					dval = Double.valueOf(s).doubleValue();
				} catch (Exception e) {
					dval = 0d;
					doERROR("version must be of form N.N");
				}
				if (dval < 1.0) {
					doERROR("version must be >= 1.0");
					dval = 0;
				}
				if (dval > maxVersion) {
					doERROR("this file was created with a newer version of RTView and may not be compatible with your version. " + "XML version: " + dval + " > "
							+ maxVersion);
				}
			} else {
				dval = 0d;
			}
			return dval;
		}

		/** Dump attributes. */
		private void dumpAttributes(String elName, org.xml.sax.AttributeList atts) {
			String name, value;

			if (atts != null) {
				for (int i = 0; i < atts.getLength(); i++) {
					name = atts.getName(i);
					value = atts.getValue(i);
					System.out.println("... ... " + name + " = " + value);
				}
			}
		}

		/** Characters. */
		public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
			// Each flag consumes exactly one characters call; text arriving while no flag is set,
			// such as whitespace between elements, is dropped.
			String s = new String(ch, start, length);
			setRoleInfoData(s);
		}

		void setRoleInfoData(String s) {
			if (expectingName) {
				currentRole.setRoleName(s);
				expectingName = false;
				return;
			}

			if (expectingInclude) {
				currentRole.addToInfoList(DISPLAY_INCLUDE, stripRtvExtension(GmsRoleManager.this, s));
				expectingInclude = false;
				return;
			}

			if (expectingExclude) {
				currentRole.addToInfoList(DISPLAY_EXCLUDE, stripRtvExtension(GmsRoleManager.this, s));
				expectingExclude = false;
				return;
			}

			if (expectingIncludeRole) {
				currentRole.addRoleInclude(s);
				expectingIncludeRole = false;
			}
		}

		/** Ignorable whitespace. */
		public void ignorableWhitespace(char[] ch, int start, int length) throws org.xml.sax.SAXException {
		}

		/** Processing instruction. */
		public void processingInstruction(String target, String data) throws org.xml.sax.SAXException {
			System.out.println("... pi = <" + target + "> <" + data + ">");
		}

		/** Generates error. */
		protected void doERROR(String msg) {
			String file = getFileName(fileName);

			errorCount++;
			// The 40th error prints only the limit notice, and later errors print nothing while
			// still being counted.
			if (errorCount == maxErrors) {
				System.err.println("ERROR: " + file + ", *** max error count reached ...");
				return;
			}
			if (errorCount > maxErrors) {
				return;
			}

			System.out.println("ERROR: " + file + ":" + parser.getLineNumber() + ", " + msg);
		}

		/** Generates warning. */
		protected void doWARNING(String msg) {
			String file = getFileName(fileName);

			warningCount++;
			// Same capping rule as doERROR, applied to warnings.
			if (warningCount == maxWarnings) {
				System.err.println("WARNING: " + file + ", *** max warning count reached ...");
				return;
			}
			if (warningCount > maxWarnings) {
				return;
			}

			System.out.println("WARNING: " + file + ":" + parser.getLineNumber() + ", " + msg);
		}

		/** Returns filename from complete path. */
		String getFileName(String path) {
			int lastSlash = -1;
			String result;

			// Takes whichever separator comes last: "conf/roles.xml" gives "roles.xml" and
			// "C:\cfg\r.xml" gives "r.xml". With no separator, lastSlash stays -1 and the whole
			// path is returned.
			lastSlash = path.lastIndexOf("/");
			if (path.lastIndexOf("\\") > lastSlash) {
				lastSlash = path.lastIndexOf("\\");
			}
			result = path.substring(lastSlash + 1);
			return result;
		}
	}
}
