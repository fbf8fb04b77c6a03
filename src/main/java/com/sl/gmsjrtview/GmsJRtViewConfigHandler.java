/*
 * Builds the viewer's Swing panel layout from a configuration file. The file is either an XML
 * document streamed through a SAX-style parser or, when that file is missing or not XML,
 * line-based panels and tabs files. During an XML parse, each container tag creates a Swing
 * container, adds it to the container on top of a fixed-size stack and pushes it; the matching end
 * tag pops it, so XML nesting becomes component nesting. Display panels are created through the
 * shared app manager, which also receives flags such as useTabs, useTreePanel and useCardPanel and
 * the main panel reference. setUI must be called before any file is processed, because nearly
 * every step reads ui or appMgr.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjxml.AttributeListImpl;
import com.sl.gmsjxml.GmsXMLParser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Acts as the parser's document handler, so the parser drives all layout building through the
 * startElement and endElement callbacks below.
 */
public class GmsJRtViewConfigHandler implements GmsMessageListener, DocumentHandler
{
	GmsJRtViewUI 			ui;
	/**
	 * Taken from the UI body in setUI; it opens files, creates display panels and receives the
	 * layout flags set here.
	 */
	protected GmsRtViewAppManager		appMgr;
		
	GmsXMLParser			xmlParser;
	/**
	 * Set only after a file whose first line starts with "<?xml" has been parsed; when it stays
	 * false, processConfigFile falls back to the panels and tabs files.
	 */
	boolean					xmlFileLoaded = false; // set when file is loaded
	/**
	 * Set when the configuration file opened but did not start with an XML declaration, so it is
	 * treated as the older panels format.
	 */
	public boolean			fileExistsButNotXML = false;

	/**
	 * When non-null, the configuration file is opened through the app manager instead of through
	 * GMS directly.
	 */
	public	GmsRtViewPanel	rtvPanel = null;
	/**
	 * Name of the panel being created, set in makeRtvPanel just before the panel is added, and
	 * used as the card name when the parent has a CardLayout.
	 */
	public String			curCardName = null;

	private int         debugLevel = 0;
	String                  xmlVersionString = null;
	double                  xmlVersion = 0.0;
	String                  maxVersionText = "3.1";
	/**
	 * Files declaring a version above this value still load, but an incompatibility error is
	 * reported.
	 */
	double                  maxVersion = 3.1;
	int						errorCount = 0;
	/**
	 * Errors past this count are no longer printed; see doERROR.
	 */
	int						maxErrorCount = 40; // max number of errors before it stops scrolling the console
	int						warningCount = 0;
	int						maxWarningCount = 40; // max number of warnings before it stops scrolling the console
	/**
	 * When false, tabs inside a tabbed panel are not connected to their displays at creation time;
	 * only the first tab connects, and the others carry their file and subs as a client property.
	 */
	private boolean			preloadTabs = true;
	/**
	 * True once an rtvLayout element has started; it decides which tags validateTag accepts and
	 * turns off tab preloading.
	 */
	protected boolean       rtvLayoutFlag;
	/**
	 * Filled from the style sheets when rtvLayout starts; it stays null for layouts without
	 * rtvLayout, and each styling step checks for null.
	 */
	NavigationStyles        navStyles;

	/**
	 * Constructor
	 */
	public GmsJRtViewConfigHandler()
	{
		// Registering this object as the document handler is what routes every parsed element to
		// startElement and endElement.
		xmlParser = new GmsXMLParser();
		xmlParser.setDocumentHandler(this);
	}
	public GmsJRtViewConfigHandler(String initFileName)
	{
		this();
		this.initFileName = initFileName;
	}
	
	/**
	 * set name of initialization file
	 */
	String initFileName;
	/**
	 * Used both as the XML configuration file name and, on fallback, as the panels file name.
	 */
	public void setInitializationFileName(String initFileName) { this.initFileName = initFileName; }

	/**
	 * set debug level: 0=off, >0=on
	 */
	public void setDebugLevel(int level)
	{
		debugLevel = level;
		// Parser debug output is turned on only above level 1; level 1 prints only this class's
		// element traces.
		if ((debugLevel > 1) && (xmlParser != null))
			xmlParser.setDebugFlag(true);
	}

	/**
	 * set reference to the viewer
	 */
	public void setUI(GmsJRtViewUI ui)
	{
		this.ui = ui;
		// The cast assumes the UI's body is a GmsRtViewBody; appMgr must be set here before any
		// processing, since the loaders dereference it unconditionally.
		this.appMgr = ((GmsRtViewBody)ui.body).appMgr;
	}

	public void processConfigFile(InputStream is)
	{
		// Counts restart so that the output limits in doERROR and doWARNING apply per file.
		errorCount = 0; // reset on different file
		warningCount = 0;
		xmlParser.parse(is);
	}

	/**
	 * read the configuration file
	 */
	public boolean processConfigFile()
	{
		try 
		{
			// A missing file is not an error here; it just leaves xmlFileLoaded false so that the
			// fallback below runs.
			processConfigFileForReal();
		}
		catch (FileNotFoundException e) 
		{ }
		// Fallback for non-XML or missing files: the configuration file itself is read as a panels
		// file, then the tabs file is tried; readTabsFile skips itself if panels were found.
		if (!xmlFileLoaded) // config file not loaded
		{
			readPanelsFile(initFileName);
			readTabsFile();
		}
		// Once tabs exist, the plain main panel is hidden and the chosen tab, or the first tab
		// from the tabs file, is selected.
		if (appMgr.useTabs)
		{
			appMgr.mainRtvPanel.getGmsPanel().setVisible(false);
			ui.selectTab(selectedTabPanel);
			// Tab colours are applied after every tab exists, because per-tab colours can only be
			// set on tabs that are already present.
			if (navStyles != null  &&  navStyles.haveColorInfo)
			{
				JTabbedPane tabbedPanel = ui.tabbedPanel;
				for (int i = 0; i < tabbedPanel.getTabCount(); i++)
				{
					tabbedPanel.setBackgroundAt(i, navStyles.def.bg);
					tabbedPanel.setForegroundAt(i, navStyles.def.fg);
				}
			}
		}
		// In rtvLayout mode the tree selection is synced to the panel that makeRtvPanel marked as
		// main (the center region).
		if (rtvLayoutFlag  &&  appMgr.mainRtvPanel != null)
		{
			appMgr.getUI().selectTreeNode(appMgr.mainRtvPanel);
		}
		// True when any layout was built: an XML file, tabs from either source, or an rtvLayout.
		return xmlFileLoaded || appMgr.useTabs || rtvLayoutFlag;
	}

	public void processConfigFileForReal() throws FileNotFoundException
	{
		// open the configuration file, falling back to the lib directory under rtvHome
		BufferedReader br = null;
		// Tries the app manager's or the GMS opener first, then, outside an applet, the lib
		// directory under rtvHome; the not-found message is printed only when a user configuration
		// file was named.
		if (rtvPanel != null)
			br = appMgr.openBufferedReader(initFileName);
		else
			br = GMS.openBufferedReader(initFileName);
		if (br == null && !GMS.isApplet() && appMgr.rtvHome != null )
		{
			br = GMS.openBufferedReaderFromFile(appMgr.rtvHome + "/lib/" + initFileName);
		}
		if ((appMgr.userConfigFileName != null) && (br == null))
			System.out.println("ERROR: Cannot find file: "+initFileName);

		if (br == null)
			throw new FileNotFoundException(initFileName+" not found.");

		String line = null;
		try
		{
			// Peeks at the first line and rewinds so the parser still sees the whole file. If the
			// first line is longer than the 100-char mark limit, reset may fail; line is then null
			// and the file is treated as non-XML.
			br.mark(100);
			line = br.readLine();
			br.reset();
		}
		catch (IOException e)
		{
			line = null;
		}

		// if file starts with "<?xml", it is valid, otherwise, issue a warning message
		if (line != null  &&  line.startsWith("<?xml"))
		{
			errorCount = 0; // reset on different file
			warningCount = 0;
			// An existing main panel is hidden and unregistered before parsing, so the XML layout
			// replaces it; file opening in the UI is disabled as well.
			if (appMgr.mainRtvPanel != null)
			{
				appMgr.mainRtvPanel.getGmsPanel().setVisible(false);
				appMgr.removePanel("main");
				ui.disableFileOpen();
			}
			// Parsing is synchronous; all startElement and endElement callbacks finish before
			// xmlFileLoaded is set.
			xmlParser.parse(br);
			xmlFileLoaded = true;
			try
			{
				br.close();
			}
			catch (IOException e)
			{ }
			br = null;
			return;
		}

        System.out.println("WARNING: The panel configuration file is using a deprecated format " +
                "that will not be supported in a future version of RTView. Please see the " +
                "documentation for information on the new file format.");
		// Only flags the format; the legacy parse happens afterwards in processConfigFile, because
		// xmlFileLoaded remains false.
		fileExistsButNotXML = true;
		try
		{
			br.close();
		}
		catch (IOException e)
		{ }
		br = null;
		return;
	}


	public void setDocumentLocator(Locator locator)
	{
	}

	public void startDocument()
		throws SAXException
	{
	}

	public void endDocument()
		throws SAXException
	{
	}

	public void startElement(String name, AttributeList atts)
		throws SAXException
	{
		if (debugLevel > 0)
		{
			System.out.println("... startElement("+name+", "+atts.getLength()+")");
			dumpAttributes(name, atts);
		}

		// Any exception raised while building an element is reported and printed, and parsing goes
		// on with the next element. Nesting deeper than the 100-slot container stack ends up here
		// as an array index exception.
		try
		{
			initializeElement(name, atts);
		} 
		catch (Exception e)
		{
			doERROR("got exception (2): "+e);
			e.printStackTrace();
		}
	}

	private void initializeElement(String name, AttributeList atts)
		throws SAXException
	{
		// The root element only records the version. A file without a version attribute turns on
		// the parser's backslash-quote handling.
		if (name.equalsIgnoreCase("panels"))
		{
			xmlVersionString = atts.getValue("version");
			xmlVersion = getVersionNumber(atts);
			if (debugLevel > 0)
				System.out.println("SL xml version = "+xmlVersionString);
			xmlParser.setBackslashQuoteFlag(xmlVersionString == null);
		} 
		else if (name.equalsIgnoreCase("FlowPanel"))
		{
			// Older layout tags are rejected inside rtvLayout, and rtv-prefixed tags are rejected
			// outside it. On rejection nothing is pushed.
			if (!validateTag(name, false))
			{
				return;
			}
			String      direction = getAttributeValue(atts, "direction");
			int         hgap = getIntAttrValue(atts, "hgap", 0);
			int         vgap = getIntAttrValue(atts, "vgap", 0);

			makeFlowPanel(direction, hgap, vgap, atts);
		} 
		else if (name.equalsIgnoreCase("GridPanel"))
		{
			if (!validateTag(name, false))
			{
				return;
			}
			int         rows = getIntAttrValue(atts, "rows", 0);
			int         cols = getIntAttrValue(atts, "columns", 0);
			int         hgap = getIntAttrValue(atts, "hgap", 0);
			int         vgap = getIntAttrValue(atts, "vgap", 0);

			makeGridPanel(rows, cols, hgap, vgap, atts);
		} 
		else if (name.equalsIgnoreCase("SplitPanel"))
		{
			if (!validateTag(name, false))
			{
				return;
			}
			String      orientation = getAttributeValue(atts, "orientation");
			double      weight = getDoubleAttrValue(atts, "weight", 0.5);
			int         dividerSize = getIntAttrValue(atts, "dividerSize", 9);

			makeSplitPanel(orientation, weight, dividerSize, atts);
		} 
		else if (name.equalsIgnoreCase("TabbedPanel"))
		{
			if (!validateTag(name, false))
			{
				return;
			}
			String      placement = getAttributeValue(atts, "placement");

			makeTabbedPanel(placement, atts);
		} 
		else if (name.equalsIgnoreCase("BorderPanel"))
		{
			if (!validateTag(name, false))
			{
				return;
			}
			makeBorderPanel(atts);
		} 
		else if (name.equalsIgnoreCase("CardPanel"))
		{
			if (!validateTag(name, false))
			{
				return;
			}
			makeCardPanel(atts);
		}
		else if (name.equalsIgnoreCase("RtViewNavTreePanel"))
		{
			if (!validateTag(name, false))
			{
				return;
			}
			// Defaults of 128 by 432 match the fallbacks used when makeRtViewNavTreePanel rejects
			// a width or height.
			int         width  = getIntAttrValue(atts, "width", 128);
			int         height = getIntAttrValue(atts, "height", 432);
			int         rowHeight = getIntAttrValue(atts, "rowHeight", 0);
			String      lineStyle = getAttributeValue(atts, "lineStyle");
			String      navTreeData = getAttributeValue(atts, "navtreedata");
			makeRtViewNavTreePanel(width, height, rowHeight, lineStyle, navTreeData, atts, false);
		}
		else if (name.equalsIgnoreCase("RTViewPanel"))
		{
			if (!validateTag(name, false))
			{
				return;
			}
			makeRtViewPanel(atts);
		}

		/* rtvLayout elements */
		else if (name.equalsIgnoreCase("rtvLayout")) // rtvLayout
		{
			// Only one rtvLayout is allowed per file, since the flag is never cleared once set.
			if (rtvLayoutFlag)
			{
				doERROR("rtvLayout cannot be nested.");
				return;
			}
			rtvLayoutFlag = true;
			makeRtvLayout(atts);
		}
		else if (name.equalsIgnoreCase("rtvTreePanel"))
		{
			// Tree and accordion tags share one builder; the boolean only forces accordion mode.
			if (!validateTag(name, true))
			{
				return;
			}
			makeRtvNavPanel(atts, false);
		}
		else if (name.equalsIgnoreCase("rtvAccordionPanel"))
		{
			if (!validateTag(name, true))
			{
				return;
			}
			makeRtvNavPanel(atts, true);
		}
		else if (name.equalsIgnoreCase("rtvDisplayPanel"))
		{
			if (!validateTag(name, true))
			{
				return;
			}
			makeRtViewPanel(atts);
		}
		else if (name.equalsIgnoreCase("rtvTabbedDisplayPanel"))
		{
			// This tag is not checked by validateTag, so it is accepted inside and outside
			// rtvLayout.
			String      region = getAttributeValue(atts, "region");
			makeRtvTabbedDisplayPanel(region, atts);
		}
		else
		{
			doERROR("unknown XML element: "+name);
		}
	}

	public void makeFlowPanel(String direction, int hgap, int vgap, AttributeList atts)
	{
		// A missing direction gives left alignment. An unknown value only warns and also keeps
		// left.
		int         fpDirection = FlowLayout.LEFT;

		if (direction != null)
		{
			if (direction.equalsIgnoreCase("left"))
				fpDirection = FlowLayout.LEFT;
			else if (direction.equalsIgnoreCase("right"))
				fpDirection = FlowLayout.RIGHT;
			else
				doWARNING("Invalid direction: " + direction);
		}

		FlowLayout      flowMgr = new FlowLayout(fpDirection, hgap, vgap);
		JPanel          fp = new JPanel(flowMgr);

		addToCurrentContainer(fp, atts);
		putContainerOnStack(fp);
	}

	public void makeGridPanel(int rows, int cols, int hgap, int vgap, AttributeList atts)
	{
		// Negative counts are errors. GridLayout accepts one zero dimension but not both; for
		// example rows=0 with columns=3 gives three columns and as many rows as needed.
		if (rows < 0)
		{
			doERROR("Row count cannot be < 0: " + rows);
			return;
		}
		if (cols < 0)
		{
			doERROR("Column count cannot be < 0: " + cols);
			return;
		}
		if ((rows == 0) && (cols == 0))
		{
			doERROR("Row and column count cannot both be 0");
			return;
		}
		// Every container builder ends the same way: add to the current parent using this
		// element's attributes, then push, so the element's children are added into it.
		GridLayout      gridMgr = new GridLayout(rows, cols, hgap, vgap);
		JPanel          gp = new JPanel(gridMgr);

		addToCurrentContainer(gp, atts);
		putContainerOnStack(gp);
	}

	public void makeSplitPanel(String orientation, double weight, int dividerSize, AttributeList atts)
	{
		int         splitOrient = JSplitPane.HORIZONTAL_SPLIT;

		if (orientation != null)
		{
			if (orientation.equalsIgnoreCase("horizontal"))
				splitOrient = JSplitPane.HORIZONTAL_SPLIT;
			else if (orientation.equalsIgnoreCase("vertical"))
				splitOrient = JSplitPane.VERTICAL_SPLIT;
			else
				doWARNING("Invalid orientation: " + orientation);
		}

		// A weight outside 0..1, such as 1.5, is reported and replaced by an even 0.5 split. A
		// negative divider size is silently clamped to 0.
		if ((weight < 0) || (weight > 1))
		{
			doERROR("Invalid weight: " + weight);
			weight = 0.5;
		}
		if (dividerSize < 0)
			dividerSize = 0;

		JSplitPane      sp = new JSplitPane(splitOrient);
		sp.setResizeWeight(weight);
		sp.setDividerSize(dividerSize);

		addToCurrentContainer(sp, atts);
		putContainerOnStack(sp);
	}

	public void makeTabbedPanel(String placement, AttributeList atts)
	{
		int         tabPlacement = JTabbedPane.TOP;

		if (placement != null)
		{
			if (placement.equalsIgnoreCase("top"))
				tabPlacement = JTabbedPane.TOP;
			else if (placement.equalsIgnoreCase("bottom"))
				tabPlacement = JTabbedPane.BOTTOM;
			else if (placement.equalsIgnoreCase("left"))
				tabPlacement = JTabbedPane.LEFT;
			else if (placement.equalsIgnoreCase("right"))
				tabPlacement = JTabbedPane.RIGHT;
			else
				doERROR("Invalid placement: " + placement);
		}

		// The tab pane is wrapped in a BorderLayout panel. The wrapper is what goes into the
		// parent, while the tab pane itself is pushed, so child elements become tabs.
		JPanel      p = new JPanel(new BorderLayout());
		if (navStyles != null  &&  navStyles.haveColorInfo)
		{
			p.setBackground(navStyles.nav.bg);
			// These UIManager defaults are global and are set before the JTabbedPane is
			// constructed, so this pane and any tab pane created later pick up the style-sheet
			// colours.
			UIManager.put("TabbedPane.selected", navStyles.selected.bg);
			UIManager.put("TabbedPane.tabAreaBackground", navStyles.nav.bg);
			UIManager.put("TabbedPane.unselectedBackground", navStyles.def.bg);
			UIManager.put("TabbedPane.tabsOverlapBorder", Boolean.TRUE);
			UIManager.put("TabbedPane.contentAreaColor", navStyles.nav.bg);
			UIManager.put("TabbedPane.selectHighlight", navStyles.def.fg);
			UIManager.put("TabbedPane.focus", navStyles.selected.fg); 
		}
		JTabbedPane tp = new JTabbedPane();
		tp.setTabPlacement(tabPlacement);

		// Only one tabbed panel is tracked by the UI; a second TabbedPanel in the file replaces
		// this reference.
		ui.tabbedPanel = tp;
		if (navStyles != null)
		{
			if (navStyles.haveColorInfo)
				tp.setBackground(navStyles.nav.bg);
			// A font index of 0 keeps the look-and-feel font. A size below 1 falls back to 12
			// points, so fontIndex 3 with fontSize 0 gives font 3 at 12 points.
			if (navStyles.def.fontIndex > 0)
			{
				GmsModel model = new GmsModel();
				int fontSize = navStyles.def.fontSize;
				if (fontSize < 1)
					fontSize = 12;
				tp.setFont(model.getFont(fontSize, navStyles.def.fontIndex));
			}
		}
		// The UI listens for tab switches, which is where deferred tabs are expected to be
		// connected when preloading is off.
		tp.addChangeListener(ui);
		p.add(tp);

		addToCurrentContainer(p, atts);
		putContainerOnStack(tp);

		appMgr.useTabs = true;
		// Preloading is turned off inside rtvLayout or when preload="false"; the UI then closes
		// tab panels on switch.
		if (rtvLayoutFlag || "false".equalsIgnoreCase(getAttributeValue(atts, "preload")))
		{
			preloadTabs = false;
			ui.closeTabPanelsOnSwitch = true;
		}
	}

	/**
	 *   Make a border panel using GmsBorderLayout, with a minimum width taken
	 *   from the "minwidth" attribute (default 300).
	 */
	public void makeBorderPanel(AttributeList atts)
	{
		// The minimum width comes from minwidth, 300 by default.
		GmsBorderLayout bl = new GmsBorderLayout();
		bl.minWidth = getIntAttrValue(atts, "minwidth", 300);
		JPanel          p = new JPanel(bl);

		addToCurrentContainer(p, atts);
		putContainerOnStack(p);
	}

	public void makeCardPanel(AttributeList atts)
	{
		JPanel      p = new JPanel();
		// The custom card layout sizes the panel to the first visible card instead of the largest
		// card.
		rtvCardLayout  cl = new rtvCardLayout();
		p.setLayout(cl);

		// The UI keeps the card panel and its layout so it can switch cards; card names come from
		// curCardName when panels are added.
		ui.cardPanel = p;
		ui.cardLayout = cl;

		addToCurrentContainer(p, atts);
		putContainerOnStack(p);

		appMgr.useCardPanel = true;
	}

	JTree navTree = null;
	JScrollPane navScrollPane = null;
	JPanel  navHolderPanel = null;

	public void makeRtViewNavTreePanel(int width, int height, int rowHeight, String lineStyle, String navTreeData,
		AttributeList atts, boolean isAccordion)
	{
		// Out-of-range sizes are reported and reset: width 5000 becomes 128 and height 0 becomes
		// 432.
		if ((width < 1) || (width > 4096))
		{
			doERROR("Invalid width: " + width);
			width = 128;
		}
		if ((height < 1) || (height > 4096))
		{
			doERROR("Invalid height: " + height);
			height = 432;
		}
		// A row height of 0 means the tree's default. Other values must be 4 to 32, so 40 is
		// reported and reset to 0.
		if (rowHeight != 0)
		{
			if ((rowHeight < 4) || (rowHeight > 32))
			{
				doERROR("Invalid rowHeight: " + rowHeight);
				rowHeight = 0;
			}
		}
		// An empty or missing style means Angled. Any value other than Angled, Horizontal or None
		// is reported and replaced by Angled.
		if ((lineStyle == null)  ||  lineStyle.equals(""))
		{
			lineStyle = "Angled"; // default
		}
		else if (!lineStyle.equalsIgnoreCase("Angled") &&
				 !lineStyle.equalsIgnoreCase("Horizontal") &&
				 !lineStyle.equalsIgnoreCase("None"))
		{
			doERROR("Invalid lineStyle: " + lineStyle);
			lineStyle = "Angled";
		}

		// An accordion attribute of exactly "true" can turn on accordion mode for tree tags too,
		// and accordion mode always drops tree lines.
		if (!isAccordion)
		{
			isAccordion = "true".equals(getAttributeValue(atts, "accordion"));
		}
		if (isAccordion)
			lineStyle = "None";

		// this is the default if no navTreeData is specified
		if ((navTreeData == null) || (navTreeData.equals("")))
		{
			// A navigation data file is mandatory, so a missing one is reported and
			// navtreedata.xml is used in its place.
			doERROR("NavTree data file required, using navtreedata.xml");
			navTreeData = "navtreedata.xml";
		}
		JFixedSizePanel nodesHolderPanel = new JFixedSizePanel(new BorderLayout());
		// A border is drawn only when the parent is not a multi-split pane, whose dividers already
		// separate the regions. The style sheet can set the width to 0 to suppress it.
		if (!(getCurrContainer() instanceof JXMultiSplitPane))
		{

			int bgBorderWidth = 1;
			Color bgBorderColor = Color.DARK_GRAY;
			if (navStyles != null)
			{
				bgBorderWidth = navStyles.navBorderWidth;
				bgBorderColor = navStyles.navBorderColor;
			}
			if (bgBorderWidth > 0)
				nodesHolderPanel.setBorder(BorderFactory.createLineBorder(bgBorderColor, bgBorderWidth));
		}
		// The extra pixel in each direction leaves room for the default 1-pixel border.
		// JFixedSizePanel reports this size as its preferred size, so it drives the layout.
		nodesHolderPanel.setSize(width + 1, height + 1);

		// The data model file is read and its root installed before createTree; keep-alive panels
		// are built only outside rtvLayout.
		GmsRtViewTreeManager treeManager = new GmsRtViewTreeManager(nodesHolderPanel, appMgr, navStyles);
		treeManager.dm.readDataModelFile(navTreeData);
		treeManager.rootNode = treeManager.dm.getRootTreeNode();
		treeManager.createTree(rowHeight, lineStyle, isAccordion);
		if (!rtvLayoutFlag)
			treeManager.makeKeepAlivePanels();

		ui.treeManager = treeManager;

		addToCurrentContainer(nodesHolderPanel, atts);
		// The tree's scroll pane is pushed rather than the holder panel, so the matching end tag
		// pops it and any child element would be added into the scroll pane.
		putContainerOnStack(treeManager.scrollPane);

		appMgr.useTreePanel = true;
	}

	public void updateTreeSize()
	{
		Dimension d = navHolderPanel.getSize();
		navScrollPane.setSize(d.width, d.height);
	}

	/**
	 * Message callback from GmsMessageListener; no message is acted on here.
	 */
	public void invokeMessage(String m, Object arg)
	{
	}
	
	protected void makeRtvLayout(AttributeList atts) 
	{
		// Styles are read when rtvLayout starts, so every builder called for its children sees
		// navStyles.
		navStyles = getNavStyles(appMgr.getStyleSheetName());

		JComponent p;
		String ds = getAttributeValue(atts, "dividers");

		// dividers="true" gives a user-resizable multi-split pane, whose regions are arranged by
		// finishRtvLayout at the end tag. Otherwise a border-style panel is used: the standard
		// BorderLayout when resize mode is 3, GmsBorderLayout in other modes.
		if ("true".equalsIgnoreCase(ds))
		{
			JXMultiSplitPane msp = new JXMultiSplitPane();
			p = msp;

			if (navStyles != null)
			{
				Color c = navStyles.navBorderColor;
				msp.setDividerPainter(new MyDividerPainter(msp, c));
			}
		} 
		else if (appMgr.getResizeMode() == 3)
		{
			p = new JPanel(new BorderLayout());
		} 
		else
		{
			p = new JPanel(new GmsBorderLayout());
		}

		if (navStyles != null  &&  navStyles.haveColorInfo)
		{
			p.setBackground(navStyles.nav.bg);
		}

		// The name is what isRtvLayoutPanel checks when deciding which center panel becomes the
		// main panel.
		p.setName("rtvLayout");
		addToCurrentContainer(p, atts);
		putContainerOnStack(p);
	}

	/**
	 * MyDividerPainter
	 */
	private static class MyDividerPainter extends JXMultiSplitPane.DividerPainter
	{
		private JXMultiSplitPane dividerPane;
		private Color dividerColor;

		MyDividerPainter(JXMultiSplitPane pane, Color color)
		{
			dividerPane = pane;
			dividerColor = color;
		}

		@Override
		protected void doPaint(Graphics2D g, MultiSplitLayout.Divider divider, int width, int height)
		{
			// A divider being dragged while continuous layout is off is painted in XOR mode, so
			// repainting it at the same spot erases it. Other dividers are filled with the border
			// colour.
			boolean isContinuousDragging = (divider == dividerPane.activeDivider()) && (!dividerPane.isContinuousLayout());
			if (isContinuousDragging)
			{
				// paint drag feedback
				g.setXORMode(dividerColor);
				g.fillRect(0, 0, width, height);
				g.setPaintMode();
			} 
			else
			{
				// paint as normal
				g.setColor(dividerColor);
				g.fillRect(0, 0, width, height);
			}
		}
	}

	protected void finishRtvLayout() 
	{
		// Only the multi-split variant needs a model; a border-layout rtvLayout has already placed
		// its children by region.
		if (!(getCurrContainer() instanceof JXMultiSplitPane))
			return;

		JXMultiSplitPane msp = (JXMultiSplitPane)getCurrContainer();
		MultiSplitLayout msl = msp.getMultiSplitLayout();

		// One leaf is renamed for each region in turn to probe whether a child was added under
		// that region name by addToCurrentContainer.
		MultiSplitLayout.Leaf lf = new MultiSplitLayout.Leaf("north");
		boolean north = msl.getComponentForNode(lf) != null;
		lf.setName("south");
		boolean south = msl.getComponentForNode(lf) != null;
		lf.setName("east");
		boolean east = msl.getComponentForNode(lf) != null;
		lf.setName("west");
		boolean west = msl.getComponentForNode(lf) != null;
		lf.setName("center");
		boolean center = msl.getComponentForNode(lf) != null;

		// Builds a model string from the regions present. With north, west and center it becomes
		// "(COLUMN north (ROW weight=1.0 (LEAF name=west weight=0.0) (LEAF name=center weight=1.0)
		// ) )". With center alone it is just "(LEAF name=center weight=1.0)".
		String modelStr = "";

		if (north || south)
		{
			modelStr += "(COLUMN ";
			if (north)
				modelStr += "north ";
		}

		// count horizontal nodes
		int nh = 0;
		if (west)
			nh++;
		if (center)
			nh++;
		if (east)
			nh++;
		// A ROW wrapper is added only for two or more horizontal regions. When center is among
		// them, it takes all the extra width (weight 1.0) and the sides get 0.0.
		if (nh > 1)
		{
			modelStr += "(ROW ";
			if (center)
				modelStr += "weight=1.0 ";
		}
		if (west)
		{
			modelStr += "(LEAF name=west " + (center ? "weight=0.0) " : ") ");
		}
		if (center)
		{
			modelStr += "(LEAF name=center weight=1.0) ";
		}
		if (east)
		{
			modelStr += "(LEAF name=east " + (center ? "weight=0.0) " : ") ");
		}

		if (nh > 1)
			modelStr += ") ";
		if (north || south)
		{
			if (south)
			{
				modelStr += "south";
			}
			modelStr += ")";
		}
		// The string is trimmed because each fragment ends with a space, so the model text would
		// otherwise end in a space.
		MultiSplitLayout.Node model = MultiSplitLayout.parseModel(modelStr.trim());
		msl.setModel(model);
		msl.setDividerSize(4);
	}

	private boolean isRtvLayoutPanel(Container c)
	{
		// Relies on makeRtvLayout naming its panel "rtvLayout". A null container here would throw,
		// so callers pass the result of getCurrContainer only while a container is on the stack.
		return "rtvLayout".equals(c.getName());
	}

	private void makeRtvNavPanel(AttributeList atts, boolean isAccordion)
	{
		// rtv-style tags name their data file navdata, whereas RtViewNavTreePanel uses
		// navtreedata; the other attributes and defaults are shared.
		String navTreeData = getAttributeValue(atts, "navdata");

		int width = getIntAttrValue(atts, "width", 128);
		int height = getIntAttrValue(atts, "height", 432);
		int rowHeight = getIntAttrValue(atts, "rowHeight", 0);
		String lineStyle = getAttributeValue(atts, "lineStyle");

		makeRtViewNavTreePanel(width, height, rowHeight, lineStyle, navTreeData, atts, isAccordion);
	}

	protected void makeRtvTabbedDisplayPanel(String region, AttributeList atts)
	{
		// The tabbed panel is made and pushed first, so the end tag can always pop it even when
		// the tabs file below fails to load.
		makeTabbedPanel(getAttributeValue(atts, "placement"), atts);
		preloadTabs = false;

		String tabFileName = getAttributeValue(atts, "tabs");
		if (tabFileName == null  ||  tabFileName.length() == 0)
		{
			doERROR("\"tabs\" file not specified.");
			return;
		}

		// Looked up the same way as the panels and tabs files: through the app manager first, then
		// under rtvHome/lib unless running as an applet.
		BufferedReader br = null;
		br = appMgr.openBufferedReader(tabFileName);
		if (br == null)
		{
			if (GMS.isApplet())
				return;
			if (appMgr.rtvHome != null )
			{
				br = GMS.openBufferedReaderFromFile(appMgr.rtvHome + "/lib/" + tabFileName);
			}
		}
		if (br == null)
		{
			doERROR("Cannot open tabs file " + tabFileName);
			return;
		}

		Document tabsDoc = null;
		try 
		{
			// Parsed into a DOM tree rather than through the SAX handler, because the handler's
			// callbacks are already busy building this layout.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or external DTDs
			try
			{
				// Parsers that do not support one of these features throw
				// ParserConfigurationException, which is ignored so the parse still goes ahead.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException e)
			{ }
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			tabsDoc = builder.parse(new InputSource(br)); // throws SAXException
		}
		catch (Exception e)
		{
			doERROR("exception while parsing " + tabFileName + ": " + e.getMessage());
			return;
		}
		// Only "node" children of the root element become tabs.
		ArrayList<DisplayNode> nodes = getDisplayNodes(tabsDoc.getDocumentElement().getChildNodes());

		// A single top-level folder without a display is unwrapped, so its children become the
		// tabs instead of one folder tab.
		if (nodes.size() == 1)
		{
			DisplayNode node = nodes.get(0);
			if (node.display == null  &&  node.children != null)
			{
				nodes = node.children;
			}
		}

		// The display and subs on the tag choose which generated tab is selected first.
		String mainDisplay = getAttributeValue(atts, "display");
		String mainSubs = getAttributeValue(atts, "subs");

		for (DisplayNode node: nodes)
		{
			AttributeListImpl nodeatts = new AttributeListImpl();
			nodeatts.addAttribute("title", null, node.label);
			// Each node gets a title attribute equal to its label, because addToCurrentContainer
			// takes the tab title from the attributes.
			GmsRtViewPanel panel = makeRtViewPanel(null, node.display, node.subs, null, null, null, nodeatts);
			// When several nodes match, the last matching panel wins.
			if (dispAndSubsMatch(mainDisplay, mainSubs, node.display, node.subs))
			{
				selectedTabPanel = panel;
			}
		}
	}

	private boolean dispAndSubsMatch(String mainDisplay, String mainSubs, String nodeDisplay, String nodeSubs)
	{
		// An empty or missing display on either side never matches.
		if (mainDisplay == null  ||  nodeDisplay == null  ||  mainDisplay.length() == 0  ||  nodeDisplay.length() == 0)
		{
			return false;
		}
		// A trailing .rtv is ignored on either side, so "cpu" matches "cpu.rtv" and the reverse.
		if (!(mainDisplay.equals(nodeDisplay) || mainDisplay.equals(nodeDisplay + ".rtv") || nodeDisplay.equals(mainDisplay + ".rtv")))
		{
			return false;
		}
		// Identical references, including both null, match; null on one side matches only an empty
		// string on the other. So null and "" match, while null and "$a:1" do not.
		if (mainSubs == nodeSubs)
			return true;
		if (mainSubs == null)
		{
			if (nodeSubs.length() == 0)
				return true;
			return false;
		}
		if (nodeSubs == null)
		{
			if (mainSubs.length() == 0)
				return true;
			return false;
		}
		return mainSubs.equals(nodeSubs);
	}

	/**
	 * getDisplayNodes
	 */
	private ArrayList<DisplayNode> getDisplayNodes(NodeList nl)
	{
		// Recurses into every node element, so nested node elements build a tree; text and other
		// child elements are skipped.
		ArrayList<DisplayNode> nodes = new ArrayList<DisplayNode>();
		if (nl == null)
			return nodes;

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);
			String nodeName = node.getNodeName();
			if ("node".equalsIgnoreCase(nodeName))
			{
				DisplayNode folder = new DisplayNode(
						getAttr(node, "display"),
						getAttr(node, "label"),
						getAttr(node, "subs"));
				nodes.add(folder);
				NodeList children = node.getChildNodes();
				if (children != null) 
				{
					folder.children = getDisplayNodes(children);
				}
			}
		}
		return nodes;
	}

	private String getAttr(Node node, String name)
	{
		// Returns null both when the node has no attribute map and when the named attribute is
		// absent.
		NamedNodeMap atts = node.getAttributes();
		if (atts == null)
			return null;

		Node attnode = atts.getNamedItem(name);

		if (!(attnode instanceof Attr))
			return null;

		Attr attr = (Attr)attnode;

		return attr.getValue();
	}

	/**
	 * One entry of a tabs file. The label falls back to the display name, so a node with only
	 * display="cpu" is titled "cpu".
	 */
	static class DisplayNode
	{
		String display;
		String label;
		String subs;
		ArrayList<DisplayNode> children;

		DisplayNode(String display, String label, String subs)
		{
			this.display = display;
			this.label = label != null ? label : display;
			this.subs = subs;
		}
	}

	private boolean validateTag(String name, boolean isRtvLayoutTag) 
	{
		// Returns true only when the tag's family matches the current mode and reports an error
		// otherwise.
		if (rtvLayoutFlag  &&  !isRtvLayoutTag) 
		{
			doERROR(name + " is not valid within " + "rtvLayout");
			return false;
		} 
		else if (!rtvLayoutFlag  &&  isRtvLayoutTag) 
		{
			doERROR(name + " is valid only within " + "rtvLayout");
			return false;
		}
		return true;
	}

	/**
	 *   Add a component to the current container (top of stack)
	 */
	public void addToCurrentContainer(Component c, AttributeList atts)
	{
		// At depth 0 the component becomes part of the UI's main panel, and its title, if present
		// and not empty, becomes the window title; the child count is not touched because no
		// container is on the stack.
		if (c == null)
			return;

		if (containerDepth == 0)
		{
			String title = getAttributeValue(atts, "title");

			ui.mainPanel.add(c);
			if ((title != null) && !title.equals(""))
				appMgr.mainWindowTitle = title;
			return;
		}

		// Checks run in order: split pane, tab pane, card layout, border layout, multi-split
		// layout, then plain add. Card children are added under curCardName, which makeRtvPanel
		// sets just before this call.
		Container cc = getCurrContainer();

		if (cc instanceof JSplitPane) // SplitPane
		{
			JSplitPane sp = (JSplitPane)cc;
			// A split pane takes at most two children. The count is kept per stack level and rises
			// only when an add succeeds.
			if (containerChildCounts[containerDepth-1] >= 2)
			{
				doERROR("Only 2 panels may be added to a SplitPanel.");
				return;
			}
			// Without a region the component goes in the split pane's next free slot; an unknown
			// region warns and does the same.
			String region = getAttributeValue(atts, "region");
			if (region == null)
				cc.add(c);
			else if (region.equalsIgnoreCase("top"))
				sp.setTopComponent(c);
			else if (region.equalsIgnoreCase("bottom"))
				sp.setBottomComponent(c);
			else if (region.equalsIgnoreCase("left"))
				sp.setLeftComponent(c);
			else if (region.equalsIgnoreCase("right"))
				sp.setRightComponent(c);
			else
			{
				doWARNING("Invalid region: " + region);
				cc.add(c);
			}
		} 
		else if (cc instanceof JTabbedPane) // TabbedPane
		{
			// The tab title comes from the child's title attribute and may be null.
			String title = getAttributeValue(atts, "title");
			((JTabbedPane)cc).add(title, c);
		} 
		else if (cc.getLayout() instanceof CardLayout) // card panel
		{
			((JPanel)cc).add(c, curCardName);
		} 
		else if (cc.getLayout() instanceof BorderLayout) // BorderLayout
		{
			String region = getAttributeValue(atts, "region");
			String loc = null;

			if (region != null)
			{
				if (region.equalsIgnoreCase("center"))
				{
					loc = BorderLayout.CENTER;
				} 
				else if (region.equalsIgnoreCase("north"))
				{
					loc = BorderLayout.NORTH;
				} 
				else if (region.equalsIgnoreCase("east"))
				{
					loc = BorderLayout.EAST;
				} 
				else if (region.equalsIgnoreCase("south"))
				{
					loc = BorderLayout.SOUTH;
				} 
				else if (region.equalsIgnoreCase("west"))
				{
					loc = BorderLayout.WEST;
				}
			}
			// Border layouts need one of the five region names; a missing or unknown region is an
			// error, and the component is not added or counted.
			if (loc == null)
			{
				doERROR("Invalid region: " + region);
				return;
			}
			cc.add(c, loc);
		} 
		else if (cc.getLayout() instanceof MultiSplitLayout) 
		{
			// A missing region means center. The region is lowercased so it matches the leaf names
			// that finishRtvLayout probes.
			String region = getAttributeValue(atts, "region");
			MultiSplitLayout.Node node = null;
			if (region == null) 
			{
				region = "center";
			}
			cc.add(c, region.toLowerCase());
		} 

		else // other
		{
			cc.add(c);
		}
		// Counted only after a successful add; the lazy-tab logic in makeRtViewPanel uses this
		// count to spot the first tab.
		containerChildCounts[containerDepth-1]++;
	}

	// container stack
	Container containerStack[] = new Container[100];
	/**
	 * Holds the number of children added at each stack level, kept in step with containerStack;
	 * both hold 100 levels.
	 */
	int containerChildCounts[] = new int[100];
	protected int containerDepth = 0;

	public void putContainerOnStack(Container c)
	{
		if (c == null)
			return;
		// The slot at the new top is reset before use so a count from an earlier container at the
		// same depth does not carry over.
		containerChildCounts[containerDepth] = 0;
		containerStack[containerDepth] = c;
		containerDepth++;
	}

	public void popContainerStack(String type)
	{
		if (containerDepth < 1)
		{
			if (type == null)
				type = "container";
			doERROR("No " + type + " is active.");
			return;
		}
		// Popping with nothing on the stack only reports an error, naming the element type (or
		// "container" when the type is null).
		containerStack[containerDepth-1] = null;
		containerChildCounts[containerDepth-1] = 0;
		containerDepth--;
	}

	private Container getCurrContainer()
	{
		// Returns null at depth 0, which is the case addToCurrentContainer handles by adding to
		// the main panel.
		return (containerDepth > 0) ?
			containerStack[containerDepth-1] : null;
	}

	private void makeRtViewPanel(AttributeList atts) 
	{
		// Reads the tag attributes and passes them on; the same attributes are also passed along
		// for title, region and minimize.
		makeRtViewPanel(
			getAttributeValue(atts, "name"),
			getAttributeValue(atts, "display"),
			getAttributeValue(atts, "subs"),
			getAttributeValue(atts, "resizepolicy"),
			getAttributeValue(atts, "scrollbars"),
			getAttributeValue(atts, "region"),
			atts);
	}

	public GmsRtViewPanel makeRtViewPanel(String name, String display, String subs,
            String rps, String scrollbars, String region, AttributeList atts) 
	{
		// A null subs is treated as empty, so the later trim and length checks need no null
		// checks.
		if (subs == null)
			subs = "";

		// apply any display override
		String newDisplayFileName = appMgr.getDisplayOverride(display, name, null, null);
		if (newDisplayFileName == null  ||  newDisplayFileName.equals(""))
		{
			display = null;
		} 
		else 
		{
			// if display is prohibited, make no panel
			if (!appMgr.isAllowed(newDisplayFileName)) 
			{
				// A display that is not allowed creates no panel at all, and the caller receives
				// null.
				return null; //prohibited
			}
			// The .rtv suffix is stripped here and added back when the file name is built, so
			// "cpu.rtv" and "cpu" both give the file name "cpu.rtv".
			if (newDisplayFileName.endsWith(".rtv")) 
			{
				newDisplayFileName = newDisplayFileName.substring(0, newDisplayFileName.length()-4);
			}
			display = newDisplayFileName.trim();
			subs = subs.trim();
		}
		// Without a name, the panel is named after the display, else its region, plus the subs.
		// For example display "cpu" with subs "$host:a" gives "cpu $host:a".
		if (name == null) 
		{
			name = display;
			if (name == null || name.length() == 0) 
			{
				name = region;
			}
			if (subs.length() > 0) 
			{
				name += " " + subs;
			}
		}

		GmsRtViewPanel rvp = makeRtvPanel(name, rps, scrollbars, region);
		if (rvp == null)
			return null;

		// The panel must be added before the first-tab check below, because that check reads the
		// child count the add just raised.
		addToCurrentContainer(rvp.getMainPanel(), atts);

		String fileName = null;
		if (display != null)
			fileName = display+".rtv";
		boolean connectFlag = (display != null);

        // With preloading off inside a tab pane, each tab stores what it would load, and only the
        // tab that is the first child (count 1) connects now.
        if (connectFlag  &&  !preloadTabs  &&   getCurrContainer() instanceof JTabbedPane)
		{
			storeTabInfoOnPanel(rvp, fileName, subs);
			connectFlag = (containerChildCounts[containerDepth - 1] == 1); // first tab panel
		}

		// Connecting loads the display into the panel through the app manager; the panel is then
		// flagged to keep its size.
		if (connectFlag)
		{
			appMgr.newRtViewPanelInParent(null, rvp, fileName, rvp.getName(), subs, null, null);
			rvp.retainSizeFlag = true;
		}

		// minimize="true" only sets a client property on the panel for the layout code to read.
		if ("true".equalsIgnoreCase(getAttributeValue(atts, "minimize")))
		{
			rvp.getGmsPanel().putClientProperty("layoutMinimized", Boolean.TRUE);
		}

		return rvp;
	}

	private void storeTabInfoOnPanel(GmsRtViewPanel rvp, String fileName, String subs)
	{
		// Stored on the panel as the client property "rtvTabInfo" so a later tab switch can load
		// the deferred display.
		TabDisplayInfo info = new TabDisplayInfo();
		info.panel = rvp;
		info.fileName = fileName;
		info.subs = subs;
		rvp.getGmsPanel().putClientProperty("rtvTabInfo", info);
	}

	static class TabDisplayInfo
	{
		GmsRtViewPanel panel;
		String fileName;
		String subs;
	}

	private GmsRtViewPanel makeRtvPanel(String name, String rps, String scrollbars, String region)
	{
		// The card name is set before the caller adds the panel, and the first card panel's name
		// is kept by the app manager.
		curCardName = name;
		if (appMgr.useCardPanel &&  (appMgr.firstCardPanelName == null))
			appMgr.firstCardPanelName = name;

		GmsRtViewPanel rvp = new GmsRtViewPanel(appMgr, name);

		ui.makeSimplePanels(rvp);
		GmsPanelType gmsPanel = rvp.getGmsPanel();

		// fit maps to 2 and crop to 1; a missing or unknown policy keeps fit, and an unknown one
		// is also reported.
		int resizePolicy = 2; // fit
		if (rps != null)
		{
			if (rps.equalsIgnoreCase("fit"))
				resizePolicy = 2;
			else if (rps.equalsIgnoreCase("crop"))
				resizePolicy = 1;
			else
				doERROR("Invalid resize policy: " + rps);
		}
		gmsPanel.setResizePolicy(resizePolicy);

		// Scroll settings apply only to scroll-capable panels: as-needed or asneeded map to 2,
		// never to 0, always to 1.
		if (gmsPanel instanceof GmsJScrollPanel)
		{
			((GmsJScrollPanel)gmsPanel).relaxedFitPct = 0.05;
			int scrollbarPolicy = 2; // as needed
			if (scrollbars != null)
			{
				if (scrollbars.equalsIgnoreCase("as-needed") || scrollbars.equalsIgnoreCase("asneeded"))
					scrollbarPolicy = 2;
				else if (scrollbars.equalsIgnoreCase("never"))
					scrollbarPolicy = 0;
				else if (scrollbars.equalsIgnoreCase("always"))
					scrollbarPolicy = 1;
				else
					doERROR("Invalid scrollbar policy: " + scrollbars);
			}
			((GmsJScrollPanel)gmsPanel).setScrollbarPolicy(scrollbarPolicy);
		}

		if (rvp.getGmsPanel() == null) 
		{
			System.out.println("ERROR: Can't create panel: " + name);
			rvp = null;
			return null;
		}

		// A panel placed in the center region of the rtvLayout panel becomes the app's main panel;
		// processConfigFile later selects it in the tree.
		if ("center".equalsIgnoreCase(region)  &&  isRtvLayoutPanel(getCurrContainer()))
		{
			appMgr.mainRtvPanel = rvp;
		}
		return rvp;
	}

	public void endElement(String name)
		throws SAXException
	{
		if (debugLevel > 0)
			System.out.println("... endElement("+name+")");
		
		// The root, RTViewPanel and rtvDisplayPanel push nothing, so their end tags pop nothing.
		if (name.equalsIgnoreCase("panels"))
		{
		}
		else if (name.equalsIgnoreCase("FlowPanel"))
		{
			popContainerStack(name);
		} 
		else if (name.equalsIgnoreCase("GridPanel"))
		{
			popContainerStack(name);
		} 
		else if (name.equalsIgnoreCase("SplitPanel"))
		{
			popContainerStack(name);
		} 
		else if (name.equalsIgnoreCase("TabbedPanel"))
		{
			popContainerStack(name);
		} 
		else if (name.equalsIgnoreCase("CardPanel"))
		{
			popContainerStack(name);
		} 
		else if (name.equalsIgnoreCase("RtViewNavTreePanel"))
		{
			popContainerStack(name);
		}
		else if (name.equalsIgnoreCase("BorderPanel"))
		{
			// The depth is checked here so that the error names BorderPanel.
			if (containerDepth < 1)
			{
				doERROR("No BorderPanel is active.");
				return;
			}
			popContainerStack(name);
		} 
		else if (name.equalsIgnoreCase("RTViewPanel"))
		{
		}

		/* rtvLayout elements */
		else if (name.equalsIgnoreCase("rtvLayout"))
		{
			// The region model is built before the pop, while the multi-split pane is still the
			// current container.
			finishRtvLayout();
			popContainerStack(name);
		}
		else if (name.equalsIgnoreCase("rtvTreePanel"))
		{
			popContainerStack(name);
		}
		else if (name.equalsIgnoreCase("rtvAccordionPanel"))
		{
			popContainerStack(name);
		}
		else if (name.equalsIgnoreCase("rtvTabbedDisplayPanel"))
		{
			popContainerStack(name);
		}
	}

	protected String getAttributeValue(AttributeList atts, String attrName)
	{
		if (atts == null)
			return null;
		// Attribute names match without regard to case; the first match wins and a missing
		// attribute gives null.
		for (int i = 0, limit = atts.getLength(); i < limit; i++)
		{
			if (atts.getName(i).equalsIgnoreCase(attrName))
				return atts.getValue(i);
		}
		return null;
	}

	protected int getIntAttrValue(AttributeList atts, String attrName, int defVal)
	{
		int         val = defVal;
		String      strVal = getAttributeValue(atts, attrName);

		// A missing attribute gives the default silently. A value that does not parse, such as
		// hgap="5px", is reported and also gives the default.
		if (strVal != null)
		{
			try
			{
				val = Integer.valueOf(strVal);
			} catch (NumberFormatException e)
			{
				doERROR("Invalid integer value: " + strVal);
			}
		}
		return val;
	}

	protected double getDoubleAttrValue(AttributeList atts, String attrName, double defVal)
	{
		double      val = defVal;
		String      strVal = getAttributeValue(atts, attrName);

		if (strVal != null)
		{
			try
			{
				val = Double.valueOf(strVal);
			} catch (NumberFormatException e)
			{
				doERROR("Invalid numeric value: " + strVal);
			}
		}
		return val;
	}

	/**
	 * validate version
	 */
	private double getVersionNumber(AttributeList atts)
	{ 
		double          versionNumber = 0.0;
		String          versionString = atts.getValue("version");
		// An empty or missing version leaves 0.0 with no error.
		if ((versionString != null) && !versionString.equals(""))
		{  // version check
			try
			{
				versionNumber = Double.valueOf(versionString);
			}
			catch (Exception e)
			{
				doERROR("version must be of form N.N");
			}
			// An unparsable version stays 0.0 and so also triggers this error; "0.5" is reported
			// and reset to 0.0.
			if (versionNumber < 1.0)
			{
				doERROR("version must be >= 1.0");
				versionNumber = 0.0;
			}
			// A newer version is reported but kept: "4.0" returns 4.0 after the error.
			if (versionNumber > maxVersion)
				doERROR("this file was created with a newer version of RTView and may not be compatible with your version. XML version: " + 
						versionNumber + " > " + maxVersion);
		}
		return versionNumber;
	}

	/**
	 * print out contents of an attribute list
	 */
	private void dumpAttributes(String name, AttributeList atts)
	{
		if (atts == null)
			return;
		for (int i = 0; i < atts.getLength(); i++)
		{
			String      key = atts.getName(i);
			String      value = atts.getValue(i);

			System.out.println("... ... "+key+" = "+value);
		}
	}

	public void characters(char buf[], int offset, int len)
		throws SAXException
	{
		String      str = new String(buf, offset, len);
	}
	
	public void ignorableWhitespace(char buf[], int offset, int len)
		throws SAXException
	{
	}
	
	public void processingInstruction(String target, String data)
		throws SAXException
	{
		// Processing instructions are printed and otherwise ignored.
		System.out.println("... pi = <"+target+"> <"+data+">");
	}
	

	/**
	 * debug messages
	 */
	protected void doERROR(String errorMsg)
	{		
		// Messages use the file name without its directory and the parser's current line. Message
		// 39 prints, message 40 prints only the limit notice to stderr, and later ones are
		// dropped.
		String tmpName = getFileName(initFileName);

		errorCount++;
		if (errorCount == maxErrorCount)
		{
			System.err.println("ERROR: " + tmpName + ", *** max error count reached ...");
			return;
		}
		if (errorCount > maxErrorCount)
			return;

		System.out.println("ERROR: " + tmpName + ":" + xmlParser.getLineNumber() + ", " + errorMsg);
	}
	
	protected void doWARNING(String warningMsg)
	{		
		String tmpName = getFileName(initFileName);

		warningCount++;
		if (warningCount == maxWarningCount)
		{
			System.err.println("WARNING: " + tmpName + ", *** max warning count reached ...");
			return;
		}
		if (warningCount > maxWarningCount)
			return;

		System.out.println("WARNING: " + tmpName + ":" + xmlParser.getLineNumber() + ", " + warningMsg);
	}
	
	// strip off the directory name
	String getFileName(String in)
	{
		// Cuts at whichever separator comes last. For "lib\\cfg/panels.xml" that is the slash,
		// giving "panels.xml"; a name without separators is returned whole, since both indexes are
		// -1.
		int dirDelim = -1;
		if (in.lastIndexOf("/") > in.lastIndexOf("\\"))
			dirDelim = in.lastIndexOf("/"); // unix
		else
			dirDelim = in.lastIndexOf("\\"); // windows
		return in.substring(dirDelim+1);
	}

	/* ============================================================== */
	/* ============================================================== */
	/* ============================================================== */


	// panel file
	// ----------------------------------------------------------------------------
	// PANELS.INI FORMAT.
	//
	// Each line defines one panel; lines starting with # are ignored. Each line
	// is in the following format:
	//
	//     panel <panelname> <rtvfile> {relsubs}
	//
	// where the tokens {surrounded by curly brackets} are optional.
	//
	//   panel - one of the following keywords: panelnorth, panelsouth,
	//           paneleast, panelwest, panelcenter
	//   <panelname> - the name of the panel in this window; the center panel
	//                 is always named main, and main may not be used otherwise
	//   <rtvfile> - the name of the display file for the panel
	//   {relsubs} - (optional) substitutions for the panel
	// ----------------------------------------------------------------------------


	int					panelsLineNumber = 0;
	/**
	 * Name of the older panels file. processConfigFile does not read this field; it passes
	 * initFileName to readPanelsFile.
	 */
	public String		panelsFileName = "PANELS.ini";
	/**
	 * Set once a panels file opens; readTabsFile then does nothing, so panels and tabs are never
	 * combined.
	 */
	public boolean		usePanels = false;

	/**
	 * read the panels init file
	 */
	protected void readPanelsFile(String panelsFileName)
	{
		BufferedReader br = null; 

		// must make sure there is a base panel:
		if (appMgr.mainRtvPanel == null) // no mainRtvPanel
		{
			// Panels attach around the main panel, so nothing can be done without one.
			System.out.println("ERROR: Cannot process "+panelsFileName+". No mainRtvPanel specified.");
			return;
		}

		br = null;
		// Looked up through the app manager first, then under rtvHome/lib unless running as an
		// applet; a missing file is only logged.
		br = appMgr.openBufferedReader(panelsFileName);
		if (br == null)
		{
			if (GMS.isApplet())
				return;
			if (appMgr.rtvHome != null )
			{
				br = GMS.openBufferedReaderFromFile(appMgr.rtvHome + "/lib/" + panelsFileName);
			}
		}
		if (br == null)
		{
			if (RTVLog.isLogEnabled())
				RTVLog.log("[confighandler]", "... cannot find <"+panelsFileName+">.");
			return;
		}

		usePanels = true;

		parsePanelsFile(br);
		try { br.close(); } catch (Exception e) { }
		br = null;
	}

	/**
	 * parsePanelsFile
	 */
	private void parsePanelsFile(BufferedReader br)
	{
		String line = null;
		// The counter rises for every line read, comment lines included, so error messages give
		// the real line in the file.
		panelsLineNumber = 0;
		while (true)
		{
			panelsLineNumber++;

			try
			{
				line = br.readLine();
			}
			catch (IOException e)
			{
				line = null;
			}
			if (line == null)
				break;

			if (line.startsWith("#"))
				continue;
			parsePanelString(line);
		}
	}

	/**
	 * Parse a line from the panels file.
	 */
	protected void parsePanelString(String line)
	{
		// For example "panelnorth top header.rtv $a:1" gives region North, panel "top", file
		// "header.rtv" and relsubs "$a:1 ". Unknown keywords and blank lines are skipped silently.
		StringTokenizer st = new StringTokenizer(line);
		if (!st.hasMoreTokens())
			return;

		String keyword = st.nextToken();
		String region = "";
		boolean processorRegion = false;
		boolean isCenter = false;

		if (keyword.equals("panelnorth"))
		{
			region = "North";
			processorRegion = true;
		} 
		else if (keyword.equals("panelsouth"))
		{
			region = "South";
			processorRegion = true;
		} 
		else if (keyword.equals("paneleast"))
		{
			region = "East";
			processorRegion = true;
		} 
		else if (keyword.equals("panelwest"))
		{
			region = "West";
			processorRegion = true;
		} 
		else if (keyword.equals("panelcenter"))
		{
			processorRegion = true;
			isCenter = true;
		}

		if (!processorRegion)
			return; 

		if (!st.hasMoreTokens())
		{
			System.out.println("ERROR, line "+panelsLineNumber+": panel name is required");
			return;
		}
		String panel = st.nextToken();

		// The display-name check comes before the main-name checks, so a line that lacks a display
		// is rejected without them.
		if (!st.hasMoreTokens())
		{
			System.out.println("ERROR, line "+panelsLineNumber+": display name is required");
			return;
		}
		// The name "main" is reserved for the center. Elsewhere it is replaced by the keyword, so
		// "panelwest main x.rtv" adds a panel named "panelwest".
		if (panel.equals("main")  &&  !isCenter)
		{
			System.out.println("ERROR, line "+panelsLineNumber+": panel name <main> can only be used for the center panel, adding panel with name " + keyword + ".");
			panel = keyword;
		}
		// For the center the given name is reported but unused; the center line always updates the
		// existing main panel.
		if (isCenter  &&  !panel.equals("main"))
			System.out.println("ERROR, line "+panelsLineNumber+": the name of the center panel is main and cannot be overridden.");
		String rtvFileName = st.nextToken();

		// Every remaining token is joined with a trailing space after each; these are the panel's
		// substitutions.
		String relsubs = "";
		while (st.hasMoreTokens())
			relsubs += st.nextToken() + " ";

		// The center line only sets the main panel's file and adds to its subs; no new panel is
		// created.
		if (isCenter)
		{
			appMgr.mainRtvPanel.rtvFileName = rtvFileName;
			appMgr.addToMainSubs(relsubs);
		}
		else
		{
			addRtViewPanel(appMgr.mainRtvPanel, rtvFileName, panel, null, region, relsubs);
		}
	}

	public GmsRtViewPanel addRtViewPanel(GmsRtViewPanel parentRtvPanel, 
		String rtvFileName, String panel, GmsRtViewPanel rtvPanel, String region, String relsubs) 
	{
		// Creates a panel, lets the UI place it in the given region around the parent, then
		// connects its display through the app manager.
		GmsRtViewPanel rvp = new GmsRtViewPanel(appMgr, panel);
		ui.makeSecondaryPanels(parentRtvPanel, rvp, region);
		appMgr.newRtViewPanelInParent(rtvPanel, rvp, rtvFileName, panel, relsubs, null, null); 
		return rvp;
	}




	/* ============================================================== */
	/* ============================================================== */
	/* ============================================================== */

	// tabs file
	// ----------------------------------------------------------------------------
	// TABS.INI FORMAT.
	//
	// Each non-empty line defines one tab; lines starting with # are ignored.
	// Each line is in the following format:
	//
	//     <tabname> <rtvfile> {relsubs}
	//
	// where the tokens {surrounded by curly brackets} are optional.
	//
	//   <tabname> - the name of the tab in the tab set
	//   <rtvfile> - the name of the display file for the tab; a trailing .rtv
	//               is removed
	//   {relsubs} - (optional) substitutions for the tab
	// ----------------------------------------------------------------------------

    public String		tabsFileName = "TABS.ini";
	int					tabsLineNumber = 0;
	/**
	 * These three vectors are filled together by parseTabLine, so a given index refers to the same
	 * tab in each.
	 */
	private Vector		tabNames = new Vector();
	private Vector		tabFileNames = new Vector();
	private Vector		tabSubs = new Vector();
	Vector				pendingTabs = new Vector();
	public boolean		useTabs = false;
	/**
	 * The panel to select after loading: the first tab from a tabs file, or the matching tab of an
	 * rtvTabbedDisplayPanel.
	 */
	GmsRtViewPanel      selectedTabPanel = null;

	/**
	 * Read the tabs init file.
	 */
	protected void readTabsFile()
	{
		// Skipped when a panels file was used, and impossible without a main panel to host the
		// tabs.
		if (usePanels)
			return;

		// must make sure there is a base panel:
		if (appMgr.mainRtvPanel == null) // no mainRtvPanel
		{
			System.out.println("ERROR: Cannot process "+tabsFileName+". No mainRtvPanel specified.");
			return;
		}


		// An empty tabs file name turns the tabs fallback off.
		if (tabsFileName.equals(""))
			return;
		BufferedReader br = null;

		br = appMgr.openBufferedReader(tabsFileName);
		if (br == null)
		{
			if (GMS.isApplet())
				return;
			if (appMgr.rtvHome != null )
			{
				br = GMS.openBufferedReaderFromFile(appMgr.rtvHome + "/lib/" + tabsFileName);
			}
		}
		if (br == null)
			return;

		// The flag is set as soon as the file opens, even if it turns out to hold no usable lines.
		appMgr.useTabs = true;

		parseTabsFile(br);
		try { br.close(); } catch (Exception e) { }
		br = null;

		// create the tabbed panel that holds the tab panels
		ui.makeTabbedPanel(0);

		for (int i = 0; i < tabNames.size(); i++)
		{
			String tabName = (String)tabNames.elementAt(i);
			String rtvFileName = (String)tabFileNames.elementAt(i);
			String relsubs = (String)tabSubs.elementAt(i);
			// The panel ID is the file name plus subs; for the line "CPU cpu.rtv $host:x" that is
			// "cpu $host:x", and the tab is titled "CPU".
			String tabID = rtvFileName;
			if ((relsubs != null) && !relsubs.equals(""))
				tabID += " " + relsubs;

			GmsRtViewPanel rvp = new GmsRtViewPanel(appMgr, tabID);
			ui.makePanelsForTab(tabName, rvp);
			// If the UI fails to build a tab's panels, the loop stops and the remaining tabs are
			// not created.
			if (rvp.getGmsPanel() == null) 
			{
				System.out.println("ERROR: Can't create tabbed panels");
				useTabs = false;
				rvp = null;
				return;
			}
			// The .rtv removed in parseTabLine is added back for loading, so "cpu" and "cpu.rtv"
			// in the file both load "cpu.rtv".
			rtvFileName += ".rtv";
			appMgr.newRtViewPanelInParent(null, rvp, rtvFileName, tabID, relsubs, null, null);
			if (selectedTabPanel == null)
				selectedTabPanel = rvp;
		}
	}

	private void parseTabsFile(BufferedReader br)
	{
		String line = null;

		tabsLineNumber = 0;
		while (true)
		{
			tabsLineNumber++;

			try
			{
				line = br.readLine();
			}
			catch (IOException e)
			{
				line = null;
			}
			if (line == null)
				break;

			// Lines are trimmed first, so indented comments and lines holding only whitespace are
			// skipped as well.
			line = line.trim();
			if (line.equals("") || line.startsWith("#"))
				continue;
			parseTabLine(line);
		}
	}

	protected void parseTabLine(String line)
	{
		StringTokenizer toks;
		String tabName;
		String tabFileName;
		String relsubs = "";

		toks = new StringTokenizer(line);
		tabName = null;
		tabFileName = null;
		relsubs = "";

		// The tab name is read with GmsRtViewDs.nextString and the file name as the next plain
		// token.
		if (toks.hasMoreTokens())
			tabName = GmsRtViewDs.nextString(toks);
		if (toks.hasMoreTokens())
			tabFileName = toks.nextToken();

		while (toks.hasMoreTokens())
		{
			relsubs += toks.nextToken() + " ";
		}
		// Substitution tokens are joined with single spaces, with the last trailing space removed.
		relsubs = relsubs.trim();

		// strip off .rtv
		if (tabFileName != null  &&  tabFileName.endsWith(".rtv"))
			tabFileName = tabFileName.substring(0, tabFileName.length()-4);

		// Lines without both a tab name and a file name are dropped silently.
		if ((tabName == null)  ||  (tabFileName == null))
			return;

		tabNames.addElement(tabName);
		tabFileNames.addElement(tabFileName);
		tabSubs.addElement(relsubs);
	}

	// ==================================================================
	/**
		A convenience utility to allow other classes to get the currently
		active styles if the styles for a manager are not already established.
		(ie., it is allowed to call this with a null sheetName). If there
		are no style definitions, colors and font settings keep their defaults.
	 */
	public static NavigationStyles getNavStyles(String[] sheetName)
	{
		// Starts from the built-in defaults: white background, black text, gradients on, font
		// index and size 0, a light gray 1-pixel border, and accordion values of -1.
		NavigationStyles ans = new NavigationStyles();

		// use current app manager if no sheet is specified
		if (sheetName == null) 
		{
			// A null sheet list falls back to the current app manager's sheets; an empty list
			// returns the defaults.
			sheetName = GmsRtViewAppManager.getInstance().getStyleSheetName();
		}

		if (sheetName == null||  sheetName.length == 0)
			return ans;
		String[] sheets = sheetName;
		GmsRtViewStyleSheetHandler handler = new GmsRtViewStyleSheetHandler();

		// Only the rtnav colours set haveColorInfo. When rtnav has no background, the m_basemodel
		// background is used for all four states without setting the flag.
		Color bg = handler.getColorPropertyValue("rtnav", "bgColor", sheets); // nav
		if (bg != null)
			ans.haveColorInfo = true;
		else
			bg = handler.getColorPropertyValue("m_basemodel", "bgColor", sheets);

		NavStyle nav = ans.nav;
		NavStyle def = ans.def;
		NavStyle selected = ans.selected;
		NavStyle hover = ans.hover;

		if (bg != null)
		{
			// Properties are layered. rtnav sets all four states, rtnav-state-default then
			// overrides default, selected and hover, and the selected and hover classes finally
			// override only their own state.
			hover.bg = selected.bg = def.bg = nav.bg = bg;
		}
				
		Color fg = handler.getColorPropertyValue("rtnav", "fgColor", sheets); // nav
		if (fg != null)
		{
			hover.fg = selected.fg = def.fg = nav.fg = fg;
			ans.haveColorInfo = true;
		}

		// The font lookups pass the current value as the default, so a missing property keeps what
		// the earlier layer set.
		hover.fontIndex = selected.fontIndex = def.fontIndex = nav.fontIndex = handler.getIntPropertyValue("rtnav", "font", nav.fontIndex, sheets);
		hover.fontSize = selected.fontSize = def.fontSize = nav.fontSize = handler.getIntPropertyValue("rtnav", "fontSize", nav.fontSize, sheets);
		
		hover.gradFlag = selected.gradFlag = def.gradFlag = handler.getBooleanPropertyValue("rtnav", "bgGradientFlag", def.gradFlag, sheets);

		// base state
		bg = handler.getColorPropertyValue("rtnav-state-default", "bgColor", sheets);
		if (bg != null)
			hover.bg = selected.bg = def.bg = bg;
		bg = handler.getColorPropertyValue("rtnav-state-default", "fgColor", sheets);
		if (bg != null)
			hover.fg = selected.fg = def.fg = bg;
		def.gradFlag = handler.getBooleanPropertyValue("rtnav-state-default", "bgGradientFlag", def.gradFlag, sheets);
		hover.fontIndex = selected.fontIndex = def.fontIndex = handler.getIntPropertyValue("rtnav-state-default", "font", def.fontIndex, sheets);
		hover.fontSize = selected.fontSize = def.fontSize = handler.getIntPropertyValue("rtnav-state-default", "fontSize", def.fontSize, sheets);

		// selected
		bg = handler.getColorPropertyValue("rtnav-state-selected", "bgColor", sheets);
		if (bg != null)
			selected.bg = bg;
		bg = handler.getColorPropertyValue("rtnav-state-selected", "fgColor", sheets);
		if (bg != null)
			selected.fg = bg;
		selected.gradFlag = handler.getBooleanPropertyValue("rtnav-state-selected", "bgGradientFlag", selected.gradFlag, sheets);
		// Selected and hover fonts default to the default state's font, not to their own previous
		// value.
		selected.fontIndex = handler.getIntPropertyValue("rtnav-state-selected", "font", def.fontIndex, sheets);
		selected.fontSize = handler.getIntPropertyValue("rtnav-state-selected", "fontSize", def.fontSize, sheets);

		// hover
		bg = handler.getColorPropertyValue("rtnav-state-hover", "bgColor", sheets);
		if (bg != null)
			hover.bg = bg;
		bg = handler.getColorPropertyValue("rtnav-state-hover", "fgColor", sheets);
		if (bg != null)
			hover.fg = bg;
		hover.gradFlag = handler.getBooleanPropertyValue("rtnav-state-hover", "bgGradientFlag", hover.gradFlag, sheets);
		hover.fontIndex = handler.getIntPropertyValue("rtnav-state-hover", "font", def.fontIndex, sheets);
		hover.fontSize = handler.getIntPropertyValue("rtnav-state-hover", "fontSize", def.fontSize, sheets);

		// accordion
		ans.accordionButtonWidth = handler.getIntPropertyValue("rtnav-accordion", "buttonWidth", -1, sheets);
		// A value of -1 is left for the navigation code to treat as unset.
		ans.accordionVertSpacing = handler.getIntPropertyValue("rtnav-accordion", "spacing", -1, sheets);
		ans.accordionIndent =	 handler.getIntPropertyValue("rtnav-accordion", "indent", -1, sheets);

		// The border colour and width are used by the navigation tree holder and the multi-split
		// dividers; a width of 0 turns the tree border off.
		bg = handler.getColorPropertyValue("rtnav", "bgBorderColor", sheets);
		if (bg != null)
			ans.navBorderColor = bg;
		ans.navBorderWidth = handler.getIntPropertyValue("rtnav", "bgBorderWidth", ans.navBorderWidth, sheets);

		return ans;
	}

	// ===================================================================
	public static class NavStyle
	{
		public Color bg = Color.WHITE;
		public Color fg = Color.BLACK;
		public boolean gradFlag = true;
		public int fontIndex = 0;
		public int fontSize = 0;
	}

	// ===================================================================
	public static class NavigationStyles
	{
		/**
		 * True only when the style sheets gave rtnav a foreground or background; tab colouring in
		 * this class depends on it.
		 */
		public boolean haveColorInfo;
		public NavStyle nav = new NavStyle();
		public NavStyle def = new NavStyle();
		public NavStyle selected = new NavStyle();
		public NavStyle hover = new NavStyle();
		public Color navBorderColor = Color.LIGHT_GRAY;
		public int navBorderWidth = 1;

		public int accordionButtonWidth = -1;
		public int accordionVertSpacing = -1;
		public int accordionIndent = -1;
	}

	// ===================================================================
	// Utilities

	/**
		Get a brighter contrasting color.<br>
		Requirements:
				- if color not black, result may not be black
				- if color is black, result must be non-black
				- gradient: all components of color must be treated identically
	 */
	public static Color brighterColor(Color color, double fac)
	{
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		// Components below 1/(1-fac) are raised to that floor before division, so dark channels
		// can still grow. With fac 0.5 the floor is 2, and (100,50,1) becomes (200,100,4).
		int minThresh = (int)(1.0/(1.0-fac));
		// Pure black becomes a gray at the floor value, such as (2,2,2) for fac 0.5.
		if (red == 0  &&  green == 0  &&  blue == 0)
			return new Color(minThresh, minThresh, minThresh);
		if (red >= 0 && red < minThresh)
            red = minThresh;
		if (green >= 0 && green < minThresh)
			green = minThresh;
		if (blue >= 0 && blue < minThresh)
			blue = minThresh;

		// Each channel is divided by fac and capped at 255, so any fac below 1 brightens.
		return new Color(
			Math.min((int)(red/fac), 0xFF),
			Math.min((int)(green/fac), 0xFF),
			Math.min((int)(blue/fac), 0xFF));
	}

	/**
	 *  Scales each color component by fac.
	 */
	public static Color darkerColor(Color color, double fac)
	{
		// Each channel is multiplied by fac and floored at 0; with fac 0.5, (200,100,50) becomes
		// (100,50,25).
		return new Color(
			Math.max((int)(color.getRed()*fac), 0),
			Math.max((int)(color.getGreen()*fac), 0),
			Math.max((int)(color.getBlue()*fac), 0));
	}

	/**
	 * Brightens repeatedly until the component sum reaches 100.
	 */
	public static Color brighterColor2(Color color, double fac)
	{
		// With fac 0.5, black goes (2,2,2), (4,4,4) and so on up to (32,32,32), whose sum is 96,
		// then (64,64,64), the first with a sum of at least 100.
		while (true)
		{
			color = brighterColor(color, fac);
			if (sumRGB(color) >= 100)
				break;
		}
		return color;
	}

	public static Color constrastingColor(Color c)
	{
		// Dark colours are brightened until bright enough; the rest are halved.
		return isDarkColor(c) ? brighterColor2(c, .5) : darkerColor(c, .5);
	}

	public static boolean isDarkColor(Color c)
	{
		int red = c.getRed();
		int green = c.getGreen();
		int blue = c.getBlue();
		// A colour counts as dark only if no channel exceeds 200 and the sum is under 384. So
		// (100,100,100) is dark, while (201,0,0) is not.
		if (red <= 200 && green <= 200 && blue <= 200)
			return (red + green + blue < 384);
		return false;
	}

	public static int sumRGB(Color c)
	{
		return c.getRed() + c.getGreen() + c.getBlue();
	}

	/**
	 *   Panel whose preferred size is its current size.
	 */
	private class JFixedSizePanel extends JPanel
	{
		public JFixedSizePanel(LayoutManager mgr)
		{
			super(mgr);
		}
		/**
		 * The preferred size is the current size, so setSize calls, such as the one for the
		 * navigation tree holder, decide how much space layouts give it.
		 */
		public Dimension getPreferredSize()
		{
			return this.getSize();
		}
	}

	/**
	 * Preferred size comes from the first visible card only, instead of the largest card as in the
	 * standard layout.
	 */
	public class rtvCardLayout extends CardLayout
	{
		public rtvCardLayout()
		{
			super();
		}
		public Dimension preferredLayoutSize(Container parent)
		{
			Insets insets = parent.getInsets();
			int ncomponents = parent.getComponentCount();
			int w = 0;
			int h = 0;
			// The first visible card sets the size, plus insets and twice each gap; a 400 by 300
			// card with no insets or gaps gives 400 by 300. With no visible card, the standard
			// calculation is used.
			for (int comp = 0; comp < ncomponents; comp++) 
			{
				Component c = parent.getComponent(comp);
				if (c.isVisible()) 
				{
					Dimension d = c.getPreferredSize();
					w = d.width;
					h = d.height;
					w += insets.left + insets.right + getHgap()*2;
					h += insets.top + insets.bottom + getVgap()*2;
					return new Dimension(w, h);
				}
			}
			return super.preferredLayoutSize(parent);
		}

	}
}
