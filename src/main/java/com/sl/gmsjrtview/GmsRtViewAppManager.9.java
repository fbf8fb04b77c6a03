package com.sl.gmsjrtview;
import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjrun.GmsRunPopupListener;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

// Application manager for runtime views: dispatches messages, executes commands,
// asks for command confirmation and handles command results.
public class GmsRtViewAppManager extends GmsAppManager
    implements GmsRtvPropertiesUpdateListener, GmsRtvPropertyHandler, GmsMessageListener, GmsMouseListener,
               GmsMouseMotionListener, GmsReportCallback, GmsRunPopupListener {

  private GmsRtViewUIInt uiInterface;
  private GmsMessageListener messageListener;

  String optionsFileName = "OPTIONS.ini";
  String colorsFileName = "COLORS.ini";
  public static boolean closeSubPanelsOnClose = true;
  public boolean cmdTraceFlag = false;
  public boolean dataServerFlag;
  
  public int confirmFlag = 0;

  GmsRtViewXmlDs xmlDs;

  private boolean highContrast = false;
  private Vector<GmsMouseMotionListener> mouseOverListeners = new Vector<GmsMouseMotionListener>();

  boolean initialized = false;

  private String commandUser = null;
  private String commandPassword = null;
  String messageText = null;
  private Stack<GmsRtViewPanel> panelStack = new Stack<GmsRtViewPanel>();

  @Override
  public void invokeMessage(String message, Object cookie) {

    if (invokeCustomMessage(message, cookie))
      return;

    messageListener.invokeMessage(message, cookie);

    if (message.equals("execute_command")) {
      if (cookie instanceof String) {
        executeCommand((String)cookie, null, null, false);
        return;
      }

      Object cmd_cookie[] = (Object[])cookie;
      String command_string = (String)cmd_cookie[0];

      if (command_string == null || command_string.length() == 0)
        return;

      GmsRtObject rtobj = findRtObject((GmsAppObject)cmd_cookie[1]);
      if (rtobj != null) {
        if (!command_string.startsWith("system dd"))
          command_string = rtobj.processSubs(command_string, true);

        command_string = rtobj.processDsStrings(command_string, true);
      }

      if (cmd_cookie.length < 3)
        dispatchCommand(command_string, rtobj, null, true, false);
      else if (cmd_cookie.length == 3)
        executeCommand(command_string, rtobj, (String)cmd_cookie[2], false);
      else {
        boolean override_conf_flag = ((Boolean)cmd_cookie[3]).booleanValue();
        dispatchCommand(command_string, rtobj, (String)cmd_cookie[2], false, !override_conf_flag);
      }
    }

    else if (message.equals("do_command2")) {
      GmsRtObject rtobj = findRtObject((GmsAppObject)cookie);
      if (rtobj != null)
        doCommand(rtobj);
    }

    else if (message.equals("remote_cmd_status")) {
      handleCommandStatus((GmsRtViewCommandStatus)((Object[])cookie)[0], (GmsRtObject)((Object[])cookie)[1], true);
    }

    else if (message.equals("panel_closed")) {
      if (cookie instanceof GmsRtViewPanel) {
        closeRtViewPanel((GmsRtViewPanel)cookie);
        if (closeSubPanelsOnClose)
          closeSubPanels((GmsRtViewPanel)cookie);
      }
    }

    else if (message.equals("update_all_gms_panels")) {
      updateGmsOnAllPanels();
    }

    else if (message.equals("get_command_confirmation")) {
      Object objs[] = (Object[])cookie;
      boolean c_flag = confirmCommand((String)objs[0], (GmsRtObject)objs[1], (String)objs[2]);
      objs[3] = new Boolean(c_flag);
    }

    else if (message.equals("checkHC")) {
      ((boolean[])cookie)[0] = highContrast;
    }

    else if (message.equals("register_mouseoverlistener")) {
      if (!mouseOverListeners.contains(cookie)) {
        if (cookie instanceof GmsMouseMotionListener) {
          mouseOverListeners.addElement((GmsMouseMotionListener)cookie);
        }
      }
    }

    else if (message.equals("unregister_mouseoverlistener")) {
      if (mouseOverListeners.contains(cookie)) {
        if (cookie instanceof GmsMouseMotionListener) {
          mouseOverListeners.removeElement((GmsMouseMotionListener)cookie);
        }
      }
    }

    else if (message.equals("applyStyleToObject")) {
      if (cookie instanceof Object[]) {
        Object objs[] = (Object[])cookie;
        applyStyleSheet((GmsRtObject)objs[0], false, (GmsRtViewPanel)objs[1]);
      } else if (cookie instanceof GmsRtObject) {
        applyStyleSheet((GmsRtObject)cookie, false);
      }
    }
  }

  public String customMessageHandlerClassName = new String("MyMessageHandler");
  private GmsRtViewCustomMessageHandler customMessageHandler = null;
  private boolean customHandlerLoadAttempted2 = false;

  boolean invokeCustomMessage(String msg, Object cookie) {
    if (msg == null)
      return false;

    if (msg.equals(""))
      return false;

    // the custom handler class is only looked up once
    if ((customMessageHandler == null) & !customHandlerLoadAttempted2) {
      customHandlerLoadAttempted2 = true;
      try {
        customMessageHandler = (GmsRtViewCustomMessageHandler)GMS.newObjectByClassName(customMessageHandlerClassName);
        customMessageHandler.initialize(this);
      } catch (ClassNotFoundException cnfe) {
        return false;
      } catch (Exception e) {
        if (e.getClass().getName().equals("java.security.AccessControlException")) {
          System.out.println("ERROR: Unable to load " + customMessageHandlerClassName
              + ". Pack it into one of your applet jars and restart the browser.");
        } else {
          System.out.println("Unable to load " + customMessageHandlerClassName + ": " + e);
        }
        return false;
      }
    }

    if (customMessageHandler != null) {
      return customMessageHandler.invokeMessage(msg, cookie);
    } else
      return false;
  }

  public void doCommand(GmsRtObject rtobj) {
    if (rtobj == null)
      return;
    GmsRtObject iconobj = (GmsRtObject)rtobj.getIcon().getGmsArrayVar("__actionObj");
    if (iconobj != null)
      rtobj = iconobj;

    runObjectCommand(rtobj, false);
  }

  private void runObjectCommand(GmsRtObject rtobj, boolean override_confirm_flag) {
    if (rtobj == null)
      return;

    String cs = rtobj.getCommandString(true);
    if (cs != null && cs.length() != 0) {
      if (cs.startsWith("multiple ")) {
        runMultipleCommands(rtobj, cs);
      } else {
        cs = rtobj.getCommandString(false);
        cs = processIconTableSubs(cs, rtobj, true);
        if (cs.startsWith("system dd")) {
          cs = rtobj.processDsStrings(rtobj.getCommandString(true), true);
        }
        cs = substituteControlValue(rtobj, cs, true);
        dispatchCommand(cs, rtobj, null, false, !override_confirm_flag);
      }
    } else
      return;
  }

  private String substituteControlValue(GmsRtObject rtobj, String s, boolean quote_flag) {
    if (rtobj == null || s == null)
      return s;
    if (!s.contains("$value"))
      return s;
    int ctrlvalVarIndex = rtobj.getVarIndex("__ctrlValue");
    if (ctrlvalVarIndex < 0)
      return s;
    String ctrlValue = rtobj.getGmsStringVar(ctrlvalVarIndex);
    if (ctrlValue == null)
      return s;
    Vector names = new Vector(1);
    Vector values = new Vector(1);
    names.add("$value");
    values.add(ctrlValue);
    if (quote_flag) {
      return GmsRtNode.processSubs(s, names, values);
    } else {
      return GmsRtNode.processSubsNQ(s, names, values);
    }
  }

  private void runMultipleCommands(GmsRtObject rtobj, String command) {
    String origCommand = rtobj.getCommandString(true);

    if (!confirmCommand("multiple", rtobj, rtobj.getConfirmText()))
      return;

    try {
      String individualCommands[] = GmsRtViewCommand.getIndividualCommands(command);
      for (int i = 0; i < individualCommands.length; i++) {
        try {
          rtobj.setCommandString(individualCommands[i]);
          runObjectCommand(rtobj, true);
        } catch (Exception e) {
          logMessage("Error: " + e);
        } catch (java.lang.Error e) {
          logMessage("Error: " + e);
        }
      }
    } catch (Exception e) {
      logMessage("Error: " + e);
    } catch (java.lang.Error e) {
      logMessage("Error: " + e);
    } finally {
      rtobj.setCommandString(origCommand);
    }
  }

  private String processIconTableSubs(String s, GmsRtObject rtobj, boolean quote_flag) {
    if (!(rtobj.getIcon() instanceof GmsTableVariables)) {
      return (s);
    }
    Vector names = new Vector();
    Vector values = new Vector();
    GmsRtViewPanel rtviewPanel = (GmsRtViewPanel)GmsRunPanel.getRunPanelFromPanel(rtobj.getPanel());
    rtviewPanel.getIconTableSubs(rtobj, names, values);
    if (rtobj instanceof GmsRtNode && ((GmsRtNode)rtobj).isFlex() && !names.contains("$value")) {
      String ctrlValue = rtobj.getGmsStringVar("__ctrlValue");
      if (ctrlValue != null) {
        names.add("$value");
        values.add(ctrlValue);
      }
    }
    if (quote_flag) {
      return GmsRtNode.processSubs(s, names, values);
    } else {
      return GmsRtNode.processSubsNQ(s, names, values);
    }
  }

  private boolean confirmCommand(String command_string, GmsRtObject rtobj, String confirm_text) {
    boolean do_confirm = false;
    boolean confirmed = true;

    switch (confirmFlag) {
      case -1:
        do_confirm = false;
        break;
      case 1:
        do_confirm = true;
        break;
      default:
        if (rtobj != null && rtobj.getCommandConfirm()) {
          do_confirm = true;
        }
        break;
    }
    if (!do_confirm) {
      return true;
    }
    if (rtobj != null) {
      if (confirm_text == null) {
        confirm_text = rtobj.getConfirmText();
      }
      if (confirm_text != null && confirm_text.length() > 0) {
        confirm_text = GmsRtNode.processSubsNQ(confirm_text, rtobj);
        confirm_text = replaceEscapedNewlines(processIconTableSubs(confirm_text, rtobj, false));
      }
    }

    Object confirm_cookie[] = new Object[3];
    confirm_cookie[0] = command_string;
    confirm_cookie[2] = confirm_text;

    messageListener.invokeMessage("confirm_command", confirm_cookie);

    if (confirm_cookie[1] != null) {
      confirmed = ((Boolean)confirm_cookie[1]).booleanValue();
    }
    return confirmed;
  }

  static String replaceEscapedNewlines(String in) {
    if (in.indexOf("\\n") == -1)
    {
        return in;
    }
    char[] tmp = in.toCharArray();
    char[] tmp2 = new char[tmp.length];
    int count = 0;
    for (int i = 0; i < tmp.length; i++) {
      char thischar = tmp[i];
      if (thischar == '\\' && i + 1 < tmp.length && tmp[i + 1] == 'n') {
        thischar = '\n';
        i++;
      }
      tmp2[count++] = thischar;
    }

    return new String(tmp2, 0, count);
  }

  private void dispatchCommand(String cs, // for a new command, must do the sub processing before calling this
      GmsRtObject rtobj, String confirm_text, boolean is_already_null_terminated, boolean confirm)
  {

    if (cs == null)
      return;

    if (confirm) {
      if (!confirmCommand(cs, rtobj, confirm_text))
        return;
    }

    if (cmdTraceFlag)
      System.out.println("executeCommand: " + cs);

    GmsRtViewCommandStatus cmdstatus = null;

    if (cs.startsWith("system ")) {
      GmsRtViewCommand rtvcmd = new GmsRtViewCommand(cs);
      rtvcmd.rtobj = rtobj;
      cmdstatus = executeCommand(rtvcmd);
    } else if (cs.startsWith("multiple ")) {
      GmsRtViewCommand rtvcmd = new GmsRtViewCommand(cs);
      rtvcmd.user = commandUser;
      rtvcmd.pwd = commandPassword;
      rtvcmd.rtobj = rtobj;
      runMultipleSystemCommands(rtvcmd, confirm, is_already_null_terminated);
      return;
    } else {
      GmsRtViewDs scdd = getDsForCommand(cs);
      if (scdd == null) {
        System.out.println("ERROR: Invalid command: " + cs);
        return;
      }
      cmdstatus = scdd.exec_command(cs, commandUser, commandPassword, rtobj);
    }
    handleCommandStatus(cmdstatus, rtobj, !is_already_null_terminated);
  }
  
  public GmsRtViewDs getDsForCommand(String cs) {
    
    String dsKey = getDsKeyFromCommand(cs);
    if (dsKey != null) {
      if (dsKey.trim().equals("__none"))
        return getDsByKey(cs);
      return xmlDs;
    } else if (dataServerFlag) {
      return xmlDs;
    } else {
      return getDsByKey(cs);
    }
  }

  static String getDsKeyFromCommand(String cs) {
    int tagPos = cs.indexOf("<_rtvDsrv>");
    if (tagPos < 0) return null;
    int tagEndPos = tagPos + "<_rtvDsrv>".length();
    int endTagPos = cs.indexOf("</_rtvDsrv>", tagEndPos);
    if (endTagPos < 0) return null;
    String tagValue = cs.substring(tagEndPos, endTagPos).trim();
    tagValue = GmsRtNode.stripQuotes(tagValue);
    return tagValue.length() > 0 ? tagValue : null;
  }

  protected void executeCommand(String command_string, GmsRtObject rtobj, String confirm_text, boolean is_already_null_terminated) {
    dispatchCommand(command_string, rtobj, confirm_text, is_already_null_terminated, true);
  }

  protected void executeCommand(String command, GmsRtViewPanel panel) {
    if (command == null || command.length() == 0)
      return;

    if (command.startsWith("multiple ")) {
      try {
        String individualCommands[] = GmsRtViewCommand.getIndividualCommands(command);
        for (int i = 0; i < individualCommands.length; i++) {
          try {
            executeCommand(individualCommands[i], panel);
          } catch (Throwable e) {
            logMessage("Error: " + e);
          }
        }
      } catch (Throwable e) {
        logMessage("Error: " + e);
      }
    }

    else {
      command = GmsRtNode.processSubs(command, panel);
      panelStack.push(panel);
      if (isRecursiveDrillDown(command, panelStack)) {
        System.out.println("ERROR: Unable to execute recursive command: " + command);
      } else {
        invokeMessage("execute_command", command);
      }
      panelStack.pop();
    }
  }

  private boolean isRecursiveDrillDown(String command, Stack<GmsRtViewPanel> panelStack) {
    if (command == null || command.length() == 0)
      return false;
    if (!command.startsWith("system "))
      return false;
    String cmdpart = command.substring(7);
    StringTokenizer st = new StringTokenizer(cmdpart);
    if (!st.hasMoreTokens())
      return false;
    String cmd2 = GmsRtViewDs.nextString(st);
    if (!st.hasMoreTokens())
      return false;
    if (!cmd2.equals("dd"))
      return false;
    String drilldowncmd = normalizeCommand(cmdpart.substring(3));
    GmsRtViewDrillDownTarget ddt = new GmsRtViewDrillDownTarget(drilldowncmd);
    if (!ddt.valid)
      return false;
    if (ddt.rtvName.equals(".")) {
      return true;
    } else {
      for (GmsRtViewPanel gmsRtViewPanel : panelStack) {
        if (ddt.rtvName.equals(gmsRtViewPanel.rtvFileName)) {
          return true;
        }
        String path = gmsRtViewPanel.getPath();
        if (path != null) {
          if ((path + ddt.rtvName).equals(gmsRtViewPanel.rtvFileName)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private void handleCommandStatus(GmsRtViewCommandStatus cmdstatus, GmsRtObject rtobj, boolean dialog) {
    if (cmdstatus == null)
      return;

    if (cmdstatus.status == 1)
      return;

    if (cmdstatus.status == 0) {
      if (rtobj != null) {
        if (rtobj.getCloseWinOnCmdSuccess())
          executeCloseCommand(null, (GmsNetObject)rtobj);
      }
    }

    // Refresh all panels after a successful command.
    if (cmdstatus.status == 0)
      updateGmsOnAllPanels();

    if (cmdstatus.message != null && cmdstatus.message.length() > 0) {
      System.out.println(cmdstatus.message);
      if (dialog && !GraphicsEnvironment.isHeadless())
        uiInterface.invokeMessageDialog(cmdstatus.message);
    }
  }

  public boolean executeSystemCommand(String cmd, GmsRtObject rtobj) {
    if (cmd != null && !cmd.startsWith("system "))
      cmd = "system " + cmd;

    GmsRtViewCommand rtvcmd = new GmsRtViewCommand(cmd);
    rtvcmd.rtobj = rtobj;
    GmsRtViewCommandStatus cmdstatus = runSystemCommand(rtvcmd);
    handleCommandStatus(cmdstatus, rtobj, true);
    return cmdstatus == null || cmdstatus.status == -1 ? false : true;
  }

  private void runMultipleSystemCommands(GmsRtViewCommand rtvcmd, boolean confirm, boolean is_already_null_terminated) {
    String origCommand = rtvcmd.rtobj.getCommandString(true);

    if (!is_already_null_terminated && confirm)
      if (!confirmCommand("multiple", rtvcmd.rtobj, rtvcmd.rtobj.getConfirmText()))
        return;

    try {
      String individualCommands[] = GmsRtViewCommand.getIndividualCommands(rtvcmd.commandString);
      for (int i = 0; i < individualCommands.length; i++) {
        try {
          String ccs = individualCommands[i];
          if (GmsRtNode.strContainsInternalVar(ccs))
            ccs = rtvcmd.rtobj.processDsStrings(ccs, true);
          rtvcmd.rtobj.setCommandString(ccs);
          dispatchCommand(ccs, rtvcmd.rtobj, null, is_already_null_terminated, false);

        } catch (Exception e) {
          logMessage("Error: " + e);
        } catch (java.lang.Error e) {
          logMessage("Error: " + e);
        }
      }
    } catch (Exception e) {
      logMessage("Error: " + e);
    } catch (java.lang.Error e) {
      logMessage("Error: " + e);
    } finally {
      rtvcmd.rtobj.setCommandString(origCommand);
    }
  }

  private GmsRtViewCommandStatus runSystemCommand(GmsRtViewCommand rtvcmd) {
    GmsRtViewCommandStatus cmdstatus;
    String cs;
    GmsRtObject rtobj;

    if (rtvcmd == null || rtvcmd.commandString == null)
      return null;

    if (cmdTraceFlag)
      System.out.println("run_system_command: " + rtvcmd.commandString);

    String cmd = rtvcmd.commandString;
    if (cmd.startsWith("system "))
      cmd = cmd.substring(7);

    StringTokenizer st = new StringTokenizer(cmd);
    if (!st.hasMoreTokens())
      return null;

    cmdstatus = new GmsRtViewCommandStatus();
    cmdstatus.status = -1;

    String cmd2 = GmsRtViewDs.nextString(st);

    if (cmd2.equals("system") && st.hasMoreTokens()) {
      // accept a repeated "system" prefix
      cmd2 = st.nextToken();
    }

    if (cmd2.equals("beep")) {
      try {
        Toolkit.getDefaultToolkit().beep();
      } catch (Exception e) {
        cmdstatus.message = e.toString();
        return cmdstatus;
      }
      cmdstatus.status = 0;
      return cmdstatus;
    }

    if (cmd2.equals("updateProps")) {
      if (updateProperties())
        cmdstatus.status = 0;
      else
        cmdstatus.message = "ERROR: Unable to update properties.";
      return cmdstatus;
    }

    if (cmd2.startsWith("propeditor_")) {
      GmsRtViewPropCommands propCommands = new GmsRtViewPropCommands(this);
      return propCommands.executeCommand(cmd, cmdstatus);
    }

    if (cmd2.equals("restart")) {
      invokeMessage("restart", cmdstatus);
      return cmdstatus;
    }

    if (!st.hasMoreTokens()) {
      cmdstatus.message = "Invalid command: " + cmd;
      return cmdstatus;
    }

    rtobj = rtvcmd.rtobj;

    cs = GmsRtViewDs.nextString(st);

    if (cmd2.equals("cmd")) {
      return GmsRtViewCommand.execSysCmd(cs, this);
    } else if (cmd2.equals("url")) {
      return GmsRtViewCommand.execUrlCmd(cs, this);
    } else if (cmd2.equals("email")) {
      return GmsRtViewCommand.execEmailCmd(cmd, this, rtobj);
    } else if (cmd2.equals("dd")) {
      String drilldownCommand = cmd.substring(3);
      drilldownCommand = normalizeCommand(drilldownCommand);
      doDrillDownTarget(drilldownCommand, (GmsNetObject)rtobj);
      cmdstatus.status = 0;
      return cmdstatus;
    } else if (cmd2.equals("close")) {
      executeCloseCommand(cs, (GmsNetObject)rtobj);
      cmdstatus.status = 0;
      return cmdstatus;

    } else if (cmd2.equals("cust")) {
      rtvcmd.commandString = cs;
      if (rtvcmd.commandArg != null)
        rtvcmd.alertTable = rtvcmd.commandArg;
      if (st.hasMoreTokens()) {
        rtvcmd.commandArg = GmsRtViewDs.nextString(st);
        if (st.hasMoreTokens()) {
          rtvcmd.commandArg = cmd.substring(cmd.indexOf(cs) + cs.length() + 1);
        }
      }
      cmdstatus = executeSystemCommand2(rtvcmd);
      if (cmdstatus == null)
        System.out.println("ERROR: Unable to execute custom command: " + cs);
      return cmdstatus;
    } else if (cmd2.equals("browseUrl")) {
      String target = "_blank";
      if (st.hasMoreTokens())
        target = GmsRtViewDs.nextString(st);
      return GmsRtViewCommand.browseURL(cs, rtobj, target);
    } else if (cmd2.equals("audio")) {
      return GmsRtViewCommand.playAudio(cs, uiInterface, rtobj);
    } else if (cmd2.equals("snmp")) {
      return GmsRtViewCommand.execSNMPCmd(cmd.substring(5), rtobj);
    }

    else {
      // unrecognized command type
      cmdstatus.message = "ERROR: Unrecognized command type: " + cmd2;
      return cmdstatus;
    }
  }

}
