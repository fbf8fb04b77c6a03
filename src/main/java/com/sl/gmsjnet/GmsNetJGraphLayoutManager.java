/*
 * Positions the nodes of a network with one of the JGraph layout algorithms and writes the results
 * back into the x and y fields of each GmsNetNode. doLayout copies nodes and links out of the
 * element lists and can drop repeated links. It builds AnalysisNode records for the hierarchy
 * analysis, wraps the visible nodes and links as GmsJGraphNode and GmsJGraphLink, and hands them
 * to JGraphLayoutInit, which fills a JGraph and runs the chosen layout on its own thread. The
 * calling thread waits on the JGraphLayoutInit monitor until setFacade stores the finished facade,
 * then converts the locations through the panel, can snap and rescale them, aligns roots and
 * updates the panel. Options sit in one map filled by a constructor, the setters or an option
 * file, and each apply method converts the values for one layout type. cellToNode, nodeToCell and
 * AnalysisNodeCompare are static, so all instances share them and each run rewrites them.
 */
package com.sl.gmsjnet;

import com.jgraph.layout.JGraphFacade;
import com.jgraph.layout.JGraphLayout;
import com.jgraph.layout.graph.JGraphSimpleLayout;
import com.jgraph.layout.hierarchical.JGraphHierarchicalLayout;
import com.jgraph.layout.organic.JGraphFastOrganicLayout;
import com.jgraph.layout.organic.JGraphOrganicLayout;
import com.jgraph.layout.organic.JGraphSelfOrganizingOrganicLayout;
import com.jgraph.layout.tree.JGraphCompactTreeLayout;
import com.jgraph.layout.tree.JGraphRadialTreeLayout;
import com.jgraph.layout.tree.JGraphTreeLayout;
import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsPanelType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.Edge;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.Port;

/**
* LayoutManager using the JGraph layout library.
*/
public class GmsNetJGraphLayoutManager extends GmsNetLayoutManager {

	/**
	 * Uses an empty layout type and no option file, so the option table starts empty; reset then
	 * rejects the empty type and doLayout returns without moving any node.
	 */
	public GmsNetJGraphLayoutManager() {
		this("", "");
	}

	public GmsNetJGraphLayoutManager(String layoutType) {
		this(layoutType, "");
	}

	/**
	 * The given map is stored as is, so setLayoutOption writes into the caller's map.
	 * setLayoutOptionsFromFile casts it to Hashtable and needs that type; a null map is skipped by
	 * applyGeneralOptions and by the compact-tree and hierarchical apply methods.
	 */
	public GmsNetJGraphLayoutManager(String layoutType, Map layoutOptions) {
		this.layoutType = layoutType;
		this.layoutOptions = layoutOptions;
		setAlignment(1, 4);
	}

	/**
	 * A null or empty file name gives an empty table; otherwise readOptionTable parses the file,
	 * and returns an empty table if the file cannot be opened. Every value read this way is a
	 * String, which the parse helpers convert when a layout applies it.
	 */
	public GmsNetJGraphLayoutManager(String layoutType, String optionsFile) {
		
		Hashtable layoutOptions = null;
		
		if(optionsFile != null && optionsFile.length() != 0) {
			layoutOptions = readOptionTable(optionsFile);
		}
		else {
			layoutOptions = new Hashtable();
		}
		
		this.layoutType = layoutType;
		this.layoutOptions = layoutOptions;

		setAlignment(1, 4);
	}

	/**
	 * Options are stored as Objects. Existing options are not overridden.
	 */
	public void setLayoutOption(String key, boolean ref) {
		// Because a key that is already present is left alone, a value read from an option file in
		// the constructor wins over a later programmatic call for the same key.
		if(!layoutOptions.containsKey(key)) {
			layoutOptions.put(key, new Boolean(ref));
		}
	}
	public void setLayoutOption(String key, int ref) {
		if(!layoutOptions.containsKey(key)) {
			layoutOptions.put(key, new Integer(ref));
		}
	}
	public void setLayoutOption(String key, double ref) {
		if(!layoutOptions.containsKey(key)) {
			layoutOptions.put(key, new Double(ref));
		}
	}
	public void setLayoutOption(String key, String ref) {
		if(!layoutOptions.containsKey(key)) {
			layoutOptions.put(key, ref);
		}
	}
	/**
	 * Vector values are used for the roots option and hold node names or GmsNetNodes, which
	 * toGraphCells resolves into graph cells.
	 */
	public void setLayoutOption(String key, Vector ref) {
		if(!layoutOptions.containsKey(key))
			layoutOptions.put(key, ref);
	}

	/**
	 * Reads "option=value" pairs from a file; lines starting with "#" are skipped.
	 * Option/value pairs are separated by whitespace. Reading stops at the first empty line.
	 */
	public void setLayoutOptionsFromFile(String fileName) {
		BufferedReader br;
		// The cast requires the option map to be a Hashtable, which the two String constructors
		// create; the Map constructor can store any map type.
		Hashtable hash = (Hashtable)layoutOptions;
		if((br = GMS.openBufferedReader(fileName)) == null) {
			return;
		}
		String line;
		while(true) {
			try {
				line = br.readLine();
			}
			catch(IOException e) {
				line = null;
			}
			// A read error ends reading in the same way as the end of the file.
			if(line == null || line.length() == 0) {
				return;
			}
			if(!line.startsWith("#")) {
				// Space and '=' are both delimiters, so "a=b", "a = b" and "a=b c=d" on one line
				// all give name/value pairs; a lone trailing token, or a token that starts with
				// '#', ends the line.
				StringTokenizer tok = new StringTokenizer(line, " =");
				while(tok.hasMoreTokens()) {
					String option = tok.nextToken();
					if(!tok.hasMoreTokens() || option.startsWith("#"))
						break;
					String value = tok.nextToken();
					// The six names checked here set fields directly. The checks are separate ifs,
					// so the else below pairs only with adjustBounds: the other five names are
					// applied and also stored in the table.
					if("subgraphSort".equals(option)) {
						setSubgraphSort(value);
					}
					if("removeDuplicateLinks".equals(option)) {
						setRemoveDuplicateLinks(value);
					}
					if("keepAspectRatio".equals(option)) {
						setKeepAspectRatio(value);
					}
					if("adjustCoordinates".equals(option)) {
						setAdjustCoordinates(value);
					}
					if("marginPercent".equals(option)) {
						setMarginPercent(value);
					}
					if("adjustBounds".equals(option)) {
						setAdjustBounds(value);
					}
					else {
						hash.put(option, value);
					}
				}
			}
		}
	}

	/**
	 * Parses the same format as setLayoutOptionsFromFile, but stores every pair as a String in a
	 * new table, including the names that the other method turns into fields.
	 */
	private static Hashtable readOptionTable(String fileName) {
		Hashtable hash = new Hashtable();
		BufferedReader br;
		if((br = GMS.openBufferedReader(fileName)) == null) {
			return hash;
		}
		String line;
		while(true) {
			try {
				line = br.readLine();
			}
			catch(IOException e) {
				line = null;
			}
			if(line == null || line.length() == 0) {
				break;
			}
			if(line.startsWith("#")) {
				continue;
			}
			StringTokenizer tok = new StringTokenizer(line, " =");
			while(tok.hasMoreTokens()) {
				String option = tok.nextToken();
				if(!tok.hasMoreTokens() || option.startsWith("#")) {
					break;
				}
				String val = tok.nextToken();
				hash.put(option, val);
			}
		}
		return hash;
	}

	/**
	 * Reads "x, y, width, height" with comma or space separators; for example "10, 20, 300, 200"
	 * gives Rectangle(10, 20, 300, 200), and NONE in any case gives null. A non-String value,
	 * fewer than four tokens or a bad integer falls back to the whole panel, so panelSize must
	 * already be set, which doLayout does before it calls applyGeneralOptions.
	 */
	private Rectangle parseRectangle(Object val) {
		Rectangle rect = null;
		try {
			String str = (String)val;
			if("NONE".equalsIgnoreCase(str)) {
				rect = null;
			}
			else {
				StringTokenizer tok = new StringTokenizer(str, ", ");
				String i1 = tok.nextToken();
				String i2 = tok.nextToken();
				String i3 = tok.nextToken();
				String i4 = tok.nextToken();
				rect = new Rectangle(Integer.valueOf(i1).intValue(), Integer.valueOf(i2).intValue(), Integer.valueOf(i3).intValue(), Integer.valueOf(i4).intValue());
			}
		}
		catch(Exception e) {
			rect = new Rectangle(0, 0, panelSize.width, panelSize.height);
		}
		return rect;
	}

	public void setGmsPanel(GmsPanelType panel) {
		// An explicitly set panel is used for sizing and for coordinate conversion; without one,
		// doLayout falls back to getPanel.
		this.panel2 = panel;
	}

	@Override
	protected void doLayout() {
		
		// Takes fresh snapshots of the element lists. An empty node list ends the run at once, so
		// the later steps can rely on at least one node.
		nodeData = objects.getElementData();
		linkData = links.getElementData();
		
		if(nodeData == null || nodeData.length == 0) {
			return;
		}
		
		GmsJGraphNode[] visibleNodes = null;
		GmsJGraphLink[] visibleLinks = null;

		// Keeps only the first link for each ordered (from, to) pair, using a Vector per node of
		// the targets already seen. A link whose from node is not in nodeData has no Vector and is
		// dropped as well. A-->B and B-->A both survive because direction counts.
		if(removeDuplicateLinks) {
			Vector nodeV = new Vector();
			Hashtable lastHash = new Hashtable();
			for(int ii = 0; ii < nodeData.length; ii++) {
				lastHash.put((GmsNetNode)nodeData[ii], new Vector());
			}
			for(int ii = 0; ii < linkData.length; ii++) {
				GmsNetLink link = (GmsNetLink)linkData[ii];
				GmsNetNode fromNode = link.getNode1();
				GmsNetNode toNode = link.getNode2();
				Vector vec = (Vector)lastHash.get(fromNode);
				if(vec != null) {
					if(vec.contains(toNode)) {
						System.out.println("Duplicate link " + fromNode.name + "-->" + toNode.name);
					}
					else {
						vec.addElement(toNode);
						nodeV.addElement(link);
					}
				}
			}
			// This local linkData shadows the field; the field is replaced only when the count has
			// changed.
			Object[] linkData = nodeV.toArray();
			if(linkData.length != this.linkData.length) {
				System.out.println("Link count before: " + this.linkData.length + " after: " + linkData.length);
				this.linkData = linkData;
			}
		}
		
		// AnalysisNode.index remembers the original position in nodeData, so that a sorted order
		// can be mapped back below.
		AnalysisNode[] aNodes = new AnalysisNode[nodeData.length];
		for(int ii = 0; ii < nodeData.length; ii++) {
			GmsNetNode node = (GmsNetNode)nodeData[ii];
			aNodes[ii] = new GmsNetJGraphLayoutManager.AnalysisNode(node, ii, node.getName());
		}
		// Endpoints are found by name with a linear scan that stops once both are found, so n
		// nodes and m links cost up to n*m comparisons. Links with a null end name, or with an end
		// that is not found, add nothing.
		for(int ii = 0; ii < linkData.length; ii++) {
			GmsNetLink link = (GmsNetLink)linkData[ii];
			String fromName = link.getNode1().getName();
			String toName = link.getNode2().getName();
			if(fromName == null || toName == null) {
				continue;
			}
			AnalysisNode fromNode = null;
			AnalysisNode toNode = null;
			for(int jj = 0; jj < nodeData.length; jj++) {
				if(aNodes[jj].name.equals(fromName)) {
					fromNode = aNodes[jj];
				}
				if(aNodes[jj].name.equals(toName)) {
					toNode = aNodes[jj];
				}
				if(fromNode != null && toNode != null) {
					// successors and predecessors hold no duplicates, so outDegree and inDegree
					// count distinct neighbours. A self link counts in the node's successors and
					// outDegree but not in its predecessors, so a node whose only incoming link is
					// its own can still become a root in analyzeHierarchy.
					if(!fromNode.successors.contains(toNode)) {
						fromNode.successors.addElement(toNode);
						++fromNode.outDegree;
					}
					if(fromNode != toNode) {
						if(!toNode.predecessors.contains(fromNode)) {
							toNode.predecessors.addElement(fromNode);
							++toNode.inDegree;
						}
					}
					else {
						System.out.println(toNode.name + " has self link");
					}
					break;
				}
			}
		}
		
		// Only the Hierarchical type runs the subgraph analysis. This match is case sensitive,
		// while reset matches layout types ignoring case.
		if("Hierarchical".equals(layoutType)) {
			aNodes = analyzeHierarchy(aNodes, subgraphSort);
			if(subgraphSort) {
				//Sorted, make associated arrays.
				Object[] newNodes = new Object[nodeData.length];
				// After the sort, aNodes[ii] may come from any original position, so nodeData is
				// rebuilt in the same order through the stored index; the graph nodes, icons and
				// cells built below follow this order.
				for(int ii = 0; ii < nodeData.length; ii++) {
					newNodes[ii] = nodeData[aNodes[ii].index];
				}
				nodeData = newNodes;
			}
			for(int jj = 0; jj < aNodes.length; jj++) {
				AnalysisNode aNode = aNodes[jj];
				// depth counts levels, not edges: for the chain A->B->C, getDepth of root A is 2
				// and its depth is 3. layoutAnalysisNodes uses the largest root depth to size its
				// x bands.
				if(aNode.root) {
					++aNode.visitCount;
					aNode.depth = getDepth(aNode) + 1;
				}
			}
		}
		
		GmsJGraphNode[] nodes = new GmsJGraphNode[nodeData.length];
		JGraph graph = new JGraph(new DefaultGraphModel());
		for(int ii = 0; ii < nodes.length; ii++) {
			GmsNetNode node = (GmsNetNode)nodeData[ii];
			GmsAppObject icon = node.getIcon();
			if(icon != null) {
				// The icon is tagged with its index in nodeData, which may have been reordered
				// above.
				icon.setGmsVar("node_index", Integer.toString(ii));
			}
			nodes[ii] = new GmsJGraphNode(node);
		}

		//Get all visible nodes.
		visibleNodes = filterVisibleNodes(nodes, nodesToLayout);
		//Map the nodes.
		for(int ii = 0; ii < visibleNodes.length; ii++) {
			GmsJGraphNode jgNode = visibleNodes[ii];
			if(jgNode != null) {
				// nodesByName is keyed by node name, so of two visible nodes with the same name
				// only the later one stays. GmsJGraphLink looks up its ends here, and filterLinks
				// and connectLinks depend on it.
				nodesByName.put(jgNode.netNode.getName(), jgNode);
			}
		}
		
		// All links are wrapped first; filterLinks then keeps those whose two end names map to
		// visible nodes.
		GmsJGraphLink[] links = new GmsJGraphLink[linkData.length];
		for(int ii = 0; ii < links.length; ii++) {
			GmsNetLink link = (GmsNetLink)linkData[ii];
			links[ii] = new GmsJGraphLink(link);
		}

		visibleLinks = filterLinks(links, nodesByName);
		
		//Add associated link arrays.
		connectLinks(visibleLinks);

		//Save Associations between GmsNetNodes and JGraph cells.
		mapNodes(visibleNodes);
		//Save Associations between GmsNetLinks and JGraph links.
		mapLinks(visibleLinks);
		// A panel that is already set takes precedence; getPanel is asked only when none is set,
		// and its result is kept for later runs.
		if(panel2 == null) {
			panel2 = getPanel();
		}
		if(panel2 != null) {
			panelSize = panel2.getSize();
		}

		if(panelSize == null) {
			System.out.println("ERROR: Panel not found");
			return;
		}
		// The margin is taken from both sides of each axis. A 1000x800 panel with marginPercent
		// 0.1 gives x 200, y 160, width 800 and height 640; x and y are halved again when they are
		// added to node coordinates below.
		int bX = (int)(panelSize.width * marginPercent * 2);
		int bY = (int)(panelSize.height * marginPercent * 2);
		int bW = (int)(panelSize.width * (1.0 - (marginPercent * 2)));
		int bH = (int)(panelSize.height * (1.0 - (marginPercent * 2)));
		boundingRect = new Rectangle(bX, bY, bW, bH);

		// The general options run after boundingRect is computed, so a boundary option replaces it
		// and parseRectangle can fall back to panelSize.
		applyGeneralOptions(layoutOptions);

		// init inserts the JGraph cells and starts the layout thread. It returns false for an
		// unknown layout type, and the node positions then stay unchanged.
		GmsNetJGraphLayoutManager.JGraphLayoutInit jgli = new GmsNetJGraphLayoutManager.JGraphLayoutInit(layoutType);
		if(!jgli.init(graph, visibleNodes, visibleLinks)) {
			return;
		}
		// The facade is checked inside the same monitor that setFacade notifies on, and wait gives
		// up after 10 seconds; an interrupt simply ends the wait.
		synchronized(jgli) {
			try {
				if(jgli.facade == null) jgli.wait(10000);
			}
			catch(InterruptedException e) {
			}
		}
		if(jgli.facade == null) {
			System.out.println("Layout did not complete in 10 seconds.");
		}
		final int LAYOUT_TIMEOUT_ITERATIONS = 20;
		final int LAYOUT_TIMEOUT_MS = 1000;	//1000 milliseconds (1 sec.)
		// After the timed wait, the facade is polled up to 20 more times, one second apart, so a
		// layout gets about 30 seconds in all before the method returns without moving any node. A
		// layout that throws never sets the facade and ends here.
		for(int ii = 0; ii < LAYOUT_TIMEOUT_ITERATIONS; ii++) {
			if(jgli.facade != null) {
				break;
			}
			try {
				Thread.currentThread().sleep(LAYOUT_TIMEOUT_MS);
			}
			catch(InterruptedException e) {
			}
		}
		if(jgli.facade == null) {
			System.out.println("Layout did not complete.");
			return;
		}

		// The roots used by the facade, whether given or found in execute, are mapped back to
		// GmsJGraphNode through the static cellToNode table for alignNodes.
		List roots = jgli.facade.getRoots();
		Object[] tmpRoots = roots.toArray();
		GmsJGraphNode[] tr = new GmsJGraphNode[tmpRoots.length];
		for(int ii = 0; ii < tr.length; ii++) {
			tr[ii] = getGmsJGraphNode((DefaultGraphCell)tmpRoots[ii]);
		}
		Object[] cells = jgli.facade.getVertices().toArray();
		double[][] locations = jgli.facade.getLocations(cells);

		// More vertices than net nodes means that the graph does not match the data, and no
		// location is applied.
		if(cells.length > nodeData.length) {
			System.out.println("node list incompatability: " + cells.length + " JG nodes, " + nodeData.length + " netnodes");
			return;
		}
		
		// Locations are paired with visibleNodes by array index.
		for(int ii = 0; ii < cells.length; ii++) {
			String name = visibleNodes[ii].getName();
			visibleNodes[ii].setLocation(locations[ii][0], locations[ii][1]);
		}
		
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		
		for(int ii = 0; ii < cells.length; ii++) {
			String name = visibleNodes[ii].getName();
			Point2D.Double loc = visibleNodes[ii].getLocation();
			double wcX = loc.x;
			double wcY = loc.y;
			// Each layout location is converted by panel2.getWCPoint and written straight into the
			// net node; all later steps work on these converted values.
			Point scPoint = panel2.getWCPoint((int)wcX, (int)wcY);
			visibleNodes[ii].netNode.x = scPoint.x;
			visibleNodes[ii].netNode.y = scPoint.y;
			if(fitToBounds) {
				if(scPoint.x < minX)
					minX = scPoint.x;
				if(scPoint.y < minY)
					minY = scPoint.y;
				if(scPoint.x > maxX)
					maxX = scPoint.x;
				if(scPoint.y > maxY)
					maxY = scPoint.y;
			}
		}
		
		// The box size is multiplied by the panel's ixpsf factor before it is compared with the
		// converted node coordinates.
		int ixpsf = panel2.getIxpsf();	//coordinate factor
		int sbWidth = boundingRect.width * ixpsf;
		int sbHeight = boundingRect.height * ixpsf;
		
		// The AnalysisNodes start from the converted positions. layoutAnalysisNodes may snap them
		// and write them back into the same net nodes, and it returns the width to fit into, which
		// is narrowed for shallow hierarchies.
		for(int ii = 0; ii < aNodes.length; ii++) {
			AnalysisNode fn = aNodes[ii];
			fn.x = fn.netNode.x;
			fn.y = fn.netNode.y;
		}
		int w2 = layoutAnalysisNodes(aNodes, sbWidth, sbHeight, adjustCoordinates);
		
		// The extents of all AnalysisNodes set the scale, while the scaling itself is applied to
		// the net coordinates of the visible nodes.
		if(fitToBounds) {
			int minXX = Integer.MAX_VALUE;
			int minYY = Integer.MAX_VALUE;
			int maxXX = Integer.MIN_VALUE;
			int maxYY = Integer.MIN_VALUE;
			for(int ii = 0; ii < aNodes.length; ii++) {
				AnalysisNode fn = aNodes[ii];
				if(fn.x < minXX) {
					minXX = fn.x;
				}
				if(fn.y < minYY) {
					minYY = fn.y;
				}
				if(fn.x > maxXX) {
					maxXX = fn.x;
				}
				if(fn.y > maxYY) {
					maxYY = fn.y;
				}
			}
			double xOffset = -minXX;
			double yOffset = -minYY;
			// A factor below 1 shrinks the layout into the box. Factors are taken per axis unless
			// keepAspectRatio uses the smaller one for both. Equal min and max with a positive box
			// size give an infinite factor, which is clamped to 1 below.
			double xFactor = (double)w2 / (maxXX - minXX);
			double yFactor = (double)sbHeight / (maxYY - minYY);
			if(keepAspectRatio) {
				double scale = Math.min(xFactor, yFactor);
				xFactor = scale;
				yFactor = scale;
			}
			// A layout that already fits is not enlarged but centred. For minXX 100, maxXX 300 and
			// w2 800, the factor 4 becomes 1 and xOffset is (100 + 500) / 2 - 100 = 200, which
			// moves the span to 300..500 in a box of 0..800.
			if(xFactor >= 1.0) {
				xFactor = 1.0;
				xOffset = (minXX + (w2 - maxXX)) / 2 - minXX;
			}
			if(yFactor >= 1.0) {
				yFactor = 1.0;
				yOffset = (minYY + (sbHeight - maxYY)) / 2 - minYY;
			}
			for(int ii = 0; ii < cells.length; ii++) {
				GmsNetNode netNode = visibleNodes[ii].netNode;
				int x = netNode.x;
				int y = netNode.y;
				// A shift has lower precedence than a multiplication, so the margin term is
				// boundingRect.x * ixpsf halved. With the 200 from the example above and ixpsf 1,
				// every node moves right by 100, which is one marginPercent of the width.
				int xx = (int)((x + xOffset) * xFactor + ((boundingRect.x) * ixpsf >> 1));
				int yy = (int)((y + yOffset) * yFactor + ((boundingRect.y) * ixpsf >> 1));
				netNode.x = xx;
				netNode.y = yy;
			}
		}

		// alignRoots is set by the alignRoots option of the tree, compact-tree and hierarchical
		// layouts, or by setAlignRoots.
		if(alignRoots) {
			alignNodes(tr, orientation);
		}

		// The one-argument doUpdate passes false, so the panel is updated with updateGms rather
		// than redrawn.
		doUpdate(panel2);
	}

	/**
	 * Use adjustCoordinates parameter to determine whether adjustments should be made and which coordinates should be adjusted.
	 */
	private static int layoutAnalysisNodes(AnalysisNode[] nodes, int panelWidth, int panelHeight, String adjustCoordinates) {
		
		// Letters are matched in either case, so "xy" adjusts both axes, while the default "NONE"
		// contains neither letter and returns the width unchanged.
		boolean adjustAxis0 = adjustCoordinates.indexOf('X') >= 0 || adjustCoordinates.indexOf('x') >= 0;
		boolean adjustAxis1 = adjustCoordinates.indexOf('Y') >= 0 || adjustCoordinates.indexOf('y') >= 0;
		if(!adjustAxis0 && !adjustAxis1) {
			return panelWidth;
		}
			
		if(nodes == null) {
			System.out.println("Error: no AnalysisNode array");
			return panelWidth;
		}
		
		//Snap x coordinates into bands derived from the root depth.
		AnalysisNodeCompare = 1;
		// The x snapping below runs whenever either axis is requested; only the width change
		// depends on the letter X. AnalysisNodeCompare is static and is read by every compareTo,
		// so it has to be set just before each sort; mode 1 orders by x alone.
		Arrays.sort(nodes);	//x
		// depth becomes the level count of the deepest root. It stays 0 when no node was marked as
		// a root, which is the case for every layout type other than Hierarchical.
		int depth = 0;	//Number of levels used.
		for(int ii = 0; ii < nodes.length; ii++) {
			AnalysisNode fn = nodes[ii];
			if(fn.root) {
				int depth0 = fn.depth;
				if(depth0 > depth) {
					depth = depth0;
				}
			}
		}
		
		int minX = nodes[0].x;
		int maxX = nodes[nodes.length - 1].x;
		int rangeX = maxX - minX;
		// stepSize is the width of one band: the x range divided by the number of levels.
		int stepSize = (int)Math.round((double)rangeX / (double)depth);
		double lastFac = 0.0;
		int testX = 0;
		int arrayX[] = new int[nodes.length];
		// Bands are formed by walking the nodes in x order. A node whose x, measured in bands,
		// lies more than 0.2 beyond the previous node's starts a new band at its own x; otherwise
		// it takes the current band's x. With stepSize 100 and x values 0, 10 and 150, the band
		// values are 0, 0.1 and 1.5, so the nodes get 0, 0 and 150. Each node is compared only
		// with its neighbour, so a run of small steps stays in one band, and a first node within
		// 0.2 bands of zero moves to x 0.
		for(int ii = 0; ii < nodes.length; ii++) {
			AnalysisNode fn = nodes[ii];
			double fac = (double)fn.x / (double)stepSize;
			if((fac - lastFac) > 0.2) {		//roughly 1/5 of a band.
				testX = fn.x;
			}
			lastFac = fac;
			arrayX[ii] = testX;
		}
		for(int ii = 0; ii < nodes.length; ii++) {
			AnalysisNode fn = nodes[ii];
			testX = arrayX[ii];
			fn.x = testX;
		}
		
		if(adjustAxis0) {
			//Use depth to determine panelWidth.
			int maxLevels = panelWidth / (double)panelHeight <= 1 ? 5 : 7;
			int levelWidth = (int)Math.round((double)panelWidth / ((maxLevels << 1) + 1));
			if(depth < maxLevels) {
				panelWidth = ((depth << 1) + 1) * levelWidth;
			}
		}

		// Without Y, the snapped x values stay only in the AnalysisNodes and the net nodes are not
		// updated.
		if(!adjustAxis1) {
			return panelWidth;
		}

		AnalysisNodeCompare = 2;
		Arrays.sort(nodes);	//y

		// Collects the positive gaps between neighbours in y order. At most n - 1 gaps are stored,
		// so at least one slot stays 0; after sorting, index 0 is 0 and is skipped before ii - 1
		// is ever read.
		int newDiffs[] = new int[nodes.length];
		Arrays.fill(newDiffs, 0);
		int diffIndex = 0;
		for(int ii = 1; ii < nodes.length; ii++) {
			AnalysisNode fn = nodes[ii];
			AnalysisNode fn0 = nodes[ii - 1];
			int yoff = fn.y - fn0.y;
			if(yoff > 0) {
				newDiffs[diffIndex++] = yoff;
			}
		}
		Arrays.sort(newDiffs);
		
		int bestDiff = 0;		//Largest gap between consecutive distinct y offsets.
		int bestP0 = 0;
		int bestP1 = 0;
		// Finds the largest jump between successive distinct gap sizes, measuring the first
		// non-zero gap from 0. For gaps 10, 10, 40 and 50 the jumps are 10, 30 and 10, so bestP0
		// is 10 and bestP1 is 40.
		for(int ii=0; ii < newDiffs.length; ii++) {
			if(newDiffs[ii] == 0 || newDiffs[ii] == newDiffs[ii-1]) {
				continue;
			}
			if(newDiffs[ii] - newDiffs[ii-1] > bestDiff) {
				bestDiff = newDiffs[ii] - newDiffs[ii-1];
				bestP0 = newDiffs[ii-1];
				bestP1 = newDiffs[ii];
			}
		}

		// newDiff is the midpoint of the two gap sizes, 25 in that example, and serves as the
		// minimum spacing between nodes in one column.
		int newDiff = (int)((bestP0 + bestP1) / 2);
		AnalysisNodeCompare = 3;
		// Mode 3 orders the columns from the largest x down and each column from the top, so
		// whenever x matches, lastNode is the node just above in the same column.
		Arrays.sort(nodes);
		AnalysisNode lastNode = null;
		for(int ii = 0; ii < nodes.length; ii++) {
			AnalysisNode fn = nodes[ii];
			if(fn.outDegree > 3) {
				System.out.println("aNode: " + fn.name + " " + fn.outDegree);
			}
			// A node closer than newDiff to the one above is moved to exactly newDiff below it.
			// For a node with more than 3 incoming or outgoing links, the subtraction leaves it at
			// the y of the node above instead. lastNode's y is already adjusted, so a column is
			// spread out step by step.
			if(lastNode != null && fn.x == lastNode.x && fn.y - lastNode.y < newDiff) {
				fn.y = lastNode.y + newDiff;
				if(fn.outDegree > 3 || fn.inDegree > 3) {
					fn.y -= newDiff;
					System.out.println(fn.x + "," + fn.y + "," + fn.inDegree + "," + fn.outDegree + "," + fn.name);
				}
			}
			lastNode = fn;
		}
		// Only this path writes the adjusted coordinates back, through the net node of each
		// AnalysisNode.
		for(int ii = 0; ii < nodes.length; ii++) {
			AnalysisNode fn = nodes[ii];
			fn.netNode.x = fn.x;
			fn.netNode.y = fn.y;
		}
		return panelWidth;
	}

	private void alignNodes(GmsJGraphNode[] roots, int orientation) {

		// defaultOrientation is 16, which matches none of the compass values 1, 3, 5 and 7, so
		// roots stay as they are unless an apply method has set orientation.
		if(orientation == defaultOrientation) {
			return;
		}
		boolean[] alignRoot = new boolean[roots.length];
		int rootIndex = -1;

		// West: the first root is always aligned, and a later root only when its y lies more than
		// 500 below the previous root in facade order. Aligned roots take the x of the root with
		// the smallest x.
		if(orientation == 7) {				//West
			double rootY = -1;
			double lowestX = Double.MAX_VALUE;
			for(int ii = 0; ii < roots.length; ii++) {
				alignRoot[ii] = true;
				GmsJGraphNode root = roots[ii];
				if(rootY > -1) {
					alignRoot[ii] = (getLocationY(root) - rootY > 500);
				}
				rootY = getLocationY(root);
				if(getLocationX(root) < lowestX) {
					lowestX = getLocationX(root);
					rootIndex = ii;
				}
			}
			for(int ii = 0; ii < roots.length; ii++) {
				if(alignRoot[ii]) {
					// Both the layout location and the net node's x are copied, because the net
					// node holds the position that is shown.
					setLocationX(roots[ii], getLocationX(roots[rootIndex]));
					roots[ii].netNode.x = roots[rootIndex].netNode.x;
				}
			}
		}
		else if(orientation == 3) {			//East
			// East, North and South align every root: to the largest x, the smallest y and the
			// largest y respectively.
			double highestX = -Double.MAX_VALUE;
			for(int ii = 0; ii < roots.length; ii++) {
				GmsJGraphNode root = roots[ii];
				if(getLocationX(root) > highestX) {
					highestX = getLocationX(root);
					rootIndex = ii;
				}
			}
			for(int ii = 0; ii < roots.length; ii++) {
				setLocationX(roots[ii], getLocationX(roots[rootIndex]));
				roots[ii].netNode.x = roots[rootIndex].netNode.x;
			}
		}
		else if(orientation == 1) {			//North
			double lowestY = Double.MAX_VALUE;
			for(int ii = 0; ii < roots.length; ii++) {
				GmsJGraphNode root = roots[ii];
				if(getLocationY(root) < lowestY) {
					lowestY = getLocationY(root);
					rootIndex = ii;
				}
			}
			for(int ii = 0; ii < roots.length; ii++) {
				setLocationY(roots[ii], getLocationY(roots[rootIndex]));
				roots[ii].netNode.y = roots[rootIndex].netNode.y;
			}
		}
		else if(orientation == 5) {			//South
			double highestY = -Double.MAX_VALUE;
			for(int ii = 0; ii < roots.length; ii++) {
				GmsJGraphNode root = roots[ii];
				if(getLocationY(root) > highestY) {
					highestY = getLocationY(root);
					rootIndex = ii;
				}
			}
			for(int ii = 0; ii < roots.length; ii++) {
				setLocationY(roots[ii], getLocationY(roots[rootIndex]));
				roots[ii].netNode.y = roots[rootIndex].netNode.y;
			}
		}
	}

	/**
	 * The map is keyed by GmsNetNode, and null means that every node is laid out. Nodes missing
	 * from the map are marked invisible on their net node and left out, and the rest keep their
	 * order in a trimmed array.
	 */
	private static GmsJGraphNode[] filterVisibleNodes(GmsJGraphNode[] nodes, Map map) {
		if(map == null) {
			return nodes;
		}
		GmsJGraphNode[] nodeArray = new GmsJGraphNode[nodes.length];
		int index = 0;
		for(int ii = 0; ii < nodes.length; ii++) {
			if(map.get(nodes[ii].netNode) != null) {
				nodeArray[index++] = nodes[ii];
			}
			else {
				nodes[ii].setVisible(false);
			}
		}
		GmsJGraphNode[] tmpNodes = new GmsJGraphNode[index];
		System.arraycopy(nodeArray, 0, tmpNodes, 0, index);
		return tmpNodes;
	}

	/**
	 * Keeps, in order, the links whose two end names are both in the map; the result may be empty.
	 */
	private static GmsJGraphLink[] filterLinks(GmsJGraphLink[] links, Map map) {
		GmsJGraphLink[] linkArray = new GmsJGraphLink[links.length];
		int index = 0;
		for(int ii = 0; ii < links.length; ii++) {
			GmsJGraphLink link = links[ii];
			String name1 = link.getSourceNodeName();
			String name2 = link.getTargetNodeName();
			GmsJGraphNode source = (GmsJGraphNode)map.get(name1);
			GmsJGraphNode target = (GmsJGraphNode)map.get(name2);
			if(source != null && target != null) {
				linkArray[index++] = links[ii];
			}
		}
		GmsJGraphLink[] tmpLinks = new GmsJGraphLink[index];
		System.arraycopy(linkArray, 0, tmpLinks, 0, index);
		return tmpLinks;
	}

	/**
	 * Links are directed: the source gains the target as a child and the target gains the source
	 * as a parent. addChild and addParent ignore repeats, and they compare links by their end
	 * nodes.
	 */
	private void connectLinks(GmsJGraphLink[] links) {
		for(int ii = 0; ii < links.length; ii++) {
			GmsJGraphLink link = links[ii];
			String name1 = link.getSourceNodeName();
			String name2 = link.getTargetNodeName();
			GmsJGraphNode source = (GmsJGraphNode)nodesByName.get(name1);
			GmsJGraphNode target = (GmsJGraphNode)nodesByName.get(name2);
			if(source == null || target == null) {
				System.out.println("ERROR, bad link: " + links[ii]);
				continue;
			}
			source.addChild(target, link);
			target.addParent(source, link);
		}
	}

	/**
	 * Turns a roots Vector into graph cells. Strings are looked up in nodesByName and unknown
	 * names are skipped; other elements are cast to GmsNetNode. Each node's cell comes from
	 * graphNodesByNetNode, so mapNodes and the cell insertion in init must run first, and a node
	 * without a mapping makes the lookup fail, which the calling apply method reports as an
	 * invalid value. When nothing resolves, null is returned, and execute then searches for tree
	 * roots.
	 */
	private Object[] toGraphCells(Vector vec) {
		Vector nodeV = null;
		if(vec == null || vec.size() == 0)
			nodeV = null;
		else {
			nodeV = new Vector();
			for(Enumeration en = vec.elements(); en.hasMoreElements();) {
				Object nex = en.nextElement();
				GmsJGraphNode jgNode;
				if(nex instanceof String) {
					jgNode = (GmsJGraphNode)nodesByName.get(nex);
					if(jgNode != null) {
						nodeV.addElement(jgNode.netNode);
					}
				}
				else {								//Assume it's a GmsNetNode
					nodeV.addElement(nex);
				}
			}
		}
		Vector nverts = nodeV;
		if(nverts == null || nverts.size() == 0) {
			return null;
		}
		Object[] cells = new Object[nverts.size()];
		int aNo = 0;
		for(Enumeration en2 = nverts.elements(); en2.hasMoreElements();) {
			GmsNetNode aNode = (GmsNetNode)en2.nextElement();
			GmsJGraphNode wNode = (GmsJGraphNode)graphNodesByNetNode.get(aNode);
			DefaultGraphCell cell = wNode.getGraphNode();
			cells[aNo++] = cell;
		}
		return cells;
	}

	/**
	 * Maps each GmsNetNode to its GmsJGraphNode.
	 */
	private void mapNodes(GmsJGraphNode[] nodes) {
		// Only visible nodes are mapped, so toGraphCells can resolve only those.
		for(int ii = 0; ii < nodes.length; ii++) {
			GmsJGraphNode node = nodes[ii];
			graphNodesByNetNode.put(node.netNode, node);
		}
	}

	/**
	 * Maps each GmsNetLink to its GmsJGraphLink.
	 */
	private void mapLinks(GmsJGraphLink[] links) {
		// Entries from earlier runs stay in the table; each run adds or replaces the entries for
		// its own links.
		for(int ii=0; ii < links.length; ii++) {
			GmsJGraphLink jgLink = links[ii];
			graphLinksByNetLink.put(jgLink.getNetLink(), jgLink);
		}
	}

	/**
	 * Updates the panel.
	 * @param cleanFirst redraw the panel instead of updating it.
	 */
	public static void doUpdate(GmsPanelType panel2, boolean cleanFirst) {
		if(!cleanFirst) {
			panel2.updateGms();
		}
		else {
			panel2.redrawGms();
		}
	}

	public void doUpdate(GmsPanelType panel2) {
		doUpdate(panel2, false);
	}

	@Override
	public String toString() {
		return "GmsNetJGraphLayoutManager";
	}

	/**
	 * Two-decimal format shared by the toString of every GmsJGraphNode.
	 */
	private static final NumberFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * Panel used for sizing and coordinate conversion, set by setGmsPanel or taken from getPanel
	 * on the first layout.
	 */
	private GmsPanelType panel2;
	private Dimension panelSize;
	/**
	 * Snapshots of the element lists for the current run; the hierarchy sort may reorder nodeData,
	 * and duplicate removal may shorten linkData.
	 */
	private Object[] nodeData;
	private Object[] linkData;
	/**
	 * Keyed by node name, GmsNetNode and GmsNetLink respectively. They are filled during doLayout
	 * and never cleared, so entries from earlier runs remain.
	 */
	private Hashtable nodesByName = new Hashtable();
	private Hashtable graphNodesByNetNode = new Hashtable();
	private Hashtable graphLinksByNetLink = new Hashtable();
	//Use these to get GmsJGraphNode from a Cell and vice versa. Initialized in GmsNetJGraphLayoutManager.JGraphLayoutInit.
	private static Hashtable cellToNode;
	/**
	 * Static, so every instance shares both tables, and each init replaces them.
	 */
	private static Hashtable nodeToCell;
	private String layoutType = "";

	/**
	 * The sum 1 + 5 + 3 + 7 = 16 is a value that no compass direction maps to, and it serves as
	 * the no-alignment marker.
	 */
	private final int defaultOrientation = java.lang.Math.abs(1) + java.lang.Math.abs(5) + java.lang.Math.abs(3) + java.lang.Math.abs(7);		//No alignment
	private int orientation = defaultOrientation;		//No alignment
	private Rectangle boundingRect;
	/**
	 * When true, doLayout rescales positions into the bounds after the layout; the
	 * transformIntoRect option sets it.
	 */
	private boolean fitToBounds = true;
	private boolean deterministic = true;
	protected boolean alignRoots = false;
	protected boolean subgraphSort = true;			//Sort roots by the subgraph analysis before layout.
	protected boolean removeDuplicateLinks = true;
	protected boolean keepAspectRatio = false;
	/**
	 * Scanned for the letters X and Y in either case; the default contains neither.
	 */
	protected String adjustCoordinates = "NONE";
	/**
	 * Fraction of the panel kept free on each side; 0.1 means 10 percent.
	 */
	protected double marginPercent = 0.1;
	/**
	 * 0 by default. The hierarchical branch of reset sets -1 for small, simple graphs and turns -2
	 * into 0.
	 */
	protected int adjustBounds = 0;
	
	/**
	 * Option table that holds Strings from a file and Objects from setLayoutOption. For several
	 * layout types, reset replaces it with a merged copy.
	 */
	private Map layoutOptions;

	/*******************************************************************************************
	 * Layout options file fields ("option=value" format).
	 ******************************************************************************************/

	//General options (to all layout types):
	
	private final String[] generalOptionKeys = {
		"boundary",							//BoundingRectangle: "x, y, width, height" or NONE
		"transformIntoRect",				//FitToBounds
		"deterministic",					//Whether the JGraph layout should be deterministic
	};
	
	//Tree (JGraphTreeLayout):
	
	private final String[] treeOptionKeys = {
		"alignment",						//value: compass direction
		"orientation",						//value: compass direction
		"levelDistance",					//value: double
		"nodeDistance",						//value: int
		"combineLevelNodes",				//value: "true", "false"
		"positionMultipleTrees",			//value: "true", "false"
		"treeDistance",						//value: int
		"alignRoots",
		"roots"								//value: Vector of node names or GmsNetNodes.
	};

	//Compact-Tree (JGraphCompactTreeLayout):
	
	private final String[] compactTreeOptionKeys = {
		"orientation",						//value: compass direction
		"levelDistance",					//value: double
		"nodeDistance",						//value: int
		"alignRoots",
		"roots"								//value: Vector of node names or GmsNetNodes.
	};

	//Radial Tree (JGraphRadialTreeLayout):
	
	private final String[] radialTreeOptionKeys = {
		"moveRoots",						//value: "true", "false"
		"angleOffset",						//value: double
		"autoRadius"						//value: boolean
	};

	//Fast-Organic (JGraphFastOrganicLayout):
	
	private final String[] fastOrganicOptionKeys = {
		"forceConstant",					//value: double
		"initialTemp",						//value: double
		"iterations"						//value: int
	};

	//Self-Organizing (JGraphSelfOrganizingOrganicLayout):
	
	private final String[] selfOrganizingOptionKeys = {
		"maxIterationsMultiple",			//value: int
		"startRadius",						//value: int
		"densityFactor",					//value: double
		"maxAdaption",						//value: double
		"minAdaption",						//value: double
		"coolingFactor"						//value: double
	};

	//Organic (JGraphOrganicLayout):

	private final String[] organicOptionKeys = {
		"isOptimizeEdgeDistance",
		"isOptimizeEdgeCrossing",
		"isOptimizeEdgeLength",
		"isOptimizeBorderLine",
		"isOptimizeNodeDistribution",

		"minMoveRadius",
		"initialMoveRadius",
		"radiusScaleFactor",
		"averageNodeArea",
		"fineTuningRadius",
		"maxIterations",
		"edgeDistanceCostFactor",
		"edgeCrossingCostFactor",
		"nodeDistributionCostFactor",
		"borderLineCostFactor",
		"edgeLengthCostFactor",
		"triesPerCell",
		"isFineTuning",
	};

	//Hierarchical (JGraphHierarchicalLayout):

	private final String[] hierarchicalOptionKeys = {
		"intraCellSpacing",					//value: double
		"interRankCellSpacing",				//value: double
		"interHierarchySpacing",			//value: double
		"orientation",						//value: compass direction
		"compactLayout",					//value: "true", "false"
		"fixRoots",							//value: "true", "false"
		"alignRoots",
		"roots"								//value: Vector of node names or GmsNetNodes.
	};

	public void setAlignRoots(boolean ref) {
		alignRoots = ref;
	}
	
	public void setSubgraphSort(String ref) {
		// Only the exact lowercase string "true" counts as true, so "True" or "yes" give false.
		subgraphSort = ref.equals("true");
	}
	
	public void setRemoveDuplicateLinks(String ref) {
		removeDuplicateLinks = ref.equals("true");
	}
	
	public void setKeepAspectRatio(String ref) {
		keepAspectRatio = ref.equals("true");
	}
	
	public void setAdjustCoordinates(String ref) {
		adjustCoordinates = ref;
	}
	
	public void setMarginPercent(String ref) {
		try {
			// An unparsable value leaves the previous margin in place.
			marginPercent = parseDouble(ref);
		}
		catch(Exception e) {
		}
	}

	public void setAdjustBounds(String ref) {
		try {
			// An unparsable value keeps the previous setting, as in setMarginPercent.
			adjustBounds = parseInt(ref);
		}
		catch(Exception e) {
		}
	}

	/**
	 * Each key's position in generalOptionKeys selects its case in the switch, so the array order
	 * and the case numbers must stay in step; the other apply methods follow the same rule. A bad
	 * value is reported, and the field keeps its old value.
	 */
	private void applyGeneralOptions(Map map) {
		if(map == null)
			return;
		for(int ii = 0; ii < generalOptionKeys.length; ii++) {
			String key = generalOptionKeys[ii];
			Object val = map.get(key);
			if(val == null) {
				continue;
			}
			try {
				switch(ii) {
				case 0:				//boundingRectangle (boundary)
					boundingRect = parseRectangle(val);
					break;
				case 1:				//fitToBounds (transformIntoRect)
					fitToBounds = parseBoolean(val);
					break;
				case 2:				//deterministic (whether JGraph layouts should be deterministic)
					deterministic = parseBoolean(val);
					break;
				}
			}
			catch(Exception e) {
				System.out.println("Option error: invalid value for key \"" + key + "\".");
			}
		}
	}

	/**
	 * Values from layoutOptions Hashtable must change their type: String to int, or whatever.
	 */
	private Object[] applyTreeOptions(JGraphTreeLayout tree, Map map) {
		// orientation starts from the layout's own default, which alignNodes later compares with
		// the no-alignment marker.
		orientation = tree.getOrientation();
		Object[] roots = null;
		// The map is read without a null check; reset always passes its merged table here.
		for(int ii = 0; ii < treeOptionKeys.length; ii++) {
			String key = treeOptionKeys[ii];
			Object val = map.get(key);
			if(val == null) {
				continue;
			}
			try {
				switch(ii) {
				case 0:				//alignment
					tree.setAlignment(parseOrientation(val));
					break;
				case 1:				//orientation
					orientation = parseOrientation(val);
					tree.setOrientation(orientation);
					break;
				case 2:				//levelDistance
					tree.setLevelDistance(parseDouble(val));
					break;
				case 3:				//nodeDistance
					// nodeDistance is parsed as a double and truncated, so "25.7" gives 25.
					tree.setNodeDistance((int)parseDouble(val));
					break;
				case 4:				//combineLevelNodes
					tree.setCombineLevelNodes(parseBoolean(val));
					break;
				case 5:				//positionMultipleTrees
					tree.setPositionMultipleTrees(parseBoolean(val));
					break;
				case 6:				//treeDistance (space between separate trees)
					tree.setTreeDistance((int)parseDouble(val));
					break;
				case 7:				//alignRoots
					setAlignRoots(parseBoolean(val));
					break;
				case 8:				//roots
					// A Vector is needed here; a String read from a file fails the cast and is
					// reported as invalid.
					roots = toGraphCells((Vector)val);
					break;
				}
			}
			catch(Exception e) {
				System.out.println("Option error: invalid value for key \"" + key + "\".");
			}
		}
		return roots;
	}

	/**
	 * Values from layoutOptions Hashtable must change their type: String to int, or whatever.
	 */
	private Object[] applyCompactTreeOptions(JGraphCompactTreeLayout tree, Map map) {
		orientation = tree.getOrientation();
		Object[] roots = null;
		// Unlike the tree method, this one allows a null map, which leaves the layout at its
		// defaults.
		if(map != null)
			for(int ii = 0; ii < compactTreeOptionKeys.length; ii++) {
				String key = compactTreeOptionKeys[ii];
				Object val = map.get(key);
				if(val == null)
					continue;
				try {
					switch(ii) {
					case 0:				//orientation
						orientation = parseOrientation(val);
						tree.setOrientation(orientation);
						break;
					case 1:				//levelDistance
						tree.setLevelDistance(parseDouble(val));
						break;
					case 2:				//nodeDistance
						tree.setNodeDistance((int)parseDouble(val));
						break;
					case 3:				//alignRoots
						setAlignRoots(parseBoolean(val));
						break;
					case 4:				//roots
						roots = toGraphCells((Vector)val);
						break;
					}
				}
				catch(Exception e) {
					System.out.println("Option error: invalid value for key \"" + key + "\".");
				}
			}
		return roots;
	}

	/*
	 * Values from layoutOptions Hashtable must change their type: String to int, or whatever.
	 */
	private Object[] applyHierarchicalOptions(JGraphHierarchicalLayout hierarchical, Map map) {
		// Follows the same pattern as the tree methods, and keeps orientation for alignNodes.
		orientation = hierarchical.getOrientation();
		Object[] roots = null;
		if(map != null)
			for(int ii = 0; ii < hierarchicalOptionKeys.length; ii++) {
				String key = hierarchicalOptionKeys[ii];
				Object val = map.get(key);
				if(val == null)
					continue;
				try {
					switch(ii) {
					case 0:				//intraCellSpacing
						hierarchical.setIntraCellSpacing(parseDouble(val));
						break;
					case 1:				//interRankCellSpacing
						hierarchical.setInterRankCellSpacing(parseDouble(val));
						break;
					case 2:				//interHierarchySpacing
						hierarchical.setInterHierarchySpacing(parseDouble(val));
						break;
					case 3:				//orientation
						orientation = parseOrientation(val);
						hierarchical.setOrientation(orientation);
						break;
					case 4:				//compactLayout
						hierarchical.setCompactLayout(parseBoolean(val));
						break;
					case 5:				//fixRoots
						hierarchical.setFixRoots(parseBoolean(val));
						break;
					case 6:				//alignRoots
						setAlignRoots(parseBoolean(val));
						break;
					case 7:				//roots
						roots = toGraphCells((Vector)val);
						break;
					}
				}
				catch(Exception e) {
					System.out.println("Option error: invalid value for key \"" + key + "\".");
				}
			}
		return roots;
	}

	/**
	 * Values from layoutOptions Hashtable must change their type: String to int, or whatever.
	 */
	private static void applyRadialTreeOptions(GmsNetJGraphLayoutManager thisClass, JGraphRadialTreeLayout tree, Map map) {
		// The method is static, so the key array comes through thisClass; the map must not be
		// null, and reset passes its merged table.
		for(int ii = 0; ii < thisClass.radialTreeOptionKeys.length; ii++) {
			String key = thisClass.radialTreeOptionKeys[ii];
			Object val = map.get(key);
			if(val == null)
				continue;
			try {
				switch(ii) {
				case 0:				//moveRoots
					tree.setMoveRoots(parseBoolean(val));
					break;
				case 1:				//angleOffset
					tree.setAngleOffset(parseDouble(val));
					break;
				case 2:				//autoRadius
					tree.setAutoRadius(parseBoolean(val));
					break;
				}
			}
			catch(Exception e) {
				System.out.println("Option error: invalid value +for key \"" + key + "\".");
			}
		}
	}

	/**
	 * Values from layoutOptions Hashtable must change their type: String to int, or whatever.
	 */
	private static void applyFastOrganicOptions(GmsNetJGraphLayoutManager thisClass, JGraphFastOrganicLayout fastOrganic, Map map) {
		if(map != null)
			for(int ii = 0; ii < thisClass.fastOrganicOptionKeys.length; ii++) {
				String key = thisClass.fastOrganicOptionKeys[ii];
				Object val = map.get(key);
				if(val == null)
					continue;
				try {
					switch(ii) {
					case 0:			//forceConstant
						fastOrganic.setForceConstant(parseDouble(val));
						break;
					case 1:			//initialTemp
						fastOrganic.setInitialTemp(parseDouble(val));
						break;
					case 2:			//iterations
						fastOrganic.setMaxIterations(parseInt(val));
						break;
					}
				}
				catch(Exception e) {
					System.out.println("Option error: invalid value for key \"" + key + "\".");
				}
			}
	}

	/**
	 * Values from layoutOptions Hashtable must change their type: String to int, or whatever.
	 */
	private static void applySelfOrganizingOptions(GmsNetJGraphLayoutManager thisClass, JGraphSelfOrganizingOrganicLayout organic, Map map) {
		// maxIterationsMultiple and startRadius need an Integer or an integer String; a Double
		// value fails the cast in parseInt and is reported.
		for(int ii = 0; ii < thisClass.selfOrganizingOptionKeys.length; ii++) {
			String key = thisClass.selfOrganizingOptionKeys[ii];
			Object val = map.get(key);
			if(val == null) {
				continue;
			}
			try {
				switch(ii) {
				case 0:			//maxIterationsMultiple
					organic.setMaxIterationsMultiple(parseInt(val));
					break;
				case 1:			//startRadius
					organic.setStartRadius(parseInt(val));
					break;
				case 2:			//densityFactor
					organic.setDensityFactor(parseDouble(val));
					break;
				case 3:			//maxAdaption
					organic.setMaxAdaption(parseDouble(val));
					break;
				case 4:			//minAdaption
					organic.setMinAdaption(parseDouble(val));
					break;
				case 5:			//coolingFactor
					organic.setCoolingFactor(parseDouble(val));
					break;
				}
			}
			catch(Exception e) {
				System.out.println("Option error: invalid value for key \"" + key + "\".");
			}
		}
	}

	/**
	 * Values from layoutOptions Hashtable must change their type: String to int, or whatever.
	 */
	private static void applyOrganicOptions(GmsNetJGraphLayoutManager thisClass, JGraphOrganicLayout organic, Map map) {
		// The eighteen keys map in order to cases 0 to 17. The first five and isFineTuning are
		// booleans, maxIterations and triesPerCell are integers, and the rest are doubles.
		for(int ii = 0; ii < thisClass.organicOptionKeys.length; ii++) {
			String key = thisClass.organicOptionKeys[ii];
			Object val = map.get(key);
			if(val == null)
				continue;
			try {
				switch(ii) {
				case 0:			//isOptimizeEdgeDistance
					organic.setOptimizeEdgeDistance(parseBoolean(val));
					break;
				case 1:			//isOptimizeEdgeCrossing
					organic.setOptimizeEdgeCrossing(parseBoolean(val));
					break;
				case 2:			//isOptimizeEdgeLength
					organic.setOptimizeEdgeLength(parseBoolean(val));
					break;
				case 3:			//isOptimizeBorderLine
					organic.setOptimizeBorderLine(parseBoolean(val));
					break;
				case 4:			//isOptimizeNodeDistribution
					organic.setOptimizeNodeDistribution(parseBoolean(val));
					break;
				case 5:			//minMoveRadius
					organic.setMinMoveRadius(parseDouble(val));
					break;
				case 6:			//initialMoveRadius
					organic.setInitialMoveRadius(parseDouble(val));
					break;
				case 7:			//radiusScaleFactor
					organic.setRadiusScaleFactor(parseDouble(val));
					break;
				case 8:			//averageNodeArea
					organic.setAverageNodeArea(parseDouble(val));
					break;
				case 9:			//fineTuningRadius
					organic.setFineTuningRadius(parseDouble(val));
					break;
				case 10:		//maxIterations
					organic.setMaxIterations(parseInt(val));
					break;
				case 11:		//edgeDistanceCostFactor
					organic.setEdgeDistanceCostFactor(parseDouble(val));
					break;
				case 12:		//edgeCrossingCostFactor
					organic.setEdgeCrossingCostFactor(parseDouble(val));
					break;
				case 13:		//nodeDistributionCostFactor
					organic.setNodeDistributionCostFactor(parseDouble(val));
					break;
				case 14:		//borderLineCostFactor
					organic.setBorderLineCostFactor(parseDouble(val));
					break;
				case 15:		//edgeLengthCostFactor
					organic.setEdgeLengthCostFactor(parseDouble(val));
					break;
				case 16:		//triesPerCell
					organic.setTriesPerCell(parseInt(val));
					break;
				case 17:		//isFineTuning
					organic.setFineTuning(parseBoolean(val));
					break;
				}
			}
			catch(Exception e) {
				System.out.println("Option error: invalid value for key \"" + key + "\".");
			}
		}
	}

	/**
	 * Maps the first letter to a compass value: N/T=1, E/V=3, S=5, W=7, otherwise 0.
	 */
	private static int parseOrientation(Object val) throws Exception {
		// Only the first character counts, so "North", "n" and "Nowhere" all give 1; an empty
		// string throws, and the caller reports the option as invalid.
		String str = (String)val;
		char ch = str.toUpperCase().charAt(0);
		if(ch == 'T')
			return 1;
		else if(ch == 'C')
			return 0;
		else if(ch == 'V')
			return 3;
		else if(ch == 'N')
			return 1;
		else if(ch == 'E')
			return 3;
		else if(ch == 'S')
			return 5;
		else if(ch == 'W')
			return 7;
		else
			return 0;
	}

	private static boolean parseBoolean(Object val) throws Exception {
		// A Boolean is used directly. A String is true only when it starts with T or t, so "yes"
		// and "1" are false, and an empty String throws, which the caller reports.
		if(val instanceof java.lang.Boolean) {
			return ((Boolean)val).booleanValue();
		}
		String str = (String)val;
		char ch = str.toUpperCase().charAt(0);
		if(ch == 'T') {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static double parseDouble(Object val) throws Exception {
		// Accepts a Double, an Integer or a numeric String; any other type fails the cast.
		if(val instanceof java.lang.Double) {
			return ((Double)val).doubleValue();
		}
		if(val instanceof java.lang.Integer) {
			return ((Integer)val).intValue();
		}
		String str = (String)val;
		double d = Double.valueOf(str).doubleValue();
		return d;
	}

	/**
	 * Parses an int from an Integer or a String.
	 */
	private static int parseInt(Object val) throws Exception {
		if(val instanceof java.lang.Integer) {
			return ((Integer)val).intValue();
		}
		// A Double, or a String such as "3.5", is rejected here with an exception.
		String str = (String)val;
		int ii = Integer.valueOf(str).intValue();
		return ii;
	}

	/**
	 * Prints the elements on one line, each followed by sep, except objects of other types, which
	 * are printed without it. Graph cells print the name of their node, taken from cellToNode.
	 */
	public void printArray(Object[] objs, char sep) {
		if(objs == null || objs.length == 0) {
			return;
		}
		for(int ii = 0; ii < objs.length; ii++) {
			if(objs[ii] instanceof String) {
				System.out.print((String)objs[ii] + sep);
			}
			else if(objs[ii] instanceof Double) {
				System.out.print(((Double)objs[ii]).doubleValue() + "" + sep);
			}
			else if(objs[ii] instanceof Integer) {
				System.out.print(((Integer)objs[ii]).intValue() + "" + sep);
			}
			else if(objs[ii] instanceof DefaultGraphCell) {
				GmsJGraphNode jgNode = getGmsJGraphNode((DefaultGraphCell)objs[ii]);
				System.out.print(jgNode.getName() + sep);
			}
			else {
				System.out.print(objs[ii]);
			}
		}
		System.out.println("");
	}

	//Sort mode for AnalysisNode: 0 = root analysis, 1 = x, 2 = y, 3 = x descending then y, 4 = x then y.
	public static int AnalysisNodeCompare = 0;

	/**
	 * Builds JGraph cells from the layout nodes and links.
	 */
	public class JGraphGraphFactory {

		/**
		 * Create a graph for the specified connected nodes and arcs.
		 */
		public void insertConnectedGraphGmsData(GmsJGraphNode[] nodes, GmsJGraphLink[] links, JGraph graph, Map ha, Map attr) {

			DefaultGraphCell[] cells;
			Point2D startPoint;

			// Both counts are capped at STOP_COUNT, and a node count of zero becomes 1, so
			// numNodes is at least 1 and the grid width s below is never 0.
			int numNodes = nodes.length <= 0 ? 1 : nodes.length > STOP_COUNT ? STOP_COUNT : nodes.length;
			int numArcs = links.length <= 0 ? 0 : links.length > STOP_COUNT ? STOP_COUNT : links.length;

			cells = new DefaultGraphCell[numNodes + numArcs];

			GraphModel graphModel = graph.getModel();

			//Remove previous graph, if any.
			graph.getModel().remove(graph.getDescendants(graph.getRoots()));
			
			//Create Vertex Cells on a grid.
			int s = (int)Math.sqrt(numNodes);

			for(int ii = 0; ii < numNodes; ii++) {
				GmsAppObject appObj = nodes[ii].getIcon();
				// Vertices start on a grid s = floor(sqrt(n)) columns wide, 60 apart horizontally
				// and 40 vertically, from (20, 20). With 10 nodes, s is 3 and node 4 starts at
				// (80, 60); node 0 gets (20, 20), the same as the formula would give.
				startPoint = ii == 0 ? new Point2D.Double(20.0, 20.0) : new Point2D.Double(20 + 60 * ((ii) % s), 20 + 40 * ((ii) / s));

				// The vertex's user object is the node's icon. Each vertex gets a 40x20 bound and
				// one port that edges attach to.
				DefaultGraphCell wNode = new DefaultGraphCell(appObj, new AttributeMap(ha));
				GraphConstants.setBounds(wNode.getAttributes(), new Rectangle2D.Double(startPoint.getX(), startPoint.getY(), 40.0, 20.0));

				// Add a Port
				wNode.addPort();

				cells[ii] = wNode;
				// Links the wrapper to its cell; init uses this link to fill the cellToNode table.
				nodes[ii].setGraphNode(wNode);

			}
			
			int jj = 0;
			
			// Create Edge Cells
			for(int ii = 0; ii < numArcs; ii++) {

				// Endpoints are matched by name among the inserted nodes only; a link that names
				// any other node is skipped and counted below.
				String sName = links[ii].getSourceNodeName();
				String tName = links[ii].getTargetNodeName();
				int sIndex = -1;
				int tIndex = -1;
				int jjj;

				// See if the start and end nodes of the arc exist.
				for(jjj = 0; jjj < numNodes; jjj++) {
					String jName = nodes[jjj].getName();
					if(jName.equals(sName))
						sIndex = jjj;
					if(jName.equals(tName))
						tIndex = jjj;
					if(sIndex != -1 && tIndex != -1)
						break;
				}

				// If both nodes exist, map the edge into the graph.
				if(sIndex != -1 && tIndex != -1) {
					
					// Edges attach to the vertex's first child, the port added above, unless the
					// cell is itself a port.
					Port sp = ((cells[sIndex]) instanceof Port) ? (Port)(cells[sIndex]) : (Port)(graphModel.getChild((cells[sIndex]), 0));
					Port tp = ((cells[tIndex]) instanceof Port) ? (Port)(cells[tIndex]) : (Port)(graphModel.getChild((cells[tIndex]), 0));
					
					AttributeMap use;
					if(attr != null) {
						use = new AttributeMap(attr);
					}
					else {
						use = new AttributeMap(6);
					}
					
					// Create Edge
					Edge wEdge = new DefaultEdge(null, use);
					wEdge.setSource(sp);
					wEdge.setTarget(tp);
					
					// Append edge array
					cells[numNodes + jj++] = (DefaultGraphCell)wEdge;
				}
			}
			if(numArcs != jj) {
				System.out.println((numArcs - jj) + " invalid edges in data");
				numArcs = jj;
			}
			
			// The final array holds the accepted edges first, then the vertices, and leaves out
			// the slots of skipped links.
			Object[] tmpCells = new Object[numNodes + numArcs];
			//Edges first, then vertices.
			System.arraycopy(cells, numNodes, tmpCells, 0, numArcs);
			System.arraycopy(cells, 0, tmpCells, numArcs, numNodes);
			
			Object[] createdNodes = tmpCells;

			// The selection flags of the layout cache are saved, turned off for the insert so that
			// the new cells are not selected, and then restored.
			boolean selectsAllInsertedCells = graph.getGraphLayoutCache().isSelectsAllInsertedCells();

			boolean selectsLocalInsertedCells = graph.getGraphLayoutCache().isSelectsLocalInsertedCells();

			graph.getGraphLayoutCache().setSelectsAllInsertedCells(false);
			graph.getGraphLayoutCache().setSelectsLocalInsertedCells(false);

			graph.getGraphLayoutCache().insert(createdNodes);

			graph.getGraphLayoutCache().setSelectsAllInsertedCells(selectsAllInsertedCells);
			graph.getGraphLayoutCache().setSelectsLocalInsertedCells(selectsLocalInsertedCells);
		}
	}

	/**
	 * Builds the JGraph and runs the selected layout algorithm on a worker thread.
	 */
	public class JGraphLayoutInit {

		public JGraphLayoutInit(String layoutType) {
			this.layoutType = layoutType;
		}

		public boolean init(JGraph graph, GmsJGraphNode[] nodes, GmsJGraphLink[] links) {
			// this.graph must be set first, because createCellAttributes snaps its start point
			// through the graph. The cells are inserted before the maps and reset run, because
			// both need each node's graphNode, and toGraphCells in the apply methods needs the
			// cells to exist.
			this.graph = graph;

			graphFactory.insertConnectedGraphGmsData(nodes, links, graph, createCellAttributes(new Point2D.Double(0, 0)), createEdgeAttributes());

			//Two-way maps: DefaultGraphCell-->GmsJGraphNode and vice-versa.
			cellToNode = new Hashtable();
			nodeToCell = new Hashtable();
			for(int ii = 0; ii < nodes.length; ii++) {
				DefaultGraphCell cell = nodes[ii].graphNode;
				cellToNode.put(cell, nodes[ii]);
				nodeToCell.put(nodes[ii], cell);
			}

			if(!reset()) {
				return false;
			}
			
			return true;
		}

		/**
		 * Configures and starts the layout for the layout type; returns false for an unknown type.
		 */
		public boolean reset() {
			// Each branch configures one layout from the option table and starts it through
			// execute. execute returns at once, and the result arrives later through setFacade.
			if(layoutType == null) {
				layoutType = "";
			}
			if("Tree".equalsIgnoreCase(layoutType)) {
				JGraphTreeLayout lt = new JGraphTreeLayout();
				// Defaults go into a new table first and the current options are copied over them,
				// so user values win. The merged table then replaces layoutOptions, so these
				// defaults also stay for later runs.
				Hashtable newOptions = new Hashtable();
				newOptions.put("combineLevelNodes", new Boolean(true));
				newOptions.put("positionMultipleTrees", new Boolean(true));
				if(getLayoutOptions(GmsNetJGraphLayoutManager.this) != null) {
					newOptions.putAll(getLayoutOptions(GmsNetJGraphLayoutManager.this));
				}
				setLayoutOptions(GmsNetJGraphLayoutManager.this, newOptions);
				Object[] roots = applyTreeOptions(lt, getLayoutOptions(GmsNetJGraphLayoutManager.this));
				execute(lt, roots);
			}
			else if("Compact-Tree".equalsIgnoreCase(layoutType) || "CompactTree".equalsIgnoreCase(layoutType)) {
				// The compact tree gets no default options; a null option table leaves it at its
				// own defaults.
				JGraphCompactTreeLayout lt = new JGraphCompactTreeLayout();
				Object[] roots = applyCompactTreeOptions(lt, getLayoutOptions(GmsNetJGraphLayoutManager.this));
				execute(lt, roots);
			}
			else if("Radialtree".equalsIgnoreCase(layoutType)) {
				JGraphRadialTreeLayout lt = new JGraphRadialTreeLayout();
				Hashtable newOptions = new Hashtable();
				newOptions.put("moveRoots", new Boolean(true));
				newOptions.put("autoRadius", new Boolean(true));
				if(getLayoutOptions(GmsNetJGraphLayoutManager.this) != null) {
					newOptions.putAll(getLayoutOptions(GmsNetJGraphLayoutManager.this));
				}
				setLayoutOptions(GmsNetJGraphLayoutManager.this, newOptions);
				applyRadialTreeOptions(GmsNetJGraphLayoutManager.this, lt, getLayoutOptions(GmsNetJGraphLayoutManager.this));
				execute(lt);
			}
			else if("Fast-Organic".equalsIgnoreCase(layoutType) || "FastOrganic".equalsIgnoreCase(layoutType)) {
				JGraphFastOrganicLayout lt = new JGraphFastOrganicLayout();
				Hashtable newOptions = new Hashtable();
				newOptions.put("forceConstant", new Double(60));
				if(getLayoutOptions(GmsNetJGraphLayoutManager.this) != null) {
					newOptions.putAll(getLayoutOptions(GmsNetJGraphLayoutManager.this));
				}
				setLayoutOptions(GmsNetJGraphLayoutManager.this, newOptions);
				applyFastOrganicOptions(GmsNetJGraphLayoutManager.this, lt, getLayoutOptions(GmsNetJGraphLayoutManager.this));
				execute(lt);
			}
			else if("Self-Organizing".equalsIgnoreCase(layoutType) || "SelfOrganizing".equalsIgnoreCase(layoutType)) {
				// A missing boundingRect is set to the whole panel, which needs the panelSize that
				// doLayout set.
				if(getBoundingRect(GmsNetJGraphLayoutManager.this) == null) {
					setBoundingRect(GmsNetJGraphLayoutManager.this, new Rectangle(0, 0, getPanelSize(GmsNetJGraphLayoutManager.this).width, getPanelSize(GmsNetJGraphLayoutManager.this).height));
				}
				JGraphSelfOrganizingOrganicLayout lt = new JGraphSelfOrganizingOrganicLayout();
				Hashtable newOptions = new Hashtable();
				newOptions.put("maxIterationsMultiple", new Integer(100));
				newOptions.put("startRadius", new Integer(200));
				newOptions.put("densityFactor", new Double(20000));
				if(getLayoutOptions(GmsNetJGraphLayoutManager.this) != null) {
					newOptions.putAll(getLayoutOptions(GmsNetJGraphLayoutManager.this));
				}
				setLayoutOptions(GmsNetJGraphLayoutManager.this, newOptions);
				applySelfOrganizingOptions(GmsNetJGraphLayoutManager.this, lt, getLayoutOptions(GmsNetJGraphLayoutManager.this));
				execute(lt);
			}
			else if("Organic".equalsIgnoreCase(layoutType)) {
				Hashtable newOptions = new Hashtable();
				newOptions.put("edgeCrossingCostFactor", new Double(600));
				newOptions.put("nodeDistributionCostFactor", new Double(100000));
				newOptions.put("edgeLengthCostFactor", new Double(.08));
				JGraphOrganicLayout lt;
				// With fitToBounds, the border-line term is off by default and the layout is built
				// without bounds, and doLayout rescales the result afterwards; otherwise
				// boundingRect goes to the constructor.
				if(isFitToBounds(GmsNetJGraphLayoutManager.this)) {
					newOptions.put("isOptimizeBorderLine", new Boolean(false));
					if(getBoundingRect(GmsNetJGraphLayoutManager.this) == null) {
						System.out.println("Error: if transformIntoRect boundingRectangle may not be null. Set to GmsPanel");
						setBoundingRect(GmsNetJGraphLayoutManager.this, new Rectangle(0, 0, getPanelSize(GmsNetJGraphLayoutManager.this).width, getPanelSize(GmsNetJGraphLayoutManager.this).height));
					}
					lt = new JGraphOrganicLayout();
				}
				else {
					lt = new JGraphOrganicLayout(getBoundingRect(GmsNetJGraphLayoutManager.this));
				}
				// Follows the deterministic option that applyGeneralOptions applied earlier.
				lt.setDeterministic(isDeterministic(GmsNetJGraphLayoutManager.this));
				if(getLayoutOptions(GmsNetJGraphLayoutManager.this) != null) {
					newOptions.putAll(getLayoutOptions(GmsNetJGraphLayoutManager.this));
				}
				setLayoutOptions(GmsNetJGraphLayoutManager.this, newOptions);
				applyOrganicOptions(GmsNetJGraphLayoutManager.this, lt, getLayoutOptions(GmsNetJGraphLayoutManager.this));
				execute(lt);
			}
			else if("Hierarchical".equalsIgnoreCase(layoutType)) {
				JGraphHierarchicalLayout lt = new JGraphHierarchicalLayout(isDeterministic(GmsNetJGraphLayoutManager.this));
				Object[] roots = applyHierarchicalOptions(lt, getLayoutOptions(GmsNetJGraphLayoutManager.this));
				//Auto-adjustBounds: disable for small, simple graphs.
				if(adjustBounds >= 0) {
					int[] xArray = new int[getNodeData(GmsNetJGraphLayoutManager.this).length];
					int[] xDiffs = new int[getNodeData(GmsNetJGraphLayoutManager.this).length];
					for(int ii = 0; ii < getNodeData(GmsNetJGraphLayoutManager.this).length; ii++) {
						xArray[ii] = ((GmsNetNode)getNodeData(GmsNetJGraphLayoutManager.this)[ii]).x;
					}
					Arrays.sort(xArray);
					for(int ii = 1; ii < xArray.length; ii++) {
						xDiffs[ii] = xArray[ii] - xArray[ii - 1];
					}
					// Degrees count every link in linkData, and rootCount is the number of nodes
					// with no incoming link.
					Hashtable inDegrees = new Hashtable();
					Hashtable outDegrees = new Hashtable();
					for(int ii = 0; ii < getNodeData(GmsNetJGraphLayoutManager.this).length; ii++) {
						GmsNetNode netNode = (GmsNetNode)getNodeData(GmsNetJGraphLayoutManager.this)[ii];
						String nodeName = netNode.getName();
						inDegrees.put(nodeName, new Integer(0));
						outDegrees.put(nodeName, new Integer(0));
					}
					for(int ii = 0; ii < getLinkData(GmsNetJGraphLayoutManager.this).length; ii++) {
						GmsNetLink link = (GmsNetLink)getLinkData(GmsNetJGraphLayoutManager.this)[ii];
						GmsNetNode from = link.getNode1();
						String fromName = from.getName();
						Integer fromDegree = (Integer)outDegrees.get(fromName);
						Integer fromDegreeNew = new Integer(fromDegree.intValue() + 1);
						outDegrees.put(fromName, fromDegreeNew);
						GmsNetNode to = link.getNode2();
						String toName = to.getName();
						Integer toDegree = (Integer)inDegrees.get(toName);
						Integer toDegreeNew = new Integer(toDegree.intValue() + 1);
						inDegrees.put(toName, toDegreeNew);
					}
					int maxInDegree = 0;
					int rootCount = 0;
					for(Enumeration en = inDegrees.keys(); en.hasMoreElements();) {
						int degree = ((Integer)inDegrees.get(en.nextElement())).intValue();
						if(degree > maxInDegree) {
							maxInDegree = degree;
						}
						if(degree == 0) {
							rootCount++;
						}
					}
					int maxOutDegree = 0;
					for(Enumeration en = outDegrees.keys(); en.hasMoreElements();) {
						int degree = ((Integer)outDegrees.get(en.nextElement())).intValue();
						if(degree > maxOutDegree) {
							maxOutDegree = degree;
						}
					}
					// A small, simple graph, with at most 2 incoming links per node, at most 3
					// outgoing links and at most 7 roots, sets adjustBounds to -1, which also
					// skips this check on later runs because the value stays negative. A value of
					// -2 skips the check and is reset to 0 just below.
					if(maxInDegree <= 2 && maxOutDegree <= 3 && rootCount <= 7) {
						adjustBounds = -1;
					}
				}
				if(adjustBounds == -2) {
					adjustBounds = 0;
				}
				execute(lt, roots);
			}
			else if("Circle".equalsIgnoreCase(layoutType)) {
				execute(new JGraphSimpleLayout(0));	//circle
			}
			else {
				// An unknown type starts no layout, so init and doLayout return early.
				System.out.println("Unknown layout type: " + layoutType);
				System.out.println("Options: \n\tTree\n\tCompact-Tree\n\tRadialtree\n\tFast-Organic\n\tSelf-Organizing\n\tOrganic\n\tHierarchical\n\tCircle");
				return false;
			}
			
			graph.clearSelection();
			
			return true;
		}

		public void execute(JGraphLayout lt) {
			// Runs without roots and without a root search.
			execute(lt, null, false);
		}

		public void execute(JGraphLayout lt, Object[] roots) {
			// Uses the given roots, or lets the facade search for tree roots when roots is null.
			execute(lt, roots, true);
		}

		/**
		 * Sets up the JGraphFacade and runs the layout on a new thread.
		 */
		public void execute(final JGraphLayout layout, Object[] r, boolean setRoots) {
			// When the graph is disabled or not movable, no thread starts and the facade is never
			// set, so doLayout waits out its full timeout.
			if(graph == null || !graph.isEnabled() || !graph.isMoveable()) {
				return;
			}
			if(layout == null) {
				return;
			}
			JGraph graph = this.graph;
			// setRoots0 keeps the caller's request. Without it, any roots are dropped; with it,
			// setRoots stays true only when no roots were given, which triggers findTreeRoots.
			boolean setRoots0 = setRoots;
			Object[] roots = r;
			setRoots = setRoots && (roots == null);
			if(!setRoots0) {
				roots = null;
			}
			final JGraphFacade facade = new JGraphFacade(graph, roots, false, false, false, true);
			if(setRoots) {
				facade.findTreeRoots();
			}
			facade.resetControlPoints();
			facade.setOrdered(true);
			// The layout runs on a new thread. Its synchronized(this) locks the Thread object, and
			// setFacade does the notify on JGraphLayoutInit. An exception is printed and leaves
			// facade null.
			new Thread() {
				@Override
				public final void run() {
					synchronized(this) {
						try {
							layout.run(facade);
							graph.requestFocus();
							setFacade(JGraphLayoutInit.this, facade);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}

		/**
		 * Default vertex attributes.
		 */
		public Map createCellAttributes(Point2D startPoint) {
			// Bounds start at the snapped point with zero size, and the factory later sets each
			// vertex's own bounds. The gradient color is set twice, and the second value,
			// Color(200, 200, 255), is the one kept.
			Hashtable ret = new Hashtable();
			Point2D p = graph.snap((Point2D)startPoint.clone());
			GraphConstants.setBounds(ret, new Rectangle2D.Double(p.getX(), p.getY(), 0, 0));
			GraphConstants.setResize(ret, true);
			GraphConstants.setGradientColor(ret, Color.blue);
			GraphConstants.setBorderColor(ret, Color.black);
			GraphConstants.setBackground(ret, Color.white);
			GraphConstants.setOpaque(ret, true);
			GraphConstants.setInset(ret, 2);
			GraphConstants.setGradientColor(ret, new Color(200, 200, 255));
			return ret;
		}

		/**
		 * Default edge attributes.
		 */
		public Map createEdgeAttributes() {
			// Edge labels run along the edge and use the default font at 10 points.
			Hashtable ret = new Hashtable();
			GraphConstants.setLineEnd(ret, 4);
			GraphConstants.setLabelAlongEdge(ret, true);
			GraphConstants.setLineStyle(ret, 13);
			GraphConstants.setFont(ret, GraphConstants.DEFAULTFONT.deriveFont(10f));
			return ret;
		}

		private JGraphGraphFactory graphFactory = new JGraphGraphFactory();
		/**
		 * Public so that doLayout can poll it; the layout thread writes it through setFacade.
		 */
		public JGraphFacade facade;
		private String layoutType = "";
		private JGraph graph;					//Set in "init()"
	}

	/**
	 * Returns the GmsJGraphNode for a graph cell.
	 */
	public static GmsJGraphNode getGmsJGraphNode(DefaultGraphCell cell) {
		// Reads the static table built by the most recent init; before any init the table is null.
		return (GmsJGraphNode)cellToNode.get(cell);
	}

	/**
	 * Wraps a GmsNetNode for the JGraph layout. It holds the node's graph cell, the layout
	 * location from the facade, and the parent and child links built by connectLinks. Visibility
	 * is stored on the net node itself, so setVisible affects the node everywhere.
	 */
	public class GmsJGraphNode implements Comparable {

		public GmsJGraphNode(GmsNetNode netNode) {
			this.netNode = netNode;
		}

		private static String formatLocation(double x, double y) {
			// Formats as "(x.xx, y.yy) " with a trailing space; for example, 1.5 and 2 give
			// "(1.50, 2.00) ".
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("(" + getDecimalFormat().format(x) + ", " + getDecimalFormat().format(y) + ") ");
			return sbuf.toString();
		}

		public DefaultGraphCell getGraphNode() {
			return graphNode;
		}

		public void setGraphNode(DefaultGraphCell gn) {
			graphNode = gn;
		}

		public String getName() {
			return netNode.getName();
		}

		/**
		 * Gets the node's icon.
		 */
		public GmsAppObject getIcon() {
			return netNode.getIcon();
		}

		/**
		 * Sets the layout location.
		 */
		public void setLocation(Point loc) {
			if(loc == null) {
				return;
			}
			setLocation(loc.x, loc.y);
		}

		public void setLocation(double x, double y) {
			// These are layout-space coordinates; the panel coordinates are in netNode.x and
			// netNode.y.
			this.locationX = x;
			this.locationY = y;
		}

		/**
		 * Gets the layout location.
		 */
		public Point2D.Double getLocation() {
			// Returns a new point on each call, so changing the returned point does not move the
			// node.
			return new Point2D.Double(locationX, locationY);
		}

		/**
		 * Sets visibility of the underlying net node.
		 */
		public void setVisible(boolean visible) {
			netNode.visible = visible;
		}

		public boolean isVisible() {
			return netNode.visible;
		}

		/**
		 * Gets the node's panel.
		 */
		public GmsPanelType getPanel() {
			return netNode.getPanel();
		}

		/**
		 * Sets the node's icon.
		 */
		public void setIcon(GmsAppObject icon) {
			netNode.setIcon(icon);
		}

		/**
		 * Add a parent and the link connecting them.
		 */
		public void addParent(GmsJGraphNode parent, GmsJGraphLink link) {
			// parents and parentLinks are deduplicated separately. Link equality compares end
			// nodes, so a second link between the same two nodes is not added.
			if(!parents.contains(parent)) {
				parents.addElement(parent);
			}
			if(!parentLinks.contains(link)) {
				parentLinks.addElement(link);
			}
		}

		/**
		 * Add a child and the link connecting them.
		 */
		public void addChild(GmsJGraphNode child, GmsJGraphLink link) {
			if(!children.contains(child)) {
				children.addElement(child);
			}
			if(!childLinks.contains(link)) {
				childLinks.addElement(link);
			}
		}

		/**
		 * Get links whose both ends are visible.
		 */
		public Vector getVisibleLinks() {
			// Parent links come first, then child links; a link is kept when both of its ends are
			// visible.
			Vector vec = new Vector();
			for(Enumeration en = parentLinks.elements(); en.hasMoreElements();) {
				GmsJGraphLink link = (GmsJGraphLink)en.nextElement();
				if(link.isVisible()) {
					vec.addElement(link);
				}
			}
			for(Enumeration en = childLinks.elements(); en.hasMoreElements();) {
				GmsJGraphLink link = (GmsJGraphLink)en.nextElement();
				if(link.isVisible()) {
					vec.addElement(link);
				}
			}
			return vec;
		}

		/**
		 * Return parents.
		 *
		 * @see #getLinkedNodes
		 */
		public Vector getParents() {
			// Returns the live Vector, so changes made by a caller affect this node.
			return parents;
		}

		/**
		 * Return children.
		 *
		 * @see #getLinkedNodes
		 */
		public Vector getChildren() {
			return children;
		}

		/**
		 * Get nodes at the other ends of visible links.
		 */
		public Vector getLinkedNodes() {
			// Each visible link adds its other end, so a node joined by both a parent link and a
			// child link appears twice.
			Vector vec = new Vector();
			Vector v2 = getVisibleLinks();
			for(Enumeration en = v2.elements(); en.hasMoreElements();) {
				GmsJGraphLink link = (GmsJGraphLink)en.nextElement();
				vec.addElement(link.getOtherNode(this));
			}
			return vec;
		}

		/**
		 * Get link at index: parent links first, then child links.
		 */
		public GmsJGraphLink linkAt(int index) {
			// With 2 parent links and 3 child links, index 3 gives child link 1, and index 5 or
			// above gives null.
			if(index < parentLinks.size()) {
				return (GmsJGraphLink)parentLinks.elementAt(index);
			}
			int nx = index - parentLinks.size();
			if(nx < childLinks.size()) {
				return (GmsJGraphLink)childLinks.elementAt(nx);
			}
			return null;
		}
		
		/**
		 * Compare for sorting purposes only (by name).
		 */
		@Override
		public int compareTo(Object oNode) {
			// Orders by name ascending, comparing this node's name with the other node's.
			GmsJGraphNode node = (GmsJGraphNode)oNode;
			String name1 = node.getName();
			String name2 = getName();
			return name2.compareTo(name1);
		}

		@Override
		public String toString() {
			return getName() + ' ' + formatLocation(this.locationX, this.locationY) + formatLocation(this.netNode.x, this.netNode.y);
		}

		public GmsNetNode netNode;
		private double locationX;
		private double locationY;
		public DefaultGraphCell graphNode;
		
		private Vector parents = new Vector();
		private Vector children = new Vector();
		private Vector parentLinks = new Vector();
		private Vector childLinks = new Vector();
	}

	/**
	 * Links provide connectivity.
	 */
	public class GmsJGraphLink {

		public GmsJGraphLink(GmsNetLink netLink) {
			this.netLink = netLink;
		}

		public int getSourceNodeIndex() {
			return netLink.node1_index;
		}

		public String getSourceNodeName() {
			return netLink.node1_name;
		}

		public int getTargetNodeIndex() {
			return netLink.node2_index;
		}

		public String getTargetNodeName() {
			return netLink.node2_name;
		}

		public GmsJGraphNode sourceNode() {
			// End nodes are looked up by name in nodesByName on each call, so an end that is not
			// visible, or not yet mapped, gives null.
			GmsJGraphNode nd = (GmsJGraphNode)nodesByName.get(getSourceNodeName());
			return nd;
		}

		public GmsJGraphNode fromNode() {
			return sourceNode();
		}

		public GmsJGraphNode targetNode() {
			GmsJGraphNode nd = (GmsJGraphNode)nodesByName.get(getTargetNodeName());
			return nd;
		}

		public GmsJGraphNode toNode() {
			return targetNode();
		}

		@Override
		public boolean equals(Object ob) {
			// Two links are equal when they join the same from node and the same to node, whatever
			// GmsNetLink they wrap; direction matters.
			if(ob == null)
				return false;
			if(!getClass().equals(ob.getClass()))
				return false;
			GmsJGraphLink link = (GmsJGraphLink)ob;
			if(!link.toNode().equals(toNode()))
				return false;
			if(!link.fromNode().equals(fromNode()))
				return false;
			return true;
		}

		public GmsJGraphNode getOtherNode(GmsJGraphNode notnode) {
			// For a self link both ends match, and the from node is returned.
			if(notnode.equals(toNode()))
				return fromNode();
			else if(notnode.equals(fromNode()))
				return toNode();
			else
				return null;
		}

		public boolean isVisible() {
			if(toNode().isVisible() && fromNode().isVisible()) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return getSourceNodeName() + ':' + getTargetNodeName();
		}

		GmsNetLink getNetLink() {
			return netLink;
		}

		private GmsNetLink netLink;
	}

	/**
	 * Upper bound on the number of nodes and links inserted into the graph.
	 */
	static final int STOP_COUNT = 2000000;

	/**
	 * These static helpers read and write the fields of an outer instance for the inner classes,
	 * which pass GmsNetJGraphLayoutManager.this.
	 */
	static Map getLayoutOptions(GmsNetJGraphLayoutManager thisClass) {
		return thisClass.layoutOptions;
	}

	static Map setLayoutOptions(GmsNetJGraphLayoutManager thisClass, Map options) {
		thisClass.layoutOptions = options;
		return options;
	}

	static Rectangle setBoundingRect(GmsNetJGraphLayoutManager thisClass, Rectangle box) {
		thisClass.boundingRect = box;
		return box;
	}

	static Rectangle getBoundingRect(GmsNetJGraphLayoutManager thisClass) {
		return thisClass.boundingRect;
	}

	static Dimension getPanelSize(GmsNetJGraphLayoutManager thisClass) {
		return thisClass.panelSize;
	}

	static Object[] getNodeData(GmsNetJGraphLayoutManager thisClass) {
		return thisClass.nodeData;
	}

	static Object[] getLinkData(GmsNetJGraphLayoutManager thisClass) {
		return thisClass.linkData;
	}

	static boolean isFitToBounds(GmsNetJGraphLayoutManager thisClass) {
		return thisClass.fitToBounds;
	}

	static boolean isDeterministic(GmsNetJGraphLayoutManager thisClass) {
		return thisClass.deterministic;
	}

	//Stores the finished facade and wakes the waiting layout thread.
	static void setFacade(JGraphLayoutInit lay, JGraphFacade fac) {
		// The facade is stored before the monitor is entered for notifyAll, so a thread that later
		// takes the same monitor, whether woken or checking before it waits, sees it.
		lay.facade = fac;
		synchronized(lay) {
			lay.notifyAll();
		}
	}

	static double getLocationX(GmsJGraphNode node) {
		return node.locationX;
	}

	static double getLocationY(GmsJGraphNode node) {
		return node.locationY;
	}

	static double setLocationX(GmsJGraphNode node, double x) {
		node.locationX = x;
		return x;
	}

	static double setLocationY(GmsJGraphNode node, double y) {
		node.locationY = y;
		return y;
	}

	static final NumberFormat getDecimalFormat() {
		return decimalFormat;
	}

	/**
	 * Per-node record for the hierarchy analysis and coordinate snapping. successors and
	 * predecessors come from the links in doLayout, the counters from analyzeHierarchy, and x and
	 * y from the converted positions. children collects the roots whose traversal reached this
	 * node, and on a root, descendants collects those roots again from every node the root
	 * reaches.
	 */
	final class AnalysisNode implements Comparable {
		public AnalysisNode(GmsNetNode netNode, int index, String name) {
			this.netNode = netNode;
			this.index = index;
			this.name = name;
		}
		public GmsNetNode netNode;
		public Vector predecessors = new Vector();
		public Vector successors = new Vector();
		public int outDegree = 0;
		public int inDegree = 0;
		public int visitCount = 0;
		public Vector children = new Vector();
		public String name;
		public int x;
		public int y;
		public int index;
		public int depth = 0;		//Set for roots only.
		public boolean root = false;
		public Vector descendants = new Vector();
		public int cycleCount = 0;
		public int branchCount = 0;
		public int revisitCount = 0;
		public int firstVisitCount = 0;
		public int descendantCount = 0;
		public int subtreeWeight = 0;

		/**
		 * Tie-break order for mode 0. Key 4 (firstVisitCount) is not in the list, and any key
		 * outside 1 to 5 ends the comparison as equal.
		 */
		private int[] compareKeys = {1, 2, 3, 5};

		/**
		 * Orders nodes by the mode in AnalysisNodeCompare.
		 * In mode 0 roots come first, ordered descending by the keys in compareKeys.
		 */
		@Override
		public final int compareTo(Object o) throws ClassCastException {
			AnalysisNode aNode = (AnalysisNode)o;
			// Arrays.sort on objects is stable, so in mode 0 the non-roots, which compare equal,
			// keep their relative order after the roots.
			if(AnalysisNodeCompare == 0) {
				if(!root && !aNode.root) {
					return 0;
				}
				else if(!root) {
					return 1;
				}
				else if(!aNode.root) {
					return -1;
				}
				// Every key compares in descending order: the root with more descendants sorts
				// first, then more revisits, more branches and a greater subtreeWeight.
				for(int ii = 0; ii < compareKeys.length; ii++) {
					switch(compareKeys[ii]) {
					case 1:
						if(descendantCount < aNode.descendantCount) {
							return 1;
						}
						if(descendantCount > aNode.descendantCount) {
							return -1;
						}
						break;
					case 2:
						if(revisitCount < aNode.revisitCount) {
							return 1;
						}
						if(revisitCount > aNode.revisitCount) {
							return -1;
						}
						break;
					case 3:
						if(branchCount < aNode.branchCount) {
							return 1;
						}
						if(branchCount > aNode.branchCount) {
							return -1;
						}
						break;
					case 4:
						if(firstVisitCount < aNode.firstVisitCount) {
							return 1;
						}
						if(firstVisitCount > aNode.firstVisitCount) {
							return -1;
						}
						break;
					case 5:
						if(subtreeWeight < aNode.subtreeWeight) {
							return 1;
						}
						if(subtreeWeight > aNode.subtreeWeight) {
							return -1;
						}
						break;
					default:
						return 0;
					}
				}
			}
			else if(AnalysisNodeCompare == 1) {
				if(this.x < aNode.x) {
					return -1;
				}
				else if(this.x > aNode.x) {
					return 1;
				}
			}
			else if(AnalysisNodeCompare == 2) {
				if(this.y < aNode.y) {
					return -1;
				}
				else if(this.y > aNode.y) {
					return 1;
				}
			}
			else if(AnalysisNodeCompare == 3) {
				// Mode 3 puts larger x first, then smaller y.
				if(this.x > aNode.x) {
					return -1;
				}
				else if(this.x < aNode.x) {
					return 1;
				}
				if(this.y < aNode.y) {
					return -1;
				}
				else if(this.y > aNode.y) {
					return 1;
				}
			}
			else if(AnalysisNodeCompare == 4) {
				if(this.x < aNode.x) {
					return -1;
				}
				else if(this.x > aNode.x) {
					return 1;
				}
				if(this.y < aNode.y) {
					return -1;
				}
				else if(this.y > aNode.y) {
					return 1;
				}
			}
			// Equal keys in any mode, and an unknown mode, give 0.
			return 0;
		}
	}

	private int getDepth(AnalysisNode aNode) {
		// Longest path, in edges, from the node along its successors without visiting a node twice
		// on one path; a node with no successors gives 0.
		return getDepth(aNode, new ArrayList());
	}

	private int getDepth(AnalysisNode aNode, ArrayList path) {
		int depth = 0;
		path.add(aNode);
		Vector succs = aNode.successors;
		for(Enumeration en = succs.elements(); en.hasMoreElements();) {
			AnalysisNode succ = (AnalysisNode)en.nextElement();
			// Skipping nodes already on the current path keeps cycles from recursing forever. The
			// node is removed from the path on return, so other branches may pass through it
			// again, which makes the search cover every simple path.
			if(path.contains(succ)) {
				continue;
			}
			int depth0 = 1 + getDepth(succ, path);
			if(depth0 > depth) {
				depth = depth0;
			}
		}
		path.remove(aNode);
		return depth;
	}

	/**
	 * Marks every node without predecessors as a root and runs two traversals per root. The first
	 * counts visits into the root's counters and records the root in the children of each node it
	 * reaches; the second gathers into descendants the roots recorded on the nodes this root
	 * reaches. subtreeWeight then sums firstVisitCount over those roots, and with doSubsets the
	 * array is sorted by the current AnalysisNodeCompare mode.
	 */
	private AnalysisNode[] analyzeHierarchy(AnalysisNode[] aNodes, boolean doSubsets) {
		Hashtable roots = new Hashtable();
		Vector[] subsets = new Vector[aNodes.length];
		int nsets = 0;
		int rootCount = 0;
		for(int ii = 0; ii < aNodes.length; ii++) {
			AnalysisNode aNode = aNodes[ii];
			if(aNode.predecessors.size() == 0) {
				aNode.root = true;
				// visitCount is cleared on every node before each root, so revisits are counted
				// per root rather than across roots.
				for(int jj = 0; jj < aNodes.length; jj++) {
					aNodes[jj].visitCount = 0;
				}
				aNode.cycleCount = 0;
				aNode.branchCount = 0;
				aNode.revisitCount = 0;
				aNode.firstVisitCount = 0;
				aNode.subtreeWeight = 0;
				subsets[nsets] = new Vector();
				// Roots are keyed 0, 1, 2 and so on in discovery order, so the loops below visit
				// them in that order.
				roots.put(new Integer(rootCount++), aNode);
				ArrayList loopBreaker = new ArrayList();
				traverse(aNode, aNode, subsets[nsets++], loopBreaker);
			}
		}
		
		for(int ii = 0; ii < roots.size(); ii++) {
			AnalysisNode anode = (AnalysisNode)roots.get(new Integer(ii));
			if(!anode.root) {
				System.out.println("Error: not a root: " + anode.name);
				continue;
			}
			ArrayList loopBreaker = new ArrayList();
			// With subset null, traverse only collects roots into anode.descendants. A root counts
			// itself when it reaches at least one successor, because the first pass recorded it on
			// that node.
			traverse(anode, anode, null, loopBreaker);
			anode.descendantCount = anode.descendants.size();
		}
		for(int ii = 0; ii < roots.size(); ii++) {
			AnalysisNode anode = (AnalysisNode)roots.get(new Integer(ii));
			if(!anode.root){
				continue;
			}
			anode.subtreeWeight = 0;
			for(Enumeration en = anode.descendants.elements(); en.hasMoreElements();) {
				AnalysisNode descendant = (AnalysisNode)en.nextElement();
				anode.subtreeWeight += descendant.firstVisitCount;
			}
		}
		if(doSubsets) {
			Arrays.sort(aNodes);
		}
		
		return aNodes;
	}
	
	/**
	 * With a subset, counts visits from the root; without one, collects the root's descendants.
	 */
	private void traverse(AnalysisNode aNode, AnalysisNode root, Vector subset, ArrayList loopBreaker) {

		if(subset == null) {
			if(aNode != root) {
				Vector children = aNode.children;
				for(Enumeration en = children.elements(); en.hasMoreElements();) {
					AnalysisNode child = (AnalysisNode)en.nextElement();
					if(!root.descendants.contains(child)) {
						root.descendants.addElement(child);
					}
				}
			}
		}
		else {
			if(aNode != root) {
				if(!aNode.children.contains(root)) {
					aNode.children.addElement(root);
				}
			}
			// Revisits are counted before the cycle check, so a node reached by two paths adds to
			// revisitCount for each extra arrival. For R->A, R->B, A->C and B->C, the root ends
			// with firstVisitCount 4, revisitCount 1 and branchCount 1.
			if(aNode.visitCount > 0) {
				++root.revisitCount;
			}
			else {
				++root.firstVisitCount;
			}
			++aNode.visitCount;
			subset.addElement(aNode);
		}

		Object[] succs = aNode.successors.toArray();
		if(succs.length == 0) {
			return;
		}
		// branchCount rises on each arrival at a node with more than one successor, counted before
		// the cycle check, so a branching node reached twice counts twice.
		if(subset != null && succs.length > 1) {
			++root.branchCount;
		}
		
		//Break cycles.
		if(loopBreaker.contains(aNode)) {
			if(subset == null) {
				return;
			}
			++root.cycleCount;
			return;
		}
		
		loopBreaker.add(aNode);

		for(int ii = 0; ii < succs.length; ii++) {
			AnalysisNode succNode = (AnalysisNode)succs[ii];
			traverse(succNode, root, subset, loopBreaker);
		}
	}
}
