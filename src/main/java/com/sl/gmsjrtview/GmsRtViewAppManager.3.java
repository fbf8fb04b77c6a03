package com.sl.gmsjrtview;

import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModelOptions;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTextUtil;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunPopupListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class GmsRtViewAppManager extends GmsAppManager
    implements GmsRtvPropertiesUpdateListener,
               GmsRtvPropertyHandler,
               GmsMessageListener, GmsMouseListener,
               GmsMouseMotionListener,
               GmsReportCallback,
               GmsRunPopupListener {

  private String appName;
  private String baseAppName;
  private String dataServerPassword;

  public String rtvHome = null;
  private GmsRtViewUIInt uiInterface;
  private GmsMessageListener messageListener;
  private GmsRtViewJmxAgent jmxAgent = null;

  String optionsFileName = "OPTIONS.ini";
  public GmsRtViewPanel mainRtvPanel = null;
  public String configFileName = "PANELS.ini";
  private Hashtable<String, GmsRtViewPanel> panelTable;
  private Hashtable<String, String> optionValues = new Hashtable<String, String>();
  int optionCount;

  private String dataServerSpec; // an override for the server url

  Vector<String> cachedNames = new Vector<String>();
  Vector<String> cachedValues = new Vector<String>();

  private boolean addCustomDsToManager = false;
  private boolean modelFlag49 = false;

  GmsRtViewDs dataSource;
  private boolean modelFlag50 = false;
  private boolean modelFlag51 = false;
  private boolean jmsLicensed = false;
  private boolean emsLicensed = false;
  private boolean modelFlag54 = false;
  private boolean jmxLicensed = false;
  private boolean modelFlag56 = false;
  private boolean lbmLicensed = false;
  private boolean modelFlag58 = false;
  private boolean cacheLicensed = false;
  private boolean alertLicensed = false;
  private boolean ibmLicensed = false;
  private boolean licensed = false;
  private boolean modelFlag63 = false;
  private boolean modelFlag64 = false;
  private boolean modelFlag65 = false;
  private boolean log4jLicensed = false;
  private boolean modelFlag67 = false;
  private boolean highContrast = false;
  private boolean agentLicensed = false;
  private boolean cmdbLicensed = false;
  private boolean modelFlag71 = false;
  private boolean httpRestLicensed = false;
  private boolean httpLicensed = false;

  private GmsRtViewPanel functionPanel;

  public boolean showLogCat = false;
  public String currentLogCatStr = "rtview";


  public RTVLog.RTVLog4jLevel log4jLevel = RTVLog.RTVLog4jLevel.INFO;

  GmsRtViewCustomRtvAppManager customAppManager = null;

  boolean initialized = false;

  private static GmsRtViewModelDesc modelDesc = null;

  boolean emsMgrEditableFlag = true;

  private String commandUser = null;
  private String commandPassword = null;

  boolean processingFlag = false;

  // Login
  private GmsRoleManager roleManager = null;
  GmsUserManager userManager = null;
  private boolean rtvCredentialsSet;
  private String rtvUser;
  private String rtvPass;
  private String rtvSign;
  private String rtvRole;

  private int clientType = GmsRtViewDs.NO_LOGIN;
  private boolean saveUsersFlag = false;
  String lastErrorMessage = null;
  String rolesFileName = null;

  private static String versionString = "Unknown Version";
  private static String dateString = "Unknown Date";
  private static String buildString = "Unknown Build";
  private static String derivInfo0 = null;
  private static String derivInfo1 = null;
  private static String derivInfo2 = null;
  private static String currentConfiguration = null;
  private static String derivInfo4 = null;
  private static String derivInfo5 = null;
  private static boolean initDone = false;
  private static boolean extensionsLoaded = true;
  static String defaultTitle = "SL-GMS RTView API";
  static long productBuild = 8780109L;
  static int buildId = 16473;

  private boolean exitRequested;

  private boolean heartbeatEnabled = false;

  private int heartbeatPeriod = 0;
  private String heartbeatCommand = null; // command to run
  private HeartbeatRunner heartbeatRunner;

  boolean keepAspectRatio = false;

  GmsRtViewStyleSheetHandler styleSheetHandler =
      new GmsRtViewStyleSheetHandler();

  public boolean applyStylesToEditWindow = true;

  private boolean canEditPanel(GmsRtViewPanel chosen) {
    if (applyStylesToEditWindow) {
      return true;
    }
    if (chosen == mainRtvPanel) {
      Object msgCmd[] = new Object[2];
      msgCmd[0] = chosen;
      msgCmd[1] = false;
      messageListener.invokeMessage("is_main_builder_panel",
                                    msgCmd);
      boolean ret = ((Boolean)msgCmd[1]).booleanValue();

      return !ret;
    }
    return true;
  }

  public void startHeartbeat() {
      if (!heartbeatEnabled) {
          return;
      }
      if (heartbeatPeriod <= 0) {
          return;
      }
      if (heartbeatCommand == null || heartbeatCommand.length() == 0) {
          return;
      }
      try {
          heartbeatRunner = new HeartbeatRunner(heartbeatCommand, heartbeatPeriod);
          heartbeatRunner.start();
      } catch (Exception e) {
          // do nothing
      } catch (Error e) {
          // do nothing
      }
  }

  public void stopHeartbeat() {
      if (heartbeatRunner != null) {
          heartbeatRunner.stop();
          heartbeatRunner = null;
      }
  }

  public String getHeartbeatCommand() {
      return heartbeatCommand;
  }

  public boolean isHeartbeatEnabled() {
      return heartbeatEnabled;
  }

  public int getHeartbeatPeriod() {
      return heartbeatPeriod;
  }

  public void updateHeartbeatOptions(boolean enabled, int period, String command) {
      boolean changedOptions = false;
      if (command != null && !command.equals(heartbeatCommand)) {
          changedOptions = true;
          heartbeatCommand = command;
      }
      if (enabled != heartbeatEnabled) {
          changedOptions = true;
          heartbeatEnabled = enabled;
      }
      if (period != heartbeatPeriod) {
          changedOptions = true;
          heartbeatPeriod = period;
      }
      if (changedOptions) {
          if (heartbeatRunner != null) {
              stopHeartbeat();
          }
          if (enabled) {
              startHeartbeat();
          }
      }
  }

  private String applyLog4jLevel (String level) {
    String msg ="INFO";
        if (level == null) {
          log4jLevel =  RTVLog.RTVLog4jLevel.INFO;
          return msg;
        }
        if (level.equalsIgnoreCase("INFO")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.INFO;
          msg ="INFO";
        }
        else if (level.equalsIgnoreCase("OFF")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.OFF;
          msg ="OFF";
        }
        else if (level.equalsIgnoreCase("FATAL")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.FATAL;
          msg ="FATAL";
        }
        else if (level.equalsIgnoreCase("ERROR")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.ERROR;
          msg ="ERROR";
        }
        else if (level.equalsIgnoreCase("WARN")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.WARN;
          msg ="WARN";
        }
        else if (level.equalsIgnoreCase("DEBUG")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.DEBUG;
          msg ="DEBUG";
        }
        else if (level.equalsIgnoreCase("TRACE")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.TRACE;
          msg ="TRACE";
        }
        else if (level.equalsIgnoreCase("ALL")) {
          log4jLevel =  RTVLog.RTVLog4jLevel.ALL;
          msg ="ALL";
        }
        else  {
          log4jLevel =  RTVLog.RTVLog4jLevel.INFO;
          msg ="INFO";
        }
        return msg;
  }

  public void setDSTraceValues(String dsName, int traceLevel, boolean tracePerf) {
    LogEntry found = findLogEntry(dsName);
    if(found != null) {
        found.setTraceLevel(traceLevel);
       found.setTraceUpdates(tracePerf);
    }
  }


  public void setCurrentLogCat (String str) {
	   if (showLogCat) {
	       currentLogCatStr = "rtview";
	   }
  }


  public void stopApplication() {
      if (customAppManager != null) {
          try {
              customAppManager.stopApplication();
          } catch (Throwable e) {
              System.out.println("WARNING: customRtvAppManager failed to shutdown cleanly: " + e);
          }
      }

      stopHeartbeat();

      Enumeration allPanels = GmsRunPanel.getAllRunPanels();
      while (allPanels.hasMoreElements()) {
          GmsRunPanel aPanel = (GmsRunPanel)allPanels.nextElement();
          if (aPanel instanceof GmsRtViewPanel) {
              aPanel.gmsPanel.setVisible(false);
              GmsRtViewPanel theRtViewPanel = (GmsRtViewPanel)aPanel;
              theRtViewPanel.removeAllListeners();
              theRtViewPanel.deleteAllObjects();
          }
      }
      Enumeration allDataSources = getDataSources();
      while (allDataSources.hasMoreElements()) {
          GmsRtViewDs aDataSource = (GmsRtViewDs)allDataSources.nextElement();
          String dsKey = aDataSource.getDsKey();
          try {
              aDataSource.terminateData();
          } catch (Throwable e) {
              System.out.println("WARNING: data source <" + dsKey + "> failed to shutdown cleanly: " + e);
          }
      }
      closeAllPanels();

      GmsRtViewPanel.clearDisplayCache();
      if (functionPanel != null) {
          functionPanel.invokeMessage("panel_closed", functionPanel);
          functionPanel = null;
      }
      if (jmxAgent != null) {
          try {
              jmxAgent.unregister();
          } catch (Throwable e) {
          }
      }
  }

    private void closeAllPanels() {
        if (panelTable != null) {
            Enumeration enumeration = panelTable.keys();

            while (enumeration.hasMoreElements()) {
                String panelName = (String)enumeration.nextElement();
                GmsRtViewPanel panel = panelTable.get(panelName);
                if (panel != null) {
                    panel.invokeMessage("panel_closed", panel);
                }
                panelTable.remove(panelName);
            }
        }

    }

    public void setUI(GmsRtViewUIInt mainUIInterface) {
        uiInterface = mainUIInterface;
    }

    public GmsRtViewUIInt getUI() {
        return uiInterface;
    }

    /**
     * Set the application name.
     *
     * @param name the application name
     */
    public void setAppName(String name) {
        appName = name;
        baseAppName = name;
        if (modelDesc.gete9man() != null) {
            appName = modelDesc.gete9man() + " " + appName;
        }
    }

    public String getAppName(boolean decorate) {
        if (decorate) {
            if (dataServerPassword == null) {
                dataServerPassword = decorateAppName(appName);
            }

            return dataServerPassword;
        } else {
            return appName;
        }
    }

    public String [] getDerivInfo() {
        if (derivInfo0 == null || derivInfo0.trim().length() == 0) {
            return null;
        }

        return new String [] {derivInfo0, derivInfo1, derivInfo2, currentConfiguration, derivInfo4,
                              derivInfo4 != null ? derivInfo5 : null};
    }

    public String getBuildNumber() {
        return buildString;
    }

    // Insert the trademark symbol after "RTView" in the app name

    private String decorateAppName (String appName) {
        if (appName == null) {
            return appName;
        }

        // get trademark and format

        String tmSymbol;

        if (modelDesc.gete9man() != null) {
            String e9sp = modelDesc.getr9tsger();

            if (e9sp != null) {
                appName = modelDesc.gete9man() + "(" + e9sp + ") " + baseAppName;
                tmSymbol = "(R)";
            } else {
                tmSymbol = "(TM)";
            }
        } else {
            tmSymbol = "(R)";
        }

        int ix = appName.indexOf("RTView");

        if (ix < 0) {
            return appName;
        }

        return appName.substring(0,ix+6) + tmSymbol + appName.substring(ix+6);
    }


    private void resolveRtvHome() {
        if (GMS.isApplet()) {
            return;
        }

        rtvHome = null;

        try {
            rtvHome = System.getProperty("RTV_HOME");
        } catch (SecurityException ex ) {
            rtvHome = null;
        }

        if (rtvHome == null) {
            try {
                rtvHome = System.getProperty("user.home");
            } catch (SecurityException ex ) {
                rtvHome = null;
            }
        }

        if (rtvHome == null) {
            rtvHome = ".";       // worst case
        }
    }

    private void initLogin() {
        if (clientType < 2) {
            clientType = GmsRtViewDs.SINGLE_CLIENT_LOGIN;
        }
        String userSpec = lastErrorMessage;
        if (userSpec == null) {
            userSpec = "users.xml";
        }

        String roleSpec = rolesFileName;
        if (roleSpec == null) {
            roleSpec = "roles.xml";
        }

        userManager = new GmsUserManager(userSpec, uiInterface, this);
        if (rtvCredentialsSet) {
            if (rtvSign != null) {
                userManager.setSignOnInfo(null, rtvSign, rtvRole);
            } else {
                userManager.setSignOnInfo(rtvUser, rtvPass, rtvRole);
            }
        }
        if (dataServerSpec != null) {
            userManager.setServerUrl(dataServerSpec);
        }
        if (!userManager.activate()) {
            if (GMS.isApplet()) {
                stopApplication();
                throw new SecurityException("ERROR: Invalid login.");
            } else {
                System.exit(0);
            }
        } else {
            roleManager = new GmsRoleManager(roleSpec, userManager.getCurrentRole());
            if (!roleManager.activate()) {
                if (!GMS.isApplet()) {
                    System.exit(0);
                } else {
                    makeNewRtViewInPanel(mainRtvPanel, true, "com.sl.gmsjrtview.m_basemodel");
                    stopApplication();
                }
            }
        }

        commandUser = userManager.getCurrentUser();
        commandPassword = userManager.getPassword(commandUser);

        Vector[] opVec = userManager.getCurrentSubstitutions();
        for (int i = 0; i < opVec[0].size(); i++) {
            optionValues.put(opVec[0].elementAt(i).toString(),
                             opVec[1].elementAt(i).toString());
            optionCount++;
        }

        opVec = roleManager.getSubstitutions(userManager.getCurrentRole());
        for (int i = 0; i < opVec[0].size(); i++) {
            optionValues.put(opVec[0].elementAt(i).toString(), opVec[1].elementAt(i).toString());
            optionCount++;
        }
        if (securityOk() && saveUsersFlag && !GMS.isApplet()) {
            userManager.saveUsers();
        }

        if (processingFlag) {
            if (!securityOk()) {
                emsMgrEditableFlag = false;
            }
        }
    }

    public boolean securityOk() {
        if (userManager == null || userManager.getCurrentRole() == null) {
            return false;
        }
        return userManager.getCurrentRole().equals("admin") ? true : false;
    }

    public boolean emsMgrEditable() {
        if (!emsMgrEditableFlag) {
            return true;
        }
        return userManager.getCurrentRole().equals("admin") ? true : false;
    }

    public boolean isAllowed(String action) {
        if (roleManager != null) {
            return roleManager.isAllowed(action);
        }
        return true;
    }

    public boolean isAllowed(String s1, String s2, String fName) {
        if (roleManager != null) {
            return roleManager.isAllowed(s1, s2, fName);
        }
        return true;
    }

    public String[] getLoginFiles() {
        String userSpec = lastErrorMessage;
        if (userSpec == null) {
            userSpec = "users.xml";
        }

        String roleSpec = rolesFileName;
        if (roleSpec == null) {
            roleSpec = "roles.xml";
        }
        return new String[] {userSpec, roleSpec};
    }

    public boolean changeRole(String newRole, String fileName) {
    if (userManager == null || newRole == null || roleManager == null) {
      return false;
    }
    if (GmsRtViewDs.isDataServer() || GmsRtViewDs.isDisplayServer()) {
      return false;
    }

        String oldRole = userManager.getCurrentRole();
        if (newRole.equals(oldRole)) {
            return false;
        }

        Vector [] oldSubs = roleManager.getSubstitutions(oldRole);

        if (!userManager.selectRole(newRole, roleManager)) {
            return false;
        }

        Vector [] newSubs = roleManager.getSubstitutions(newRole);

        // remove all optionVal for the sub vars that belong to
        // the old role but not the new role
        for (Iterator itr = oldSubs[0].iterator();
             itr.hasNext(); ) {
            String oldKey = (String)itr.next();
            if (!newSubs[0].contains(oldKey)) {
                optionValues.remove(oldKey);
                optionCount++;
            }
        }

        // update all optionVal for the new vars
        // or existing vars that share between two roles

        for (int i = 0; i < newSubs[0].size(); i++) {
            String oldVal = (String)((Hashtable)optionValues).put(newSubs[0].get(i), newSubs[1].get(i));
            if (oldVal == null) {
                optionCount++;
            }
        }

        if (!(uiInterface instanceof GmsJRtViewUI)) {
            return true;
        }

    // refresh for new role's data source list
    updateData();

    if (fileName != null && fileName.length() > 0) {
      configFileName = fileName;
    }

    GmsJRtViewUI jrtvui = (GmsJRtViewUI)uiInterface;
    if (!jrtvui.configFileRead || !(jrtvui.reloadPanels(configFileName))) {
      if (mainRtvPanel != null && !isAllowed(mainRtvPanel.rtvFileName)) {
        makeNewRtViewInPanel(mainRtvPanel, true, "com.sl.gmsjrtview.m_basemodel");
      }
    }


    return true;
    }

    protected void setLF(String userSpec, String roleSpec) {
        if (userSpec != null && userSpec.length() > 0) {
            lastErrorMessage = userSpec;
        }
        if (roleSpec != null && roleSpec.length() > 0) {
            rolesFileName = roleSpec;
        }
    }

    public void setClientType(int xxx) {
        clientType = xxx;
    }

    public String gpwfu(String u) {
        if (userManager == null) {
            return null;
        }

        return userManager.getPassword(u);
    }

    public void sum(GmsUserManager um) {
        userManager = um;
    }

    public String getUserName() {
        return commandUser;
    }

    public String getRole() {
        return userManager == null ? null : userManager.getCurrentRole();
    }

    public String getSignOnString() {
        if (commandUser == null) {
            return null;
        }
        String pw = commandPassword;
        if (pw == null) {
            pw = "";
        }

        return GmsTextUtil.scramble(commandUser + " " + pw, null);
    }

    protected String getSessionIdForPanel(GmsPanelType aPanelType) {
        return "";
    }

    protected void setPanelHasGlobalRefs(GmsPanelType aPanelType) {
    }


    public static void setProductName(String name) {
        defaultTitle = name;
        extensionsLoaded = false;
    }


    public static void setProductBuild(long build) {
        productBuild = build;
    }


    public static void setProductOnly(int productId) {
        buildId = productId;
    }

    public static String getVersion() {
        if (!initDone) {
            initVersionInfo();
        }
        return defaultTitle + ": " + versionString + ", " + dateString;
    }


    public static long getBuild() {
        return productBuild;
    }

    private void initModelFlags(boolean queryModel) {
        if (queryModel) {
            queryModelFlags();
        } else {
            enableAllModelFlags();
        }
    }

    // Each flag is set when the model focus for its option code is available
    private void queryModelFlags() {
        if (exitRequested) {
            return;
        }
        modelFlag50 = GmsModelOptions.setModelFocus(16984) >= 0;
        modelFlag49 = GmsModelOptions.setModelFocus(17496) >= 0;
        addCustomDsToManager = GmsModelOptions.setModelFocus(49240) >= 0;
        modelFlag51 = GmsModelOptions.setModelFocus(20568) >= 0;
        jmsLicensed = GmsModelOptions.setModelFocus(82008) >= 0;
        emsLicensed = GmsModelOptions.setModelFocus(16473) >= 0;
        modelFlag54 = GmsModelOptions.setModelFocus(147544) >= 0;
        jmxLicensed = GmsModelOptions.setModelFocus(278616) >= 0;
        modelFlag56 = GmsModelOptions.setModelFocus(1065048) >= 0;
        lbmLicensed = GmsModelOptions.setModelFocus(2113624) >= 0;
        modelFlag58 = GmsModelOptions.setModelFocus(4210776) >= 0;
        ibmLicensed = GmsModelOptions.setModelFocus(540760) >= 0;
        licensed = GmsModelOptions.setModelFocus(540760) >= 0;
        modelFlag63 = GmsModelOptions.setModelFocus(-1073741824) >= 0;
        modelFlag64 = GmsModelOptions.setModelFocus(-2139078568) >= 0;
        modelFlag65 = GmsModelOptions.setModelFocus(-2147458984) >= 0;
        log4jLicensed = GmsModelOptions.setModelFocus(-2147466664) >= 0;
        modelFlag67 = GmsModelOptions.setModelFocus(-2147336104) >= 0;
        highContrast = GmsModelOptions.setModelFocus(-2147467174) >= 0;
        agentLicensed = GmsModelOptions.setModelFocus(-2147401640) >= 0;
        cmdbLicensed = GmsModelOptions.setModelFocus(-1879031720) >= 0;
        modelFlag71 = GmsModelOptions.setModelFocus(-2147467172) >= 0;
        httpRestLicensed = GmsModelOptions.setModelFocus(-2130689960) >= 0;
        httpLicensed = GmsModelOptions.setModelFocus(-2147463080) >= 0;
        cacheLicensed = true;
        alertLicensed = true;
    }

    private void enableAllModelFlags() {
        modelFlag50 = true;
        modelFlag49 = true;
        addCustomDsToManager = true;
        modelFlag51 = true;
        jmsLicensed = true;
        emsLicensed = true;
        modelFlag54 = true;
        jmxLicensed = true;
        ibmLicensed = true;
        licensed = true;
        modelFlag56 = true;
        lbmLicensed = true;
        modelFlag58 = true;
        modelFlag63 = true;
        modelFlag64 = true;
        modelFlag65 = true;
        log4jLicensed = true;
        modelFlag67 = true;
        highContrast = true;
        agentLicensed = true;
        cmdbLicensed = true;
        modelFlag71 = true;
        httpRestLicensed = true;
        httpLicensed = true;
        cacheLicensed = true;
        alertLicensed = true;
    }
}
