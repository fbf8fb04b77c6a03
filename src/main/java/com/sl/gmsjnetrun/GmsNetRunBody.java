/*
 * Picks which kind of run panel to build from command-line arguments or applet parameters, wraps
 * it in a frame or panel, and opens further net or card windows on request. The cardMode, netMode
 * and editMode flags are set by processMainArguments or processAppletParameters. They must be set
 * before makeMainFrame or makeMainPanel calls makeMainRunPanel, and initializeData later casts
 * runPanel according to the same flags. Drill-down target strings are parsed into a model or image
 * name, data file names and a layout manager, then opened in a new window. invokeMessage routes
 * named messages to these actions.
 */
package com.sl.gmsjnetrun;

import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetLayoutManager;
import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjnet.GmsNetNullLayoutManager;
import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrun.GmsRunBody;
import com.sl.gmsjrun.GmsRunFrame;
import com.sl.gmsjrun.GmsRunPanel;

import java.applet.Applet;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.StringTokenizer;

/** The main body class to control the GmsRunPanel.  You could extend 
 * this class to provide your own actions and menus for this GmsRunPanel.  */
public class GmsNetRunBody extends GmsRunBody  {
 /**
  * Wherever more than one flag is set, editMode takes precedence over netMode, and netMode over
  * cardMode, both here and in initializeData.
  */
 private boolean cardMode = false;
 private boolean netMode = false;
 private boolean editMode = false;

 /**
  * Arguments are matched by prefix, so "-network" also sets netMode. With an empty array, the
  * superclass handler is not called at all.
  */
 public void processMainArguments(String argv[]) {  if (argv.length == 0) return; 
  for (int i=0 ; i<argv.length; ++i) { 
   String k;
   if ((k=argv[i]).startsWith("-test:"))System.out.println("... body test: " + k.substring(6)); 
   else if (k.startsWith("-card")) {
     cardMode = true;
   } else if (k.startsWith("-edit")) {
     editMode = true;
   } else if (k.startsWith("-net")) {
     netMode = true;
   }
  }
  super.processMainArguments(argv); return;
 }

 public void processAppletParameters(Applet applet) {
  // Only whether a parameter is present and non-empty matters; its value is just printed.
  String k; if ((k=applet.getParameter("test")) != null && k.length() > 0)System.out.println("... body test: " + k); 
  if ((k=applet.getParameter("card")) != null && k.length() > 0) {
   System.out.println("... card: " + k); cardMode = true;
  }
  if ((k=applet.getParameter("net")) != null && k.length() > 0){
   System.out.println("... net: " + k); netMode = true;
  }
  if ((k=applet.getParameter("edit")) != null && k.length() > 0) {
   System.out.println("... edit: " + k); editMode = true;
  }
  super.processAppletParameters(applet); return;
 }

 /**
  * Returns null when makeMainRunPanel produced no panel. Closing this window disposes it and ends
  * the JVM.
  */
 public Frame makeMainFrame() {
  makeMainRunPanel();
  if (runPanel == null) return null;
  GmsRunFrame rframe = new GmsRunFrame();
  rframe.setRunPanel(runPanel);
  ui.makeFrame(rframe,null);
  mainFrame = rframe.getFrame();
  mainFrame.setTitle(" SL-GMS NetRun");
  // Exiting here means closing the main frame ends every other run window as well.
  mainFrame.addWindowListener(new WindowAdapter() {
   public final void windowClosing(WindowEvent evt) { 
    Frame jf = (Frame)evt.getSource();
    jf.dispose(); System.exit(0);
   }});
  return mainFrame;
 }

 public Container makeMainPanel() { 
  makeMainRunPanel();
  if (runPanel == null) return null;
  return runPanel.getMainPanel(); 
 }

 protected GmsRunPanel makeMainRunPanel() { 
  // When ui is null, runPanel is left as it was, so callers test runPanel rather than this return
  // value.
  if (ui == null) return null;
  if (editMode) { runPanel = new GmsNetEditPanel(); }
  else if (netMode) { runPanel = new GmsNetRunPanel(); }
  else if (cardMode) { runPanel = new GmsCardRunPanel(); }
  else { runPanel = new GmsRunPanel(); }
  ui.makePanels(runPanel);
  runPanel.setOwner(this);
  return(runPanel);
 }

 /**
  * The frame is built but not packed or shown; the String overloads do that after setting the
  * model. It gets the dialog parent only when dialogFlag is set.
  */
 public GmsRunFrame newNetRunFrame() { if (ui == null) return null;
  GmsNetRunPanel rpanel = new GmsNetRunPanel();
  ui.makePanels(rpanel);
  rpanel.setOwner(this);
  GmsRunFrame rframe = new GmsRunFrame();
  rframe.setRunPanel(rpanel);
  ui.makeFrame(rframe, (dialogFlag?getDialogParent():null)); return rframe;
 }

 public GmsRunFrame newNetRunFrame(String modelName) { 
  GmsRunFrame rframe = newNetRunFrame(); GmsNetRunPanel rpanel = (GmsNetRunPanel) rframe.getRunPanel(); 
  // A name ending in .jpg or .gif is loaded as a background image instead of a model.
  if (modelName.endsWith(".jpg") || modelName.endsWith(".gif")) rpanel.setImageName(modelName); 
  else rpanel.setModelName(modelName); 
  rframe.getWindow().pack(); rframe.getWindow().setVisible(true); rframe.setTitle(" SL-GMS NetRun: " + modelName);
  return rframe;
 }

 public GmsRunFrame newNetRunFrame(String modelName, String nodeFileName, String linkFileName) { 
  GmsRunFrame rframe = newNetRunFrame(); GmsNetRunPanel rpanel = (GmsNetRunPanel) rframe.getRunPanel(); 
  // The model name is set before the node and link data files.
  rpanel.setModelName(modelName); rpanel.setDataFileNames(nodeFileName,linkFileName);
  rframe.getWindow().pack(); rframe.getWindow().setVisible(true); rframe.setTitle(" SL-GMS NetRun: " + modelName + " " + nodeFileName + " " + linkFileName);
  return rframe;
 }

 public GmsRunFrame newCardRunFrame() { if (ui == null) return null;
  GmsCardRunPanel rpanel = new GmsCardRunPanel();
  ui.makePanels(rpanel);
  rpanel.setOwner(this);
  GmsRunFrame rframe = new GmsRunFrame();
  rframe.setRunPanel(rpanel);
  ui.makeFrame(rframe, (dialogFlag?getDialogParent():null)); return rframe;
 }

 public GmsRunFrame newCardRunFrame(String modelName) { 
  GmsRunFrame rframe = newCardRunFrame(); GmsCardRunPanel rpanel = (GmsCardRunPanel) rframe.getRunPanel(); 
  rpanel.setModelName(modelName);
  rframe.getWindow().pack(); rframe.getWindow().setVisible(true); rframe.setTitle(" SL-GMS CardRun: " + modelName);
  return rframe;
 }

 public GmsRunFrame newCardRunFrame(String modelName, String cardFileName) { 
  GmsRunFrame rframe = newCardRunFrame(); GmsCardRunPanel rpanel = (GmsCardRunPanel) rframe.getRunPanel(); 
  rpanel.setModelName(modelName); rpanel.setCardFileName(cardFileName);
  rframe.getWindow().pack(); rframe.getWindow().setVisible(true); rframe.setTitle(" SL-GMS CardRun: " + modelName + " " + cardFileName);
  return rframe;
 }

 /**
  * Delegates to the object's own drillDownTarget string.
  */
 public void doDrillDown(GmsNetObject netObj) { if (netObj == null) return;
  this.doDrillDownTarget(netObj.drillDownTarget); }  

 /**
  * Tokens are split on colon, semicolon or space. A token without a dot is a keyword or, failing
  * that, the model name, and the last such wins. A token with a dot is sorted by extension. For
  * example, "net:usa;n.txt l.txt spring" sets newFlag, model "usa", data files n.txt and l.txt,
  * and a spring layout.
  */
 public void doDrillDownTarget(String drillTarget) { if (drillTarget == null) return;
  drillTarget = drillTarget.trim(); if (drillTarget.equals("")) return;
  if (GmsRunPanel.trace_flag) System.out.println("... drill down to: " + drillTarget); 
  boolean newFlag = false;
  boolean cardFlag = false;
  GmsNetLayoutManager layout_mgr = null;
  String model_name = null;
  String image_name = null;
  String[] modelFiles = new String[4];
  int modelFilesDex = 0;
  StringTokenizer stk = new StringTokenizer(drillTarget,":; ");
  while (stk.hasMoreTokens()) { String keyword = stk.nextToken(); int dotDex;
   if ((dotDex = keyword.indexOf(".")) < 0) { if (keyword.equals("net"))newFlag = true; 
    else if (keyword.equals("card")) cardFlag = true;
    else if (keyword.equals("grid")) layout_mgr = createLayoutManager("com.sl.gmsjnet.GmsNetGridLayoutManager");
    else if (keyword.equals("hier")) layout_mgr = createLayoutManager("com.sl.gmsjnet.GmsNetHierLayoutManager");
    else if (keyword.equals("circ")) layout_mgr = createLayoutManager("com.sl.gmsjnet.GmsNetCircLayoutManager");
    else if (keyword.equals("spring")) layout_mgr = createLayoutManager("com.sl.gmsjnet.GmsNetSpringLayoutManager");
    else model_name = keyword;
    continue;
   }
   if (keyword.endsWith(".txt")) { 
    // Only four .txt names fit in modelFiles; a fifth ends parsing, so any tokens after it are
    // ignored too.
    if (modelFilesDex > 3) break;
    modelFiles[modelFilesDex++] = keyword; continue;
   } else if (keyword.endsWith(".jpg")) { image_name = keyword; continue;
   } else if (keyword.endsWith(".gif")) { image_name = keyword; continue;
   } else System.out.println("doDrillDown(): unknown file type: " + keyword);
  }
  // Without a model or image there is nothing to open, whatever keywords were given.
  if (model_name == null && image_name == null) { System.out.println("doDrillDown(): no model or image"); return; } 
  // "net" wins over "card" when both appear; with neither, nothing opens.
  if (newFlag) { GmsRunFrame rframe = null;
   if (model_name != null) rframe = newNetRunFrame(model_name);
   else if (image_name != null) rframe = newNetRunFrame(image_name);   
   if (rframe == null) return;
   GmsNetRunPanel rpanel = (GmsNetRunPanel)rframe.getRunPanel(); 
   // A net window uses only the first two .txt names, as node and link files.
   if (modelFiles[0] != null) rpanel.setDataFileNames(modelFiles[0],modelFiles[1]);
   GmsNetGraph ngraph = rpanel.getNetGraph();
   // Multiple links between the same nodes are laid out before any layout manager is installed.
   if (ngraph != null) { GmsNetLink.doMultipleLinkLayout(ngraph.getNetLinks(),ngraph.getNetNodes()); }
   if (layout_mgr != null && ngraph != null) ngraph.setGmsLayout(layout_mgr);
  } else if (cardFlag) { 
   GmsRunFrame rframe = newCardRunFrame(model_name);   
   GmsCardRunPanel rpanel = (GmsCardRunPanel)rframe.getRunPanel(); 
   // A card window uses only the first .txt name, as its card file.
   if (modelFiles[0] != null) rpanel.setCardFileName(modelFiles[0]);
  }
 }
 
 /**
  * Never returns null: an empty name, a failed instantiation or a null result all fall back to
  * GmsNetNullLayoutManager. Short names starting with "GmsNet" get the com.sl.gmsjnet package
  * prepended.
  */
 private static GmsNetLayoutManager createLayoutManager(String ts) { 
  GmsNetLayoutManager layoutMgr = null;
  if (!ts.equals("")) { if (ts.startsWith("GmsNet")) ts = "com.sl.gmsjnet." + ts; 
   try { layoutMgr = (GmsNetLayoutManager) GMS.newObjectByClassName(ts); } catch(Exception e) { 
    System.out.println("... invalid Layout class: " + ts + " -- using GmsNetNullLayoutManager"); }
  }
  if (layoutMgr == null) layoutMgr = new GmsNetNullLayoutManager();
  return layoutMgr; 
 }

 public void initializeData() {
  super.initializeData();
  // Net and edit panels get fixed node and link files. Card mode derives its file from the
  // inherited model_name, so "plant" gives "plant.txt".
  if (editMode) { ((GmsNetRunPanel)runPanel).setDataFileNames("USA_NODES.txt","USA_LINKS.txt"); } 
  else if (netMode) { ((GmsNetRunPanel)runPanel).setDataFileNames("USA_NODES.txt","USA_LINKS.txt"); }
  else if (cardMode) { ((GmsCardRunPanel)runPanel).setCardFileName(model_name + ".txt"); }
  // Runs after the data files are set, so the link layout sees the loaded links.
  if (runPanel instanceof GmsNetRunPanel) ((GmsNetRunPanel)runPanel).doMultipleLinkLayout();
 } 

 public void updateData() { super.updateData(); }

 /**
  * The main panel is laid out first. Every other registered run frame follows, and the main panel
  * is skipped there so it is not laid out twice.
  */
 public void doMultipleLinksAllPanels() { 
  if (runPanel instanceof GmsNetRunPanel) ((GmsNetRunPanel)runPanel).doMultipleLinkLayout();
  Enumeration keys = GmsRunFrame.getAllRunFrames(); while(keys.hasMoreElements()) {
   GmsRunFrame gmsRunFrame1 = (GmsRunFrame) keys.nextElement(); GmsRunPanel runPanel1;
   if ((runPanel1=gmsRunFrame1.getRunPanel()) == runPanel) continue; 
   if (runPanel1 instanceof GmsNetRunPanel) ((GmsNetRunPanel)runPanel1).doMultipleLinkLayout();
  }
 }

 final class NvFileFilter implements FilenameFilter{
  public NvFileFilter() {}

  /**
   * Only names ending in ".nv" are offered in the file dialog.
   */
  public final boolean accept(File dir, String fileName) {
   if (fileName.endsWith(".nv")) return(true); 
   return false; 
  }
 }

 public void openFileDialog() { 
  if (gmsPanel == null) return;
  // The parent is the main frame, or else the Frame two containers above gmsPanel. Without either,
  // no dialog is shown.
  Frame parentFrame = null; if (mainFrame != null) parentFrame = mainFrame; 
  else if (gmsPanel.getParent().getParent() instanceof Frame) parentFrame = (Frame) gmsPanel.getParent().getParent();
  else return;

  FileDialog jfd = new FileDialog(parentFrame,"Open File",FileDialog.LOAD);
  jfd.setFilenameFilter(new NvFileFilter());
  // show() blocks until the dialog closes, and getFile() returns null when the user cancels.
  jfd.show(); String openFileName = jfd.getFile();  if (openFileName == null) return;
  openFileName(openFileName);
 }

 /**
  * Does nothing here. openFileDialog hands the chosen file name to it, so overriding it gives the
  * dialog an effect.
  */
 public void openFileName(String openFileName) {
 }

 public void actionPerformed(ActionEvent ae) { 
  String action = ae.getActionCommand();
  // Only the "tttesting" command is handled here; every other command goes to the superclass.
  if (action.equals("tttesting")) {  System.out.println("... Testing"); return; }  
  else super.actionPerformed(ae);
 }

 public void textActionPerformed(ActionEvent ae, String action) { super.textActionPerformed(ae,action); }
 public void invokeMessage(String message, Object payloadObj) {
  // The card and net messages prefix their String payload with a keyword, so they open through the
  // same parsing as drill-down targets. The do_drilldown and double_click payloads must be
  // GmsNetObject, and do_drilldown_target's must be a String. Unmatched messages go to the
  // superclass.
  if (message.equals("new_cardrun_window")) { doDrillDownTarget("card:" + (String)payloadObj); return; }
  if (message.equals("new_netrun_window")) { doDrillDownTarget("net:" + (String)payloadObj); return; }
  if (message.equals("do_drilldown")) { doDrillDown((GmsNetObject)payloadObj); return; }
  if (message.equals("double_click")) { doDrillDown((GmsNetObject)payloadObj); return; }
  if (message.equals("do_drilldown_target")) { doDrillDownTarget((String)payloadObj); return; }
  if (message.equals("open_netview")) { openFileDialog(); return; }
  if (message.equals("exit")) { System.out.println("... exiting ..."); System.exit(0); return; }
  super.invokeMessage(message,payloadObj);
 }
}
