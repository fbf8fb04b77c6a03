/*
 * Loads user definitions (name, password, roles and name/value substitutions) from an XML file
 * into an in-memory table, and tracks who is logged in and under which role. When a custom manager
 * class loaded by name is available, it handles the user lookups instead of the file. activate
 * must run first: it creates the table, tries the custom class, or else parses the file, falling
 * back to a packaged resource path. It then tries an automatic sign-on from setSignOnInfo values
 * and otherwise opens a login dialog. The inner SAX handler builds UserEntry objects element by
 * element and hands each one to addUser at its closing user tag. saveUsers writes the table back
 * in the same XML shape after moving the old file to a backup.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsTextUtil;
import com.sl.gmsjxml.GmsXMLParser;
import com.sl.gmsjxml.GmsXMLUtil;
import com.sl.gmsjxmldata.GmsXMLOut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/** GmsUserManager manages user and role information for this configuration.
*/
public
class GmsUserManager {
    /**
     * Path used both for loading in activate and for writing and naming the backup in saveUsers.
     */
    private String fileName;
    /**
     * When this is null, activate has no interactive fallback and returns false if automatic
     * sign-on fails.
     */
    GmsRtViewUIInt uiInterface;
    /**
     * Supplies the tpy9rced and tpy9rcne calls applied to passwords on read and on write.
     */
    private GmsRtViewAppManager appManager;

    // user attributes
    private Hashtable<String, UserEntry> users;

    // user state
    private boolean loggedIn = false;
    /**
     * Set by validateLogin; it is the key used to look up roles and substitutions for the session.
     */
    private String currentUser;
    /**
     * Stays null after login for a user with several roles until selectRole, setCurrentRole or
     * signOn picks one.
     */
    private String currentRole = null;

    // for debugging
    private boolean debugEnabled = false;

    /**
     * When the user field is null, signOn treats the password field as a combined string and
     * splits it into user and password.
     */
    private String signOnUser;
    private String signOnPassword;
    private String signOnRole;
    /**
     * Class name tried once by activate; if it loads, user lookups go to it instead of the XML
     * file.
     */
    static String customManagerClassName = "MyUserManager";
    private GmsCustomUserManager customManager = null;
    /**
     * Set before the load attempt, so later activate calls do not retry, even after a failure.
     */
    private boolean customManagerLoadAttempted = false;

    /**
     * Line ending for written XML; the static block replaces it with the platform's line.separator
     * property when that is set.
     */
    private static String lineSeparator = "\n";
    private String serverUrl;

    static {
	String os = System.getProperty("line.separator");
	if (os != null) lineSeparator = os;
    }

    /** Constructor.
     *
     * @param fileName File containing user definitions
     */
    public
    GmsUserManager(String fileName, GmsRtViewUIInt uiInterface, GmsRtViewAppManager appManager) {
	// Only stores references; nothing is loaded until activate.
	this.fileName = fileName;
	this.uiInterface = uiInterface;
	this.appManager = appManager;
    }

    /**
     * validateLoginWithServer returns -2 while this is unset.
     */
    void setServerUrl(String serverUrl) {
	this.serverUrl = serverUrl;
    }

    /** Post constructor intialization of class.
     *
     * @return true if successful, 
     */
    public
    boolean activate() {
	// Each activation starts a fresh table, so users loaded by an earlier call are dropped.
	users = new Hashtable<String, UserEntry>();
	if (customManager == null && !customManagerLoadAttempted) {
	    try {
		customManagerLoadAttempted = true;
		// A missing class is the normal case and falls through to the file path below; any other
		// exception ends activation with false.
		customManager = (GmsCustomUserManager) GMS.newObjectByClassName(customManagerClassName);
	    }
	    catch (ClassNotFoundException exc) {
		// Ignore.
	    }
	    catch (Exception exc) {
		// The exception is matched by class name rather than caught by type.
		if (exc.getClass().getName().equals("java.security.AccessControlException")) {
		    System.out.println("ERROR: Unable to load " + customManagerClassName + ". "
			+ "Pack it into one of your applet jars and restart the browser.");
		    return false;
		}

		System.out.println("Unable to load " + customManagerClassName + ": " + exc);
		return false;
	    }
	}

	if (customManager != null) {
	    // Gives the custom manager a back-reference before its own activate runs.
	    customManager.userManager = this;
	    if (!customManager.activate()) return false;
	    // Automatic sign-on is tried before any dialog is shown.
	    if (signOn()) return true;
	    if (uiInterface != null) {
		uiInterface.invokeLoginDialog(this);
		// The dialog is expected to call validateLogin, so the value returned reflects the login
		// attempts made while it was open.
		return loggedIn;
	    }
	    return false;
	}

	// Tries the name as given first, then the same name under the package's resource folder.
	userFileFound = loadUserFile(fileName);
	if (!userFileFound) {
	    userFileFound = loadUserFile("com/sl/gmsjrtview/" + fileName);
	}
	if (!userFileFound) {
	    System.out.println("ERROR: Cannot find user definitions");
	    return false;
	}

	if (signOn()) return true;
	if (uiInterface != null) {
	    uiInterface.invokeLoginDialog(this);
	    return loggedIn;
	}
	return false;
    }

    String getCurrentRole() {
	return currentRole;
    }

    Vector[] getCurrentSubstitutions() {
	return getSubstitutions(currentUser);
    }

    /** Get any substitutions defined for a user.
     *
     * @param user User to fetch substitutions for
     * @return Vector[] containing substitution definitions, [0] = name, [1] = value
     */
    public
    Vector[] getSubstitutions(String user) {
	// Holds the source definitions, [0] names and [1] values, aligned by index; the variable is
	// later reused for the result.
	Vector subs[];

	if (customManager != null) {
	    subs = customManager.getSubstitutions(user);
	}
	else {
	    UserEntry ue;
	    ue = findUser(user);
	    if (ue == null) subs = null;
	    else subs = ue.getSubstitutionVectors();
	}

	// The result always starts with $rtvuser mapped to the user argument, so it is never null,
	// even for an unknown user. Example: user "ann" with one sub "site"="east" gives names
	// [$rtvuser, site] and values [ann, east].
	Vector nameVec = new Vector();
	nameVec.addElement("$rtvuser");
	Vector valueVec = new Vector();
	valueVec.addElement(user);

	// Only subs[0] is checked; subs[1] is read at the same indexes.
	if (subs != null && subs[0] != null) {
	    for (int ii = 0; ii < subs[0].size(); ++ii) {
		nameVec.addElement(subs[0].elementAt(ii));
		valueVec.addElement(subs[1].elementAt(ii));
	    }
	}

	subs = new Vector[2];
	subs[0] = nameVec;
	subs[1] = valueVec;

	return subs;
    }

    /* get the current user */
    String getCurrentUser() {
	return currentUser;
    }

    /**
     * Without a custom manager, an unknown or null user gives null.
     */
    String getPassword(String user) {
	if (customManager != null) return customManager.getPassword(user);

	UserEntry ue = findUser(user);
	if (ue == null) return null;
	return ue.password;
    }

    private
    UserEntry findUser(String user) {
	// Hashtable rejects null keys, so the null check keeps get from throwing.
	return user != null ? (UserEntry) users.get(user) : null;
    }

    /** Validate username and password.
     *
     * @param username Login user
     * @param password Login password
     * @return true if username and password exist and match
     */
    public
    boolean validateLogin(String username, String password) {
	if (customManager != null) {
	    loggedIn = customManager.validateLogin(username, password);
	    if (loggedIn) {
		// Returns false when no roles are found for the user.
		Vector roleNames = getRoleNamesForUser(username);
		if (roleNames == null || roleNames.isEmpty()) return false;
		// A single-role user gets that role at once; with several roles the choice is left to the
		// caller.
		if (!customManager.userHasMultipleRoles(username)) {
		    this.currentRole = (String) roleNames.elementAt(0);
		}
	    }
	    // Recorded whether or not validation succeeded.
	    currentUser = username;
	    return loggedIn;
	}

	// On the file path, an unknown user clears the session fields, while a wrong password or
	// missing role returns false and leaves them as they were.
	UserEntry ue = findUser(username);
	if (ue == null) {
	    currentRole = null;
	    currentUser = null;
	    return false;
	}
	// A user without roles can never log in, even with a correct password.
	if (ue.getRoleCount() < 1) return false;
	if (!ue.password.equals(password)) return false;
	loggedIn = true;
	currentUser = username;
	// Exactly one role makes it current; with two or more, currentRole is left unchanged for a
	// later choice.
	if (ue.getRoleCount() < 2) {
	    currentRole = (String) ue.roles.elementAt(0);
	}
	return true;
    }

    /** Validate username and password of client logging in.
     *
     * @param user Login user
     * @param password Login password
     * @param applicationVersion Optional application version
     * @return true if username and password exist and match
     */
    public
    boolean validateUserCredentials(String user, String password, String applicationVersion) {
	// Checks credentials without touching loggedIn, currentUser or currentRole, so a client check
	// leaves this manager's own session alone.
	if (customManager != null) {
	    if (!customManager.validateClientCredentials(user, password)) return false;
	}
	else {
	    // Check local file.
	    UserEntry ue = findUser(user);
	    if (ue == null) return false;
	    if (!ue.password.equals(password)) return false;
	}

	// Application version, if given, must match one of the role names.
	if (applicationVersion == null || applicationVersion.length() == 0)
	    return true;

	// Example: an applicationVersion of "ops" succeeds only if the user's role list contains
	// "ops"; a null or empty version skips this check.
	Vector roleNames = getRoleNamesForUser(user);
	if (roleNames == null) return false;
	Enumeration eli = roleNames.elements();
	while (eli.hasMoreElements()) {
	    Object roleName = eli.nextElement();
	    if (applicationVersion.equals(roleName)) return true;
	}
	return false;
    }

    /**
     * Otherwise returns whatever the server check yields, which may also append messages to
     * logBuffer.
     */
    int validateLoginWithServer(String username, String password, Vector<String> logBuffer) {
	if (serverUrl == null) return -2;
	return GmsRtViewXmlSource.validateLoginOnServer(serverUrl, username, password, logBuffer);
    }

    /** Notify user manager that a client has logged in.
     *
     * @param user Login user
     * @param password Login password
     * @param role Role chosen by client
     */
    public
    void clientLogin(String user, String password, String role) {
	// Delegates with no requested role.
	clientLogin(user, password, role, null);
    }

    /** Notify user manager that a client has logged in.
     *
     * @param user Login user
     * @param password Login password
     * @param role Role chosen by client
     * @param requestedRole Optional role requested by client
     */
    public
    void clientLogin(String user, String password, String role, String requestedRole) {
	// Without a custom manager, login and logout notices have no effect.
	if (customManager != null) {
	    customManager.clientLogin(user, password, role, requestedRole);
	}
    }

    /** Notify user manager that a client has logged out.
     *
     * @param user Login user
     * @param password Login password
     * @param role Role chosen by client
     */
    public
    void clientLogout(String user, String password, String role) {
	if (customManager != null) {
	    customManager.clientLogout(user, password, role);
	}
    }

    /** Invalidate login.  Subsequent calls to validateLogin are necessary. */
    void invalidateLogin() {
	// Unlike clearLoginState, this also tells the custom manager to drop its login.
	if (customManager != null) customManager.invalidateLogin();
	loggedIn = false;
	currentRole = null;
	currentUser = null;
    }

    /**
     * Resets only the local session fields; the custom manager is not notified.
     */
    void clearLoginState() {
	loggedIn = false;
	currentRole = null;
	currentUser = null;
    }

    /** Check whether a user has more than one role
     *
     * @param user Name of desired user
     * @return true if user has more than one defined role
     */
    public
    boolean userHasMultipleRoles(String user) {
	// In the local case, true only for a known user with at least two roles.
	if (customManager != null) return customManager.userHasMultipleRoles(user);

	if (user == null) return false;
	UserEntry ue = findUser(user);
	if (ue == null) return false;
	return ue.getRoleCount() > 1;
    }

    /** Get array of role names defined for user
     *
     * @param user Name of desired user
     * @return Vector containing role names
     */
    public
    Vector getRoleNamesForUser(String user) {
	// Returns the entry's own roles Vector, so changes made by the caller alter the stored user.
	if (customManager != null) return customManager.getRoleNamesForUser(user);

	UserEntry ue = findUser(user);
	if (ue == null) return null;
	return ue.roles;
    }

    /** Set current user role
     *
     * @param role Role to make current
     */
    void setCurrentRole(String role) {
	if (debugEnabled) System.out.println("set current user role to " + role);
	currentRole = role;
    }

    /**
     * Accepts a role only if it is in the current user's list, and also informs the role manager
     * when one is given. Example: with roles [admin, viewer], "viewer" sets currentRole and
     * returns true; "guest" returns false and leaves it unchanged.
     */
    boolean selectRole(String role, GmsRoleManager roleManager) {
	if (role == null) return false;

	Vector roleNames = getRoleNamesForUser(currentUser);
	if (roleNames == null) return false;
	Enumeration eli = roleNames.elements();
	while (eli.hasMoreElements()) {
	    String name = (String) eli.nextElement();
	    if (role.equals(name)) {
		currentRole = role;
		if (roleManager != null) roleManager.selectRole(role);
		return true;
	    }
	}
	return false;
    }

    void setSignOnInfo(String user, String password, String role) {
	signOnUser = user;
	signOnPassword = password;
	signOnRole = role;
    }

    boolean signOn() {
	// With neither field set, returns false so activate moves on to the dialog.
	if (signOnUser == null) {
	    if (signOnPassword == null) return false;
	    // Element 0 becomes the user and element 1 the password.
	    String userPassword[] = GmsTextUtil.unscrambleSignOnString(signOnPassword, null);
	    signOnUser = userPassword[0];
	    signOnPassword = userPassword[1];
	}

	// validateLogin sets loggedIn and currentUser, and currentRole for single-role users.
	if (!validateLogin(signOnUser, signOnPassword)) return false;

	Vector roleNames = getRoleNamesForUser(signOnUser);
	// Zero or one role needs no choice here.
	if (roleNames == null || roleNames.size() < 2) return true;

	// A requested role is used only if the user has it; otherwise the first listed role is taken,
	// so a multi-role sign-on always ends with a current role.
	if (signOnRole != null && roleNames.contains(signOnRole)) {
	    setCurrentRole(signOnRole);
	}
	else {
	    setCurrentRole((String) roleNames.firstElement());
	}
	return true;
    }

    /**
     * Written by activate only on the file path.
     */
    private boolean userFileFound;
    private boolean loadUserFile(String fileName) {
	// Each call builds a new handler and parser, so the fallback path starts with fresh state.
	UserXmlHandler dh = new UserXmlHandler(fileName);
	dh.setDebugLevel(0);
	boolean ok = dh.parseFile();
	return ok;
    }

    /**
     * SAX 1 callbacks: text that arrives right after a name, password or role start tag goes to
     * the UserEntry being built, which is registered at the closing user tag.
     */
    private
    class UserXmlHandler implements DocumentHandler {
	//see constructor below for init
	String fileName;
	/**
	 * Created in the no-arg constructor and bound to this handler as its document handler.
	 */
	GmsXMLParser parser;
	String version;
	double fileVersion;
	/**
	 * Newest file version understood; newer files still load but log a warning.
	 */
	String maxVersionText;
	double maxVersion;

	/**
	 * Entry under construction between the user start and end tags.
	 */
	UserEntry currentUser;
	/**
	 * Each flag is set by a start tag and cleared by the first text chunk, so only the first chunk
	 * of that element's text is kept.
	 */
	boolean inName;
	boolean inPassword;
	boolean inRole;

	private int debugLevel;	    // 0=no debugging, 1=general, 2=parser

	/**
	 * Counted across a parse; past maxErrors, messages are suppressed.
	 */
	int errorCount;
	int maxErrors;
	int elementCount;
	int maxWarnings;
	/**
	 * Set false only when closing the reader fails; element errors are logged but leave it true.
	 */
	boolean parseOk;

	public
	UserXmlHandler() {
	    version = null;
	    fileVersion = 0.0;
	    maxVersionText = "3.1";
	    maxVersion = 3.1;

	    inName = false;
	    inPassword = false;
	    inRole = false;

	    debugLevel = 0;

	    errorCount = 0;
	    maxErrors = 40;
	    elementCount = 0;
	    maxWarnings = 40;

	    parseOk = true;
	    parser = new GmsXMLParser();
	    parser.setDocumentHandler(this);
	}

	private
	UserXmlHandler(String inFileName) {
	    // Runs the no-arg constructor first so the parser exists before setFilename.
	    this();

	    // this is used to enable printing of current file location in msgs
	    fileName = inFileName;
	    parser.setFilename(fileName);
	}

	private
	void setDebugLevel(int debugLevel) {
	    this.debugLevel = debugLevel;

	    // Level 2 and up also turns on the parser's own debug output.
	    if (debugLevel > 1) {
		if (parser != null)
		    parser.setDebugFlag(true);
	    }
	}

	private
	boolean parseFile() {
	    // A missing file returns false so activate can try the next path.
	    try {
		openAndParse();
	    }
	    catch (FileNotFoundException e) {
		return false;
	    }
	    return parseOk;
	}

	private
	void openAndParse() throws FileNotFoundException {
	    BufferedReader bufferedReader = GMS.openBufferedReader(fileName);
	    if (bufferedReader == null) {
		throw new FileNotFoundException(fileName + " not found.");
	    }
	    // Counters are reset for each parse.
	    errorCount = 0;
	    elementCount = 0;
	    parser.parse(bufferedReader);
	    try {
		// A close failure is the one case that marks the parse as failed.
		bufferedReader.close();
	    }
	    catch (IOException e) {
		parseOk = false;
	    }
	    bufferedReader = null;
	}

	//#################################################################
	//# DocumentHandler method implementations
	//#################################################################
	@Override
	public
	void setDocumentLocator(Locator l) {
	}

	@Override
	public
	void startDocument() throws SAXException {
	}

	@Override
	public
	void endDocument() throws SAXException {
	}

	@Override
	public
	void startElement(String name, AttributeList list) throws SAXException {
	    //avoid throwing back exceptions from XML parser - unless debugging XML handler parser problems
	    if (debugLevel > 0) {
		System.out.println("... startElement(" + name + ", " + list.getLength() + ")");
		logAttributes(name, list);
	    }

	    try {
		// The wrapper keeps one bad element from ending the parse; the error is logged and parsing
		// continues.
		handleElement(name, list);
	    }
	    catch (Exception e) {
		logError("got exception (2): " + e);
		e.printStackTrace();
	    }
	}

	private void handleElement(String name, AttributeList list) throws SAXException {
	    //validate tag names
	    if (name.equalsIgnoreCase("users")) {
		version = list.getValue("version");
		// readVersion logs range errors, while the raw attribute alone decides the quoting flag
		// below.
		fileVersion = readVersion(list);
		if (debugLevel > 0) {
		    System.out.println("Acme xml version = " + version);
		}

		// Backslash quoting is used only when no version attribute is present.
		parser.setBackslashQuoteFlag(version == null);

		return;
	    }

	    if (name.equalsIgnoreCase("user")) {
		// Calls the owner hook before each user; the new entry replaces any previous one.
		resetPendingUser(GmsUserManager.this);
		// Bound to the enclosing manager so setPassword can reach its app manager.
		currentUser = GmsUserManager.this.new UserEntry();
		return;
	    }

	    if (name.equalsIgnoreCase("sub")) {
		String tempName = list.getValue("name");
		String tempValue = list.getValue("value");
		// A sub tag outside a user element, or one missing either attribute, is skipped without a
		// message.
		if (tempName != null && tempValue != null && currentUser != null) {
		    currentUser.addSubstitution(tempName, tempValue);
		}
		return;
	    }

	    if (name.equalsIgnoreCase("name")) {
		inName = true;
		return;
	    }

	    if (name.equalsIgnoreCase("password")) {
		inPassword = true;
		return;
	    }

	    if (name.equalsIgnoreCase("role")) {
		inRole = true;
		return;
	    }

	    // Unknown tags are logged and otherwise ignored.
	    logError("unknown XML element: " + name);
	}

	@Override
	public
	void endElement(String name) throws SAXException {
	    if (debugLevel > 0) {
		System.out.println("... endElement(" + name + ")");
	    }

	    // Closing tags of known elements need no action, because handleText already cleared the
	    // text flags.
	    if (name.equalsIgnoreCase("users")) return;

	    if (name.equalsIgnoreCase("user")) {
		// Stores the entry keyed by its name, so a later user with the same name replaces the
		// earlier one.
		registerUser(GmsUserManager.this, currentUser);
		currentUser = null;
		return;
	    }

	    if (name.equalsIgnoreCase("sub")) {
		return;
	    }

	    if (name.equalsIgnoreCase("name")) {
		return;
	    }

	    if (name.equalsIgnoreCase("password")) {
		return;
	    }

	    if (name.equalsIgnoreCase("role")) {
		return;
	    }

	    //report unknown XML element names
	    logError("unknown XML element: " + name);
	}

	private
	double readVersion(AttributeList list) {
	    String versionAttr = list.getValue("version");
	    // A missing or empty version gives 0.0 without an error.
	    if (versionAttr == null || versionAttr.equals("")) return 0.0;
	    double fileVersion = 0.0;
	    try {
		// Example: "2.5" passes; "3.2" is above 3.1, so it logs a warning but is still returned;
		// "x" fails to parse, stays 0.0 and then also logs the >= 1.0 error.
		fileVersion = Double.valueOf(versionAttr).doubleValue();
	    }
	    catch (Exception e) {
		logError("version must be of form N.N");
	    }
	    if (fileVersion < 1.0) {
		logError("version must be >= 1.0");
		fileVersion = 0.0;
	    }
	    if (fileVersion > maxVersion) {
		logError("this file was created with a newer version of RTView and may not be compatible with your version."
		    + " XML version: " + fileVersion + " > " + maxVersion);
	    }

	    return fileVersion;
	}

	private
	void logAttributes(String name, AttributeList list) {
	    if (list == null) return;
	    for (int ii = 0; ii < list.getLength(); ++ii) {
		String attrName = list.getName(ii);
		String attrValue = list.getValue(ii);
		System.out.println("... ... " + attrName + " = " + attrValue);
	    }
	}

	@Override
	public
	void characters(char[] ch, int start, int length) throws SAXException {
	    // SAX may split text across several calls; with the flags above, only the first piece is
	    // used.
	    String textValue = new String(ch, start, length);
	    handleText(textValue);
	}

	void handleText(String textValue) {
	    // Flags are checked in this order, and each call uses up at most one of them.
	    if (inName) {
		currentUser.setName(textValue);
		inName = false;
		return;
	    }
	    if (inPassword) {
		currentUser.setPassword(textValue);
		inPassword = false;
		return;
	    }
	    if (inRole) {
		currentUser.addRole(textValue);
		inRole = false;
		return;
	    }
	}

	@Override
	public
	void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public
	void processingInstruction(String target, String data) throws SAXException {
	    System.out.println("... pi = <" + target + "> <" + data + ">");
	}

	protected
	void logError(String msg) {
	    // Messages show the file's base name and the parser's current line.
	    String editFileName = baseName(fileName);
	    errorCount++;
	    // Example with maxErrors 40: errors 1 to 39 are printed, the 40th prints the limit notice
	    // to stderr, and later ones print nothing.
	    if (errorCount == maxErrors) {
		System.err.println("ERROR: " + editFileName + ", *** max error count reached ...");
		return;
	    }
	    if (errorCount > maxErrors) return;
	    System.out.println("ERROR: " + editFileName + ":" + parser.getLineNumber() + ", " + msg);
	}

	String baseName(String inName) {
	    int lastSlash = -1;
	    // Takes whichever separator, / or \, comes last; with neither, lastSlash is -1 and the
	    // whole name is returned. Example: "cfg\sub/users.xml" gives "users.xml".
	    lastSlash = inName.lastIndexOf("/") > inName.lastIndexOf("\\") ? inName.lastIndexOf("/") : inName.lastIndexOf("\\");
	    String baseName = inName.substring(lastSlash + 1);
	    return baseName;
	}
    }

    /**
     * An inner class, so setPassword can reach the enclosing manager's app manager.
     */
    class UserEntry {
	public String name;
	public String password;
	/**
	 * Kept in step with roles by addRole; callers read this count rather than roles.size().
	 */
	public int roleCount;
	/**
	 * These vectors are created on the first substitution and stay null until then.
	 */
	public Vector subNames;
	public Vector subValues;

	public Vector roles;

	public
	UserEntry() {
	    roles = new Vector();
	    roleCount = 0;
	}

	void setName(String name) {
	    this.name = name;
	}

	void setPassword(String scrambledPassword) {
	    // Stores the file text after passing it through the app manager's tpy9rced; writeUser
	    // applies tpy9rcne on output.
	    password = GmsUserManager.getAppManager(GmsUserManager.this).tpy9rced(scrambledPassword);
	}

	void addRole(String role) {
	    roles.addElement(role);
	    ++roleCount;
	}

	int getRoleCount() {
	    return roleCount;
	}

	void addSubstitution(String name, String value) {
	    if (subNames == null) {
		subNames = new Vector();
		subValues = new Vector();
	    }
	    subNames.addElement(name);
	    subValues.addElement(value);
	}

	Vector[] getSubstitutionVectors() {
	    if (subNames == null) return null;
	    // Returns the stored vectors themselves, not copies.
	    return new Vector[] { subNames, subValues };
	}
    }

    /**
     * Static accessor used by UserEntry to reach the private field.
     */
    static GmsRtViewAppManager getAppManager(GmsUserManager owner) {
	return owner.appManager;
    }

    /**
     * The dataset hooks are empty because writeHeader and writeFooter emit the users wrapper
     * themselves.
     */
    private
    class UserXmlWriter extends GmsXMLOut {
	@Override
	public void writeDatasetHeader() {
	    // Header is written by writeHeader
	}
	@Override
	public void writeDatasetTrailer() {
	    // Trailer is written by writeFooter
	}
    }

    /**
     * These static bridges let the handler reach the manager's private methods.
     */
    static void resetPendingUser(GmsUserManager owner) {
	owner.resetPendingUser();
    }

    private void resetPendingUser() {
    }

    static void registerUser(GmsUserManager owner, UserEntry pendingUser) {
	owner.addUser(pendingUser);
    }

    /**
     * A user with no roles is still stored; the message only reports it, and validateLogin rejects
     * such a user later.
     */
    private void addUser(UserEntry pendingUser) {
	users.put(pendingUser.name, pendingUser);
	if (debugEnabled) {
	    System.out.println("xml parser user name =" + pendingUser.name + " pwd= ****");
	    for (int i = 0; i < pendingUser.getRoleCount(); i++) {
		System.out.println("role =" + (String) pendingUser.roles.elementAt(i));
	    }
	}
	if (pendingUser.getRoleCount() < 1) {
	    System.out.println("ERROR: Invalid user definition for <" + pendingUser.name + ">. No roles are defined.");
	}
    }

    void saveUsers() {
	System.out.println("... saving user information to: " + fileName);

	// Writes to the same path it loaded from.
	File file = new File(fileName);
	if (file.exists() && !file.canWrite()) {
	    System.out.println("ERROR: Cannot write to file: " + fileName);
	    return;
	}

	// The old file is moved to its backup first, because opening it for writing empties it.
	if (file.exists()) backupExistingFile();	// before the file is opened, which empties it
	UserXmlWriter userXMLFile = new UserXmlWriter();
	// If the file cannot be opened, nothing is written, though the original may already have been
	// renamed to its backup.
	if (!userXMLFile.openXMLFile(fileName)) return;

	writeUsers(userXMLFile);
	userXMLFile.closeXMLFile();
    }

    // returns true if successful
    private
    boolean backupExistingFile() {
	String origFileName, origFileNameWithExt;
	String backupFileName, backupFileNameWithExt;
	File file, backupFile;
 
	origFileName = fileName;	
	// Without a directory part, the backup is named backup_ plus the name, beside the original.
	backupFileName = "backup_" + fileName;	
	file = new File(origFileName);
	origFileNameWithExt = file.getName();
	// Example: "conf/users.xml" has the name "users.xml", so the backup becomes
	// "conf/backup_users.xml".
	if (!origFileNameWithExt.equals(origFileName)) {		//if origFileName contains a path
	    backupFileNameWithExt = "backup_" + origFileNameWithExt;
	    backupFileName = fileName.substring(0, fileName.indexOf(origFileNameWithExt));   // create full pathname
	    backupFileName = backupFileName + backupFileNameWithExt;
	}
	
	try {
	    backupFile = new File(backupFileName);
	} 
	catch (Exception ex) {
	    System.out.println("ERROR: Cannot create backup file: " + backupFileName);
	    return false;
	}

	if (backupFile.exists() && !backupFile.canWrite()) {
	    System.out.println("ERROR: Cannot write backup file: " + backupFileName);
	    return false;
	}

	// if backup file is already there, it is deleted prior to rename
	if (backupFile.exists()) {
	    // Any old backup is deleted first, because renameTo can fail when the target exists.
	    if (!backupFile.delete()) {
		System.out.println("ERROR: Cannot delete backup file: " + backupFileName);
		return false;
	    }
	}

	// The rename moves the original aside, leaving the path free for the new file.
	boolean ret = file.renameTo(backupFile);
	if (!ret) {
	    System.out.println("ERROR: Cannot rename backup file: " + backupFileName);
	    return false;
	}

	return true;
    }

    void writeUsers(UserXmlWriter userXMLFile) {
	writeHeader(userXMLFile);

	StringBuffer sb = new StringBuffer();
	// When the table is null, only the header is written.
	if (users == null) return;

	// Users come out in Hashtable enumeration order, which may differ from the order they were
	// loaded.
	Enumeration eli = users.elements();
	while (eli.hasMoreElements()) {
	    UserEntry userEntry = (UserEntry) eli.nextElement();
	    if (userEntry == null) continue;
	    writeUser(userXMLFile, userEntry, sb);
	}

	writeFooter(userXMLFile);
    }

    void writeUser(UserXmlWriter userXMLFile, UserEntry userEntry, StringBuffer sb) {
	// A single buffer is reused, cleared before each user and then written in one call.
	sb.setLength(0);

	sb.append("\t<user>");
	sb.append(lineSeparator);

	sb.append("\t\t<name>");
	sb.append(GmsXMLUtil.escapeXMLChars(userEntry.name));
	sb.append("</name>");
	sb.append(lineSeparator);

	sb.append("\t\t<password>");
	// The password is written through the app manager's tpy9rcne.
	sb.append(appManager.tpy9rcne(userEntry.password));
	sb.append("</password>");
	sb.append(lineSeparator);

	Vector subs[] = userEntry.getSubstitutionVectors();
	if (subs != null) {
	    // Names and values are escaped as attribute text, and each sub becomes one self-closing
	    // element.
	    for (int ii = 0; ii < subs[0].size(); ++ii) {
		sb.append("\t\t<sub name=\"");
		sb.append(GmsXMLUtil.escapeXMLChars((String) subs[0].elementAt(ii)));
		sb.append("\" value=\"");
		sb.append(GmsXMLUtil.escapeXMLChars((String) subs[1].elementAt(ii)));
		sb.append("\" />");
		sb.append(lineSeparator);
	    }
	}

	int roleCount = userEntry.getRoleCount();
	Vector roles = userEntry.roles;
	// The loop runs to roleCount rather than roles.size().
	for (int ii = 0; ii < roleCount; ++ii) {
	    sb.append("\t\t<role>");
	    sb.append(GmsXMLUtil.escapeXMLChars((String) roles.elementAt(ii)));
	    sb.append("</role>");
	    sb.append(lineSeparator);
	}

	sb.append("\t</user>");
	sb.append(lineSeparator);

	userXMLFile.writeData(sb);
    }

    void writeHeader(GmsXMLOut userXMLFile) {
	// The opening users tag has no version attribute, so reading this file back turns on backslash
	// quoting in the parser.
	String header = "<?xml version=\"1.0\"?>";
	String sl = "<users xmlns=\"www.acme.example\" >";
	userXMLFile.writeData(header);
	userXMLFile.writeData(lineSeparator);
	userXMLFile.writeData(sl);
	userXMLFile.writeData(lineSeparator);
    }

    void writeFooter(GmsXMLOut userXMLFile) {
	userXMLFile.writeData("</users>");
    }

}
