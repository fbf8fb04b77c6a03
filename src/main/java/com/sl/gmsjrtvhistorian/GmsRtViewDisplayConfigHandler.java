package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrtview.GmsJRtViewConfigHandler;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjrtview.GmsRtViewPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.xml.sax.AttributeList;

/**
 * Internal class to process the layout command
 */

public class GmsRtViewDisplayConfigHandler extends GmsJRtViewConfigHandler {
  private GmsRtViewDisplayServerDs displayServerDs;
  private Hashtable reportedErrors;
  private String panelFileName;
  private String displayName, panelSubs, sessionId;
  private String styleSheet;
  private int topPanelType=-1;
  private ArrayList panelEntries=new ArrayList();
  private boolean hasCenterPanel;
  private GmsDispSrvPanelLayout panelLayout;

  /**
   * Constructor for RtView panel layout
   */
  public GmsRtViewDisplayConfigHandler(GmsRtViewDisplayServerDs displayServerDs, Object arg) {
    this.displayServerDs = displayServerDs;
    appMgr=displayServerDs.historianBody.appManager;
    // The array form must have at least five elements: file, display name, panel substitutions,
    // session id and style sheet.
    if (arg instanceof String[]) {
      String[] userArgs=(String[])arg;
      panelFileName=userArgs[0];
      displayName=userArgs[1];
      panelSubs=userArgs[2];
      sessionId=userArgs[3];
      styleSheet=userArgs[4];
      if (displayServerDs.historianBody.verbose) {
        GmsRtViewDisplayServerDs.traceMsg("get_panel_info: "+panelFileName+" for "+sessionId);
      }
    }
    else {
      panelFileName=(String)arg;
    }
    // An empty file name falls back to the user config file. The second fallback only replaces
    // null, so an empty user config name is kept.
    if (panelFileName==null || panelFileName.length()==0) panelFileName=appMgr.userConfigFileName;
    if (panelFileName==null) panelFileName=appMgr.configFileName;
    if (styleSheet != null) {
      displayServerDs.appMgr.setStyleSheetForSession(sessionId, styleSheet);
    }
    setInitializationFileName(panelFileName);
  }

  /**
   * Processes the config file and creates the panel "constants".
   * This is the display server version, so no actual panels will be created.
   * @return true if a top level panel was found in an XML config file
   */
  private boolean readPanelInfo() {
    panelEntries.clear();
    hasCenterPanel=false;
    try {
      processConfigFileForReal();
    }
    catch (FileNotFoundException e) {
      return false;
    }
    // A file that was read but held no recognised top-level panel, or was not XML, counts as a
    // failure. Type 0 from an unsupported layout still passes here and is rejected later with
    // msg_BadPanel.
    return topPanelType>=0 && !fileExistsButNotXML;
  }

  /**
   * Displays advisory errors only once
   */
  private void complainOnce(String msg) {
    // A message is reported once per handler. The stored value only marks the message as seen.
    if (reportedErrors!=null && reportedErrors.get(msg)!=null) return;       // Already emitted.
    doERROR(msg);
    if (reportedErrors==null) reportedErrors=new Hashtable();
    reportedErrors.put(msg, this);
  }

  /**
   * Handles a FlowPanel, which is not supported in Display Server panels
   */
  public void makeFlowPanel(String tag, int alignment, int ihgap, AttributeList atts) {
    // Only the container depth is tracked. Pushing null keeps it matched with the pop for this
    // element. Type 0 makes getPanelInfo reject the whole file.
    putContainerOnStack(null);
    complainOnce("FlowPanel layout not supported by Display Server");
    setTopPanelType(0);
  }

  /**
   * Handles a GridPanel, which is not supported in Display Server panels
   */
  public void makeGridPanel(int rows, int cols, int lhgap, int lvgap, AttributeList atts) {
    putContainerOnStack(null);
    complainOnce("GridPanel layout not supported by Display Server");
    setTopPanelType(0);
  }

  /**
   * Handles a SplitPanel, which is not supported in Display Server panels
   */
  public void makeSplitPanel(String tag, double prop, int orient, AttributeList atts) {
    putContainerOnStack(null);
    complainOnce("SplitPanel layout not supported by Display Server");
    setTopPanelType(0);
  }

 /**
  * Sets up a TabbedPanel as the top level panel
  */
  public void makeTabbedPanel(String tag, AttributeList atts) {
    putContainerOnStack(null);
    // A nested tabbed panel is ignored. A placement other than "top" is reported, but the panel
    // stays a tabbed top level.
    if (!setTopPanelType(2)) return;
    if (tag!=null && !tag.equalsIgnoreCase("top")) {
      complainOnce("Tab placement of <"+tag+"> not supported by Display Server"+
        "\n must be top");
      return;
    }
  }

  /**
   * Sets up a BorderPanel as the top level panel
   */
  public void makeBorderPanel(AttributeList atts) {
    putContainerOnStack(null);
    if (!setTopPanelType(1)) return;
  }

  /**
   * Creates a CardPanel.  (Not supported in Display Server panels)
   */
  public void makeCardPanel(AttributeList atts) {
    complainOnce("CardPanel not supported by Display Server");
    setTopPanelType(0);
  }


  /**
   * Records the display used by an RtViewPanel; no actual panel is created
   */
  public GmsRtViewPanel makeRtViewPanel(String rtcomName, String rtviewName, String substitution,
      String value, String panelImage, String tag, AttributeList attrs) {
    rtviewName=appMgr.getDisplayOverride(rtviewName, rtcomName,
      (displayServerDs.userManager!=null ? displayServerDs.userManager.getSubstitutions(displayName) : null),
      (displayServerDs.roleManager!=null ? displayServerDs.roleManager.getSubstitutions(panelSubs) : null));
    if (rtviewName==null) rtviewName="";
    // The ".rtv" suffix is removed, so "main.rtv" becomes "main".
    if (rtviewName.endsWith(".rtv")) rtviewName=rtviewName.substring(0, rtviewName.length()-4);
    if (substitution==null) substitution="";
    String dispNameToUse=rtviewName.trim();
    String dispSubsToUse=substitution.trim();
    // In layout mode the panel is stored by region and the empty-name check below is skipped. An
    // empty display name gives a null model size.
    if (rtvLayoutFlag) {
      GmsDispSrvPanelLayout.Panel panel=addPanelToLayout(attrs, 1);
      panel.panelName=rtcomName;
      setDisplayForPanel(panel, dispNameToUse, dispSubsToUse);
      return null;
    }
    if (dispNameToUse.equals("")) {
      doERROR("RtViewPanel must be given a display name.");
      return null;
    }
    // Panels are recorded only under a border or tabbed top level. Under type 0 or 3 nothing is
    // added.
    switch (topPanelType) {
      case 1: {
        String modelPosition="C";
        // A missing or unknown tag is placed in the center.
        if (tag==null)
          modelPosition="C";
        else if (tag.equalsIgnoreCase("center"))
          modelPosition="C";
        else if (tag.equalsIgnoreCase("north"))
          modelPosition="N";
        else if (tag.equalsIgnoreCase("east"))
          modelPosition="E";
        else if (tag.equalsIgnoreCase("south"))
          modelPosition="S";
        else if (tag.equalsIgnoreCase("west"))
          modelPosition="W";
        if ("C".equalsIgnoreCase(modelPosition)) hasCenterPanel=true;
        Dimension modelSize=getModelSize(dispNameToUse, dispSubsToUse);
        addBorderEntry(modelPosition, rtcomName, dispNameToUse, dispSubsToUse, modelSize);
        }
        break;
      case 2: {
        String panelTitle=getAttributeValue(attrs, "title");
        addTabEntry(panelTitle, dispNameToUse, dispSubsToUse);
        }
        break;
    }

    return null;
  }

  /**
   * Processes the opening layout tag, setting up the panel layout
   */
  protected void makeRtvLayout(AttributeList atts) {
    putContainerOnStack(null);
    setTopPanelType(3);
    panelLayout=new GmsDispSrvPanelLayout();
    panelLayout.title=getAttributeValue(atts, "title");
    panelLayout.useDividers="true".equalsIgnoreCase(getAttributeValue(atts, "dividers"));
    // Resizability defaults from the resize mode (greater than 1 means true). An explicit
    // "resizable" attribute overrides it.
    panelLayout.resizable=appMgr.getResizeMode()>1;
    String val=getAttributeValue(atts, "resizable");
    if (val!=null) panelLayout.resizable="true".equalsIgnoreCase(val);
    panelLayout.logoHeight=GmsRtViewDisplayServerDs.logoHeight;
    // The names are appended after the fixed prefix, separated by commas. The session sheet comes
    // last, so app sheets {"a","b"} and session sheet "c" give "_rtsconv_a,b,c". With no sheets,
    // stylesheet is left unset.
    String styleSheetName="_rtsconv_";
    int numStyleSheets=0;
    String[] appStyleSheetList=appMgr.getStyleSheetName();
    if (appStyleSheetList!=null) {
      for (String s : appStyleSheetList) {
        if (numStyleSheets++>0) styleSheetName+=',';
        styleSheetName+=s;
      }
    }
    if (styleSheet!=null) {
      if (numStyleSheets++>0) styleSheetName+=',';
      styleSheetName+=styleSheet;
    }
    if (numStyleSheets>0) panelLayout.stylesheet=styleSheetName;
  }

  /**
   * Nothing needs to be completed for the layout in the Display Server
   */
  protected void finishRtvLayout() {
  }

  /**
   * Allocates a new panel for the current layout and initializes it
   */
  private GmsDispSrvPanelLayout.Panel addPanelToLayout(AttributeList atts, int panelType) {
    GmsDispSrvPanelLayout.Panel panel=new GmsDispSrvPanelLayout.Panel();
    panel.panelType=panelType;
    panel.region=GmsDispSrvPanelLayout.getRegionNumber(getAttributeValue(atts, "region"));
    // A later panel in the same region replaces the earlier one.
    panelLayout.panels[panel.region]=panel;
    panel.width=getIntAttrValue(atts, "width", 0);
    panel.height=getIntAttrValue(atts, "height", 0);
    panel.minimized="true".equalsIgnoreCase(getAttributeValue(atts, "minimized"));
    // Region 4 never gets noDivider, whatever the attribute says.
    panel.noDivider=(panel.region==4) ? false :
        "true".equalsIgnoreCase(getAttributeValue(atts, "nodivider"));
    return panel;
  }

  /**
   * Sets the display and substitutions to use for a panel
   */
  private void setDisplayForPanel(GmsDispSrvPanelLayout.Panel panel, String dispNameToUse, String dispSubsToUse) {
    panel.displayName=dispNameToUse;
    panel.subs=dispSubsToUse;
    // When the display has a model size, it overrides the width and height attributes. Otherwise
    // the attribute values, which default to 0, are kept.
    Dimension modelSize=getModelSize(dispNameToUse, dispSubsToUse);
    if (modelSize!=null) {
      panel.height=modelSize.height;
      panel.width=modelSize.width;
    }
  }

  /**
   * Sets up the appropriate panel layout to display a tabbed panel
   */
  protected void makeRtvTabbedDisplayPanel(String rtcomName, AttributeList atts) {
    putContainerOnStack(null);
    GmsDispSrvPanelLayout.Panel panel=addPanelToLayout(atts, 2);
    String tabsFilename=getAttributeValue(atts, "tabs");
    if (tabsFilename==null || tabsFilename.length()==0) tabsFilename="rtvTabs.xml";
    panel.dataFilename=tabsFilename;
    GmsRtViewDisplayServerDs.addPermittedFile(tabsFilename);
    String valStr=getAttributeValue(atts, "placement");
    if ("bottom".equalsIgnoreCase(valStr)) {
      panel.tabsAtBottom=true;
    }
    else if (valStr!=null && !"top".equalsIgnoreCase(valStr)) {
      complainOnce("Tab placement of <"+valStr+"> not supported by Display Server"+
         "\n must be top or bottom.");
    }
    panel.panelName=getAttributeValue(atts, "name");
    String dispToUse=getAttributeValue(atts, "display");
    String subsToUse=getAttributeValue(atts, "subs");
    setDisplayForPanel(panel, dispToUse, subsToUse);
  }

  /**
   * Adds a navigation tree panel to the layout.
   */
  public void makeRtViewNavTreePanel(int hwidth, int mainMenuHeight, int buttonWidth,
      String name, String backImage,
      AttributeList atts, boolean wideFlag) {
    if (!rtvLayoutFlag) {
      complainOnce("RtViewNavTreePanel not supported by Display Server");
      setTopPanelType(0);
      return;
    }
    putContainerOnStack(null);
    int panelType;
    if (wideFlag) {
      panelType=4;
    }
    else {
      panelType=3;
    }
    GmsDispSrvPanelLayout.Panel panel=addPanelToLayout(atts, panelType);
    String listFilename=getAttributeValue(atts, "navdata");
    if (listFilename==null || listFilename.length()==0) listFilename="navtree.xml";
    panel.dataFilename=listFilename;
    GmsRtViewDisplayServerDs.addPermittedFile(listFilename);
  }

  /**
   * Internal routine to save the current container.
   * In the Display Server, only the depth of the container stack is important.
   * @param c Current container
   */
  public void putContainerOnStack(Container c) {
    containerDepth++;
  }

  /**
   * Internal routine to make the previous container the new current container.
   * In the Display Server, only the depth of the container stack is important.
   */
  public void popContainerStack(String msg) {
    // Underflow is reported and the depth never goes below zero.
    if (containerDepth<=0) doERROR("No Container is active.");
    else containerDepth--;
  }

  /**
   * Sets the top level panel type for the tree.
   * Checks to see that it hasn't been nested.
   * @return true iff type can be used
   */
  private boolean setTopPanelType(int panelType) {
    if (topPanelType==-1) {
      topPanelType=panelType;
      // The top-level type is fixed by the first panel tag only; -1 means unset. It is also stored
      // as an Integer at index 0 of panelEntries, so a client reading the list finds the type
      // before the per-panel groups.
      panelEntries.add(0, new Integer(topPanelType));
      return true;
    }
    else {
      complainOnce("Nested panels not supported in Display Server");
      return false;
    }
  }

  /**
   * Border entries are groups of five: position letter, panel name, display name, substitutions,
   * model size. getPanelInfo builds lists for old-style files and the logo in the same shape, but
   * those lists carry no leading Integer.
   */
  private void addBorderEntry(String modelPosition, String rtcomName, String dispNameToUse, String dispSubsToUse, Dimension modelSize) {
    panelEntries.add(modelPosition);
    panelEntries.add(rtcomName);
    panelEntries.add(dispNameToUse);
    panelEntries.add(dispSubsToUse);
    panelEntries.add(modelSize);
  }


  /**
   * Tab entries are groups of three: title, display name, substitutions.
   */
  private void addTabEntry(String panelTitle, String dispNameToUse, String dispSubsToUse) {
    if (panelEntries==null) panelEntries=new ArrayList();
    panelEntries.add(panelTitle);
    panelEntries.add(dispNameToUse);
    panelEntries.add(dispSubsToUse);
  }


  /**
   * Finds the rtview model and returns its size, or null
   */
  private Dimension getModelSize(String rtviewName, String substitution) {
    if (rtviewName==null || rtviewName.length()==0) return null;
    else if ("__slogo.rtv".equals(rtviewName)) {
      return new Dimension(100, GmsRtViewDisplayServerDs.logoHeight);
    }
    else {
      // The size is cloned so that the one-pixel growth does not change the Dimension returned by
      // getRtvModelSize. For example, 800x600 becomes 801x601.
      Dimension retValue=(Dimension)displayServerDs.getRtvModelSize(rtviewName, null).clone();
      retValue.height++;
      retValue.width++;
      return retValue;
    }
  }

  /**
   * Processes the config file and returns a structure containing the panel entries.
   * If there is an error processing the config file, this might generate errors
   * beyond those received while parsing the file.  It is up to the calling program
   * to determine if there was an error from the parse processing.
   * @return ArrayList with the panel entries
   * OR a String defining an error, starting with !
   */
  public Serializable getPanelInfo() {
    // While shutdownFlag is set, only permitted files are served.
    if (GmsRtViewDisplayServerDs.shutdownFlag) {
      if (!GmsRtViewDisplayServerDs.isPermittedFile(panelFileName))
        return getErrMsg("msg_PermissionDenied");
    }
    ArrayList panelList;
    if (readPanelInfo()) {
      switch (topPanelType) {
        case 1:
          panelList=panelEntries;
          // Marking the center as present stops the default "init.rtv" center panel from being
          // added to XML border layouts, even when they define no center panel.
          hasCenterPanel=true;
          break;
        case 2:
          return (Serializable)panelEntries;
        case 3:
          return panelLayout;
        default:
          return getErrMsg("msg_BadPanel");
      }
    }
    else if (!fileExistsButNotXML) {
      return getErrMsg("msg_NoFile")+' '+panelFileName;
    }
    else {
      // The file is looked up first as given, then under rtvHome/lib/, or under rtvHome/ if lib
      // does not exist.
      BufferedReader br=GMS.openBufferedReader(panelFileName);
      if (br==null && displayServerDs.rtvHome!=null) {
        String panelFullLib=displayServerDs.rtvHome+"/lib/";
        File f=new File(panelFullLib);
        if (!f.exists()) panelFullLib=displayServerDs.rtvHome+"/";
        br=GMS.openBufferedReader(panelFullLib+panelFileName);
      }
      if (br==null) {
        return getErrMsg("msg_NoFile")+' '+panelFileName;
      }
      panelList=new ArrayList();
      int lineNo=0;
      hasCenterPanel=false;
      while (true) {
        String line=null;
        // A read error ends the file the same way end of input does.
        try { line=br.readLine(); } catch (IOException e) { }
        if (line==null) break;
        lineNo++;
        line=line.trim();
        // Blank lines and lines starting with "#" are skipped.
        if (line.length()==0 || line.startsWith("#")) continue;
        parsePanelLine_old(panelList, line, lineNo);
      }
      try { br.close(); } catch (IOException e) { }
    }
    if (panelList.size()==0) {
      return getErrMsg("msg_NoPanels");
    }
    if (!hasCenterPanel) {
      // With no center panel, a default one is added. -1 marks a line that did not come from the
      // file.
      parsePanelLine_old(panelList, "panelcenter main init.rtv", -1);
    }
    // The logo is added last as a five-field border entry at position "L", with width 50 and the
    // configured logo height.
    if (GmsRtViewDisplayServerDs.logoHeight>0) {
      panelList.add("L");
      panelList.add("_L");
      panelList.add("__slogo.rtv");
      panelList.add("");
      panelList.add(new Dimension(50, GmsRtViewDisplayServerDs.logoHeight));
    }
    return panelList;
  }

  /**
   * Processes the tab config file and returns a structure containing the panel entries.
   * If there is an error processing the config file, this might generate errors
   * beyond those received while parsing the file.  It is up to the calling program
   * to determine if there was an error from the parse processing.
   * @return ArrayList with the panel entries
   * OR a String defining an error, starting with !
   */
  public Serializable getTabInfo() {
    if (GmsRtViewDisplayServerDs.shutdownFlag) {
      if (!GmsRtViewDisplayServerDs.isPermittedFile(panelFileName))
        return getErrMsg("msg_PermissionDenied");
    }
    if (readPanelInfo()) {
      if (topPanelType!=2) {
        return "!toplevel panel not TabbedPanel";
      }
      return panelEntries;
    }
    // When the config file has no XML panels, the old-style tabs file is read instead.
    String tabsFilename="TABS.ini";
    BufferedReader br=GMS.openBufferedReader(tabsFilename);
    if (br==null && displayServerDs.rtvHome!=null) {
      String panelFullLib=displayServerDs.rtvHome+"/lib/";
      File f=new File(panelFullLib);
      if (!f.exists()) panelFullLib=displayServerDs.rtvHome+"/";
      br=GMS.openBufferedReader(panelFullLib+tabsFilename);
    }
    if (br==null) {
      return getErrMsg("msg_NoFile")+' '+tabsFilename;
    }
    ArrayList tabList=new ArrayList();
    while (true) {
      String line=null;
      try { line=br.readLine(); } catch (IOException e) { }
      if (line==null) break;
      line=line.trim();
      if (line.length()==0 || line.startsWith("#")) continue;
      parseTabLine_old(tabList, line);
    }
    try { br.close(); } catch (IOException e) { }
    if (tabList.size()==0) {
      return getErrMsg("msg_NoTabs");
    }
    return tabList;
  }

  /**
   * Parses a single line from the panel file
   * @param panelList ArrayList with the entries for this line
   * @param line String line from the file
   * @param lineNo int current line number (for error messages)
   */
  private void parsePanelLine_old(ArrayList panelList, String line, int lineNo) {
    StringTokenizer st=new StringTokenizer(line);
    if (!st.hasMoreTokens()) return;
    String tok=st.nextToken();
    String modelPosition;
    if (tok.equals("panelnorth")) {
      modelPosition="N";
    }
    else if (tok.equals("panelsouth")) {
      modelPosition="S";
    }
    else if (tok.equals("paneleast")) {
      modelPosition="E";
    }
    else if (tok.equals("panelwest")) {
      modelPosition="W";
    }
    else if (tok.equals("panelcenter")) {
      modelPosition="C";
      hasCenterPanel=true;
    }
    else {
      // A line with an unknown keyword is ignored without any message.
      return;
    }
    if (!st.hasMoreTokens()) {
      System.out.println("ERROR, line "+lineNo+": panel name is required");
      return;
    }
    String rtcomName=st.nextToken();
    if (!st.hasMoreTokens()) {
      System.out.println("ERROR, line "+lineNo+": rtview name is required");
      return;
    }
    String rtviewName=st.nextToken();
    String substitutions="";
    // Remaining tokens are joined with single spaces, so "a=1   b=2" becomes "a=1 b=2".
    while (st.hasMoreTokens()) {
      String item=st.nextToken();
      if (substitutions.length()>0) substitutions+=' ';
      substitutions+=item;
    }
    Dimension modelSize=getModelSize(rtviewName, substitutions);
    panelList.add(modelPosition);
    panelList.add(rtcomName);
    panelList.add(rtviewName);
    panelList.add(substitutions);
    panelList.add(modelSize);
  }

  /**
   * Parses a single line from the tabs file
   * @param tabList ArrayList with the entries for this line
   * @param line String line from the file
   */
  protected void parseTabLine_old(ArrayList tabList, String line) {
    StringTokenizer st=new StringTokenizer(line);
    if (!st.hasMoreTokens()) return;
    String val=GmsRtViewDs.nextString(st);
    // A line with only one token adds no entry.
    if (!st.hasMoreTokens()) return;
    String rtvStyle=st.nextToken();

    String panelSubs="";
    // Each token is followed by a space, so the result keeps a trailing space. For example, "x y"
    // becomes "x y ".
    while (st.hasMoreTokens()) {
      String item=st.nextToken();
      item+=' ';
      panelSubs+=item;
    }
    if (rtvStyle.endsWith(".rtv")) rtvStyle=rtvStyle.substring(0, rtvStyle.length()-4);

    tabList.add(val);
    tabList.add(rtvStyle);
    tabList.add(panelSubs);
  }

  /**
   * Gets an error message from the resource file
   */
  private String getErrMsg(String errKey) {
    String msg=GmsRtViewHistorianBody.getResourceString(errKey);
    if (msg==null) msg=errKey;
    // The leading '!' is how callers tell an error string from a result list. A missing resource
    // falls back to the key itself.
    msg='!'+msg;
    return msg;
  }

}
