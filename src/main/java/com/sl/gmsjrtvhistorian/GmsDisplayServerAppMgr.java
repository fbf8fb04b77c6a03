/*
 * Manages the display server's panels and its per-session globals on top of the RtView application
 * manager. Open panels sit in a map keyed by panel id, guarded by one fair read/write lock.
 * Per-session globals managers sit in a second map with its own lock. Displays requested before
 * initApplication are queued and then opened as preloaded panels under a shared preload session
 * id. Lookups call lock() on the panel they return, and closePanel expects that lock to be held.
 * cleanupRtvPanels closes idle panels and then calls cleanupSessions, which drops stale session
 * globals.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjcs.GmsCs;
import com.sl.gmsjmodels.obj_table02;
import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrtview.GmsNullPanel;
import com.sl.gmsjrtview.GmsRtObject;
import com.sl.gmsjrtview.GmsRtViewAppManager;
import com.sl.gmsjrtview.GmsRtViewDs;
import com.sl.gmsjrtview.GmsRtViewGlobalsManager;
import com.sl.gmsjrtview.GmsRtViewPanel;
import com.sl.gmsjrun.GmsRunPanel;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GmsDisplayServerAppMgr extends GmsRtViewAppManager {
	GmsRtViewHistorianBody historianBody;
	private boolean applicationInitialized;
	/**
	 * Queue of {displayName ending in .rtv, trimmed subs} pairs filled by openPanel before
	 * initialization and replayed by preloadDisplays.
	 */
	private ArrayList<String[]> preloadDisplayList;
	/**
	 * Number of preloaded panels. It grows only after initialization and shrinks when a
	 * fixedResize panel is closed. getPanelCount and findShareablePanel rely on it.
	 */
	private int preloadCount;
	private HashMap<String,SessionGlobMgr> sessionGlobMgrs;
	private ReentrantReadWriteLock sessionLock;
	/**
	 * Time of the last cleanupRtvPanels pass, used to throttle that method to once per timeout
	 * period.
	 */
	private long lastCleanupTime=0;
	private HashMap<String,GmsDisplayServerRtvPanel> panelsById;  // map of panels by id
	private ReentrantReadWriteLock  panelLock; // lock for collection
	/**
	 * Used when a caller supplies no usable panel id.
	 */
	private static String getNextPanelId(){
		return GmsCs.makeUID();
	}
	/**
	 * Serves both as the session id of every preloaded panel and as the prefix of their panel ids,
	 * so either one identifies a preload.
	 */
	static String preloadIdPrefix=GmsDispSrvDisplayReply.PRELOAD_ID_PREFIX;
	boolean sharingDisplays=false;
	private boolean relaxAspect;
	/**
	 * Each cells limit stays -1 unless a command-line value of at least 1000 is given.
	 */
	int cellsPerPage=-1;
	int cellsPerExport=-1;
	int cellsPerReport=-1;
	boolean clearSubs=true;

	public GmsDisplayServerAppMgr(GmsRtViewHistorianBody historianBody) {
		super(historianBody);
		this.historianBody=historianBody;
		panelsById=new HashMap<String,GmsDisplayServerRtvPanel>();
		panelLock= new ReentrantReadWriteLock (true);
		sessionGlobMgrs=new HashMap<String,SessionGlobMgr>();
		sessionLock=new ReentrantReadWriteLock(true);
		preloadDisplayList= new ArrayList<String[]>();
		setResizeMode(1);
	}

	@Override
	public void processMainArgument(String arg) {
		if (arg.equals("-relaxaspect")) {
			relaxAspect=true;
			super.processMainArgument(arg);
		} else if (arg.startsWith("-cellsperpage:")) {
			cellsPerPage=Integer.valueOf(arg.substring(14));
			// A value below the floor disables the limit, e.g. "-cellsperpage:500" leaves
			// cellsPerPage at -1.
			if (cellsPerPage <1000) { cellsPerPage=-1; }
		} else if (arg.startsWith("-cellsperexport:")) {
			cellsPerExport=Integer.valueOf(arg.substring(16));
			if (cellsPerExport <1000) { cellsPerExport=-1; }
		} else if (arg.startsWith("-cellsperreport:")) {
			cellsPerReport=Integer.valueOf(arg.substring(16));
			if (cellsPerReport <1000) { cellsPerReport=-1; }
		} else if (arg.equals("-sharing_displays")) {
			sharingDisplays=true;
		} else if (arg.startsWith("-clearsubs")) {
			// Any argument starting with -clearsubs other than exactly "-clearsubs:false" turns
			// clearing on.
			if (arg.equals("-clearsubs:false")) {
				clearSubs=false;
			} else {
				clearSubs=true;
			}
		} else if (arg.startsWith("-substracelim:")) {
			GmsRtViewDisplayServerDs.subsTraceLim=Integer.valueOf(arg.substring(14));
		} else if (arg.startsWith("-webGridRowsPerPage:")) {
			obj_table02.webGridRowsPerPageDefault=Integer.valueOf(arg.substring(20));
		} else if (arg.startsWith("-webGridOnMobile:")) {
			String value=arg.substring(17);
			// Only "true" in any case, or "1", enables the mobile grid; any other value disables
			// it.
			GmsRtViewDisplayConverter.mobileGridAllowed="true".equalsIgnoreCase(value)
					|| "1".equals(value);
		} else {
			super.processMainArgument(arg);
		}
	}

	@Override
	public void initApplication() {
		super.initApplication();
		GmsRtViewDs ds;
		if ((ds=getDsManager().getDsByKey("sql"))!=null) {
			ds.setDsAttribute("queryMode", "synch_new");
		}
		// The flag must be set before preloadDisplays, or openPanel would queue each entry again
		// and return null instead of opening it.
		this.applicationInitialized=true;
		this.preloadDisplays();

	}

	// preloaded display names with their substitutions
	private Hashtable<String,String> preloadedDisplays=new Hashtable<String,String>();
	/**
	 * The map is keyed by display name, so a later queue entry for the same name replaces the subs
	 * stored for an earlier one. The two-argument isDisplayShared covers that by also scanning the
	 * list.
	 */
	void preloadDisplays() {
		preloadedDisplays.clear();

		for (int i=0;i<this.preloadDisplayList.size();i++) {
			String[] entry=this.preloadDisplayList.get(i);
			String displayName=entry[0];
			String subsText=entry[1];
			preloadDisplay(displayName,subsText);
			preloadedDisplays.put(displayName,subsText);
		}
	}
	/* if display is being preloaded or was preloaded, the preloaded panel can be
	 * shared with the current session. (Handled by findShareablePanel)
	 */
	boolean isDisplayShared(String displayName,String subsText) {
		if (!this.sharingDisplays) { return false; }
		if (displayName==null) { return false; }
		if (!displayName.endsWith(".rtv")) {
			displayName=displayName+".rtv";
		}
		// The caller's subs are kept here because subsText is reused for the stored value.
		String tsubs=subsText;
		subsText=preloadedDisplays.get(displayName);
		if (subsText==null) { return false; }
		tsubs=tsubs!=null?tsubs.trim():"";
		if (subsText.equals(tsubs)) { return true; }
		for (String[] entry: this.preloadDisplayList) {
			if (!displayName.equals(entry[0])) { continue;}
			if (!tsubs.equals(entry[1])) { continue; }
			return true;
		}
		return false;
	}
	/**
	 * Ignores substitutions and only checks whether any preload exists for the name.
	 */
	boolean isDisplayShared(String displayName) {
		if (!this.sharingDisplays) { return false; }
		if (displayName==null) { return false; }
		if (!displayName.endsWith(".rtv")) {
			displayName=displayName+".rtv";
		}
		return (preloadedDisplays.containsKey(displayName));
	}
	boolean isPreloadedPanelName(String panelName) {
		if (panelName==null || !panelName.startsWith(preloadIdPrefix)) { return false; }
		return true;
	}
	/**
	 * Before initialization the count is not incremented and openPanel only queues the request.
	 * After it, ids run prefix+1, prefix+2 and so on.
	 */
	void preloadDisplay(String displayName,String subsText) {
		if (this.applicationInitialized) {
			this.preloadCount++;
		}
		String sessionId=this.preloadIdPrefix;
		String panelId=this.preloadIdPrefix+this.preloadCount;
		String nextPageId=null;
		String webParms=null;
		boolean openingPage=false;
		String layoutPnlName=null;
		this.openPanel(displayName,subsText,
			sessionId,panelId,nextPageId,webParms,openingPage,layoutPnlName);
	}
	@Override
	public void startApplication() {
		super.startApplication();
	}
	@Override
	public void stopApplication() {
		super.stopApplication();
		// The display server data source is shut down after the superclass stops.
		if (historianBody.displayServerDs!=null) {
			historianBody.displayServerDs.shutdown();
		}
	}
	//----------------------------------------------------------
	// return true to allow RtvFile to be loaded
	@Override
	public boolean checkRtvFileCanBeRead(GmsRunPanel parentPanel, GmsRunPanel srcPanel, 
			String rtvFileName) {
		return true;
	}
	//----------------------------------------------------------
	@Override
	public void updateData() {
		// After the superclass update, only activated GmsRtViewPanel instances with an rtvManager
		// refresh their subscriptions.
		super.updateData();
		// update all subscriptions
		Enumeration panels=GmsRunPanel.getAllRunPanels();
		while (panels.hasMoreElements()) {
			Object obj=panels.nextElement();
			if (!(obj instanceof GmsRtViewPanel)) { continue; }
			GmsRtViewPanel pnl=(GmsRtViewPanel)obj;
			if (pnl.isActivated() && pnl.rtvManager!=null) {
				pnl.rtvManager.update();
			}
		}
	}
	@Override
	public GmsRtViewDs getDsForCommand(String cmdType) {
		GmsRtViewDs ds;
		if ((ds=super.getDsForCommand(cmdType))==null) { return null; }
		// In data-server mode, system commands that would go to the xml data source are suppressed
		// by returning null.
		if (dataServerFlag && cmdType.startsWith("system") && 
				ds==getDsByKey("xml")) { return null; }
		return ds;
	}
	@Override
	protected void executeCommand(String cmdType, GmsRtObject rtObj, String command,
			boolean infoOnly) {
		super.executeCommand(cmdType, rtObj, command, infoOnly);
	}
	@Override
	protected void parseOptionString(String optionsStr) {
		StringTokenizer toks=new StringTokenizer(optionsStr);
		if (!toks.hasMoreTokens()) { 
			super.parseOptionString(optionsStr);
			return; 
		}
		String token1=toks.nextToken();
		// The first token counts only if its decrypted form starts with users or roles. Otherwise
		// the whole string is handled by the superclass.
		String uToken1=historianBody.decrypt(token1);
		if (!uToken1.startsWith("users") && !uToken1.startsWith("roles")) {
			super.parseOptionString(optionsStr); return; 
		}
		String token2=toks.nextToken();
		String uToken2=historianBody.decrypt(token2);
		// Both tokens must change under decrypt. If either is left as plain text, the option is
		// reported as not recognized and ignored.
		if (!uToken1.equals(token1) && !token2.equals(uToken2)) {
			// both tokens were decoded, apply the users or roles value
			if (uToken1.startsWith("users")) {
				setLF(uToken2, null);
			} else if (uToken1.startsWith("roles")) {
				setLF(null, uToken2);
			} else {
				super.parseOptionString(optionsStr);
			}
			return;
		}
		System.out.println("Option <"+token1+"> not recognized.");
	}
	@Override
	public void invokeMessage(String messageName, Object gmsDataItem) {
		// ignore register_mouseoverlistener message
		if (messageName.equals("register_mouseoverlistener")) { return; }
		super.invokeMessage(messageName, gmsDataItem);
	}
	@Override
	public boolean isAllowed(String username, String category, String propertyID) {
		// return 'true' if 'username' is allowed to access property 'propertyID'
		// in category 'category'
		if (historianBody.displayServerDs.roleManager!=null) {
			return historianBody.displayServerDs.roleManager.isAllowed(username, category, propertyID);
		}
		return true;
	}
	////////////////////////////////////////////////////////////////
	// Panel management
	GmsDisplayServerRtvPanel openPanel(String displayName,String subsText,
			String sessionId,String panelId,String nextPageId,String webParms,
			boolean openingPage,String layoutPnlName) {
		// Names are normalized to end in .rtv and subs are trimmed, with null becoming "", so
		// queue and map lookups compare like values.
		if (displayName!=null && !displayName.endsWith(".rtv")) {
			displayName=displayName+".rtv";
		}
		subsText=subsText==null?"":subsText.trim();
		// Before initialization the request is only queued, and the method returns null.
		if (!this.applicationInitialized) {
			if (displayName!=null) {
				this.preloadDisplayList.add(new String[] {displayName,subsText});
			}
			return null;
		}
		if ("".equals(panelId)) { panelId=null; }
		// A preload-style id is accepted only for the preload session. A client session gets a
		// fresh id instead, so it cannot reuse a preload panel's id.
		if (panelId!=null && panelId.startsWith(GmsDisplayServerAppMgr.preloadIdPrefix)
				&& !GmsDisplayServerAppMgr.preloadIdPrefix.equals(sessionId)) {
			panelId=null;
		}
		if (panelId==null) { 
			panelId=getNextPanelId();  
		}
		GmsDisplayServerRtvPanel newPanel=new GmsDisplayServerRtvPanel(this,
				panelId,sessionId,nextPageId,webParms,openingPage);
		newPanel.setLayoutPnlName(layoutPnlName); 
		// Makes sure the session's globals manager exists, and refreshes its access time, before
		// the display loads.
		this.getGlobalsMgr(sessionId,true);

		this.historyFlag=true;
		// A null displayName yields an empty panel, which is how findOrCreatePanelByID recreates a
		// lost panel under its old id.
		if (displayName!=null) {
			newPanel.initMainRTV2(displayName,subsText);
			newPanel.packContainerToModel();
			traceMsg("open "+displayName+" in new panel "+panelId+
				(subsText.length()>0?(", subs="+subsText):""));
		} 
		// proc to perform layout of all links
		GmsNetGraph netGraph=newPanel.getNetGraph();
		if (netGraph!=null) {
			GmsNetLink.doMultipleLinkLayout(netGraph.getNetLinks(), netGraph.getNetNodes());
		}

		newPanel.setOwner(this.historianBody);
		newPanel.getGmsPanel().addGmsMessageListener(newPanel);

		// The panel is registered only after it is fully set up, so other threads never find a
		// half-built panel. The returned panel is not locked.
		this.panelLock.writeLock().lock();
		this.panelsById.put(panelId,newPanel);
		this.panelLock.writeLock().unlock();
		return newPanel;
	}
	int getPanelCount(boolean includePreloads) {
		int size=panelsById.size();
		if (includePreloads) { return size; }
		// For example, 5 panels including 2 preloads gives 3. The size is read without taking
		// panelLock.
		return size - this.preloadCount;
	}
	
	private void close_panel(GmsDisplayServerRtvPanel panel) {
		this.closeRtViewPanel(panel);
		// fixedResize marks a preloaded panel, so closing one lowers the preload count.
		if (this.preloadCount >0 && panel.fixedResize) {
			this.preloadCount--;
		}
		panel.invokeMessage("panel_closed", panel);
		if (this.historianBody.verbose) {
			StringBuilder sb=new StringBuilder();
			sb.append("closing panel ");
			sb.append(panel.getPanelId());
			sb.append(":");
			sb.append(panel.displayName);
			sb.append(" ");
			GmsRtViewDisplayServerDs.addSubsForTrace(sb, panel.subsText);
			System.out.println(sb.toString());
		}
		
		Container pnl=panel.genPanel;
		// Detaches the generated panel from its AWT parent.
		if (pnl.getParent()!=null) {
			pnl.getParent().remove(pnl);
		}
	}
	void closePanel(GmsDisplayServerRtvPanel panel) {
		if (panel==null) { return; }
		// The caller must already hold the panel's lock, as returned by the find methods;
		// otherwise nothing happens.
		if (!panel.isHeldByCurrentThread()) { return; }
		// The panel is released and then retaken only after the collection write lock is held.
		// While the write lock is held, no reader can lock the panel. If another thread grabbed it
		// in the gap, tryLock fails and the close is canceled.
		panel.unlock(); // allow this thread to lock it
		this.panelLock.writeLock().lock();
		try {
			if (!panel.tryLock()) {
				traceMsg("close panel "+panel.getPanelId()+" canceled.");
			} else {
				this.close_panel(panel); // close this panel
				this.panelsById.remove(panel.getPanelId());
				panel.unlock();
			}
		} finally {
			this.panelLock.writeLock().unlock();		
		}
	}

	/**
	 * The read lock lets lookups run in parallel. The returned panel is locked, and the caller
	 * must unlock it or pass it to closePanel. access=true refreshes both the panel and session
	 * times.
	 */
	GmsDisplayServerRtvPanel findPanelByID(String pageOrPanelId, boolean access) {
		if (pageOrPanelId==null || pageOrPanelId.length()==0) { return null; }
		this.panelLock.readLock().lock();
		try {
			GmsDisplayServerRtvPanel panel=this.panelsById.get(pageOrPanelId);
			// only lock panel, not collection, so other collection accesses will continue
			if (panel!=null) {
				if (access) {
					this.updatePanelAccessTime(panel);
				}
				panel.lock();
			}
			return panel;
		} finally {
			this.panelLock.readLock().unlock();
		}
	}
	/**
	 * Preload ids return null, so clients cannot reach preloaded panels by id. The lookup is
	 * double-checked: a read-locked lookup first, then a retest under the write lock before
	 * recreating. The reentrant write lock lets the nested findPanelByID and openPanel calls
	 * proceed.
	 */
	GmsDisplayServerRtvPanel findOrCreatePanelByID(String pageOrPanelId,
			boolean updateAccess, String sessionId, String nextPageId,
			String webParms,boolean openingPage, String layoutPnlName) {
		if (pageOrPanelId==null || pageOrPanelId.length()==0) { return null; }
		if (pageOrPanelId.startsWith(this.preloadIdPrefix)) { return null; }
		// try to find without using write lock
		GmsDisplayServerRtvPanel rtvPanel=this.findPanelByID(pageOrPanelId, updateAccess);
		if (rtvPanel!=null) { 
			rtvPanel.setLayoutPnlName(layoutPnlName);
			return rtvPanel; 
		}
		// panel not found, use write lock, retest, recreate if not still found
		this.panelLock.writeLock().lock();
		try {
			rtvPanel=this.findPanelByID(pageOrPanelId, updateAccess);
			if (rtvPanel!=null) { return rtvPanel; }
			rtvPanel=this.openPanel(null,null,sessionId, pageOrPanelId, nextPageId, webParms, openingPage, layoutPnlName);
			if (rtvPanel!=null) {
				this.traceMsg("recreate panel "+pageOrPanelId);
				rtvPanel.lock();
			}
			return rtvPanel; 
		} finally {
			this.panelLock.writeLock().unlock();
		}
	}
	GmsDisplayServerRtvPanel findShareablePanel(String displayName,String subsText) {
		// Only fixedResize panels are candidates. The loop stops after preloadCount of them have
		// been checked, and a match is returned locked.
		if (this.preloadCount <=0) { return null; }
		subsText=(subsText!=null)?subsText:"";
		GmsDisplayServerRtvPanel panel;
		this.panelLock.readLock().lock();
		try {
			int count=0;
			for (GmsDisplayServerRtvPanel pnl: this.panelsById.values()) {
				if (!(panel=pnl).fixedResize) { continue; } // only consider preloaded displays
				if (panel.clientsCanShare() && panel.sameDisplay(displayName) 
						&& panel.sameSubs(subsText)) {
					panel.lock();
					return panel;
				}
				if (++count >= this.preloadCount) { break; }
			}
			return null;
		} finally {
			this.panelLock.readLock().unlock();
		}
	}
	void updatePanelAccessTime(GmsDisplayServerRtvPanel panel) {
		this.getGlobalsMgr(panel.getSessionId(),true);
		// createTime doubles as the last access time that cleanupRtvPanels compares against its
		// cutoff.
		panel.createTime=System.currentTimeMillis();
	}
	void cleanupRtvPanels(boolean updateTime) {
		long now=System.currentTimeMillis();
		// The timeout has a 10-second floor, e.g. displayTimeout 5 gives 10000 ms. Unless
		// updateTime is set, a call within one timeout of the last pass does nothing.
		int seconds=GmsRtViewDisplayServerDs.displayTimeout;
		if (seconds < 10) { seconds=10; }
		int timeout=seconds * 1000;
		if (now - this.lastCleanupTime <timeout && !updateTime) { return; }
		
		long cutoff=now-timeout;
		ArrayList<GmsDisplayServerRtvPanel> expired=new ArrayList<GmsDisplayServerRtvPanel>();
		long olderTime=Long.MAX_VALUE;
		GmsDisplayServerRtvPanel older=null;
		this.lastCleanupTime=now;
		this.panelLock.writeLock().lock();
		try {
			for (GmsDisplayServerRtvPanel pnl: panelsById.values()) {
				GmsDisplayServerRtvPanel panel;
				// Preloaded panels and panels locked by a request in progress are never expired.
				if ((panel=pnl).fixedResize) { 
					continue; 
				}
				if (panel.isLocked()) {
					continue;
				}
				long prevTime;
				if ((prevTime=panel.createTime) < cutoff) {
					expired.add(panel);
					continue;
				}
				// With updateTime, the single oldest panel that is not yet expired is also chosen.
				// The previous candidate is swapped out, so at least one unlocked, non-preloaded
				// panel closes when any exists.
				if (updateTime && prevTime < olderTime) {
					if (older!=null) {
						expired.remove(older);
					}
					expired.add(panel);
					older=panel;
					olderTime=prevTime;
				}
			}
			for (GmsDisplayServerRtvPanel pnl: expired) {
				GmsDisplayServerRtvPanel panel;
				// tryLock gives this thread the hold that closePanel requires. Panels taken by
				// other threads are skipped.
				if ((panel=pnl).tryLock()) {
					this.closePanel(panel);
				}
			}
		} finally {
			panelLock.writeLock().unlock();		
		}
		// Session cleanup runs after the panel write lock is released.
		this.cleanupSessions();
	}
	void closeAllRtvPanels() {
		this.panelLock.writeLock().lock();
		try {
			// The values are copied first because closePanel removes entries from the map while
			// the loop runs.
			GmsDisplayServerRtvPanel[] allPanels=this.panelsById.values().toArray(new GmsDisplayServerRtvPanel[this.panelsById.size()]);
			for (GmsDisplayServerRtvPanel pnl: allPanels) {
				GmsDisplayServerRtvPanel panel;
				if ((panel=pnl).tryLock()) {
					this.closePanel(panel);
				}
			}
		} finally {
			this.panelLock.writeLock().unlock();
		}
	}
	List<GmsDisplayServerRtvPanel> getPanelListClone() {
		boolean lockAcquired=false;
		try {
			// Makes up to two one-second attempts at the read lock. The method returns null on
			// timeout or interrupt, so callers must allow for null.
			for (int i=0;i<2 && !lockAcquired;i++) {
				lockAcquired=this.panelLock.readLock().tryLock(1, TimeUnit.SECONDS);
			}
		} catch (InterruptedException ex) { lockAcquired=false; }
		if (!lockAcquired) {
			return null;
		}
		try {
			return new ArrayList<GmsDisplayServerRtvPanel>(this.panelsById.values());
		} finally {
			this.panelLock.readLock().unlock();
		}
	}
	boolean getKeepAspectFlag() { 
		// Mode 2 keeps the aspect ratio unless -relaxaspect was given, mode 3 never does, and any
		// other mode keeps it. The constructor sets mode 1.
		switch (getResizeMode()) {
			case 2: 
				return !relaxAspect;
			case 3:
				return false;
			default:
		}
		return true; 
	}
	
	/**
	 * Preloaded panels never resize. Otherwise the panel's own resize policy overrides the
	 * application mode, and only policies 2 and 3 allow resizing.
	 */
	boolean resizable(GmsDisplayServerRtvPanel pnl) {
		int resizeMode=getResizeMode();
		if (pnl!=null) {
			if (pnl.fixedResize) {
				return false;
			}
			resizeMode=pnl.genPanel.getResizePolicy();
		}
		switch (resizeMode) {
			case 2:
			case 3: {
				return true;
			}
		}
		return false;
	}
	void setStyleSheetForSession(String sessionId,String styleSheetText) {
		GmsRtViewGlobalsManager m;
		if (!((m=getGlobalsMgr(sessionId,true)) instanceof SessionGlobMgr)) {
			return;
		}
		SessionGlobMgr sessionMgr;
		String[] ss=null;
		// Sheet names are comma-separated. Null text clears them, and text of only commas, such as
		// ",,", splits to zero entries and also clears. Managers that are not SessionGlobMgr store
		// nothing.
		if (styleSheetText!=null && (ss=styleSheetText.split(","))
				.length==0) {
			ss=null;
		}
		sessionMgr=(SessionGlobMgr)m;
		sessionMgr.styleSheets=ss;
	}
	String[] getStyleSheetForSession(String sessionId) {
		// A null session yields null. Otherwise the session's manager is created if missing.
		if (sessionId==null) { return null; }
		GmsRtViewGlobalsManager m;
		String[] ss;
		if ((m=getGlobalsMgr(sessionId,true)) instanceof SessionGlobMgr) {
			ss=((SessionGlobMgr)m).styleSheets;
		} else {
			ss=null;
		}
		return ss;
	}
	@Override
	protected String[] getAppStyleSheetsForPanel(GmsRtViewPanel panel) {
		if (!panel.getUseAppStyleSheet()) { return null; }
		// search for panel object with session info
		GmsDisplayServerRtvPanel dsPanel=null;
		// Walks up GmsRtViewPanel parents until it reaches a display server panel that carries the
		// session id. If none is found, no session sheets are added.
		while (dsPanel==null) {
			if (panel instanceof GmsDisplayServerRtvPanel) {
				dsPanel=(GmsDisplayServerRtvPanel)panel;
			} else if (panel.parent instanceof GmsRtViewPanel) {
				panel=(GmsRtViewPanel)panel.parent;
				continue;
			}
			break;
		}
		String sessionId=dsPanel!=null ? dsPanel.getSessionId() : null;
		String[] panelStylesheets=super.getStyleSheetName();
		String[] sessionStylesheets=getStyleSheetForSession(sessionId);
		if (sessionStylesheets==null) { return panelStylesheets; }
		if (panelStylesheets==null) { return sessionStylesheets; }
		// Application sheets come first, then session sheets, e.g. 2 plus 1 gives an array of
		// length 3.
		String[] ss=new String[panelStylesheets.length+sessionStylesheets.length];
		System.arraycopy(panelStylesheets, 0, ss, 0, panelStylesheets.length);
		System.arraycopy(sessionStylesheets, 0, ss, panelStylesheets.length, sessionStylesheets.length);
		return ss;
	}

	GmsRtViewGlobalsManager getGlobalsMgr(String sessionId,boolean create) {
		// A null or empty id maps to the application-wide globals manager.
		if (sessionId==null || sessionId.length()==0) { return this.globMgr; }
		this.sessionLock.readLock().lock();
		SessionGlobMgr mgr=sessionGlobMgrs.get(sessionId);
		this.sessionLock.readLock().unlock();
		// Every successful lookup refreshes the access time, which keeps the session safe from
		// cleanupSessions.
		if (mgr!=null) { mgr.updateClientAccessTime(); return mgr; }
		if (!create) { return null; }
		this.sessionLock.writeLock().lock(); 
		try {
			mgr=sessionGlobMgrs.get(sessionId);
			if (mgr!=null) { 
				mgr.updateClientAccessTime();
				return mgr; 
			}
			this.traceMsg("created globals mgr for session "+sessionId);
			mgr=new SessionGlobMgr(super.globMgr,sessionId);
			sessionGlobMgrs.put(sessionId,mgr);
		} finally {
			this.sessionLock.writeLock().unlock();
		}
		// Files load after the write lock is released, so loading does not block lookups for other
		// sessions.
		mgr.loadFiles();
		mgr.updateClientAccessTime();
		return mgr;
	}
	void cleanupSessions() {
		// allow globals manager to be open for 10 formal timeout periods
		// remove anything beyond that
		long now=System.currentTimeMillis();
		// Sessions live ten display timeouts, with a 300-second floor, e.g. displayTimeout 20
		// gives 300 s rather than 200.
		int seconds=GmsRtViewDisplayServerDs.displayTimeout *10;
		if (seconds < 300) { seconds=300; }
		long cutoff=now-(seconds*1000);
		ArrayList<SessionGlobMgr> expired=new ArrayList<SessionGlobMgr>();
		this.sessionLock.readLock().lock();
		try {
			for (Map.Entry<String,SessionGlobMgr> entry: this.sessionGlobMgrs.entrySet()) {
				String sessionId=entry.getKey();
				// skip any preloaded displays
				if (preloadIdPrefix.equals(sessionId)) { continue; }
				SessionGlobMgr sessionGlobMgr=entry.getValue();
				if (sessionGlobMgr.lastAccessTime < cutoff ) {
					expired.add(sessionGlobMgr);
				}
			}
		} finally {
			this.sessionLock.readLock().unlock();
		}
		if (expired.size()==0) { return;}
		// Candidates are rechecked under the write lock because getGlobalsMgr may have refreshed
		// their access time after the read pass.
		this.sessionLock.writeLock().lock();
		try {
			// search collection again, check if session made changes (keep alive)
			for (SessionGlobMgr m: expired) {
				SessionGlobMgr sessionGlobMgr;
				if ((sessionGlobMgr=m).lastAccessTime < cutoff) {
					this.sessionGlobMgrs.remove(sessionGlobMgr.sessionId);
					this.traceMsg("removed globals mgr for session "+sessionGlobMgr.sessionId);
					sessionGlobMgr.unload();
					this.historianBody.displayServerDs.cleanupSession(sessionGlobMgr.sessionId);
				}
			}
		} finally {
			this.sessionLock.writeLock().unlock();
		}
	}
	/** Return a clone of the sessions collection */
	List<SessionGlobMgr> getSessions() {
		this.sessionLock.readLock().lock();
		ArrayList<SessionGlobMgr> clone=new ArrayList<SessionGlobMgr>(this.sessionGlobMgrs.values());
		this.sessionLock.readLock().unlock();
		// Copy filtered after the lock is released: sessionless and preload entries are dropped.
		for (int i=clone.size()-1;i>=0;i--) {
			String sessionId=clone.get(i).sessionId;
			if (sessionId==null || sessionId.length()==0 
					|| preloadIdPrefix.equals(sessionId)) {
				clone.remove(i);
			}
		}
		return clone;
	}
	/**
	 * Per-session globals manager chained to the application manager. lastAccessTime drives
	 * cleanupSessions, and styleSheets are appended after the application sheets.
	 */
	class SessionGlobMgr extends GmsRtViewGlobalsManager {
		String[] styleSheets;
		long createdTime;
		long lastAccessTime;
		String sessionId;
		String sessionOwner;
		String sessionUser;
		String sessionRole;
		String sessionLabel;
		SessionGlobMgr(GmsRtViewGlobalsManager parentManager, String sessionId) {
			super(parentManager,sessionId);
			this.sessionId=sessionId;
			this.createdTime=System.currentTimeMillis();
		}
		private void updateClientAccessTime() {
			this.lastAccessTime=System.currentTimeMillis();
		}
	}
	@Override
	protected String getSessionIdForPanel(GmsPanelType obj) {
		if (obj==null) {
			return "";
		}
		if (obj instanceof GmsRtViewGlobalsManager.GlobalGmsPanel) {
			//if it is a global panel, that it belongs to a session
			GmsRtViewGlobalsManager.GlobalGmsPanel g = (GmsRtViewGlobalsManager.GlobalGmsPanel)obj;
			return g.getSessionId();
		}
		if (obj instanceof GmsJRtViewDisplayGenPanel) {
			return ((GmsJRtViewDisplayGenPanel)obj).getSessionID();
		} else if (obj instanceof GmsNullPanel) {
			Object val;
			if ((val=((GmsNullPanel) obj).getClientProperty("sessionId"))!=null) {
				return val.toString();
			}
		}
		Object parent;
		if ((parent=obj.getClientProperty("parentGmsPanel")) instanceof GmsPanelType) {
			return getSessionIdForPanel((GmsPanelType)parent);
		}
		Container cont=obj.getParent();
		while (cont!=null) {
			if (cont instanceof GmsPanelType) {
				return getSessionIdForPanel((GmsPanelType)cont);
			}
			cont=cont.getParent();
		}
		return "";
	}
	@Override
	protected void setPanelHasGlobalRefs(GmsPanelType panel) {
		// Only generated display panels record that they reference globals.
		if (panel instanceof GmsJRtViewDisplayGenPanel) {
			GmsJRtViewDisplayGenPanel genPnl=(GmsJRtViewDisplayGenPanel)panel;
			genPnl.hasGlobalRefs=true;
		}
	}
	void traceMsg(String msg) {
		// Tracing happens only in verbose mode.
		if (!this.historianBody.verbose) { return; }
		GmsRtViewDisplayServerDs.traceMsg(msg);
	}
}
