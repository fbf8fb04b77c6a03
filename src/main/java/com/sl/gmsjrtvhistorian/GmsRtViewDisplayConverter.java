/*
 * Turns a rendered runtime-view panel into a display reply for a browser client. The reply carries
 * a server-drawn image, image-map entries for clickable or hover areas, HTML control descriptors
 * with JSON properties, tables, flex objects, scrollbars and HTML image objects. processDisplay
 * renders the panel, then walks its nodes and links through processParts and processPart, which
 * recurse into composite and grid contents. Each nesting level uses a ConverterState copy that
 * shares the output lists and flags but keeps its own name prefix, origin offset, clip and
 * inherited actions. A z-order overlap check can force one more pass, and a rebuild flag turns the
 * reply into a client reload. The class also builds the navigation CSS and the gradient PNGs that
 * those styles and objects name.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjmodels.ClientObjState;
import com.sl.gmsjmodels.ClientObjStubI;
import com.sl.gmsjmodels.m_libmodelsuper;
import com.sl.gmsjmodels.obj_c1treesuper;
import com.sl.gmsjnet.GmsNetNode;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsControl;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsJRtViewConfigHandler;
import com.sl.gmsjrtview.GmsRtLink;
import com.sl.gmsjrtview.GmsRtNode;
import com.sl.gmsjrtview.GmsRtObject;
import com.sl.gmsjrtview.GmsRtViewAppManager;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjrtview.GmsRtViewLocalDataObject;
import com.sl.gmsjrtview.GmsRtViewPanel;
import com.sl.gmsjrun.GmsRunPanel;
import com.sl.gmsjxml.GmsXMLUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 *  Converts a GMS application's display to the appropriate Click client
 *  rendering.
 */
public
class GmsRtViewDisplayConverter {
  /**
   * Source of rendering, client image encoding, object actions, image sizes and the external font
   * map used throughout the conversion.
   */
  private GmsRtViewDisplayServerDs displayServer;
  /**
   * Per-client caches keyed by the imageInfoKey passed to convert: the image names already sent
   * and the looked-up image sizes. ConverterState creates an entry on first use, and clearImages
   * drops it.
   */
  Hashtable<Integer, ImageInfoForServlet> imageInfos = new Hashtable<Integer, ImageInfoForServlet>();
  
  // ability to force off HTML5 rendering
  static boolean html5Disabled;
  
  /**
   * When false, requests from a user agent containing "mobile" get tables without the web grid
   * (see noHTML5 in addTableControl).
   */
  static boolean mobileGridAllowed = false;

  /**
   * html5Disabled is copied into ClientObjState only here, so setting it later takes effect in
   * ClientObjState only when another converter is built.
   */
  GmsRtViewDisplayConverter(GmsRtViewDisplayServerDs ds) {
    displayServer = ds;
    if (html5Disabled)
      ClientObjState.html5_disabled = true;
  }
  
  /**
   * Fills the reply header from the panel. A panel resize mode of 0 falls back to the app
   * manager's mode. The navigation notify count is forced to 0 when the panel is fixed-resize and
   * displays are shared. formatReply overwrites lastDataModTime afterwards.
   */
  static
  GmsDispSrvDisplayReply makeReply(GmsDisplayServerRtvPanel serverPanel) {
    GmsDispSrvDisplayReply reply = new GmsDispSrvDisplayReply();
    reply.refreshInterval = serverPanel.getRefreshInterval();
    reply.lastDataModTime = serverPanel.genPanel.getModTime();
    reply.serverPanelID = serverPanel.getPanelId();
    reply.resizeMode = serverPanel.getResizeMode();
    if (reply.resizeMode == 0)
      reply.resizeMode = serverPanel.serverAppMgr.getResizeMode();
    if (serverPanel.fixedResize && serverPanel.serverAppMgr.sharingDisplays)
      reply.navNotifyCount = 0;
    else
      reply.navNotifyCount = serverPanel.getNavNotifyCounter();
    return reply;
  }
  
  /**
   * Normal client update path: zOrderDone starts false, so processDisplay may run one extra pass
   * after a z-order overlap.
   */
  GmsDispSrvDisplayReply convert(GmsDispSrvDisplayRequest request,
      GmsDisplayServerRtvPanel panel, int imageInfoKey) {
    
    return processDisplay(request, panel, false, imageInfoKey, false);
  }
  
  /**
   * Runs the same walk in validate-only mode, with image cache key -1, and discards the result.
   * formatReply returns null when validateOnly is set.
   */
  void validate(GmsDisplayServerRtvPanel panel, String docName) {
    processDisplay(new GmsDispSrvDisplayRequest(panel.rtvFileName,docName,"","",true),
        panel, true, -1, false);
  }

  /**
   * The loop runs at most twice: a second pass happens only when checkZOrder finds overlaps on the
   * first, and zOrderDone blocks a third. Each pass re-renders the off-screen image and rebuilds
   * every list, so the second pass sees the noHtmlFlagPerm marks set by the first. A rebuild
   * returns a reload reply at once and skips client image encoding.
   */
  private GmsDispSrvDisplayReply processDisplay(GmsDispSrvDisplayRequest request,
      GmsDisplayServerRtvPanel serverPanel, boolean validateOnly, int imageInfoKey,
      boolean zOrderDone) {

    ConverterState con;
    GmsJRtViewDisplayGenPanel genPanel;
    long lastModTime;
    String rtvFileName;
    long start;
    BufferedImage offScreenImage;
    long render;
    
    while (true) {
      // A fresh state per pass, so entries, flags and object names collected in a discarded pass
      // never reach the reply.
      con = 
        new ConverterState(serverPanel, validateOnly, request, imageInfoKey);
  
      // do conversion based on ConverterState fields and return results in
      // ConverterState fields
      
      genPanel = serverPanel.genPanel;
      // The minimum refresh is reset before the walk so that objNeedsTimeShift and
      // checkBgImageStaleness set it again for this update. lastModTime is read before the walk;
      // when objNeedsTimeShift later moves the panel mod time, formatReply reports creationTime
      // instead.
      genPanel.resetMinRefreshSec();
      lastModTime = genPanel.getModTime();
      rtvFileName = genPanel.owner.rtvFileName;
      
      // some objects key off of the number of cells per page when computing
      // their scrollable contents
      int cellsPerPage = serverPanel.serverAppMgr.cellsPerPage;
      // Only a positive cellsPerPage is pushed into every table object as __cellsPerPage, before
      // the image is rendered.
      if (cellsPerPage > 0) {
        ArrayList<GmsAppObject> tables = serverPanel.getAllTableObjects();
        for (GmsAppObject tableObj : tables) {
          tableObj.setGmsVar("__cellsPerPage", cellsPerPage);
        }
      }
  
      start = System.currentTimeMillis();
      // The render time is measured for the verbose trace; offScreenImage is encoded only later,
      // if the walk decides the client needs a new image.
      offScreenImage = displayServer.genBufferedImage(genPanel, 
          request.noLogoFlag);
      render = System.currentTimeMillis() - start;
      
      // A missing or different panel id means the client's data belongs to another panel. Setting
      // clientDataModTime to -1 makes processPart treat any object with a non-negative mod time as
      // changed, and refresh requests switch to updateMode 1.
      if (request.serverPanelID == null ||
          !request.serverPanelID.equals(serverPanel.getPanelId())) {
        // if the panel has changed, don't allow incremental update from client
        request.clientDataModTime = -1L;      
        if (request.isRefreshRequest())
          request.updateMode = 1;
      }
      
      // fxReplaced is a one-shot signal: it forces a reload for this reply and is cleared so the
      // next request converts normally.
      if (serverPanel.fxReplaced) {
        con.setRebuildFlag();
        serverPanel.fxReplaced = false;
      }
      
      // Except for stale-objects-only requests, a new image is always sent; processPart can still
      // set the flag for those requests.
      if (!request.needStaleObjectsOnly())
        con.setNewImgFlag();
      
      int titleBarHeight = GmsRtViewDisplayServerDs.logoHeight;
      if (!request.noLogoFlag) {
        boolean initFlag = displayServer.initFlag;
      }
  
      // Only the root state creates the lists; descent copies made by clone share these same
      // lists, so every nested part adds to one reply.
      con.initPartLists();
      processParts(serverPanel, con, request);
      
      // Rebuild path: the reload reply carries no image, so image encoding and the background map
      // are skipped, and HTML objects are marked reconfigured so that the client gets fresh
      // configuration after reloading.
      if (con.getRebuildFlag()) {
        markHTMLObjectsReconfiged(serverPanel);
        return con.formatReply(lastModTime);
      }
      
      // objects hidden under opaque controls were changed; convert once more
      if (!zOrderDone && checkZOrder(con) > 0) {
        // checkZOrder has set noHtmlFlagPerm on each opaque rect that overlaps a lower object; the
        // next pass re-renders and re-walks with those marks in place.
        zOrderDone = true;
        continue;
      }
      break;
    }
      
    // Runs after the loop, so only the final pass adds the panel-level cell map entry.
    genBgModelMap(serverPanel, con);
    
    // background updates require an image update if the image is time-dependent
    checkBgImageStaleness(genPanel, request.clientDataModTime, con);
    
    // convert BufferedImage to the client image format
    if (con.getNewImgFlag() && !validateOnly) {
      // start is reset so the trace's image time counts only encoding; when no image is encoded
      // clientImage stays null and that time is not printed.
      start = System.currentTimeMillis();
      con.clientImage =
          displayServer.convertToClientImage(offScreenImage, rtvFileName);
    }
    
    // Trace line example: "update x.rtv, paint=40, image=12 png:50k, panel=3", where 50k comes
    // from a 51200-byte client image divided by 1024.
    if (displayServer.historianBody.verbose) {
      StringBuilder sb = new StringBuilder();
      sb.append("update "); sb.append(rtvFileName);
      sb.append(", paint="); sb.append(render);
      if (con.clientImage != null) {
        // The static image format takes precedence; the per-display format is looked up only when
        // it is null.
        String imgFormat = GmsRtViewDisplayServerDs.imageFormat;
        if (imgFormat == null) 
          imgFormat = displayServer.getDisplayImgFormat(rtvFileName);
        sb.append(", image="); sb.append(System.currentTimeMillis() - start);
        sb.append(" "); sb.append(imgFormat); sb.append(":");
        sb.append(con.clientImage.length/1024); sb.append("k");
      }
      sb.append(", panel="); sb.append(serverPanel.getPanelId());
      GmsRtViewDisplayServerDs.traceMsg(sb.toString());
    }
    
    return con.formatReply(lastModTime);
  }
  
  /**
   * Nodes are converted from last to first, then links from last to first. A panel without nodes
   * returns before its links are converted. The resulting insertion order in objInfoByName is what
   * checkZOrder scans.
   */
  private void processParts(GmsRtViewPanel panel, ConverterState con, 
      GmsDispSrvDisplayRequest request) {
    
    GmsAppObjectArray nodes = GmsRtViewDisplayServerDs.getAllRtNodes(panel);
    if (nodes == null)
      return;
    // Process nodes in reverse order.
    for (int ii=nodes.size()-1; ii>=0; --ii) {
      GmsRtObject rtObj = (GmsRtObject) nodes.get(ii);
      
      processPart(rtObj, panel, con, request);
    }
    
    GmsAppObjectArray links = GmsRtViewDisplayServerDs.getAllRtLinks(panel);
    if (links == null)
      return;
    for (int ii=links.size()-1; ii>=0; --ii) {
      GmsRtObject rtObj = (GmsRtObject) links.get(ii);
      
      processPart(rtObj, panel, con, request);
    }
    
    return;
  }
  
  /**
   * Per-object conversion: give the object a unique name, record it for the z-order check, convert
   * composite or grid contents first so that their map entries come before this object's, then
   * classify the object, decide whether the client needs it, and add its map entry, control,
   * table, flex object, scrollbar or HTML image.
   */
  private void processPart(GmsRtObject rtObj, GmsRtViewPanel panel,
      ConverterState con, GmsDispSrvDisplayRequest request) {

    GmsAppObject icon;
    GmsDispSrvMapEntry mapEntry = null;

    // make the object name unique within this conversion level
    String mapObjName = rtObj.getName();
    // Names must be unique within one state's objInfoByName. Duplicates get "a" appended until
    // free, and the object itself is renamed: the second "obj1" becomes "obj1a", a third "obj1aa".
    // Nested levels have their own map and are told apart by namePrefix.
    while (con.objInfoByName.containsKey(mapObjName)) {
      mapObjName += "a"; 
      rtObj.setName(mapObjName);
    }
    
    // Every object is registered, functions included, so checkZOrder can test overlaps against all
    // of them.
    ExtObjInfo objInfo = new ExtObjInfo(rtObj);
    con.objInfoByName.put(mapObjName, objInfo);
    
    if (rtObj.isFunction())
      return;

    // Remembers where this object's nested map entries start, so that they can be linked to this
    // object's actions at the end.
    int firstMapEntryInPart = con.mapEntries.size();

    if (rtObj.isComposite()) {
      addCompositeContents(rtObj, rtObj.getName(), con, request, false);
    } else if (isGridObj(rtObj)) {
      addGridContents(rtObj, panel, con, request);
    }
    
    // Validation only needs the walk and the renames above; no client output is built.
    if (con.validateOnly)
      return;

    if ((icon = rtObj.getIcon()) == null)
      return;
    
    String iconName = rtObj.getIconName();

    boolean useHtmlControl = false;
    boolean useHtmlImg = false;
    boolean drawImgFlag = false;
    boolean useFlexObj = false;
    boolean useTableCntrl = false;
    
    // Classification order matters: links are always drawn into the image; then HTML controls, the
    // table control and flex objects in that order; everything else is drawn, and animated images
    // are also sent as HTML images.
    if (rtObj instanceof GmsRtLink) {
      drawImgFlag = true;
    } else if (useHtmlControl(rtObj, con)) {
      useHtmlControl = true;
      objInfo.isControl = true;
    } else if (useTableControl(rtObj)) {
      useTableCntrl = true;
      objInfo.isControl = true;
    } else if (useFlexObj(rtObj)) {
      useFlexObj = true;
      objInfo.isControl = true;
    } else {
      drawImgFlag = true;
      if (useHtmlImg(rtObj))
        useHtmlImg = true;
    }

    // isControl is set again here; a checkbox keeps it only when its model renders in the thin
    // client, and the listed rect icons are flagged opaque so that checkZOrder tests them for
    // overlap.
    if (useHtmlControl) {
      objInfo.isControl = true;

      if (iconName.equals("obj_c1btn_chk")) {
        // a checkbox only counts as a control when the client renders it
        m_libmodelsuper modelObj = (m_libmodelsuper) (Object) icon;
        objInfo.isControl = modelObj.willRenderInThinClient();
      } else if (iconName.equals("obj_rect") ||
          iconName.equals("obj_rect_il") ||
          iconName.startsWith("obj_rect_ilvx")) {
        objInfo.isOpaqueRect = true;
      }

    }


    // An object counts as changed when all objects are requested, when its own mod time is newer
    // than the client's, or when any ancestor's is. Example: client at 1000, object at 900,
    // enclosing composite at 1200 gives true through getParentModTime.
    boolean modtimeNewer = request.needAllObjects() ||
                            rtObj.getModTime() > request.clientDataModTime;
    if (!modtimeNewer)
      modtimeNewer = con.getParentModTime() > request.clientDataModTime;

    // a changed background image of a non-image object requires a new image
    if (modtimeNewer && !drawImgFlag) {
      // __bgModTime is the time of the last background change; a change newer than the client's
      // data needs a new image even though the object itself is sent as a control.
      Long lastImgChange = (Long) rtObj.getGmsArrayVar("__bgModTime");
      if (lastImgChange != null && lastImgChange > request.clientDataModTime)
        con.setNewImgFlag();
    }
    
    // Flex objects that require periodic refresh are resent when their interval has elapsed, even
    // if nothing changed.
    if (useFlexObj &&
        objNeedsTimeShift(icon, modtimeNewer, con, request))
      modtimeNewer = true;
    
    // Unchanged non-drawn objects produce no output in this reply.
    if (!drawImgFlag && !modtimeNewer)
      return;

    // Drawn objects always continue past this point because their map entries go out with every
    // new image; the flag is raised only when something drawn actually changed or is
    // time-dependent.
    if (drawImgFlag) {
      // even though an object here is not being acted on because of being
      // older, render its image if it happens to be time-dependent
      if (request.needImgObjectsOnly())
        modtimeNewer = true;
      if (objNeedsTimeShift(icon, modtimeNewer, con, request))
        modtimeNewer = true;
      
      if (modtimeNewer)
        con.setNewImgFlag();
    }

    if (drawImgFlag)
      addScrollbarMapEntry(rtObj, con, panel.gmsPanel);

    // Actions are resolved for the requesting display; mouseover text with backslashes is
    // unescaped by strFix, so that a literal backslash-n becomes a newline.
    GmsDispSrvActions actions = displayServer.getObjActions(rtObj,
        request.displayName);
    String mouseover = rtObj.getIcon().getGmsStringVar("mouseOverText");
    if (mouseover.indexOf("\\") >= 0)
      mouseover = strFix(mouseover);
    
    // A drawn object with no actions, no animation, no mouseover flag or text, and that is neither
    // the table icon nor a grid gives the client nothing to interact with, so no entry is made.
    if (actions == null && drawImgFlag && !useHtmlImg &&
        rtObj.getGmsIntVar("mouseOverFlag") == 0 &&
        (mouseover == null || mouseover.length() == 0) &&
        !rtObj.getIconName().equals("obj_table02") &&
        !isGridObj(rtObj))
      return;
    
    // The extent is saved in objInfo so that checkZOrder does not recompute it; later steps may
    // narrow this same Rectangle in place, as the date chooser and a hidden flex object do.
    Rectangle dcExtent = getObjExtentDC(rtObj, con);
    objInfo.dcExtent = dcExtent;
    
    // number of map entries added by contained parts of a composite or grid
    int partMapEntries = con.mapEntries.size() - firstMapEntryInPart;
    
    // genTableVarIconMap can return an unregistered placeholder entry; a non-null result here also
    // keeps the fallback addMapEntry below from running.
    if (drawImgFlag)
      mapEntry = genTableVarIconMap(rtObj, panel, con, dcExtent, actions);
    
    if (useHtmlControl) {
      addHtmlControl(rtObj, con, dcExtent, actions);
    } else if (useTableCntrl) {
      addTableControl(rtObj, con, dcExtent, actions);
    } else if (useFlexObj) {
      addFlexObj(rtObj, con, dcExtent, actions, request.clientDataModTime);
    } else if (mapEntry == null &&
        (actions != null || (mouseover != null && mouseover.length() > 0))) {
      mapEntry = addMapEntry(con, rtObj, dcExtent, actions, mouseover);
    }

    if (useHtmlImg) {
      addHtmlImgObj(rtObj, con, dcExtent, actions, mouseover);
    }
      
    // Nested entries without their own actions defer to this object: they get this object's client
    // name as clickableAncestor and, when this entry has cells, the first cell whose rectangle
    // contains them.
    if (mapEntry != null && actions != null && partMapEntries > 0) {
      // Entries of contained parts without actions of their own defer to
      // this object's actions.
      String parentActionCell = makeClientRtObjName(rtObj, con.namePrefix);
      int partEnd = firstMapEntryInPart + partMapEntries;
      for (int ii=firstMapEntryInPart; ii<partEnd; ++ii) {
        GmsDispSrvMapEntry cellMapEntry = con.mapEntries.get(ii);
        if (cellMapEntry.actions == null &&
            cellMapEntry != mapEntry) {
          cellMapEntry.clickableAncestor = parentActionCell;
          if (mapEntry.cells != null)
            cellMapEntry.ancestorCell = findMyCell(cellMapEntry, mapEntry.cells);
        }
      }  
    }
  }
  
  /**
   * Only rectangular extents take part; a polygon cell or entry never matches, and the first
   * containing cell wins.
   */
  private GmsDispSrvCell findMyCell(GmsDispSrvMapEntry mapEntry, 
      GmsDispSrvCell[] cells) {
    if (cells == null)
      return null;
    if (!(mapEntry.extent instanceof Rectangle))
      return null;
    Rectangle cellExtent = (Rectangle) mapEntry.extent;
    for (GmsDispSrvCell cell : cells) {
      if (cell.extent instanceof Rectangle) {
        Rectangle bigExtent = (Rectangle) cell.extent;
        if (bigExtent.contains(cellExtent))
          return cell;
      }
    }
    return null;
  }
  
  /**
   * Unescapes backslash sequences: a double backslash gives one backslash, backslash-n gives a
   * newline, a backslash before any other character just drops the backslash, and a trailing lone
   * backslash is dropped. Example: the five characters a \ n b c give "a", newline, "bc".
   */
  protected String strFix(String s) {
    if (s == null)
      return s;
    if (s.indexOf('\\') < 0)
      return s;
    
    // The builder is filled to the input length first so setCharAt can write in place; the output
    // is never longer than the input and is truncated to nn at the end.
    StringBuilder sb = new StringBuilder();
    int n = s.length();
    sb.setLength(n);
    boolean esc = false;
    int nn = 0;
    for (int ii=0; ii<n; ++ii) {
      char c = s.charAt(ii);
      if (c == '\\') {
        if (esc) {
          esc = false;
          sb.setCharAt(nn++, '\\');
        } else {
          esc = true;
        }
      } else {
        if (esc) {
          esc = false;
          if (c == 'n') {
            c = '\n';
          }
        }
        sb.setCharAt(nn++, c);
      }
    }
    sb.setLength(nn);
    return sb.toString();
  }
  
  // clones the world extent and converts it to frame coordinates
  Rectangle getObjExtentDC(GmsRtObject rtObj, ConverterState con) {
    // Converts with the panel's window matrix, which yields coordinates within that panel; the
    // state origin then shifts them by the accumulated positions of the enclosing composite and
    // grid panels.
    GmsModel model = (GmsModel) rtObj.getPanel().getModel();
    
    Rectangle wcFgExtent = rtObj.getWCExtent();
    wcFgExtent = (Rectangle) wcFgExtent.clone();
    GmsJPanel jpan = (GmsJPanel) rtObj.getPanel();
    model.convertRect(jpan.getWindowMatrix(), wcFgExtent);
    wcFgExtent.x += con.origin.x;
    wcFgExtent.y += con.origin.y;
    
    return wcFgExtent;
  }
  
  /**
   * Matches by suffix, so any icon name ending in obj_objectgrid counts as a grid.
   */
  static
  boolean isGridObj(GmsRtObject rtObj) {
    String iconName = rtObj.getIconName();
    return iconName.endsWith("obj_objectgrid");
  }
  
  /**
   * Decides whether an object with a refresh interval must be resent although it did not change.
   * It always registers the interval with the panel first, so the client keeps polling.
   */
  private boolean objNeedsTimeShift(GmsAppObject alt, boolean modtimeNewer, 
      ConverterState con, GmsDispSrvDisplayRequest request) {
    int modInterval = alt.getGmsIntVar("__dispSrvRefreshRequired");
    if (modInterval <= 0)
      return false;
    // let the panel know the refresh interval is in play
    GmsJRtViewDisplayGenPanel genPanel = con.parentPanel.genPanel;
    // Example with a 5 s interval: client data at 10000 and state created at 16000 give 6000 >=
    // 5000, so the object is resent. When the client is exactly current, the panel mod time moves
    // to creationTime and timeReset makes the reply report it.
    genPanel.setMinRefreshSec(modInterval);
    // if mod is newer already then just trust it
    if (modtimeNewer)
      return false;
    // modInterval in seconds
    if (con.creationTime - request.clientDataModTime < 1000*modInterval) {
      return false;
    }
    // if the client is current, advance the panel mod time to the
    // creation time so that the client picks up the refresh
    if (request.clientDataModTime == genPanel.getModTime()) {
      con.timeReset.value = true;
      genPanel.setModTime(con.creationTime);
    }
    return true;
  }
  
  /**
   * Builds the client descriptor for an HTML control. The icon name selects the subclass and the
   * per-type fields. Tabs, shape labels and obj_label build their own JSON, add themselves and
   * return early. Other recognised types fall through to the shared colour, font and static-value
   * tail. Unrecognised names return without adding anything.
   */
  private void addHtmlControl(GmsRtObject rtObj, ConverterState con,
      Rectangle dcExtent, GmsDispSrvActions actions) {

    GmsAppObject icon = rtObj.getIcon();
    GmsDispSrvControlObj ctrl;
    String iconName = rtObj.getIconName();
    if (iconName.equals("obj_c1radio")) {
      ctrl = new GmsDispSrvRadioObj();
    } else if (iconName.equals("obj_c1combobox")) {
      ctrl = new GmsDispSrvMultiValueObj();
    } else if (iconName.equals("obj_c1tlb")) {
      ctrl = new GmsDispSrvMultiValueObj();
    } else if (iconName.equals("obj_c1datechooser")) {
      ctrl = new GmsDispSrvDateObj();
    } else if (iconName.equals("obj_c1btn_chk")) {
      ctrl = new GmsDispSrvMultiValueObj();
    } else if (iconName.equals("obj_c1accordion") ||
               iconName.equals("obj_c1tree")) {
      ctrl = new GmsDispSrvTreeObj();
    } else {
      ctrl = new GmsDispSrvControlObj();
    }
    // Client names are the state prefix plus the encoded object name, so nested objects stay
    // unique and can be traced through their containers.
    ctrl.objName = makeClientRtObjName(rtObj, con.namePrefix);
    ctrl.iconName = rtObj.getIconName();
    ctrl.styleClass = getStyleClassName(rtObj);
    ctrl.visible = con.checkVis(icon);
    ctrl.extent = dcExtent;
    // The part counter is an int copied by clone into each descent state, so every state continues
    // counting from its value at descent time.
    ctrl.partNum = con.getNextPartNum();
    ctrl.mouseOver = rtObj.getGmsStringVar("mouseOverText");
    if (ctrl.mouseOver.indexOf("\\") >= 0)
      ctrl.mouseOver = strFix(ctrl.mouseOver);

    // various possible style keywords vary by object type, by default we use
    // these
    String textFontIndex = "valueTextFont";
    String textFontSize = "valueTextSize";
    
    // Only a "local " variable target is passed to the client: "local myVar" becomes "myVar", and
    // varIsGlobal comes from the matching local data object.
    String varToSet = rtObj.getDsString("varToSet", false);
    if (varToSet != null && varToSet.startsWith("local ")) {
      ctrl.varToSet = varToSet.substring(6);
      GmsRtViewLocalDataObject localObj = 
        (GmsRtViewLocalDataObject) displayServer.historianBody.
          appManager.localDs.getDataObjectByKey(rtObj.getPanel(), ctrl.varToSet);
      ctrl.varIsGlobal = (localObj != null && localObj.isGlobal());
    }

    // A fully clipped control is hidden and its extent moved to the origin with its size kept.
    ctrl.clip = getClipRect(con, dcExtent);
    if (ctrl.clip == hiddenClipRect) {
      ctrl.visible = false;
      ctrl.extent = new Rectangle(ctrl.extent.width, ctrl.extent.height);
    }

    ctrl.actions = actions;
    ctrl.enabled = icon.getGmsIntVar("enabledFlag") != 0;

    String fgColorStyle = "fgColor";
    String valueVarName = "valueString";
    
    // Combo boxes and lists carry the selected value plus parallel label and value arrays that the
    // icon keeps in __listLabels and __listValues.
    if (iconName.equals("obj_c1combobox") ||
        iconName.equals("obj_c1tlb")) {
      valueVarName = "selectedValue";
      ctrl.value = icon.getGmsStringVar(valueVarName);
      
      
      GmsDispSrvMultiValueObj mv = (GmsDispSrvMultiValueObj) ctrl;
      
      mv.labels = (String[]) icon.getGmsArrayVar("__listLabels");
      mv.values = (String[]) icon.getGmsArrayVar("__listValues");
      
      if (icon.getGmsIntVar("multiSelectFlag") != 0)
        mv.multiSelect = true;
        
      if (iconName.equals("obj_c1combobox")) {
        ctrl.controlType = "combo";
      } else {
        ctrl.controlType = "list";
      }
        
    } else if (iconName.equals("obj_c1button")) {
      // Button images are resolved against the display's path; an empty value is sent as one
      // space, and only the first character of hotKey is used.
      ctrl.label = icon.getGmsStringVar("label");
      ctrl.imgName = icon.getGmsStringVar("image");
      ctrl.imgName = getFilePath(ctrl.imgName, icon);
      valueVarName = "valueToSet";
      ctrl.value = icon.getGmsStringVar(valueVarName);
      if (ctrl.value.length() == 0) {
        ctrl.value = " ";
      }
      textFontIndex = "labelTextFont";
      textFontSize = "labelTextSize";
      ctrl.controlType = "button";
      String hotkey = icon.getGmsStringVar("hotKey");
      if (hotkey.length() > 0)
        ctrl.hotKey = hotkey.charAt(0);
      ctrl.isDefaultButton = icon.getGmsIntVar("defaultButtonFlag") != 0;
      ctrl.menuIndex = icon.getGmsIntVar("menuItemIndex");
      ctrl.menuGrp = icon.getGmsStringVar("menuItemGroup");
      ctrl.submenu = icon.getGmsStringVar("menuItemSubmenu");
      ctrl.fgDisabled = ctrlColorToHexString(icon, icon.getGmsIntVar("fgDisabledColor"));
    } else if (iconName.startsWith("obj_c1text") ||
        iconName.equals("obj_c1passfield")) {
      
      // Text controls ending in _i or _d keep their value in "value", the others in "valueString";
      // an empty value falls back to __valueString, and null becomes "".
      if (iconName.endsWith("_i") ||
          iconName.endsWith("_d")) {
        // numeric text controls keep their value in "value"
        valueVarName = "value";
      } else {
        valueVarName = "valueString";
      }
      ctrl.value = icon.getGmsStringVar(valueVarName);
      if (ctrl.value == null || ctrl.value.length() == 0)
        ctrl.value = icon.getGmsStringVar("__valueString");
      if (ctrl.value == null)
        ctrl.value = "";
      ctrl.readonly = icon.getGmsIntVar("editableFlag") == 0;
      ctrl.executeOnFocusLostFlag = 
        icon.getGmsIntVar("executeOnFocusLostFlag") > 0;
      ctrl.executeOnKeystrokeFlag = 
        icon.getGmsIntVar("executeOnKeystrokeFlag") > 0;
      ctrl.executeOnlyIfChanged = icon.getGmsIntVar("executeOnlyIfChangedFlag") != 0;
      // Text areas always execute on focus loss, and password fields never execute on each
      // keystroke, whatever the icon flags say.
      if (iconName.endsWith("area")) {
        ctrl.controlType = "area";
        ctrl.wrap = icon.getGmsIntVar("wordWrapFlag") != 0; 
        // text areas always update on focus lost
        ctrl.executeOnFocusLostFlag = true;
      } else if (iconName.equals("obj_c1passfield")) { 
        ctrl.controlType = "passfield";
        ctrl.executeOnKeystrokeFlag = false;
      } else if (iconName.equals("obj_c1textedit_d")) {
        ctrl.controlType = "edit_d";
      } else if (iconName.equals("obj_c1textedit_i")) {
        ctrl.controlType = "edit_i";
      } else {
        ctrl.controlType = "edit";
      }
      
      ctrl.alignx = icon.getGmsIntVar("valueTextAlignX");
      ctrl.validate = icon.getGmsIntVar("__validationOn") != 0;
    } else if (iconName.equals("obj_c1datechooser")) {
      GmsDispSrvDateObj date = (GmsDispSrvDateObj) ctrl;
      valueVarName = "selectedValue";
      ctrl.value = icon.getGmsStringVar(valueVarName);
      if (ctrl.value == null) {
        ctrl.value = "";
      }
      ctrl.controlType = "textdate";
      ctrl.executeOnFocusLostFlag = true;
      
      // the popup button takes the right part of the extent
      int extBtnWidth = 22;
      // The popup button takes the rightmost 22 pixels. Width 100 gives a text field of 78 and a
      // button at x+78; width 22 or less gives the button the whole width and the field none.
      // dcExtent is narrowed in place.
      if (extBtnWidth >= dcExtent.width) {
        extBtnWidth = dcExtent.width;
        dcExtent.width = 0;
      } else {
        dcExtent.width -= extBtnWidth;
      }
      date.btnExtent = new Rectangle(dcExtent.x + dcExtent.width, dcExtent.y, 
          extBtnWidth, dcExtent.height);
      date.extent = dcExtent;
      
      date.dateFormat = icon.getGmsStringVar("dateFormat");
      // Without a configured format, the locale's MEDIUM date pattern is used, and a fixed pattern
      // is used if that cannot be read.
      if (date.dateFormat == null ||
          date.dateFormat.trim().length() == 0) {
        try {
          SimpleDateFormat sdf = (SimpleDateFormat)
              DateFormat.getDateInstance(DateFormat.MEDIUM);
          sdf.setLenient(false);
          date.dateFormat = sdf.toPattern();
        } catch (Exception ex) {
          date.dateFormat = "MMMM dd, yyyy";
        }
      }
      
      // reformat a parseable incoming value with the date format
      long yyyymmdd;
      // dateStringToLong2 returns -2 for input it cannot parse; such values, like empty ones, are
      // sent unchanged, and parsed ones are reformatted with the control's date format.
      if (!date.value.equals("") &&
          (yyyymmdd = GmsTabularData.dateStringToLong2(date.value)) != -2L) {
        Date incomingDate = new Date(yyyymmdd);
        SimpleDateFormat simpleDateFormat =
            new SimpleDateFormat(date.dateFormat);
        date.value = simpleDateFormat.format(incomingDate);
      }
      date.okString = icon.getGmsStringVar("__okString");
      date.cancelString = icon.getGmsStringVar("__cancelString");
      date.timeString = icon.getGmsStringVar("__timeString");
      date.showTime = icon.getGmsIntVar("timeEntryEnabledFlag");
      date.maxDate = icon.getGmsStringVar("maximumDate");
      if (date.maxDate != null) {
        date.maxDate = date.maxDate.trim();
      }
      date.minDate = icon.getGmsStringVar("minimumDate");
      if (date.minDate != null) {
        date.minDate = date.minDate.trim();
      }
    } else if (iconName.equals("obj_c1btn_chk")) {
      // Checkbox values come in a fixed order: values[0] is sent when checked and values[1] when
      // unchecked. The font size comes from the last drawn label text, 12 if none. textFontSize is
      // null, so the shared tail does not overwrite it.
      GmsDispSrvMultiValueObj radio = (GmsDispSrvMultiValueObj) ctrl;
      m_libmodelsuper modelObj = (m_libmodelsuper) (Object) icon;
      boolean thinClientButton = modelObj.willRenderInThinClient();
      ctrl.label = icon.getGmsStringVar("label");
      valueVarName = "value";
      textFontIndex = "labelTextFont";
      textFontSize = null;
      fgColorStyle = "labelTextColor";
      
      m_libmodelsuper.TextInfo textInfo = modelObj.getLastTextInfo(0);
      // in rendering methods, hDC of text is used as the font size
      ctrl.fontSize = (textInfo != null) ? textInfo.hDC : 12;
      ctrl.value = icon.getGmsStringVar(valueVarName);
      radio.values = new String[2];
      radio.values[0] = icon.getGmsStringVar("valueToSetChecked");
      radio.values[1] = icon.getGmsStringVar("valueToSetUnchecked");
      // checkbox_h marks a checkbox whose model renders in the thin client; conversionCompleted is
      // called once its text info has been read.
      ctrl.controlType = thinClientButton ? "checkbox_h" : "checkbox";
      modelObj.conversionCompleted();
    } else if (iconName.equals("obj_c1scale")) {
      // Scale values are integers sent as strings, with the range and axis direction.
      valueVarName = "value";
      ctrl.value = String.valueOf(icon.getGmsIntVar(valueVarName));
      ctrl.maxval = icon.getGmsIntVar("valueMax");
      ctrl.minval = icon.getGmsIntVar("valueMin");
      ctrl.orientation = icon.getGmsIntVar("axisDirection");
      ctrl.controlType = "scale";
    } else if (iconName.equals("obj_c1radio")) {
      
      // The radio's buttons are hidden whenever the control has any clip, not only when it is
      // fully hidden.
      ctrl.controlType = "radio";
      valueVarName = "selectedValue";
      // place all of the buttons, hidden when the control is clipped
      addRadioControl((GmsDispSrvRadioObj) ctrl, icon, con, ctrl.clip != null);
      
    } else if (iconName.equals("obj_c1tabs")) {
      // Tabs exist only for HTML5-capable clients; otherwise nothing is added, so the tabs control
      // produces no client output.
      if (!con.request.html5_OK) {
        return;  
      }
      ctrl.controlType = "tabs";
      ctrl.enabled = true;
      StringBuilder sb = new StringBuilder(100);
      sb.append("{");
      
      sb.append("\"tabdata\":[");
      // Builds {"tabdata":[...]} with one object per table row. Example row: {"label":"Tab
      // 1","val":0} when the label and value columns are missing; a value column gives a quoted
      // value, and optional tooltip and image keys follow.
      GmsTabularData valueTable = (GmsTabularData) icon.getGmsArrayVar("valueTable");
      
      if (valueTable != null) {
        int labelCol = valueTable.getColumnIndex(icon.getGmsStringVar("labelColumnName"));
        int valCol = valueTable.getColumnIndex(icon.getGmsStringVar("valueColumnName"));
        int mouseOverCol = valueTable.getColumnIndex(icon.getGmsStringVar("mouseOverColumnName"));
        int imgCol = valueTable.getColumnIndex(icon.getGmsStringVar("imageColumnName"));
        
        for (int ii=0; ii<valueTable.getNumRows(); ++ii) {
          String tabLabel = "";
          if (labelCol >= 0)
            tabLabel = valueTable.getCellValue(ii, labelCol);
          if (strempty(tabLabel))
            tabLabel = "Tab " + (ii + 1);
          if (ii > 0)
            sb.append(',');
          String tabValue = (valCol < 0) ?
              String.valueOf(ii) :
              jsq(valueTable.getCellValue(ii, valCol));  
          sbapp(sb, "{\"label\":", jsq(tabLabel), ",\"val\":", tabValue);
          if (mouseOverCol >= 0) {
            String mouseovertext = valueTable.getCellValue(ii, mouseOverCol);
            if (mouseovertext != null && mouseovertext.length() > 0)
              sbapp(sb, ",\"ttip\":", jsq(mouseovertext));
          }
          if (imgCol >= 0) {
            String imgName = valueTable.getCellValue(ii, imgCol);
            if (imgName != null && imgName.length() > 0) {
              String imgText = "getjpg.jsp?imgnm=" + imgName;
              sbapp(sb, ",\"img\":", jsq(imgText));
            }
          }
          sb.append("}");
        }
      }
      sb.append("]");
      
      Color selBg;
      Color bg;
      // A white tab background is darkened to 0.8 with white as the selected colour; any other
      // background uses its brighter() colour for the selected tab.
      if ((bg = getColor(icon, "bgColor")).equals(Color.WHITE)) {
        bg = darkerColor(bg, .8);
        selBg = Color.WHITE;
      } else
        selBg = bg.brighter();
      sbapp(sb, ",\"bgColor\":", jsq(colorToHexString(bg)));
      sbapp(sb, ",\"bgColorSel\":", jsq(colorToHexString(selBg)));
      sbapp(sb, ",\"color\":", jsq(colorToHexString(icon, "labelTextColor")));
      sbapp(sb, ",\"font\":", jsq(makeCSSFontStyle(icon.getGmsIntVar("labelTextFont"),
          icon.getGmsIntVar("labelTextSize"))));
      sbapp(sb, ",\"selTab\":", icon.getGmsIntVar("__selectedIndex"));
      int hpad = icon.getGmsIntVar("paddingHorizontal");
      if (hpad > 0)
        sbapp(sb, ",\"hpad\":", hpad);
      int vpad = icon.getGmsIntVar("paddingVertical");
      if (vpad > 0)
        sbapp(sb, ",\"vpad\":", vpad);
      
      ctrl.hoverColor = ctrlColorToHexString(icon, icon.getGmsIntVar("webHoverTextColor"));
      ctrl.hoverBgColor = ctrlColorToHexString(icon, icon.getGmsIntVar("webHoverTabColor"));
      ctrl.selBgColor = ctrlColorToHexString(icon, icon.getGmsIntVar("selectBgColor"));
      ctrl.selFgColor = ctrlColorToHexString(icon, icon.getGmsIntVar("selectTextColor"));
      
      // Tabs finish their JSON with the shared visibility, extent, clip and mouseover keys and
      // return, skipping the shared tail below.
      appendCtrlProps(ctrl, sb);
      sb.append("}");
      ctrl.jsonProps = sb.toString();
      con.controls.add(ctrl);
      return;
    } else if  (iconName.equals("obj_rect") ||
        iconName.startsWith("obj_rect_il") ||
        iconName.startsWith("obj_circ") ||
        iconName.equals("obj_text01") ||
        iconName.equals("obj_circ2d_ilvx_da3") ||
        iconName.equals("obj_ind_discrete")) {
      // Simple shapes and indicators become a label control whose look is fully described by JSON.
      // A circle is any obj_circ icon, or a discrete indicator whose bgStyle is 3.
      ctrl.controlType = "label";
      ctrl.enabled = true;
    
      boolean circle = iconName.contains("obj_circ") ||
          iconName.equals("obj_ind_discrete") &&
          icon.getGmsIntVar("bgStyle") == 3;
      
      m_libmodelsuper modelObj = (m_libmodelsuper) (Object) icon;
      icon.getModel();
      
      StringBuilder sb = new StringBuilder(100);
      sb.append("{");
      
      // The background rect falls back to the foreground image extent. It is cloned, shifted by
      // the state origin and made relative to the control: background at (10,20) with origin
      // (100,0) and control at (105,15) gives (5,5).
      Rectangle fgImgExtent = (Rectangle)
          rtObj.getGmsArrayVar("__fgImgExtentDC");
      Rectangle bgExtentDC = (Rectangle)
          rtObj.getGmsArrayVar("__bgRectExtentDC");
      if (bgExtentDC == null)
        bgExtentDC = fgImgExtent;
      
      sb.append("\"bgrect\":");
      if (bgExtentDC != null) {
        bgExtentDC = (Rectangle) bgExtentDC.clone();
        bgExtentDC.x += con.origin.x;
        bgExtentDC.y += con.origin.y;
        bgExtentDC.x -= dcExtent.x; // make it only about the ctrl
        bgExtentDC.y -= dcExtent.y;
  
        addextent(sb, bgExtentDC);
      } else {
        sb.append("null");
      }
    
      // Transparency is sent as opacity percent: 30 percent transparent gives "opaq":70.
      if (rtObj.getTransparencyPercent() > 0) {
        int clientOpacity = 100 - rtObj.getTransparencyPercent();
        sbapp(sb, ",\"opaq\":", clientOpacity);
      }
        
      boolean sendFgImage = false;
      Rectangle addImgRect = null;
      int bgColorVar;
      // Background keys are written only when the icon has bgColor and either lacks bgVisFlag or
      // has it set; a dynamic fill colour from the model takes precedence over bgColor.
      if ((bgColorVar = icon.getVarIndex("bgColor")) >= 0) {
        int bgVisVar;
        if ((bgVisVar = icon.getVarIndex("bgVisFlag")) < 0 ||
            icon.getGmsIntVar(bgVisVar) != 0) {
          addImgRect = bgExtentDC;
          sendFgImage = true;
        
          int dynFillColorVar = modelObj.getDynFillColor();
          if (dynFillColorVar < 0)
            dynFillColorVar = icon.getGmsIntVar(bgColorVar);
          
          Color bgColor = icon.getColorTableModel().getColor(dynFillColorVar);
          sbapp(sb, ",\"bgColor\":", jsq(colorToHexString(bgColor)));
          boolean raised = icon.getGmsIntVar("bgRaisedFlag") == 1;
          int gradMode = icon.getGmsIntVar("bgGradientMode");
          
          // A gradient image is named only when the background extent is known and a gradient mode
          // is set.
          if (bgExtentDC != null &&
              gradMode != 0) {
            Color grad2 = getColor(icon, "bgGradientColor2");
            sbapp(sb, ",\"bgGrad\":", jsq(makeGradientImageURL2(bgColor, grad2,
                bgExtentDC, gradMode, raised)));
          }
          
          int borderVisFlagVar;
          if ((borderVisFlagVar = icon.getVarIndex("bgBorderFlag")) < 0 ||
              icon.getGmsIntVar(borderVisFlagVar) != 0) {
            sbapp(sb, ",\"borderColor\":", jsq(colorToHexString(icon, "bgBorderColor")));
          }
          
          // Circles force bgStyle 0. Style 1 draws a bevel whose width is the edge width plus one,
          // capped at 4: 2 gives 3, 5 gives 4. Raised swaps the top-left and bottom-right colours.
          // Style 2 sends a corner radius, and circles send their two radii.
          int bgStyle = circle ? 0 : icon.getGmsIntVar("bgStyle");
          int bW = (int) Math.round(icon.getGmsDoubleVar("bgEdgeWidth"));
          
          if (bgStyle == 1 && bW > 0) {
            // the effective edge width is one more than the edge width value
            if (bW > 0)
              bW = Math.min(bW+1, 4);
            
            Color c;
            if (gradMode != 0)
              c = icon.getColorTableModel().getColor(12);
            else
              c = bgColor.brighter();
            String borderTLColor = jsq(colorToHexString(c));
            c = bgColor.darker();
            String borderBRColor = jsq(colorToHexString(c));
            
            sbapp(sb, ",\"ecTL\":", raised ? borderTLColor : borderBRColor);
            sbapp(sb, ",\"ecBR\":", raised ? borderBRColor : borderTLColor);
          } else if (bgStyle == 2) {
            int R = getBgRad(icon, bgExtentDC);
            if (R > 0)
              sbapp(sb, ",\"bgRad\":", R);
          } else if (circle && bgExtentDC != null) {
            int Rminor = bgExtentDC.width / 2;
            int Rmajor = bgExtentDC.height / 2;
            sbapp(sb, ",\"bgCirc\":[", Rminor, ",", Rmajor, "]");
          }
          
          // A nonzero edge width is always sent; for styles other than 1 it is the rounded edge
          // width without the bevel adjustment.
          if (bW != 0) {
            sbapp(sb, ",\"bgEdge\":", bW);
          }
        
        }
      }
      // text is clipped to the background only if configured
      if (addImgRect != null &&
          icon.getGmsIntVar("bgClipTextFlag") == 0)
        addImgRect = null;
      
      // The label is assumed visible and the value hidden unless the icon says otherwise; the
      // value's text info is slot 1 when a label was drawn and slot 0 otherwise.
      boolean valueVis = false;
      int varIndex;
      if ((varIndex = icon.getVarIndex("valueVisFlag")) >= 0)
        valueVis = icon.getGmsIntVar(varIndex) != 0;
        
      int textInfoNum = 0;
      boolean labelVis = true;
      if ((varIndex = icon.getVarIndex("labelVisFlag")) >= 0)
        labelVis = icon.getGmsIntVar(varIndex) != 0;
      if (labelVis) {
        textInfoNum++;
        m_libmodelsuper.TextInfo lblInfo = modelObj.getLastTextInfo(0);
        appendTextStr(lblInfo, sb, icon, dcExtent, con, false,
            iconName.equals("obj_text01"),
            addImgRect);
      } 
      if (valueVis) {
        m_libmodelsuper.TextInfo valInfo = modelObj.getLastTextInfo(textInfoNum);
        appendTextStr(valInfo, sb, icon, dcExtent, con, true, false,
            addImgRect);
      }
    
      // An image is centred in the background rect when one is known, otherwise in the control: a
      // 100-wide control with a 40-wide image gives x 30. Its size is sent only for scaled images.
      String image = modelObj.getImageName();
      if (!strempty(image)) {
        image = getFilePath(image, icon);
        sbapp(sb, ",\"image\":", jsq(image));
        boolean imgScale = icon.getGmsIntVar("imageScaleFlag") > 0;
        if (imgScale)
          sbapp(sb, ",\"imgScale\":true");
        if (fgImgExtent != null && fgImgExtent.width > 0) {
          int posX;
          int posY;
          posX = (dcExtent.width - fgImgExtent.width)/2;
          posY = (dcExtent.height - fgImgExtent.height)/2;
          if (bgExtentDC != null) {
            posX = bgExtentDC.x + (bgExtentDC.width - fgImgExtent.width)/2;
            posY = bgExtentDC.y + (bgExtentDC.height - fgImgExtent.height)/2;
          }
          sbapp(sb, ",\"imgPos\":{\"x\":", posX, ",\"y\":", posY, "}");
          if (imgScale)
            sbapp(sb, ",\"imgSz\":{\"w\":", fgImgExtent.width,
              ",\"h\":", fgImgExtent.height, "}");
        }
        sendFgImage = true;
      }
    
      if (sendFgImage && ctrl.actions == null &&
          con.parentIcon != null && con.inheritedActions != null) {
        // a drawn label inside a composite or grid takes on the
        // actions of its ancestor
        ctrl.actions = con.inheritedActions;
        ctrl.actionObjName = con.actionObjName;
        ctrl.gridRow = con.gridRowIndex;
      }
    
      // Threshold commands run their server side now as the requesting user. Each valid, supported
      // client command is then written into a "thresh" array, drilldowns with their display name,
      // substitutions and in-place flag, other commands with their arguments.
      String thresholdCmd = modelObj.getThreshCommand();
      if (!strempty(thresholdCmd)) {
        String useDisplayName = con.request.displayName;
        GmsDisplayServerCommand cmd =
            new GmsDisplayServerCommand(displayServer, rtObj, thresholdCmd,
          null, useDisplayName);
        cmd.parseForExecutionInfo(null);
        cmd.execServerCommands(con.request.user);
        GmsDisplayServerCommand[] clientCmds = cmd.getClientCommands();
        int jj = 0;
        if (clientCmds != null) {
          for (GmsDisplayServerCommand clientCmd : clientCmds) {
            if (!clientCmd.isValid())
              continue;
            GmsDispSrvCommand coreCmd = clientCmd.core;
            if (coreCmd == null || coreCmd.unsupported)
              continue;
            if (jj++ == 0)
              sb.append(",\"thresh\":[");
            else
              sb.append(',');
            sbapp(sb, '{');
            GmsDispSrvDrillDown dd = coreCmd.dd;
            if (dd != null) {
              dd.appendDDJsArgs(sb, true);
              
              sb.append(",\"type\":\"dd\"");
              sb.append(",\"rtvname\":");
              jsq(dd.displayName, sb);
              sb.append(",\"subs\":");
              jsq(dd.subs, sb);
              if (dd.ddInPlace(useDisplayName)) {
                sb.append(",\"inplace\":true");
              }
            } else if (coreCmd.args != null) {
              coreCmd.appendCmdJsArgs(sb, true);              
            }
            sb.append('}');
          }
          if (jj > 0)
            sbapp(sb, "]");
        }
      }
      
      // Marks the model conversion done once its text infos have been read.
      modelObj.conversionCompleted();
    
      appendCtrlProps(ctrl, sb);
      sb.append("}");
  
      ctrl.jsonProps = sb.toString();
      con.controls.add(ctrl);
      // Only shape labels raise controlCount; enclosing composites add it up, and addGridContents
      // uses it to decide on a rebuild.
      con.controlCount++;
      return;
      
    } else if (iconName.startsWith("obj_label")) {
      // Framed labels need three stored layout rects: the whole background, the label text area
      // and the value text area.
      ctrl.controlType = "label";
      ctrl.enabled = true;
      m_libmodelsuper modelObj = (m_libmodelsuper) (Object) icon;
      icon.getModel();
      
      Rectangle labelBG =  (Rectangle) rtObj.getGmsArrayVar("__bgRectExtentDC");
      Rectangle labelTxtBG = (Rectangle) rtObj.getGmsArrayVar("__lblExtentDC");
      Rectangle valTxtBG = (Rectangle) rtObj.getGmsArrayVar("__valExtentDC");
      // Without that layout the control is still sent, but invisible with empty JSON props.
      if (labelBG == null ||
          labelTxtBG == null ||
          valTxtBG == null) {
        // not enough layout information -- send an invisible control
        ctrl.visible = false;
        ctrl.jsonProps = "{}";
        con.controls.add(ctrl);
        return;
      }
      
      StringBuilder sb = new StringBuilder();
      
      // lbl5 marks the framed label layout for the client.
      sb.append("{\"lbl5\":true");
      
      if (rtObj.getTransparencyPercent() > 0) {
        int clientOpacity = 100 - rtObj.getTransparencyPercent();
        sbapp(sb, ",\"opaq\":", clientOpacity);
      }
      sb.append(",\"bgrect\":");
      // Every rect is cloned before shifting so the object's stored layout stays unchanged; each
      // is made relative to the control's extent.
      Rectangle bgrect = (Rectangle) labelBG.clone();
      bgrect.x += con.origin.x;
      bgrect.y += con.origin.y;
      bgrect.x -= dcExtent.x; // make it only about the ctrl
      bgrect.y -= dcExtent.y;
      
      addextent(sb, bgrect);
   
      int bgStyle = icon.getGmsIntVar("bgStyle");
      boolean borderVis = icon.getGmsIntVar("bgBorderFlag") != 0;
      if (borderVis)
        sbapp(sb, ",\"borderColor\":", jsq(colorToHexString(icon, "bgBorderColor")));
      boolean raised = icon.getGmsIntVar("bgRaisedFlag") == 1;

      // Bevel width here is the edge width capped at 3, plus one: 1 gives 2 and 5 gives 4. The
      // bevel colours come from two fixed colour table entries, swapped when not raised.
      if (bgStyle == 1) {
        int bW = (int) Math.round(icon.getGmsDoubleVar("bgEdgeWidth"));
        if (bW > 0) {
          bW = Math.min(bW, 3) + 1;
          sbapp(sb, ",\"bgEdge\":", bW);
        }
        
        Color c = icon.getColorTableModel().getColor(12);
        String borderTLColor = jsq(colorToHexString(c));
        c = icon.getColorTableModel().getColor(13).darker();
        String borderBRColor = jsq(colorToHexString(c));
        sbapp(sb, ",\"ecTL\":", raised ? borderTLColor : borderBRColor);
        sbapp(sb, ",\"ecBR\":", raised ? borderBRColor : borderTLColor);
      } else if (bgStyle == 2) {
        int R = getBgRad(icon, bgrect);
        if (R > 0)
          sbapp(sb, ",\"bgRad\":", R);
      }

      sb.append(",\"lbgrect\":");
      Rectangle lbgrect = (Rectangle) labelTxtBG.clone();
      lbgrect.x += con.origin.x;
      lbgrect.y += con.origin.y;
      lbgrect.x -= dcExtent.x; // make it only about the ctrl
      lbgrect.y -= dcExtent.y;
      addextent(sb, lbgrect);
      
      Color lbgColor = getColor(icon, "labelBgColor");
      sbapp(sb, ",\"lbgColor\":", jsq(colorToHexString(lbgColor)));
      
      // The label area's gradient is always named as raised, from labelBgColor to
      // labelBgGradientColor2 across the label rect.
      int gradMode = icon.getGmsIntVar("labelBgGradientMode");
      if (gradMode != 0) {
        Color labelBgGradColor2 = getColor(icon, "labelBgGradientColor2");
        sbapp(sb, ",\"lbgGrad\":", jsq(makeGradientImageURL2(lbgColor,
            labelBgGradColor2, lbgrect, gradMode, true)));
      }
      
      sb.append(",\"vbgrect\":");
      Rectangle vbgrect = (Rectangle) valTxtBG.clone();
      vbgrect.x += con.origin.x;
      vbgrect.y += con.origin.y;
      vbgrect.x -= dcExtent.x; // make it only about the ctrl
      vbgrect.y -= dcExtent.y;
      addextent(sb, vbgrect);

      int dynFillColorVar;
      // The value area uses the dynamic fill colour when the model has one, otherwise bgColor,
      // with its own gradient across the value rect.
      if ((dynFillColorVar = modelObj.getDynFillColor()) < 0) {
        dynFillColorVar = icon.getGmsIntVar("bgColor");
      }
      
      Color bgColor = icon.getColorTableModel().getColor(dynFillColorVar);
      sbapp(sb, ",\"bgColor\":", jsq(colorToHexString(bgColor)));
      gradMode = icon.getGmsIntVar("bgGradientMode");
      if (gradMode != 0) {
        Color grad2 = getColor(icon, "bgGradientColor2");
        sbapp(sb, ",\"bgGrad\":", jsq(makeGradientImageURL2(bgColor, grad2,
            vbgrect, gradMode, true)));
      }
      
      // Text slot 0 is the label and slot 1 the value; both use shifted alignment, and neither is
      // clipped to the background.
      m_libmodelsuper.TextInfo lblInfo = modelObj.getLastTextInfo(0);
      m_libmodelsuper.TextInfo valInfo = modelObj.getLastTextInfo(1);
      appendTextStr(lblInfo, sb, icon, dcExtent, con, false, true, null);
      appendTextStr(valInfo, sb, icon, dcExtent, con, true, true, null);
      
      modelObj.conversionCompleted();
      
      appendCtrlProps(ctrl, sb);
      sb.append("}");

      ctrl.jsonProps = sb.toString();
      con.controls.add(ctrl);
      return;
      
    } else if (iconName.equals("obj_c1tree") ||
               iconName.equals("obj_c1accordion")) {
      // Trees and accordions read fonts and colours from the label variables and carry no single
      // value.
      textFontIndex = "labelTextFont";
      textFontSize = "labelTextSize";
      fgColorStyle = "labelTextColor";
      GmsDispSrvTreeObj tree = (GmsDispSrvTreeObj) ctrl;
      tree.controlType = "tree";
      valueVarName = null;
      ctrl.value = null;
      tree.leafSelectOnly =  icon.getGmsIntVar("execOnLeafOnlyFlag") != 0;
      tree.mouseoverFlag = icon.getGmsIntVar("mouseOverFlag") != 0;
      tree.stsIconPos = icon.getGmsIntVar("nodeStatusIconPos");
      tree.statusColName = icon.getGmsStringVar("nodeStatusColumnName");
      tree.valueColName = icon.getGmsStringVar("valueColumnName");
      tree.initExpandDepth = icon.getGmsIntVar("initialExpandDepth");
      tree.selectedVal = icon.getGmsStringVar("selectedValue");
      // valueTableFormat 1 sets rowNodeFlag; accordion mode is on for the accordion icon or when
      // accordionFlag is set, and noCollapse only applies in that mode.
      tree.rowNodeFlag = icon.getGmsIntVar("valueTableFormat") == 1;
      tree.borderVis = icon.getGmsIntVar("bgBorderFlag") != 0;
      tree.accordionMode = icon.getGmsIntVar("accordionFlag") != 0 ||
        iconName.equals("obj_c1accordion");
      if (tree.accordionMode) {
        tree.noCollapse = icon.getGmsIntVar("accordionCollapseFlag") == 0;
      }

      // A separate selected-value column is flagged only when it is set and differs from the value
      // column.
      String selValCol = icon.getGmsStringVar("selectedValueColumnName");
      if (!strempty(selValCol) && !selValCol.equals(tree.valueColName)) {
        tree.hasSelValCol = true;
      }
      
      String rootLabel = icon.getGmsStringVar("rootNodeLabel");
      boolean hasRootNode = (rootLabel != null && rootLabel.length() > 0);
      
      // __treeInfo holds the node list, the image names and the image heights, in that order.
      Object[] nodeInfo = (Object[]) icon.getGmsArrayVar("__treeInfo");
      
      List<obj_c1treesuper.RtvTreeNodeData> nodeList =
          (List<obj_c1treesuper.RtvTreeNodeData>) nodeInfo[0];
      tree.imageNames = (String[]) nodeInfo[1];
      tree.imageHeights = (int[]) nodeInfo[2];
      
      // the root node, if any, precedes all other nodes
      int nn = nodeList.size();
      if (hasRootNode) ++nn;
      tree.nodes =
          new GmsDispSrvTreeObj.TreeNode[nn];
      
      int jj = 0;
      // The synthetic root has parent -1 and no images; makeTreeNode then shifts every parent
      // index by one to make room for it.
      if (hasRootNode) {
        GmsDispSrvTreeObj.TreeNode tn =
            new GmsDispSrvTreeObj.TreeNode();
        tn.parentPreoderNum = -1;
        tn.value = "";
        tn.label = "";
        tn.stsImgNum = -1;
        tn.treeImgNum = -1;
        tree.nodes[jj++] = tn;
      }
      
      // Status values are collected only for trees with mouseover enabled, giving each node an
      // index into a shared table.
      ArrayList<String> stsVals =
          tree.mouseoverFlag ? new ArrayList<String>() : null;
      
      for (obj_c1treesuper.RtvTreeNodeData tnd : nodeList) {
        tree.nodes[jj++] = makeTreeNode(tnd, tree, stsVals,
            hasRootNode);
      }
      
      if (stsVals != null && stsVals.size() > 0) {
        tree.statusValues = new String[stsVals.size()];
        stsVals.toArray(tree.statusValues);
      }
      
      // __treeImgInfo holds the closed and open image names and then their heights, each as a
      // two-element array.
      Object[] twAcInfo = (Object[]) icon.getGmsArrayVar("__treeImgInfo");
      tree.accClosedImgName = ((String[]) twAcInfo[0])[0];
      tree.accOpenImgName = ((String[]) twAcInfo[0])[1];
      tree.accClosedImgHeight = ((int[]) twAcInfo[1])[0];
      tree.accOpenImgHeight = ((int[]) twAcInfo[1])[1];

      // Accordions get a width, colours and a border contrasting with the background; plain trees
      // get right-click and menu settings and node selection colours.
      if (tree.accordionMode) {
        tree.accBtnWidth = icon.getGmsIntVar("accordionWidth");
        tree.accColor = ctrlColorToHexString(icon, icon.getGmsIntVar("accordionColor"));
        Color bg = getColor(icon, "bgColor");
        tree.accBorderColor = makeRGBHexString(constrastingColor(bg));
        tree.accSelColor = makeRGBHexString(getColor(icon, "accordionSelectColor"));
        tree.accSelTextColor = makeRGBHexString(getColor(icon, "accordionSelectTextColor"));
      } else {
        tree.rClickActFlag = icon.getGmsIntVar("rightClickActionFlag") > 0;
        tree.menuGrp = icon.getGmsStringVar("menuItemGroup");
        tree.accSelColor = ctrlColorToHexString(icon, icon.getGmsIntVar("nodeSelectColor"));
        tree.accSelTextColor  = ctrlColorToHexString(icon, icon.getGmsIntVar("nodeSelectTextColor"));
      }
      
    } else  {
      // Unrecognised icon names add no control, although processPart has already marked the object
      // as a control.
      return;
    }

    // Shared tail: background colour, then foreground colour and font index from the variable
    // names the type chose, when the icon defines them.
    ctrl.bgcolor = ctrlColorToHexString(icon, icon.getGmsIntVar("bgColor"));
    
    int fgColorVar;
    if ((fgColorVar = icon.getVarIndex(fgColorStyle)) >= 0) {
      ctrl.fgcolor = ctrlColorToHexString(icon, icon.getGmsIntVar(fgColorVar));
    }
    
    int fontIndex;
    if ((fontIndex = icon.getVarIndex(textFontIndex)) >= 0) {
      ctrl.fontIndex = icon.getGmsIntVar(fontIndex);
    }
  
    int varIndex2 = -1;

    // A null textFontSize leaves the font size already set by the type branch; the converted
    // branch applies only to variable names ending in Height.
    if (textFontSize != null) {
      varIndex2 = icon.getVarIndex(textFontSize);
    }
    if (varIndex2 >= 0) {
      // icons that use pt-size can directly pass on this parameter,
      // those that use a height are converted
      ctrl.fontSize = icon.getGmsIntVar(varIndex2);
      if (textFontSize.endsWith("Height")) {
        ctrl.fontSize = 
          convertTextHeightToSize(icon.getGmsDoubleVar(varIndex2), icon);
      }
    }
    // a value without a data attachment is static
    if (valueVarName != null) {
      // A value variable with no data attachment string is static; types that chose no value
      // variable are always static.
      String varValue = rtObj.getDsString(valueVarName, true);
      ctrl.valueIsStatic = (varValue == null || varValue.length() == 0);
    } else {
      ctrl.valueIsStatic = true;
    }
    ctrl.tabIndex = icon.getGmsIntVar("tabIndex");
    
    con.controls.add(ctrl);

    return;
  }
  
  /**
   * Converts a text height to a font size: the model's pixel scale factor divided by its pixel
   * multiplier, times G_THEIGHT_FACTOR, times the height, rounded.
   */
  static
  int convertTextHeightToSize(double textHeightDC, GmsAppObject icon) {
    double factor = icon.getModel().g$getPixelScaleFactor() /
      icon.getModel().g$getPixelMultiplier() *
      m_libmodelsuper.G_THEIGHT_FACTOR;
    int size = (int) Math.round(factor * textHeightDC);
    return size;
  }
    
  
  
  static
  String getFilePath(String image, GmsAppObject icon) {
    // Null or empty names and names starting with http are returned unchanged.
    if (icon == null || image == null || image.length() == 0 ||
        image.startsWith("http"))
      return image;
    
    GmsRtViewPanel panel = (GmsRtViewPanel)
        GmsRunPanel.getRunPanelFromPanel(icon.getPanel());
    if (panel == null)
      return image;
    
    String path = panel.getPath();
    
    if (path == null || path.length() == 0)
      return image;
    
    // Absolute file names are kept; relative ones get the panel's path prepended as plain text, so
    // the path must end with a separator: "displays/" plus "logo.png".
    File file = new File(image);
    if (file.isAbsolute())
      return image;
    return path + image;
  }
  
  
  /**
   * Copies one node into the client tree and maps its image and status names to indexes in the
   * tree's tables.
   */
  private GmsDispSrvTreeObj.TreeNode makeTreeNode(
      obj_c1treesuper.RtvTreeNodeData tnd, 
      GmsDispSrvTreeObj tree,
      List<String> stsVals,
      boolean hasRootNode
      ) {
    GmsDispSrvTreeObj.TreeNode tn =
            new GmsDispSrvTreeObj.TreeNode();
    tn.label = tnd.label;
    tn.value = tnd.getValue();
    tn.selValue = tnd.selValue;
    tn.leaf = tnd.leaf;
    tn.row = tnd.row;
    tn.col = tnd.col;
    tn.newFlag = tnd.newFlag;
    // Clearing the source flag reports a node as new in one reply only.
    tnd.newFlag = false;
    tn.parentPreoderNum = tnd.parentPreorderNum;
    // Parent indexes shift by one when a synthetic root occupies slot 0.
    if (hasRootNode) tn.parentPreoderNum++;
    // Accordions draw no tree images, so their tree image index is always -1.
    if (tree.accordionMode) 
      tn.treeImgNum = -1;
    else 
      tn.treeImgNum = findString(tnd.treeImgName, tree.imageNames);
    tn.stsImgNum = findString(tnd.stsImgName, tree.imageNames);
    if (stsVals != null) {
      tn.stsValNum = findOrAddString(tnd.stsValue, stsVals);
    } else {
      tn.stsValNum = -1;
    }
    
    return tn;
  }
  
  /**
   * Linear search; an empty key or missing table gives -1.
   */
  private int findString(String key, String[] strs) {
    if (key == null || key.length() == 0 || strs == null)
      return -1;
    for (int ii=0; ii<strs.length; ++ii)
      if (key.equals(strs[ii]))
        return ii;
    return -1;
  }
  
  /**
   * Returns the key's index and appends unknown keys: with ["ok"], "warn" is added and gets 1, and
   * a later "ok" gets 0. Empty keys give -1 and are not added.
   */
  private int findOrAddString(String key, List<String> sl) {
    if (key == null || key.length() == 0)
      return -1;
    int ii = sl.indexOf(key);
    if (ii >= 0)
      return ii;
    sl.add(key);
    return (sl.size() - 1);
  }
 
  
  private static
  boolean strempty(String s) {
    return (s == null || s.length() == 0);
  }
  
  /**
   * Describes each radio button from its Swing component: label, value and bounds offset by the
   * state origin.
   */
  private
  void addRadioControl(GmsDispSrvRadioObj radio, GmsAppObject icon, 
      ConverterState con, boolean buttonsClipped) {
    GmsControl[] buttons = (GmsControl[]) icon.getGmsArrayVar("__buttonControls");
    
    radio.fontIndex = icon.getGmsIntVar("valueTextFont");
    radio.fontIndex = icon.getGmsIntVar("valueTextFont");
    
    // Without buttons the control keeps only its font.
    if (buttons == null || buttons.length == 0) {
      return;
    }
    radio.numButtons = buttons.length;
    radio.labels = new String[radio.numButtons];
    radio.values = new String[radio.numButtons];
    radio.extentsDC = new Rectangle[radio.numButtons];
    radio.checkedIndex = -1;
    // Arrays are sized by the button count, while jj counts only buttons with components, so
    // skipped buttons leave trailing null slots.
    for (int ii=0, jj=0; ii<buttons.length; ++ii) { 
      if (buttons[ii] == null)
        continue;
      JRadioButton jrb = (JRadioButton) buttons[ii].getComponent();
      if (jrb == null)
        continue;
      radio.labels[jj] = jrb.getText();
      radio.values[jj] = buttons[ii].value.toString();
      radio.extentsDC[jj] = jrb.getBounds();
      // Clipped radios are hidden, and their button positions are zeroed instead of offset.
      if (buttonsClipped) {
        // a clipped radio is hidden
        radio.visible = false;
        radio.extentsDC[jj].x = radio.extentsDC[jj].y = 0;
      } else {
        radio.extentsDC[jj].x += con.origin.x;
        radio.extentsDC[jj].y += con.origin.y;
      }
      // checkedIndex stays -1 when no button is selected.
      if (jrb.isSelected())
        radio.checkedIndex = jj;
      ++jj;
    }
  }

  private
  Color getColor(GmsAppObject icon, String varName) {
    return (icon.getColorTableModel().getColor(icon.getGmsIntVar(varName)));
  }
  
  /**
   * Index -1 means no colour and gives an empty string instead of a colour value.
   */
  private
  String ctrlColorToHexString(GmsAppObject icon,
      int colIndex) {
    if (colIndex == -1)
      return "";
    return colorToHexString(icon, colIndex);
  }
  
  private String colorToHexString(GmsAppObject icon, String varName) {
    return colorToHexString(getColor(icon, varName));
  }
  private String colorToHexString(GmsAppObject icon, int colIndex) {
    return GmsRtViewAppManager.colorToHexString(icon.getColorTableModel().
        getColor(colIndex));
  }
  private String colorToHexString(Color color) {
    return GmsRtViewAppManager.colorToHexString(color);
  }

  /**
   * Sends the table icon as a client table: one map entry for it, then a descriptor with visible
   * rows, column types, formatted cells, colours, cell colour maps and cell images.
   */
  private
  void addTableControl(GmsRtObject rtObj, ConverterState con,
      Rectangle dcExtent, GmsDispSrvActions actions) {
    if (!rtObj.getIconName().equals("obj_table02"))
      return;
    
    GmsAppObject icon = rtObj.getIcon();
    
    // The icon must also be a Swing TableModel, since rows and columns are read through it.
    if (!(icon instanceof TableModel)) {
      return;
    }
    
    // 'ddElementOnly' as a server switch disables drilldown anywhere
    int ddSelectMode = icon.getGmsIntVar("drillDownSelectMode");
    boolean ddAnywhere = false;
    if (!GmsRtViewDisplayServerDs.ddElementOnly)
      ddAnywhere = (ddSelectMode == 0);
    
    // The table's map entry carries the actions only for drill-down anywhere; otherwise it has
    // none.
    if (ddAnywhere && actions != null) {
      GmsDispSrvMapEntry dummyMapEntry = 
        addMapEntry(con, rtObj, dcExtent, actions, null);
      dummyMapEntry.ddAnywhere = true;
    } else {
      addMapEntry(con, rtObj, dcExtent, null, null);
    }
    
    GmsDispSrvTableObj table = new GmsDispSrvTableObj();
    table.objName = makeClientRtObjName(rtObj, con.namePrefix);
    table.styleClass = getStyleClassName(rtObj);
    table.visible = con.checkVis(icon);
    table.ddAnywhere = ddAnywhere;

    // Without HTML5 support, or for a mobile agent while mobile grids are off, webGridFlag is set
    // to 0 on the icon itself; the plain table is sent.
    boolean noHTML5 = html5Disabled || !con.request.html5_OK || 
                      (con.mobileAgent && !mobileGridAllowed);
    
    if (noHTML5) {
      table.useKendo = false;
      icon.setGmsVar("webGridFlag", 0);
    } else if (icon.getGmsIntVar("webGridFlag") != 0) {
      table.useKendo = true;
      table.rowsPerPage = icon.getGmsIntVar("__webGridRowsPerPage");
      table.srvrPaging = icon.getGmsIntVar("__serverPagingActivated") != 0;
      int hoverColorIndex = icon.getGmsIntVar("webGridHoverColor");
      if (hoverColorIndex > 0)
        table.hoverColor = colorToHexString(icon, hoverColorIndex);
      if (icon.getGmsIntVar("__useTreeGrid") != 0) {
        table.nodeIdColName = "Node ID";
        table.parentIdColName = "Parent ID";
        table.treeGridFlag = true;
      }
    }
    
    // The stored table extent is offset by the origin in place; without it the object extent is
    // used.
    table.extent = (Rectangle) icon.getGmsArrayVar("__tableExtent");
    if (table.extent != null) {
      table.extent.x += con.origin.x;
      table.extent.y += con.origin.y;
    } else {
      table.extent = dcExtent;
    }
    TableModel tm = (TableModel) icon;
    table.totalNumRows = tm.getRowCount();

    table.numCols = tm.getColumnCount();

    table.clip = getClipRect(con, table.extent);
    if (table.clip == hiddenClipRect) {
      table.visible = false;
    }
    // Invisible or fully clipped tables send no rows, so the loops below read no cells.
    if (!table.visible) {
      table.clientRowOffset = 0;
      table.clientNumRows = 0;
      table.totalNumRows = 0;
    } else {
      table.clientNumRows = icon.getGmsIntVar("__clientNumRows");
      table.clientRowOffset = icon.getGmsIntVar("__clientRowOffset");
    }
    table.rowLabelMode = icon.getGmsIntVar("rowLabelMode");
    // A row label column is an extra string column at index 0 ahead of the data columns.
    boolean rowLabelCol = table.rowLabelMode > 0;
    
    table.colnames = new String[table.numCols];
    for (int jj=0; jj<table.numCols; ++jj)
      table.colnames[jj] = tm.getColumnName(jj);
    
    GmsTabularData valueTable = (GmsTabularData)
        icon.getGmsArrayVar("valueTable");
    
    // Example: with 4 client columns and a row label column, coltypes[0] is the string code 256
    // and the table's 3 type codes fill indexes 1 to 3.
    table.coltypes = new int[table.numCols];
    int[] realColTypes = null;
    // a visible row label column is a string column ahead of the table's columns
    if (valueTable != null &&
        (realColTypes = valueTable.getColumnTypeCodes()) != null) {
      int ii = rowLabelCol ? 1 : 0;
      if (rowLabelCol)
        table.coltypes[0] = 256;
      System.arraycopy(realColTypes, 0, table.coltypes, ii, table.numCols - ii);
    }

    String[] theColNames = table.colnames;
    // When display names are set and the data column count matches, the client gets the value
    // table's own column names, with an empty name in the row label slot.
    String colDispNames = icon.getGmsStringVar("columnDisplayNames");
    if (colDispNames != null && colDispNames.length() > 0 && valueTable != null) {
      int cc = rowLabelCol ? 1 : 0;
      int mc = table.numCols - cc;
      if (mc == valueTable.getNumColumns() && mc > 0) {
        theColNames = new String[table.numCols];
        theColNames[0] = "";
        String[] colNames = valueTable.getColumnNames();
        System.arraycopy(colNames, 0, theColNames, cc, mc);
        table.tabdata_colnames = theColNames;
      }
    }
    
    int[] indexColNums = (int[])
        icon.getGmsArrayVar("__indexColNums");
    
    table.index_colnums = indexColNums;
    // Row data is built from the visible rows only.
    table.rowdata = getVisRowData(table, icon);

    boolean anyCellsFormatted = false;
    
    // Formatting rules per column: a listed column is formatted unless it is a string column
    // missing from the numeric-string list; an unlisted column is formatted only when its type is
    // 16. Without a list or types, every column is read raw.
    Vector<String> colsToFormat = (Vector<String>)
        icon.getGmsArrayVar("__columnsToFormat");
    if (colsToFormat != null &&
        colsToFormat.size() == 0)
      colsToFormat = null;
    
    table.coldata_formatted = new String[table.numCols][];
    Vector numericStrCols = (Vector) icon.getGmsArrayVar("__numericStringCols");
    for (int ii=0; ii<table.numCols; ++ii) {
      boolean gmsGetFmtVal = false;
      String colName = theColNames[ii];
      // Client column ii maps to data column ii-1 when a row label column leads; the label column
      // itself has no type.
      int realCol = table.rowLabelMode > 0 ? ii-1 : ii;
      int colType = 
        (realColTypes != null && realCol >= 0 && realCol < realColTypes.length) ?
          realColTypes[realCol] : -1;
      
      if (colsToFormat != null &&
          colsToFormat.indexOf(colName) >= 0) {
        // string columns are only formatted if listed as numeric strings
        if (colType == 256 &&
            (numericStrCols == null || !numericStrCols.contains(colName))) {
          continue;
        }
        gmsGetFmtVal = true;
      } else if (realColTypes != null) {
        if (colType != 16)
          continue;
        gmsGetFmtVal = true;
      }
      anyCellsFormatted = true;
      // read the formatted cell values for the visible rows
      setGmsVarForConversion(icon, "__getFmtVal", gmsGetFmtVal ? 1 : 0);
      // __getFmtVal switches the table model to formatted values around the reads and is reset
      // after each column; cells come from clientRowOffset onward.
      String[] dataCells = new String[table.clientNumRows];
      table.coldata_formatted[ii] = dataCells;
      for (int jj=0; jj<table.clientNumRows; ++jj) {
        dataCells[jj] = (String)
            tm.getValueAt(jj + table.clientRowOffset, ii);
      }
      setGmsVarForConversion(icon, "__getFmtVal", 0);
    }
    
    // Text and row header sizes of 0 or less become 12; the column header size keeps 0 and only
    // negative values become 12.
    table.cellTextColor = colorToHexString(icon,
        icon.getGmsIntVar("cellTextColor"));
    table.cellBgColor = colorToHexString(icon,
        icon.getGmsIntVar("cellBgColor"));
    // A striped background is sent only when the icon keeps a stripe colour.
    Object bgStripeColor = icon.getGmsArrayVar("__bgStripeColor");
    if (bgStripeColor == null)
      table.cellBgColorStripe = null;
    else
      table.cellBgColorStripe = GmsRtViewAppManager.colorToHexString(
        (Color) bgStripeColor);
    table.cellTextFont = icon.getGmsIntVar("cellTextFont");
    int cellTextSize = icon.getGmsIntVar("cellTextSize");
    table.cellTextSize = (cellTextSize > 0) ? cellTextSize : 12;
    table.colHdrTextColor = colorToHexString(icon, 
        icon.getGmsIntVar("columnHeaderTextColor"));
    table.colHdrBgColor = colorToHexString(icon, 
        icon.getGmsIntVar("columnHeaderBgColor"));
    table.colHdrTextFont = icon.getGmsIntVar("columnHeaderTextFont");
    int colHdrTextSize = icon.getGmsIntVar("columnHeaderTextSize");
    table.colHdrTextSize = (colHdrTextSize >= 0) ? colHdrTextSize : 12;
    table.tableBgColor = colorToHexString(icon, 
        icon.getGmsIntVar("tableBgColor"));
    table.horizGridVisFlag =
        icon.getGmsIntVar("gridHorizontalVisFlag") != 0;
    table.vertGridVisFlag =
        icon.getGmsIntVar("gridVerticalVisFlag") != 0;
    
    table.rowHeaderEnabledFlag = icon.getGmsIntVar("rowHeaderEnabledFlag") != 0;
    table.rowHeaderFilterColorsEnabledFlag = icon.getGmsIntVar("rowHeaderFilterColorsEnabledFlag") != 0;
    table.rowHeaderBgColor =  colorToHexString(icon,
        icon.getGmsIntVar("rowHeaderBgColor"));
    table.rowHeaderTextColor =  colorToHexString(icon, 
        icon.getGmsIntVar("rowHeaderTextColor"));
    
    table.rowHeaderTextFont = icon.getGmsIntVar("rowHeaderTextFont");
    int rowHeaderTextSize = icon.getGmsIntVar("rowHeaderTextSize");
    table.rowHeaderTextSize = (rowHeaderTextSize > 0) ? rowHeaderTextSize : 12;
    
    table.colwidths = (int[]) icon.getGmsArrayVar("__columnWidths");
    table.colaligns = (int[]) icon.getGmsArrayVar("__columnAlignments");
    
    // widen an auto-resized table by one pixel when its horizontal
    // scrollbar is hidden
    JScrollBar scrollBar = null;
    Object obj;
    // The autoResizeFlag test and the scrollbar checks run in order, so the one-pixel widening
    // happens only for an auto-resized table whose horizontal scrollbar exists and is hidden.
    if (icon.getGmsIntVar("autoResizeFlag") != 0 &&
        (obj = icon.getGmsArrayVar("horizontalScrollBar")) instanceof JScrollBar &&
        !(scrollBar = (JScrollBar) obj).isVisible()) {
      table.extent.width += 1;
    }

    // __cellColors holds the list of colour indexes and two per-cell arrays for text and
    // background; each per-cell array must be clientNumRows by numCols.
    Object[] cellInfo = (Object[]) icon.getGmsArrayVar("__cellColors");
    if (cellInfo != null && cellInfo.length == 3) {
      ArrayList<Integer> cellColors = (ArrayList<Integer>) cellInfo[0];
      table.cellTextColors = (short[][]) cellInfo[1];
      table.cellBgColors = (short[][]) cellInfo[2];
      // A size mismatch prints a message and returns before con.tables.add, so the table is left
      // out of this reply.
      if (table.cellTextColors != null &&
          (table.cellTextColors.length != table.clientNumRows ||
              table.cellTextColors[0].length != table.numCols)) {
        System.out.println("table cell text colormap size mismatch");
        return;
      }
      if (table.cellBgColors != null &&
          (table.cellBgColors.length != table.clientNumRows ||
              table.cellBgColors[0].length != table.numCols)) {
        System.out.println("table cell bg colormap size mismatch");
        return;
      }
      // cellColorMap turns the listed colour indexes into colour strings, in list order.
      int nn = cellColors.size();
      table.cellColorMap = new String[nn];
      for (int ii=0; ii<nn; ++ii) {
        int colorVar = cellColors.get(ii);
        table.cellColorMap[ii] = colorToHexString(icon, colorVar);
      }
    }

    // __cellImages holds the per-cell image names, the image names and the images; the per-cell
    // array must match the visible rows and columns or the table is left out.
    cellInfo = (Object[]) icon.getGmsArrayVar("__cellImages");
    if (cellInfo != null && cellInfo.length == 3) {
      String[][] d2imgColNums = (String[][]) cellInfo[0];
      String[] imgNames = (String[]) cellInfo[1];
      Image[] images = (Image[]) cellInfo[2];
      
      if (d2imgColNums.length != table.clientNumRows ||
          d2imgColNums[0].length != table.numCols) {
        System.out.println("table cell image array size mismatch");
        return;
      }
      
      table.imageNames = imgNames;
      table.images = new byte[images.length][];
      table.imageHeights = new int[images.length];
      int nn = 0;
      // images already sent to this client are not sent again
      ImageInfoForServlet imageInfo = con.imageInfo;
      // Images already sent for this client key are not sent again: their names are nulled and
      // their bytes skipped; new images are encoded, measured and recorded as sent.
      for (int ii=0; ii<images.length; ++ii) {
        if (imageInfo.imageNames.containsKey(imgNames[ii])) {
          imgNames[ii] = null;
        } else {
          ++nn;
          
          String imageFile = imgNames[ii];
          imageFile = getFilePath(imageFile, icon);
          table.images[ii] = displayServer.imageToBytes(images[ii], 
                                                        imageFile);
          table.imageHeights[ii] = images[ii].getHeight(null);
          imageInfo.imageNames.put(imgNames[ii], null);
        }
      }
      // When every image was already sent, all three image arrays are dropped.
      if (nn == 0) {
        table.images = null;
        table.imageNames = null;
        table.imageHeights = null;
      }
      anyCellsFormatted = true;
      // Cells with an image get "_Img>" plus the image name as their formatted text, creating the
      // column's array on demand.
      for (int ii=0; ii<table.numCols; ++ii) {
        for (int jj=0; jj<table.clientNumRows; ++jj) {
          String cellImgName = d2imgColNums[jj][ii];
          
          if (cellImgName == null)
            continue;
          if (table.coldata_formatted[ii] == null) {
            table.coldata_formatted[ii] = 
              new String[table.clientNumRows];
          }
          table.coldata_formatted[ii][jj] = "_Img>"+cellImgName;
        }
      }
    }
    
    // The formatted array is sent only if some column was read or an image cell was set.
    if (!anyCellsFormatted) {
      table.coldata_formatted = null;
    }
    
    // Drill-down column substitutions are sent only with actions.
    if (actions != null) {
      table.actions = actions;
      table.ddColSubs = parseDDColSubs(icon);
    }
    
    table.multiSelect = icon.getGmsIntVar("multiSelectFlag") > 0;
    table.scrollToSelection = icon.getGmsIntVar("scrollToSelectionFlag") > 0;
    table.colResize = icon.getGmsIntVar("columnResizeEnabledFlag") > 0;
    table.disableSort = icon.getGmsIntVar("showSortIconFlag") == 0;
    table.rClickActFlag = icon.getGmsIntVar("rightClickActionFlag") > 0;
    table.menuGrp = icon.getGmsStringVar("menuItemGroup");
    table.selectionClearedCounter = icon.getGmsIntVar("__selClearedCounter");
    table.selectionClearedValue = icon.getGmsIntVar("clearSelection");
    // Drill-down select mode 2 makes substitutions update automatically.
    table.ddSubsAutoUpdate = ddSelectMode == 2;
    table.removeLineBreaks = icon.getGmsIntVar("removeLineBreaksFlag") != 0;
    table.autoResizeFlag = (icon.getGmsIntVar("autoResizeFlag") != 0);
    
    con.tables.add(table);
  }

  /**
   * Style class names are sent only when made of ASCII letters, digits, '-' and '_'; "my-class"
   * passes and "a b" becomes "". A null or empty name is returned as is.
   */
  private String getStyleClassName(GmsRtObject rtObj) {
    if (rtObj == null)
      return "";
    String sn = rtObj.getStyleClassName();
    if (strempty(sn))
      return sn;
    boolean ok = true;
    for (int ii=0; ii<sn.length() && ok; ++ii) {
      char c = sn.charAt(ii);
      if (!((c >= 'A' && c <= 'Z') ||
         (c >= 'a' && c <= 'z') ||
         (c >= '0' && c <= '9') ||
         c == '-' || c == '_'))
        ok = false;
    }
    if (ok)
      return sn;
    return "";
  }

  /**
   * Builds a value table with the source's structure holding only the client rows from
   * clientRowOffset, typed as the source columns are.
   */
  private 
  GmsTabularData getVisRowData(GmsDispSrvTableObj table,
      GmsAppObject obj) {
    
    GmsTabularData gmsTable =
          (GmsTabularData) obj.getGmsArrayVar("valueTable");
    if (gmsTable == null)
      return null;
    TableModel tm = (TableModel) obj;
    
    int clientRows = table.clientNumRows;
    
    GmsTabularData clientTable =
        gmsTable.cloneStructure();
    
    // Zero client rows give an empty table with the same structure.
    if (clientRows == 0)
      return clientTable;
    
    // A row is inserted at index clientRows - 1 before the cells are filled.
    clientTable.insertRowAt("", clientRows - 1);
    
    boolean rowLabelCol = table.rowLabelMode > 0;
    
    // Table model column 0 is the row name in both layouts; without a visible label column,
    // rowLabelMode is set to 1 only for these reads and reset to 0 afterwards.
    if (rowLabelCol) {
      clientTable.insertColumnAt("rownames", 256, 0);
    } else {
      // temporarily let the table model report row names in column 0
      setGmsVarForConversion(obj,
            "rowLabelMode", 1);
    }
    
    int cols = tm.getColumnCount();

    String[] rownames = clientTable.getRowNames();
    
    int[] colTypes = clientTable.getColumnTypeCodes();
    
    for (int ii=0; ii<clientRows; ++ii) {
      for (int jj=0; jj<cols; ++jj) {
        Object ob =
          tm.getValueAt(ii + table.clientRowOffset, jj);
        // Column 0 fills the row names, and haveRownames is set once any is non-empty.
        if (jj == 0) {
          rownames[ii] = (String) ob;
          if (rownames[ii].length() > 0)
            table.haveRownames = true;
          if (rowLabelCol)
            clientTable.setCellValue((String) ob, ii, 0);
        } else if (ob == null) {
          // null cells stay empty
        } else {
          // With a visible label column the client columns line up with model columns; otherwise
          // model column jj is data column jj-1.
          int realCol = rowLabelCol ? jj : jj - 1;
          // Values are stored by column type code: 2 int, 3 and 16 long, 4 float, 8 double, 32
          // boolean, anything else as text. A value of the wrong class leaves the cell empty.
          switch (colTypes[realCol]) {
          case 2:
            if (ob instanceof Number)
              clientTable.setCellValue(((Number) ob).intValue(),
                  ii, realCol);
            break;
          case 3:
          case 16:
            if (ob instanceof Number)
              clientTable.setCellValue(((Number) ob).longValue(),
                  ii, realCol);
            break;
          case 4:
            if (ob instanceof Number)
              clientTable.setCellValue(((Number) ob).floatValue(),
                  ii, realCol);
            break;
          case 8:
            if (ob instanceof Number)
              clientTable.setCellValue(((Number) ob).doubleValue(),
                  ii, realCol);
            break;
          case 32:
            if (ob instanceof Boolean)
              clientTable.setCellValue(((Boolean) ob).booleanValue(),
                  ii, realCol);
            break;
          default:
            clientTable.setCellValue(ob.toString(), ii, realCol);
          }
        }
      }
    }
    if (!rowLabelCol) {
      setGmsVarForConversion(obj,
            "rowLabelMode", 0);
    }
    return clientTable;
  }
  
  /**
   * Parses space-separated "key:value" tokens, split at the first colon, into a flat key, value
   * array: "a:x b:y c" gives [a, x, b, y]. Tokens without a colon are skipped, and no pairs give
   * null.
   */
  private String[] parseDDColSubs(GmsAppObject icon) {
    String colSubs =
        icon.getGmsStringVar("drillDownColumnSubs").trim();
    if (colSubs == null || colSubs.length() == 0)
      return null;
    StringTokenizer st = new StringTokenizer(colSubs, " ", false);
    ArrayList<String> lst = new ArrayList<String>();
    int n = 0;
    while (st.hasMoreTokens()) {
      String s = GmsRtViewDs.nextString(st);
      int index = s.indexOf(":");
      
      if (index >= 0) {
        String key = s.substring(0, index);
        String value = s.substring(index + 1);
        lst.add(key);
        lst.add(value);
        ++n;
      }
    }
    if (n == 0)
      return null;
    String[] ds = new String[n<<1];
    lst.toArray(ds);
    return ds;
  }
  
  /**
   * Sends an animated image as an HTML image over the drawn one, with its own extent, size,
   * actions and mouseover.
   */
  private
  void addHtmlImgObj(GmsRtObject rtmod,
      ConverterState con, Rectangle dcExtent, GmsDispSrvActions actions,
      String mouseover) {
    GmsDispSrvImgObj ctrl =
            new GmsDispSrvImgObj();
    ctrl.objName = makeClientRtObjName(rtmod, con.namePrefix);
    ctrl.iconName = rtmod.getIconName();
    GmsAppObject icon = rtmod.getIcon();
    ctrl.imgName = icon.getGmsStringVar("__currentImage");
    ctrl.visible = con.checkVis(icon);
    // No current image hides the object; otherwise the name is resolved against the display's
    // path.
    if (ctrl.imgName == null ||
        ctrl.imgName.trim().length() == 0) {
      ctrl.visible = false;
    } else {
      ctrl.imgName = getFilePath(ctrl.imgName, icon);
    }
    
    Rectangle fgExtentDC =  (Rectangle) icon.
        getGmsArrayVar("__fgImgExtentDC");
    
    // The foreground image extent is offset in place and preferred over the object extent.
    if (fgExtentDC != null) {
      fgExtentDC.x += con.origin.x;
      fgExtentDC.y += con.origin.y;
  
      ctrl.extent = fgExtentDC;
    } else {
      ctrl.extent = dcExtent;
    }
    ctrl.scale = icon.getGmsIntVar("imageScaleFlag") != 0;
    // Sizes are looked up once per client key; see getImgDims.
    Dimension imgDims = getImgDims(con, ctrl.imgName);
    ctrl.imgWidth = (int) imgDims.getWidth();
    ctrl.imgHeight = (int) imgDims.getHeight();
    ctrl.actions = actions;
    ctrl.mouseoverText = (mouseover != null) ? mouseover : "";
    ctrl.ddAnywhere = false;
    // The clip is taken against the object extent; a fully hidden image is moved to the origin
    // with its size kept.
    ctrl.clip = getClipRect(con, dcExtent);
    if (ctrl.clip == hiddenClipRect) {
      ctrl.visible = false;
      Rectangle extent = (Rectangle) ctrl.extent;
      ctrl.extent = new Rectangle(extent.width, extent.height); // origin zero
    }
    
    con.imageObjs.add(ctrl);
  }
  
  /**
   * Cached per client key; an image whose size cannot be found is cached as 1 by 1 so that the
   * lookup is not repeated.
   */
  private
  Dimension getImgDims(ConverterState con, String image) {
    if (image == null || image.length() == 0) {
      return new Dimension(0, 0);
    }
    Dimension dims =
        (Dimension) con.imageInfo.imageDims.get(image);
    if (dims != null)
      return dims;
    dims = displayServer.getImgDims(image);
    if (dims == null)
      dims = new Dimension(1, 1);
    con.imageInfo.imageDims.put(image, dims);
    return dims;
  }

  /**
   * Describes the scrollbars of plain drawn table-variable objects so the client can show them
   * over the image; links, functions, tables and flex objects are excluded.
   */
  private
  void addScrollbarMapEntry(GmsRtObject rtObj, ConverterState con,
      GmsPanelType jpan) {

    if (!(rtObj.getIcon() instanceof GmsTableVariables) ||
        rtObj instanceof GmsRtLink ||
        rtObj.isFunction() ||
        useTableControl(rtObj) ||
        useFlexObj(rtObj))
      return;
    // Fixed-resize panels with shared displays send no scrollbar entries.
    if (con.parentPanel.fixedResize && con.parentPanel.serverAppMgr.sharingDisplays)
      return;
    
    // The entry is added before the visibility check, so invisible objects still get an entry
    // without extents.
    GmsDispSrvSB sb = new GmsDispSrvSB();
    sb.ownerObjName = makeClientRtObjName(rtObj, con.namePrefix);
    con.scrollBars.add(sb);
    
    GmsAppObject rtObjIcon = rtObj.getIcon();
    if (!con.checkVis(rtObjIcon))
      return;

    getObjExtentDC(rtObj, con);
    JScrollBar sbar = null;
    // Each visible scrollbar sends its extent relative to the panel plus the state origin, and its
    // value, range and visible amount.
    Object sbArray = rtObjIcon.getGmsArrayVar("horizontalScrollBar");
    if (sbArray instanceof JScrollBar)
      sbar = (JScrollBar) sbArray;
    if (sbar != null && sbar.isVisible()) {
      Rectangle sbExt;
      sbExt = getSBExt(sbar, (Component) jpan, con.origin.x, con.origin.y);
      sb.hSliderExt = sbExt;
      sb.hValue = sbar.getValue();
      sb.hMinValue = sbar.getMinimum();
      sb.hMaxValue = sbar.getMaximum();
      sb.hVisibleAmount = sbar.getVisibleAmount();
      
      // A fully clipped scrollbar drops both its extent and its clip; a partly clipped one keeps
      // the visible part.
      sb.hSliderClip = getClipRect(con, sbExt);
      if (sb.hSliderClip == hiddenClipRect) {
        sb.hSliderClip = null;
        sb.hSliderExt = null;
      }
    }
    
    sbar = null;
    sbArray = rtObjIcon.getGmsArrayVar("verticalScrollBar");
    if (sbArray instanceof JScrollBar)
      sbar = (JScrollBar) sbArray;
    if (sbar != null && sbar.isVisible()) {
      Rectangle sbExt;
      sbExt = getSBExt(sbar, (Component) jpan, con.origin.x, con.origin.y);
      sb.vSliderExt = sbExt;
      sb.vValue = sbar.getValue();
      sb.vMinValue = sbar.getMinimum();
      sb.vMaxValue = sbar.getMaximum();
      sb.vVisibleAmount = sbar.getVisibleAmount();

      sb.vSliderClip = getClipRect(con, sbExt);
      if (sb.vSliderClip == hiddenClipRect) {
        sb.vSliderClip = null;
        sb.vSliderExt = null;
      }
      
    }
  }
  
  private
  Rectangle getSBExt(JScrollBar sb, Component rel, int dcOrigX, int dcOrigY) {
    Dimension dim = sb.getSize();
    // The scrollbar's own rectangle is mapped into panel coordinates with SwingUtilities, then
    // shifted by the state origin.
    Rectangle sbExt = new Rectangle(0, 0, dim.width, dim.height);
    // extent of the scrollbar relative to the panel
    Rectangle sbExtDC =
        SwingUtilities.convertRectangle(sb, sbExt, rel);
    sbExtDC.x +=  dcOrigX;
    sbExtDC.y += dcOrigY;
    return sbExtDC;
  }
  
  /**
   * Makes the map entry for drawn objects with table variables, adding their cell areas when they
   * are interactive.
   */
  private
  GmsDispSrvMapEntry genTableVarIconMap(GmsRtObject rtObj,
      GmsRtViewPanel serverPanel, ConverterState con,
      Rectangle imgRect, GmsDispSrvActions actions) {
    // Controls get their entries elsewhere and return null.
    if (rtObj.isControl())
      // covered elsewhere
      return null;
    GmsAppObject runtimeObj = rtObj.getIcon();
    if (!(runtimeObj instanceof GmsTableVariables))
      return null;

    String iconName = rtObj.getIconName();
    
    boolean mouseOverFlag = rtObj.getGmsIntVar("mouseOverFlag") != 0;
    boolean rCItems = runtimeObj.getGmsIntVar("rightClickActionFlag") > 0;
    
    // Non-interactive objects get an empty entry that is not added to the list; the caller treats
    // it as handled.
    if (actions == null && 
        !iconName.equals("obj_table02") &&
        !isGridObj(rtObj) &&
        !mouseOverFlag &&
        !rCItems)
      return new GmsDispSrvMapEntry();
    
    // The entry starts with an empty mouseover; plain objects with right-click items or the table
    // icon stop after this.
    GmsDispSrvMapEntry mapEntry =
        addMapEntry(con, rtObj, imgRect, actions, "");

    if (actions == null &&
        !mouseOverFlag &&
        !isGridObj(rtObj))
      return mapEntry;
    
    // Drill-down anywhere follows select mode 0 unless the server limits drill-down to elements.
    if (!GmsRtViewDisplayServerDs.ddElementOnly) {
      mapEntry.ddAnywhere = runtimeObj.
      getGmsIntVar("drillDownSelectMode") == 0;
    }
      
    
    // Cell areas come from tableCellInfo, shifted by the state origin; without it the entry has no
    // cells.
    Vector cellInfo = (Vector)
      runtimeObj.getGmsArrayVar("tableCellInfo");
    if (cellInfo == null)
      return mapEntry;
    mapEntry.cells = getTableCellInfo(cellInfo,
        con.origin);
    mapEntry.rClickActFlag = rCItems;
    mapEntry.menuGrp = runtimeObj.getGmsStringVar("menuItemGroup");
    return mapEntry;
  }
  
  /**
   * Forces a new image when the display model requires a refresh and the client's data is at least
   * that old. Example: a 10 s interval with client data 12000 ms old sets the flag.
   */
  private
  void checkBgImageStaleness(GmsJRtViewDisplayGenPanel genPanel,
      long clientDataModTime, ConverterState con) {
    if (genPanel.owner.modelVars == null)
      return;
    int modInterval =
        genPanel.owner.modelVars.getGmsIntVar("__dispSrvRefreshRequired");
    // The interval is registered before the checks, so a value of 0 or less is registered as well.
    genPanel.setMinRefreshSec(modInterval);
    if (modInterval <= 0)
      return;
    // Measured against the current time rather than the state's creation time.
    if (System.currentTimeMillis() - clientDataModTime < 1000 * modInterval)
      return;
    con.setNewImgFlag();
  }
  
  /**
   * Adds one entry named "bgmodel" with an empty extent that carries the cells of the panel's own
   * background model.
   */
  private
  void genBgModelMap(GmsRtViewPanel serverPanel,
      ConverterState con) {
    GmsModelCode model = serverPanel.getModel();

    Vector cellInfo = (Vector)
      model.getGmsArrayVar("tableCellInfo");
    if (cellInfo == null || cellInfo.size() == 0)
      return;
    GmsDispSrvMapEntry mapEntry =
            new GmsDispSrvMapEntry();
    mapEntry.objName = "bgmodel";
    mapEntry.iconName = "bgmodel";
    mapEntry.extent = new Rectangle(0,0,0,0);
    mapEntry.mouseoverText = "";
    mapEntry.actions = null;
    mapEntry.visible = true;
    mapEntry.ddAnywhere = false;
    mapEntry.cells = getTableCellInfo(cellInfo,
        con.origin);
    con.mapEntries.add(mapEntry);
  }

  // cell info comes in groups of six entries: row, column, extent,
  // mouseover text, table variable name and mouseover color
  private
  GmsDispSrvCell[] getTableCellInfo(Vector cellInfo, Point dcOrigin) {
    // The group count drops any trailing partial group: 13 entries give 2 cells, and the first
    // group read is stored at cells[1].
    int nmCnts = 6;
    int nn = cellInfo.size() / nmCnts;
    GmsDispSrvCell[] cells = new GmsDispSrvCell[nn];
    // cells are stored in reverse order
    int mm = nn - 1;
    for (int ii=0; ii+nmCnts<=cellInfo.size(); ii+=nmCnts) {
      int gridRow = (Integer) cellInfo.elementAt(ii);
      int gridCol = (Integer) cellInfo.elementAt(ii+1);
      Object parentExtent = cellInfo.elementAt(ii+2);
      String mouseOver = (String) cellInfo.elementAt(ii+3);
      String tableVarName = (String) cellInfo.elementAt(ii+4);
      Color moColor = (Color) cellInfo.elementAt(ii+5);
      // Origin offsets apply only when positive. Rectangles are shifted in place, while polygons
      // are replaced by shifted copies.
      if (dcOrigin.x > 0 ||
          dcOrigin.y > 0) {
        if (parentExtent instanceof Rectangle) {
          Rectangle r = (Rectangle) parentExtent;
          r.x += dcOrigin.x;
          r.y += dcOrigin.y;
        } else if (parentExtent instanceof Polygon) {
          Polygon poly = (Polygon) parentExtent;
          int ptsCnt = poly.ypoints.length;
          int[] newPntsX;
          if (dcOrigin.x > 0) {
            newPntsX = new int[ptsCnt];
            for (int jj=0; jj<ptsCnt; ++jj)
              newPntsX[jj] = poly.xpoints[jj] + dcOrigin.x;
          } else {
            newPntsX = poly.xpoints;
          }
          int[] newPntsY;
          if (dcOrigin.y > 0) {
            newPntsY = new int[ptsCnt];
            for (int jj=0; jj<ptsCnt; ++jj)
              newPntsY[jj] = poly.ypoints[jj] + dcOrigin.y;
          } else {
            newPntsY = poly.ypoints;
          }
          parentExtent = new Polygon(newPntsX, newPntsY, ptsCnt);
        }
      }
      GmsDispSrvCell cell =
            new GmsDispSrvCell();
      cell.extent = parentExtent;
      cell.mouseoverText = mouseOver;
      cell.row = (short) gridRow;
      cell.column = (short) gridCol;
      // The mouseover colour becomes a colour string; tableVarName is left null for the default
      // valueTable.
      cell.moColor = colorToHexString(moColor);
      if (!tableVarName.equals("valueTable"))
        cell.tableVarName = tableVarName;
      cells[mm--] = cell;
    }
    return cells;
  }
  
  /**
   * Creates and registers a map entry; visibility comes from the icon's own flag, without the
   * ancestor check that checkVis makes.
   */
  private
  GmsDispSrvMapEntry addMapEntry(ConverterState con,
      GmsRtObject rtObj, Object dcExtent, GmsDispSrvActions actions,
      String mouseOverText) {

    GmsDispSrvMapEntry mapEntry =
            new GmsDispSrvMapEntry();
    mapEntry.objName = makeClientRtObjName(rtObj, con.namePrefix);
    mapEntry.iconName = rtObj.getIconName();
    mapEntry.extent = dcExtent;
    mapEntry.mouseoverText = (mouseOverText != null) ? mouseOverText : "";
    mapEntry.actions = actions;
    mapEntry.visible = rtObj.getIcon().visible;

    con.mapEntries.add(mapEntry);
    return mapEntry;
  }
  
  /**
   * Sends a flex object as a name and value list, including the variables the icon reports as
   * changed since the client's data time.
   */
  private
  void addFlexObj(GmsRtObject rtObj, ConverterState con,
      Rectangle dcExtent, GmsDispSrvActions actions,
      long clientDataModTime) {
    
    GmsAppObject icon = rtObj.getIcon();
    
    GmsDispSrvFlexObj ctrl =
            new GmsDispSrvFlexObj();
    ctrl.objName = makeClientRtObjName(rtObj, con.namePrefix);
    ctrl.visible = con.checkVis(icon);
    ctrl.extent = dcExtent;
    ctrl.actions = actions;
    // A blank swfName falls back to the icon's __swfName.
    ctrl.swfName = icon.getGmsStringVar("swfName");
    if (ctrl.swfName.length() == 0)
      ctrl.swfName = icon.getGmsStringVar("__swfName"); 
    
    // Flag indicating if pulse is specified for drilldown events
    boolean drillPulse = icon.getGmsIntVar("drillDownSelectMode") != 0;
    
    // name/value pairs of the variables sent to the client
    List<Object> varValues = null;
    // Only client object stubs supply variables and the HTML5 chart flag; other icons start with
    // an empty list.
    if (icon instanceof ClientObjStubI) {
      varValues = 
        ((ClientObjStubI) icon).getVarValuesForClient(clientDataModTime);
      ctrl.html5Flag = useHtml5Chart(rtObj);
    }
    if (varValues == null)
      varValues = new ArrayList<Object>();
    // The list is flat pairs, so names and values are always added together; the pulse is the
    // state's creation time.
    if (drillPulse) {
      varValues.add("__rtvddelem");
      varValues.add(Boolean.TRUE);
    }
    varValues.add("__rtvpulse");
    varValues.add(con.creationTime);
    varValues.add("__iconName");
    varValues.add(rtObj.getIconName());
    varValues.add("__varInitDone");
    varValues.add(1);
    
    // Pair count: 8 list items give 4 names.
    int nn = varValues.size()>>1;
    
    ctrl.flexVarNames = new String[nn];
    ctrl.flexVarValues = new Object[nn];
    
    for (int jj=0; jj<nn; ++jj) {
      String k = (String) varValues.get(jj << 1);
      Object v = varValues.get((jj << 1) + 1);
      // Numeric values of variables ending in TextHeight are sent as sizes of height times 8,
      // rounded: 1.5 gives 12.
      if (k.endsWith("TextHeight") && v instanceof Number) {
        double heightDC = ((Number) v).doubleValue();
        int size = (int) Math.round(heightDC * 8);
        v = size;
      }
      
      ctrl.flexVarNames[jj] = k;
      ctrl.flexVarValues[jj]= v;
    }

    // A hidden flex object is moved to the origin; its extent is the same Rectangle as dcExtent,
    // so the change is visible to checkZOrder as well.
    ctrl.clip = getClipRect(con, dcExtent);
    if (ctrl.clip == hiddenClipRect) {
      ctrl.visible = false;
      Rectangle extent = ctrl.extent;
      ctrl.extent.y = 0;
      extent.x = 0;
    }
    // Part numbers are taken after the other fields are set.
    ctrl.partNum =  con.getNextPartNum();
    con.flexObjects.add(ctrl);
  }
  
  
  /**
   * Converts the parts of a composite's own panel in a descent state, so their names, positions
   * and clips are relative to the composite.
   */
  private
  void addCompositeContents(GmsRtObject cmObj, String objName,
      ConverterState parentCon, GmsDispSrvDisplayRequest request,
      boolean inRTNode) {
    
    GmsRtViewPanel rtPan = getCompositePanel(cmObj);
    if (rtPan == null)
      return;
    
    GmsAppObject cmIcon = cmObj.getIcon();
    // __dispChangedFlag marks a composite whose display changed; only a true Boolean counts.
    Object foo = cmIcon.getGmsArrayVar("__dispChangedFlag");
    boolean rebuild = (foo instanceof Boolean &&
       ((Boolean) foo).booleanValue());

    ConverterState con = parentCon.copyForDescent(cmObj);
    // Example prefix: parent prefix "" and object "comp_1" give "compU1_", so nested names cannot
    // clash with names at other levels.
    String newPrefix = parentCon.namePrefix + encodeRtObjName(objName) + "_";
   
    con.namePrefix = newPrefix;

    // The composite's main panel position shifts every part inside it.
    con.origin.x += rtPan.getMainPanel().getX();
    con.origin.y += rtPan.getMainPanel().getY();
    
    // The clip is the main panel's bounds in the parent's coordinates; getClipRect combines it
    // with any grid bounds.
    Rectangle parentClip = rtPan.getMainPanel().getBounds();
    parentClip.x += parentCon.origin.x;
    parentClip.y += parentCon.origin.y;
    con.parentClip = parentClip;
    
    // Composites inside grid rows keep the grid's action target and actions; top-level composites
    // use their own.
    if (!inRTNode) {
      con.actionObjName = objName;
      con.inheritedActions =
        displayServer.getObjActions(cmObj, request.displayName);
    }
    processParts(rtPan, con, request);
    // Controls found inside are added to the parent's count, so a grid learns whether its rows
    // hold controls.
    parentCon.controlCount += con.controlCount;
    
    // A changed composite forces a reload only on a refresh from a client that already holds data.
    if (request.isRefreshRequest()) {
      if (request.clientDataModTime > 0 && rebuild) {
        con.setRebuildFlag();
      }
    }
    
  }

  
  
  /**
   * Converts each row composite of a grid, naming rows by their index and sharing the grid's
   * actions and bounds.
   */
  private boolean addGridContents(GmsRtObject rtObj, GmsRtViewPanel serverPanel,
      ConverterState con, GmsDispSrvDisplayRequest request) {
    
    // Grids whose rows are not composites convert nothing here.
    GmsAppObjectArray nodes = getCompositeNodesInGrid(rtObj);
    if (nodes == null)
      return false;
    
    GmsJPanel gridJPan = (GmsJPanel) rtObj.getGmsArrayVar("__panel");
    if (gridJPan == null)
      return false;
      
    // Only true Boolean flags count: a redone layout, or a changed row count.
    Object foo = rtObj.getGmsArrayVar("__layoutRedoneFlag");
    boolean relayout = (foo instanceof Boolean &&
        ((Boolean) foo).booleanValue());
    foo = rtObj.getGmsArrayVar("__rowCountChangedFlag");
    boolean redoDynamic = (foo instanceof Boolean &&
        ((Boolean) foo).booleanValue());

    // Grid rows take the grid's client name as their action target and its actions.
    ConverterState gridCon = con.copyForDescent(rtObj);
    String prefix = con.namePrefix + encodeRtObjName(rtObj.getName());
    gridCon.actionObjName = prefix;
    gridCon.inheritedActions =
      displayServer.getObjActions(rtObj, request.displayName);
    String newPrefix = prefix + "_";
   
    gridCon.namePrefix = newPrefix;

    gridCon.origin.x += gridJPan.getX();
    gridCon.origin.y += gridJPan.getY();
    
    // Scroll panels clip to their client size instead of their full bounds.
    gridCon.gridBounds = gridJPan.getBounds();
    if (gridJPan instanceof GmsJScrollPanel) {
      gridCon.gridBounds.setSize(((GmsJScrollPanel) gridJPan).getClientSize());
    }
    
    // Row names are "0", "1" and so on, so row 2 of grid "g" is prefixed "g_2_".
    for (int ii=0; ii<nodes.size(); ++ii) {
      GmsRtNode rtNode = (GmsRtNode) nodes.get(ii);
      String rowStr = String.valueOf(ii);
      gridCon.gridRowIndex = ii;
      addCompositeContents(rtNode, rowStr, gridCon, request, true);
    }
    
    // Reset so that later uses of this state are not treated as being inside a row.
    gridCon.gridRowIndex = -1;
    
    // On a refresh with client data, a redone layout always reloads, while a changed row count
    // reloads only when the rows contain controls.
    if (request.isRefreshRequest()) {
      if (request.clientDataModTime > 0) {
        if (relayout) {
          gridCon.setRebuildFlag();
        } else if (redoDynamic && gridCon.controlCount > 0) {
          // the row count changed in a grid that holds controls
          gridCon.setRebuildFlag();
        }
      }
    }    
    
    return true;
  }
  
  private GmsAppObjectArray getCompositeNodesInGrid(GmsRtObject rtObj) {
    
    GmsAppObjectArray nodes = (GmsAppObjectArray)
      rtObj.getGmsArrayVar("__nodes");
    if (nodes == null || nodes.size() == 0)
      return null;
    
    // Only the first node is checked to decide whether the grid holds composites.
    GmsNetNode firstNode = (GmsNetNode) nodes.get(0);
    if (!isComposite(firstNode.getIcon()))
      return null;
    
    return nodes;
  }
  
  private
  boolean isComposite(GmsAppObject icon) {
    if (icon == null)
      return false;
    // Matches by the icon's class name suffix, not its icon name.
    String iconName = icon.getClass().getName();
    if (iconName.endsWith("obj_composite"))
      return true;
    return false;
  }
    
  /**
   * Marker for a fully hidden extent; callers compare by identity, and it is never changed.
   */
  private static Rectangle hiddenClipRect = new Rectangle();
  
  // returns null if the extent is fully visible, hiddenClipRect if it is
  // fully hidden, else the visible part relative to the extent
  private
  Rectangle getClipRect(ConverterState con, Rectangle dcExtent) {
    // With no grid bounds or parent clip, nothing is clipped.
    if (con.gridBounds == null &&
        con.parentClip == null)
      return null;
    
    Rectangle clipBounds = null;
    
    // The combined clip is computed once per state and cached in effectiveClip.
    if ((clipBounds = con.effectiveClip) == null) {
      if (con.gridBounds == null)
        clipBounds = con.parentClip;
      else if (con.parentClip == null)
        clipBounds = con.gridBounds;
      else
        clipBounds = (con.parentClip.intersection(con.gridBounds));
      con.effectiveClip = clipBounds;
    }
    if (clipBounds.contains(dcExtent))
      return null;
    if (!clipBounds.intersects(dcExtent))
      return hiddenClipRect;
    // Example: clip (0,0,100,100) and extent (80,10,40,20) intersect in (80,10,20,20), returned
    // relative to the extent as (0,0,20,20).
    Rectangle retBounds = dcExtent.intersection(clipBounds);
    retBounds.translate(-dcExtent.x, -dcExtent.y);
    return retBounds;
  }
  
  /**
   * Before a reload, updates the mod time of every node, bumps the configuration count of HTML5
   * charts, and repeats for composite panels and grid row panels.
   */
  private void markHTMLObjectsReconfiged(GmsRtViewPanel rtPan) {
    if (html5Disabled ||
        rtPan == null)
      return;

    GmsAppObjectArray nodes =
        GmsRtViewDisplayServerDs.getAllRtNodes(rtPan);
    if (nodes == null)
      return;
    
    // Every entry is treated as a runtime node.
    for (GmsAppObject att : nodes) {
      GmsRtObject rtObj = (GmsRtObject) att;
      ((GmsRtNode) rtObj).updateModTime();
      
      if (useHtml5Chart(rtObj)) {
        ClientObjStubI clientChartObj =
            (ClientObjStubI) rtObj.getIcon();
        clientChartObj.bumpConfigChangeCount();
      } else if (rtObj.isComposite()) {
        // Composites recurse into their own panel; a null panel ends that branch.
        GmsRtViewPanel subPan = getCompositePanel(rtObj);
        markHTMLObjectsReconfiged(subPan);
      } else if (isGridObj(rtObj)) {
        // Grid rows that are composites recurse into each row panel.
        GmsAppObjectArray cellStuff = getCompositeNodesInGrid(rtObj);
        if (cellStuff != null) {
          for (GmsAppObject subObj : cellStuff) {
            GmsRtViewPanel subPan = getCompositePanel((GmsRtObject) subObj);
            markHTMLObjectsReconfiged(subPan);
          }
        }
      }
    }

  }
  
  private GmsRtViewPanel getCompositePanel(GmsRtObject rtObj) {
    if (rtObj == null)
      return null;
    return (GmsRtViewPanel) rtObj.getGmsArrayVar("__rtvPanel");
  }
  
  // invertible mapping that removes '_' from a name so that '_' can
  // separate the name parts of nested objects
  static
  String encodeRtObjName(String name) {
    // Names without '_' or 'U' are unchanged. Otherwise each 'U' is doubled and each '_' becomes
    // 'U': "a_b" gives "aUb", and "aU" gives "aUU".
    if (name.indexOf('_') < 0 && name.indexOf('U') < 0)
      return name;
    
    if (name.indexOf('U') >= 0)
      name = name.replace("U", "UU");
    
    return name.replace('_', 'U');
  }
  
  /**
   * Temporarily marks each "UU" with '^', turns single 'U' back into '_', then restores the marks
   * as 'U': "aUb" gives "a_b", "aUU" gives "aU".
   */
  static
  String decodeRtObjName(String name) {
    
    if (name.indexOf('U') < 0)
      return name;
    
    boolean dubsPresent = false;
    
    if (name.indexOf("UU") >= 0) {
      dubsPresent = true;
      name = name.replace("UU", "^");
    }
    
    name = name.replace('U', '_');
    
    if (dubsPresent)
      return name.replace('^', 'U');
    return name;
  }
  
  /**
   * The prefix is already encoded by the caller; only the object's own name is encoded here.
   */
  private
  String makeClientRtObjName(GmsRtObject rtObj, String prefix) {

    String name = rtObj.getName();
    
    return prefix + encodeRtObjName(name);
  }
  
  private
  boolean useHtmlControl(GmsRtObject rtObj, ConverterState con) {
    // Real controls are always HTML controls, even with HTML5 disabled.
    if (rtObj.isControl())
      return true;

    if (html5Disabled)
      return false;
    
    // Other models become HTML controls when they say they render in the thin client and HTML5 is
    // allowed.
    if ((Object) rtObj.getIcon() instanceof m_libmodelsuper &&
        ((m_libmodelsuper) (Object) rtObj.getIcon()).willRenderInThinClient())
      return true;
    
    return false;
  }

  static
  boolean useTableControl(GmsRtObject rtObj) {
    return rtObj.getIconName().equals("obj_table02");
  }
  
  /**
   * Flex nodes and client objects that can render as HTML both use the flex object path.
   */
  static
  boolean useFlexObj(GmsRtObject rtObj) {
    if (rtObj instanceof GmsRtNode && ((GmsRtNode) rtObj).isFlex())
      return true;
    
    if (useHtml5Chart(rtObj))
      return true;

    return false;
  }
  
  /**
   * Requires HTML5 to be enabled and an icon that is a client object stub able to render as HTML.
   */
  static
  boolean useHtml5Chart(GmsRtObject rtObj) {
    if (html5Disabled)
      return false;
    GmsAppObject alt = rtObj.getIcon();
    if (!(alt instanceof ClientObjStubI) ||
        !((ClientObjStubI) alt).canRenderAsHTML())
      return false;
    return true;
  }
  
  private
  boolean useHtmlImg(GmsRtObject rtObj) {
    // animated images are sent as HTML images
    if (rtObj.getGmsIntVar("imageAnimatedFlag") != 0)
      return true;
   return false;
  }
  

  /**
   * Drops the per-client image cache so the next conversion for that key resends images and looks
   * sizes up again.
   */
  void clearImages(int key) {
    imageInfos.remove(key);
  }
  
  /**
   * Variables the object does not define are skipped without error.
   */
  static
  void setGmsVarForConversion(GmsAppObject obj, String varName,
      int value) {
    int varIndex = obj.getVarIndex(varName);
    if (varIndex < 0)
      return;
    obj.setGmsVar(varIndex, value);
  }

  /**
   * Per-client cache shared across conversions for one key.
   */
  private static
  class ImageInfoForServlet {
    /**
     * Used as a set of names already sent; the values are always null.
     */
    private HashMap<String, String> imageNames = new HashMap<String, String>();
    private Hashtable<String, Dimension> imageDims =
        new Hashtable<String, Dimension>();
  }
  
  // marks opaque rect controls that overlap lower objects so that they are
  // no longer rendered as HTML; returns the number of overlaps found
  private int checkZOrder(ConverterState con) {
    
    // The overlap scan runs when either the root panel or this level's composite panel lacks its
    // checked mark. Levels inside a grid have no panel of their own, so vp is null there.
    ConverterState parentCon;
    GmsRtViewPanel vp;
    boolean rootCheck = (parentCon = con.parentState) == null;
    if (rootCheck)
      vp = con.parentPanel;
    else if (isComposite(con.parentIcon))
      vp = (GmsRtViewPanel)
          con.parentIcon.getGmsArrayVar("__rtvPanel");
    else
      vp = null;
    
    System.currentTimeMillis();

    int retVal = 0;
    boolean rootCheckDone = !getPanelZOrderCheckedFlag(con.parentPanel);
    boolean parCheckDone = vp != null && !getPanelZOrderCheckedFlag(vp);

    if (rootCheckDone || parCheckDone) {
      // Entries are in conversion order; the scan goes from the last inserted back, comparing each
      // opaque rect with objects inserted before it.
      List<ExtObjInfo> entries = new ArrayList<ExtObjInfo>(con.objInfoByName.values());
      for (int ii=entries.size()-1; ii>=0; --ii) {
        ExtObjInfo object1 = entries.get(ii);
        
        // Only opaque rects with a known extent are tested; controls are never tested as the lower
        // object.
        if (!object1.isOpaqueRect || object1.dcExtent == null)
          continue;
        
        GmsRtObject rtObj1 = object1.rtObject;
        
        for (int jj=ii-1; jj>=0; --jj) {
          ExtObjInfo object2 = entries.get(jj);
          if (object2.isControl)
            continue;
          // Objects that left processPart early have no extent yet; it is computed here.
          if (object2.dcExtent == null) {
            object2.dcExtent = getObjExtentDC(object2.rtObject, con);
            if (object2.dcExtent == null)
              continue;
          }
          // Each overlap counts once and marks the rect's model permanently, so later passes treat
          // it differently.
          if (object2.dcExtent.intersects(object1.dcExtent)) {
            retVal++;
            
            String zName = rtObj1.getName();
            String topName = object2.rtObject.getName();
            
            GmsAppObject litIcon = rtObj1.getIcon();
            if ((Object) litIcon instanceof m_libmodelsuper) {
              m_libmodelsuper modelObj = (m_libmodelsuper) (Object) litIcon;
              modelObj.noHtmlFlagPerm = true;
            }
          }
        }
      }
    }
    // Child states are checked in descent order, adding their counts.
    if (con.childStates != null) {
      for (ConverterState element : con.childStates) {
        retVal += checkZOrder(element);
      }
    }
    // The mark is kept as a client property of the Swing panel and cleared by setRebuildFlag, so a
    // rebuild re-checks.
    if (vp != null)
      setPanelZOrderCheckedFlag(vp, true);

    System.currentTimeMillis();

    return retVal;
  }

  static
  void setPanelZOrderCheckedFlag(GmsRtViewPanel rtPan, boolean flag) {
    GmsPanelType pan = rtPan.getGmsPanel();
    if (pan == null)
      return;
    pan.putClientProperty("rtvZOrderChecked", flag);
  }
  
  static
  boolean getPanelZOrderCheckedFlag(GmsRtViewPanel rtPan) {
    GmsPanelType pan = rtPan.getGmsPanel();
    // The identity check works because a boolean stored as a property is autoboxed to the cached
    // Boolean.TRUE.
    return pan != null &&
        pan.getClientProperty("rtvZOrderChecked") == Boolean.TRUE;
  }
  
  /**
   * Turns a comma-separated list of colour numbers into CSS for the navigation widgets by filling
   * a template's placeholders with colours, gradients and fonts.
   */
  String convertNavStyles(String styleSpec) {
    
    if (styleSpec == null || styleSpec.length() == 0)
      return "";
    
    String[] colorNumbers = styleSpec.split(",");
    GmsJRtViewConfigHandler.NavigationStyles ns =
        GmsRtViewDisplayConfigHandler.getNavStyles(colorNumbers);
    if (ns == null)
      return "";
    
    
    // Each placeholder is a $ word replaced with a colour string, optionally followed by a
    // gradient URL, or with a CSS font fragment.
    String template = 
      ".ui-widget-content { background: $NAV_BG; color: $DEF_FG; border:none; $NAV_FONT}\n" +
      ".ui-widget-header  { background: $HEADER_BG; border:2px solid $DEF_BORDER; font-weight: bold;}\n" +
      ".ui-state-default, .ui-widget-content .ui-state-default { border: 1px solid $DEF_BORDER; " +
          "background: $DEF_BG; font-weight: normal; color: $DEF_FG; outline: none; $DEF_FONT}\n" +
      ".ui-state-default a, .ui-state-default a:link, .ui-state-default a:visited { color: $DEF_FG; text-decoration: none; outline: none; $DEF_FONT}\n" +
      ".ui-state-hover, .ui-widget-content .ui-state-hover, .ui-state-focus, .ui-widget-content .ui-state-focus { " +
            "border: 1px solid $HOVER_BORDER; background: $HOVER_BG; font-weight: normal; color: $HOVER_FG; outline: none; $HOVER_FONT}\n" +
      ".ui-state-hover a, .ui-state-hover a:hover { color: $HOVER_FG; text-decoration: none; outline: none; $HOVER_FONT}\n" +
      ".ui-state-active, .ui-widget-content .ui-state-active { border: 1px solid $ACTIVE_BORDER; background: $ACTIVE_BG; " +
            "font-weight: normal; color: $ACTIVE_FG; outline: none; $ACTIVE_FONT }\n" +
      ".ui-state-active a, .ui-state-active a:link, .ui-state-active a:visited { color: $ACTIVE_FG; outline: none; text-decoration: none; $ACTIVE_FONT}\n" +
      "div.ui-dynatree-container, div.ui-dynatree-container a { background-color:$NAV_BG; color:$DEF_FG; $DEF_FONT}\n" +
      "span.ui-dynatree-active a { background-color:$ACTIVE_BG_NOGRAD !important; color:$ACTIVE_FG !important; $ACTIVE_FONT}\n" +
      ".ui-layout-pane { background: $NAV_BG; border: none; }\n" +
      ".ui-layout-resizer { background: $DRAG_BORDER; }\n" +
      ".ui-layout-toggler { background: $DRAG_TOGGLER; }\n" +
      ".rtnav-border {border: $NODRAG_BORDER; }\n"
    ;
    
    // Borders and headers use contrasting colours derived from the backgrounds.
    template = template.replace("$NAV_FG", makeRGBHexString(ns.nav.fg));
    template = template.replace("$NAV_BG", makeRGBHexString(ns.nav.bg));
    template = template.replace("$NAV_FONT", getFontStyle(ns.nav));
    Color c = constrastingColor(ns.nav.bg);
    String v = makeRGBHexString(c);
    template = template.replace("$DEF_BORDER", v);
    
    c = constrastingColor(ns.def.bg);
    v = makeRGBHexString(c);
    // Gradient flags append a background image URL after the colour.
    if (ns.def.gradFlag)
      v += makeGradientImageURL(c);
    template = template.replace("$HEADER_BG", v);

    v = makeRGBHexString(ns.def.bg);
    if (ns.def.gradFlag)
      v += makeGradientImageURL(ns.def.bg);
    template = template.replace("$DEF_BG", v);
    template = template.replace("$DEF_FG", makeRGBHexString(ns.def.fg));
    template = template.replace("$DEF_FONT", getFontStyle(ns.def));

    // $ACTIVE_BG_NOGRAD is replaced before $ACTIVE_BG because the latter is its prefix; in the
    // other order it would leave "_NOGRAD" behind.
    String navSelBgNoGrad = makeRGBHexString(ns.selected.bg);
    template = template.replace("$ACTIVE_BG_NOGRAD", navSelBgNoGrad);
    v = navSelBgNoGrad;
    if (ns.selected.gradFlag)
      v += makeGradientImageURL(ns.selected.bg);
    template = template.replace("$ACTIVE_BG", v);
    template = template.replace("$ACTIVE_FG", makeRGBHexString(ns.selected.fg));
    v = makeRGBHexString(constrastingColor(ns.selected.bg));
    template = template.replace("$ACTIVE_BORDER", v);
    template = template.replace("$ACTIVE_FONT", getFontStyle(ns.selected));
    
    v = makeRGBHexString(ns.hover.bg);
    if (ns.hover.gradFlag)
      v += makeGradientImageURL(ns.hover.bg);
    template = template.replace("$HOVER_BG", v);
    template = template.replace("$HOVER_FG", makeRGBHexString(ns.hover.fg));
    v = makeRGBHexString(constrastingColor(ns.hover.bg));
    template = template.replace("$HOVER_BORDER", v);
    template = template.replace("$HOVER_FONT", getFontStyle(ns.hover));

    // The drag resizer uses the border colour and its toggler the contrasting colour.
    c = ns.navBorderColor;
    template = template.replace("$DRAG_BORDER",  makeRGBHexString(c));
    c = constrastingColor(c);
    template = template.replace("$DRAG_TOGGLER",  makeRGBHexString(c));
    
    // Example: width 2 gives "2px solid " followed by the colour; width 0 or less gives "none".
    String draggableBorder = "";
    if (ns.navBorderWidth <= 0)
      draggableBorder = "none";
    else {
      c = ns.navBorderColor;
      draggableBorder = ns.navBorderWidth + "px solid " + makeRGBHexString(c);
    }
    
    template = template.replace("$NODRAG_BORDER", draggableBorder);
    
    return template;
  }
  
  /**
   * Returns an empty string when neither a font nor a size is set; otherwise fills a missing font
   * with 1 and a missing size with 12, writing those defaults back into the style object.
   */
  private String getFontStyle(GmsJRtViewConfigHandler.NavStyle nav) {
    if (nav.fontIndex <= 0 &&
        nav.fontSize <= 0)
      return "";
    if (nav.fontIndex <= 0)
      nav.fontIndex = 1;
    if (nav.fontSize <= 0)
      nav.fontSize = 12;
    return GmsDispSrvControlObj.makeCSSFontProperty(
          nav.fontIndex, nav.fontSize, 
          displayServer.getExtFontMap());
  }
  
  private String makeCSSFontStyle(int fontIndex, int size) {
    return GmsDispSrvControlObj.
      makeCSSFontStyle(fontIndex, size, 
          displayServer.getExtFontMap());
  }
  
  /**
   * Creates a URL that defines the gradient for the UI-chrome
   */
  private String makeGradientImageURL(Color c) {
    // Names a navigation gradient image by colour: colour 2288aa gives image name
    // _rtnavimg_2288aa.png, repeated horizontally and centred.
    StringBuilder url = new StringBuilder();
    url.append(" url(getjpg.jsp?imgnm=_rtnavimg_");
    String hexr = makeRGBHexString(c).substring(1);
    url.append(hexr);
    url.append(".png) 50% 50% repeat-x");
    return url.toString();
  }
  
  /**
   * Creates a URL that defines the gradient for solid object colors.
   */
  private String makeGradientImageURL2(Color cBg, Color cGrad2,
      Rectangle bgRect, int gradMode, boolean raised) {
    // Image name layout: prefix, 'C' for modes 4 and 6 or else 'A', then 'R' or 'L' with the
    // width, or for modes 3 and 4 'T' or 'B' with the height, then both colours. Example: mode 1,
    // raised, width 120 gives AR120_2288aa_ee88bb.png, repeated vertically.
    StringBuilder str = new StringBuilder();
    str.append(" url(getjpg.jsp?imgnm=_rtvgrad_");
    str.append((gradMode == 4 ||
                gradMode == 6) ?
               "C" : "A");
    
    String repeatString = "y";
    if (gradMode != 3 &&
        gradMode != 4) {
      str.append(raised ? "R" : "L");
      str.append(bgRect.width);
    } else {
      repeatString = "x";
      str.append(raised ? "T" : "B");
      str.append(bgRect.height);
    }

    str.append("_");
    str.append(makeRGBHexString(cBg).substring(1));
    str.append("_");
    str.append(makeRGBHexString(cGrad2).substring(1));
    
    sbapp(str, ".png) repeat-", repeatString);
    return str.toString();
  }
  
  /**
   * Lower-case hex with a leading '#', for example #ff0000; callers strip the '#' for image names.
   */
  private String makeRGBHexString(Color c) {
    String r = String.format("#%02x%02x%02x",
        c.getRed(), c.getGreen(), c.getBlue());
    return r;
  }
  
  // image name is the hex color followed by an extension, e.g. ff0000.png
  byte[] makeNavBgGradImage(String imgName) {
    // Parses the hex colour before the first '.'; a bad name returns null.
    String theColor;
    Color c1;
    try {
      int index = imgName.indexOf(".");
      theColor = imgName.substring(0, index);
      int rgb = Integer.valueOf(theColor, 16);
      c1 = new Color(rgb);
    } catch (Exception ex) {
      return null;
    }
    // The top band is cs[0] and the bottom band cs[1].
    Color cs[] = getColorsForGradient(c1);
    Color c2 = cs[0];
    c1 = cs[1];
    byte[] png = makeGradientPNG(c2, c1);
    return png;
  }
  
  private Color[] getColorsForGradient(Color c1) {
    Color c2;
    // select darker or lighter color based on luminance 
    if (GmsJRtViewConfigHandler.sumRGB(c1) >= 720) {
      // An RGB sum of 720 or more keeps the input on top with its darkerColor(0.7) below;
      // otherwise brighterColor2(0.7) goes on top and the input below.
      c2 = darkerColor(c1, .7);
    } else {
      c2 = c1;
      c1 = brighterColor(c1, .7);
    }
    return new Color[] {c1, c2};
  }
  
  // image name: mode char ('C' for corner mode), direction char, size,
  // then two hex colors separated by '_', e.g. AR500_2288aa_ee88bb.png
  byte[] makeGradImage(String imgName) {
    
    boolean inMode;
    int size;
    boolean horiz;
    boolean normalDir;
    Color c1, c2;
    try {
      // Parses the name written by makeGradientImageURL2 without its prefix; any parse error
      // returns null. 'C' selects the cyclic mode, and 'R' or 'L' makes the image horizontal.
      inMode = imgName.charAt(0) == 'C';
      char c = imgName.charAt(1);
      normalDir = c == 'R' || c == 'T';
      horiz = c == 'R' || c == 'L';
      
      int delim = imgName.indexOf("_");
      String gradSize = imgName.substring(2, delim);
      size = Integer.valueOf(gradSize);
      int lastDelim = delim + 1;
      delim = imgName.indexOf("_", lastDelim);
      String hexr = imgName.substring(lastDelim, delim);
      int rgb = Integer.valueOf(hexr, 16);
      c1 = new Color(rgb);
      lastDelim = delim + 1;
      delim = imgName.indexOf(".", lastDelim);
      hexr = imgName.substring(lastDelim, delim);
      rgb = Integer.valueOf(hexr, 16);
      c2 = new Color(rgb);
    } catch (Exception ex) {
      return null;
    }

    // Example: "AB40_2288aa_ee88bb.png" is vertical, 40 high, and runs from 2288aa to ee88bb; an
    // 'R' or 'T' name runs from the second colour to the first.
    if (normalDir) {
      // R and T gradients run from the second color to the first
      Color c = c1;
      c1 = c2;
      c2 = c;
    }
    
    byte[] png = makeGradientPNG(c1, c2, size, horiz, inMode);
    return png;
  }
  
  private Color brighterColor(Color c1, double d) {
    return GmsJRtViewConfigHandler.brighterColor2(c1, d);
  }
  
  private Color darkerColor(Color c2, double d) {
    return GmsJRtViewConfigHandler.darkerColor(c2, d);
  }
  
  private Color constrastingColor(Color c1) {
    return GmsJRtViewConfigHandler.constrastingColor(c1);
  }
  
  static
  byte[] makeGradientPNG(Color c1, Color c2) {
    if (c1 == null || c2 == null)
      return null;
    // A 1 by 100 strip: rows 0 to 38 in c1, a 20-row gradient from c1 to c2 at rows 39 to 58, then
    // c2 to the bottom.
    BufferedImage im = new BufferedImage(1, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = im.createGraphics();
    Paint oldPaint = g2.getPaint();
    int totalSize = 100;
    int topColorSize = 39;
    int middleSize = 20;
    int y = 0;
    g2.setColor(c1);
    g2.fillRect(0, y, 1, topColorSize);
    y += topColorSize;
    g2.setPaint(new GradientPaint(0, y, c1, 1, y + middleSize, c2, false));
    g2.fillRect(0, y, 1, middleSize);
    y += middleSize;
    g2.setPaint(oldPaint);
    g2.setColor(c2);
    g2.fillRect(0, y, 1, totalSize - y);
    
    // Encoding failure returns null.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(im, "png", baos);
      baos.close();
      byte[] imageInByte = baos.toByteArray();
      return imageInByte;
    } catch (IOException e) {
    }
    return null;
  }
  
  static
  byte[] makeGradientPNG(Color c1, Color c2, int size, boolean horiz,
      boolean inMode) {
    if (c1 == null || c2 == null)
      return null;
    
    BufferedImage im;
    int surrxDim;
    int surrxDim2;
    // Horizontal images are size by 1, vertical ones 1 by size.
    if (horiz) {
      surrxDim = size;
      surrxDim2 = 1;
    } else {
      surrxDim = 1;
      surrxDim2 = size;
    }
    
    im = new BufferedImage(surrxDim, surrxDim2, BufferedImage.TYPE_INT_RGB);
    
    int tempX = surrxDim;
    int tempY = surrxDim2;
    // Cyclic mode ends the first gradient at half the size and swaps the colours; example: size
    // 100 horizontal reaches c2 at x 50, then runs back.
    if (inMode) {
      // cyclic gradient that reverses at the middle
      if (surrxDim > 1)
       tempX = size / 2;
      if (surrxDim2 > 1)
        tempY = surrxDim2 / 2;
      
      Color c = c1;
      c1 = c2;
      c2 = c;
    }
    
    Graphics2D g2 = im.createGraphics();
    Paint oldPaint = g2.getPaint();
    // Non-cyclic images run from c1 at the origin to c2 at the far edge.
    g2.setPaint(new GradientPaint(0, 0, c1, tempX+0, tempY+0, 
        c2, inMode));
    g2.fillRect(0, 0, surrxDim, surrxDim2);
    g2.setPaint(oldPaint);
    
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(im, "png", baos);
      baos.close();
      byte[] imageInByte = baos.toByteArray();
      return imageInByte;
    } catch (IOException e) {
    }
    return null;
  }
  
  /**
   * Appends each argument with append(Object), so numbers print in decimal and chars as
   * characters.
   */
  static
  void sbapp(StringBuilder sb, Object... o) {
    for (Object object : o) {
      sb.append(object);
    }
  }

  /**
   * Writes an extent as [x,y,width,height].
   */
  private static
  void addextent(StringBuilder sb, Rectangle rectDC) {
    if (rectDC == null)
      sb.append("null");
    sbapp(sb, "[", rectDC.x, ",", rectDC.y, ",",
        rectDC.width, ",", rectDC.height, "]");
  }

  /**
   * Corner radius: bgRoundness or, when missing or negative, GmsModel.CORNER_SIZE; capped at half
   * the smaller side, then halved when above 2. Example: roundness 20 on a 30 by 16 rect gives
   * min(20, 8) = 8, then 4.
   */
  private int getBgRad(GmsAppObject icon, Rectangle bgExtent) {
    int varIndex;
    int bgRad = -1;
    if ((varIndex = icon.getVarIndex("bgRoundness")) >= 0)
      bgRad = icon.getGmsIntVar(varIndex);
    if (bgRad < 0)
      bgRad = GmsModel.CORNER_SIZE;
    if (bgExtent != null) {
      int lim = Math.min(bgExtent.width/2, bgExtent.height/2);
      bgRad = Math.min(bgRad, lim);
    }
    if (bgRad > 2)
      bgRad = bgRad/2;
    return bgRad;
  }
  
  /**
   * Writes one text's JSON keys with the prefix "lbl" or "val": escaped text, colour, CSS font,
   * position relative to the control, x alignment and, inside the background, a CSS clip.
   */
  private
  void appendTextStr(m_libmodelsuper.TextInfo valInfo, StringBuilder sb,
      GmsAppObject icon, Rectangle dcExtentFg, ConverterState con,
      boolean value, boolean shiftAlign, Rectangle imgClip) {
    
    // Missing or empty text writes nothing.
    if (valInfo == null)
      return;
    
    String valStr = valInfo.str;
    if (strempty(valStr))
      return;
    
    String varNm = (value ? "value" : "label");
    String jsonNm = (value ? "val" : "lbl");
    
    sbapp(sb, ",\"", jsonNm, "\":", jsq(fmtAsHtml(valStr)));

    int colorVar = icon.getGmsIntVar(varNm + "TextColor");
    String txtColor = colorToHexString(icon, colorVar);
    sbapp(sb, ",\"", jsonNm, "Color\":", jsq(txtColor));
    
    int fontVar = icon.getGmsIntVar(varNm + "TextFont");
    // The drawn height in device units is used as the font size.
    int txtSize = valInfo.hDC;
    String fontStyle = makeCSSFontStyle(fontVar, txtSize);
    sbapp(sb, ",\"", jsonNm, "Font\":", jsq(fontStyle));

    int txtPos[] = new int[2];
    txtPos[0] = valInfo.xDC;
    txtPos[1] = valInfo.yDC;
    
    // position relative to the control, with y moved from the baseline
    // to the top of the text
    txtPos[0] += (con.origin.x - dcExtentFg.x);
    // Example: text at (50,30) with origin (10,0), control at (40,10) and size 12 gives x 50+10-40
    // = 20 and y 30+0-10-11 = 9.
    txtPos[1] += con.origin.y - dcExtentFg.y - (txtSize - 1);
    
    sbapp(sb, ",\"", jsonNm, "Pos\":[", txtPos[0], ",", txtPos[1], "]");
    
    int alignX;
    if (!shiftAlign) {
      alignX = icon.getGmsIntVar(varNm + "TextPosX");
    } else {
      // map the text alignment codes onto the position codes
      alignX = icon.getGmsIntVar(varNm + "TextAlignX");
      // Text alignment codes 1, 2, 3 map to position codes 2, 3, 1; unset values of 0 or less
      // become 3.
      if (alignX == 1) 
        alignX = 2;
      else if (alignX == 2) 
        alignX = 3;
      else if (alignX == 3) 
        alignX = 1;
    }
    if (alignX <= 0)
      alignX = 3;
    sbapp(sb, ",\"", jsonNm, "AlX\":", alignX);
    // Shifted texts inside a clip rect are always clipped; others only when their position lies
    // inside the background.
    boolean insideBg = false;
    if (imgClip != null) {
      if (shiftAlign) {
        insideBg = true;
      } else {
        int alignY = icon.getGmsIntVar(varNm + "TextPosY");
        insideBg = m_libmodelsuper.textPosIsInsideBg(alignX, alignY);
      }
    }
    if (insideBg) {
      // clip the text to the background, relative to the text position
      Rectangle textClip = new Rectangle(imgClip);
      // The clip is made relative to the text position and written as CSS rect(top right bottom
      // left).
      textClip.translate(-txtPos[0], -txtPos[1]);
      int yTop = textClip.y;
      int yBot = textClip.y + textClip.height;
      int xLft = textClip.x; 
      int xRgh = textClip.x + textClip.width;
      sbapp(sb, ",\"", jsonNm, "Clip\":\"rect(", yTop, "px ",
          xRgh, "px ", yBot, "px ", xLft, "px)\"");
    }
  }

  /**
   * Every JSON-built control ends with its visibility, extent, clip style and HTML-escaped
   * mouseover.
   */
  private
  void appendCtrlProps(GmsDispSrvControlObj ctrl, StringBuilder sb) {
    sbapp(sb, ",\"vis\":", ctrl.visible);
    sb.append(",\"extent\":");
    addextent(sb, ctrl.extent);
    
    String clipStr = GmsDispSrvControlObj.makeClipStyle(ctrl.clip);
    sbapp(sb, ", \"clip\":", jsq(clipStr));

    String mo = fmtAsHtml(ctrl.mouseOver);
    sbapp(sb, ",\"mo\":", jsq(mo));
  }
  
  // quotes a string as a JSON string literal
  static String jsq(String val) {
    // Null and empty both give an empty quoted string.
    if (val == null || val.length() == 0)
      return "\"\"";
    
    StringBuilder sb = new StringBuilder(val.length() + 4);
    jsq(val, sb);
    return sb.toString();
  }
  
  static void jsq(String val, StringBuilder sb) {
    if (val == null || val.length() == 0) {
      sb.append("\"\"");
      return;
    }

    int len = val.length();
    char b;
    char c = 0;
    sb.ensureCapacity(len+4);
    
    sb.append('"');
    for (int i = 0; i < len; i++) {
      b = c;
      switch (c = val.charAt(i)) {
      case '\\':
      case '"':
        sb.append('\\');
        sb.append(c);
        break;
      case '/':
        // escape "</"
        if (b == '<') {
          sb.append('\\');
        }
        sb.append(c);
        break;
      case '\b':
        sb.append("\\b");
        break;
      case '\t':
        sb.append("\\t");
        break;
      case '\n':
        sb.append("\\n");
        break;
      case '\f':
        sb.append("\\f");
        break;
      case '\r':
        sb.append("\\r");
        break;
      default:
        if (c < ' ') {
          String t = "000" + Integer.toHexString(c);
          sb.append("\\u" + t.substring(t.length() - 4));
        } else {
          sb.append(c);
        }
      }
    }
    sb.append('"');
  }
  
  /**
   * Escapes XML characters, then turns both a literal backslash-n and a real newline into <br>.
   */
  static String fmtAsHtml(String str) {
    if (str == null || str.length() == 0)
      return str;
    str = GmsXMLUtil.escapeXMLChars(str, false);
    if (str.contains("\\n"))
      str = str.replace("\\n", "<br>");
    if (str.contains("\n"))
      str = str.replace("\n", "<br>");
    return str;
  }
  
  /**
   * What checkZOrder needs per converted object: the object, its extent when known, and whether it
   * is a control or an opaque rect.
   */
  private static
  class ExtObjInfo {
    final GmsRtObject rtObject;
    Rectangle dcExtent;
    boolean isControl;
    boolean isOpaqueRect;
    ExtObjInfo(GmsRtObject rtObject) {
      this.rtObject = rtObject;
    }
  }

  /**
   * Conversion state for one pass and one nesting level. Descent copies are made with clone, so
   * they share the request, the output lists and the three flag holders; a rebuild or new image
   * raised deep inside a composite therefore reaches the root reply.
   */
  class ConverterState implements Cloneable {
    
    /**
     * Copied by clone, so every state of one pass has the same creation time.
     */
    final long creationTime = System.currentTimeMillis();
    
    GmsDisplayServerRtvPanel parentPanel;
    GmsDispSrvDisplayRequest request;
    boolean validateOnly;
    
    public byte[] clientImage;
    
    ImageInfoForServlet imageInfo;
    
    boolean mobileAgent;
    
    ArrayList<GmsDispSrvMapEntry> mapEntries;
    ArrayList<GmsDispSrvControlObj> controls;
    ArrayList<GmsDispSrvTableObj> tables;
    ArrayList<GmsDispSrvFlexObj> flexObjects;
    ArrayList<GmsDispSrvSB> scrollBars;
    ArrayList<GmsDispSrvImgObj> imageObjs;
    
    private GmsRtViewDisplayServerDs.MutBool newImgFlag;
    private GmsRtViewDisplayServerDs.MutBool rebuildFlag;
    /**
     * Set when objNeedsTimeShift moves the panel mod time, so the reply reports creationTime.
     */
    GmsRtViewDisplayServerDs.MutBool timeReset;
    
    /**
     * Prefix of encoded container names, each ending in '_'; empty at the root.
     */
    String namePrefix = "";
    
    /**
     * Offset from a nested panel's coordinates to the root image, summed over the enclosing
     * panels.
     */
    Point origin = new Point();
    
    /**
     * Icon of the enclosing composite or grid, null at the root; used for visibility and mod time
     * inheritance.
     */
    GmsAppObject parentIcon;
    /**
     * Row of the enclosing grid, or -1 outside a grid row.
     */
    int gridRowIndex = -1;
    String actionObjName;
    GmsDispSrvActions inheritedActions;
    /**
     * The enclosing state, null at the root; childStates lets checkZOrder walk down again.
     */
    ConverterState parentState;
    ArrayList<ConverterState> childStates;
    
    /**
     * Visible area of the enclosing grid, inherited by composites inside its rows.
     */
    Rectangle gridBounds;
    
    /**
     * Objects converted at this level in insertion order; unique keys drive the renaming in
     * processPart.
     */
    LinkedHashMap<String, ExtObjInfo> objInfoByName;
    
    Rectangle parentClip;
    /**
     * Cached combination of parentClip and gridBounds; reset for each descent.
     */
    Rectangle effectiveClip;
    
    int controlCount;
    
    ConverterState(GmsDisplayServerRtvPanel parentPanel,
        boolean validateOnly, GmsDispSrvDisplayRequest request,
        int imageInfoKey) {
      this.parentPanel = parentPanel;
      this.validateOnly = validateOnly;
      this.newImgFlag = new GmsRtViewDisplayServerDs.MutBool();
      this.rebuildFlag = new GmsRtViewDisplayServerDs.MutBool();
      this.timeReset = new GmsRtViewDisplayServerDs.MutBool();
      this.request = request;
      
      String ua = request.userAgent;
      // Any user agent containing "mobile", in any case, counts as mobile.
      mobileAgent = ua != null && ua.toLowerCase().contains("mobile");
      
      // Creates the image cache for this client key on first use.
      this.imageInfo = imageInfos.get(imageInfoKey);
      if (this.imageInfo == null) {
        this.imageInfo = new ImageInfoForServlet();
        imageInfos.put(imageInfoKey, this.imageInfo);
      }
    }
    
    /**
     * Called only on the root state; descent copies share these lists through clone.
     */
    void initPartLists() {
      mapEntries =new ArrayList<GmsDispSrvMapEntry>();
      controls = new ArrayList<GmsDispSrvControlObj>();
      tables = new ArrayList<GmsDispSrvTableObj>();
      flexObjects = new ArrayList<GmsDispSrvFlexObj>();
      scrollBars = new ArrayList<GmsDispSrvSB>();
      imageObjs = new ArrayList<GmsDispSrvImgObj>();
      
      objInfoByName = new LinkedHashMap<String, ExtObjInfo>();
    }
    
    void setNewImgFlag() {
      newImgFlag.value = true;
    }
    
    boolean getNewImgFlag() {
      return newImgFlag.value;
    }
    
    /**
     * Also clears the root panel's z-order mark, so the next conversion scans for overlaps again.
     */
    void setRebuildFlag() {
      rebuildFlag.value = true;
      setPanelZOrderCheckedFlag(parentPanel, false);
    }
    
    boolean getRebuildFlag() {
      return rebuildFlag.value;
    }

    /**
     * Visible only when the icon and every enclosing icon up the state chain are visible.
     */
    boolean checkVis(GmsAppObject obj) {
      if (obj == null || !obj.visible)
        return false;
      if (parentState != null && !parentState.checkVis(parentIcon))
        return false;
      return true;
    }
    
    /**
     * Largest mod time of all enclosing icons, 0 at the root.
     */
    long getParentModTime() {
      long min = 0L;
      if (parentIcon != null)
        min = parentIcon.getModTime();
      if (parentState != null)
        min = Math.max(min, parentState.getParentModTime());
      return min;
    }
    
    ConverterState copyForDescent(GmsRtObject cont) {
      ConverterState copy = null;
      try {
        // The clone shares every field; the lines below replace those that must be per level.
        copy = (ConverterState) clone();
      } catch (CloneNotSupportedException cnse) {
        return this;
      }
      copy.parentState = this;
      copy.parentIcon = cont.getIcon();
      // Origin is copied so a child's offset never moves its parent's.
      copy.origin = new Point(origin);
      copy.objInfoByName = new LinkedHashMap<String, ExtObjInfo>();
      copy.parentClip = null;
      copy.effectiveClip = null;
      copy.childStates = null;
      // Registers the child so checkZOrder also scans nested levels.
      if (this.childStates == null) {
        this.childStates = new ArrayList<ConverterState>();
      }
      this.childStates.add(copy);
      return copy;
    }

    private int nextPartNumber = 1;
    
    private int getNextPartNum() {
      return nextPartNumber++;
    }
    
    /**
     * Assembles the reply from the shared lists; output types that are empty stay null in the
     * reply.
     */
    private
    GmsDispSrvDisplayReply formatReply(long lastModTime) {
      
      if (validateOnly)
        return null;
      
      GmsDispSrvDisplayReply reply =
        GmsRtViewDisplayConverter.makeReply(parentPanel);
      
      reply.lastDataModTime = lastModTime;  

      // A rebuild sends only the reload flag with the header fields.
      if (rebuildFlag.value) {
       reply.clientMustReload = true;
       return reply;
      }

      // Map entries go out only with a new image, since they describe that image; without one the
      // reply has no image and no map.
      if (getNewImgFlag()) {
        if (mapEntries.size() > 0) {
          reply.imageMap = new GmsDispSrvMapEntry[mapEntries.size()];
          mapEntries.toArray(reply.imageMap);
        }
        reply.image = clientImage;
      } else {
        reply.image = null;
      }
      
      reply.imageScrollFlag = parentPanel.sizeClamped;
      // When the panel mod time was moved, the client is told the state's creation time so it
      // accepts the refreshed objects.
      if (timeReset.value)
        reply.lastDataModTime = creationTime;
      
      if (controls.size() > 0) {
        reply.controls = new GmsDispSrvControlObj[controls.size()];
        controls.toArray(reply.controls);
      }
      
      if (tables.size() > 0) {
        reply.tables = new GmsDispSrvTableObj[tables.size()];
        tables.toArray(reply.tables);
      }

      if (flexObjects.size() > 0) {
        reply.flexObjects = new GmsDispSrvFlexObj[flexObjects.size()];
        flexObjects.toArray(reply.flexObjects);
      }
      
      if (scrollBars.size() > 0) {
        reply.sbMap = new GmsDispSrvSB[scrollBars.size()];
        scrollBars.toArray(reply.sbMap);
      }

      if (imageObjs.size() > 0) {
        reply.images = new GmsDispSrvImgObj[imageObjs.size()];
        imageObjs.toArray(reply.images);
      }
      
      return reply;
    }
  }
}
