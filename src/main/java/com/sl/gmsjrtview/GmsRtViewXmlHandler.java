/*
 * Builds an RTView display from XML and writes a display back out as XML. The initView variants
 * set the target panel (or palette panel and net graph), reset the error count and run
 * GmsXMLParser, which calls startElement and endElement on this handler for each element.
 * startElement dispatches by element name: rtview reads the file version, model sets background
 * and size, object and link create graph nodes and links, and localvar, include, vardef and
 * styleOverride add data to the panel or to the element being parsed. Shared fields such as
 * currentObject, currentUpgrade, version and functionNames carry state from an element to its
 * children and to later elements, so callbacks must arrive in document order. Older object classes
 * and variable names are mapped to current ones through a static table of UpgradeObject entries.
 * writeXMLFile walks the panel's nodes and links in a fixed order and emits each as an element,
 * optionally URL-encoding every line.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjnet.GmsNetLink;
import com.sl.gmsjnet.GmsNetNode;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjxml.GmsXMLParser;
import com.sl.gmsjxml.GmsXMLUtil;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This is the primary xml parser class for GmsJRtView. It also writes
 * the objects of a panel back out to XML.
 */
public class GmsRtViewXmlHandler implements DocumentHandler
{
	/**
	 * Used to open the file in initView(), to prefix every error message with its file name, and
	 * recorded as the panel's rtvFileName when a top-level rtview element starts.
	 */
	String initFileName; // name of XML file
	/**
	 * Created once per handler with this handler registered for callbacks, so every parse run
	 * through it reports elements back to startElement and endElement here.
	 */
	GmsXMLParser xmlParser;
	/**
	 * When rtvPanel is set it takes precedence over gpanel in initializeElement; gpanel and
	 * netgraph are only used for panels parsed without an RTView panel, such as palettes.
	 */
	public GmsRtViewPanel rtvPanel = null;
	public GmsNetGraph netgraph = null;
	public GmsPanelType gpanel = null;
	public String modelname;
	public String imagename;

	private int debugLevel = 0;

	/**
	 * The object, link or model variables most recently started; vardef and styleOverride children
	 * attach to it, and endElement clears it, so such children outside those elements are ignored.
	 */
	private GmsRtObject currentObject = null;
	/**
	 * Set by checkFunction when a new function has no descriptor; while set, processVarDef stores
	 * vardefs as text in __vardesc instead of binding them, and the end of the function object
	 * clears it.
	 */
	boolean hasMissingFunctionDesc = false;
	/**
	 * Upgrade entry for the object being parsed, or null; its renames also apply to that object's
	 * vardef names.
	 */
	private UpgradeObject currentUpgrade = null;

	/** used for non-data-aware (e.g., applet) access */
	public boolean attachData = true;

	// vector of (String) keys in which an error was generated
	private Vector<String> invalidDsKeys = new Vector<String>();

	/**
	 * Used as a set: keys are function resultNames, values are always null. Seeded with the
	 * panel's existing functions and set to null at the end of a top-level rtview element.
	 */
	private HashMap<String,String> functionNames;
	/**
	 * Variable names the current function object received from attributes or vardefs; at the end
	 * of the object, descriptor arguments missing from this list get empty values.
	 */
	private ArrayList<String> functionVarNames;
	/**
	 * Set when the rtview element has no version attribute; dd attributes are then rewritten by
	 * fixDDString. Nothing in this class sets it back to false.
	 */
	private boolean legacyDrillDown = false;

	/**
	 * Version of the file being parsed; version stays 0.0 when the attribute is absent,
	 * unparseable or below 1, which makes every "version < 3.0" upgrade step apply.
	 */
	String versionString = null;
	double version = 0.0;

	// ~~~ update currentVersion when writing with a new xml format
	private final String currentVersionString = "3.4";
	/**
	 * Compared with the file version to warn about newer files, and written by writeXMLFile when
	 * the panel holds no cache objects.
	 */
	private final double currentVersion = 3.4;

	/**
	 * Written instead of the current version when any node is a cache object; a file with this
	 * version does not trigger the newer-version warning.
	 */
	private String cacheVersionString = "3.41"; // Used for cache objects
	private double cacheVersion = 3.41;

	/**
	 * errorCount counts doERROR calls since the last initView; messages print until the count
	 * reaches maxErrorCount, which prints one final notice, after which errors are dropped.
	 */
	int errorCount = 0;
	int maxErrorCount = 40;
	int resetCount = 0;

	int unitSize = 40;

	// true while parsing for the main panel in edit mode
	private boolean editMode;

	/**
	 * Set while an include file is being processed.
	 */
	GmsRtInclude includeContext;

	/**
	 * Creates an empty handler; call initView to populate the model.
	 */
	public GmsRtViewXmlHandler()
	{
		// The parser must know this handler before any parse; the upgrade table is static and
		// built only by the first handler constructed.
		xmlParser = new GmsXMLParser();
		xmlParser.setDocumentHandler(this);
		setupUpgradeObjs(this);

		// the cache version never falls below the current version
		if (cacheVersion <= currentVersion)
		{
			cacheVersion = currentVersion;
			cacheVersionString = currentVersionString;
		}
	}

	/**
	 * Creates a xml handler for a given init file.
	 * @see #initView(InputStream)
	 */
	public GmsRtViewXmlHandler(String initFileName)
	{
		this();
		this.initFileName = initFileName;
	}

	/**
	 * Sets the name of the model file to be parsed.  The constructor
	 * GmsRtViewXmlHandler(String) sets this as well.
	 */
	public void setInitializationFileName(String filename) {
		this.initFileName = filename;
	}

	public void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
		// Level 1 traces elements from this class only; the parser's own debug output starts at
		// level 2.
		if (debugLevel > 1 && xmlParser != null) {
			xmlParser.setDebugFlag(true);
		}
	}

	/**
	 * Initializes (populates) a given GmsRtViewPanel object.
	 * Opens, reads and parses the init file.
	 * @param rtvPanel an existing GmsRtViewPanel object
	 */
	public void initView(GmsRtViewPanel rtvPanel) throws FileNotFoundException
	{
		initView(rtvPanel, true);
	}

    /**
	 * Initializes (populates) a given GmsRtViewPanel object.
     * Opens, reads and parses the init file.
     * @param rtvPanel an existing GmsRtViewPanel object
     * @param attachData Include DS information
     */
	public void initView(GmsRtViewPanel rtvPanel, boolean attachData)
		throws FileNotFoundException
	{
		initView(rtvPanel, attachData, null);
	}

	/**
	 * Initializes (populates) a given GmsRtViewPanel object.
	 * Parses the given XML, or the init file if no XML is given.
	 * @param rtvPanel existing GmsRtViewPanel object
	 * @param attachData If true, link DS info with panel
	 * @param xml XML to parse instead of the init file
	 */
	public void initView(GmsRtViewPanel rtvPanel, boolean attachData, String xml)
		throws FileNotFoundException {

		// These fields are read by the element callbacks, so they must be set before parsing
		// starts.
		this.rtvPanel = rtvPanel;
		this.attachData = attachData;

		GmsRtViewAppManager appMgr = rtvPanel.appMgr;
		// True only for the application's main panel in edit mode; addRtObj copies it into every
		// node and link created, and it is cleared once parsing ends.
		editMode = appMgr.isEditMode() && rtvPanel == appMgr.mainRtvPanel;

		// The string path repeats the setup initView() does before parsing a file: model name
		// reset, function names seeded from the panel, and error counts cleared.
		if (xml != null) {
			// An included file keeps the model name chosen by the file that includes it.
			if (rtvPanel != null && !including())
				rtvPanel.setModelName("com.sl.gmsjrtview.m_basemodel");

			functionNames = getFuncNamesFromPanel(rtvPanel);
			errorCount = 0;
			resetCount = 0;
			xmlParser.parse(new StringReader(xml));
		}
		else {
			initView();
		}

		editMode = false;
		// Runs after either the string or the file has been parsed.
		rtvPanel.applyFxReplaceMode();
	}

	/**
	 * Initializes (populates) a given GmsPanelType object and net graph
	 * from the init file.
	 */
	public void initView(GmsPanelType gpanel, GmsNetGraph netgraph) throws FileNotFoundException
	{
		this.gpanel = gpanel;
		this.netgraph = netgraph;
		initView();
	}

	/**
	 * Parses the XML stream and populates the RTView panel with the objects defined in that stream.
	 * @param xmlStream an open InputStream for a properly formatted XML file
	 */
	public void initView( InputStream xmlStream )
	{
		// Only the counters are reset here; functionNames and the model name are left as earlier
		// calls left them.
		errorCount = 0;
		resetCount = 0;
		xmlParser.parse(xmlStream);
	}

	/**
	 * Initializes (populates) a given GmsPanelType object.
	 * Parses the XML stream and populates the panel with the objects defined in that stream.
	 * @param xmlStream an open InputStream for a properly formatted XML file
	 */
	public void initView(InputStream xmlStream, GmsPanelType gpanel, GmsNetGraph netgraph)
	{
		this.gpanel = gpanel;
		this.netgraph = netgraph;
		this.initView(xmlStream);
	}

	/**
	 * Opens, reads and parses the init file. It can also be used to reset
	 * the same objects from another init file.
	 */
	public void initView() throws FileNotFoundException {

		BufferedReader reader;
		// The app manager opens the file when a panel exists; otherwise the static GMS helper
		// does. A null reader means the file was not found.
		if( rtvPanel != null)
			reader = rtvPanel.appMgr.openBufferedReader(initFileName);
		else
			reader = GMS.openBufferedReader(initFileName);
		if (reader == null) {
			throw new FileNotFoundException(initFileName + " not found.");
		}

		if (rtvPanel != null && !including())
			rtvPanel.setModelName("com.sl.gmsjrtview.m_basemodel");

		functionNames = getFuncNamesFromPanel(rtvPanel);
		errorCount = 0;
		resetCount = 0;
		xmlParser.setFilename(initFileName);
		xmlParser.parse(reader);
	}

	/**
	 * Returns an empty map when there is no panel, graph or node array. Example: nodes holding
	 * functions with resultNames fA and fB give {fA=null, fB=null}, so a parsed function named fA
	 * is later rejected by checkFunction.
	 */
	private HashMap<String,String> getFuncNamesFromPanel(GmsRtViewPanel rtvPanel)
	{
		HashMap<String,String> map = new HashMap<String,String>();
		if (rtvPanel == null) return map;

		GmsNetGraph graph = rtvPanel.getNetGraph();
		if (graph == null) return map;

		GmsAppObjectArray nodes = graph.getNetNodes();
		if (nodes == null) return map;

		for (GmsAppObject appObj : nodes) {
			// Every node is cast to GmsRtObject, so the graph must hold only such nodes.
			GmsRtObject obj = (GmsRtObject) appObj;
			if (obj.isFunction()) {
				String resultName = obj.getGmsStringVar("resultName");
				map.put(resultName, null);
			}
		}

		return map;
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

	/**
	 * Any exception from handling one element is reported and printed here, so parsing goes on
	 * with the next element.
	 */
	@Override
	public void startElement(String elementName, AttributeList attrs)
		throws SAXException
	{
		if (debugLevel > 0) {
			System.out.println("... startElement(" + elementName +
					   ", " + attrs.getLength() + ")");
			dumpAttributes(elementName, attrs);
		}

		try {
			initializeElement(elementName, attrs);
		} catch (Exception ex) {
			doERROR("got exception (2): " + ex);
			ex.printStackTrace();
		}
	}

	private void initializeElement(String elementName, AttributeList attrs)
			throws SAXException {
		// An RTView panel wins over a bare GmsPanelType when both are set.
		if (this.rtvPanel != null) {
			initializeElement(elementName, attrs, this.rtvPanel);
		}
		else if ( this.gpanel != null) {
			initializeElement(elementName, attrs, this.gpanel);
        }
	}

	/**
	 * Exceptions from object, link, styleOverride and vardef are caught here and reported with the
	 * element's first two attributes; exceptions from the other branches reach startElement.
	 */
	private void initializeElement(String elementName, AttributeList attrs, GmsRtViewPanel rtvPanel) {

		Exception errorEx = null;

		if (elementName.equals("rtview"))
			processRtViewElement( attrs, rtvPanel );
		else if (elementName.equals("image")) {
			if (including())
				return;
			// The first attribute's value is used as the image name whatever that attribute is
			// called.
			String arg = attrs.getValue(0);
			setBgModelImage(rtvPanel, arg);
		}
		else if (elementName.equals("modelname") || elementName.equals("model"))
			processModelAttributes(attrs, rtvPanel);
		else if (elementName.equals("include"))
			processIncludeElement(attrs, rtvPanel );
		else if (elementName.equals("localvar") )
			processLocalVarElement(attrs, rtvPanel.getGmsPanel() );
		else if (elementName.equals("object")) {
			try {
				processObjectElement(attrs, rtvPanel.getGmsPanel(), rtvPanel.getNetGraph() );
			}
			catch (Exception ex) {
				errorEx = ex;
			}
		}
		else if (elementName.equals("link")) {
			try {
				processLinkElement(attrs, rtvPanel.getGmsPanel(), rtvPanel.getNetGraph() );
			} catch (Exception ex) {
				errorEx = ex;
			}
		}
		else if(elementName.equals("styleOverride")) {
			try {
				this.processStyleOverride(attrs, rtvPanel);
			} catch (Exception ex) {
				errorEx = ex;
			}
		}
		else if(elementName.equals("vardef")) {
			try {
				this.processVarDef(attrs, rtvPanel);
			} catch (Exception ex) {
				errorEx = ex;
			}
		}
		else {
			doERROR("unknown XML element: " + elementName);
		}

		if (null != errorEx) {
			doERROR("parsing " + elementName + ": " + errorEx);
			dumpNameAnd2Attrs(elementName, attrs );
			errorEx.printStackTrace();
		}
	}

	/**
	 * Starts a display: for a top-level file, clears the existing graph, data file names and
	 * include list before reading the version.
	 */
	private void processRtViewElement(AttributeList attrs, GmsRtViewPanel rtvPanel) {
		// remove any existing objects unless an include file is being processed
		if (!including()) {
			rtvPanel.getNetGraph().removeAllNodesAndLinks();
			rtvPanel.setDataFileNames(null, null);
			rtvPanel.clearIncludedFiles();
			rtvPanel.rtvFileName = initFileName;
		}

		versionString = attrs.getValue("version");
		version = 0.0;
		if( versionString != null && !versionString.equals("")) {
			try {
				// Example: "3.4" gives 3.4; "abc" reports a format error, leaves 0.0 and then also
				// reports the below-1.0 error.
				version = new Double(versionString).doubleValue();
			}
			catch( Exception e ) {
				doERROR("version must be of form N.N");
			}
			if(version<1)
			{
				doERROR("version must be >= 1.0");
				version = 0.0;
			}

			// Example: 3.41 equals the cache version and passes silently; 3.5 exceeds both
			// versions and is reported, but parsing still continues.
			if (version > currentVersion && version > cacheVersion)
			{
				doERROR("this file was created with a newer version of RTView and may not be compatible with your version. XML version: "+version+" > "+currentVersion);
			}
		}

		// files without a version use the legacy drill down format
		if( versionString == null )
			legacyDrillDown = true;
		// The backslash-quote setting below applies to the rest of this parse.
		if (debugLevel > 0)
			System.out.println("SL xml version = " + versionString);

		// files without a version allow backslash-escaped quotes
		xmlParser.setBackslashQuoteFlag(versionString == null);
	}

	/**
	 * Palette files record their version without reporting errors; only object, link and vardef
	 * elements are built from them.
	 */
	private void initializeElement(String elementName, AttributeList attrs, GmsPanelType gpanel) {
		if (elementName.equals("palette")) {
			versionString = attrs.getValue("version");
			version = 0.0;
			if( versionString != null && !versionString.equals(""))
				try
				{
					version = new Double(versionString).doubleValue();
				}
				catch(Exception e) {}
		}
		else if (elementName.equals("object"))
		{
			processObjectElement(attrs, gpanel, this.netgraph );
		}
		else if (elementName.equals("link")) {
			processLinkElement(attrs, gpanel, this.netgraph );
		}
		else if(elementName.equals("vardef")) {
			// With no RTView panel, processVarDef stores the binding on the object but skips the
			// data source lookup.
			this.processVarDef(attrs, null);
		}
		else {
			doERROR("unknown XML element: " + elementName);
		}
	}

	/**
	 * Prints the element name and, only when there are at least two attributes, the first two of
	 * them.
	 */
	private void dumpNameAnd2Attrs( String elementName, AttributeList attrs ) {
		String attrName1 = null;
		String attrValue1 = null;
		String attrName2 = null;
		String attrValue2 = null;

		System.out.print( "  <" + elementName );
		if( attrs.getLength() > 1 ) {
			attrName1  = attrs.getName( 0 );
			attrValue1 = attrs.getValue( 0 );
			System.out.print( " " + attrName1 + "=\"" + attrValue1 + "\"" );

			attrName2  = attrs.getName( 1 );
			attrValue2 = attrs.getValue( 1 );
			System.out.print( " " + attrName2 + "=\"" + attrValue2 + "\"" );
		}
		System.out.println(">");
	}

	/**
	 * Sets up the background of a top-level display; included files skip it so the including
	 * file's background stays.
	 */
	private void processModelAttributes(AttributeList attrs, GmsRtViewPanel rtvPanel)
	{
		if (including())
			return;

		String name = null;
		String imagefile = null;

		int width = -1;
		int height = -1;

		// Later vardef and styleOverride children and any unrecognized attribute go to the panel's
		// model variables.
		currentObject = rtvPanel.modelVars;

		// collect these first in case imagefile comes after width etc.
		for (int i = 0; i < attrs.getLength(); i++) {
			String attrName = attrs.getName(i);
			if (attrName.equals("file")) {
				name = attrs.getValue(i);
				// Because of the break, only whichever of file and imagefile appears first is
				// taken; the other is ignored.
				break;
			}
			else if (attrName.equals("imagefile")) {
				imagefile = attrs.getValue(i);
				break;
			}
		}

		if( imagefile != null ) {
			setBgModelImage( rtvPanel, imagefile );
		}
		else {
			// A missing model file name falls back to the base model, and any name starting with
			// the base prefix is normalized to it.
			if (name == null) {
				doERROR("model filename not specified; using default background.");
				name = "com.sl.gmsjrtview.m_basemodel";
			} else if (name.startsWith("com.sl.gmsjrtview.m_base")) {
				name = "com.sl.gmsjrtview.m_basemodel";
			}

			rtvPanel.setModelName(name);
		}

		String rows = attrs.getValue("dockFillRows");
		String cols = attrs.getValue("dockFillColumns");
		// Both values are parsed with new Integer; if either is missing or not numeric the
		// exception is swallowed and neither is set.
		if( rows != null || cols != null )
		{
			int r = 0, c = 0;

			try
			{
				rtvPanel.setDockFillProps( new Integer( rows ), new Integer( cols ) );
			}
			catch( Exception e2 ) { }
		}

		// Second pass: width and height are collected for the size step, background attributes are
		// stored under their current variable names (for example doBevel becomes bg3dFlag,
		// bgEdgeColor becomes bgBorderColor).
		for (int i = 0; i < attrs.getLength(); i++) {

			String attrName = attrs.getName(i);
			String attrValue = attrs.getValue(i);

			if( attrName.equals("width")) {
				try {
					width = new Integer(attrValue).intValue();
				}
				catch (Exception ex) {
					doERROR("width must be an integer");
				}
			}
			else if( attrName.equals("height")) {
				try {
					height = new Integer(attrValue).intValue();
				}
				catch (Exception ex) {
					doERROR("height must be an integer");
				}
			}
			else if( attrName.equals("bgColor")) {
				try {
					int color = new Integer(attrValue).intValue();
					currentObject.setGmsVar("bgColor", color);
				}
				catch (Exception ex) {
					doERROR("bgColor must be an integer");
				}
			}
			else if( attrName.equals("doBevel") || attrName.equals("bg3dFlag")) {
				try {
					int doBevel = new Integer(attrValue).intValue();
					currentObject.setGmsVar("bg3dFlag", doBevel);
				}
				catch (Exception ex) {
					doERROR("bg3dFlag must be an integer");
				}
			}
			else if( attrName.equals("doGradient") || attrName.equals("bgGradientFlag") ||
					 attrName.equals("bgGradientMode")) {
				try {
					int doGradient = new Integer(attrValue).intValue();
					currentObject.setGmsVar("bgGradientMode", doGradient);
				}
				catch (Exception ex) {
					doERROR("bgGradientMode must be an integer");
				}
			}
			else if (attrName.equals("bgEdgeColor")) {
				try {
					int color = new Integer(attrValue).intValue();
					currentObject.setGmsVar("bgBorderColor", color);
				}
				catch (Exception ex) {
					doERROR("bgBorderColor must be an integer");
				}
			}
			else if (attrName.equals("dockFillRows") || attrName.equals("dockFillColumns")) {
				;	// we checked this earlier
			}
			else if (attrName.equals("resizeMode")) {
				// Not guarded: a non-integer value throws out of this method, startElement reports
				// it, and the remaining attributes are not applied.
				rtvPanel.setResizeMode(new Integer(attrValue).intValue());
			}
			else if (attrName.equals("styleSheetName")) {
				rtvPanel.setStyleSheetNamesFromString(attrValue);
			}
			else if (attrName.equals("useAppStyleSheet")) {
				rtvPanel.setUseAppStyleSheet((attrValue != null) &&
						attrValue.equalsIgnoreCase("true"));
			}
			else {
				// Any other attribute is stored as a string variable on the model.
				currentObject.setGmsVarFromString(attrName, attrValue);
			}
		}

		// If imagefile then skip model size processing
		if( imagefile != null ) {
			return;
		}

		// non-resizable models keep their own size
		if( !(rtvPanel.gmsPanel.getModel() instanceof GmsRtViewResizable ) ) {
			Dimension ps = rtvPanel.gmsPanel.getModel().getModelSize();
			rtvPanel.setModelSize(ps.width, ps.height);
			return;
		}

		// sizes are written one pixel smaller (see writeModel)
		if( version >= 3.0 ) {

			// some old files use 0, 0 to specify automatic sizing
			if( width > 0 )
			{
				// Example: writeModel saves an 800 by 600 model as 799 and 599; this turns them
				// back into 800 and 600. Zero or negative values are left for the checks below.
				width++;
			}
			if( height > 0 )
			{
				height++;
			}
		}

		// Only positive sizes are applied; with one given, the other keeps the current model size,
		// and with none the size is unchanged.
		if (width > 0 && height > 0) {
			rtvPanel.setModelSize(width, height);
		}
		else if (width > 0) {
			rtvPanel.setModelSize(width, rtvPanel.gmsPanel.getModelSize().height);
		}
		else if (height > 0) {
			rtvPanel.setModelSize(rtvPanel.gmsPanel.getModelSize().width, height);
		}
	}

	private void setBgModelImage(GmsRtViewPanel rtvPanel, String imageName)
	{
		rtvPanel.setImageName(imageName);
	}

	private void processIncludeElement(AttributeList attrs, GmsRtViewPanel rtvPanel) {

		String name = attrs.getValue("filename");
		// The panel loads the named file, passing the current include context so nested includes
		// know their parent.
		rtvPanel.includeFile(name, this.includeContext);
	}

	/**
	 * Returns true if an include file is being processed. This method
	 * relies on the instance variable this.includeContext.
	 */
	private boolean including()
	{
		return (this.includeContext != null);
	}

	/**
	 * Returns null if this file is not being included; otherwise
	 * returns the "top level" or model file, i.e, the file that
	 * includes any others. This method relies on the instance
	 * variable this.includeContext.
	 */
	private String getTopIncludeFilename()
	{
		// Example: a node read from an included file records the top file, while nodes from the
		// top file itself record null.
		if (including())
			return this.includeContext.getTopIncludeFilename();

		return null;
	}

	/**
	 * Builds one graph node from an object element: the class is found and renamed for legacy or
	 * upgraded classes, the node is created and added, upgrade defaults are applied, then every
	 * attribute, then version-dependent fixes that need the final attribute values.
	 */
	private void processObjectElement(AttributeList attrs, GmsPanelType gpanel, GmsNetGraph netgraph)
	{
		GmsAppObject obj;
		String objectName=null;

		currentObject = null;
		currentUpgrade = null;

		// read the class attribute first
		for (int i = attrs.getLength(); i > 0; i--) {
			// Scanning from the end means the last class attribute wins if the element repeats it.
			String attrName = attrs.getName(i - 1);
			String attrValue = attrs.getValue(i - 1);
			if( attrName.equals("class")) {
				objectName = attrValue;
				break;
			}
		}

		if (objectName == null) {
			doERROR("required attribute \"class\" not specified for node.");
			return;
		}

		int fixStackedBars = 0;
		int fixBarMargins = 0;
		boolean fixFunctionData = false;
		int isC1Object = 0;
		int fixLegendBgColor = 0;
		int squeezeXY = 0;
		int fixTextHeight = 0;
		int fixStringValues = 0;
		boolean fixCacheData = false;

		// The upgrade entry is looked up by the class name as written in the file; obj_label11 and
		// obj_label11s written at version 3.4 or later are not upgraded.
		currentUpgrade = (UpgradeObject)upgradeObjects.get(objectName);
		if( (objectName.equals("obj_label11") || objectName.equals("obj_label11s")) && versionString != null && version >= 3.4 )
			currentUpgrade = null;

		// Legacy classes are renamed here and fix flags are set; the flags are acted on only after
		// all attributes have been applied.
		if (objectName.equals("obj_icongrid")) {
			objectName = "obj_objectgrid";
			fixTextHeight = 1;
		}
		else if (objectName.equals("obj_rtvpanel")) {
			objectName = "obj_composite";
		}
		else if (objectName.equals("obj_groupedbars")) {
			objectName = "obj_bargraph";
			fixBarMargins = 1;
			fixTextHeight = 1;
			fixStringValues = 1;
		}
		else if (objectName.equals("obj_stackgraph")) {
			objectName = "obj_bargraph";
			fixStackedBars = 1;
			fixTextHeight = 1;
			fixStringValues = 1;
		}
		else if (objectName.endsWith("obj_function")) {
			fixFunctionData = true;
			if (this.functionVarNames == null) {
				this.functionVarNames = new ArrayList<String>();
			}
			else {
				this.functionVarNames.clear();
			}
		}
		else if (objectName.startsWith("com.sl.gmsjcacheds.")) {
			fixCacheData = true;
		}
		else if (objectName.startsWith("obj_c1")) {
			isC1Object = 1;
		}
		else if (objectName.equals("obj_trendgraph02") || objectName.equals("obj_pie") ||
				objectName.equals("obj_bargraph")) {
			// fix legend
			fixLegendBgColor = 1;
			fixTextHeight = 1;
			fixStringValues = 1;
		}
		else if (objectName.equals("obj_objectgrid")) {
			fixTextHeight = 1;
		}
		else if (objectName.equals("obj_trendgraph01") || objectName.equals("obj_trendctrl") ||
				objectName.equals("obj_table02") || objectName.equals("obj_table03")) {
			fixTextHeight = 1;
			fixStringValues = 1;
		}
		else if (objectName.equals("obj_percentchart")) {
			fixStringValues = 1;
		}
		else if ( objectName.startsWith("obj_flex")) {
			// The 8-character obj_flex prefix becomes obj_fx, for example obj_flexbar becomes
			// obj_fxbar.
			objectName = "obj_fx" + objectName.substring(8);
		}

		// use the upgraded class name
		if (currentUpgrade != null)
			objectName = currentUpgrade.upgradedClass;

		try {
			// Unqualified function classes are looked up in the gmsjrtview package; every other
			// class uses the default package chosen by newAppObjByName.
			obj = newAppObjByName( objectName, (fixFunctionData &&
												!objectName.startsWith("com.sl.gmsjrtview.")) ?
						"com.sl.gmsjrtview." : null);
		} catch (java.lang.ClassNotFoundException ex) {
			doERROR("cannot find class: " + objectName);
			return;
		} catch (Exception ex) {

			// The exception is matched by class name, so no security class needs to be referenced
			// here.
			if (ex.getClass().getName().equals("java.security.AccessControlException")) {
				System.out.println("ERROR: Unable to load " + objectName + ". Pack it into one of your applet jars and restart the browser.");
			}
			else {
				doERROR("cannot find class: " + objectName);
			}
			return;
		}

		if( obj == null )
			return;

		// The node joins the graph before attributes are applied, so name, position and other
		// settings land on a node already in the graph.
		currentObject = addRtObj(netgraph, obj, false);

		// Bar graph conversions are set before attributes so values written in the file still
		// override them.
		if (fixBarMargins != 0) {
			obj.setGmsVar("rowSeriesFlag", 0);
			obj.setGmsVar("draw3dFlag", 0);
		}
		else if (fixStackedBars != 0) {
			obj.setGmsVar("rowSeriesFlag", 0);
			obj.setGmsVar("drawStackedFlag", 1);
		}

		int setRedrawFlag = 0;
		if( rtvPanel != null && !rtvPanel.appMgr.redrawAlwaysFlag )
			setRedrawFlag = 1;

		// Optimized redraw is on unless there is no RTView panel or the app manager asks to redraw
		// always.
		obj.setGmsVar("__optimizeRedraw", setRedrawFlag);

		// Example: fieldWidth="6" and labelWidth="4" give objWidth 10.0; if either is missing or
		// not numeric, objWidth keeps its default.
		if (currentUpgrade != null && currentUpgrade.combinesWidths) {

			String barWidthAttr = attrs.getValue("fieldWidth");
			String labelWidthAttr = attrs.getValue("labelWidth");

			if (barWidthAttr != null && labelWidthAttr != null) {

				double barWidth = 0.0, labelWidth = 0.0;
				try {
					barWidth = new Double(barWidthAttr).doubleValue();
					labelWidth = new Double(labelWidthAttr).doubleValue();
					obj.setGmsVar("objWidth", barWidth + labelWidth);
				} catch (Exception ex) {}
			}
		}

		if (currentUpgrade != null) {
			// Defaults are applied before the file's attributes so those override them; the
			// Hashtable gives no fixed order among defaults.
			Enumeration newVarNames = currentUpgrade.defaultValues.keys();
			String newVarName = null;
			while (newVarNames.hasMoreElements()) {
				newVarName = (String) newVarNames.nextElement();
				obj.setGmsVarFromString(newVarName, currentUpgrade.defaultValues.get(newVarName));
			}
		}

		for (int i = 0; i < attrs.getLength(); i++) {

			String attrName = attrs.getName(i);
			String attrValue = attrs.getValue(i);
			String varName;

			// user settings override the upgrade defaults set above

			if (currentUpgrade != null) {
				// Alignment is converted before the rename, so for obj_text03 fieldAlignX="1" is
				// stored as labelTextPosX="2".
				if (currentUpgrade.convertsAlignment && attrName.equals("fieldAlignX")) {
					attrValue = currentUpgrade.convertAlignment(attrValue);
				}
				if (currentUpgrade.varRenames.get(attrName) != null) {
					attrName = (String) currentUpgrade.varRenames.get(attrName);
				}
			}

			if (attrName.equals("name")) {
				setRtObjName(currentObject, attrValue);
			}
			else if (attrName.equals("class")) {
				// already processed above
				;
			}
			else if (attrName.equals("x")) {
				Double x;
				try {
					x = new Double(attrValue);
				} catch (Exception ex) {
					x = new Double(0.0);
				}
				// File coordinates are multiplied by the panel's scale factor and rounded, for
				// example x="10.5" with factor 2.0 gives 21; a non-numeric value gives 0.
				double psf = gpanel.getPsf();
				double scaled = x.doubleValue() * psf;
				currentObject.setX((int) Math.round(scaled));
			}
			else if (attrName.equals("y")) {
				Double y;
				try {
					y = new Double(attrValue);
				} catch (Exception ex) {
					y = new Double(0.0);
				}
				double psf = gpanel.getPsf();
				double scaled = y.doubleValue() * psf;
				currentObject.setY((int) Math.round(scaled));
			}
			else if (attrName.equals("transparencyPercent")) {
				Double transparencyPercent; // transparency between 0 and 100
				try {
					transparencyPercent = new Double(attrValue);
				} catch (Exception ex) {
					transparencyPercent = new Double(0.0);
				}
				// Example: "33.6" is stored as 34; a non-numeric value gives 0.
				int delta = (int) Math.round(transparencyPercent.doubleValue());
				currentObject.setTransparencyPercent(delta);
			}
			else if (attrName.equals("dd")) {
				// legacy files may use spaces to separate the parts
				// of a drill target string
				if (this.legacyDrillDown) {
					String ddtarget = fixDDString(attrValue);
					currentObject.setDrillDownTarget(ddtarget);
				} else {
					currentObject.setDrillDownTarget(attrValue);
				}
			}
			else if (attrName.equals("command")) {
				// obj_c1 objects ignore this attribute
				if (isC1Object == 0)
					currentObject.setCommandString(attrValue);
			}
			else if (attrName.equals("confirm")) {
				// Matches "true" exactly, case included, unlike isAnchorObject below, which
				// ignores case.
				currentObject.setCommandConfirm(attrValue.equals("true"));
			}
			else if (attrName.equals("confirmText")) {
				currentObject.setConfirmText(attrValue);
			}
			else if (attrName.equals("cmdClose")) {
				currentObject.setCloseWinOnCmdSuccess(attrValue.equals("true"));
			}
			else if (attrName.equals("styleClass")) {
				currentObject.setStyleClassName(attrValue);
			}
			else if (attrName.equals("dock")) {
				// A non-integer dock value becomes 0.
				int dockValue = 0;
				try {
					dockValue = Integer.valueOf(attrValue).intValue();
				} catch (Exception ex) {
				}
				currentObject.setDock(dockValue);
			}
			else if (attrName.equals("anchor")) {
				currentObject.setAnchor(attrValue);
			}
			else if (attrName.equals("isAnchorObject")) {
				currentObject.setIsAnchorObject(attrValue.equalsIgnoreCase("true"));
			}
			else if (attrName.equals("historyTableName")) {
				// obj_c1 objects ignore this attribute
				if (isC1Object == 0)
					currentObject.setHistoryTableName(attrValue);
			}
			else if (attrName.equals("historyTableRowNameFlag")) {
				if (isC1Object == 0)
					currentObject.setHistoryTableRowNameFlag(attrValue.equals("true"));
			}
			else if (attrName.equals("scale")) {
				Double scale1;
				try {
					scale1 = new Double(attrValue);
				} catch (Exception ex) {
					scale1 = new Double(1.0);
					doERROR("value for scale is not numeric.");
				}
				// A non-numeric scale falls back to 1.0 after the error is reported.
				currentObject.setScale(scale1.doubleValue());
			}
			else if (attrName.equals("scalex")) {
				Double scalex;
				try {
					scalex = new Double(attrValue);
				} catch (Exception ex) {
					scalex = new Double(1.0);
					doERROR("value for scalex is not numeric.");
				}
				currentObject.setScaleX(scalex);
			}
			else if (attrName.equals("scaley")) {
				Double scaley;
				try {
					scaley = new Double(attrValue);
				} catch (Exception ex) {
					scaley = new Double(1.0);
					doERROR("value for scaley is not numeric.");
				}
				currentObject.setScaleY(scaley);
			}
			else {
				// remember whether the file sets the legend background color
				if( fixLegendBgColor != 0 && attrName.equals("legendBgColor"))
				{
					// squeezeXY is used here only as a flag that the file gave a legend background
					// color.
					squeezeXY = 1;
				}

				// Every other attribute becomes an icon variable after renaming; function objects
				// also record the name so setMissingFuncArgs knows it was given.
				varName = updateVarName(obj, attrName, fixFunctionData, fixCacheData);

				obj.setGmsVarFromString(varName, attrValue);

				if (fixFunctionData) {
					this.functionVarNames.add(varName);
				}
			}
		}

		// Example: minSpaceBetweenBars of 5 moves to minSpaceBetweenGroups, and the bar spacing
		// becomes 0.
		if( fixBarMargins != 0 ) {
			obj.setGmsVar("minSpaceBetweenGroups", obj.getGmsIntVar("minSpaceBetweenBars"));
			obj.setGmsVar("minSpaceBetweenBars", 0);
		}

		// A duplicate function stops here, so none of the fixes below are applied to it.
		if (fixFunctionData && !checkFunction(obj)) {
			return;
		}

		// legend background defaults to the object background color
		if (fixLegendBgColor != 0 && squeezeXY == 0) {
			// Without a legendBgColor attribute, the legend takes the object's background color.
			obj.setGmsVar("legendBgColor", obj.getGmsIntVar("bgColor"));
		}

		if (fixTextHeight != 0 && version < 3.0) {
			// Scales pre-3.0 label heights by 0.8, rounded to two decimals, for example 1.25
			// becomes 1.0 and 1.3 becomes 1.04.
			obj.setGmsVar("labelTextHeight",
					(int) Math.round(obj.getGmsDoubleVar("labelTextHeight") * 0.8 * 100.0) / 100.0);
		}

		// Pre-3.0 objects of these kinds with bgVisFlag below 1 get an empty label.
		if (fixStringValues != 0 && version < 3.0 && obj.getGmsIntVar("bgVisFlag") < 1) {
			obj.setGmsVar("label", "");
		}

		// obj_c1 objects and obj_table02 get the local data source as an array variable when one
		// exists.
		if (rtvPanel != null && rtvPanel.appMgr.getDsManager() != null &&
				(isC1Object != 0 || objectName.equals("obj_table02"))) {
			GmsRtViewLocalDs localDs = (GmsRtViewLocalDs) rtvPanel.appMgr.getDsManager().getDsByKey("local");
			if (localDs != null) {
				obj.setGmsArrayVar("__localDs", localDs);
			}
		}

		// apply the scale of upgraded objects to their sizes and move them
		if (currentUpgrade != null) {
			// The node scale is folded into the upgraded sizes and then reset, for example scale 2
			// with objWidth 10 gives objWidth 20 and scale 1.0.
			double scale = currentObject.getScale();
			if (scale != 1.0) {
				obj.setGmsVar("objWidth", obj.getGmsDoubleVar("objWidth") * scale);
				obj.setGmsVar("objHeight", obj.getGmsDoubleVar("objHeight") * scale);
				obj.setGmsVar("labelTextHeight", obj.getGmsDoubleVar("labelTextHeight") * scale);
				obj.setGmsVar("valueTextHeight", obj.getGmsDoubleVar("valueTextHeight") * scale);
				obj.setGmsVar("labelWidth", obj.getGmsDoubleVar("labelWidth") * scale);
				currentObject.setScale(1.0);
			}
			// The offset depends on the upgrade's mode and the final sizes, so it is computed
			// after scaling.
			int xOffset = currentUpgrade.getXOffset(currentUpgrade.xOffsetMode, obj);
			if (xOffset != 0) {
				currentObject.setX(currentObject.getX() + xOffset);
			}
		}

		if (objectName.equals("obj_objectgrid"))
		{
			String propString = obj.getGmsStringVar("iconProperties");
			if (propString != null && propString.length() > 0)
			{
				// Each comma-separated entry is upgraded on its own and the list is rejoined with
				// commas, keeping its order.
				StringTokenizer st = new StringTokenizer(propString, ",", false);
				String prop = null;
				StringBuilder sb = new StringBuilder();
				while (st.hasMoreTokens())
				{
					prop = st.nextToken();
					sb.append(updateIconPropString(prop));
					if (st.hasMoreTokens())
						sb.append(",");
				}
				obj.setGmsVar("iconProperties", sb.toString());
			}
		}

		// cache objects with a history table name but no quoteColumnNamesFlag
		// attribute get the flag turned off
		if (objectName.startsWith("com.sl.gmsjcacheds.obj_cache_"))
		{
			// Uses the raw attributes, so only a historyTableName written in the file counts here.
			String historyTableName = attrs.getValue("historyTableName");
			if (historyTableName != null && historyTableName.length() > 0)
			{
				String quoteColumnNamesFlag = attrs.getValue("quoteColumnNamesFlag");
				if (quoteColumnNamesFlag == null)
				{
					obj.setGmsVar("quoteColumnNamesFlag", 0);
				}
			}
		}
		if (currentObject.isComposite()) {
			// Pre-3.4 composites lose one border pixel (never below 0) and, when labeled, move
			// down by 1.25 times the label height times 40 pixels; a height of 1.0 moves them 50
			// pixels.
			if (version < 3.4) {
				int bp = currentObject.getGmsIntVar("borderPixels");
				if (bp > 0) bp -= 1;
				currentObject.setGmsVar("borderPixels", bp);

				String label = currentObject.getGmsStringVar("label");
				if (label != null && label.length() > 0) {
					double h = currentObject.getGmsDoubleVar("labelTextHeight");
					double pixels = 1.25 * h * 40.0;
					int y = currentObject.getY();
					y += (int) Math.round(pixels);
					currentObject.setY(y);
				}

			}
		}
	}

	/**
	 * Returns true when the function's resultName is new and registers it; returns false for a
	 * duplicate. Requires rtvPanel and functionNames to be set.
	 */
	private boolean checkFunction(GmsAppObject obj)
	{
		String resultName = obj.getGmsStringVar("resultName");
		boolean isGlobalPanel = GmsRtViewDs.isGlobalPanel(rtvPanel.getGmsPanel());
		if (isGlobalPanel) {
			// In a global panel, substitutions in the result name are resolved and the resolved
			// name is stored on the object.
			String s = GmsRtNode.processSubsNQ(resultName, rtvPanel);
			if (!s.equals(resultName)) {
				obj.setGmsVar("resultName", s);
				resultName = s;
			}
		}

		if (!(this.functionNames.containsKey(resultName))) {
			this.functionNames.put(resultName, null);
			rtvPanel.appMgr.functionDs.addOwner(obj);
			// The missing-descriptor check is skipped for included files and global panels; a
			// missing descriptor puts the object on the data source's missing list and switches
			// vardefs to text storage.
			if (!including() && !isGlobalPanel) {
				GmsRtViewFunctionDescriptor fDesc = (GmsRtViewFunctionDescriptor)
					obj.getGmsArrayVar("functionDescriptor");
				if (null == fDesc) {
					String funcName = obj.getGmsStringVar("function");
					System.out.format("ERROR: definition '%s' for function '%s' not found. (Missing class file?)\n",
									  funcName, resultName);

					rtvPanel.appMgr.functionDs.addToMissingDescList(obj);
					hasMissingFunctionDesc = true;
				}
			}
			return true;
		}
		else {
			System.out.println("ERROR: There is already a function named " + resultName +
					   " in this display. The new function with this name will be removed.");

			// Uses the netgraph field, which is set only by the initView variants that take a
			// graph; otherwise the node stays in the graph.
			if (netgraph != null) {
				netgraph.removeNetNode((GmsNetNode) currentObject);
			}
			return false;
		}
	}

	/**
	 * Gives every descriptor argument not named in the file an empty value, so the function sees
	 * all its arguments; arguments of type 32768 get a null array value instead.
	 */
	private void setMissingFuncArgs(GmsAppObject obj, ArrayList<String> renamedVars)
	{
		GmsRtViewFunctionDescriptor fDesc = (GmsRtViewFunctionDescriptor)
			obj.getGmsArrayVar("functionDescriptor");

		if (null == fDesc)
			return;

		GmsRtViewFunctionArgument[] argDescs = fDesc.getArgs();
		if (null == argDescs) return;

		for (GmsRtViewFunctionArgument argDesc : argDescs)
		{
			String arg = argDesc.getArgVarName();
			if (!renamedVars.contains(arg)) {
				int varType = argDesc.getArgType();
				if (varType == 32768)
					obj.setGmsArrayVar(arg, null);
				else
					obj.setGmsVarFromString(arg, "");
			}
		}
	}

	/**
	 * Wraps the icon in a new link or node, adds it to the graph and marks the icon as loading;
	 * endElement clears that mark when the element ends.
	 */
	private GmsRtObject addRtObj(GmsNetGraph netgraph, GmsAppObject obj, boolean link)
	{
		GmsRtNode node;
		GmsRtLink netlink;
		GmsRtObject rtobj;

		if (link) {
			netlink = new GmsRtLink();
			netgraph.addNetLink(netlink);
			// Null for objects from the top file; otherwise the top included file's name.
			netlink.includeFilename = getTopIncludeFilename();
			rtobj = netlink;
		}
		else {
			node = new GmsRtNode();
			netgraph.addNetNode(node);
			node.includeFilename = getTopIncludeFilename();
			rtobj = node;
		}

		rtobj.setIcon(obj);
		rtobj.setConstantSizeFlag(false);
		rtobj.setEditMode(this.editMode);
		obj.setGmsVarFromString("__rtvloading", "true");

		return rtobj;
	}

	/**
	 * Node names of the link being parsed; reset for each link element.
	 */
	String sourceNodeName = "";
	String targetNodeName = "";

	/**
	 * Builds one graph link from a link element; it follows the object path but has no class
	 * renames, upgrades or version fixes.
	 */
	private void processLinkElement(AttributeList attrs, GmsPanelType gpanel, GmsNetGraph netgraph)
	{
		GmsAppObject obj;
		String objectName = null;

		currentObject = null;
		currentUpgrade = null;

		// read the class attribute first
		for (int i = attrs.getLength(); i > 0; i--) {
			String attrName = attrs.getName(i - 1);
			String attrValue = attrs.getValue(i - 1);
			if( attrName.equals("class")) {
				objectName = attrValue;
				break;
			}
		}

		if (objectName == null) {
			doERROR("required attribute \"class\" not specified for link.");
			return;
		}

		try {
			// Only a missing class is handled here; any other exception reaches the catch in
			// initializeElement.
			obj = newAppObjByName( objectName );
		} catch (java.lang.ClassNotFoundException ex) {
			doERROR("cannot find class: " + objectName);
			return;
		}

		if( obj == null )
			return;

		currentObject = addRtObj(netgraph, obj, true);
		if (null == currentObject)
			return;

		this.sourceNodeName = null;
		this.targetNodeName = null;

		for (int i = 0; i < attrs.getLength(); i++) {

			String attrName = attrs.getName(i);
			String attrValue = attrs.getValue(i);
			String varName;

			if (attrName.equals("name")) {
				setRtObjName(currentObject, attrValue);
			}
			else if (attrName.equals("class")) {
				// already processed above
				;
			}
			else if (attrName.equals("source")) {
				this.sourceNodeName = attrValue;
			}
			else if (attrName.equals("target")) {
				// The link is bound when target is read, using the source seen so far, so source
				// must come before target: source="a" target="b" links a to b, while the reverse
				// order binds a null source.
				this.targetNodeName = attrValue;
				((GmsNetLink) currentObject).setNodeNames(this.sourceNodeName,
										  this.targetNodeName,
										  netgraph);
			}
			else if (attrName.equals("transparencyPercent")) {
				Double transparencyPercent; // transparency between 0 and 100
				try {
					transparencyPercent = new Double(attrValue);
				} catch (Exception ex) {
					transparencyPercent = new Double(0.0);
				}
				int delta = (int) Math.round(transparencyPercent.doubleValue());
				currentObject.setTransparencyPercent(delta);
			}
			else if (attrName.equals("dd")) {
				if (this.legacyDrillDown) {
					currentObject.setDrillDownTarget(fixDDString(attrValue));
				} else {
					currentObject.setDrillDownTarget(attrValue);
				}
			}
			else if (attrName.equals("command")) {
				currentObject.setCommandString(attrValue);
			}
			else if (attrName.equals("confirm")) {
				currentObject.setCommandConfirm(attrValue.equals("true"));
			}
			else if (attrName.equals("confirmText")) {
				currentObject.setConfirmText(attrValue);
			}
			else if (attrName.equals("cmdClose") || attrName.equals("cmdCloseWin")) {
				currentObject.setCloseWinOnCmdSuccess(attrValue.equals("true"));
			}
			else if (attrName.equals("styleClass")) {
				currentObject.setStyleClassName(attrValue);
			}
			else if (attrName.equals("scale")) {
				Double scale1;
				try {
					scale1 = new Double(attrValue);
				} catch (Exception ex) {
					scale1 = new Double(1.0);
					doERROR("value for scale is not numeric.");
				}
				currentObject.setScale(scale1.doubleValue());
			}
			else if (attrName.equals("scalex")) {
				Double scalex;
				try {
					scalex = new Double(attrValue);
				} catch (Exception ex) {
					scalex = new Double(1.0);
					doERROR("value for scalex is not numeric.");
				}
				currentObject.setScaleX(scalex);
			}
			else if (attrName.equals("scaley")) {
				Double scaley;
				try {
					scaley = new Double(attrValue);
				} catch (Exception ex) {
					scaley = new Double(1.0);
					doERROR("value for scaley is not numeric.");
				}
				currentObject.setScaleY(scaley);
			}
			else {
				// Links get no function or cache renames, only the general ones.
				varName = updateVarName(obj, attrName, false, false);
				obj.setGmsVarFromString(varName, attrValue);
			}
		}
	}

	/**
	 * Adds or updates a local variable; it does nothing without a data source manager, with
	 * attachData off, or without a local data source.
	 */
	private void processLocalVarElement(AttributeList attrs, GmsPanelType gpanel)
	{
		if (this.rtvPanel.appMgr.getDsManager() == null)
			return;

		if (!this.attachData)
			return;

		GmsRtViewLocalDs localDs = this.rtvPanel.appMgr.localDs;
		if (localDs == null)
			return;

		String varName = null;
		String initValue = null;
		String inclValue = null;
		boolean isPublic = true;
		String dataType = null;
		String label = null;
		String description = null;

		// The backward loop has no break, so when an attribute repeats, the first occurrence
		// overwrites later ones and wins.
		for (int i = attrs.getLength(); i > 0; i--) {
			String attrName = attrs.getName(i - 1);
			String attrValue = attrs.getValue(i - 1);
			if (attrName.equals("name"))
				varName = attrValue;
			else if (attrName.equals("initValue"))
				initValue = attrValue;
			else if (attrName.equals("inclValue"))
				inclValue = attrValue;
			else if (attrName.equals("public"))
				isPublic = "true".equals(attrValue);
			else if (attrName.equals("dataType"))
				dataType = attrValue;
			else if (attrName.equals("label"))
				label = attrValue;
			else if (attrName.equals("description"))
				description = attrValue;
		}

		if (varName == null) {
			doERROR("required attribute \"class\" not specified for object.");
			return;
		}

		// an included value only updates an existing data object
		if (inclValue != null) {

			GmsRtViewLocalDataObject dataObj =
				(GmsRtViewLocalDataObject) localDs.getDataObjectByKey(this.rtvPanel.getGmsPanel(), varName);
			if (dataObj != null) {
				dataObj.setIncludedValue(inclValue);
				dataObj.updateDataField(inclValue);
			}
			return;
		}

		// global panels resolve substitutions in the variable name
		if (GmsRtViewDs.isGlobalPanel(rtvPanel.getGmsPanel()))
			varName = GmsRtNode.processSubsNQ(varName, this.rtvPanel);

		GmsRtViewLocalDataObject locDataObj;
		// Without dataType the three-argument constructor is used; with it, only "table" makes a
		// table variable.
		if (dataType == null) {
			locDataObj = new GmsRtViewLocalDataObject(varName, initValue, localDs);
		}
		else {
			locDataObj = new GmsRtViewLocalDataObject(varName, initValue, dataType.equals("table"), localDs);
		}

		locDataObj.setInitialValue(initValue);
		// Null for the top file, so writeLocalVars can tell variables from includes apart.
		locDataObj.includeFilename = getTopIncludeFilename();
		locDataObj.setPublic(isPublic);
		locDataObj.label = label;
		locDataObj.description = description;

		localDs.addObject(gpanel, locDataObj);
	}

	/**
	 * While an include is processed, the panel counter goes up once for each named object.
	 */
	private void setRtObjName(GmsRtObject rtObj, String objName)
	{
		if (including())
			((GmsRtViewPanel)this.rtvPanel).counter++;

		rtObj.setName(objName);
	}


	/*
	  Helper methods for creating new rtview objects by string classname.
	*/

	public static GmsAppObject newAppObjByName(String className) throws ClassNotFoundException
	{
		// Default lookup package is com.sl.gmsjmodels.
		return newAppObjByName(className, null);
	}

	private static GmsAppObject newAppObjByName(String className, String classPkg) throws ClassNotFoundException
	{
		if (classPkg == null)
			classPkg = "com.sl.gmsjmodels.";

		// names without a package are looked up in classPkg first
		if (className.indexOf('.') < 0) {
			try {
				// Example: "obj_pie" is tried as com.sl.gmsjmodels.obj_pie first, then as plain
				// obj_pie; a name with a dot is loaded as written.
				return GMS.newAppObjectByClassName(classPkg + className);
			}
			catch (ClassNotFoundException ex) {
				// fall through and try the plain class name
			} catch(java.lang.NoClassDefFoundError ex) {
				// fall through and try the plain class name
			}
		}
		return GMS.newAppObjectByClassName(className);
	}

	/* converts a legacy space-delimited drill down string: the target
	   is kept and each "var:value" pair is appended; values containing
	   spaces are quoted
	*/
	private String fixDDString(String ddcmd)
	{
		String r;
		String token;
		String currentPair = null;
		String currentValue = null;

		if (ddcmd == null || ddcmd.equals(""))
			return ddcmd;

		StringTokenizer tst = new StringTokenizer(ddcmd);
		if (!tst.hasMoreTokens()) // just spaces
			return ddcmd;

		r = GmsRtViewDs.nextString(tst);
		if (!tst.hasMoreTokens()) // single token; no spaces to change
			return r;

		// A target that starts with $ takes the next string with it.
		if (r.startsWith("$"))
			r += " " + GmsRtViewDs.nextString(tst);

		while (tst.hasMoreTokens()) {

			token = tst.nextToken();

			// skip the sub:
			if (token.startsWith("sub:"))
				token = token.substring(4);

			int colon = token.indexOf(":");

			// tokens without a colon continue the current value
			if (colon < 0) {
				// A colon-less token before any pair is dropped.
				if (currentValue != null)
					currentValue += " " + token;
			}
			else {
				if (currentPair != null && currentValue != null) {
					// A value is quoted when it contains a space after its first character.
					if (currentValue.indexOf(" ") > 0)
						currentValue = "'" + currentValue + "'";
					r += " " + currentPair + ":" + currentValue;
				}
				currentPair = token.substring(0, colon);
				currentValue = token.substring(colon + 1);
			}
		}

		// write last part left over from the loop
		if (currentPair != null && currentValue != null) {
			if (currentValue.indexOf(" ") > 0)
				currentValue = "'" + currentValue + "'";
			r += " " + currentPair + ":" + currentValue;
		}

		return r;
	}

	/**
	 * Each varname attribute adds one style override to the current object; outside an object or
	 * model the element is ignored.
	 */
	private void processStyleOverride(AttributeList attrs, GmsRtViewPanel rtvPanel) {
		if(this.currentObject == null)
			return;

		for(int i=0; i<attrs.getLength(); i++) {
			String attrName  = attrs.getName(i);
			String attrValue = attrs.getValue(i);
			if( attrName.equals("varname") ) {
				this.currentObject.addStyleOverride(attrValue);
			} else {
				this.doERROR("unknown <vardef> attribute: " + attrName);
			}
		}
	}


	/**
	 * Binds one variable of the current object to a data source string, renaming the variable the
	 * same way its attributes were renamed.
	 */
	private void processVarDef(AttributeList attrs, GmsRtViewPanel rtvPanel) {

		if(this.currentObject == null)
			return;

		String varName = null;
		String dsString = null;
		String serverName = null;

		GmsAppObject obj = this.currentObject.getIcon();
		boolean fixFuncData = this.currentObject.isFunction();
		boolean fixCacheData = this.currentObject.isCache();

		for ( int i=0; i<attrs.getLength(); i++ ) {

			String attrName = attrs.getName( i );
			String attrValue = attrs.getValue( i );

			if( attrName.equals("varname")) {
				if (this.currentUpgrade != null && this.currentUpgrade.varRenames.get(attrValue) != null) {
					attrValue = (String) this.currentUpgrade.varRenames.get(attrValue);
				}
				varName = updateVarName(obj, attrValue, fixFuncData, fixCacheData);
			}
			else if( attrName.equals("dsstring")) {
				dsString = attrValue;
			}
			else if( attrName.equals("server")) {
				serverName = attrValue;
			}
			else {
				doERROR("unknown <vardef> attribute: " + attrName);
			}
		}

		// A missing or empty varname or dsstring is only reported; nothing is bound.
		if( varName == null || dsString == null || varName.equals("") || dsString.equals("") ) {
			doERROR("both varname and dsstring must be specified for a vardef.");
		}
		else {
			if (fixFuncData && this.functionVarNames != null)
				this.functionVarNames.add(varName);

			if ( rtvPanel != null ) {
				GmsRtViewDs ds = null;
				// The XML data source is used when the app is a data server or a named server is
				// given; otherwise the source is found by the key in dsString.
				if (rtvPanel.appMgr.dataServerFlag || isNamedDataServer(serverName)) {
					ds = ((GmsRtViewAppManager)rtvPanel.appMgr).xmlDs;
				} else {
					ds = rtvPanel.appMgr.getDsManager().getDsByKey(dsString);
				}

				if ( ds != null )
				{
					// The data source rewrites strings written by older file versions.
					dsString = ds.fixDsStringForVersion(dsString, this.versionString);
				} else {
					String myKey = dsString.substring( 0, dsString.indexOf(" ") );
					// The key is the text before the first space; each unknown key is printed only
					// once per handler.
					if( invalidDsKeys.indexOf(myKey) < 0 ) {
						System.out.println("ERROR: Invalid data source key: " + myKey);
						invalidDsKeys.addElement(myKey);
					}
				}
			}

			// With a missing function descriptor in a top-level file, the binding is kept only as
			// text, stored in __vardesc.
			if (fixFuncData && this.hasMissingFunctionDesc && !including()) {
				String tmpStr = "var=" + varName + "dsString=" + dsString;
				if (serverName != null && serverName.length() > 0)
					tmpStr += "server=" + serverName;

				currentObject.getIcon().setGmsVarFromString("__vardesc", tmpStr);
			} else
				this.currentObject.updateVarEntry( varName, dsString, serverName );
		}
	}

	/**
	 * True for a non-empty server name other than "__none".
	 */
	private boolean isNamedDataServer(String serverName)
	{
		return ((null != serverName) && (serverName.length() > 0)  && !serverName.equals("__none"));
	}

	/**
	 * Maps old variable names to current ones, by kind of object; names without a rule are
	 * returned unchanged.
	 */
	private String updateVarName(GmsAppObject obj, String varName, boolean fixFuncData, boolean fixCacheData) {
		if( fixFuncData ) {
			// For DATETIME functions arg1 becomes s_arg2; other function names go to the
			// descriptor's own rename.
			if (varName.equals("arg1") && "DATETIME".equals(obj.getGmsStringVar("function"))) {
				return "s_arg2";
			}
			return GmsRtViewFunctionDescriptor.updateVarName(varName);
		}
		if( fixCacheData ) {
			if (varName.equals("maxNumberOfRows")) return "maxNumberOfHistoryRows";
			if (varName.equals("timeSpan")) return "historyTimeSpan";
			if (varName.equals("deleteTable")) return "rowsToDeleteTable";
			if (varName.equals("indexColumnNamesForDelete")) {
				// The icon is marked as having used the old delete-index name before the new name
				// is returned.
				obj.setGmsArrayVar("__haveOldIndColForDel", Boolean.TRUE);
				return "rowExpiredIndexColumns";
			}
		}
		if( obj != null && obj.getClass().getName().equals("com.sl.gmsjmodels.obj_heatmap") &&
			varName.equals("nodeBgBorderHighlightFlag")) {
			return "nodeBgBorderHighlightMode";
		}

		// tableStringValues maps to valueTable on objects that
		// do not have a tableStringValues variable
		if( varName.equals("tableStringValues"))
		{
			String tableStringValuesTmpStr = "valueTable";
			// With a null object, or an object that has tableStringValues, the name is kept;
			// otherwise it becomes valueTable.
			if( obj == null || obj.getVarIndex(varName) > -1 )
			{
				tableStringValuesTmpStr = varName;
			}
			return tableStringValuesTmpStr;
		}
		return varName;
	}

	@Override
	public void endElement(String elementName) throws SAXException {
		if (debugLevel > 0)
			System.out.println("... endElement(" + elementName + ")");

		// The function name set is dropped only at the end of a top-level file, so an included
		// file keeps checking names against it.
		if (elementName.equals("rtview")) {
			if (!including())
				this.functionNames = null;
		}
		else if (elementName.equals("model")) {
			// Stops vardef and styleOverride children after the model from attaching to the model
			// variables.
			currentObject = null;
		}
		else if (elementName.equals("object") || elementName.equals("link")) {
			// At the end of a function object its unset arguments are filled and the per-function
			// state is cleared.
			if (this.currentObject != null && this.currentObject.isFunction()) {
				setMissingFuncArgs(this.currentObject.getIcon(),
						this.functionVarNames);
				this.functionVarNames.clear();
				this.hasMissingFunctionDesc = false;
			}
			if (currentObject != null && currentObject.getIcon() != null) {
				// Marks the icon as no longer loading, matching the flag addRtObj set.
				currentObject.getIcon().setGmsVarFromString("__rtvloading", "false");
			}
			currentObject = null;
			currentUpgrade = null;
		}
	}

	private void dumpAttributes(String elementName, AttributeList attrs)
	{
		String attrName = null;
		String attrValue = null;

		if (attrs == null)
			return;

		for (int i = 0; i < attrs.getLength(); i++) {
			attrName = attrs.getName(i);
			attrValue = attrs.getValue(i);
			System.out.println("... ... " + attrName + " = " + attrValue);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start,
					int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
		throws SAXException {
		// Processing instructions are only printed; they do not change the display.
		System.out.println("... pi = <" + target + "> <" + data + ">");
	}

	private void doERROR( String errorString ) {

		// Messages show the file name without its directory and the parser's current line.
		String xmlfile = getFileName( initFileName );
		errorCount++;

		// With the limit 40, errors 1 to 39 print, the 40th prints the limit notice on stderr, and
		// later ones are dropped.
		if(errorCount == maxErrorCount) {
			System.err.println("ERROR: " + xmlfile + ", *** max error count reached ...");
		}
		else if( errorCount > maxErrorCount ) {
			return;
		}
		else
		{
			System.out.println("ERROR: " + xmlfile + ":" + xmlParser.getLineNumber() + ", " + errorString );
		}
	}

    /*
     * Get the filename portion of a filepath. Both forward slash and backslash
     * are treated as separators.
     *
     * @return String null if the filepath is null
     */
    static String getFileName(String filepath) {
		// Example: "dir/sub\x.rtv" gives "x.rtv", taking the later of the two separator kinds; a
		// name without separators is returned as is.
		if ( filepath == null) {
			return null;
		}
		int sepIndex = -1;
		String filenameOnly = filepath;

		int sepIndexFwdSlash = filepath.lastIndexOf("/");
		int sepIndexBkSlash = filepath.lastIndexOf("\\");
		sepIndex = sepIndexFwdSlash > sepIndexBkSlash ? sepIndexFwdSlash : sepIndexBkSlash;
		if ( sepIndex != -1) {
			filenameOnly = filepath.substring( sepIndex + 1 ); // +1 skip past the char.
		}
		return filenameOnly;

    }

	/**
	 * Shared by all handlers; US locale gives a dot as decimal separator. objectWriteXML sets its
	 * fraction digits before each use.
	 */
	private static DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);

    public void writeXMLFile(PrintWriter prtWtr)
    {
		// Writes plain XML without URL-encoding.
		writeXMLFile(prtWtr, false);
    }

    public void writeXMLFile(PrintWriter prtWtr, boolean b)
    {
		// With flag b every written line is URL-encoded on its own; a null writer writes nothing.
		if( prtWtr == null ) return;

		String s = "";

		// files containing caches are written with the cache version
		GmsNetGraph netGraph = rtvPanel.getNetGraph();
		GmsAppObjectArray nodes = netGraph.getNetNodes();
		// Any cache node switches the whole file to the cache version.
		if (hasCaches(nodes))
		{
			s = cacheVersionString;
		} else {
			s = currentVersionString;
		}


		if (b) {
			prtWtr.println(URLEncoder.encode("<?xml version=\"1.0\"?>"));
			prtWtr.println(URLEncoder.encode("<rtview xmlns=\"www.sl.com\" version=\""+s+"\">"));
		}
		else {
			prtWtr.println("<?xml version=\"1.0\"?>");
			prtWtr.println("<rtview xmlns=\"www.sl.com\" version=\""+s+"\">");
		}

		// Written in the order a reader rebuilds it: model, includes, local variables, then SETSUB
		// functions, GETSUB functions, other functions, other nodes and finally links.
		writeModel( prtWtr, rtvPanel, b );
		writeIncludeFiles( prtWtr, rtvPanel, b );
		writeLocalVars( prtWtr, rtvPanel, b );

		int i=0;
		GmsRtObject obj;
		for (i = 0; i < nodes.size(); i++) {
			obj = (GmsRtObject) nodes.elementAt(i);
			if (obj.isFunction() && obj.getIcon().getGmsStringVar("function").equals("SETSUB")) {
				objectWriteXML( prtWtr, obj, b );
			}
		}
		for (i = 0; i < nodes.size(); i++) {
			obj = (GmsRtObject) nodes.elementAt(i);
			if (obj.isFunction() && obj.getIcon().getGmsStringVar("function").equals("GETSUB")) {
				objectWriteXML( prtWtr, obj, b );
			}
		}
		for (i = 0; i < nodes.size(); i++) {
			obj = (GmsRtObject) nodes.elementAt(i);
			if (obj.isFunction()) {
				String fType = obj.getIcon().getGmsStringVar("function");
				if (!fType.equals("SETSUB") && !fType.equals("GETSUB")) {
					objectWriteXML( prtWtr, obj, b );
				}
			}
		}

		for (i = 0; i < nodes.size(); i++) {
			obj = (GmsRtObject) nodes.elementAt(i);
			if (!obj.isFunction()) {
				objectWriteXML( prtWtr, obj, b );
			}
		}

		// Links follow all nodes, so on reading each link's source and target node already exists
		// in the graph.
		GmsAppObjectArray alinks = rtvPanel.getNetGraph().getNetLinks();
		for( i=0; i < alinks.size(); i++ ) {
			obj = (GmsRtObject) alinks.elementAt(i);
			objectWriteXML( prtWtr, obj, b );
		}

		if (b) {
			prtWtr.println(URLEncoder.encode("</rtview>"));
		}
		else {
			prtWtr.println("</rtview>");
		}

    }

	/**
	 * True as soon as one node is a cache object; false for an empty array.
	 */
	private boolean hasCaches(GmsAppObjectArray nodes)
	{
		for (int i = 0; i < nodes.size(); i++)
		{
			if (((GmsRtObject) nodes.elementAt(i)).isCache())
				return true;
		}
		return false;
	}

    /**
     * Writes the model element; nothing is written when neither image nor model name is set, and
     * an image name wins over a model file name.
     */
    private void writeModel( PrintWriter prtWtr, GmsRtViewPanel rtvPanel, boolean b ) {

		String imname = rtvPanel.getImageName();
		// Empty names count as absent.
		if ("".equals(imname))
			imname = null;
		String mdname = rtvPanel.getModelName();
		if ("".equals(mdname))
			mdname = null;

		if (imname == null && mdname == null)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append("\t<model ");
		if (imname != null) {
			sb.append("imagefile=\"");
			sb.append(switchBackslashToSlash(imname.trim()));
		}
		else {
			sb.append("file=\"");
			sb.append(mdname.trim()); // just in case...
		}
		sb.append("\"");

		if (rtvPanel.getModel() instanceof GmsRtViewResizable) {
			Dimension modelSize = rtvPanel.gmsPanel.getModelSize();
			// Sizes are written one less, for example 800 by 600 becomes 799 and 599;
			// processModelAttributes adds the pixel back for version 3.0 and later.
			sb.append("\n\t\twidth=\"" + (modelSize.width - 1) + "\" height=\"" + (modelSize.height - 1) + "\"");
		}

		if (rtvPanel.getResizeMode() > 0) {
			String attrName = "resizeMode";
			sb.append("\n\t\t");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(rtvPanel.getResizeMode());
			sb.append("\"");
		}

		// Both dock fill values are written when either is positive, because the reader needs both
		// to parse.
		if (rtvPanel.getDockFillRows() > 0 || rtvPanel.getDockFillColumns() > 0) {
			String attrName = "dockFillRows";
			sb.append("\n\t\t");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(rtvPanel.getDockFillRows());
			sb.append("\"");
			attrName = "dockFillColumns";
			sb.append(" ");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(rtvPanel.getDockFillColumns());
			sb.append("\"");
		}

		String styleSheetNamesString = rtvPanel.getStyleSheetNamesString();
		if (styleSheetNamesString != null && styleSheetNamesString.length() > 0) {
			String attrName = "styleSheetName";
			sb.append("\n\t\t");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(styleSheetNamesString);
			sb.append("\"");
		}

		// Written only when false; a missing attribute leaves the reader's setting alone.
		if (!rtvPanel.getUseAppStyleSheet()) {
			String attrName = "useAppStyleSheet";
			sb.append("\n\t\t");
			sb.append(attrName);
			sb.append("=\"");
			sb.append("false");
			sb.append("\"");
		}

		writeModelVars(rtvPanel, sb);

		if( b ) {
			prtWtr.println(URLEncoder.encode(sb.toString()));
		}
		else {
			prtWtr.println(sb.toString());
		}
    }

    /**
     * Closes the model element: self-closing when there is no graph, no node array or no model
     * variable, otherwise static variables, then child style overrides and vardefs and an end tag.
     */
    private void writeModelVars(GmsRtViewPanel rtvPanel, StringBuilder sb) {

		GmsNetGraph graph = rtvPanel.getNetGraph();
		if (graph == null) {
			sb.append("/>");
			return;
		}

		GmsAppObjectArray nodes = graph.getNetNodes();
		if (nodes == null) {
			sb.append(	"/>" );
			return;
		}

		if (rtvPanel.modelVars.getGmsVarNames() == null ||
		    rtvPanel.modelVars.getGmsVarNames().length < 1) {
			sb.append("/>");
			return;
		}

		String[] varNames = rtvPanel.modelVars.getGmsVarNames();
		int[] varTypes = rtvPanel.modelVars.getGmsVarTypes();
		if( varNames != null )
			writeStaticVars( sb, rtvPanel.modelVars, varNames, varTypes );

		sb.append(">");
		writeStyleOverrides(sb, rtvPanel.modelVars);
		writeDsStrings(sb, rtvPanel.modelVars);
		sb.append("\n");
		sb.append("\t</model>");
    }

    private void writeIncludeFiles(PrintWriter prtWtr, GmsRtViewPanel rtvPanel, boolean b)
    {
		// Only top-level included files are written, one include element each.
		ArrayList list = rtvPanel.getTopIncludedFilenames();
		if (list.size() == 0)
			return;

		String filename = null;
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			filename = (String) o;
			sb.setLength(0);
			sb.append("\t<include filename=\"");
			sb.append(filename);
			sb.append("\"/>");
			filename = sb.toString();
			if (b)
				filename = URLEncoder.encode(filename);
			prtWtr.println(filename);
		}
    }

    /**
     * Appends a name="value" attribute; with skipNulls a null or empty value writes nothing, and
     * skipEscape leaves the value as is instead of XML-escaping it.
     */
    private void appendStrAttr(String name, String val, StringBuilder buf,
		boolean skipNulls, boolean skipEscape)
	{
		if (skipNulls && ((val == null) || (val.length() == 0)))
			return;

		buf.append(' ');
		buf.append(name);
		buf.append("=\"");
		buf.append(skipEscape ? val : GmsXMLUtil.escapeXMLChars(val));
		buf.append('"');
	}

    /**
     * Writes one localvar element per local data object of the panel; nothing is written without a
     * data source manager or a local data source.
     */
    private void writeLocalVars(PrintWriter prtWtr, GmsRtViewPanel rtvPanel, boolean b)
    {
		if (rtvPanel.appMgr.getDsManager() == null)
			return;
		GmsRtViewLocalDs localDs = (GmsRtViewLocalDs) rtvPanel.appMgr.getDsManager().getDsByKey("local");
		if (localDs == null)
			return;

		Vector v = localDs.getDataObjectsForPanel(rtvPanel.gmsPanel);
		if (v == null)
			return;

		StringBuilder sb = new StringBuilder();

		GmsRtViewLocalDataObject dataObj;
		for (int i = 0; i < v.size(); i++) {

			dataObj = (GmsRtViewLocalDataObject) v.elementAt(i);
			if (dataObj == null)
				continue;

			String initValue = null;
			String inclValue = null;
			if (dataObj.getInitialValue() != null) {
				initValue = dataObj.getInitialValue().toString();
			}
			// External objects are written only with a non-empty included value, which is saved as
			// inclValue instead of initValue.
			if (dataObj.isExternal()) {
				inclValue = dataObj.getIncludedValue();
				if (inclValue == null || inclValue.length() == 0)
					continue;
				initValue = inclValue;
			}
			boolean isTable = dataObj.isTable();

			sb.setLength(0);
			sb.append("\t<localvar name=\"");
			sb.append(dataObj.getName());
			sb.append('"');
			appendStrAttr((inclValue == null) ? "initValue" : "inclValue",
				initValue, sb, false, b);
			if (!dataObj.isExternal() && !dataObj.isPublic())
				sb.append(" public=\"false\"");
			// dataType is always written since both values are non-empty; public="false" appears
			// only for non-public, non-external objects.
			appendStrAttr("dataType", (isTable) ? "table" : "scalar", sb, true, b);
			appendStrAttr("label", dataObj.label, sb, true, b);
			appendStrAttr("description", dataObj.description, sb, true, b);
			sb.append("/>");

			String s = sb.toString();
			if (b)
				s = URLEncoder.encode(s);

			prtWtr.println(s);
		}
    }

    /**
     * Writes one object or link element; external objects are skipped. Attributes follow in a
     * fixed order, then static variables, style overrides and vardefs as children.
     */
    private void objectWriteXML(PrintWriter prtWtr, GmsRtObject obj, boolean b )
	{
		if( obj.isExternal() )
			return;

		GmsPanelType gpanel = rtvPanel.getGmsPanel();

		String n;
		// Example: 12 is written as "12.0" and 0.3333333 as "0.33333".
		numberFormat.setMaximumFractionDigits(5);
		numberFormat.setMinimumFractionDigits(1);

		StringBuilder sb = new StringBuilder();
		String attrName = null;

		if( obj instanceof GmsRtNode )
		{
			attrName = "object";
			sb.append("\t<");
			sb.append(attrName);
		}
		else
		{
			attrName = "link";
			sb.append("\t<");
			sb.append(attrName);
		}

		sb.append(" name=");
		sb.append("\"");
		sb.append(obj.getName());
		sb.append("\"");

		GmsAppObject icon = obj.getIcon();
		if (icon != null) {
			// strip model package name
			String cls = icon.getClass().getName();
			// The reader adds the package back, since newAppObjByName tries com.sl.gmsjmodels.
			// first for names without a dot.
			if (cls.startsWith("com.sl.gmsjmodels.")) {
				cls = cls.substring("com.sl.gmsjmodels.".length());
			}
			attrName = "class";
			sb.append(" ");
			sb.append(attrName);
			sb.append("=");
			sb.append("\"");
			sb.append(cls);
			sb.append("\"");
		}

		sb.append("\n");

		if( obj instanceof GmsRtNode )
		{
			attrName = "y";
			sb.append("\t\t");
			sb.append(attrName);
			sb.append("=\"");
			// Coordinates are divided by the panel scale factor, the reverse of reading, for
			// example 21 with factor 2.0 is written as "10.5".
			sb.append(numberFormat.format(obj.getY() / gpanel.getPsf()));
			sb.append("\"");

			attrName = "x";
			sb.append(" ");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(numberFormat.format(obj.getX() / gpanel.getPsf()));
			sb.append("\"");
		}
		else {

			// Links write the names of their two nodes instead of a position.
			String sourceNodeName = ((GmsNetLink)obj).getNodeName1();
			String targetNodeName = ((GmsNetLink)obj).getNodeName2();

			attrName = "source";
			sb.append("\t\t");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(sourceNodeName);
			sb.append("\"");

			attrName = "target";
			sb.append(" ");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(targetNodeName);
			sb.append("\"");
		}

		if (obj != null && obj.getTransparencyPercent() != 0) {
			attrName = "transparencyPercent";
			sb.append("\n\t\t");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(numberFormat.format(obj.getTransparencyPercent()));
			sb.append("\"");
		}

		double scalex = obj.getScaleX();
		double scaley = obj.getScaleY();
		// Equal non-1 scales are written as one scale attribute; otherwise each non-1 axis is
		// written on its own.
		if (scalex != 1.0 && scalex == scaley) {
			attrName = "scale";
			sb.append(" ");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(numberFormat.format(scalex));
			sb.append("\"");
		}
		else {
			if (scalex != 1.0) {
				attrName = "scalex";
				sb.append(" ");
				sb.append(attrName);
				sb.append("=\"");
				sb.append(numberFormat.format(scalex));
				sb.append("\"");
			}
			if (scaley != 1.0) {
				attrName = "scaley";
				sb.append(" ");
				sb.append(attrName);
				sb.append("=\"");
				sb.append(numberFormat.format(scaley));
				sb.append("\"");
			}
		}

		String ddTarget = obj.getDrillDownTarget();
		if( ddTarget != null && !ddTarget.equals("") ) {
			attrName = "dd";
			sb.append("\n\t\t");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(GmsXMLParser.escapeXMLChars(ddTarget));
			sb.append("\"");
		}

		boolean haveCommand = false;
		// Non-controls write their command string; controls write no command but still get confirm
		// data when they define actionCommand.
		if (!obj.isControl()) {
			String cmdString = obj.getCommandString(true);
			if (cmdString != null && cmdString.length() > 0) {
				haveCommand = true;
				attrName = "command";
				sb.append("\n\t\t");
				sb.append(attrName);
				sb.append("=\"");
				sb.append(GmsXMLParser.escapeXMLChars(cmdString));
				sb.append("\"");
			}
		}
		else {
			// controls only write the confirm data if an action command is defined
			haveCommand = (obj.getGmsStringVar("actionCommand") != null);
		}

		if (haveCommand) {
			boolean confirm = obj.getCommandConfirm();
			attrName = "confirm";
			sb.append("\n\t\t");
			sb.append(attrName);
			sb.append("=\"");
			// The closing quote is part of the appended text.
			sb.append((confirm) ? "true\"" : "false\"");

			if (confirm) {
				String dialogText = obj.getConfirmText();
				if( dialogText != null && dialogText.length() > 0 )
				{
					attrName = "confirmText";
					sb.append(" ");
					sb.append(attrName);
					sb.append("=\"");
					sb.append(GmsXMLParser.escapeXMLChars(dialogText));
					sb.append("\"");
				}
			}

			if (obj.getCloseWinOnCmdSuccess())
				sb.append("\n\t\tcmdClose=\"true\"");
		}

		// Flex nodes write flexVarInfo as a string and __useRTViewDefaults, which the static
		// variable loop skips because of its "__" prefix.
		if( obj instanceof GmsRtNode && ((GmsRtNode)obj).isFlex())
		{
			attrName = "flexVarInfo";
			sb.append("\n\t\t");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(getVarValueString(obj.getIcon(), attrName, 256));
			sb.append("\"");

			attrName = "__useRTViewDefaults";
			sb.append("\n\t\t");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(obj.getGmsIntVar(attrName));
			sb.append("\"");
		}

		String styleClassName = obj.getStyleClassName();
		if (styleClassName != null && !styleClassName.equals("")) {
			attrName = "styleClass";
			sb.append("\n\t\t");
			sb.append(attrName);
			sb.append("=\"");
			sb.append(styleClassName);
			sb.append("\"");
		}

		// Dock and anchor data belong to nodes only.
		if( obj instanceof GmsRtNode ) {
			if (obj.getDock() != 0) {
				attrName = "dock";
				sb.append("\n\t\t");
				sb.append(attrName);
				sb.append("=\"");
				sb.append(obj.getDock());
				sb.append("\"");
			}

			if (obj.isAnchorObject()) {
				attrName = "isAnchorObject";
				sb.append("\n\t\t");
				sb.append(attrName);
				sb.append("=\"");
				sb.append(obj.isAnchorObject());
				sb.append("\"");
			}

			if (obj.getAnchor() != "") {
				attrName = "anchor";
				sb.append("\n\t\t");
				sb.append(attrName);
				sb.append("=\"");
				sb.append(obj.getAnchor());
				sb.append("\"");
			}
		}

		String[] varNames = obj.getIcon().getGmsVarNames();
		int[] varTypes = obj.getIcon().getGmsVarTypes();
		GmsRtViewFunctionDescriptor fDesc = null;
		if( varNames != null )
		{
			// Functions write their fixed attributes and descriptor arguments; other objects write
			// all their static variables.
			if (obj.isFunction()) {
				fDesc = (GmsRtViewFunctionDescriptor)
					obj.getIcon().getGmsArrayVar("functionDescriptor");
				writeStaticFunctionVars( fDesc, sb, obj, varNames, varTypes );
			}
			else {
				writeStaticVars(sb, obj, varNames, varTypes);
			}
		}

		sb.append(">");

		writeStyleOverrides(sb, obj);

		// A function without a descriptor writes the bindings saved in its icon instead of its
		// variable entries.
		if (obj.isFunction() && fDesc == null) {
			this.writeDsStringsForMissingFunctionDesc(sb, obj);
		}
		else {
			writeDsStrings(sb, obj);
		}

		sb.append("\n");

		if( obj instanceof GmsRtNode ) {
			sb.append("\t</object>");
		}
		else {
			sb.append("\t</link>");
		}

		n = sb.toString();

		if( b ) {
			prtWtr.println(URLEncoder.encode(n));
		}
		else {
			prtWtr.println(n);
		}

    }

    /**
     * Writes each static icon variable as an attribute, skipping empty names, names starting with
     * "__", variables bound to a data source (written as vardefs) and null values.
     */
    private void writeStaticVars( StringBuilder sb, GmsRtObject obj, String[] vNames, int[] vTypes )
    {
		String var;
		String value;

		for (int i = 0; vNames != null && i < vNames.length; i++) {
			var = vNames[i];

			if (var == null || var.equals("") || var.startsWith("__"))
				continue;

			// not all vars have a ds string but skip if it does
			if (obj.getDsString(var, true) != null)
				continue;

			value = getVarValueString(obj.getIcon(), var, vTypes[i]);
			if (value == null)
				continue;

			if (var.equals("image") || var.endsWith("Image")) {
				// Image paths are written with forward slashes.
				value = switchBackslashToSlash(value);
			}

			if (var.indexOf(" ") > 0)
				var = "\"" + var + "\"";

			sb.append("\n\t\t");
			sb.append(var);
			sb.append("=\"");
			sb.append(value);
			sb.append("\"");
		}

		// Table-variable icons that are not controls also write their history table settings when
		// a table name is set.
		if ( obj.getIcon() instanceof GmsTableVariables ) {
			if (!obj.isControl() && obj.getHistoryTableName() != null &&
				!obj.getHistoryTableName().equals("")) {
				sb.append("\n\t\t");
				sb.append("historyTableName=\"");
				sb.append(obj.getHistoryTableName());
				sb.append("\"");

				sb.append("\n\t\t");
				sb.append("historyTableRowNameFlag=\"");
				sb.append(obj.getHistoryTableRowNameFlag());
				sb.append("\"");
			}
		}

    }

    /**
     * Writes one vardef child per variable with a data source string, escaping it and adding the
     * server when one is set.
     */
    private void writeDsStrings(StringBuilder sb, GmsRtObject obj)
	{
		String varname = null;
		String dsstring = null;
		String serverName = null;

		Enumeration e = obj.getVarNames();
		if (e == null)
			return;

		while (e.hasMoreElements()) {
			varname = (String) e.nextElement();
			if (varname == null || varname.equals("") || varname.startsWith("__"))
				continue;
			// not all vars have a ds string
			dsstring = obj.getDsString(varname, true);
			if (dsstring == null)
				continue;

			sb.append("\n\t\t<vardef varname=\"");
			sb.append(varname);
			sb.append("\" dsstring=\"");
			sb.append(GmsXMLParser.escapeXMLChars(dsstring));
			sb.append("\"");

			serverName = obj.getVarServerName(varname);
			if (serverName != null && serverName.length() > 0) {
				sb.append(" server=\"");
				sb.append(GmsXMLParser.escapeXMLChars(serverName));
				sb.append("\"");
			}

			sb.append("/>");
		}
	}

	private void writeDsStringsForMissingFunctionDesc(StringBuilder sb, GmsRtObject obj)
	{
		// Three parallel vectors indexed together: variable names, data source strings and server
		// names.
		Vector[] vectors = (Vector[]) obj.getIcon().getGmsArrayVar("__nullFDescVarDescs");
		if (vectors == null)
			return;

		Vector varNames = vectors[0];
		Vector dsStrings = vectors[1];
		Vector serverNames = vectors[2];

		for (int i = 0; i < varNames.size(); i++) {

			sb.append("\n\t\t<vardef varname=\"");
			sb.append((String) varNames.elementAt(i));
			sb.append("\" dsstring=\"");
			sb.append(GmsXMLParser.escapeXMLChars((String) dsStrings.elementAt(i)));
			sb.append("\"");

			String serverName = (String) serverNames.elementAt(i);
			if (serverName != null && serverName.length() > 0) {
				sb.append(" server=\"");
				sb.append(GmsXMLParser.escapeXMLChars(serverName));
				sb.append("\"");
			}
			sb.append("/>");
		}
	}

	/**
	 * One styleOverride child per override, in stored order.
	 */
	private void writeStyleOverrides(StringBuilder sb, GmsRtObject obj) {
		Vector styleOverrides = obj.getStyleOverrides();
		if (styleOverrides == null || styleOverrides.size() == 0)
			return;

		for (int i = 0; i < styleOverrides.size(); i++) {
			sb.append("\n\t\t<styleOverride varname=\"");
			sb.append(styleOverrides.elementAt(i));
			sb.append("\"");
			sb.append("/>");
		}
	}

    private String getVarValueString(GmsAppObject obj, String varName, int varType)
    {
		// Type 2 is read as an integer and 8 as a double; types 0 and 256 are always written,
		// escaped, even when empty.
		switch (varType) {
		 case 2:
			 return String.valueOf(obj.getGmsIntVar(varName));
		 case 8:
			 return String.valueOf(obj.getGmsDoubleVar(varName));
		 case 0:
		 case 256:
			 return GmsXMLParser.escapeXMLChars(obj.getGmsStringVar(varName));
		 default:
			  // Any other type is written only when non-empty; null tells the caller to skip the
			  // attribute.
			  String sv = obj.getGmsStringVar(varName);
			  if( sv == null || sv.equals("") )
				  return null;
			  return GmsXMLParser.escapeXMLChars(sv);
		}
    }

	/**
	 * Functions always write function, resultName, public and description first, then either the
	 * saved raw properties or the descriptor's arguments.
	 */
	private void writeStaticFunctionVars(GmsRtViewFunctionDescriptor fDesc, StringBuilder sb, GmsRtObject obj, String[] vNames, int[] vTypes )
    {
		String value;
		GmsAppObject sObj = obj.getIcon();
		String function = sObj.getGmsStringVar("function");

		sb.append("\n\t\tfunction=\"");
		sb.append(function);
		sb.append("\"");

		sb.append("\n\t\tresultName=\"");
		sb.append(sObj.getGmsStringVar("resultName"));
		sb.append("\"");

		sb.append("\n\t\tpublic=\"");
		sb.append(sObj.getGmsIntVar("public"));
		sb.append("\"");

		value = sObj.getGmsStringVar("description");
		sb.append("\n\t\tdescription=\"");
		sb.append(GmsXMLUtil.escapeXMLChars(value));
		sb.append("\"");

		if (fDesc == null) {

			// Two parallel vectors: property names and their values, written as they are.
			Vector[] vectors = (Vector[]) obj.getIcon().getGmsArrayVar("__nullFDescProps");
			if (vectors == null)
				return;

			Vector propVars = vectors[0];
			Vector propValues = vectors[1];

			for (int i = 0; i < propVars.size(); i++) {

				sb.append("\n\t\t");
				sb.append((String) propVars.elementAt(i));
				sb.append("=\"");
				sb.append((String) propValues.elementAt(i));
				sb.append("\"");
			}
			return;
		}

		String[] argVarNames = fDesc.getArgVarNames();
		if (argVarNames == null) return;

		String var;
		for (int i = 0; i < argVarNames.length; i++) {

			var = argVarNames[i];
			if (var == null || var.equals("") || var.startsWith("__")) continue;

			// not all vars have a ds string but skip if it does
			if (obj.getDsString(var, true) != null) continue;

			// The type of each argument is found by its index in the icon's variable list.
			value = getVarValueString(sObj, var, vTypes[sObj.getVarIndex(var)]);
			if (value == null) continue;

			sb.append("\n\t\t");
			sb.append(var);
			sb.append("=\"");
			sb.append(value);
			sb.append("\"");
		}
    }

    /**
     * Replaces every backslash in a path with a slash.
     *
     * @param path String File path to change.
     * @return <b>null</b> if the string is null!
     */
    public static String switchBackslashToSlash( String path ) {
		// A null path, or one without backslashes, is returned as the same string.
		if ( path == null || path.indexOf('\\') == -1) {
			return path;
		}

		char chs[] = path.toCharArray();

		for( int i=0; i < chs.length; i++) {
			if ( chs[i] == '\\') {
				chs[i] = '/';
			}
		}

		return new String( chs );

    }

	/**
	 * String has the format: "obj_name3 width:25;justification:1;has3d:0".
	 */
	private String updateIconPropString(String str)
	{
		// Example: "obj_text03 fieldWidth:10;fieldAlignX:1" becomes "obj_rect_il " followed by the
		// defaults not already given, then "objWidth:10;labelTextPosX:2;".
		if (str == null || str.trim().length() == 0)
			return str;

		str = str.trim();

		StringBuilder newPropString;
		StringTokenizer st;

		String oldName, newType;
		String var = null;
		String val = null;

		// find the first substring in a packed string; if no spaces, we're ok
		int i = str.indexOf(" ");
		// An entry without a space has no properties and is returned unchanged, as is one whose
		// class has no upgrade.
		if (i < 0)
			return str;

		oldName = str.substring(0, i);
		UpgradeObject upgrade = (UpgradeObject) upgradeObjects.get(oldName);
		if (upgrade == null)
			return str;

		newPropString = new StringBuilder();
		newPropString.append(upgrade.upgradedClass).append(" ");

		st = new StringTokenizer(str.substring(i + 1), ";", false);
		// Sized from the token count; tokens without a colon are skipped.
		String[] vrs = new String[st.countTokens()];
		String[] vls = new String[st.countTokens()];
		String s = null;
		int j = 0;

		while (st.hasMoreTokens()) {
			s = st.nextToken();
			i = s.indexOf(":");
			if (i < 0)
				continue;
			vrs[j] = s.substring(0, i);
			vls[j] = s.substring(i + 1);
			j++;
		}

		String t;
		String barWidth = null;
		String labelWidth = null;

		for (i = 0; i < vrs.length; i++) {
			// Each pair gets width capture, alignment conversion and renaming, in that order.
			t = (String) upgrade.varRenames.get(vrs[i]);
			if (vrs[i].equals("fieldWidth") && upgrade.combinesWidths)
				barWidth = vls[i];
			if (vrs[i].equals("labelWidth") && upgrade.combinesWidths)
				labelWidth = vls[i];
			if (vrs[i].equals("fieldAlignX") && upgrade.convertsAlignment)
				vls[i] = upgrade.convertAlignment(vls[i]);
			if (t != null)
				vrs[i] = t;
		}

		String newVarName = null;
		// Defaults are added only for variables the entry does not already set.
		Enumeration e = upgrade.defaultValues.keys();
		while (e.hasMoreElements()) {

			newVarName = (String) e.nextElement();
			boolean exists = false;

			// check if var overrides a default value
			for (j = 0; j < vrs.length; j++) {
				if (vrs[j].equals(newVarName)) {
					exists = true;
					break;
				}
			}

			if (!exists) {
				newPropString.append(newVarName).append(":");
				newPropString.append(upgrade.defaultValues.get(newVarName)).append(";");
			}
		}

		// combine the label and bar widths into objWidth
		if (upgrade.combinesWidths && barWidth != null) {
			// A missing label width counts as 9, so fieldWidth:6 alone gives objWidth:15.0.
			if (labelWidth == null)
				labelWidth = "9";
			double barWidthNum = 0.0, labelWidthNum = 0.0;
			try {
				barWidthNum = new Double(labelWidth).doubleValue();
				barWidthNum += new Double(barWidth).doubleValue();
				newPropString.append("objWidth:").append(barWidthNum).append(";");
			} catch (Exception ex) {
			}
		}

		// Remaining pairs are appended in their original order.
		for (j = 0; j < vrs.length; j++) {
			// skip the var handled above
			if (upgrade.combinesWidths && vrs[j].equals("fieldWidth"))
				continue;
			newPropString.append(vrs[j]).append(":").append(vls[j]).append(";");
		}

		return newPropString.toString();
	}



     // Upgrade assistance

    private class UpgradeObject
    {
		/* Used to change objects and icon grid icons from older
		   versions to newer versions.

		   The name/value pairs in defaultValues are applied before
		   the attributes in the file; varRenames maps old variable
		   names to the names used by the upgraded class.
		*/
		String objectName;
		/**
		 * Class created instead of the old one, plus the defaults applied before file values and
		 * the old-to-new variable name map.
		 */
		String upgradedClass;
		Hashtable<String, String> defaultValues;
		Hashtable<String, String> varRenames;

		/**
		 * convertsAlignment remaps fieldAlignX codes; combinesWidths merges fieldWidth and
		 * labelWidth into objWidth.
		 */
		boolean convertsAlignment = false;
		boolean combinesWidths = false;

		public static final int NO_XOFFSET = 0;
		public static final int FIELD_XOFFSET = 1;
		public static final int TEXT_XOFFSET = 2;
		public static final int SQUEEZE_XOFFSET = 3;
		/**
		 * Picks how getXOffset moves the upgraded object sideways.
		 */
		int xOffsetMode = NO_XOFFSET;

		private UpgradeObject(String objectName)
		{
			this.objectName = objectName;
		}

		/**
		 * Maps old alignment codes: 1 becomes "2", 3 becomes "4", and anything else, including
		 * non-numeric text, becomes "3".
		 */
		private String convertAlignment(String oldAlignment)
		{
			int i = 0;
			try {
				i = new Integer(oldAlignment).intValue();
			} catch (Exception e) {}

			String newAlignment;
			switch (i) {
			case 1:
				newAlignment = "2";
				break;
			case 3:
				newAlignment = "4";
				break;
			default:
				newAlignment = "3";
			}

			return newAlignment;
		}


	   /**
	    *  Returns the number of pixels to move an upgraded object.
	    *  @return int The number of pixels to move the field. Negative is to the left
	    *  @param xOffsetMode one of the XOFFSET modes
	    *  @param obj the new instance of the upgraded class
	    */
	   private int getXOffset( int xOffsetMode, GmsAppObject obj ) {

		   // FIELD mode moves right by half the width times 80, so objWidth 10 gives 400; TEXT
		   // mode does the same for alignment 2, the negative for 4, and nothing otherwise.
		   int xOffset = 0;
		   switch( xOffsetMode )
		   {
			  case FIELD_XOFFSET:
				  double fieldWidth = obj.getGmsDoubleVar("objWidth");
				  xOffset =  (int)Math.round( (fieldWidth / 2) * 80.0 ) ;
				  break;

			  case TEXT_XOFFSET:
				  int alignment = obj.getGmsIntVar("labelTextPosX");
				  double textWidth = obj.getGmsDoubleVar("objWidth");

				  if( alignment == 2 )
				  {
					  xOffset = (int)Math.round( (textWidth / 2) * 80.0 );
				  } else if( alignment == 4 ) {
					  xOffset = -(int)Math.round( (textWidth / 2) * 80.0 );
				  }
				  break;

			  case SQUEEZE_XOFFSET:
				  double tfw = obj.getGmsDoubleVar("objWidth");
				  double tw = obj.getGmsDoubleVar("labelWidth");
				  double delta = tfw - tw ;

				  // SQUEEZE example: objWidth 20, labelWidth 8 give delta 12 and an offset of (12
				  // - 8) / 2 * 80 = 160, with labelWidth set to 7.5. When tw equals delta, tw is
				  // lowered by 0.5 here and 0.5 again below.
				  if( tw == delta )
				  {
					  tw -= 0.5;
					  obj.setGmsVar("labelWidth", tw);
					  xOffset = 0;
				  }
				  else if( tw > delta ) {
					  xOffset =  (int)(-1 * ( ((tw - delta) / 2) * 80.0));
				  } else {
					  xOffset = (int)( ((delta - tw) / 2) * 80.0);
				  }
				  obj.setGmsVar("labelWidth", tw - 0.5);
				  break;

			  case NO_XOFFSET:
			  default:
				  break;

		   }

		   return xOffset;
	   }

    }  // class UpgradeObject

    private static void setupUpgradeObjs(GmsRtViewXmlHandler xmlHandler) {

		// The table is static and built only once, by the first handler constructed.
		if( upgradeObjects != null )
			return;

		upgradeObjects = new Hashtable<String, UpgradeObject>();

		setupUpgradeObj( "obj_text03", xmlHandler); // icon grid text
		setupUpgradeObj( "obj_label09", xmlHandler);
		setupUpgradeObj( "obj_label09s", xmlHandler);
		setupUpgradeObj( "obj_label12", xmlHandler);
		setupUpgradeObj( "obj_label05", xmlHandler);
		setupUpgradeObj( "obj_label05s", xmlHandler);
		setupUpgradeObj( "obj_label11", xmlHandler);
		setupUpgradeObj( "obj_label11s", xmlHandler);


	}

    private static UpgradeObject setupUpgradeObj( String upgradeName,  GmsRtViewXmlHandler xmlHandler ) {

		// UpgradeObject is an inner class, so each entry is bound to the handler that built the
		// table.
		UpgradeObject upObj = xmlHandler.new UpgradeObject(upgradeName);

		// Text fields become obj_rect_il, with old value text settings moved to the label and
		// alignment converted.
		if( upgradeName.equals("obj_text03") ) {

			upObj.upgradedClass = "obj_rect_il";
			upObj.defaultValues = new Hashtable<String, String>();
			upObj.defaultValues.put( "bgColor", "13" );
			upObj.defaultValues.put( "bgGradientMode", "0" );
			upObj.defaultValues.put( "bgEdgeWidth", "3" );
			upObj.defaultValues.put( "objWidth", "18" );
			upObj.defaultValues.put( "objHeight", "4" );
			upObj.defaultValues.put( "labelTextFont", "1" );
			upObj.defaultValues.put( "labelTextColor", "7" );
			upObj.defaultValues.put( "labelTextHeight", "1.25" );

			upObj.varRenames = new Hashtable<String, String>();
			upObj.varRenames.put( "valueString", "label" );
			upObj.varRenames.put( "valueTextColor", "labelTextColor" );
			upObj.varRenames.put( "valueTextHeight", "labelTextHeight" );
			upObj.varRenames.put( "valueTextFont", "labelTextFont" );
			upObj.varRenames.put( "fieldAlignX", "labelTextPosX");
			upObj.varRenames.put( "fieldWidth", "objWidth" );
			upObj.varRenames.put( "fieldHeight", "objHeight" );
			upObj.varRenames.put( "edgeWidth", "bgEdgeWidth" );
			upObj.varRenames.put( "bgGradientFlag", "bgGradientMode" );
			upObj.varRenames.put( "borderFlag", "bgBorderFlag" );
			upObj.varRenames.put( "raisedFlag", "bgRaisedFlag" );

			upObj.convertsAlignment = true;
			upObj.xOffsetMode = UpgradeObject.TEXT_XOFFSET;

		}
		else if( upgradeName.equals("obj_label09") ) {

			// Labeled fields become obj_rect_ilv and move right by half their width.
			upObj.upgradedClass = "obj_rect_ilv";
			upObj.defaultValues = new Hashtable<String, String>();
			upObj.defaultValues.put( "bgColor", "13" );
			upObj.defaultValues.put( "bgGradientMode", "0" );
			upObj.defaultValues.put( "bgEdgeWidth", "3" );
			upObj.defaultValues.put( "bgRaisedFlag", "0" );
			upObj.defaultValues.put( "objWidth", "10" );
			upObj.defaultValues.put( "objHeight", "3" );
			upObj.defaultValues.put( "valueTextPosX", "2" );
			upObj.defaultValues.put( "valueTextPosY", "4" );
			upObj.defaultValues.put( "labelTextPosX", "1" );
			upObj.defaultValues.put( "labelTextPosY", "4" );
			upObj.defaultValues.put( "labelTextFont", "1" );
			upObj.defaultValues.put( "labelTextColor", "7" );
			upObj.defaultValues.put( "labelTextHeight", "1.25" );
			upObj.defaultValues.put( "valueTextFont", "1" );
			upObj.defaultValues.put( "valueTextColor", "7" );
			upObj.defaultValues.put( "valueTextHeight", "1.25" );

			upObj.varRenames = new Hashtable<String, String>();
			upObj.varRenames.put( "fieldWidth", "objWidth" );
			upObj.varRenames.put( "fieldHeight", "objHeight" );
			upObj.varRenames.put( "edgeWidth", "bgEdgeWidth" );
			upObj.varRenames.put( "bgGradientFlag", "bgGradientMode" );
			upObj.varRenames.put( "borderFlag", "bgBorderFlag" );
			upObj.varRenames.put( "raisedFlag", "bgRaisedFlag" );

			upObj.xOffsetMode = UpgradeObject.FIELD_XOFFSET;

		}
		else if( upgradeName.equals("obj_label09s") ) {

			// Same settings as obj_label09, but upgraded to obj_rect_ilvs.
			upObj.upgradedClass = "obj_rect_ilvs";
			upObj.defaultValues = new Hashtable<String, String>();
			upObj.defaultValues.put( "bgColor", "13" );
			upObj.defaultValues.put( "bgGradientMode", "0" );
			upObj.defaultValues.put( "bgEdgeWidth", "3" );
			upObj.defaultValues.put( "bgRaisedFlag", "0" );
			upObj.defaultValues.put( "objWidth", "10" );
			upObj.defaultValues.put( "objHeight", "3" );
			upObj.defaultValues.put( "valueTextPosX", "2" );
			upObj.defaultValues.put( "valueTextPosY", "4" );
			upObj.defaultValues.put( "labelTextPosX", "1" );
			upObj.defaultValues.put( "labelTextPosY", "4" );
			upObj.defaultValues.put( "labelTextFont", "1" );
			upObj.defaultValues.put( "labelTextColor", "7" );
			upObj.defaultValues.put( "labelTextHeight", "1.25" );
			upObj.defaultValues.put( "valueTextFont", "1" );
			upObj.defaultValues.put( "valueTextColor", "7" );
			upObj.defaultValues.put( "valueTextHeight", "1.25" );

			upObj.varRenames = new Hashtable<String, String>();
			upObj.varRenames.put( "fieldWidth", "objWidth" );
			upObj.varRenames.put( "fieldHeight", "objHeight" );
			upObj.varRenames.put( "edgeWidth", "bgEdgeWidth" );
			upObj.varRenames.put( "bgGradientFlag", "bgGradientMode" );
			upObj.varRenames.put( "borderFlag", "bgBorderFlag" );
			upObj.varRenames.put( "raisedFlag", "bgRaisedFlag" );

			upObj.xOffsetMode = UpgradeObject.FIELD_XOFFSET;

		}
		else if( upgradeName.equals("obj_label12") ) {

			// Upgraded to obj_rect_ilv with centered text positions and no sideways offset.
			upObj.upgradedClass = "obj_rect_ilv";
			upObj.defaultValues = new Hashtable<String, String>();
			upObj.defaultValues.put( "bgColor", "13" );
			upObj.defaultValues.put( "bgGradientMode", "0" );
			upObj.defaultValues.put( "bgEdgeWidth", "3" );
			upObj.defaultValues.put( "bgRaisedFlag", "0" );

			upObj.defaultValues.put( "objWidth", "10" );
			upObj.defaultValues.put( "objHeight", "3" );
			upObj.defaultValues.put( "valueTextPosX", "3" );
			upObj.defaultValues.put( "valueTextPosY", "4" );
			upObj.defaultValues.put( "labelTextPosX", "3" );
			upObj.defaultValues.put( "labelTextPosY", "7" );

			upObj.defaultValues.put( "labelTextFont", "1" );
			upObj.defaultValues.put( "labelTextColor", "7" );
			upObj.defaultValues.put( "labelTextHeight", "1.25" );
			upObj.defaultValues.put( "valueTextFont", "1" );
			upObj.defaultValues.put( "valueTextColor", "7" );
			upObj.defaultValues.put( "valueTextHeight", "1.25" );

			upObj.varRenames = new Hashtable<String, String>();
			upObj.varRenames.put( "fieldWidth", "objWidth" );
			upObj.varRenames.put( "fieldHeight", "objHeight" );
			upObj.varRenames.put( "edgeWidth", "bgEdgeWidth" );
			upObj.varRenames.put( "bgGradientFlag", "bgGradientMode" );
			upObj.varRenames.put( "borderFlag", "bgBorderFlag" );
			upObj.varRenames.put( "raisedFlag", "bgRaisedFlag" );

		}
		else if( upgradeName.equals("obj_label05") || upgradeName.equals("obj_label05s"))  // both labels are treated the same
		{
			// Keeps the class and only renames fieldWidth to objWidth.
			upObj.upgradedClass = upgradeName;
			upObj.defaultValues = new Hashtable<String, String>();
			upObj.varRenames = new Hashtable<String, String>();

			upObj.varRenames.put("fieldWidth", "objWidth");

		}
		else if(upgradeName.equals("obj_label11") || upgradeName.equals("obj_label11s"))
		{
		     // Keeps the class, merges the two widths into objWidth and recenters the label.
		     upObj.upgradedClass = upgradeName;
		     upObj.defaultValues = new Hashtable<String, String>();
		     upObj.varRenames = new Hashtable<String, String>();

		     upObj.combinesWidths = true;
		     upObj.xOffsetMode = UpgradeObject.SQUEEZE_XOFFSET;
		}

		upgradeObjects.put( upgradeName, upObj );
		return upObj;

    }

	/**
	 * Keyed by the old class name as written in files; shared by all handlers.
	 */
	private static Hashtable<String, UpgradeObject> upgradeObjects = null;
}
