/*
 * Serves a remote display client: each get or put call arrives as a message name, a data object
 * and a client id, and is routed to login handling, file and image delivery, display rendering or
 * user-action processing. A display request checks roles, builds a substitution string, obtains a
 * panel through loadPanel, applies client local variables and scroll positions, then renders an
 * image map, HTML table, PDF or a PNG/JPEG image with an optional logo strip, releasing the panel
 * in a finally block. Substitution strings of the form name:value are parsed, merged, quoted and
 * rebuilt by a set of helpers shared by the display and action paths. Login state is kept in
 * loginInfos keyed by session tag, and a five-second timer asks the app manager to clean up
 * panels. Package-level getters and setters expose display limits, image quality and tables of
 * displays and sessions as JMX open data.
 */
package com.sl.gmsjrtvhistorian;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sl.gmsjcs.GmsServerDs;
import com.sl.gmsjmodels.obj_c1treesuper;
import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsFillPatternManager;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTextUtil;
import com.sl.gmsjrt.GmsTimer;
import com.sl.gmsjrt.GmsTimerEvent;
import com.sl.gmsjrt.GmsTimerListener;
import com.sl.gmsjrtview.FontExtender;
import com.sl.gmsjrtview.FontInfo;
import com.sl.gmsjrtview.GmsNullPanel;
import com.sl.gmsjrtview.GmsRoleManager;
import com.sl.gmsjrtview.GmsRtObject;
import com.sl.gmsjrtview.GmsRtViewDrillDownTarget;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjrtview.GmsRtViewGlobalsManager;
import com.sl.gmsjrtview.GmsRtViewLocalDataObject;
import com.sl.gmsjrtview.GmsRtViewLocalDs;
import com.sl.gmsjrtview.GmsRtViewPanel;
import com.sl.gmsjrtview.GmsUserManager;
import com.sl.gmsjrtview.KendoUtils;
import com.sl.gmsjrtvhistorian.GmsDisplayServerAppMgr.SessionGlobMgr;
import com.sl.gmsjxml.GmsXMLParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class GmsRtViewDisplayServerDs extends GmsServerDs implements GmsTimerListener, FontExtender.FontChangeListener {

    /**
     * Format applied to every display image; when null, convertToClientImage picks PNG or JPEG per
     * display on first render and remembers the choice in imageFormats.
     */
    public static String imageFormat = null;
    /**
     * setDisplayTimeout ignores values that are not positive, so through that path it stays at
     * least 1.
     */
    public static int displayTimeout = 60;
    /**
     * When the open panel count reaches this limit, loadPanel asks the app manager to clean up
     * panels before it opens another one.
     */
    public static int maxDisplays = 80;
    public static boolean ddElementOnly = false;
    /**
     * Copied into GmsFillPatternManager by the constructor, so it must be set before this class is
     * constructed to take effect.
     */
    public static boolean gradientCacheEnabled = false;
    /**
     * Longest substitution string addSubsForTrace prints in full; zero or less turns truncation
     * off.
     */
    public static int subsTraceLim = 1000;

    GmsRtViewHistorianBody historianBody;
    private GmsTimer cleanupTimer;
    private String sessionTag = null;
    String rtvHome;  //home dir for rtv files.
    /**
     * Guards the first load of both logo images so concurrent renders load them only once.
     */
    private Object logoLock = new Object();
    /**
     * Height in pixels of the logo strip added below display images. loadLogo sets it to 0 when
     * either logo image can't be loaded, which turns the strip off for every later request and for
     * get_logo_image.
     */
    static int logoHeight = 40;
    boolean initFlag = false;

    private Image rightLogoImage;
    private Image leftLogoImage;
    private int leftLogoWidth = 0;
    private int rightLogoWidth = 0;

    private GmsRtViewDisplayConverter converter;
    GmsUserManager userManager;
    GmsRoleManager roleManager;
    private GmsRtViewDisplayServerJmxAgent jmxAgent;
    GmsDisplayServerAppMgr appMgr;
    /**
     * Connection string per client id, stored by the set_connstr put and copied by setLocalVars
     * into the rtvDisplayServerConnectionString local var of each panel rendered for that client.
     */
    private HashMap<Integer, String> connStrings = new HashMap<>();
    
    //session id -> LoginInfo
    private Hashtable<String, LoginInfo> loginInfos = new Hashtable<>();

    /**
     * Files other than .rts and .css style sheets that get_file is allowed to return; filled
     * through addPermittedFile, which skips duplicates.
     */
    private static Vector<String> permittedFiles = new Vector<>();

    static boolean shutdownFlag = false;

    /**
     * Set only by addPermittedFile("LOCAL_ONLY"); while true, localFileCheck refuses URLs,
     * parent-directory paths, absolute paths and directories.
     */
    private static boolean localOnly = false;

    /**
     * Returned as is by get_server_prop for css_filenames.
     */
    static ArrayList<String> cssFilenames = new ArrayList<>();

    /**
     * Registers itself as historianBody.displayServerDs, resolves the rtv home directory, starts
     * the cleanup timer, creates the display converter and JMX agent, then loads the user and role
     * managers and subscribes to font changes.
     */
    public GmsRtViewDisplayServerDs(GmsRtViewHistorianBody historianBody) {
        this.historianBody = historianBody;
        this.appMgr = (GmsDisplayServerAppMgr) historianBody.appManager;
        historianBody.displayServerDs = this;
        setRtvHome();

        // Fires every 5 seconds (1000 * 5 ms) and calls gmsTimerFired, which triggers a non-forced
        // panel cleanup.
        cleanupTimer = new GmsTimer(1000 * 5, this);
        cleanupTimer.setName("GmsTimer-DisplayServerCleanup");
        cleanupTimer.startTimer();
        GmsFillPatternManager.gradientCacheEnabled = gradientCacheEnabled;
        converter = new GmsRtViewDisplayConverter(this);

        jmxAgent = new GmsRtViewDisplayServerJmxAgent(this);
        GmsAppObject.keepModTimeFlag = true;

        initUserMgr();
        // Font changes reach fontsChanged, which pushes clearExtFonts to all clients.
        appMgr.fontExtender.addChangeListener(this);
    }

    /**
     * Picks the rtv home directory in order: the RTV_HOME system property, then user.home, then
     * the current directory "."; a SecurityException from either lookup counts as unset.
     */
    protected void setRtvHome() {
        try {
            rtvHome = System.getProperty("RTV_HOME"); //primary
        } catch (SecurityException e) {
            rtvHome = null;
        }
        if (rtvHome == null) {
            try {
                rtvHome = System.getProperty("user.home"); //fallback
            } catch (SecurityException e) {
                rtvHome = null;
            }
        }
        if (rtvHome == null) {
            rtvHome = ".";
        }
    }

    /**
     * Unregisters the JMX agent before shutting the server down.
     */
    void shutdown() {
        jmxAgent.unregister();
        server.shutdown();
    }

    @Override
    public void put(String msg, Object data, int cid) {
        if (msg.equals("close_panel")) {
            String panelId = data.toString();
            GmsDisplayServerRtvPanel panel = appMgr.findPanelByID(panelId, false);
            if (panel == null) {
                return;
            }
            // A fixedResize panel is not closed by the client; its lock is released and the panel
            // stays open.
            if (panel.fixedResize) {
                panel.unlock();
                return;
            }
            appMgr.closePanel(panel);
            return;
        }
        if (msg.equals("set_connstr")) {
            String connstr = (String) data;
            connStrings.put(cid, connstr);
            return;
        }
        if (msg.equals("login_notify")) {
            // Data is [user, role, session tag] plus an optional fourth element with the user's
            // substitutions. When that element is non-empty, clientLogin receives it directly and
            // the plain clientLogin call below is skipped, so the user manager is told of the
            // login exactly once.
            String[] ss = (String[]) data;
            String user = ss[0];
            String role = ss[1];
            String sessionTag = ss[2];
            boolean sendSubs = false;
            if (ss.length > 3 && ss[3] != null && ss[3].length() > 0) {
                //user subs were sent with the login
                sendSubs = true;
                String usersubs = ss[3];
                userManager.clientLogin(user, role, sessionTag, usersubs);
            }
            LoginInfo loginInfo = getLoginInfo(sessionTag, user, role);
            loginInfo.clientId = cid;  //for reaping after disconnect
            if (!sendSubs) {
                userManager.clientLogin(loginInfo.userName, loginInfo.roleName, loginInfo.sessionId);
            }
            return;
        }
        if (msg.equals("logout_notify")) {
            String[] ss = (String[]) data;
            String user = ss[0];
            String role = ss[1];
            String sessionTag = ss[2];
            // clientLogout runs only when the session was still in loginInfos, so a repeated
            // logout for the same tag, or one after clientRemoved reaped it, does not log out
            // twice.
            if (loginInfos.remove(sessionTag) != null) {
                userManager.clientLogout(user, role, sessionTag);
            }
            SessionGlobMgr gmgr = getGlobalsMgrForSession(sessionTag, false);
            if (gmgr != null) {
                // Clearing sessionLabel makes addLoginSubs rebuild the login substitutions the
                // next time this session tag is used.
                gmgr.sessionLabel = null;
            }
            return;
        }
        if (msg.equals("purge")) {
            // Closes and preloads displays without pushing clearReplyCache to clients, unlike the
            // JMX clearDisplayCache.
            clearDisplayCache(false);
            return;
        }
        System.err.println(new StringBuilder().append("unrecognized PUT method: ").append(msg).toString());
    }

    @Override
    public Serializable get(String msg, Object data, int cid) {
        if (msg.equals("get_panel_info")) {
            return getPanelInfo(data);
        }
        if (msg.equals("get_tab_info")) {
            return getTabInfo(data);
        }
        if (msg.equals("get_logo_height")) {
            return new Integer(logoHeight);
        }
        if (msg.equals("get_resize_mode")) {
            return appMgr.getResizeMode();
        }
        if (msg.equals("get_logo_image")) {
            // Data is the requested width as a decimal string. The logo is painted into a width by
            // logoHeight RGB image and returned as PNG bytes, or a message starting with "!" when
            // logos are off or fail to load.
            int width = Integer.valueOf((String) data);
            if (logoHeight < 0 || !loadLogo(historianBody.mainFrame)) {
                return "!can't load logo";
            }
            BufferedImage img = new BufferedImage(width, logoHeight, BufferedImage.TYPE_INT_RGB);
            paintLogo(img);
            return genImgArray(img, "png");
        }
        if (msg.equals("do_login")) {
            GmsDispSrvLoginReply lr = new GmsDispSrvLoginReply();
            // Data is [user, password, password type, label]. Type __auth skips password
            // validation and only requires the user to have roles; scram1 unscrambles the password
            // with the label as seed; scram2 carries name and password scrambled together; any
            // other type validates the password as sent.
            String[] logRec = (String[]) data;
            String user = logRec[0];
            String pw = logRec[1];
            String pwtype = logRec[2];
            String label = logRec[3];
            boolean doValidate = true;
            if ("__auth".equals(pwtype)) {
                doValidate = false;  //already authenticated, just check the user name
                lr.valid = userManager.getRoleNamesForUser(user) != null;
            } else if ("scram1".equals(pwtype)) {
                pw = unscram(pw, label);
            } else if ("scram2".equals(pwtype)) {
                //user name and password are scrambled together, name first
                String[] blk = GmsTextUtil.unscrambleSignOnString(pw, null);
                user = blk[0];
                pw = blk[1];
            }
            if (doValidate) {
                lr.valid = userManager.validateLogin(user, pw);
            }
            if (!lr.valid) {
                return lr;
            }
            // Roles are filled only for a valid login; a user with an empty role list gets a valid
            // reply with roles left unset.
            Vector roles = userManager.getRoleNamesForUser(user);
            if (roles != null && roles.size() > 0) {
                lr.roles = new String[roles.size()];
                roles.toArray(lr.roles);
            }
            return lr;
        }
        if (msg.startsWith("get_display_list")) {
            // The directory follows the first colon of the message, e.g.
            // get_display_list:/opt/displays, otherwise the working directory is listed. Returns
            // display names without the .rtv part, or null when the directory can't be listed or
            // nothing matches.
            String path = System.getProperty("user.dir");
            int ix = msg.indexOf(':');
            if (ix >= 0) {
                path = msg.substring(ix + 1);
            }
            File dir = new File(path);
            File[] files = dir.listFiles();
            if (files == null) {
                return null;
            }
            //data may be a string or null for no filtering
            String filterRole = null;
            String filterUser = null;
            if (data instanceof String) {
                // Data is a role, optionally followed by a tab and a user; blank parts become
                // null, and a null role or a missing roleManager means every display is listed.
                String[] bits = ((String) data).split("\t");
                filterRole = bits[0].trim();
                if (bits.length > 1) {
                    filterUser = bits[1].trim();
                }
                if (filterRole != null && filterRole.length() == 0) {
                    filterRole = null;
                }
                if (filterUser != null && filterUser.length() == 0) {
                    filterUser = null;
                }
            }
            Vector result = new Vector();
            String disp;
            int ix2;
            for (int ii = 0; ii < files.length; ii++) {
                disp = files[ii].getName();
                // The name is cut at its last .rtv, so a.rtv.bak is listed as a.
                if ((ix2 = disp.lastIndexOf(".rtv")) >= 0) {
                    if (filterRole == null || roleManager == null || roleManager.isAllowed(disp, filterRole, filterUser)) {
                        result.add(disp.substring(0, ix2));
                    }
                }
            }
            if (result.size() == 0) {
                return null;
            }
            return result;
        }
        if (msg.equals("stale_check")) {
            // args[0] is the panel id and args[2] the client's data modification time in
            // milliseconds. A parse failure, a missing or non-positive time, or an unknown panel
            // all report the display as stale, so the client asks for a full reply.
            String[] args = (String[]) data;
            String panelID = null;
            long clientDataModTimel = -1;
            boolean isStale;
            try {
                panelID = args[0];
                clientDataModTimel = Long.valueOf(args[2]);
            } catch (Exception e) {
            }
            if (panelID == null || clientDataModTimel <= 0) {
                return Boolean.TRUE;
            }
            GmsDisplayServerRtvPanel panel = appMgr.findPanelByID(panelID, true);
            if (panel == null) {
                return Boolean.TRUE;
            }
            // Released right after the lookup, as after each findPanelByID call in this class,
            // before asking whether the client's data is out of date.
            panel.unlock();
            isStale = panel.isDisplayStale(clientDataModTimel);
            return new Boolean(isStale);
        }
        if (msg.equals("validate_var")) {
            // Data is [panel id, object path, new value]. An unknown panel rejects the value,
            // while an object that can't be found accepts it (see validateVarValue).
            String[] ss = (String[]) data;
            String panelId = ss[0];
            String objName = ss[1];
            String newVal = ss[2];
            GmsDisplayServerRtvPanel panel = appMgr.findPanelByID(panelId, false);
            if (panel == null) {
                return Boolean.FALSE;
            }
            panel.unlock();
            SourceObjInfo soi = findSourceObject(panel, objName);
            boolean isOK = validateVarValue(soi, newVal);
            return new Boolean(isOK);
        }
        if (msg.equals("find_dd_row")) {
            // ss[0] is the source panel id, ss[1] the object path inside it and ss[4] the
            // drilldown panel id. Each lookup failure returns -1; otherwise the row index comes
            // from findBestMatchingDrilldownRow using the object's valueTable, drillDownColumnSubs
            // and valueColumnName, which defaults to Display.
            String[] ss = (String[]) data;
            String panelId = ss[0];
            String objName = ss[1];
            String ddPanelId = ss[4];
            GmsDisplayServerRtvPanel ddPanel = appMgr.findPanelByID(ddPanelId, false);
            if (ddPanel == null) {
                return new Integer(-1);
            }
            ddPanel.unlock();
            GmsDisplayServerRtvPanel panel = appMgr.findPanelByID(panelId, false);
            if (panel == null) {
                return new Integer(-1);
            }
            SourceObjInfo soi = findSourceObject(panel, objName);
            panel.unlock();
            if (soi == null) {
                return new Integer(-1);
            }
            GmsTabularData gtd = (GmsTabularData) soi.object.getGmsArrayVar("valueTable");
            if (gtd == null) {
                return new Integer(-1);
            }
            String ddSelectionSpec = soi.object.getGmsStringVar("drillDownColumnSubs");
            String valName = soi.object.getGmsStringVar("valueColumnName");
            if (valName == null || valName.length() == 0) {
                valName = "Display";
            }

            //find the row to expand, by the name in valName and the
            //substitutions in ddSelectionSpec
            int drillRow = obj_c1treesuper.findBestMatchingDrilldownRow(ddPanel, gtd, valName, ddSelectionSpec);
            return drillRow;
        }

        if (msg.startsWith("get_image") || msg.equals("get_html_table")) {
            try {
                // Any exception while rendering is printed and turned into a localized error
                // string chosen by request kind: table export, image map, or plain display.
                return processDisplayRequest(msg, (GmsDispSrvDisplayRequest) data, cid);
            } catch (Exception e) {
                System.err.println("... ERROR in " + msg + " :");
                e.printStackTrace();
                if (msg.equals("get_html_table")) {
                    return getres("msg_ErrorExport");
                }
                if (msg.endsWith("_map")) {
                    return getres("msg_ErrorMap");
                }
                return getres("msg_ErrorDisplay");
            }
        }
        if (msg.equals("process_client_subs")) {
            try {
                // Any exception while resolving the action is printed and the client gets null.
                return processSubsForClient((GmsDispSrvSubsRequest) data);
            } catch (Exception e) {
                System.err.println("... ERROR in " + msg + " :");
                e.printStackTrace();
                return null;
            }
        }
        if (msg.equals("get_img_file")) {
            // Backslashes are turned into slashes before any prefix or extension check.
            String imgName = (String) data;
            if (imgName.contains("\\")) {
                imgName = imgName.replace('\\', '/');
            }
            // _rtnavimg_ (10 characters) and _rtvgrad_ (9 characters) name generated gradient
            // images; the rest of the name is handed to the converter to build them.
            if (imgName.startsWith("_rtnavimg_")) {
                return converter.makeNavBgGradImage(imgName.substring(10));
            }
            if (imgName.startsWith("_rtvgrad_")) {
                return converter.makeGradImage(imgName.substring(9));
            }
            //separate out some types for which we will not create an Image yet.
            boolean rawFileRead = false;
            // Sound and font files are returned as raw bytes; everything else is loaded as an
            // Image and re-encoded by imageToBytes, or null when nothing loads.
            for (int ii = 0; ii < blockedExtensions.length; ii++) {
                if (imgName.endsWith(blockedExtensions[ii])) {
                    rawFileRead = true;
                    break;
                }
            }
            if (rawFileRead) {
                return getBinaryFile(imgName);
            }
            Image img = getImgByName(imgName);
            if (img != null) {
                return imageToBytes(img, imgName);
            }
            return null;
        }
        if (msg.equals("get_file")) {
            // Data is a file name, or [file name, user, role]; any other shape, including an array
            // of another length, returns null.
            String filename = null;
            String user = null;
            String role = null;
            if (data instanceof String) {
                filename = (String) data;
            } else if (data instanceof String[] && ((String[]) data).length == 3) {
                String[] fr = (String[]) data;
                filename = fr[0];
                user = fr[1];
                role = fr[2];
            }
            if (filename == null) {
                return null;
            }
            // _rtsconv_ (9 characters) asks for a converted navigation style sheet built by the
            // converter instead of a raw file.
            if (filename.startsWith("_rtsconv_")) {
                return converter.convertNavStyles(filename.substring(9));
            }
            boolean navFile = false;
            // NAV: marks a navigation file whose display entries are filtered by role below; the
            // prefix is removed before the permission check, so the permitted name is the bare
            // file name.
            if (filename.startsWith("NAV:")) {
                navFile = true;
                filename = filename.substring(4);
            }
            //only style sheets and permitted files may be read
            if (!filename.endsWith(".rts") && !filename.endsWith(".css")) {
                if (!permittedFiles.contains(filename)) {
                    traceMsg("get_file permission denied: " + filename);
                    // A refused file gets the string denied, distinct from the null returned when
                    // the file can't be opened.
                    return "denied";
                }
            }
            BufferedReader br = appMgr.openBufferedReader(filename);
            if (br == null) {
                traceMsg("get_file can't read " + filename);
                return null;
            }
            StringBuilder txt = new StringBuilder();
            String line;
            // readLine drops line terminators and none are added back, so the text is returned as
            // one line. A read error ends the loop and returns what was read so far.
            while (true) {
                try {
                    line = br.readLine();
                } catch (Exception e) {
                    break;
                }
                if (line == null) {
                    break;
                }
                // Entries are filtered only when a role came with the request and the file was
                // marked NAV:.
                if (role != null && navFile) {
                    line = checkNavFileLine(line, user, role);
                }
                txt.append(line);
            }
            try {
                br.close();
            } catch (IOException e) {
            }
            return txt.toString();
        }
        if (msg.equals("get_server_prop")) {
            if (!(data instanceof String)) {
                return null;
            }
            String prop = (String) data;
            // Only the css_filenames and extended_fonts properties are known; any other name or
            // non-string data returns null.
            if (prop.equals("css_filenames")) {
                return cssFilenames;
            }
            if (prop.equals("extended_fonts")) {
                return getExtFontMap();
            }
            return null;
        }
        System.err.println(new StringBuilder().append("unrecognized GET method: ").append(msg).toString());
        return null;
    }
    /**
     * Extensions get_img_file returns as raw file bytes instead of decoding them as images.
     */
    private final String[] blockedExtensions = {".mp3", ".wav", ".woff", ".woff2", ".ttf"};

    /**
     * Tries the name as given, then under com/sl/gmsjmodels/; a name refused by localFileCheck
     * returns null without any load attempt.
     */
    private Image getImgByName(String imgName) {
        //check for permission
        if (!localFileCheck(imgName)) {
            return null;
        }
        Image img = GMS.loadImage(imgName, getImgObserver());
        if (img != null) {
            return img;
        }
        return GMS.loadImage("com/sl/gmsjmodels/" + imgName, getImgObserver());
    }

    /**
     * Reads from the file system when the file is readable, otherwise from the system class
     * loader's resources, copying in 32 KB chunks. Any failure, including a resource that isn't
     * found, ends in the catch, prints a message and returns null.
     */
    private byte[] getBinaryFile(String fname) {
        if (!localFileCheck(fname)) {
            return null;
        }
        InputStream istr;
        try {
            File file = new File(fname);
            if (file.canRead()) {
                istr = new java.io.FileInputStream(file);
            } else {
                istr = ClassLoader.getSystemClassLoader().getResourceAsStream(fname);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream(64 * 1024);
            byte[] buffer = new byte[32 * 1024];
            int cc;
            while ((cc = istr.read(buffer)) >= 0) {
                if (cc > 0) {
                    bos.write(buffer, 0, cc);
                }
            }

            byte[] raw = bos.toByteArray();
            istr.close();
            return raw;
        } catch (Exception e) {
        }
        System.out.println("Can't read file " + fname);
        return null;
    }

    /**
     * Reports image size with the same name rules as get_img_file. _rtnavimg_ names give 100 by 1
     * without building the image; a name that can't be loaded gives null.
     */
    Dimension getImgDims(String imgName) {
        if (imgName.contains("\\")) {
            imgName = imgName.replace('\\', '/');
        }
        if (imgName.startsWith("_rtnavimg_")) {
            return new Dimension(100, 1);
        }

        Image img = getImgByName(imgName);
        if (img == null) {
            return null;
        }
        return new Dimension(img.getWidth(getImgObserver()), img.getHeight(getImgObserver()));
    }

    /**
     * Keeps a navigation file line unless it names a display the role may not open. Example: for
     * the line display="ops.rtv", the text after '=' is trimmed, the first token between double
     * quotes is ops.rtv, and if appMgr.isAllowed refuses it the line becomes display="__denied!".
     */
    private String checkNavFileLine(String line, String user, String role) {
        if (line == null) {
            return null;
        }
        try {
            int ix, ix2;
            //quick check first
            if ((ix = line.indexOf("display")) < 0) {
                return line;
            }
            // No '=' after the word display, or '=' as the last character, leaves the line
            // unchanged.
            if ((ix2 = line.indexOf('=', ix + 7)) < 0 || ix2 == line.length() - 1) {
                return line;
            }
            String nameStr = line.substring(ix2 + 1).trim();
            StringTokenizer st = new StringTokenizer(nameStr, "\"");
            if (!st.hasMoreTokens()) {
                return line;
            }
            String rtvFile = st.nextToken();
            if (appMgr.isAllowed(rtvFile, role, user)) {
                return line;
            }
            // Every occurrence of the quoted name in the line is replaced. Any exception while
            // checking returns the line unchanged.
            return line.replace("\"" + rtvFile + '"', "\"__denied!\"");
        } catch (Throwable e) {
            return line;
        }
    }

    @Override
    public void clientAdded(int clientId) {
        // A client connecting makes the historian leave standby mode.
        historianBody.leaveStandbyMode(false);
    }

    @Override
    public void clientRemoved(int clientId) {
        converter.clearImages(clientId);
        if (loginInfos.size() == 0) {
            return;
        }
        LoginInfo loginInfo;
        // Iterating a Hashtable needs an explicit lock on it; holding its monitor also blocks its
        // synchronized methods used by other threads while entries are removed.
        synchronized (loginInfos) {
            Iterator it = loginInfos.entrySet().iterator();
            Map.Entry ent;
            while (it.hasNext()) {
                ent = (Map.Entry) it.next();
                loginInfo = (LoginInfo) ent.getValue();
                if (loginInfo.clientId == clientId) {
                    it.remove();
                    userManager.clientLogout(loginInfo.userName, loginInfo.roleName, loginInfo.sessionId);
                }
            }
        }

    }

    /**
     * Localized resource string for the key, or the key itself when no resource is found.
     */
    private static String getres(String key) {
        String res = GmsRtViewHistorianBody.getResourceString(key);
        if (res != null) {
            return res;
        }
        return key;
    }

    /**
     * The special name LOCAL_ONLY switches on local-only checking instead of being stored as a
     * file.
     */
    static void addPermittedFile(String filename) {
        if ("LOCAL_ONLY".equals(filename)) {
            localOnly = true;
            return;
        }
        synchronized (permittedFiles) {
            if (!permittedFiles.contains(filename)) {
                permittedFiles.add(filename);
            }
        }
    }

    /**
     * True only for a non-null name that is in permittedFiles and also passes localFileCheck; any
     * exception yields false.
     */
    static boolean isPermittedFile(String filename) {
        try {
            if (filename != null && permittedFiles.contains(filename) && localFileCheck(filename)) {
                return true;
            }
        } catch (Throwable t) {
            return false;
        }
        return false;
    }

    static boolean localFileCheck(String name) {
        if (!localOnly || name == null) {
            return true;
        }
        name = name.trim();
        boolean ans = true;
        String lcname = name.toLowerCase();
        if (lcname.startsWith("http:") || lcname.startsWith("https:") || lcname.startsWith("ftp:")) {
            ans = false;
        } else if (name.contains("../") || name.contains("..\\")) {
            ans = false;
        } else {
            File f = new File(name);
            if (f.isAbsolute() || f.isDirectory()) {
                ans = false;
            }
        }
        if (!ans) {
            traceMsg("non-local file read permission denied: " + name);
        }
        return ans;

    }

    private Serializable processDisplayRequest(String msg, GmsDispSrvDisplayRequest request, int cid) {
        // Returns the reply object, the rendered bytes, or a status string starting with #:
        // #denied, #prevent:<message> or #noresize. The panel from loadPanel is held for the whole
        // call and released in the finally block.
        boolean mapFlag = msg.endsWith("_map");
        boolean tableExport = msg.equals("get_html_table");
        boolean isPDF = request.pdfOptions != null;
        GmsDispSrvDisplayReply reply;
        GmsDisplayServerRtvPanel panelToUnlock = null;

        if (request == null || request.displayName == null) {
            System.err.println("... ERROR display name undefined");
            return null;
        }
        //check permissions; a refresh of the same display needs no recheck
        if (request.role != null && roleManager != null) {
            boolean needsCheck = true;
            // A refresh whose panel still shows the requested display skips the role check; a
            // refresh whose panel no longer exists is checked like a new request.
            if (request.isRefreshRequest()) {
                //if the display changed, recheck permissions
                GmsDisplayServerRtvPanel panel = appMgr.findPanelByID(request.serverPanelID, false);
                if (panel != null) {
                    needsCheck = !panel.sameDisplay(request.displayName);
                    panel.unlock();
                    panel = null;
                }
            }
            if (needsCheck) {
                if (!roleManager.isAllowed(request.displayName, request.role, request.user)) {
                    return "#denied";
                }
            }
        }
        // A non-refresh request that would replace the display in an existing panel lets that
        // panel veto the change with its prevent-unload message.
        if (!request.isRefreshRequest()) {
            GmsDisplayServerRtvPanel panel = appMgr.findPanelByID(request.serverPanelID, false);
            if (panel != null) {
                panel.unlock();
                if (!panel.sameDisplay(request.displayName)) {
                    String prevent = panel.getPreventUnloadMessage();
                    if (prevent != null && prevent.length() > 0) {
                        return "#prevent:" + prevent;
                    }
                }
            }
        }
        if (request.subs == null) {
            request.subs = "";
        }
        //add the login substitutions unless the display is shared
        if (request.user != null) {
            boolean checkshare = !appMgr.isDisplayShared(request.displayName, request.subs);
            if (checkshare) {
                request.subs = addLoginSubs(request.subs, request.user, request.role, request.sessionId);
            }
        }
        if (request.sessionStyleSheet != null) {
            appMgr.setStyleSheetForSession(request.sessionId, request.sessionStyleSheet);
        }

        if (request.serverPanelID != null) {
            //shared displays are not tied to the requested panel id
            if (appMgr.isDisplayShared(request.displayName, request.subs)) {
                request.serverPanelID = null;
            }
        }
        try {
            if (historianBody.verbose) {
                StringBuilder sb = new StringBuilder();
                sb.append("request: ").append(msg).append(", name=").append(request.displayName);
                String subsStr = request.subs;
                if (subsStr.length() > 0) {
                    sb.append(" subs=");
                    addSubsForTrace(sb, subsStr);
                }
                if (request.serverPanelID != null) {
                    sb.append(" panel=").append(request.serverPanelID);
                }
                sb.append(", tid=").append(Thread.currentThread().getId());
                traceMsg(sb.toString());
            }
            //1. get layout
            MutBool newDispFlag = new MutBool();
            // A null panel ends the request with a null reply; the finally block still runs but
            // has nothing to release.
            panelToUnlock = loadPanel(request, newDispFlag);
            if (panelToUnlock == null) {
                return null;
            }
            SessionGlobMgr sgm = getGlobalsMgrForSession(request.sessionId, true);
            // Session globals record the client address, user and role; getSessions reports them
            // over JMX.
            sgm.sessionOwner = request.clientAddr;
            sgm.sessionUser = request.user;
            sgm.sessionRole = request.role;

            boolean scrollPosChanged = panelToUnlock.checkScrollPos(request.scrollbarPositions);
            if (newDispFlag.value) {  //a newly loaded display always gets a full reply
                request.updateMode = 1;
            }
            // updateMode 3 asks for a short reply: only when scroll positions are unchanged and
            // the panel says the client's data time is still current does makeReply answer without
            // rendering.
            if (request.updateMode == 3 && !scrollPosChanged && !panelToUnlock.isDisplayStale(request.clientDataModTime)) {
                //the client's data is still current
                reply = GmsRtViewDisplayConverter.makeReply(panelToUnlock);
                if (historianBody.verbose) {
                    traceMsg("display in panel " + request.serverPanelID + " is not stale.");
                }
                return reply;
            }

            // The client size includes the logo strip, so logoHeight is subtracted unless this
            // request has no logo or the panel already renders without one (extraFlag). Example:
            // 800x640 requested with a 40 pixel logo sizes the panel to 800x600. A refused size
            // returns #noresize.
            if (request.resize != null) {
                //adjust for logo
                if (!request.noLogoFlag && !panelToUnlock.extraFlag) {
                    request.resize.height -= logoHeight;
                }
                if (!panelToUnlock.setClientPanelSize(request.resize, false)) {
                    return "#noresize";
                }
            }

            //add local var settings to local var data
            setLocalVars(panelToUnlock, request.localVarSettings, cid);
            appMgr.updatePendingFunctions(panelToUnlock.getGmsPanel());
            //SET SCROLL POS BEFORE GENERATING!!
            setScrollPos(panelToUnlock, request, newDispFlag.value);
            // Exactly one output is produced: image map, HTML table export, PDF, or plain image
            // bytes.
            if (mapFlag) {
                return converter.convert(request, panelToUnlock, cid);
            }
            if (tableExport) {
                return genHtmlTable(panelToUnlock, request.selectedTableId, request);
            }
            if (isPDF) {
                return GmsRtViewDisplayServerPdf.genPdf(panelToUnlock, request.pdfOptions, appMgr);
            }
            return genImageForClient(panelToUnlock.genPanel, request.noLogoFlag);
        } finally {
            if (panelToUnlock != null) {
                panelToUnlock.unlock();
            }
        }
    }

    /**
     * Out parameter for loadPanel, set true only when a new panel was opened.
     */
    static class MutBool {

        boolean value;
    }

    private Serializable processSubsForClient(GmsDispSrvSubsRequest request) {
        // Loads the panel of the source display, validates it through the converter if it was just
        // opened, and hands off to procSubsForClient; the panel is released in the finally block.
        if (request == null || request.srcDisplayName == null) {
            return null;
        }
        if (historianBody.verbose) {
            StringBuilder sb = new StringBuilder();
            sb.append("process_client_subs");
            sb.append(", name=").append(request.srcDisplayName);
            sb.append(".").append(GmsRtViewDisplayConverter.decodeRtObjName(request.srcObjName));
            sb.append(", op=").append(request.operation);
            traceMsg(sb.toString() + ", panel=" + request.serverPanelID);
        }

        String parentSubs = request.srcSubs;
        if (parentSubs == null) {
            parentSubs = "";
        }

        GmsDisplayServerRtvPanel srcPanel = null;
        if (request.user != null) {
            //preloaded panels don't get login substitutions
            if (!appMgr.isPreloadedPanelName(request.serverPanelID)) {
                parentSubs = addLoginSubs(parentSubs, request.user, request.role, request.sessionId);
            }
        }
        try {
            MutBool newFlag = new MutBool();
            // Opened with clearSubs false and no layout panel name; only the source display and
            // its parent subs matter here.
            srcPanel = loadPanel(request.serverPanelID, request.srcDisplayName, parentSubs, false, request.sessionId, newFlag, request.user, request.role, request.html5_OK, null);
            //validate a newly loaded display
            if (newFlag.value) {
                converter.validate(srcPanel, parentSubs);
            }

            return procSubsForClient(request, parentSubs, srcPanel);
        } finally {
            if (srcPanel != null) {
                srcPanel.unlock();
            }
        }

    }

    private Serializable procSubsForClient(GmsDispSrvSubsRequest request, String parentSubs, GmsDisplayServerRtvPanel clientPanel) {
        // Handles one user action on an object. Operation 4 sets a mapped variable, 1 follows the
        // object's drilldown target, and 2, 3 and 5 resolve the object's command; any other code
        // returns null. The reply is a drilldown, a command for the client, or null when nothing
        // is left for the client to do.
        SourceObjInfo soi = findSourceObject(clientPanel, request.srcObjName);

        GmsRtViewPanel srcPanel = (soi != null ? soi.panel : clientPanel);
        // While displays are shared, a fixedResize panel's own substitutions are not merged into
        // the outgoing string.
        boolean scaler = appMgr.sharingDisplays && srcPanel instanceof GmsDisplayServerRtvPanel && ((GmsDisplayServerRtvPanel) srcPanel).fixedResize;

        // Order of preference: a global local var is set directly; an object inside a composite
        // gets the substitution on its composite panel; otherwise the variable is added to the
        // substitution string and the same display is requested again with it.
        if (request.operation == 4) {
            String mappedVar = request.mappedVarToSet;
            String subs = parentSubs;

            GmsPanelType pt = srcPanel.getGmsPanel();
            GmsRtViewLocalDataObject ldo = (GmsRtViewLocalDataObject) srcPanel.getLocalDs().getDataObjectByKey(pt, mappedVar);
            if (ldo != null && ldo.isGlobal()) {
                setLocVar(srcPanel, ldo, request.ctrlValue);
            } else if (soi != null && soi.viaComposite) {
                srcPanel.addSubstitution(mappedVar, request.ctrlValue);
            } else {
                // Example: mapped var $node with value web 1 becomes $node:'web 1', which then
                // replaces any earlier $node in subs.
                String setting = mappedVar + ":" + quoteSubVal(request.ctrlValue, true);
                if (historianBody.verbose) {
                    System.out.println("set mapped var: " + setting);
                }
                if (!scaler) {
                    subs = mergePanelSubs(parentSubs, srcPanel, false);
                }
                subs = combineSubs(subs, setting);
                subs = expandChainedSubs(srcPanel, subs);
                //for shared displays, drop the login subs if the result is still shared
                if (!scaler) {
                    if (appMgr.isDisplayShared(srcPanel.rtvFileName)) {
                        // Login subs are dropped only if the display is still shared without them;
                        // otherwise the full string is kept.
                        String cleanedUp = removeLoginSubs(subs, request.user, request.role, request.sessionId);
                        if (appMgr.isDisplayShared(srcPanel.rtvFileName, cleanedUp)) {
                            subs = cleanedUp;
                        }
                    }
                }
            }
            GmsDispSrvDrillDown drillDown = new GmsDispSrvDrillDown();
            drillDown.displayName = request.srcDisplayName;
            drillDown.subs = subs;
            return drillDown;

        }
        String subs = parentSubs;
        if (!scaler) {
            subs = mergePanelSubs(subs, srcPanel, false);
        }

        // Passed -1 as client id, so the connection string var is left as it is.
        setLocalVars(clientPanel, request.localVarSettings, -1);

        boolean appendGlobal = false;
        if (historianBody.verbose) {
            StringBuilder sb = new StringBuilder();
            sb.append("raw table subs, parentSubs=");
            addSubsForTrace(sb, subs);
            sb.append(", cellsubs=");
            addSubsForTrace(sb, request.cellSubs);
            System.out.println(sb.toString());
        }

        // An object path that can't be resolved yields null once panel subs and local vars have
        // been processed.
        if (soi == null) {
            if (historianBody.verbose) {
                System.out.println("can't find " + request.srcObjName);
            }
            return null;
        }
        GmsRtObject source = soi.object;
        GmsDisplayServerCommand command = null;
        boolean checkCommand = false;
        GmsDispSrvDrillDown drillDown = null;
        String srcDisplayName = request.srcDisplayName;
        // For an object inside a composite, commands and drilldowns are resolved against the
        // composite's own display file.
        if (soi.viaComposite) {
            srcDisplayName = srcPanel.rtvFileName;
        }
        switch (request.operation) {
            case 1:
                drillDown = getDrillDown(source, srcDisplayName);
                if (drillDown == null) {
                    return null;
                }
                break;
            case 2:
            case 3:
            case 5:
                appendGlobal = true;
                checkCommand = true;
                break;
            default:
                return null;
        }
        // The command must parse its drilldown info. A drilldown command becomes a drilldown; a
        // multi command with an action label starting mseq yields its drilldown for that label; a
        // multi command made only of drilldowns otherwise goes back to the client unchanged.
        if (checkCommand) {
            command = getCommand(source, srcDisplayName, request.ctrlValue);
            if (command == null) {
                return null;
            }
            if (!command.parseForDrillDownInfo()) { //set ddspec
                return null;
            }
            if (command.isDrillDownCommand()) {
                drillDown = command.getDrillDown();
            } else if (command.isMultiCommand()) {
                String label = request.actionLabel;
                if (label.startsWith("mseq")) {
                    drillDown = command.getDDFromMultiCmd(label);
                } else if (command.isMultiCommandDDOnly()) {
                    return command;
                }
            }
        }

        String cellSubstring = null;
        String rowSubs = null;
        //substitutions from the selected table cell or row
        if (request.cellSubs != null) {
            cellSubstring = request.cellSubs;
            rowSubs = getRowNameSubs(source, request.rowName);
        } else if (source.getIcon() instanceof GmsTableVariables) {
            if (request.tableVarName == null) {
                request.tableVarName = "valueTable";
            }
            source.getIcon().setGmsVar("__selectedTableName", request.tableVarName);
            Vector selectedNameBlackList = new Vector();
            Vector selectedValueBlackList = new Vector();
            // For obj_trendgraph02 the selected point is stored in __setSelPnt and the row and
            // column passed on are reset to 0.
            if (source.getIconName().equals("obj_trendgraph02")) {
                source.setGmsArrayVar("__setSelPnt", new int[]{request.column, request.row});
                request.column = 0;
                request.row = 0;
            }
            // A negative row means no selected row and passes an empty row list.
            clientPanel.getIconTableSubs(source, request.row >= 0 ? new int[]{request.row} : new int[0], request.column, selectedNameBlackList, selectedValueBlackList);
            //turn the names and values into a substitution string
            cellSubstring = "";
            String name, val;
            for (int ii = 0; ii < selectedNameBlackList.size(); ii++) {
                name = (String) selectedNameBlackList.get(ii);
                val = (String) selectedValueBlackList.get(ii);
                // Example: names [$host, $port] and values [a b, 80] give " $host:'a b' $port:80",
                // with a leading space.
                cellSubstring += (" " + name + ":" + quoteSubVal(val, true));
            }
        }

        //1.  if drilldown info set it, the new name and sub string (resolved)
        if (drillDown != null) {
            //drilldown subs that set global vars are applied here and
            //removed from the drilldown subs
            if (applyDrilldownSubsToGlobalVars(drillDown, clientPanel.genPanel)) {
                if (subs.length() > 0) {
                    subs = mergePanelSubs(subs, srcPanel, false);
                }
            }

            // Parent subs are dropped when the drilldown clears subs for a target other than *, or
            // when the target display is shared with the drilldown's subs.
            if (drillDown.clearSubs && !drillDown.targetPanel.equals("*")) {
                subs = "";
            } else if (appMgr.isDisplayShared(drillDown.displayName, drillDown.subs)) {
                subs = "";
            }
            // Later strings win in combineSubs, so drilldown subs override parent subs, cell subs
            // override both, and row-name subs override all of them.
            drillDown.subs = combineAllSubs(clientPanel, subs, drillDown.subs, cellSubstring, rowSubs);
            // A branch function changes the target display name, so its model size is computed
            // again for the new name.
            if (drillDown.branchFunction != null) {
                drillDown.displayName = applyFunctionBranch(drillDown, clientPanel);
                drillDown.modelSize = getRtvModelSize(drillDown.displayName, clientPanel.genPanel);
            }
            // A drilldown to "." from inside a composite replaces the composite's contents, and
            // the client just reloads its own display with the original parent subs.
            if (soi.viaComposite && drillDown.targetPanel.equals(".")) {
                ddInComposite(srcPanel, drillDown);
                drillDown.displayName = request.srcDisplayName;
                drillDown.subs = parentSubs;
            }
        }

        //now return drill down or command
        if (drillDown != null) {
            return drillDown;
        }
        if (command == null) {
            System.out.println("unrecognized operation: " + request.operation);
            return null;
        }
        // For operations 2, 3 and 5, global panel subs not already present are appended before the
        // cell and row subs are combined in.
        String execSubs = subs;
        if (appendGlobal) {
            execSubs = appendGlobalSubs(subs, srcPanel);
        }
        String finalSubs = combineAllSubs(clientPanel, execSubs, null, cellSubstring, rowSubs);
        // When confirmation is needed the command goes back with a confirm message built from the
        // final subs and nothing executes yet.
        if (request.needConfirm) {
            command.setConfirmMessage(finalSubs);
            return command;
        }
        if (!command.parseForExecutionInfo(finalSubs)) {
            return null;
        }
        if (historianBody.verbose) {
            StringBuilder sb = new StringBuilder();
            sb.append("processed table subs for cmd =");
            addSubsForTrace(sb, finalSubs);
            traceMsg(sb.toString());
        }
        //server commands run for confirmed commands, and for multi commands that have any
        if (request.operation == 3
                || request.operation == 5
                && command.getServerCmdCount() > 0) {
            // Since && binds tighter than ||, operation 3 runs server commands unconditionally and
            // operation 5 only when it has at least one.
            command.execServerCommands(request.user);
        }
        // Only commands with client-side parts are returned; otherwise the reply is null.
        if (command.getClientCmdCount() > 0) {
            return command;
        }
        return null;
    }

    private boolean validateVarValue(SourceObjInfo soi, String newVal) {
        // Only obj_c1text objects validate; every other case, including a missing object, accepts
        // the value. The value goes in a one-element array through __validateValue and the verdict
        // is read back from that element, so anything but the text true rejects it.
        if (soi == null) {
            return true; //there's no object there
        }
        GmsRtObject obj = soi.object;
        if (obj == null || !obj.getIconName().startsWith("obj_c1text")) {
            return true;
        }
        String[] oneVal = new String[1];
        oneVal[0] = newVal;
        obj.setGmsArrayVar("__validateValue", oneVal);
        return Boolean.valueOf(oneVal[0]);
    }

    //drilldown into the display of a composite: if it is the same display,
    //just add the substitutions, otherwise change the composite's display
    private void ddInComposite(GmsRtViewPanel srcPanel, GmsDispSrvDrillDown drillDown) {
        String panelName = drillDown.displayName;
        String newSubs = drillDown.subs;
        // Same display file: the substitutions are parsed and added. Different file: the composite
        // loads it, and a missing file leaves the composite as it was.
        if (GmsDisplayServerRtvPanel.sameDisplay(panelName, srcPanel.rtvFileName)) {
            Vector names = new Vector();
            Vector values = new Vector();
            GmsRtViewPanel.parseSubStrings(newSubs, names, values);
            srcPanel.addSubstitutions(names, values);
            return;
        }
        try {
            srcPanel.setDisplay(panelName, newSubs, true);
        } catch (FileNotFoundException e) {
            return;
        }
    }

    /**
     * Result of findSourceObject: the object, the panel that holds it, and whether reaching it
     * crossed into a composite or grid-node panel.
     */
    class SourceObjInfo {

        GmsRtObject object;
        GmsRtViewPanel panel;
        boolean viaComposite;
    }

    /**
     * Resolves an underscore-separated object path, one name per panel level. A composite switches
     * to its __rtvPanel; a grid object is followed by a node index whose __rtvPanel is entered.
     * Example: grid1_2_text3 finds grid1, takes node 2, finds text3 in that node's panel and sets
     * viaComposite. Any missing step returns null.
     */
    private SourceObjInfo findSourceObject(GmsRtViewPanel panel, String objPath) {
        String[] bits;
        if (objPath == null || objPath.length() == 0) {
            return null;
        }
        bits = objPath.split("_");
        boolean crossPanel = false;
        GmsRtObject obj;
        for (int ii = 0; ii < bits.length; ii++) {
            obj = findObjectByNameInPanel(panel, bits[ii]);
            if (obj == null) {
                return null;
            }
            if (ii == bits.length - 1) {
                SourceObjInfo result = new SourceObjInfo();
                result.object = obj;
                result.panel = panel;
                result.viaComposite = crossPanel;
                return result;
            }
            if (obj.isComposite()) {
                panel = (GmsRtViewPanel) obj.getGmsArrayVar("__rtvPanel");
                crossPanel = true;
                if (panel == null) {
                    return null;
                }
                continue;
            }
            boolean isANGrid = GmsRtViewDisplayConverter.isGridObj(obj);
            if (!isANGrid) {
                return null; //couldn't find anything
            }
            GmsAppObjectArray nodes = (GmsAppObjectArray) obj.getGmsArrayVar("__nodes");
            if (nodes == null || nodes.size() == 0) {
                return null;
            }
            ii++;
            // The path element after a grid object is a node index, consumed here; a non-numeric
            // index throws NumberFormatException.
            int nodeIx = Integer.valueOf(bits[ii]);
            if (nodeIx < 0 || nodeIx >= nodes.size()) {
                return null;
            }
            GmsAppObject node = nodes.get(nodeIx);
            panel = (GmsRtViewPanel) node.getGmsArrayVar("__rtvPanel");
            if (panel == null) {
                return null;
            }
            crossPanel = true;
        }
        return null;
    }

    /**
     * Names are decoded first; nodes are searched before links and the first exact match wins.
     */
    private GmsRtObject findObjectByNameInPanel(GmsRtViewPanel panel, String nameStr) {
        GmsNetGraph graph = panel.getNetGraph();
        if (graph == null) {
            return null;
        }
        GmsAppObjectArray aa = graph.getNetNodes();
        if (aa == null) {
            return null;
        }
        nameStr = GmsRtViewDisplayConverter.decodeRtObjName(nameStr);
        GmsRtObject obj;
        for (int ii = 0; ii < aa.size(); ii++) {
            obj = (GmsRtObject) aa.get(ii);
            if (obj.getName().equals(nameStr)) {
                return obj;
            }
        }
        aa = graph.getNetLinks();
        if (aa == null) {
            return null;
        }
        for (int ii = 0; ii < aa.size(); ii++) {
            obj = (GmsRtObject) aa.get(ii);
            if (obj.getName().equals(nameStr)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Combines parent, child, table and row-name subs in that order, each later string overriding
     * earlier entries of the same name, then resolves chained values against the panel.
     */
    private String combineAllSubs(GmsRtViewPanel clientPanel, String parentSubs, String childSubs, String rawTable, String rowName) {
        String result = parentSubs;
        result = combineSubs(result, childSubs);
        result = combineSubs(result, rawTable);
        result = combineSubs(result, rowName);
        result = expandChainedSubs(clientPanel, result);
        return result;
    }

    //quotes a substitution value that contains spaces or colons
    static String quoteSubVal(String val, boolean addQuote) {
        // Empty or null gives ''. Single quotes are escaped when addQuote is set, then values with
        // a space or colon are wrapped: "a b" becomes 'a b', "10:30" becomes '10:30', "abc" stays
        // abc.
        if (val == null || val.length() == 0) {
            return "''";
        }
        if (addQuote) {
            if (val.indexOf("'") >= 0) {
                val = GmsRtViewDs.escapeSingleQuotes(val);
            }
        }
        if (val.indexOf(" ") >= 0 || val.indexOf(":") >= 0) {
            val = "'" + val + "'";
        }
        return val;
    }

    /**
     * Appends the user's and role's substitutions to subs for one session, caching the processed
     * string per session in sessionLabel.
     */
    String addLoginSubs(String subs, String user, String role, String sessionTag) {
        if (user == null) {
            return subs;
        }
        // An existing $rtvuser: entry means login subs were already added, so subs is returned
        // unchanged.
        if (subs != null && subs.indexOf("$rtvuser:") >= 0) {
            return subs;
        }
        String loginSubs;
        SessionGlobMgr gmgr = getGlobalsMgrForSession(sessionTag, true);
        if (gmgr != null && gmgr.sessionLabel != null) {
            loginSubs = gmgr.sessionLabel;
        } else {
            loginSubs = getLoginSubs(user, role, sessionTag);
            if (loginSubs != null) {
                // procLoginSubs applies entries that name global vars and removes them, so the
                // cached label holds only ordinary substitutions.
                loginSubs = procLoginSubs(loginSubs, sessionTag);
                if (gmgr != null) {
                    gmgr.sessionLabel = loginSubs;
                }
            }
        }
        if (loginSubs != null) {
            subs = combineSubs(subs, loginSubs);
        }
        return subs;
    }
    
    private String removeLoginSubs(String subs, String user, String role, String sessionTag) {
        // Removes each entry whose name appears in the login subs followed by a colon, scanning
        // from the end so removals don't shift entries not yet visited. Example: login subs
        // $rtvuser:u1 $region:east and subs $rtvuser:u1 $node:n1 give $node:n1. Returns subs
        // unchanged when nothing matched.
        if (subs == null || user == null || !subs.contains("$rtvuser")) {
            return subs;
        }
        Vector names = new Vector();
        Vector vals = new Vector();
        GmsRtViewPanel.parseSubStrings(subs, names, vals);
        String loginSubs = getLoginSubs(user, role, sessionTag);
        String name;
        int ix;
        boolean foundOne = false;
        for (int ii = names.size()-1; ii>=0 ; ii--){
            name = (String)names.get(ii);
            if ((ix = loginSubs.indexOf(name)) < 0){
                continue;
            }
            int nix = ix + name.length();
            if (nix >= loginSubs.length()){
                continue;
            }
            if (loginSubs.charAt(nix) != ':'){
                continue;
            }
            names.remove(ii);
            vals.remove(ii);
            foundOne = true;
        }
        if (!foundOne){
            return subs;
        }
        return subVecsToString(names, vals);
    }

    /**
     * Overlays the panel's current substitution values on subs: existing names take the panel's
     * value, and new names are added unless dontCheckGlobal is false and the value counts as
     * global. Returns the original string when nothing changed.
     */
    private String mergePanelSubs(String subs, GmsRtViewPanel srcPanel, boolean dontCheckGlobal) {
        String result = subs;
        Vector names = new Vector();
        Vector vals = new Vector();
        GmsRtViewPanel.parseSubStrings(subs, names, vals);
        //run through panel subs; if any exist in list, update value
        //otherwise push if it is not a global
        Enumeration<String> enam = srcPanel.getSubStrings();
        boolean changed = false;
        while (enam != null && enam.hasMoreElements()) {
            String name = enam.nextElement();
            String val = srcPanel.getSubValue(name);
            if (val == null) {
                continue;
            }
            int ix = names.indexOf(name);
            if (ix >= 0) {
                String oldval = (String) vals.elementAt(ix);
                if (!oldval.equals(val)) {
                    changed = true;
                    vals.set(ix, val);
                }
            } else if (dontCheckGlobal || !isGlobalSubValue(name, val, srcPanel)) {
                names.add(name);
                vals.add(val);
                changed = true;
            }
        }
        if (!changed) {
            return result;
        }
        return subVecsToString(names, vals);
    }

    //only append global subs
    private String appendGlobalSubs(String subs, GmsRtViewPanel srcPanel) {
        // Skips names already in subs and values that don't count as global; returns the original
        // string when nothing was added.
        String result = subs;
        Vector names = new Vector();
        Vector vals = new Vector();
        GmsRtViewPanel.parseSubStrings(subs, names, vals);
        //add panel subs that are global and not already in the list
        Enumeration<String> enam = srcPanel.getSubStrings();
        boolean changed = false;
        while (enam != null && enam.hasMoreElements()) {
            String name = enam.nextElement();
            String val = srcPanel.getSubValue(name);
            if (val == null) {
                continue;
            }
            int ix = names.indexOf(name);
            if (ix >= 0){
                continue; //already set, that trumps global
            }
            if (!isGlobalSubValue(name, val, srcPanel)){
                continue;
            }
            names.add(name);
            vals.add(val);
            changed = true;
        }
        if (!changed) {
            return result;
        }
        return subVecsToString(names, vals);
    }

    private boolean isGlobalSubValue(String subName, String subval, GmsRtViewPanel srcPanel) {
        //if the value is the session or system global, we will say it is global here
        String val = appMgr.getSubValue(subName);
        if (subval.equals(val)) {
            return true;
        }
        val = srcPanel.getLocalDs().getMappedGlobalVarValue(subName, srcPanel.gmsPanel);
        if (subval.equals(val)) {
            return true;
        }
        return false;
    }

    /**
     * Both panel and tab info are answered by a fresh GmsRtViewDisplayConfigHandler built around
     * the request data.
     */
    private Serializable getPanelInfo(Object data) {
        GmsRtViewDisplayConfigHandler handler = new GmsRtViewDisplayConfigHandler(this, data);
        return handler.getPanelInfo();
    }

    private Serializable getTabInfo(Object data) {
        GmsRtViewDisplayConfigHandler handler = new GmsRtViewDisplayConfigHandler(this, data);
        return handler.getTabInfo();
    }

    GmsDisplayServerRtvPanel loadPanel(GmsDispSrvDisplayRequest request, MutBool retval) {
        return loadPanel(request.serverPanelID, request.displayName, request.subs, request.clearSubs, request.sessionId, retval, request.user, request.role, request.html5_OK, request.layoutPanelName);
    }

    /**
     * Returns a panel showing rtvName with subs: the client's own panel, changed in place if
     * needed, else a shared panel, else a newly opened one. retval tells the caller a new panel
     * was opened; callers release the returned panel with unlock, as processDisplayRequest does.
     */
    GmsDisplayServerRtvPanel loadPanel(String serverPanelID, String rtvName, String subs, boolean clearSubs, String sessionTag, MutBool retval, String user, String role, boolean html5_OK, String panelName) {
        if (retval != null) {
            retval.value = false;
        }
        // Empty names become blank.rtv and .rtv is appended when missing, e.g. overview becomes
        // overview.rtv; a name refused by localFileCheck is replaced by blank.rtv.
        if (rtvName == null || rtvName.length() == 0) {
            rtvName = "blank.rtv";
        } else if (!rtvName.endsWith(".rtv")) {
            rtvName = rtvName + ".rtv";
        }
        subs = subs == null ? "" : subs.trim();
        if (!localFileCheck(rtvName)) {
            rtvName = "blank.rtv";
        }
        GmsDisplayServerRtvPanel panel = appMgr.findOrCreatePanelByID(serverPanelID, true, sessionTag, user, role, html5_OK, panelName);
        if (panel != null) {
            //if same everything, then we always have the panel
            if (panel.sameDisplay(rtvName) && panel.sameSubs(subs)) {
                return panel;
            } else if (panel.fixedResize) {
                panel.unlock();
                panel = null;
            } else if (!panel.sameDisplay(rtvName)) {  //display changes, subs probably too
                // appMgr.clearSubs forces the old subs to be cleared on every display change,
                // whatever the request says.
                panel.changeDisplay(rtvName, subs, clearSubs || appMgr.clearSubs);
                return panel;
            } else {  //just chg subs
                panel.changeSubs(subs, clearSubs);
                return panel;
            }
        }
        // Reuses any open panel the app manager finds already showing this display with these
        // subs.
        GmsDisplayServerRtvPanel itemp = appMgr.findShareablePanel(rtvName, subs);
        if (itemp != null) {
            return itemp;
        }
        if (appMgr.getPanelCount(false) >= maxDisplays) {
            // Forced cleanup at the display limit frees panels before another is opened.
            appMgr.cleanupRtvPanels(true);
        }
        panel = appMgr.openPanel(rtvName, subs, sessionTag, serverPanelID, user, role, html5_OK, panelName);
        if (panel == null) {
            return null;
        }

        // A newly opened panel is never fixedResize, is locked for the caller, and is reported as
        // new through retval.
        panel.fixedResize = false;
        panel.lock();
        if (retval != null) {
            retval.value = true;
        }
        return panel;
    }

    /**
     * Renders the panel into an RGB image of its model size, or of the panel's current size when
     * resizable, with a logoHeight strip added below unless logos are off.
     */
    BufferedImage genBufferedImage(GmsJRtViewDisplayGenPanel genPanel, boolean noLogoFlag) {
        GmsModel model = (GmsModel) genPanel.getModel();
        Dimension msize = model.getModelSize();
        if (appMgr.resizable(genPanel.owner)) {
            msize = genPanel.getSize();
        }
        int width = msize.width;
        int height = msize.height;

        BufferedImage img;
        // Once a panel has been rendered without a logo its extraFlag stays set, so later renders
        // of it also omit the logo and processDisplayRequest skips the height adjustment.
        if (genPanel.owner.extraFlag) {
            noLogoFlag = true;
        }
        if (noLogoFlag || logoHeight <= 0 || !loadLogo(genPanel)) {
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            genPanel.paintToBuffer(img);
        } else {
            img = new BufferedImage(width, height + logoHeight, BufferedImage.TYPE_INT_RGB);
            genPanel.paintToBuffer(img);
            // The logo is painted into the bottom logoHeight rows, below the display area.
            paintLogo(img.getSubimage(0, height, width, logoHeight));
        }
        if (noLogoFlag) {
            genPanel.owner.extraFlag = true;
        }
        return img;
    }
    /**
     * -1 keeps the encoder's default quality; setImageQuality stores 0 to 1.
     */
    private static float imageQuality = -1f;
    /**
     * 9 uses the standard ImageIO PNG writer; lower values go through PNGImageWriter with that
     * level.
     */
    private static int pngCompression = 9;

    byte[] genImageForClient(GmsJRtViewDisplayGenPanel panel, boolean noLogoFlag) {
        BufferedImage bimg = genBufferedImage(panel, noLogoFlag);
        return convertToClientImage(bimg, panel.owner.rtvFileName);
    }

    /**
     * Uses imageFormat when set, otherwise the format remembered for this display, otherwise tries
     * both and keeps the smaller.
     */
    byte[] convertToClientImage(BufferedImage bimg, String rtvName) {
        if (bimg == null) {
            return null;
        }
        String fmt = imageFormat;
        if (fmt == null) {
            fmt = imageFormats.get(rtvName);
        }
        byte[] result;
        if (fmt != null) {
            result = genImgArray(bimg, fmt);
        } else {
            //automatically choose format based on size
            fmt = "jpg";
            byte[] jpg = null;
            // PNG is kept outright when under 50000 bytes. Otherwise JPEG is also encoded and PNG
            // wins only if it is smaller: a 60000 byte PNG against a 20000 byte JPEG picks jpg,
            // and that choice is remembered for the display.
            if ((result = genImgArray(bimg, "png")) == null || result.length >= 50000) {
                jpg = genImgArray(bimg, "jpg");
                if (result != null && (jpg == null || result.length < jpg.length)) {
                    fmt = "png";
                }
            } else {
                fmt = "png";
            }
            result = fmt.equals("png") ? result : jpg;
            //remember the choice for this display
            imageFormats.put(rtvName, fmt);
        }
        return result;
    }
    /**
     * Chosen format per display name, filled only by the automatic choice in convertToClientImage.
     */
    private HashMap<String, String> imageFormats = new HashMap<String, String>();
    private static boolean imageCacheFlag = false;

    String getDisplayImgFormat(String rtvName) {
        return imageFormats.get(rtvName);
    }

    /**
     * Encodes an image into bytes in the given format, returning null on any failure or when no
     * writer exists for a non-PNG format.
     */
    private byte[] genImgArray(BufferedImage bimg, String fmt) {
        float quality = imageQuality;
        int pngQuality = pngCompression;
        if (pngQuality < 0) {
            pngQuality = 9;
        }

        javax.imageio.stream.ImageOutputStream ios = null;
        try {
            ByteArrayOutputStream saver = new ByteArrayOutputStream(65536);
            long sttime = System.currentTimeMillis();
            //special case for quality 9
            if (fmt.equalsIgnoreCase("png")) {
                if (pngQuality == 9) {
                    ImageIO.write(bimg, fmt, saver);
                } else { //level < 9
                    PNGImageWriter pw = new PNGImageWriter(pngQuality);
                    ImageWriteParam wp = pw.getDefaultWriteParam();
                    ios = ImageIO.createImageOutputStream(saver);
                    pw.setOutput(ios);
                    pw.write(null, new javax.imageio.IIOImage(bimg, null, null), wp);
                    pw.dispose();
                    ios.close();
                    ios = null;
                }
            } else {
                if (quality < 0) {
                    ImageIO.write(bimg, fmt, saver);
                } else {
                    Iterator iter = javax.imageio.ImageIO.getImageWritersBySuffix(fmt);
                    if (!iter.hasNext()) {
                        System.out.println("no writers for format: " + fmt);
                        return null;
                    }
                    javax.imageio.ImageWriter wr = (javax.imageio.ImageWriter) iter.next();
                    ImageWriteParam wp = wr.getDefaultWriteParam();
                    // Explicit compression quality is set only for writers that support it.
                    if (wp.canWriteCompressed() && quality >= 0) {
                        wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        wp.setCompressionQuality(quality);
                    }
                    ios = ImageIO.createImageOutputStream(saver);
                    wr.setOutput(ios);
                    wr.write(null, new javax.imageio.IIOImage(bimg, null, null), wp);
                    wr.dispose();
                    ios.close();
                    ios = null;
                }
            }
            byte[] raw = saver.toByteArray();
            saver.close();
            long endtime = System.currentTimeMillis();

            return raw;
        } catch (Exception e) {
            System.out.println("genImgArray: " + e);
        } finally {
            // Closes the output stream only if an exception left it open; a close error here is
            // ignored so the original failure stays the one reported.
            if (ios != null) {
                try {
                    ios.close();
                } catch (Exception ee) {
                } //don't want to over-write original
            }
        }
        return null;
    }

    //converts a loaded image to bytes: gif files are read as they are,
    //jpg files are written as jpg, everything else as png
    byte[] imageToBytes(Image img, String imgName) {
        // A gif is read straight from disk; on IOException it falls through and the loaded image
        // is re-encoded as png.
        if (imgName != null && (imgName.endsWith(".gif") || imgName.endsWith(".GIF"))) {
            try {
                File f = new File(imgName);
                InputStream is = new FileInputStream(f);
                long length = f.length();
                byte[] bytes = new byte[(int) length];
                is.read(bytes, 0, bytes.length);
                is.close();
                return bytes;
            } catch (IOException e) {
            }
        }
        String format = "png";
        int type = BufferedImage.TYPE_INT_ARGB;
        int len = imgName.length();
        // Only a name ending in jpg in any case is written as RGB jpg; names like x.jpeg are
        // written as ARGB png.
        if (len > 3 && imgName.substring(len - 3).equalsIgnoreCase("jpg")) {
            format = "jpg";
            type = BufferedImage.TYPE_INT_RGB;
        }
        BufferedImage myimg;
        Graphics g;
        myimg = new BufferedImage(img.getWidth(null), img.getHeight(null), type);
        g = myimg.getGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        try {
            ByteArrayOutputStream saver = new ByteArrayOutputStream(64 * 1024);
            ImageIO.write(myimg, format, saver);
            byte[] raw = saver.toByteArray();
            saver.close();
            return raw;
        } catch (Exception e) {
            System.out.println("error converting " + imgName + " to " + format + ":" + e);
        }
        return null;
    }

    /**
     * Returns the directory part including its last slash or backslash, e.g. sub/dir/x.rtv gives
     * sub/dir/. A name with no separator, or one only at index 0, gives null.
     */
    String getPath(String name) {
        int ix=name.lastIndexOf("\\");
        int ix2 = name.lastIndexOf("/");
        if (ix2>ix){
            ix=ix2;
        }
        if (ix > 0){
            return name.substring(0,ix+1);
        }
        return null;
    }
    
    /**
     * Rebuilds subs from the names and values panel.getStringAndTableSubs produces for it, joining
     * them as name:value with single spaces and quoting each value. Null or empty input is
     * returned as is.
     */
    String expandChainedSubs(GmsRtViewPanel panel, String subs) {
        if (subs == null || subs.length() == 0) {
            return subs;
        }
        Vector names = new Vector();
        Vector values = new Vector();
        panel.getStringAndTableSubs(subs, null, names, values);
        StringBuffer sb = new StringBuffer();
        for (int ii = 0; ii < names.size(); ii++) {
            String name = (String) names.elementAt(ii);
            String val = (String) values.elementAt(ii);
            if (ii > 0) {
                sb.append(" ");
            }
            sb.append(name);
            sb.append(":");
            sb.append(quoteSubVal(val, true));
        }
        String result = sb.toString();
        return result;
    }

    //combines two substitution strings; entries in newSubs replace those in oldSubs
    String combineSubs(String oldSubs, String newSubs) {
        // Example: old $a:1 $b:2 with new $b:3 gives $a:1 $b:3. Old entries are copied, re-quoted,
        // unless the same name appears in newSubs, and newSubs is appended last.
        if (oldSubs == null || oldSubs.length() == 0) {
            return newSubs;
        }
        if (newSubs == null || newSubs.length() == 0) {
            return oldSubs;
        }
        StringTokenizer st = new StringTokenizer(oldSubs, ": ", true);
        StringBuffer sb = null;
        String tok;
        int ix = 0;
        while (st.hasMoreTokens()) {
            tok = st.nextToken();
            if (tok.equals(" ")) {
                continue;
            }
            if (!st.hasMoreTokens()) {
                break;
            }
            //skip the colon
            st.nextToken();
            if (!st.hasMoreTokens()) {
                break;
            }
            String val = GmsRtViewDs.nextString(st, true);
            String check = tok + ':';
            // A name counts as present only at the start of newSubs or right after a space, so $b:
            // does not match inside $ab:.
            if ((ix = newSubs.indexOf(check)) < 0 || (ix > 0 && newSubs.charAt(ix - 1) != ' ')) {
                if (sb == null) {
                    sb = new StringBuffer(oldSubs.length());
                } else {
                    sb.append(' ');
                }
                sb.append(check);
                sb.append(quoteSubVal(val, true));
            }
            if (st.hasMoreTokens()) {
                // Consumes the separator after the value, if any, before the next name.
                tok = st.nextToken();
            }
        }
        // Every old entry was overridden, so newSubs alone is the result.
        if (sb == null) {
            return newSubs;
        }
        sb.append(' ');
        sb.append(newSubs);
        return sb.toString();
    }

    /**
     * Builds name:value subs for the named row of the object's valueTable data source string; null
     * when there is no row name or no table.
     */
    private String getRowNameSubs(GmsRtObject obj, String rowName) {
        if (rowName == null || rowName.length() == 0) {
            return null;
        }
        String valueTable = obj.getDsString("valueTable", true);
        if (valueTable == null) {
            return null;
        }
        Vector names = new Vector();
        Vector values = new Vector();
        GmsRtViewDs.getRowNameSubs(valueTable, rowName, names, values);
        return subVecsToString(names, values);
    }

    //drilldown subs that name a global var set that var and are removed
    //from the drilldown subs
    private boolean applyDrilldownSubsToGlobalVars(GmsDispSrvDrillDown drillDown, GmsJRtViewDisplayGenPanel clientGenPanel) {
        if (drillDown.subs == null || drillDown.subs.length() == 0) {
            return false;
        }
        Vector names = new Vector();
        Vector vals = new Vector();
        GmsRtViewPanel.parseSubStrings(drillDown.subs, names, vals);

        boolean dropped = false;
        String name, val;
        GmsRtViewLocalDataObject ldo;
        String ourClientName, parentSubVal;
        GmsRtViewLocalDs localDs = appMgr.localDs;

        // A sub $x counts when the client panel has a global local var named __$x. Its value is
        // first looked up as a parent substitution name, e.g. $region:$site takes the parent's
        // $site value when there is one, and the var is set with that value.
        for (int ii = 0; ii < names.size(); ii++) {
            name = (String) names.get(ii);
            val = (String) vals.get(ii);
            ourClientName = "__" + name;
            ldo = (GmsRtViewLocalDataObject) localDs.getDataObjectByKey(clientGenPanel, ourClientName);
            if (ldo != null && ldo.isGlobal()) {
                parentSubVal = clientGenPanel.owner.getSubValue(val);
                if (parentSubVal != null) {
                    val = parentSubVal;
                }
                setLocVar(clientGenPanel.owner, ldo, val);
                names.remove(ii);
                vals.remove(ii);
                // Steps back after removal so the next entry isn't skipped.
                ii--;
                dropped = true;
            }
        }
        if (!dropped) {
            return false;
        }
        drillDown.subs = subVecsToString(names, vals);

        return true;
    }

    /**
     * Same as the drilldown case but for login subs: entries whose __ name is a global var of the
     * session are set through setLocVar with no panel and removed from the returned string.
     */
    private String procLoginSubs(String subs, String sessionId) {
        if (subs == null || subs.length() == 0) {
            return subs;
        }
        Vector names = new Vector();
        Vector vals = new Vector();
        GmsRtViewPanel.parseSubStrings(subs, names, vals);

        boolean dropped = false;
        String name, val;
        GmsRtViewLocalDataObject rdo;
        String ourClientName;

        for (int ii = 0; ii < names.size(); ii++) {
            name = (String) names.get(ii);
            val = (String) vals.get(ii);
            ourClientName = "__" + name;
            rdo = appMgr.localDs.getGlobalVar(ourClientName, sessionId);
            if (rdo != null && rdo.isGlobal()) {
                setLocVar(null, rdo, val);

                names.remove(ii);
                vals.remove(ii);
                ii--;
                dropped = true;
            }
        }
        if (!dropped) {
            return subs;
        }
        return subVecsToString(names, vals);
    }

    /**
     * Null when the app manager has no globals manager for the session, or when it isn't a
     * SessionGlobMgr.
     */
    private SessionGlobMgr getGlobalsMgrForSession(String sessionId, boolean doGenerate) {
        GmsRtViewGlobalsManager mgr = appMgr.getGlobalsMgr(sessionId, doGenerate);
        if (mgr instanceof SessionGlobMgr) {
            return (SessionGlobMgr) mgr;
        }
        return null;
    }

    private GmsDispSrvDrillDown getDrillDown(GmsRtObject obj, String parentRtvName) {
        // Null when the object has no drilldown target.
        String targetStr = obj.getDrillDownTarget(false);
        if (targetStr == null || targetStr.length() == 0) {
            return null;
        }
        return getDrillDown(obj, targetStr, parentRtvName);
    }

    
    /**
     * Parses a drilldown target string into a GmsDispSrvDrillDown for display rtvName with its
     * model size. Invalid targets return null.
     */
    GmsDispSrvDrillDown getDrillDown(GmsRtObject obj, String targetStr, String parentRtvName) {
        GmsRtViewDrillDownTarget ddt = new GmsRtViewDrillDownTarget(targetStr);
        if (!ddt.valid) {
            return null;
        }
        //- target name may be same: "."
            String rtvName = ddt.rtvName;
        // "." targets the parent display; any other name is taken relative to the parent's
        // directory, e.g. parent dir/sub/a.rtv with target b gives dir/sub/b.
        if (rtvName.equals(".")) {
            rtvName = parentRtvName;
        } else {
            String path = getPath(parentRtvName);
            if (path != null){
                rtvName = path + rtvName;
            }
        }
        Dimension size = getRtvModelSize(rtvName, (Component) obj.getPanel());
        String ddName = "dd1";
        if (!ddt.clearSubs){
            // A target shared with its own subs forces clearSubs, which procSubsForClient then
            // uses to drop the parent subs.
            if (appMgr.isDisplayShared(ddt.rtvName, ddt.substString)){
                ddt.clearSubs = true;
            }
        }
        return new GmsDispSrvDrillDown(ddName, rtvName, ddt.substString, ddt.panelName, ddt.branchFunctionName, ddt.clearSubs, size, ddt.pos, ddt.offsetX, ddt.offsetY, ddt.win, ddt.title);
    }

    private GmsDisplayServerCommand getCommand(GmsRtObject obj, String rtvDisplayName, String rgbColorToCompare) {
        return GmsDisplayServerCommand.getCommand(this, obj, rtvDisplayName, rgbColorToCompare);
    }

    // Currently the rgbColorToCompare is null.
    GmsDispSrvActions getObjActions(GmsRtObject obj, String displayName) {
        // Returns null when the object has neither a drilldown nor a command with display info.
        GmsDispSrvDrillDown ddown = getDrillDown(obj, displayName);
        GmsDispSrvCommand command = null;
        GmsDisplayServerCommand cmd = getCommand(obj, displayName, null);
        if (cmd != null) {
            command = cmd.parseForDisplayInfo();
        }
        if (command == null && ddown == null) {
            return null;
        } else {
            GmsDispSrvActions actions = new GmsDispSrvActions(command, ddown);

            return actions;
        }
    }
    /**
     * Idle panels for evaluating branch functions, reused across drilldowns; the counter numbers
     * newly created ones.
     */
    private Vector<GmsRtViewPanel> functionPanelPool = new Vector<GmsRtViewPanel>();
    private volatile int functionPanelCounter;

    /**
     * Appends a branch function's result to the target display name before .rtv, e.g. alarms.rtv
     * with result 2 gives alarms2.rtv. An empty or null result, or no function, keeps the name.
     */
    private String applyFunctionBranch(GmsDispSrvDrillDown drillDown, GmsDisplayServerRtvPanel srcPanel) {
        if (drillDown.branchFunction == null || drillDown.branchFunction.length() == 0) {
            return drillDown.displayName;
        }
        GmsRtViewPanel panel = null;
        synchronized (functionPanelPool) {
            if (functionPanelPool.size() > 0) {
                panel = functionPanelPool.remove(0);
            }
        }
        GmsNullPanel pt;
        if (panel == null) {
            panel = new GmsRtViewPanel(appMgr, false, "__functionPanel_" + functionPanelCounter);
            functionPanelCounter++;
            pt = new GmsNullPanel();
            panel.setPanels(pt, pt, null);
            panel.setModelName("com.sl.gmsjrtview.m_basemodel");
        } else {
            pt = (GmsNullPanel) panel.getGmsPanel();
        }
        // The pooled panel gets the requesting panel's session id before evaluating, then goes
        // back to the pool.
        pt.putClientProperty("sessionId", srcPanel.getSessionId());
        String funcResult = panel.getFunctionStringResult(srcPanel, drillDown.branchFunction, drillDown.subs, null);
        functionPanelPool.add(panel);
        if (funcResult == null || funcResult.length() == 0) {
            return drillDown.displayName;
        }
        String dispName = drillDown.displayName;
        if (dispName.endsWith(".rtv")) {
            dispName = dispName.substring(0, dispName.length() - ".rtv".length()) + funcResult + ".rtv";
        } else {
            dispName += funcResult;
        }
        return dispName;
    }

    /**
     * Returns the HTML export of a table object, or a localized error message naming the object
     * when it can't be found.
     */
    private String genHtmlTable(GmsDisplayServerRtvPanel panel, String selectedTableObjName, GmsDispSrvDisplayRequest request) {
        GmsRtObject obj = null;
        GmsAppObject icon;
        String html = null;

        SourceObjInfo soi = findSourceObject(panel, selectedTableObjName);
        if (soi == null) {

            return getres("msg_ErrorTable") + ": " + selectedTableObjName;
        }
        obj = soi.object;
        icon = obj.getIcon();
        Object serverSela = icon.getGmsArrayVar("__tableExtent");

        // A throwaway render without logo sets up a table that has no __tableExtent yet.
        if (serverSela == null) { //generate the image to set up the table
            BufferedImage img = genBufferedImage(panel.genPanel, true);
        }

        Object savedServSort = null;
        Object savedServFilter = null;
        boolean restoreAttr = false;
        //allow client to control sort and filter (only)
        if (icon.getGmsIntVar("webGridFlag") != 0) {
            String scrollPos = request.scrollbarPositions;
            if (scrollPos != null && scrollPos.length() > 0) {
                JsonParser parser = null;
                try {
                    parser = new JsonParser();
                    JsonElement jelem = parser.parse(scrollPos);
                    if (jelem.isJsonObject()) {
                        JsonObject jobj = jelem.getAsJsonObject();
                        KendoUtils.Filter filterSet = KendoUtils.processFilterJSON(jobj);
                        if (filterSet != null) {
                            savedServFilter = icon.getGmsArrayVar("__clientFilter");
                            icon.setGmsArrayVar("__clientFilter", filterSet);
                            restoreAttr = true;
                        }
                        KendoUtils.SortCols sortSet = KendoUtils.processSortJSON(jobj);
                        if (sortSet != null) {
                            savedServSort = icon.getGmsArrayVar("__clientSort");
                            icon.setGmsArrayVar("__clientSort", sortSet);
                            restoreAttr = true;
                        }
                    }
                } catch (Throwable e) {
                }
            }
        }
        // __cellsPerExport is set from the app manager before __html is read.
        icon.setGmsVar("__cellsPerExport", appMgr.cellsPerExport);
        html = (String) icon.getGmsArrayVar("__html");
        if (restoreAttr) {
            icon.setGmsArrayVar("__clientFilter", savedServFilter);
            icon.setGmsArrayVar("__clientSort", savedServSort);
        }
        return html;
    }

    /**
     * Null for a missing panel, a missing graph or an empty node list, so callers need only one
     * null check; getAllRtLinks does the same for links.
     */
    static GmsAppObjectArray getAllRtNodes(GmsRtViewPanel panel) {
        if (panel == null) {
            return null;
        }
        GmsNetGraph graph = panel.getNetGraph();
        if (graph == null) {
            return null;
        }
        GmsAppObjectArray nodes = graph.getNetNodes();
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }
        return nodes;

    }

    static GmsAppObjectArray getAllRtLinks(GmsRtViewPanel panel) {
        if (panel == null) {
            return null;
        }
        GmsNetGraph graph = panel.getNetGraph();
        if (graph == null) {
            return null;
        }
        GmsAppObjectArray nodes = graph.getNetLinks();
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }
        return nodes;

    }

    /**
     * Null when the app manager has no font extender.
     */
    HashMap<Integer, FontInfo> getExtFontMap() {
        if (historianBody.appManager.fontExtender != null) {
            return historianBody.appManager.fontExtender.getExtFontMap();
        }
        return null;
    }

    @Override
    public void fontsChanged() {
        pushToClients("clearExtFonts", null);
    }

    /**
     * Applies client scroll positions after initScrollableObjects has painted the table-like
     * objects. The string is pairs separated by dots, e.g. table1.V120.grid2.HMAX: V for vertical,
     * R for table rows and sort, anything else horizontal; values may be MIN, MAX or a number.
     */
    private void setScrollPos(GmsDisplayServerRtvPanel panel, GmsDispSrvDisplayRequest request, boolean newDisp) {
        initScrollableObjects(panel, newDisp);
        String spstr = request.scrollbarPositions;
        if (spstr == null || spstr.length() == 0) {
            return;
        }
        // A leading __json block is applied to tables and removed before the dot-separated pairs
        // are read.
        spstr = extractJsonFromScrollPosStr(panel, spstr);

        StringTokenizer st = new StringTokenizer(spstr, ".");
        String objName, sbInfo;
        GmsRtObject obj;
        GmsAppObject icon;
        char whch;
        SourceObjInfo soi;
        while (st.hasMoreTokens()) {
            objName = st.nextToken();
            if (!st.hasMoreTokens()) {
                break;
            }
            sbInfo = st.nextToken();
            soi = findSourceObject(panel, objName);
            if (soi == null) {
                continue;
            }
            obj = soi.object;
            icon = obj.getIcon();
            whch = sbInfo.charAt(0);
            if (whch == 'R') {
                processSbEntryForTable(sbInfo.substring(1), obj);
                continue;
            }
            String sbkey = whch == 'V' ? "verticalScrollBar" : "horizontalScrollBar";
            JScrollBar sb = (JScrollBar) icon.getGmsArrayVar(sbkey);
            // Scroll bars that are missing or hidden are skipped.
            if (sb == null || !sb.isVisible()) {
                continue;
            }
            String sbstr = sbInfo.substring(1);
            int val;
            if (sbstr.equalsIgnoreCase("MIN")) {
                val = sb.getMinimum();
            } else if (sbstr.equalsIgnoreCase("MAX")) {
                // MAX means the last full page: maximum 500 with visible amount 100 gives 400.
                val = sb.getMaximum() - sb.getVisibleAmount();
            } else {
                try {
                    val = Integer.parseInt(sbstr);
                } catch (Exception e) {
                    // A non-numeric value stops processing, leaving later entries unapplied.
                    return;
                }
            }
            int offs = sb.getValue();
            sb.setValue(val);
            // Scrolling a grid object forces a full update (updateMode 1).
            if (offs != val && GmsRtViewDisplayConverter.isGridObj(obj)) {
                request.updateMode = 1;
            }

        }
    }

    /**
     * Format start_end[_column_a|d]. Example R10_29_3_a sets rows 10 to 29 visible, then with
     * rowLabelMode above 0 column 3 becomes 2, sortColumnName gets that column's name and
     * ascending becomes 1. An out-of-range column sets an empty name.
     */
    private void processSbEntryForTable(String tableInfo, GmsRtObject obj) {
        GmsAppObject icon = obj.getIcon();
        String[] bits = tableInfo.split("_");
        if (bits.length < 2) {
            return;
        }
        int startRow = Integer.parseInt(bits[0]);
        int endRow = Integer.parseInt(bits[1]);
        icon.setGmsArrayVar("__clientVisRows", new int[]{startRow, endRow});

        if (bits.length < 4) {
            return;
        }
        int col = Integer.parseInt(bits[2]);
        GmsTabularData gtd = (GmsTabularData) icon.getGmsArrayVar("valueTable");

        if (gtd != null) {
            int rowLabelMode = icon.getGmsIntVar("rowLabelMode");
            if (rowLabelMode > 0) {
                col--;
            }
            String attval;
            if (col < 0 || col >= gtd.getNumColumns()) {
                attval = "";
            } else {
                attval = gtd.getColumnName(col);
            }
            icon.setGmsVar("sortColumnName", attval);
            attval = bits[3];
            int aval = attval.equals("a") ? 1 : 0;
            icon.setGmsVar("sortAscendingFlag", aval);
        }
    }

    /**
     * Paints each table-like node into a shared 1x1 offscreen image with the display server paint
     * flag set: every one on a new display, otherwise only those with __dispSrvScrollRangeChanged.
     * Composites are walked recursively; function objects and those useFlexObj accepts are
     * skipped.
     */
    private void initScrollableObjects(GmsRtViewPanel panel, boolean newDisp) {
        GmsAppObjectArray allNodes = getAllRtNodes(panel);
        if (allNodes == null) {
            return;
        }
        BufferedImage img;
        Graphics g = null;
        GmsRtObject obj;
        GmsAppObject icon;
        GmsAppObjectArray myArray = null;
        for (int ii = 0; ii < allNodes.size(); ii++) {
            obj = (GmsRtObject) allNodes.get(ii);
            icon = obj.getIcon();
            if ((icon instanceof GmsTableVariables)
                    && !obj.isFunction()
                    && !GmsRtViewDisplayConverter.useFlexObj(obj)) {
                if (obj.isComposite()) {
                    GmsRtViewPanel childPanel = (GmsRtViewPanel) obj.getGmsArrayVar("__rtvPanel");
                    initScrollableObjects(childPanel, newDisp);
                } else {
                    if (newDisp || icon.getGmsIntVar("__dispSrvScrollRangeChanged") != 0) {
                        if (g == null) {
                            img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                            g = img.getGraphics();
                        }
                        if (myArray == null) {
                            myArray = new GmsAppObjectArray();
                        }
                        myArray.add(icon);
                        GmsJRtViewDisplayGenPanel.setDisplayServerPaintFlag(obj, true);
                        myArray.paintObject(icon.getModel(), (GmsModel) icon.getModel(), g, null);
                        myArray.clear();
                    }
                }
            }
        }
        if (g != null) {
            g.dispose();
        }
    }

    //settings are in name1|value1|name2||name3|value3...
    //missing value means empty
    private void setLocalVars(GmsDisplayServerRtvPanel panel, String settings, int stickyClientId) {
        // Example: a|1|b||c|3 yields pairs (a,1), (b,"") and (c,3); a name not followed by a
        // delimiter ends parsing.
        ArrayList<String> list1 = new ArrayList<String>();
        String delim = "|";
        if (settings != null && settings.length() > 0) {
            StringTokenizer st = new StringTokenizer(settings, delim, true);
            String lname, val;
            while (st.hasMoreTokens()) {
                lname = st.nextToken();
                if (lname.equals(delim)) {
                    continue;
                }
                if (!st.hasMoreTokens() || !st.nextToken().equals(delim)) {
                    break;
                }
                val = "";
                if (st.hasMoreTokens() && (val = st.nextToken()).equals(delim)) {
                    val = "";
                }
                list1.add(lname);
                list1.add(val);
            }
        }
        //1. for each local var, look up its setting by name
        //2. if not found, use its initial value
        //3. remaining settings of the form object*var are set in that object's panel
        Vector dols = panel.getLocalVars();
        int jj;
        GmsRtViewLocalDataObject rdo;
        String lname;
        Object val;
        // Every non-system local var is reset to the client's setting, or to its initial value
        // when none came. Matched pairs are removed from list1, leaving only object-qualified
        // settings for the next loop.
        for (int ii = 0; dols != null && ii < dols.size(); ii++) {
            rdo = (GmsRtViewLocalDataObject) dols.get(ii);
            lname = rdo.getName();
            if (lname.startsWith("__")) {
                continue;
            }  //system var
            val = rdo.getInitialValue();
            for (jj = 0; jj < list1.size() - 1; jj = jj + 2) {
                if (list1.get(jj).equals(lname)) {
                    val = list1.remove(jj + 1);
                    list1.remove(jj);
                    break;
                }
            }
            setLocVar(panel, rdo, val);
        }

        int ix;
        for (int ii = 0; ii < list1.size() - 1; ii = ii + 2) {
            lname = (String) list1.get(ii);
            val = (String) list1.get(ii + 1); //actually a string for now
            // Remaining names need the form object*var with a non-empty object path, e.g.
            // grid1_0*$sel sets $sel in the panel of node 0 of grid1.
            if ((ix = lname.indexOf('*')) <= 0) {
                continue;
            }  //bad name     
            //find the object by the prefix, then set the local var in its panel
            String objName = lname.substring(0, ix);
            String lvName = lname.substring(ix + 1);
            SourceObjInfo src = findSourceObject(panel, objName);
            if (src == null) {
                continue;
            }
            GmsRtViewLocalDataObject ldo = src.panel.getLocalVar(lvName);
            src.panel.setLocalVarValue(ldo, val);
        }
        // Only calls with a client id set the connection string; an unknown id sets it to null.
        if (stickyClientId >= 0) {
            GmsRtViewLocalDataObject ldo = (GmsRtViewLocalDataObject) appMgr.localDs.getDataObjectByKey(panel.getGmsPanel(), "rtvDisplayServerConnectionString");
            setLocVar(panel, ldo, connStrings.get(stickyClientId));
        }
    }

    /**
     * Does nothing for a null ldo or an unchanged value, and never overwrites a tabular value with
     * a non-tabular one. With a panel, the value goes through it and control listeners are
     * notified; with null, the data object is updated and applied through the app's local data
     * source.
     */
    private void setLocVar(GmsRtViewPanel panel, GmsRtViewLocalDataObject ldo, Object val) {
        if (ldo == null) {
            return;
        }
        Object dfield = ldo.getDataField();
        if (val != dfield && (val == null || !val.equals(dfield))) {
            if (dfield instanceof GmsTabularData && !(val instanceof GmsTabularData)) {
                return;
            }
            if (panel != null) { //null panel is for global vars
                panel.setLocalVarValue(ldo, val);
                panel.localVarUpdatedFromControl(ldo.getName());
            } else {
                ldo.updateDataField(val);
                appMgr.localDs.applyData(ldo);
            }
        }
    }

    //the scroll position string may start with a __json...}:nosj__ block of
    //table settings; these are applied and the rest of the string is returned
    private String extractJsonFromScrollPosStr(GmsDisplayServerRtvPanel panel, String s) {
        // Example: __json{"t1":{...}}:nosj__t1.V20 applies the JSON for t1 and returns t1.V20. The
        // JSON keeps its closing brace and the 8 characters }:nosj__ are skipped. Without the end
        // marker only the __json prefix is removed.
        if (!s.startsWith("__json")){
            return s;
        }
        int ix = s.indexOf("}:nosj__");
        
        if (ix<0){
            return s.substring(6);
        }
        //objName->subobjson
        String json = s.substring(6,ix+1);
        s = s.substring(ix+8);
        try {
            JsonParser parser = new JsonParser();
            JsonElement jelem = parser.parse(json);
            if (!jelem.isJsonObject()) {
                return s;
            }
            JsonObject obj = jelem.getAsJsonObject();
 
            //For each entry, set things in panel
            for (Map.Entry<String, JsonElement> ent: obj.entrySet()){
                String name = ent.getKey();
                JsonObject obj2 = (JsonObject)ent.getValue();
                updateTableWithClientSettings(panel, name, obj2);
            }
        } catch (Throwable e){
            System.out.println("error parsing json from display "+panel.displayName+": "+json);
        }
        return s;
    }

    private void updateTableWithClientSettings(GmsDisplayServerRtvPanel panel, String objName, JsonObject obj){
        // Paging: skip 40 with pgsz 20 shows rows 40 to 59. Filter and sort are replaced from the
        // same object. A missing skip, pg or pgsz throws, which extractJsonFromScrollPosStr
        // catches and logs, leaving later tables unapplied.
        SourceObjInfo soi = findSourceObject(panel, objName);
        if (soi == null){ //problem!
            return;
        }
        GmsRtObject gso = soi.object;
        GmsAppObject icon = gso.getIcon();

        int skip = obj.get("skip").getAsInt();
        int page = obj.get("pg").getAsInt();
        int pgsz = obj.get("pgsz").getAsInt();
        
        int startRow = skip;
        int endRow = startRow+pgsz-1;
        icon.setGmsVar("__rowsPerPage", pgsz);
        icon.setGmsArrayVar("__clientVisRows", new int[] {startRow, endRow});
        icon.setGmsArrayVar("__clientFilter",  KendoUtils.processFilterJSON(obj));
        icon.setGmsArrayVar("__clientSort",  KendoUtils.processSortJSON(obj));
    }

    /**
     * Loads both logos once under logoLock and records their widths; if either is missing,
     * logoHeight becomes 0 and false is returned from then on.
     */
    private boolean loadLogo(Component comp) {
        if (logoHeight <= 0) {
            return false;
        }
        if (comp == null) {
            comp = getImgObserver();
        }
        synchronized (logoLock) {
            if (rightLogoImage == null) {
                rightLogoImage = GMS.loadImage(appMgr.gete9mannocilru(), comp);
                leftLogoImage = GMS.loadImage(appMgr.gete9mannocireweiv(), comp);
            }
        }
        if (rightLogoImage == null || leftLogoImage == null) {
            logoHeight = 0;
            return false;
        }
        leftLogoWidth = leftLogoImage.getWidth(comp);
        rightLogoWidth = rightLogoImage.getWidth(comp);
        return true;
    }
    /**
     * Created on first use as the image observer for loads and sizes when no component is given.
     */
    private JPanel imgObserver;

    private JPanel getImgObserver() {
        if (imgObserver == null) {
            imgObserver = new JPanel();
        }
        return imgObserver;
    }

    /**
     * Fills the top logoHeight rows of img white, draws the left logo 5 pixels in, a one-pixel
     * black rule between the two logos, and the right logo right-aligned with a 5 pixel margin.
     */
    private void paintLogo(BufferedImage img) {
        if (rightLogoImage == null || leftLogoImage == null || logoHeight <= 0) {
            return;
        }
        Graphics g = img.getGraphics();
        int width = img.getWidth();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, logoHeight);
        g.drawImage(leftLogoImage, 5, 5, null);
        g.setColor(Color.black);
        g.fillRect(leftLogoWidth + 10, 50 - 27, width - leftLogoWidth - 15, 1);
        g.drawImage(rightLogoImage, width - rightLogoWidth - 5, 50 - 25, null);
        g.dispose();
    }

    @Override
    public void gmsTimerFired(GmsTimerEvent evt) {
        appMgr.cleanupRtvPanels(false);
        return;
    }

    /**
     * Takes a percentage: 85 becomes 0.85, and values above 100 clamp to 1. Unparseable text
     * leaves quality unchanged; a negative number is stored as is, which genImgArray treats as
     * default quality.
     */
    static void setImageQuality(String qstr) {
        double a = -1;
        try {
            a = Double.valueOf(qstr);
        } catch (Throwable e) {
            System.out.println("bad quality option: " + qstr);
            return;
        }
        if (a > 100) {
            a = 100;
        }
        imageQuality = (float) (a / 100);
    }

    //tid info is now printed on each msg line if not tagged; if already added, like
    //from a function call, then we wont add again.
    static void traceMsg(String s) {
        if (s != null && !s.contains("tid=")) {
            s += ", tid=" + Thread.currentThread().getId();
        }
        System.out.println(s);
    }

    /**
     * Example: with the limit 1000, a 1500 character string prints its first 1000 characters
     * followed by " <truncated, 500 more chars>".
     */
    static void addSubsForTrace(StringBuilder sb, String subs) {
        if (subs == null) {
            sb.append("null");
            return;
        }
        if (subsTraceLim <= 0 || subs.length() < subsTraceLim) {
                sb.append(subs);
                return;
        }
        sb.append(subs.substring(0, subsTraceLim));
        sb.append(" <truncated, ");
        sb.append(subs.length() - subsTraceLim);
        sb.append(" more chars>");
    }

    /**
     * User subs then role subs, joined by a space; either alone when the other is null, and null
     * without both user and role.
     */
    private String getLoginSubs(String user, String role, String sessionTag) {
        if (user == null || role == null) {
            return null;
        }
        LoginInfo loginInfo = getLoginInfo(sessionTag, user, role);
        if (loginInfo == null) {
            return null;
        }
        if (loginInfo.userSubs == null) {
            return loginInfo.roleSubs;
        }
        if (loginInfo.roleSubs == null) {
            return loginInfo.userSubs;
        }
        return loginInfo.userSubs + " " + loginInfo.roleSubs;
    }

    /**
     * Returns the session's LoginInfo, creating it when absent and refreshing it in place when the
     * user or role differ. A null session tag uses the user name as key and a null role counts as
     * empty. Substitutions are reloaded from the managers on every create or refresh.
     */
    private LoginInfo getLoginInfo(String sessionTag, String user, String role) {
        if (user == null) {
            return null;
        }
        if (sessionTag == null) {
            sessionTag = user;
        }
        if (role == null) {
            role = "";
        }
        LoginInfo loginInfo = loginInfos.get(sessionTag);
        if (loginInfo != null && user.equals(loginInfo.userName) && role.equals(loginInfo.roleName)) {
            return loginInfo;
        }
        LoginInfo newInfo = null;
        if (loginInfo == null) {
            loginInfo = newInfo = new LoginInfo();
        }
        loginInfo.sessionId = sessionTag;
        loginInfo.userName = user;
        loginInfo.roleName = role;
        if (userManager != null) {
            loginInfo.userSubs = subVecsToString(userManager.getSubstitutions(user));
        }
        if (roleManager != null) {
            loginInfo.roleSubs = subVecsToString(roleManager.getSubstitutions(role));
        }
        if (newInfo != null) {
            loginInfos.put(loginInfo.sessionId, newInfo);
        }
        return loginInfo;
    }

    /**
     * Null arrays give an empty string; otherwise element 0 holds names and element 1 values.
     */
    private String subVecsToString(Vector[] arg) {

        if (arg != null) {
            return subVecsToString((Vector<String>) arg[0], (Vector<String>) arg[1]);
        }
        return "";
    }

    /**
     * Example: [$a, $b] and [1, x y] give $a:1 $b:'x y'.
     */
    private String subVecsToString(Vector<String> names, Vector<String> vals) {

        StringBuffer sb = new StringBuffer();
        for (int ii = 0; ii < names.size(); ii++) {
            if (ii > 0) {
                sb.append(' ');
            }
            String name = names.get(ii);
            String val = vals.get(ii);
            sb.append(name);
            sb.append(':');
            sb.append(quoteSubVal(val, true));
        }
        return sb.toString();
    }

    /**
     * Login state per session tag: the client id lets clientRemoved log the session out, and the
     * subs strings feed getLoginSubs.
     */
    class LoginInfo {

        String userName;
        String roleName;
        String sessionId;
        int clientId;
        String userSubs;
        String roleSubs;

    }

    /**
     * Runs once; later calls return at once. User and role files come from the app manager, and
     * both managers are activated before use.
     */
    private void initUserMgr() {
        if (userManager != null) {
            return;
        }
        //only do this the first time through
        String[] userAndRoleFiles = appMgr.getLoginFiles();
        String userFile = userAndRoleFiles[0];
        String roleFile = userAndRoleFiles[1];

        userManager = new GmsUserManager(userFile, null, appMgr);
        appMgr.sum(userManager);
        userManager.activate();
        roleManager = new GmsRoleManager(roleFile, "admin");
        roleManager.activate();
    }

    /**
     * Logs out the session's user only when it is still in loginInfos.
     */
    void cleanupSession(String sessionId) {
        LoginInfo loginInfo = loginInfos.remove(sessionId);
        if (loginInfo != null) {
            userManager.clientLogout(loginInfo.userName, loginInfo.roleName, loginInfo.sessionId);
        }
    }

    /**
     * The input is groups of 4 hex digits: the first group holds a length, and each later group is
     * XORed with the seed's characters in turn, wrapping around. Example: first group 0014 (20)
     * with a 4 character seed gives 20/2-4 = 6 output characters. Inputs under 4 characters or a
     * null seed are returned unchanged, and a non-positive length gives an empty string.
     */
    private String unscram(String s, String seed) {
        if (s == null || s.length() < 4) {
            return s;
        }
        if (seed == null) {
            return s;
        }
        // Characters above 'f' are replaced by '0' before hex parsing.
        char[] badIn = s.toCharArray();
        char badChar = '0';
        for (int ii = 0; ii < badIn.length; ii++) {
            if (badIn[ii] > 'f') {
                badIn[ii] = badChar;
            }
        }
        char[] sbk = seed.toCharArray();
        int len = getHexStringValue(badIn, 0);
        int newlen = (len / 2) - seed.length();
        if (newlen <= 0) {
            return "";
        }
        char[] newOne = new char[newlen];
        int sbkx = 0;
        int oix = 0;
        for (int ii = 4; ii < badIn.length - 3; ii += 4) {
            char ch1 = getHexStringValue(badIn, ii);
            if (sbkx >= sbk.length) {
                sbkx = 0;
            }
            ch1 = (char) (ch1 ^ sbk[sbkx++]);
            newOne[oix++] = ch1;
            if (oix == newlen) {
                break;
            }
        }
        return new String(newOne);
    }

    /**
     * Parses 4 hex digits starting at ix into one char, e.g. digits 0041 give the char with code
     * 65.
     */
    private char getHexStringValue(char[] ca, int ix) {
        String s = new String(ca, ix, 4);
        char ch = (char) Integer.parseInt(s, 16);
        return ch;
    }
    /**
     * Model size per .rtv name, filled by getRtvModelSize and never cleared here.
     */
    private Hashtable<String, Dimension> modelSizes = new Hashtable<String, Dimension>();

    /**
     * Results are cached per name with .rtv appended. A width or height of 1 or less, including
     * the -1 from an unreadable file, is replaced by 400 or 300.
     */
    Dimension getRtvModelSize(String rtvName, Component compo) {
        if (!rtvName.endsWith(".rtv")) {
            rtvName += ".rtv";
        }
        Dimension d = modelSizes.get(rtvName);
        if (d == null) {
            RtvFileParser parser = new RtvFileParser();
            if (compo == null) {
                compo = getImgObserver();
            }
            d = parser.getModelSize(rtvName, compo, historianBody);
            if (d.width <= 1) {
                d.width = 400;
            }
            if (d.height <= 1) {
                d.height = 300;
            }
            modelSizes.put(rtvName, d);
        }
        return d;
    }

    //our version grabs only the model size
    static class RtvFileParser implements DocumentHandler {

        private GmsXMLParser xmlParser;
        private int modelWidth;
        private int modelHeight;
        private Component imgObserverReal;

        RtvFileParser() {
            xmlParser = new GmsXMLParser();
        }

        /**
         * Returns -1 by -1 when localFileCheck refuses the file or the parse finds no model or
         * image element with a size.
         */
        public Dimension getModelSize(String rtvFileName, Component compo, GmsRtViewHistorianBody main) {
            modelWidth = -1;
            modelHeight = -1;
            if (!GmsRtViewDisplayServerDs.localFileCheck(rtvFileName)) {
                return new Dimension(modelWidth, modelHeight);
            }
            imgObserverReal = compo;
            xmlParser.setDocumentHandler(this);
            BufferedReader br = main.appManager.openBufferedReader(rtvFileName);
            xmlParser.parse(br);
            return new Dimension(modelWidth, modelHeight);
        }

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startElement(String str, AttributeList atlist)
                throws SAXException {
            // A root element without a version attribute turns on backslash quoting for the rest
            // of the parse.
            if (str.equals("rtview")) {
                String version = atlist.getValue("version");
                xmlParser.setBackslashQuoteFlag(version == null);
                return;
            }
            if (str.equals("model")) {
                parseModel(atlist);
                // Parsing stops after the first model or image element, so only that element sets
                // the size.
                xmlParser.stopParsing = true;
 
                return;
            }
            if (str.equals("image")) {
                parseDisplay(atlist);
                xmlParser.stopParsing = true;
                return;
            }

        }

        @Override
        public void endElement(String str)
                throws SAXException {
        }

        @Override
        public void characters(char ac[], int i, int j)
                throws SAXException {
        }

        @Override
        public void ignorableWhitespace(char ac[], int i, int j) throws SAXException {
        }

        @Override
        public void processingInstruction(String s, String s1)
                throws SAXException {
        }

        /**
         * Stops once both width and height are read; an imagefile attribute takes the size from
         * that image instead and ends the scan.
         */
        private void parseModel(AttributeList atlist) {
            int goal = 0;
            for (int ii = 0; ii < atlist.getLength() && goal < 2; ii++) {
                String attName = atlist.getName(ii);
                String attValue = atlist.getValue(ii);
                if (attName.equals("width")) {
                    modelWidth = Integer.valueOf(attValue);
                    goal++;
                } else if (attName.equals("height")) {
                    modelHeight = Integer.valueOf(attValue);
                    goal++;
                } else if (attName.equals("imagefile")) {
                    String logo = atlist.getValue(ii);
                    if (logo == null) {
                        continue;
                    }
                    Image img = GMS.loadImage(logo, imgObserverReal);
                    modelWidth = img.getWidth(imgObserverReal);
                    modelHeight = img.getHeight(imgObserverReal);
                    return;
                }
            }
        }

        /**
         * Size comes from the image named by the file attribute; without one the size stays -1 by
         * -1.
         */
        private void parseDisplay(AttributeList atlist) {
            String imageName = null;
            for (int ix = 0; ix < atlist.getLength(); ix++) {
                if (atlist.getName(ix).equals("file")) {
                    imageName = atlist.getValue(ix);
                    break;
                }
            }
            if (imageName == null) {
                return;
            }
            Image img = GMS.loadImage(imageName, imgObserverReal);
            modelWidth = img.getWidth(imgObserverReal);
            modelHeight = img.getHeight(imgObserverReal);
        }
    }

    //only for altering settings (jmx)
    int getDisplayTimeout() {
        return displayTimeout;
    }

    int getMaximumDisplayCount() {
        return maxDisplays;
    }

    int getNumberOfDisplays() {
        return appMgr.getPanelCount(true);
    }

    /**
     * Reports a percentage, with 75 when quality is unset.
     */
    float getImageQuality() {
        if (imageQuality < 0) {
            return 75;
        }
        return imageQuality * 100f;
    }

    /**
     * JMX table of open panels, indexed by a 1-based Display Number. The Last Reference Time
     * column is computed from panel.createTime with getDuration. Errors are printed and whatever
     * rows were added are returned.
     */
    TabularData getDisplayData() {

        List<GmsDisplayServerRtvPanel> panels = appMgr.getPanelListClone();
        if (panels == null) {
            return null;
        }

        String[] names = {"Display Number", "Display Name", "Substitutions", "Last Reference Time", "Preloaded", "Panel ID", "Session", "Panel Name"};
        OpenType types[] = {SimpleType.INTEGER, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.BOOLEAN, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};
        TabularData result = null;

        try {
            CompositeType ct = new CompositeType("DisplayData", "XXXX", names, names, types);
            final String[] idxs = {names[0]};
            TabularType tabType = new TabularType("typeName", "description", ct, idxs);
            result = new TabularDataSupport(tabType);
            HashMap map = new HashMap();
            long now = System.currentTimeMillis();
            int ix = 0;
            String data;
            for (GmsDisplayServerRtvPanel panel : panels) {
                ix++;
                map.put(names[0], ix);

                map.put(names[1], panel.displayName);

                map.put(names[2], getPanelSubs(panel));

                long lt = panel.createTime;
                data = "";
                if (lt >= 0) {
                    data = getDuration(lt, now);
                }
                map.put(names[3], data);

                map.put(names[4], panel.fixedResize);
                map.put(names[5], panel.getPanelId());
                map.put(names[6], panel.getSessionId());
                map.put(names[7], panel.getLayoutPanelName());

                result.put(new CompositeDataSupport(ct, map));
            }
        } catch (Exception e) {
            System.out.println("ERROR in getDisplayData(): " + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * JMX table of sessions keyed by session id, with durations since creation and last access.
     */
    TabularData getSessions() {
        List<SessionGlobMgr> sessions = appMgr.getSessions();
        if (sessions == null) {
            return null;
        }
        String[] names = {"Session ID", "Client Address", "Duration", "Last Reference Time", "User", "Role"};
        OpenType types[] = {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};
        TabularData result = null;

        try {
            CompositeType ct = new CompositeType("Sessions", "XXXXXX", names, names, types);
            final String[] idxs = {names[0]};
            TabularType tabType = new TabularType("sessions", "table of sessions", ct, idxs);
            result = new TabularDataSupport(tabType);
            HashMap map = new HashMap();
            long now = System.currentTimeMillis();

            String data;
            for (SessionGlobMgr session : sessions) {
                map.put(names[0], session.sessionId);
                map.put(names[1], session.sessionOwner);
                long lt = session.createdTime;
                data = "";
                if (lt >= 0) {
                    data = getDuration(lt, now);
                }
                map.put(names[2], data);
                lt = session.lastAccessTime;
                data = "";
                if (lt >= 0) {
                    data = getDuration(lt, now);
                }
                map.put(names[3], data);
                map.put(names[4], session.sessionUser);
                map.put(names[5], session.sessionRole);

                result.put(new CompositeDataSupport(ct, map));
            }
        } catch (Exception e) {
            System.out.println("ERROR in getSessionData(): " + e);
            e.printStackTrace();
        }
        return result;
    }

    private String getPanelSubs(GmsRtViewPanel panel) {
        if (panel == null) {
            return "";
        }
        String[] subs = appMgr.getSubsForPanel(panel, false);
        return GmsRtViewPanel.formatSubStrings(subs);
    }

    /**
     * Formats elapsed time as whole days, then two-digit hours, minutes and seconds. Example:
     * 90061 seconds gives 1 01:01:01. A negative start gives an empty string.
     */
    private String getDuration(long lt, long now) {
        if (lt < 0) {
            return "";
        }
        final int secPerDay = 24 * 60 * 60;
        final int secPerHour = 60 * 60;
        final int secPerMin = 60;
        long secs = (now - lt) / 1000;
        long hrs = secs / secPerDay;
        secs -= hrs * secPerDay;
        long mins = secs / secPerHour;
        secs -= mins * secPerHour;
        long minuts = secs / secPerMin;
        secs -= minuts * secPerMin;
        String bit = hrs + " ";
        if (mins < 10) {
            bit += "0";
        }
        bit += mins + ":";
        if (minuts < 10) {
            bit += "0";
        }
        bit += minuts + ":";
        if (secs < 10) {
            bit += "0";
        }
        bit += secs;
        return bit;
    }

    /**
     * Non-positive values are ignored and the current timeout stays.
     */
    void setDisplayTimeout(int timeoutStr) {
        if (timeoutStr > 0) {
            displayTimeout = timeoutStr;
        }
    }

    void setMaximumDisplayCount(int maxStr) {
        if (maxStr > 0) {
            maxDisplays = maxStr;
        }
    }

    /**
     * Above 100 clamps to 100 and negatives become 75, then the value goes through the string
     * setter and is stored divided by 100.
     */
    void setImageQuality(float quality) {
        if (quality > 100) {
            quality = 100;
        }
        if (quality < 0) {
            quality = 75;
        }

        GmsRtViewDisplayServerDs.setImageQuality(Float.toString(quality));
    }

    static void setPngCompression(int compress) {
        // Stored as is; genImgArray treats a negative value as 9.
        pngCompression = compress;
    }

    void clearDisplayCache() {
        clearDisplayCache(true);
    }

    /**
     * Closes every panel, optionally tells clients to clear their reply caches, then preloads
     * displays again.
     */
    private void clearDisplayCache(boolean notify) {
        appMgr.closeAllRtvPanels();
        if (notify) {
            pushToClients("clearReplyCache", null);
        }
        appMgr.preloadDisplays();
    }
}
