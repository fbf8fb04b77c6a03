package com.sl.gmsjrtview;
import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjproperties.GmsRtvPropertiesHandler;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunFrame;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunPopupListener;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class GmsRtViewAppManager extends GmsAppManager implements GmsRtvPropertiesUpdateListener,
                                                                  GmsRtvPropertyHandler, GmsMessageListener,
								  GmsMouseListener, GmsMouseMotionListener,
								  GmsReportCallback, GmsRunPopupListener {

  //
  //  Miscellaneous instance variables -
  //
  private GmsMouseListener mouseListener;
  private GmsMouseMotionListener mouseMotionListener;

  String optionsFileName = "OPTIONS.ini";  // file containing option settings
  String colorsFileName = "COLORS.ini";    // file containing colors
  public GmsRtViewPanel mainRtvPanel = null;  // main diagram loaded at startup

  private Applet applet;

  Vector<String> cachedValues = new Vector<>();

  //
  //  Data sources.
  //
  GmsRtViewXmlDs xmlDs;	    // in-line XML data source, used when a command names a server
  public GmsRtViewLocalDs localDs;  // holds local data, e.g. from edited tables

  //
  //  Mouse-over listener controls.
  //
  public boolean enableMouseOverListeners = true;  // controlling variable

  private Vector<GmsMouseMotionListener> mouseOverListeners = new Vector<>();  // listeners to be run when mouse is over

  //
  //  Miscellaneous instance variables -
  //
  boolean initialized = false;

  //
  //  Custom command handling.
  //
  public String customCommandHandlerClassName = "MyCommandHandler";

  private GmsRtViewCustomCommandHandler customCommandHandler = null;  // if a custom handler is defined
  private boolean customHandlerLoadAttempted = false;                 // set true if we've tried to load handler

  //
  //  User and password applied to commands that give none.
  //
  private String commandUser = null;
  private String commandPassword = null;


  //
  //  Trace flags.
  //
  public boolean tracePropQueries = false;  // causes logging of service requests for properties
  private boolean propTimingFlag = false;   // set true to time properties loading
  public boolean tracePropInfo = false;     // causes printing of all loaded properties



  GmsRtvPropertiesHandler propertiesHandler = null;

  Object lock = new Object();

  //
  //  Quotes the value part of any "name:value" argument that contains a space.
  //
  private String normalizeCommand(String cmd) {
  
    StringTokenizer st = new StringTokenizer(cmd);
    if (! st.hasMoreTokens()) return cmd;
  
    String word = st.nextToken();
    if (! st.hasMoreTokens()) return cmd;
  
    StringBuffer buf = new StringBuffer();
    buf.append(word);
  
    //
    //  Compress tags into single token.
    //
    if (word.startsWith("$")) {
      buf.append(" ");
      buf.append(st.nextToken());
    }
  
    if (! st.hasMoreTokens()) return cmd;
  
    while (st.hasMoreTokens()) {
      word = GmsRtViewDs.nextString(st);
      if (word.indexOf(" ") > 0) {
        int ind = word.indexOf(":");
        if (ind >= 0) {
          word = word.substring(0, ind+1) + "'" + word.substring(ind+1) + "'";
        }
      }
      buf.append(" ");
      buf.append(word);
    }
  
    return buf.toString();
  }

  public boolean executeShellCommand(String cmd) {
    GmsRtViewCommandStatus status = GmsRtViewCommand.execSysCmd(cmd, this);
    if ((status == null) || (status.status == -1)) return false;
    return true;
  }
  
  public boolean executeUrlCommand(String cmd) {
    GmsRtViewCommandStatus status = GmsRtViewCommand.execUrlCmd(cmd, this);
    if ((status == null) || (status.status == -1)) return false;
    return true;
  }

  public boolean executeEmailCommand(String cmd, GmsRtObject object) {
    GmsRtViewCommandStatus status = GmsRtViewCommand.execEmailCmd(cmd, this, object);
    if ((status == null) || (status.status == -1)) return false;
    return true;
  }

  public boolean executeCloseCommand(String targetPanel, GmsNetObject object) {
    GmsPanelType panel = null;
    if ((targetPanel == null) || (targetPanel.equals("")) || (targetPanel.equals("-"))) {
      if (object != null) panel = object.getPanel();
      else {
        panel = GmsRunPanel.getLastEventPanel();
      }
    } else {
      GmsRtViewPanel runPanel = getPanelByName(targetPanel);
      if (runPanel != null) panel = runPanel.getGmsPanel();
    }
  
    GmsRunPanel runPanel = null;
    if (panel != null) runPanel = GmsRunPanel.getRunPanelFromPanel(panel);
  
    Window window = getWindowForPanel(runPanel);
    if (window == null) return false;
  
    //
    //  Do not close main window.
    //
    if (window == getWindowForPanel((GmsRunPanel)mainRtvPanel)) {
      System.out.println("ERROR: The main window may not be closed by a Close Window command.");
      return false;
    }
  
    //
    //  Invoke message letting application know which panel is being closed.
    //
    invokeMessage("panel_closed", runPanel);
  
    //
    //  Get rid of window.
    //
    window.dispose();
  
    return true;
  }

  //
  //  If serverName is not blank, then executes command using the
  //  in-line XML data source.
  //
  public GmsRtViewCommandStatus executeCommand(GmsRtViewCommand command) {

    GmsRtViewCommandStatus status = new GmsRtViewCommandStatus();

    if (command == null) return status;
    status.status = -1;

    String commandString = command.commandString;
    String serverName = command.serverName;
    if ((serverName != null) && (serverName.length() == 0 || serverName.equals("__none"))) {
      serverName = null;
    }

    //
    //  Handle any system command.
    //
    if (commandString.startsWith("system ") && (serverName == null)) {
      status = runSystemCommand(command);
      return status;
    }

    //
    //  Determine data source for command.
    //
    GmsRtViewDs ds = null;
    if (serverName != null) {
      ds = xmlDs;      // provided by in-line XML
    } else {
      ds = getDsForCommand(commandString);
    }
    if (ds == null) {
      status.message = "ERROR: Invalid command: " + commandString;
      return status;
    }

    //
    //  Set user and password in command if possible.
    //
    if ((commandUser != null) && (command.user == null)) {
      command.user = commandUser;
      command.pwd = commandPassword;
    }

    status = ds.executeCommand(command);
    return status;
  }

  public GmsRtViewCommandStatus executeCommands(List<GmsRtViewCommand> commandArray, String serverName) {

    GmsRtViewCommandStatus status = new GmsRtViewCommandStatus();
    if ((commandArray == null) || (commandArray.size() == 0)) return status;

    //
    //  A single command, or commands without a server name, are executed one by one.
    //
    if ((commandArray.size() == 1) || (serverName == null) || (serverName.length() == 0) ||
        serverName.equals("__none")) {
      for (GmsRtViewCommand command : commandArray) {
        command.serverName = serverName;
        status = executeCommand(command);
      }
      return status;
    }

    status = xmlDs.executeCommands(commandArray, serverName);
    return status;
  }

  //
  //  Locates window that owns the given runPanel.
  //
  private Window getWindowForPanel(GmsRunPanel runPanel) {
    Container container = null;
    if (runPanel != null) {
      container = (Container)runPanel.getGmsPanel();
      while ((container != null) && (!(container instanceof Dialog)) && (!(container instanceof Frame))) {
        container = container.getParent();
      }
    }
    return (Window)container;
  }
  
  private GmsRtViewCommandStatus executeCustomSystemCommand(GmsRtViewCommand command) {

    if ((command == null) || (command.commandString == null)) return null;
    String cmd = command.commandString;

    //
    //  Handle old style special system commands.
    //
    if (cmd.startsWith("system cust ")) {
      command.commandString = cmd.substring("system cust ".length());
    }
    if (command.commandString.equals("rtvapm_change_role"))
      return GmsRtViewCommand.execChangeRole(command, this);
    if (command.commandString.equals("rtvapm_logout")) {
      invokeMessage("exit", null);
      return new GmsRtViewCommandStatus();
    }

    //
    //  Load the custom handler once.
    //
    synchronized(lock) {
      if ((customCommandHandler == null) && (!customHandlerLoadAttempted)) {
        customHandlerLoadAttempted = true;

        try {
          customCommandHandler = (GmsRtViewCustomCommandHandler) GMS.newObjectByClassName(customCommandHandlerClassName);
          customCommandHandler.initialize(this);
        } catch(ClassNotFoundException ex1) {
          return null;   // no handler so nothing to do here
        } catch(Exception ex2) {
          if (ex2.getClass().getName().equals("java.security.AccessControlException"))
            System.out.println("ERROR: Unable to load " + customCommandHandlerClassName +
                               ". Pack it into one of your applet jars and restart the browser.");
          else
            System.out.println("Unable to load " + customCommandHandlerClassName + ": " + ex2);
          return null;
        }
      }
    }

    if (customCommandHandler == null) return null;  // nothing to do
    return customCommandHandler.invokeCommand(command);   // give command to handler if there is one
  }

  //
  //  Massages properties defined in a JSON formatted string before going to JSON handling.
  //
  public String preProcessJsonProps(String string, String rootPath, boolean caseFlag) {
    return GmsRtViewPropCommands.preProcessJsonProps(string, rootPath, caseFlag, this);
  }


  //
  //  Converts Color to hex string suitable for html.
  //
  public static String colorToHexString(Color color) {
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();
    String string = "#";
    if (r < 16) string = string + "0";
    string += Integer.toHexString(r);
    if (g < 16) string = string + "0";
    string += Integer.toHexString(g);
    if (b < 16) string = string + "0";
    string += Integer.toHexString(b);
    return string;
  }

  //
  //  Hunts for rtobject corresponding to the given gms object.
  //  Requires proper assignment of the icon variable for the rtobject.
  //
  //  If it fails to find the rtobject in the current hierarchy,
  //  it returns null.
  //
  public GmsRtObject findRtObject(GmsAppObject gmsObject) {

    GmsRtObject rtObject = null;
    GmsRtViewPanel panel = (GmsRtViewPanel) GmsRunPanel.getRunPanelFromPanel(gmsObject.getPanel());

    if (panel == null) return null;
    GmsNetGraph netGraph = panel.getNetGraph();
    if (netGraph == null) return null;

    GmsAppObjectArray array = netGraph.getNetNodes();
    int num = array.size();
    for (int i=0; i<num; i++) {
      rtObject = (GmsRtObject)array.elementAt(i);
      if ((rtObject != null) && (rtObject.getIcon() == gmsObject)) return rtObject;
    }

    array = netGraph.getNetLinks();
    num = array.size();
    for (int i=0; i<num; i++) {
      rtObject = (GmsRtObject)array.elementAt(i);
      if ((rtObject != null) && (rtObject.getIcon() == gmsObject)) return rtObject;
    }
    return null;
  }
  
  //
  //  Copies the selected cell's value to the system clipboard.
  //
  public void copyCellValueToClipboard(GmsNetObject netObj) {
  
    if (netObj == null) return;
    GmsAppObject obj = netObj.getIcon();
  
    int index     = obj.getGmsIntVar("__selectedIndex");
    int column    = obj.getGmsIntVar("__selectedColumn");
  
    if ((index < 0) || (column < -1)) return;
    if ((column == -1) && (obj.getGmsIntVar("rowLabelMode") <= 0)) return;
  
    String[] varNames = obj.getGmsVarNames();
    int[] varTypes = obj.getGmsVarTypes();
    if ((varNames == null) || (varTypes == null)) return;
  
    String value = null;
    for (int i=0; i<varTypes.length; i++) {
      if (varTypes[i] == 32768) {   // tabular data variable
        if (((GmsRtObject)netObj).getDsString(varNames[i], true) != null) {
  
          //
          //  We have a data source. If user selects a column use that value, otherwise
          //  use row name for selected row.
          //
          GmsTabularData tabularData = (GmsTabularData)obj.getGmsArrayVar(varNames[i]);
          if (tabularData == null) continue;
  
          if (column == -1) {
            value = tabularData.getRowNames()[index];
            if (value != null) break;
          } else {
            if (column >= tabularData.getNumColumns()) continue;
            if (index >= tabularData.getNumRows()) continue;
            value = tabularData.getCellValue(index, column);
            if (value != null) break;
          }
        }
      }
    }
  
    if (value == null) return;
  
    //
    //  Place the name onto the system clipboard.
    //
    try {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), null);
    } catch(Exception ex) {
      System.out.println("ERROR: Unable to access the system clipboard. " +
                         "To enable access, add an AWTPermission for \"accessClipboard\" using your policytool.");
    }
  
  }

  //
  //  Copies the column names and all values of the table to the system clipboard.
  //
  public void copyTableValuesToClipboard(GmsNetObject netObj) {
  
    if (netObj == null) return;
    GmsAppObject obj = netObj.getIcon();
  
    String[] varNames = obj.getGmsVarNames();
    int[] varTypes = obj.getGmsVarTypes();
    if ((varNames == null) || (varTypes == null)) return;
  
    GmsTabularData tabularData = null;
    for (int i=0; i<varTypes.length; i++) {
      if (varTypes[i] == 32768) {   // tabular data variable
        if (((GmsRtObject)netObj).getDsString(varNames[i], true) != null) {
          tabularData = (GmsTabularData)obj.getGmsArrayVar(varNames[i]);
          if (tabularData != null) break;
        }
      }
    }
  
    if (tabularData == null) return;
  
    //
    //  For now use tabs to be compatible with grid.
    //
    StringBuffer buf = new StringBuffer();
  
    int numCols = tabularData.getNumColumns();
    String[] colNames = tabularData.getColumnNames();
  
    for (int i=0; i<numCols; i++) {
      buf.append(colNames[i]);
      if (i == numCols-1)
        buf.append("\n");
      else
        buf.append("\t");
    }
  
    String[] values = tabularData.getStringArray(null);
    for (int i=0; i<values.length; i++) {
      buf.append(values[i]);
      if (i % numCols == numCols-1)
        buf.append("\n");
      else
        buf.append("\t");
    }
  
    if (buf.length() > 0) {
      try {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(buf.toString()), null);
      } catch(Exception ex) {
        System.out.println("ERROR: Unable to access the system clipboard. " +
                           "To enable access, add an AWTPermission for \"accessClipboard\" " +
                           " using your policytool.");
      }
    }
  
  }
  
  //
  //  Simply sets the object's edit flag to agree w. given type of message.
  //
  public void setEditTableFlag(String messageId, GmsNetObject netObject) {

    if (netObject == null) return;

    int flag = -1;
    if (messageId.equals("edit_table_start")) flag = 1;
    else if (messageId.equals("edit_table_save")) flag = 0;
    else if (messageId.equals("edit_table_cancel")) flag = -1;

    GmsAppObject object = netObject.getIcon();
    object.setGmsVar("__editTableFlag", flag);
  }


  //
  //  Stores edited table data in the local data source before passing
  //  the message on.
  //
  public void processTableEditMessage(String messageId, Object data) {

    if (! (data instanceof Object[])) return;  // should be triplet

    if ((messageId.equals("obj_table_edit_start")) ||
        (messageId.equals("obj_table_edit_save")) ||
        (messageId.equals("obj_table_edit_cancel"))) {

      Object[] objects = (Object [])data;
      GmsAppObject object = (GmsAppObject)objects[0];
      String fieldName = (String)objects[1];
      GmsTabularData tabularData = (GmsTabularData)objects[2];

      if ((localDs != null) && (fieldName != null) && (fieldName.length() > 0)) {
        if (tabularData != null) {
          GmsRtViewLocalDataObject ldo = (GmsRtViewLocalDataObject)localDs.getDataObjectByKey
                                                              (object.getPanel(), fieldName);
          if (ldo != null) {
            ldo.updateDataField(tabularData);
            localDs.applyData(ldo);
          } else {
            ldo = new GmsRtViewLocalDataObject(fieldName, tabularData, true, localDs);
            localDs.addObject(object.getPanel(), ldo);
          }
        }
      }

    }

    //
    //  Strip the 'obj_' prefix off the message before passing it on.
    //
    invokeCustomMessage(messageId.substring("obj_".length()), data);
  }


/////////////////////////////////////////////////////////////////////////
//
//  Mouse listener methods. Events are passed on to the registered
//  mouse and mouse motion listeners, and moved/exited events also to
//  the mouse-over listeners.
//

  @Override
  public void gmsMousePressed(GmsMouseEvent event) {
    if (mouseListener != null) mouseListener.gmsMousePressed(event);
  }

  @Override
  public void gmsMouseReleased(GmsMouseEvent e) {
    if (mouseListener != null) mouseListener.gmsMouseReleased(e);
  }
  
  @Override
  public void gmsMouseClicked(GmsMouseEvent event) {
    if (mouseListener != null) mouseListener.gmsMouseClicked(event);
  }

  @Override
  public void gmsMouseMoved(GmsMouseEvent event) {
    if (mouseMotionListener != null) mouseMotionListener.gmsMouseMoved(event);

    //  See if we want to also broadcast to mouse-over listeners...

    if ((! mouseOverListeners.isEmpty()) && enableMouseOverListeners && isAnyFrameFocused()) {
      for (GmsMouseMotionListener listener : mouseOverListeners) {
        if (listener instanceof GmsAppObject) {

          //  If listener object doesn't have owner, skip it.

          if (((GmsAppObject)listener).getOwner() == null) {
            continue;   // skip this listener
          }
        }

        listener.gmsMouseMoved(event);
        if (event.isConsumed()) break;
      }
    }
  }

  @Override
  public void gmsMouseDragged(GmsMouseEvent event) {
    if (mouseMotionListener != null) mouseMotionListener.gmsMouseDragged(event);
  }

  @Override
  public void gmsMouseEntered(GmsMouseEvent event) {
    if (mouseListener != null) mouseListener.gmsMouseEntered(event);
  }

  //
  //  Mouse-over listeners are only told when some frame is focused.
  //
  @Override
  public void gmsMouseExited(GmsMouseEvent event) {
    if (mouseListener != null) mouseListener.gmsMouseExited(event);

    //  See if we want to also broadcast to mouse-over listeners...

    if ((! mouseOverListeners.isEmpty()) && enableMouseOverListeners && isAnyFrameFocused()) {
      for (GmsMouseMotionListener listener : mouseOverListeners) {
        if (listener instanceof GmsAppObject) {

          //  If listener object doesn't have owner, skip it.

          if (((GmsAppObject)listener).getOwner() == null) {
            continue;   // skip this listener
          }
        }

        if (listener instanceof GmsMouseListener)
          ((GmsMouseListener)listener).gmsMouseExited(event);

        if (event.isConsumed()) break;
      }
    }
  }

  //
  //  True when running as an applet or when any run frame has focus.
  //
  private boolean isAnyFrameFocused() {

    if (GMS.isApplet()) return true;

    Enumeration frames = GmsRunFrame.getAllRunFrames();
    while (frames.hasMoreElements()) {
      GmsRunFrame frame = (GmsRunFrame)frames.nextElement();
      if (frame.w.isFocused()) return true;
    }
  
    return false;
  }


  //
  //  Sets up the properties handler from the command line arguments and loads the properties.
  //
  public void processPropertiesForApplication(String[] cmdLineArgs) {
    if (cmdLineArgs == null) return;

    cmdLineArgs = preProcessMainArguments(cmdLineArgs);
    propertiesHandler = new GmsRtvPropertiesHandler(this);
    propertiesHandler.cmdLineArgs = cmdLineArgs;

    for (int i=0; i<cmdLineArgs.length; i++) {

      if (cmdLineArgs[i].startsWith("-properties:")) {
        String propFilename = cmdLineArgs[i].substring("-properties:".length());
        propertiesHandler.addPropertiesFile(propFilename);
      } else if (cmdLineArgs[i].equals("-traceProperties")) {
        GmsRtvPropertiesHandler.tracingEnabled = true;
      } else if (cmdLineArgs[i].equalsIgnoreCase("-tracePropInfo")) {
        tracePropInfo = true;
        GmsRtvPropertiesHandler.traceProperties();
      } else if (cmdLineArgs[i].startsWith("-propfilter:")) {
        propertiesHandler.addFilter(cmdLineArgs[i].substring("-propfilter:".length()));
      } else if (cmdLineArgs[i].startsWith("-propgroup:")) {
        propertiesHandler.addGroup(cmdLineArgs[i].substring("-propgroup:".length()));
      } else if (cmdLineArgs[i].equals("-tracePropertyQueries")) {
        tracePropQueries = true;
        GmsRtvPropertiesHandler.tracePropQueries = true;
      }

      //  option to time properties loading
      else if (cmdLineArgs[i].equalsIgnoreCase("-tracePropTimes")) {
        propTimingFlag = true;
        GmsRtvPropertiesHandler.traceTime = true;
      }
    }
    loadProperties(false);
  }

 
  //
  //  Sets up the properties handler from the applet parameters and loads the properties.
  //
  public void processPropertiesForApplet(Applet applet) {

    //
    //  Read parameters from the applet tag.
    //
    String propFilenames = applet.getParameter("properties");

    if (propFilenames == null || propFilenames.length() == 0) return;

    propertiesHandler = new GmsRtvPropertiesHandler(this);
    StringTokenizer st = new StringTokenizer(propFilenames, ",", false);

    while (st.hasMoreTokens()) {
      String propFilename = st.nextToken();
      propertiesHandler.addPropertiesFile(propFilename);
    }

    //
    //  Trace properties handling if specified.
    //
    String propTraceFlag = applet.getParameter("traceProperties");
    if (propTraceFlag != null && propTraceFlag.equalsIgnoreCase("true")) {
      GmsRtvPropertiesHandler.tracingEnabled = true;
    }

    //
    //  Set flag to print info about properties loaded.
    //
    propTraceFlag = applet.getParameter("tracePropInfo");
    if (propTraceFlag != null && propTraceFlag.equalsIgnoreCase("true")) {
      tracePropInfo = true;
      GmsRtvPropertiesHandler.traceProperties();
    }

    //
    //  Add property filters.
    //
    propTraceFlag = applet.getParameter("propfilter");
    if (propTraceFlag != null && propTraceFlag.length() > 0) {
      String[] words = propTraceFlag.split(",");
      for (String word : words) {
        propertiesHandler.addFilter(word);
      }
    }

    //
    //  Traces service requests for properties if specified
    //
    propTraceFlag = applet.getParameter("tracePropertyQueries");
    if (propTraceFlag != null && propTraceFlag.equalsIgnoreCase("true")) {
      tracePropQueries = true;
      GmsRtvPropertiesHandler.tracePropQueries = true;
    }

    //  option to time properties loading
    propTraceFlag = applet.getParameter("tracePropTimes");
    if (propTraceFlag != null && propTraceFlag.equalsIgnoreCase("true")) {
      propTimingFlag = true;
      GmsRtvPropertiesHandler.traceTime = true;
    }
    loadProperties(false);
  }


}
