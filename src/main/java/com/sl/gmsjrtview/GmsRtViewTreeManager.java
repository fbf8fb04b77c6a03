/*
 * Builds and runs a Swing navigation tree inside a host panel, filling it from an XML navtree
 * description and turning user selections into drill-down messages for the application manager.
 * MyDataModelXmlHandler receives SAX element events and calls MyDataModel.nodeBegin/nodeEnd, which
 * stack DefaultMutableTreeNode objects holding MyDataNode user objects. createTree then wraps the
 * resulting root in a JTree and scroll pane, drawn either by RtTreeCellRenderer or, in accordion
 * mode, by button-like AccordionCellRenderer rows. Fonts, colors and accordion metrics live in
 * shared outer fields, written by setNavStyles or by XML elements and read by both renderers.
 * createTree must run before readDataModelFile, addNodeToTree or any selection method, because
 * those all use the tree and its model.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjnetrun.GmsNetRunPanel;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjxml.GmsXMLParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Registers itself on its own JTree as both selection and expansion listener; only selection
 * events do any work.
 */
public class GmsRtViewTreeManager
    implements TreeExpansionListener, TreeSelectionListener {

    GmsRtViewAppManager appManager;
    JPanel panel;
    /**
     * Created by createTree and set back to null by destroyTree.
     */
    public JTree tree;
    JScrollPane scrollPane;
    public MyDataModel dm;
    /**
     * Root of the displayed tree; in accordion mode createTree may swap it for its only child.
     */
    DefaultMutableTreeNode rootNode = null;

    /**
     * Font settings filled from a treefont element; applyFontInfo reads them when hasCustomFont is
     * true.
     */
    boolean hasCustomFont;
    String fontName;
    String fontStyle;
    int fontSize;

    /**
     * Colors for the standard renderer, set either by setNavStyles or by a treecolor element; null
     * leaves the Swing default in place.
     */
    Color textColor;
    Color backgroundColor;
    Color selectionColor;
    Color selectedTextColor;
    /**
     * Set by createTree(int, String, boolean) before the tree is built, since
     * createTree(DefaultMutableTreeNode) and valueChanged both branch on it.
     */
    private boolean accordionMode;

    /**
     * Accordion metrics in pixels; setNavStyles and the accordion XML element can override these
     * defaults.
     */
    private int accordionButtonWidth = 160;
    private int accordionSpacing = 5;
    private int accordionIndent = 10;
    private boolean gradientEnabled = true;

    /**
     * Accordion button colors; any left null are filled from the look-and-feel button colors when
     * an AccordionCellRenderer is constructed.
     */
    private Color defaultBackground;
    private Color defaultForeground;
    private Color selectedBackground;
    private Color selectedForeground;
    /**
     * When non-null, treefont and treecolor elements in the XML are ignored and the dummy root is
     * used.
     */
    private GmsJRtViewConfigHandler.NavigationStyles navStyles;
    /**
     * Created lazily the first time a navigation-style font index is applied.
     */
    private GmsModel fontModel;

    public GmsRtViewTreeManager() {}

    /**
     * navStyles is still unset at this point, so the new model builds no dummy root and rootNode
     * takes whatever getRootTreeNode returns, which starts as null.
     */
    public GmsRtViewTreeManager(GmsNetRunPanel srcPanel, GmsRtViewAppManager  am) {
	appManager = am;

	panel = (JPanel) srcPanel.getGmsPanel();
	dm = new MyDataModel();
	dm.createModel();

	rootNode = dm.getRootTreeNode();

    }

    public GmsRtViewTreeManager(JPanel treePanel, GmsRtViewAppManager  am, GmsJRtViewConfigHandler.NavigationStyles navStyles) {
	appManager = am;
	panel = treePanel;
	// Must come before new MyDataModel, because the model's constructor checks navStyles to decide
	// whether to create a dummy root.
	setNavStyles(navStyles);
	dm = new MyDataModel();
	dm.createModel();

	rootNode = dm.getRootTreeNode();
    }

    /**
     * Used while another XML parse is running: the dummy root is always made here so top-level
     * nodes have a parent, and subsumeParser redirects the parser's events to a handler that
     * starts with navtree already open. No host panel is set by this constructor.
     */
    GmsRtViewTreeManager(GmsRtViewXmlDsParser parser, AttributeList attrs) {
	appManager = GmsRtViewAppManager.getInstance();
        dm = new MyDataModel();
	dm.makeDummyRoot();
        rootNode = dm.getRootTreeNode();
	dm.subsumeParser(parser, attrs);
    }

    public DefaultMutableTreeNode getTopTreeNode() {
	return(rootNode);
    }

    /**
     * Positive rowHeight fixes every row to that height; zero or negative leaves the JTree
     * default. The lineStyle applied afterwards replaces the "Angled" value set inside createTree.
     */
    public void createTree(int rowHeight, String lineStyle, boolean isAccordion) {
	accordionMode = isAccordion;
	createTree(rootNode);
	if (rowHeight > 0) {
	    tree.setRowHeight(rowHeight); // 0 = varying heights, -1 = reset
	}
	tree.putClientProperty("JTree.lineStyle", lineStyle);
    }

    /**
     * In accordion mode a root with exactly one child whose dd is empty is dropped, so that
     * child's own children become the top-level buttons. The JTree and scroll pane are created new
     * on each call, sized one pixel wider and taller than the panel, and a resize listener is
     * added to the panel.
     */
    public void createTree(DefaultMutableTreeNode topNode) {

	if (accordionMode && topNode.getChildCount() == 1) {
	    // skip a single top node that has no drill-down target
	    DefaultMutableTreeNode child = (DefaultMutableTreeNode) topNode.getChildAt(0);
	    // Every node's user object is expected to be a MyDataNode; the cast fails otherwise.
	    MyDataNode childDn = (MyDataNode) child.getUserObject();
	    if (childDn.dd == null || childDn.dd.length() == 0) {
		topNode = child;
		// Clearing the parent reference makes getPath and getLevel treat the child as the top of
		// the tree.
		topNode.setParent(null);
	    }
	}
	
	rootNode = topNode;
	tree = new JTree(rootNode);

	// The dummy root only groups the file's top-level nodes, so it is hidden.
	if (rootNode == dm.dummyRoot) {
	    tree.setRootVisible(false);
	}

	tree.putClientProperty("JTree.lineStyle", "Angled");
	// Single selection lets valueChanged rely on getLastSelectedPathComponent being the one chosen
	// node.
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	tree.addTreeSelectionListener(this);
	tree.addTreeExpansionListener(this);
	scrollPane = new JScrollPane();
	scrollPane.setViewportView(tree);

	// With navigation styles the scroll pane draws no border of its own.
	if (navStyles != null) {
	    scrollPane.setBorder(BorderFactory.createEmptyBorder());
	}

	if (accordionMode) {
	    setupAccordionMode();
	} else {
	    tree.setCellRenderer(new RtTreeCellRenderer());
	}

	Dimension panelDim = panel.getSize();
	// The extra pixel applies only to the first sizing; later resizes go through updateTreeSize,
	// which uses the exact panel size.
	scrollPane.setSize(panelDim.width+1, panelDim.height+1);

	// The background color is pushed to the tree, the scroll pane and the host panel so that no
	// gap shows a different color.
	if (backgroundColor != null) {
	    tree.setBackground(backgroundColor);
	    scrollPane.setBackground(backgroundColor);
	    panel.setBackground(backgroundColor);
	}

	panel.add(scrollPane);
	scrollPane.invalidate();
	scrollPane.setVisible(true);
	scrollPane.validate();

	// Keeps the scroll pane matched to the panel as it resizes; each createTree call adds one more
	// listener.
	panel.addComponentListener(new java.awt.event.ComponentAdapter() {
		public void componentResized(java.awt.event.ComponentEvent event) {
		    updateTreeSize();
		}
	    });


    }

    /**
     * Sizes the scroll pane exactly to the host panel.
     */
    public void updateTreeSize()    {
	Dimension panelDim = panel.getSize();
	scrollPane.setSize(panelDim.width, panelDim.height);
    }

    /**
     * Detaches the scroll pane and drops the references; because panel becomes null, createTree
     * cannot be used on this manager afterwards.
     */
    public void destroyTree() {
	panel.remove(scrollPane);
	scrollPane = null;
	tree = null;
	panel = null;
    }

    /**
     * The accessors below return null, or do nothing, for a null node and assume its user object
     * is a MyDataNode.
     */
    public String getDisplayName(DefaultMutableTreeNode tn) {
	if (tn == null) return(null);

	MyDataNode dn = (MyDataNode) tn.getUserObject();
	return(dn.name);
    }

    public void setDisplayName(DefaultMutableTreeNode tn, String v) {
	if (tn == null) return;

	MyDataNode dn = (MyDataNode) tn.getUserObject();
	dn.name = v;
    }

    public String getSubs(DefaultMutableTreeNode tn) {
	if (tn == null) return(null);

	MyDataNode dn = (MyDataNode) tn.getUserObject();
	return(dn.subs);
    }

    public void setSubs(DefaultMutableTreeNode tn, String v) {
	if (tn == null) return;

	MyDataNode dn = (MyDataNode) tn.getUserObject();
	// Goes through MyDataNode.setSubs so the parsed substitution vectors are rebuilt along with
	// the string.
	dn.setSubs(v);
    }

    /**
     * Returns tagName, not the label field written by setLabel; the MyDataNode constructors start
     * both with the same value.
     */
    public String getLabel(DefaultMutableTreeNode tn) {
	if (tn == null) return(null);

	MyDataNode dn = (MyDataNode) tn.getUserObject();
	return(dn.tagName);
    }

    public void setLabel(DefaultMutableTreeNode tn, String v) {
	if (tn == null) return;

	MyDataNode dn = (MyDataNode) tn.getUserObject();
	dn.label = v;
    }

    public String getMode(DefaultMutableTreeNode tn) {
	if (tn == null) return(null);

	MyDataNode dn = (MyDataNode) tn.getUserObject();
	return(dn.mode);
    }

    public void setMode(DefaultMutableTreeNode tn, String v) {
	if (tn == null) return;

	MyDataNode dn = (MyDataNode) tn.getUserObject();
	dn.mode = v;
    }

    public String getUri(DefaultMutableTreeNode tn) {
	if (tn == null) return(null);

	MyDataNode dn = (MyDataNode) tn.getUserObject();
	return(dn.uri);
    }

    public void setUri(DefaultMutableTreeNode tn, String v) {
	if (tn == null) return;

	MyDataNode dn = (MyDataNode) tn.getUserObject();
	dn.uri = v;
    }

    /**
     * Hides the root, removes connecting lines and, when the UI is a BasicTreeUI, sets left indent
     * to accordionIndent and right indent to zero so nested buttons shift only by that indent.
     */
    private void setupAccordionMode() {
	tree.setRootVisible(false);
	tree.setCellRenderer(new AccordionCellRenderer());
	tree.putClientProperty("JTree.lineStyle", "None");

	TreeUI ui = tree.getUI();
	if (ui instanceof BasicTreeUI) {
	    BasicTreeUI basicTreeUI = (BasicTreeUI) ui;
	    basicTreeUI.setLeftChildIndent(accordionIndent);
	    basicTreeUI.setRightChildIndent(0);
	}
    }

    /**
     * The current root is pushed as the base of the model's node stack, so top-level nodes in the
     * file become its children. The child counts before and after give the inserted indices: with
     * 2 children before and 5 after, nodesWereInserted receives {2, 3, 4}.
     */
    public void readDataModelFile(String filename) {
	if (filename == null) return;
	if (rootNode == null) return;

	int startChildCount = rootNode.getChildCount();
	dm.setTopNode(rootNode);
	dm.readDataModelFile(filename);

	// Card panels are created before the tree model is notified of the new nodes.
	makeKeepAlivePanels();

	int endLeafCount = rootNode.getChildCount();
	int addedLeafCount = endLeafCount - startChildCount;
	DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
	if (addedLeafCount > 0) {
	    int [] intArray = new int[addedLeafCount];
	    for (int i = 0; i < addedLeafCount; ++i) intArray[i] = startChildCount+i;
	    model.nodesWereInserted(rootNode, intArray);
	}
    }

   /**
    * Walks the tree breadth-first and makes a card panel for every node whose mode is set to
    * something other than "" or "-", keyed by the node's uri, unless the application manager
    * already has a panel under that name.
    */
   public void makeKeepAlivePanels() {
	if (rootNode == null) return;
       	Enumeration eNum = rootNode.breadthFirstEnumeration();
	while (eNum.hasMoreElements()) {
	    DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) eNum.nextElement();
	    MyDataNode dn = (MyDataNode) dmtn.getUserObject();
	    String mode = dn.mode;
	    if (mode == null || mode.equals("") || mode.equals("-")) continue;
	    String name = dn.name;
	    String subs = dn.subs;
	    String uri = dn.uri;
	    String cardPanelUri = uri;
	    if (appManager.getPanelByName(cardPanelUri) != null) continue;
	    // The node's name is passed in the second position, which makeNewCardPanel combines with
	    // ".rtv" as the file to load.
	    makeNewCardPanel(cardPanelUri, name, subs);
	}
    }

    /**
     * Creates a view panel, gives it simple sub-panels and a popup menu, loads uri + ".rtv" with
     * the given substitution string, and adds its GMS panel to the UI card panel under
     * cardPanelUri. For example uri "overview" loads "overview.rtv".
     */
    public void makeNewCardPanel(String cardPanelUri, String uri, String subString) {
	GmsRtViewPanel rpanel = new GmsRtViewPanel(appManager, cardPanelUri);
	GmsJRtViewUI ui = (GmsJRtViewUI) appManager.getUI();
	ui.makeSimplePanels(rpanel);
	GmsJPanel srcPanel = (GmsJPanel) rpanel.getGmsPanel();
	rpanel.setPopup(ui.addNetPopupMenus(rpanel, (Container) rpanel.getGmsPanel(), rpanel));
	appManager.newRtViewPanelInParent(null, rpanel, uri+".rtv", cardPanelUri, subString, null, null);
	ui.cardPanel.add(srcPanel, cardPanelUri);
    }


    /**
     * Finds the node matching a panel's file name and substitutions and selects it with
     * dontDoSelect set, so the selection sends no drill-down back. For example rtvFileName
     * "main.rtv" becomes "main" before searching.
     */
    public void selectTreeNode(GmsRtViewPanel rpanel) {
	if (rpanel == null) return;
	Vector subStrings = rpanel.getSubStringVector();
	Vector subValues = rpanel.getSubValueVector();
	String rtv = rpanel.rtvFileName;
	if (rtv == null) return;
	if (rtv.endsWith(".rtv")) rtv = rtv.substring(0, rtv.length()-4);
	// When nothing matches, tn is null, getUri returns null and updateTreeByUri returns at its
	// first check.
	DefaultMutableTreeNode tn = findNodeByRtvNameAndSubs(rtv, subStrings, subValues);
	String uri = getUri(tn);
	dontDoSelect = true;
	updateTreeByUri(uri, uri);
	dontDoSelect = false;
    }

    /**
     * Selects the node whose uri matches, without expanding it; the selection is set only if it
     * differs, so no selection event fires when it is already current.
     */
    public void updateTree(String uri) {

	DefaultMutableTreeNode node = findNodeFromNodeName(rootNode, uri);
	if (node == null) return;
	TreeNode[] nodes = node.getPath();
	TreePath path =  new TreePath(nodes);
	tree.scrollPathToVisible(path);
	TreePath existing = tree.getSelectionPath();
	if (existing == null || !existing.equals(path)) {
	    tree.setSelectionPath(path);
	}
    }

    /**
     * Same as updateTreeByUri, but a selection made here reaches valueChanged with dontDoSelect
     * true, so no drill-down is sent.
     */
    public void updateTreeByUriNoSelect(String parentUri, String uri) {
	dontDoSelect = true;
	updateTreeByUri(parentUri, uri);
	dontDoSelect = false;
    }

    //  SELECT
    public void updateTreeByUri(String parentUri, String uri) {
	if (uri == null || uri.equals("")) return;
	DefaultMutableTreeNode node = null;
	if (parentUri != null && !parentUri.equals("")) {
	    node = findNodeFromNodeName(rootNode, parentUri);
	    if (node == null) return;
	}

	if (node == null) node = rootNode;

	node = findNodeFromNodeName(node, uri);
	if (node == null) return;
	TreeNode[] nodes = node.getPath();
	TreePath path =  new TreePath(nodes);
	tree.scrollPathToVisible(path);
	TreePath existing = tree.getSelectionPath();
	// Selection and expansion happen only when the path is not already selected, so repeating the
	// call for the current node triggers no new event.
	if (existing == null || !existing.equals(path)) {
	    tree.setSelectionPath(path);
	    tree.expandPath(path);
	}
	// need to scroll back to the left
	JScrollBar horScrollBar = scrollPane.getHorizontalScrollBar();
	// scrollPathToVisible may have scrolled right to show a deeply indented node.
	horScrollBar.setValue(0);
    }

    /**
     * Selects the node for the given uri if it is not already selected, then expands or collapses
     * it according to the flag.
     */
    public void expandOrCollapseTree(boolean expand, String uri) {
	DefaultMutableTreeNode node = findNodeFromNodeName(rootNode, uri);
	if (node == null) return;
        TreeNode[] nodes = node.getPath();
	TreePath path =  new TreePath(nodes);
	tree.scrollPathToVisible(path);
	TreePath existing = tree.getSelectionPath();
	if (existing == null || !existing.equals(path)) {
	    tree.setSelectionPath(path);
	}
	if (expand) {
	    tree.expandPath(path);
	} else {
	    tree.collapsePath(path);
	}
    }

    /**
     * Looks a node up by the uri of the given data, not by identity.
     */
    public DefaultMutableTreeNode findDataNodeByInfo(MyDataNode dn) {
	if (dn == null) return(null);
	return(findDataNodeByUri(dn.uri));
    }

    /**
     * Uses depth-first (postorder) order; uri must be non-null since it receives the equals call.
     */
    public DefaultMutableTreeNode findDataNodeByUri(String uri) {
	if (rootNode == null) return(null);
	Enumeration eNum = rootNode.depthFirstEnumeration();
	while (eNum.hasMoreElements()) {
	    DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) eNum.nextElement();
	    MyDataNode dn = (MyDataNode) dmtn.getUserObject();
	    if (uri.equals(dn.uri)) {
		return(dmtn);
	    }
	}
	return(null);
    }

    /**
     * Despite the parameter name, nodes are matched by uri via MyDataNode.matches. The postorder
     * walk means that with duplicate uris, a match deeper in an earlier branch is found before its
     * ancestor.
     */
    public DefaultMutableTreeNode findNodeFromNodeName(DefaultMutableTreeNode top, String name) {
	Enumeration eNum = top.depthFirstEnumeration();
	while (eNum.hasMoreElements()) {
	    DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) eNum.nextElement();
	    MyDataNode dn = (MyDataNode) dmtn.getUserObject();
	    if (dn.matches(name)) {
		return(dmtn);
	    }
	}
	return(null);
    }

    /**
     * Breadth-first from the model root, so the shallowest node with the given name wins. A node
     * with no parsed substitutions matches any panel with that name; otherwise each of its
     * substitution pairs must appear in the panel's pairs. For example node pairs (s1=v1) match
     * panel pairs (s1=v1, s2=v2), but not (s1=v9).
     */
    public DefaultMutableTreeNode findNodeByRtvNameAndSubs(String rtv, Vector subStrings, Vector subValues) {
	if (rtv == null || rtv.equals("")) return(null);
	DefaultMutableTreeNode top = dm.getRootTreeNode();
	if (top == null) return(null);
	Enumeration eNum = top.breadthFirstEnumeration();
	while (eNum.hasMoreElements()) {
	    DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) eNum.nextElement();
	    MyDataNode dn = (MyDataNode) dmtn.getUserObject();
	    String name = dn.name;
	    if (name == null || !name.equals(rtv)) continue;
	    if (dn.subStrings == null) return(dmtn);
	    boolean found = true;
	    for (int i = 0; i < dn.subStrings.size(); i++) {
		String subString = (String) dn.subStrings.elementAt(i);
		String subValue = (String) dn.subValues.elementAt(i);
		if (!foundSubValue(subString, subValue, subStrings, subValues)) {
		    found = false;
		    break;
		}
	    }
	    if (found) return(dmtn);
	}
	return(null);
    }

    /**
     * Scans the panel's parallel vectors for the pair; a null panel value counts as "", so a node
     * value of "" matches an unset one. Any null argument gives false.
     */
    public boolean foundSubValue(String subString, String subValue, Vector subStrings, Vector subValues) {
	if (subString == null) return(false);
	if (subValue == null) return(false);
	if (subStrings == null || subValues == null) return(false);
	for (int i = 0; i < subStrings.size(); ++i) {
	    String ss = (String) subStrings.elementAt(i);
	    String sv = (String) subValues.elementAt(i);
	    if (sv == null) sv = "";
	    if (subString.equals(ss) && subValue.equals(sv)) {
		return(true);
	    }
	}
	return(false);
    }

    /**
     * Raised around programmatic selection so valueChanged still opens accordion branches but
     * sends no drill-down.
     */
    public boolean dontDoSelect = false;

    // TreeSelectionListener interface
    public void valueChanged(TreeSelectionEvent e) {

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
            tree.getLastSelectedPathComponent();

        if (node == null) return;

	// Only newly added selections open a branch, not deselections.
	if (accordionMode && e.isAddedPath()) {
	    openAccordion(e.getPath());
	}

	if (dontDoSelect) return;

	// Drill down
	MyDataNode dn = (MyDataNode) node.getUserObject();

	if (dn == null) return;

	// Use the node name as the drill-down target
	if (dn.name == null || dn.name.equals("")) return;
	String drillDownTarget = "$. " + dn.name;
	if (dn.subs != null && !dn.subs.equals("")) {
	    drillDownTarget += " ";
	    drillDownTarget += dn.subs;
	}
	appManager.invokeMessage("do_drilldown_target", drillDownTarget);

    }

    /**
     * Climbs to the tree root, then collapses every expanded path that is not the root, the
     * selected path or one of its ancestors (isDescendant is true when the expanded path is an
     * ancestor of the selected one). Finally the selected path is expanded, leaving one open
     * branch.
     */
    private void openAccordion(TreePath path) {
	if (path == null) return;
	// collapse all expanded paths that are neither the root nor ancestors of the selected path
	TreePath parentPath = path;
	while (parentPath.getParentPath() != null) {
	    parentPath = parentPath.getParentPath();
	}
	Enumeration e = tree.getExpandedDescendants(parentPath);
	// getExpandedDescendants returns null when the root path itself is not expanded, and then
	// nothing is collapsed or expanded.
	if (e == null) return;
	while (e.hasMoreElements()) {
	    TreePath expandedPath = (TreePath)e.nextElement();
	    if (!expandedPath.equals(parentPath) && !expandedPath.equals(path) && !expandedPath.isDescendant(path)) {
		tree.collapsePath(expandedPath);
	    }
	}
	if (!tree.isExpanded(path)) {
	    tree.expandPath(path);
	}
    }

    // TreeExpansionListener interface
    public void treeCollapsed(TreeExpansionEvent e) {
    }

    public void treeExpanded(TreeExpansionEvent e) {
    }

    /**
     * Returns null without adding anything when the application manager does not allow
     * symbolicName. The node gets type "TYPE" and an empty dd, and its displayed label ends up as
     * tagName, since the MyDataNode constructor replaces label with tagName.
     */
    public DefaultMutableTreeNode addNodeToTree(DefaultMutableTreeNode parent, String uri,
						String symbolicName,
						String tagName,
						String mode,
						String subs) {
	if (symbolicName != null) {
	    if (!appManager.isAllowed(symbolicName)) return(null);
	}
	MyDataNode dn = new MyDataNode(uri, symbolicName, "TYPE", "", symbolicName, "", tagName, mode, subs);
	return(addNodeToTree(dn, parent));
    }

    /**
     * Appends the node as the last child and tells the model its index, childCount - 1; the tree
     * must already exist because its model is used.
     */
    private DefaultMutableTreeNode addNodeToTree(MyDataNode dn, DefaultMutableTreeNode parent) {
	DefaultMutableTreeNode child = new DefaultMutableTreeNode(dn);
	parent.add(child);
	DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

	int childCount = parent.getChildCount();
	model.nodesWereInserted(parent, new int[] {childCount-1});

	return(child);
    }

    /**
     * Lets the tree re-measure and repaint a node after its MyDataNode fields were changed through
     * the setters above.
     */
    public void treeNodeChanged(String uri) {
	DefaultMutableTreeNode tn = findNodeFromNodeName(getTopTreeNode(), uri);
	DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
	model.nodeChanged(tn);
    }

    /**
     * A positive font index or size in either style turns on custom fonts, and a gradient flag in
     * either style enables gradients. Colors and accordion metrics are copied only when
     * haveColorInfo is true, because of the early return. Button width is taken only when
     * positive, while spacing and indent accept zero, since their test is greater than -1.
     */
    private void setNavStyles(GmsJRtViewConfigHandler.NavigationStyles navStyles) {
	this.navStyles = navStyles;
	if (navStyles == null) return;
	if (navStyles.def.fontIndex > 0 ||
	    navStyles.def.fontSize > 0 ||
	    navStyles.selected.fontIndex > 0 ||
	    navStyles.selected.fontSize > 0) {
	    hasCustomFont = true;
	}


	gradientEnabled = navStyles.def.gradFlag || navStyles.selected.gradFlag;

	if (!navStyles.haveColorInfo) return;

	defaultBackground = navStyles.def.bg;
	defaultForeground = navStyles.def.fg;
	selectedBackground = navStyles.selected.bg;
	selectedForeground = navStyles.selected.fg;

	// The selected style's colors serve both the accordion buttons and the standard renderer's
	// selection.
	backgroundColor = navStyles.nav.bg;
	textColor = navStyles.nav.fg;
	selectionColor = navStyles.selected.bg;
	selectedTextColor = navStyles.selected.fg;

	if (this.navStyles.accordionButtonWidth > 0) {
	    accordionButtonWidth = this.navStyles.accordionButtonWidth;
	}
	if (this.navStyles.accordionVertSpacing > -1) {
	    accordionSpacing = this.navStyles.accordionVertSpacing;
	}
	if (this.navStyles.accordionIndent > -1) {
	    accordionIndent = this.navStyles.accordionIndent;
	}

    }

    public class RtTreeCellRenderer extends DefaultTreeCellRenderer {

	public RtTreeCellRenderer() {

	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

	    // The font is set before the superclass configures the label, so its text and size use the
	    // custom font.
	    applyFontInfo(this, sel);
	    invalidate();

	    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

	    // Colors are applied after the superclass call, overriding the defaults it set.
	    if (sel && selectedTextColor != null) {
		setForeground(selectedTextColor);
	    } else if (textColor != null) {
		setForeground(textColor);
	    }
	    if (selectionColor != null) {
		setBackgroundSelectionColor(selectionColor);
	    }
	    if (backgroundColor != null) {
		setBackgroundNonSelectionColor(backgroundColor);
	    }

	    return(this);
	}
	
	/**
	 * With a custom font the width is computed from the glyphs: icon-text gap plus 16, plus each
	 * character's width, plus one per character. For text "Abc" with gap 4 and widths 8, 7, 6 this
	 * gives 4 + 16 + 21 + 3 = 44; the height stays the superclass value.
	 */
	public Dimension getPreferredSize() {
	    Dimension dim = super.getPreferredSize();
	    if (!hasCustomFont) return(dim);
	    FontMetrics fontMet = getFontMetrics(getFont());
	    char[] chars = this.getText().toCharArray();
	    int width = this.getIconTextGap()+16; // + icon - slop factor
	    for (char ch : chars) {
		width += fontMet.charWidth(ch);
	    }
	    dim.width = width+this.getText().length();  // character slop factor
	    return(dim);
	}
	
    }


    /**
     * Draws each row as a JButton used only as a painting stamp; branches and leaves differ in
     * alignment and width. The constructor fills missing outer color fields from the look and
     * feel, writing them back to the shared fields. If the look and feel offers a
     * "Button.gradient" list of at least five entries, it builds normal and selected gradient
     * variants; otherwise gradients are turned off for the whole manager.
     */
    public class AccordionCellRenderer extends JButton implements TreeCellRenderer {
	private boolean leaf;
	private boolean highlighted;
	private List<Object> selectedGradient;
	private List<Object> normalGradient;
	private List baseGradient;

	public AccordionCellRenderer() {
	    super();
	    setMargin(new Insets(0,2,0,2));
	    setRolloverEnabled(true);
	    // The selected background defaults to a darker shade of the normal one, and the selected
	    // foreground to the normal foreground.
	    boolean useSystemColor = defaultBackground == null;
	    if (useSystemColor) {
		defaultBackground = UIManager.getColor("Button.background");
	    }
	    boolean useSystemColorSel = selectedBackground == null;
	    if (useSystemColorSel) {
		selectedBackground = defaultBackground.darker();
	    }
	    if (defaultForeground == null) {
		defaultForeground = UIManager.getColor("Button.foreground");
	    }
	    if (selectedForeground == null) {
		selectedForeground = defaultForeground;
	    }

	    if (!gradientEnabled) {
		return;
	    }

	    Object obj = UIManager.get("Button.gradient");
	    // Entries 0 and 1 are treated as Floats and entries 2 to 4 as colors, as the casts and
	    // sets below assume.
	    if (!(obj instanceof List) || ((List)obj).size() < 5) {
		gradientEnabled = false;
		return;
	    }

	    baseGradient = (List) obj;
	    Float f = (Float) baseGradient.get(0);
	    boolean navStylesSet = navStyles != null && navStyles.haveColorInfo;
	    // Three sources: system colors keep the look-and-feel gradient unchanged; navigation-style
	    // colors zero both ratios and use the background, brightened by 0.5 when its gradient flag
	    // is set; XML colors shade the background darker and brighter by 0.85.
	    if (useSystemColor) {
		normalGradient = baseGradient;
	    } else if (navStylesSet) {

		normalGradient = new ArrayList(baseGradient);
		normalGradient.set(0, new Float(0.0D));
		normalGradient.set(1, new Float(0.0D));

        Color baseColor = defaultBackground;
        if (navStyles.def.gradFlag) {
            baseColor = brighterColor(baseColor, 0.5D);
        }
        normalGradient.set(2, new ColorUIResource(baseColor));

		normalGradient.set(4, new ColorUIResource(defaultBackground));
 	    } else {
		normalGradient = new ArrayList(baseGradient);
		normalGradient.set(2, new ColorUIResource(darkerColor(defaultBackground, 0.85D)));
		normalGradient.set(3, new ColorUIResource(brighterColor(defaultBackground, 0.85D)));
		normalGradient.set(4, new ColorUIResource(defaultBackground));
	    }
	    selectedGradient = new ArrayList(normalGradient);
	    // The selected variant inverts the first ratio: a value of 0.3 would become 0.7.
	    selectedGradient.set(0, Float.valueOf(1f - f.floatValue()));
	    if (useSystemColorSel) {
		selectedGradient.set(2, normalGradient.get(4));
		selectedGradient.set(3, new ColorUIResource(((ColorUIResource)normalGradient.get(3)).darker()));
		selectedGradient.set(4, baseGradient.get(2));
	    } else if (navStylesSet) {
		// This branch copies normalGradient again, so the inverted ratio is discarded and entry 0
		// stays 0.0.
		selectedGradient = new ArrayList(normalGradient);
        Color baseColor = selectedBackground;
        if (navStyles.selected.gradFlag) {
            baseColor = brighterColor(baseColor, 0.5D);
        }
        selectedGradient.set(2, new ColorUIResource(baseColor));
		selectedGradient.set(4, new ColorUIResource(selectedBackground));
	    } else {
		selectedGradient.set(4, new ColorUIResource(brighterColor(selectedBackground, 0.85D)));
		selectedGradient.set(3, new ColorUIResource(selectedBackground));
		selectedGradient.set(2, new ColorUIResource(darkerColor(defaultBackground, 0.85D)));
	    }
	}

	/**
	 * Leaves are centered and branches left-aligned. An expanded branch counts as highlighted, so
	 * its header keeps the selected colors while open. Background color is set only without
	 * gradients, because the gradient otherwise paints the face.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
	    this.leaf = leaf;
	    applyFontInfo(this, selected);
	    setText(tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus));
	    setHorizontalAlignment(this.leaf ? SwingConstants.CENTER : SwingConstants.LEFT);
	    highlighted = selected || expanded;
	    setForeground(highlighted ? selectedForeground : defaultForeground);
	    if (!gradientEnabled) {
		setBackground(highlighted ? selectedBackground : defaultBackground);
	    }
	    setEnabled(tree.isEnabled());
	    return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
	    if (!gradientEnabled || baseGradient == null) {
		super.paintComponent(g);
		return;
	    }
	    Object prev = UIManager.get("Button.gradient");
	    Object curr = highlighted ? selectedGradient : normalGradient;
	    if (prev != curr) {
		// swap in this cell's gradient for this paint only
		UIManager.put("Button.gradient", curr);
	    }
	    super.paintComponent(g);
	    if (prev != curr) {
		UIManager.put("Button.gradient", prev);
	    }
	}

	@Override
	public Dimension getPreferredSize() {
	    Dimension dim = super.getPreferredSize();
	    if (accordionButtonWidth > 0) {
		dim.width = accordionButtonWidth;
	    }
	    if (accordionSpacing > 0) {
		dim.height += accordionSpacing;
	    }
	    if (leaf) {
		dim.width -= accordionIndent * 2;
	    }
	    return dim;
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
	    // Removes the spacing again when placed, so a 25-pixel row draws a 20-pixel button with a
	    // 5-pixel gap below it.
	    super.setBounds(x, y, width, height-accordionSpacing);
	}

	/**
	 * Layout, repaint and most property-change calls are dropped because the stamp is never part
	 * of a live layout; only the "text" change is passed on.
	 */
	@Override
	public void validate() {}
	@Override
	public void invalidate() {}
	@Override
	public void revalidate() {}
	@Override
	public void repaint(long tm, int x, int y, int width, int height) {}
	@Override
	public void repaint(Rectangle r) {}
	@Override
	public void repaint() {}
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
	    if (propertyName == "text") {
		super.firePropertyChange(propertyName, oldValue, newValue);
	    }
	}
	public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {}
	public void firePropertyChange(String propertyName, char oldValue, char newValue) {}
	public void firePropertyChange(String propertyName, short oldValue, short newValue) {}
	public void firePropertyChange(String propertyName, int oldValue, int newValue) {}
	public void firePropertyChange(String propertyName, long oldValue, long newValue) {}
	public void firePropertyChange(String propertyName, float oldValue, float newValue) {}
	public void firePropertyChange(String propertyName, double oldValue, double newValue) {}
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}

    }

    /**
     * Navigation styles with a positive font index take precedence: the GmsModel font for that
     * index is used, with the selected style's index and size when selected and size 12 when none
     * is given. Otherwise a java.awt.Font is built from fontName, a size (style size, then
     * fontSize, then the current size) and the style words. For example no index but size 14
     * yields the current family at 14 points.
     */
    private void applyFontInfo(Component comp, boolean selected) {
	if (!hasCustomFont) return;
	int size = 0;
	if (navStyles != null) {
	    int f = navStyles.def.fontIndex;
	    size = navStyles.def.fontSize;
	    if (selected) {
		if (navStyles.selected.fontIndex > 0) f = navStyles.selected.fontIndex;
		if (navStyles.selected.fontSize > 0) size = navStyles.selected.fontSize;
	    }
	    if (f > 0) {
		if (size < 1) size = 12;
		if (fontModel == null) {
		    fontModel = new GmsModel();
		}
		comp.setFont(fontModel.getFont(size, f));
		return;
	    }
	}
	Font font = comp.getFont();
	if (font == null) {
	    // Falls back to the tree's font, then to the decoded SansSerif font, so there is always a
	    // base font.
	    font = tree.getFont();
	}
	if (font == null) {
	    font = Font.decode("SansSerif");
	}
	String family = fontName;
	if (family == null) family = font.getFamily();
	int theSize = size;
	if (theSize <= 0) theSize = fontSize;
	if (theSize <=0) theSize = font.getSize();

	int style = font.getStyle();
	// fontStyle is lowercase here, so "bold italic" becomes BOLD | ITALIC and text with neither
	// word becomes PLAIN.
	if (fontStyle != null) {
	    style = 0;
	    if (fontStyle.indexOf("italic") > -1) style |= Font.ITALIC;
	    if (fontStyle.indexOf("bold") > -1) style |= Font.BOLD;
	    if (style == 0) {
		style = Font.PLAIN;
	    }
	}



	comp.setFont(new Font(family, style, theSize));
    }

    /**
     * Both helpers delegate to GmsJRtViewConfigHandler; factor is passed through unchanged.
     */
    public Color brighterColor(Color c, double factor) {
	return(GmsJRtViewConfigHandler.brighterColor2(c, factor));
    }

    public Color darkerColor(Color c, double factor) {
	return(GmsJRtViewConfigHandler.darkerColor(c, factor));
    }


    /**
     * Turns nested begin/end events into a node hierarchy using a stack: nodeBegin adds a node
     * under the stack top and pushes it, nodeEnd pops. Nodes are kept by uri, so a second begin
     * with the same uri reuses the node and adds it under the new parent.
     */
    public class MyDataModel {

	public DefaultMutableTreeNode topTreeNode;

	DefaultMutableTreeNode dummyRoot;

	/**
	 * Keyed by uri; the XML handler always supplies a non-null uri, falling back to the label.
	 */
	Hashtable nodesByUri = new Hashtable(); // hash uri → node
	int nodeStackDepth = 0;
	/**
	 * Fixed capacity of 32 entries, including any base node pushed by setTopNode.
	 */
	DefaultMutableTreeNode nodeStack[] = new DefaultMutableTreeNode[32];
	

	/**
	 * navStyles is read at construction time, so it must already be set on the outer object.
	 */
	public MyDataModel() {
	    // if we have navstyles, defer to a dummyRoot
	    if (navStyles != null) {
		makeDummyRoot();
	    }
	}

	/**
	 * The placeholder root is pushed as the stack base and made topTreeNode, so every top-level
	 * file node becomes its child; its label is null.
	 */
	private void makeDummyRoot() {
	    MyDataNode dataNode = new MyDataNode(null, "__root", (String) null, (String)null, (String)null, (String) null);
	    dummyRoot = new DefaultMutableTreeNode(dataNode);
	    setTopNode(dummyRoot);
	    topTreeNode = dummyRoot;
	}

	/**
	 * True once a base node is on the stack; endElement then unwinds to depth 1 instead of 0.
	 */
	private boolean hasTopNode;

	public void createModel() {
	}

	public DefaultMutableTreeNode getRootTreeNode() {
	    return(topTreeNode);
	}

	/**
	 * Pushes the base node without popping anything first.
	 */
	public void setTopNode(DefaultMutableTreeNode topNode) {
	    this.nodeStack[this.nodeStackDepth++] = topNode;
	    hasTopNode = true;
	}

	/**
	 * The first node begun becomes topTreeNode when there is none; each node is attached to the
	 * current stack top, if any, then pushed.
	 */
	public DefaultMutableTreeNode nodeBegin(MyDataNode mdn) {
	    if (mdn == null) return(null);
	    DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) nodesByUri.get(mdn.uri);
	    if (dmtn == null) {
		dmtn = new DefaultMutableTreeNode(mdn);
		nodesByUri.put(mdn.uri, dmtn);
	    }
	    if (topTreeNode == null) {
		topTreeNode = dmtn;
	    }
	    if (nodeStackDepth > 0) {
		nodeStack[nodeStackDepth-1].add(dmtn);
	    }
	    nodeStack[nodeStackDepth++] = dmtn;
	    return(dmtn);
	}
	
	/**
	 * Pops and clears the top slot; an empty stack is left as is.
	 */
	public void nodeEnd() {
	    if (nodeStackDepth <= 0) return;
	    nodeStack[nodeStackDepth-1] = null;
	    nodeStackDepth--;
	}

	public int getNodeDepth() {
	    return(nodeStackDepth);
	}

	/**
	 * Debug print of the tree breadth-first, indented two spaces per level.
	 */
	public void dump() {
	    System.out.println("=======================================");
	    Enumeration eNum = topTreeNode.breadthFirstEnumeration();
	    while (eNum.hasMoreElements()) {
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) eNum.nextElement();
		MyDataNode dn = (MyDataNode) dmtn.getUserObject();
		int level = dmtn.getLevel();
		while (level-- > 0) System.out.print("  ");
		System.out.print(dn.type+" '"+dn.name+"' '"+dn.uri+"'");
		System.out.println();
	    }
	    System.out.println("=======================================");
	}

	/**
	 * Parses the file synchronously; nodes are added to this model as elements arrive.
	 */
	public void readDataModelFile(String filename) {
	    MyDataModelXmlHandler handler = new MyDataModelXmlHandler(filename);
	    handler.setDataModel(this);
	    handler.setDebugLevel(0);
	    handler.processConfigFile();
	}

	private GmsRtViewXmlDsParser parser;
	/**
	 * The handler's constructor takes over the parser's document handler and opens navtree from
	 * attrs; the outer parser keeps driving, and events come here until finish hands the handler
	 * back.
	 */
	private void subsumeParser(GmsRtViewXmlDsParser parser, AttributeList attrs) {
	    this.parser = parser;
	    MyDataModelXmlHandler handler = new MyDataModelXmlHandler(parser.xmlParser, attrs);
	    handler.setDataModel(this);
	    handler.setDebugLevel(0);

	}

	/**
	 * Restores the outer parser as document handler and reports the tree to it as a "navtree"
	 * table. Preorder numbering gives each parent its id before its children: root A with children
	 * B and C gives ids 1, 2, 3, and B and C list 1 as parent. The dummy root is skipped and keeps
	 * its empty id.
	 */
	private void finish() {
	    if (parser == null) return;
	    parser.xmlParser.setDocumentHandler(parser);

	    GmsTabularData data = new GmsTabularData();
	    data.addColumn("Node ID", 256);
	    data.addColumn("Parent ID", 256);
	    data.addColumn("Label", 256);
	    data.addColumn("Display", 256);
	    data.addColumn("Subs", 256);

	    if (topTreeNode == null) {
		parser.endTable(data, "navtree");
	    }
	    int id = 0;
	    Enumeration eNum = topTreeNode.preorderEnumeration();
	    while (eNum.hasMoreElements()) {
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) eNum.nextElement();
		if (dmtn == dummyRoot) continue;
		id++;
		MyDataNode dn = (MyDataNode) dmtn.getUserObject();
		dn.nodeId = String.valueOf(id);
		int col = 0;
		int row = data.getNumRows();
		data.addRow("");
		data.setCellValue(dn.nodeId, row, col++);
		if (dmtn.getParent() != null) {
		    DefaultMutableTreeNode pn = (DefaultMutableTreeNode) dmtn.getParent();
		    MyDataNode pn2 = (MyDataNode) pn.getUserObject();
		    data.setCellValue(pn2.nodeId, row, col++);
		}

		data.setCellValue(dn.label, row, col++);
		data.setCellValue(dn.name, row, col++);

		data.setCellValue(dn.subs != null ? dn.subs.trim() : "", row, col++);

	    }
	    parser.endTable(data, "navtree");

	}
    }

    /**
     * SAX handler for the navtree format: navtree must open first; node elements build the model,
     * while treefont, treecolor and accordion set shared display fields. Subtrees under a
     * disallowed display are skipped by depth, and errors and warnings print with file and line
     * until a cap is hit.
     */
    public class MyDataModelXmlHandler implements DocumentHandler {
	String fileName;
	GmsXMLParser xmlParser;
	private boolean navtreeActive = false;
	String versionString = null;
	double versionNumber = 0;
	String maxVersionString = "3.1";
	double maxVersion = 3.1;

	private int debugLevel = 0;

	int errorCount = 0;
	int maxErrors = 40;
	int warningCount = 0;
	int maxWarnings = 40;

	MyDataModel dataModel = null;
	/**
	 * -1 means no subtree is being skipped; otherwise it holds the depth of the disallowed node
	 * whose descendants are ignored.
	 */
	private int skipNodeDepth = -1;
	private int nodeDepth = 0;

	public MyDataModelXmlHandler() {
	    xmlParser = new GmsXMLParser();
	    xmlParser.setDocumentHandler(this);
	}

	public MyDataModelXmlHandler(String filename) {
	    this();
	    this.fileName = filename;
	    xmlParser.setFilename(fileName);
	}

	/**
	 * The caller's start tag has already been consumed, so navtree is initialized here from its
	 * attributes; a SAXException from that step is ignored.
	 */
	private MyDataModelXmlHandler(GmsXMLParser parser, AttributeList attrs) {
	    xmlParser = parser;
	    xmlParser.setDocumentHandler(this);
	    try {initializeElement("navtree", attrs);} catch (SAXException se) {}
	 }

	public void setInitializationFileName(String filename) {
	    this.fileName = filename;
	}

	public void setDataModel(MyDataModel dataModel) {
	    this.dataModel = dataModel;
	}

	/**
	 * Levels above 0 print element traces; above 1 the parser's own debug output is also turned
	 * on.
	 */
	public void setDebugLevel(int level) {
	    debugLevel = level;
	    if (debugLevel > 1 && xmlParser != null) {
		xmlParser.setDebugFlag(true);
	    }
	}

	public void processConfigFile(InputStream is) {
	    errorCount = 0;
	    warningCount = 0;
	    navtreeActive = false;
	    xmlParser.parse(is);
	}

	/**
	 * A missing file has already been reported by processConfigFileForReal, so the exception is
	 * dropped.
	 */
	public void processConfigFile() {
	    try {
		processConfigFileForReal();
	    } catch (FileNotFoundException fe) {}

	}		
	public void processConfigFileForReal() throws FileNotFoundException {
	    navtreeActive = false;

	    // A null reader is treated as a missing file: an error is printed and
	    // FileNotFoundException is thrown before parsing.
	    BufferedReader r = GMS.openBufferedReader(fileName);
	    if (r == null) {
		System.out.println("ERROR: Cannot find file: "+fileName);
		throw(new FileNotFoundException(fileName+" not found."));
	    }

	    errorCount = 0;
	    warningCount = 0;
	    xmlParser.parse(r);
	    try {r.close();} catch (IOException ie) {}
	    
	    r = null;
	    navtreeActive = false;
	}

	// DocumentHandler interface

	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
	}

	/**
	 * For file-based reads the model has no outer parser, so finish returns at once.
	 */
	public void endDocument() throws SAXException {
	    dataModel.finish();
	}

	public void startElement(String name, AttributeList attrs) throws SAXException {
	    if (debugLevel > 0) {
		System.out.println("... startElement("+name+", "+attrs.getLength()+")");
		dumpAttributes(name, attrs);
	    }
	    // Failures are reported and the stack trace printed, so the parse carries on with later
	    // elements.
	    try {
		initializeElement(name, attrs);
	    } catch (Exception e) {
		doERROR("got exception (2): "+e);
		e.printStackTrace();
	    }
	}

	private void initializeElement( String name, AttributeList attrs) throws SAXException {
	    // Only one navtree may be active; a second one is warned about and ignored.
	    if (name.equalsIgnoreCase("navtree")) {
		if (navtreeActive) {
		    doWARNING("navtree already active");
		    return;
		}

		versionString = attrs.getValue("version");
		versionNumber = getVersionNumber(attrs);
		if (debugLevel > 0) {
		    System.out.println("SL xml version = "+versionString);
		}
		// Backslash quoting is turned on only when the file carries no version attribute.
		xmlParser.setBackslashQuoteFlag(versionString == null);

		navtreeActive = true;
		return;
	    }

	    if (!navtreeActive) {
		doERROR("navtree not active");
		return;
	    }

	    // Depth counts every node, including skipped ones, so skipped subtrees can be closed
	    // correctly. For display "main.rtv" with subs "S" the node gets display "main" and uri
	    // "main S"; without a display, subs is cleared and the uri falls back to the label.
	    if (name.equalsIgnoreCase("node")) {
		nodeDepth++;
		if (skipNodeDepth > -1 && skipNodeDepth < nodeDepth) return;
		warnInvalidNodeAttributes(attrs);
		String display = getAttributeValue(attrs, "display");
		if (display != null && display.endsWith(".rtv")) {
		    display = display.substring(0, display.length()-4);
		}
		// A display the application manager disallows marks this depth, so this node and
		// everything below it is left out.
		if (display != null && !appManager.isAllowed(display)) {
		    skipNodeDepth = nodeDepth;
		    return;
		}
		String label = getAttributeValue(attrs, "label");
		if (label == null || label.equals("")) {
		    label = display;
		}
		if (label == null) label = "";
		
		String type = getAttributeValue(attrs, "type");
		if (type == null) type = "-";
		String mode = getAttributeValue(attrs, "mode");
		if (mode == null) mode = "-";
		String state = getAttributeValue(attrs, "state");
		if (state == null) state = "-";
		String subs = getAttributeValue(attrs, "subs");
		if (subs == null) subs = "";
		if (display == null) subs = "";
		String uri = display;
		if (!subs.equals("")) {
		    uri = display+" "+subs;
		}
		if (uri == null) uri = label;
		MyDataNode dataNode = new MyDataNode(uri, display, type, "", display, "", label, mode, subs);
		// A second top-level node without a base node is warned about but still added.
		if (dataModel.topTreeNode != null && dataModel.getNodeDepth() == 0) {
		    doWARNING("cannot have more than one top node.");
		}
		if (dataModel != null) {
		    dataModel.nodeBegin(dataNode);
		}
		return;
	    }

	    // When navigation styles are set, they take precedence
	    // over the font and color info from this file.

	    if (name.equalsIgnoreCase("treefont")) {
		// Navigation styles override file fonts, so the element is ignored when they are set.
		if (navStyles != null) return;
		warnInvalidFontAttributes(attrs);

		hasCustomFont = true;
		fontName = getAttributeValue(attrs, "name");
		fontSize = getIntAttrValue(attrs, "size", 0);
		fontStyle = getAttributeValue(attrs, "style");
		if (fontStyle != null) {
		    fontStyle = fontStyle.toLowerCase();
		}
		
		return;
	    }

	    if (name.equalsIgnoreCase("treecolor")) {
		if (navStyles != null) return;
		warnInvalidColorAttributes(attrs);

		String t = getAttributeValue(attrs, "text");
		if (t != null) textColor = decodeColor(t);

		String b = getAttributeValue(attrs, "background");
		if (b != null) backgroundColor = decodeColor(b);

		String s = getAttributeValue(attrs, "selection");
		if (s != null) selectionColor = decodeColor(s);

		return;
	    }

	    // Metrics apply even with navigation styles; buttonWidth is read after buttonSize and wins
	    // when both appear. Each color attribute that is absent resets its field to null, so the
	    // renderer falls back to system colors.
	    if (name.equalsIgnoreCase("accordion")) {
		accordionButtonWidth = getIntAttrValue(attrs, "buttonSize", accordionButtonWidth);
		accordionButtonWidth = getIntAttrValue(attrs, "buttonWidth", accordionButtonWidth);
		accordionSpacing = getIntAttrValue(attrs, "spacing", accordionSpacing);
		accordionIndent = getIntAttrValue(attrs, "indent", accordionIndent);

		if (navStyles != null) {
		    return;
		}
		String gradient = getAttributeValue(attrs, "gradient");
		if (gradient != null) {
		    gradientEnabled = "true".equalsIgnoreCase(gradient);
		}

		defaultBackground = getColorAttrValue(attrs, "background", null);
		selectedBackground = getColorAttrValue(attrs, "selectedBackground", null);
		defaultForeground = getColorAttrValue(attrs, "foreground", null);
		selectedForeground = getColorAttrValue(attrs, "selectedForeground", null);

		return;
	    }	    

	    doERROR("unknown XML element: "+name);
	}

	/**
	 * Tries numeric forms first, such as "#FF0000" or "0xFF0000", then a public static Color field
	 * with that exact name, such as "red" or "RED"; anything else prints an error and gives null.
	 */
	private Color decodeColor(String t) {
	    try {
		return(Color.decode(t));
	    } catch (Exception e) {

	    }

	    try {
		Class clazz = Color.class;
		Field field = clazz.getField(t);
		Object obj = field.get(null);
		return((Color) obj);
	    } catch (Exception e) {

	    }

	    System.out.println("ERROR: can't decode color string: "+t);
	    return(null);
	}

	/**
	 * Attribute names are checked case-insensitively against the names initializeElement reads;
	 * others only produce a warning.
	 */
	private void warnInvalidNodeAttributes(AttributeList attrs) {
	    int nattrs = attrs.getLength();
	    for (int i = 0; i < nattrs; i++) {
		String attrName = attrs.getName(i);
		if (attrName.equalsIgnoreCase("display") ||
		    attrName.equalsIgnoreCase("type") ||
		    attrName.equalsIgnoreCase("label") ||
		    attrName.equalsIgnoreCase("mode") ||
		    attrName.equalsIgnoreCase("state") ||
		    attrName.equalsIgnoreCase("subs")) continue;
		else {
		    doWARNING("invalid node attribute: "+attrName);
		}
		
	    }
	}

	private void warnInvalidFontAttributes(AttributeList attrs) {
	    int nattrs = attrs.getLength();
	    boolean doHint = false;
	    for (int i = 0; i < nattrs; i++) {
		String attrName = attrs.getName(i);
		if (attrName.equalsIgnoreCase("name") ||
		    attrName.equalsIgnoreCase("size") ||
		    attrName.equalsIgnoreCase("style")) continue;
		else {
		    doHint = true;
		    doWARNING("invalid treefont attribute: "+attrName);
		}
	    }
	    if (doHint) {
		System.out.println("valid treefont attributes are: name, style, size");
	    }
	}

	private void warnInvalidColorAttributes(AttributeList attrs) {
	    int nattrs = attrs.getLength();
	    boolean doHint = false;
	    for (int i = 0; i < nattrs; i++) {
		String attrName = attrs.getName(i);
		if (attrName.equalsIgnoreCase("text") ||
		    attrName.equalsIgnoreCase("background") ||
		    attrName.equalsIgnoreCase("selection")) continue;
		else {
		    doHint = true;
		    doWARNING("invalid treecolor attribute: "+attrName);
		}
	    }
	    if (doHint) {
		System.out.println("valid treecolor attributes are: text, background, selection");
	    }

	}


	/**
	 * Closing navtree warns about and pops any nodes left open down to the base node, then calls
	 * finish.
	 */
	public void endElement(String name) throws SAXException {
	    if (debugLevel > 0) {
		System.out.println("... endElement("+name+")");
	    }

	    if (!navtreeActive) {
		doERROR("navtree not active");
		return;
	    }

	    if (name.equalsIgnoreCase("navtree")) {
		navtreeActive = false;
		if (dataModel == null) return;
		while (dataModel.getNodeDepth() > (dataModel.hasTopNode ? 1 : 0)) {
		    doWARNING("node not terminated");
		    dataModel.nodeEnd();
		}
		dataModel.finish();
		return;
	    }

	    if (name.equalsIgnoreCase("node")) {

		// Inside a skipped subtree nothing was pushed, so closing those nodes only adjusts the
		// depth; closing the skipped node itself ends skipping.
		if (skipNodeDepth > -1 && skipNodeDepth < nodeDepth) {
		    nodeDepth--;
		    return;
		}
		if (skipNodeDepth > -1 && skipNodeDepth == nodeDepth) {
		    skipNodeDepth = -1;
		    return;
		} else {
		    nodeDepth--;
		}
		if (dataModel == null) return;
		// An end tag with an empty stack is warned about instead of popping.
		if (dataModel.getNodeDepth() <= 0) {
		    doWARNING("node not active");
		    return;
		}
		dataModel.nodeEnd();
		return;
	    }

	    if (
		name.equalsIgnoreCase("treefont") ||
		name.equalsIgnoreCase("treecolor") ||
		name.equalsIgnoreCase("accordion")
	    ) {
		return;
	    }

	    doERROR("unknown XML element: "+name);

	}

	/**
	 * Case-insensitive lookup; the first matching attribute wins, and null means absent.
	 */
	protected String getAttributeValue(AttributeList attrs, String attrName) {
	    int nattrs = attrs.getLength();
	    for (int i = 0; i < nattrs; i++) {
		String curAttrName = attrs.getName(i);
		if (curAttrName.equalsIgnoreCase(attrName)) {
		    return(attrs.getValue(i));
		}
	    }
	    return(null);
	}

	/**
	 * A non-integer value such as "12px" reports an error and yields the default.
	 */
	protected int getIntAttrValue(AttributeList attrs, String attrName, int defaultValue) {
	    String value = getAttributeValue(attrs, attrName);
	    int intValue = defaultValue;
	    if (value != null) {
		try {
		    intValue = Integer.valueOf(value).intValue();
		} catch (NumberFormatException nfe) {
		    doERROR("Invalid integer value: "+value);
		}
	    }
	    return(intValue);
	}

	protected double getDoubleAttrValue(AttributeList attrs, String attrName, double defaultValue) {
	    String value = getAttributeValue(attrs, attrName);
	    double value2 = defaultValue;
	    if (value != null) {
		try {
		    value2 = Double.valueOf(value).doubleValue();
		} catch (NumberFormatException nfe) {
		    doERROR("Invalid numeric value: "+value);
		}
	    }
	    return(value2);
	}

	/**
	 * A missing or undecodable color yields defaultValue.
	 */
	protected Color getColorAttrValue(AttributeList attrs, String attrName, Color defaultValue) {
	    Color value = null;
	    String colorName = getAttributeValue(attrs, attrName);
	    if (colorName != null) {
		value = decodeColor(colorName);
	    }
	    return(value != null ? value : defaultValue);
	}

	/**
	 * "2.0" gives 2.0; "0.5" reports an error and gives 0; "4.0" reports a newer-version error but
	 * is still returned. Text that does not parse reports an error, stays 0 and then also fails
	 * the minimum check.
	 */
	private double getVersionNumber(AttributeList attrs) {
	    String vs = attrs.getValue("version");
	    double vn = 0;
	    if (vs == null || vs.equals("")) return(vn);
	    try {
		vn = Double.valueOf(vs).doubleValue();
	    } catch (Exception e) {
		doERROR("version must be of form N.N");
	    }
	    if (vn < 1) {
		doERROR("version must be >= 1.0");
		vn = 0;
	    }
	    if (vn > maxVersion) {
		doERROR("this file was created with a newer version of RTView and may not be compatible with your version. XML version: "+vn+" > "+maxVersion);
	    }
	    return(vn);
	}

	private void dumpAttributes(String name, AttributeList attrs) {
	    if (attrs == null) return;
	    for (int i = 0; i < attrs.getLength(); i++) {
		String attrName = attrs.getName(i);
		String attrValue = attrs.getValue(i);
		System.out.println("... ... "+attrName+" = "+attrValue);
	    }
	}

	/**
	 * Element text is not used by this format.
	 */
	public void characters(char[] text, int start, int length) throws SAXException {
	    String str = new String(text, start, length);
	}
	public void ignorableWhitespace(char[] text, int start, int length) throws SAXException {
	}

	public void processingInstruction(String target, String data) throws SAXException {
	    System.out.println("... pi = <"+target+"> <"+data+">");
	}


	/**
	 * Prints the first 39 errors with file name and parser line number; the 40th prints a limit
	 * notice to stderr and later ones are silent. doWARNING follows the same scheme.
	 */
	protected void doERROR(String str) {
	    String gfn = getFileName(fileName);
	    errorCount++;
	    if (errorCount == maxErrors) {
		System.err.println("ERROR: "+gfn+", *** max error count reached ...");
		return;
	    }
	    if (errorCount > maxErrors) return;
	    System.out.println("ERROR: "+gfn+":"+xmlParser.getLineNumber()+", "+str);
	}

	protected void doWARNING(String str) {
	    String gfn = getFileName(fileName);
	    warningCount++;
	    if (warningCount == maxWarnings) {
		System.err.println("WARNING: "+gfn+", *** max warning count reached ...");
		return;
	    }
	    if (warningCount > maxWarnings) return;
	    System.out.println("WARNING: "+gfn+":"+xmlParser.getLineNumber()+", "+str);
	}

        /**
         * Keeps the part after the last slash or backslash: "cfg\nav\tree.xml" gives "tree.xml",
         * and null gives "".
         */
        String getFileName(String s) {
	    int n = -1;
	    if (s == null) return("");
	    n = s.lastIndexOf("/");
	    int nb = s.lastIndexOf("\\");
	    if (nb > n) {
		n = nb;
	    }
	    return(s.substring(n+1));
        }

    }

    /**
     * Per-node data held as the tree node's user object; its toString supplies the label the JTree
     * displays.
     */
    public class MyDataNode {
	public String type;
	public String label;
	public String dd;
	public String uri;
	public String name;
	public String description;
	public Object data;
	public String tagName; // for XML file it is node/@label
	public String mode;
	public String subs;
	public Vector subStrings;
	public Vector subValues;
	/**
	 * Assigned by MyDataModel.finish; read back as a parent id when children are written.
	 */
	private String nodeId = "";
	
	/**
	 * Leaves uri null, so matches(String) never selects such a node.
	 */
	public MyDataNode(String label, String dd) {
	    this.uri = null;
	    this.label = label;
	    this.dd = dd;
	    this.name = label;
	    this.type = "";
	    this.description = "<Test Description>";
	    this.tagName = null;
	    this.mode = "";
	    this.subs = "";
	}

	/**
	 * label is overwritten by tagName, so the label argument has no lasting effect.
	 */
	public MyDataNode(String uri, String name, String description, String label, String dd, String tagName) {
	    this.uri = uri;
	    this.name = name;
	    this.type = "";
	    this.description = description;
	    this.label = label;
	    this.dd = dd;
	    this.tagName = tagName;
	    this.label = tagName;
	    this.mode = "";
	    this.subs = "";
	}

	/**
	 * label again takes tagName. A non-empty subs is parsed into parallel subStrings and subValues
	 * vectors; with empty subs they stay null, which findNodeByRtvNameAndSubs treats as matching
	 * any substitutions.
	 */
	public MyDataNode(String uri, String name, String type, String description, String label, String dd, String tagName, String mode, String subs) {
	    this.uri = uri;
	    this.name = name;
	    this.type = type;
	    this.description = description;
	    this.label = label;
	    this.dd = dd;
	    this.tagName = tagName;
	    this.label = tagName;
	    this.mode = mode;
	    this.subs = subs;
	    if (subs == null || subs.equals("")) {
	    } else {
		subStrings = new Vector();
		subValues = new Vector();
		GmsRtViewPanel.parseSubStrings(subs, subStrings, subValues);
		for (int i = 0; i < subStrings.size(); i++) {
		    String s = (String) subStrings.elementAt(i);
		    String v = (String) subValues.elementAt(i);
		}
	    }
	}

	public void setLabel(String label) {
	    this.label = label;
	}

	public void setUri(String uri) {
	    this.uri = uri;
	}

	public void setSubs(String subs) {
	    this.subs = subs;
	    if (subs == null || subs.equals("")) {
	    } else {
		subStrings = new Vector();
		subValues = new Vector();
		GmsRtViewPanel.parseSubStrings(subs, subStrings, subValues);
		for (int i = 0; i < subStrings.size(); i++) {
		    String s = (String) subStrings.elementAt(i);
		    String v = (String) subValues.elementAt(i);
		}
	    }

	}

	/**
	 * JTree shows this value, so a null label shows as empty.
	 */
	public String toString() {
	    return(label);
	}

	public void dump() {
	    System.out.println("MyDataNode: "+uri+" '"+name+"' '"+description+"'");
	}

	/**
	 * Compares by uri only; a null uri never matches.
	 */
	public boolean matches(String uri2) {
	    if (this.uri != null && this.uri.equals(uri2)) return(true);
	    return(false);
	}

	/**
	 * The object's icon "uri" variable is checked first. Otherwise dd minus its first seven
	 * characters must occur in the drill-down target at an index above zero; a dd of seven
	 * characters or fewer leaves an empty string, found at index 0, so it does not match.
	 */
	public boolean matches(GmsNetObject obj) {
	    if (obj == null) return(false);

	    String drillDown = "";
	    if (this.dd.length() > 6) {
		drillDown = this.dd.substring(7);
	    }

	    String target = obj.getDrillDownTarget();
	    String uri = obj.getIcon().getGmsStringVar("uri");
	    if (uri != null && uri.equals(this.uri)) return(true);
	    if (target == null || target.equals("")) return(false);

	    if (target.indexOf(drillDown) > 0) return(true);
	    return(false);
	}

    }
}
