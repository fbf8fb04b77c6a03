package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTabularData;

import java.security.Permission;

/**
 * A stub application designed for testing RTView.
 * 
 * The start() method starts the application. The stop() method stops the application.
 * Methods addPanel and removePanel create and remove GmsRtViewPanel instances.
 * <p>
 * <b>TestClass Example</b>
 * <p>
 * The following code illustrates the use of this test class.
 * <pre><code>
 * 
 * public class RtViewTestClass { 
 * 
 * 	TestApp testApp = new TestApp();
 * 
 * 	protected void setUp() throws Exception {
 * 		testApp.enableExceptionOnExit();
 * 		testApp.start();
 * 	}
 * 
 * 	protected void tearDown() throws Exception {
 * 		testApp.stop();
 * 		testApp.disableExceptionOnExit();
 * 	}
 * 	
 * 	public void testFile() {
 * 		...
 * 	}
 * 
 * 	</code></pre>
 * </p> 
 */
public class TestApp implements GmsMessageListener {

	/** The appMgr for the test. */
	public GmsRtViewAppManager appMgr;
	/** An GmsRtViewPanel reference to a test panel. */
	public GmsRtViewPanel testPanel;
	
	private static SecurityManager savedSecurityManager;
	
	private boolean stopped;

	/**
	 * Create a test application instance.
	 */
	public TestApp() {
		appMgr = new GmsRtViewAppManager(this);
		appMgr.swingEnabled = false;
		GmsRtViewAppManager.setProductName("SL-GMS Enterprise RTView Display Viewer");
		GmsRtViewAppManager.setProductBuild(12586136L);
		GmsRtViewAppManager.setProductOnly(16474);
		appMgr.preInitialize("TestApp");
	}
	
	/**
	 * Start the application. 
	 */
	public void start() {
		start(null);
	}

	/**
	 * Start the application. The <strong>args</strong> passed in are the command line 
	 * arguments that modify the configuration of the RTView instance.
	 * @param args command line arguments for RTView configuration. 
	 */
	public void start(String[] args) {
		appMgr.initialize();
		if(args != null) {
			// set up some application characteristics
			appMgr.processPropertiesForApplication(args);
			int argsSize = args.length;
			for (int i = 0; i < argsSize; ++i) {
				String arg = args[i];
				appMgr.processMainArgument( arg);
			}
		}
		appMgr.initializeData(false);
		appMgr.startApplication();
		appMgr.setUI(new GmsJRtViewUI());  
		testPanel = addPanel("TestPanel");
	}
	
	/**
	 * Stop the application. 
	 */
	public void stop() {
		stopped = true;
		appMgr.stopApplication();
	}
	/**
	 * Add a panel with the name specified.
	 * @param panelName the name of the panel to add.
	 * @return the <code>GmsRtViewPanel</code> added.
	 */
	public GmsRtViewPanel addPanel(String panelName) {
		GmsRtViewPanel panel = new GmsRtViewPanel( appMgr, panelName);
		GmsNullPanel pr = new GmsNullPanel();
		panel.setPanels( pr, pr, null);
		panel.setModel(new GmsModel());
		return panel;
	}
	
	/**
	 * Remove a panel from the standard panel list.
	 * @param panel the panel to remove.
	 */
	public void removePanel( GmsRtViewPanel panel) {
		appMgr.closeRtViewPanel(panel);
		if(panel == testPanel)
			testPanel = null;
	}

	@Override
	public void invokeMessage(String origin, Object message) {
		/* unused */
	}

	/**
	 * Get a <code>GmsTabularData</code> object for the panel provided.
	 * If the panel is <code>null</code> the function result for the global context is used.
	 * @param funcName name of the function.
	 * @param panel the panel.
	 * @return the <code>GmsTabularData</code> object.
	 */
	public GmsTabularData getFunctionResultTable(String funcName, GmsRtViewPanel panel) {
		Object f = getFunctionResult( funcName, panel);
		if(!( f instanceof GmsTabularData)) return null;
		return (GmsTabularData)f;
	}

	/**
	 * Get the function result from the <code>DataObject</code> of the panel provided.
	 * If the panel is <code>null</code> the <code>DataObject</code> for the function for the global context is used.
	 * @param funcName name of the function.
	 * @param panel the panel.
	 * @return the data field of the <code>DataObject</code>.
	 */
	public Object getFunctionResult(String funcName, GmsRtViewPanel panel) {
		GmsPanelType pt = null;
		if(panel != null) {
			pt = panel.getGmsPanel();
			updatePendingFuncs(pt);
		}
		GmsRtViewDataObject rtvdo = appMgr.functionDs.getDataObjectByKey( pt, funcName );
		if(rtvdo == null) return null;
		return rtvdo.getDataField();
	}

	// exit() checks used during testing
	/** Enable the <code>SecurityManager</code> to throw an <code>Exception</code> when <code>System.exit</code> is called. */
	public void enableExceptionOnExit() {
		SecurityManager secMgrOld = System.getSecurityManager();
		if (!(secMgrOld instanceof ExitNotAllowedSecMgr)) {
			savedSecurityManager = secMgrOld;
			System.setSecurityManager(new ExitNotAllowedSecMgr());
		}
	}

	/** Disable the <code>SecurityManager</code> from throwing an <code>Exception</code> when <code>System.exit</code> is called. */
	public void disableExceptionOnExit() {
		if (System.getSecurityManager() instanceof ExitNotAllowedSecMgr) {
			System.setSecurityManager(savedSecurityManager);
		}
	}

	/**
	 * Update pending functions for panel provided.
	 * @param panel the GMS panel for which the listener nodes to be updated.
	 */
	public void updatePendingFuncs(GmsPanelType panel) {
		appMgr.functionDs.updatePendingFuncs(panel);
	}
	
	/* Security manager that throws an Exception when System.exit is called. Use during tests. */
	private class ExitNotAllowedSecMgr extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
            // allow anything.
        }
		@Override
        public void checkPermission(Permission perm, Object context) {
            // allow anything.
        }
		@Override
		public void checkExit(int status) {
            super.checkExit(status);
            if (stopped) return;
            throw new SecurityException("System.exit called during test!");
        }
	}
	
}
