package com.sl.gmsjnet;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A model for an association, connection, or relationship between a pair of
 * NetNode objects.
 **/
public class GmsNetLink extends GmsNetObject {
	/** Used to find our nodes at runtime. */
	public String node1_name, node2_name;
	/**
	 * The color of the link. If linkColor is &lt;0, then globalLinkColor will
	 * be used instead.
	 */
	public int linkColor = -1;
	/**
	 * The link width. If linkWidth is &lt;=0, then globalLinkWidth will be
	 * used instead.
	 */
	public int linkWidth = 0;
	public int linkStyle = -1;
	/**
	 * The link type. If linkType is &lt;0, then globalLinkType will be used
	 * instead.
	 */
	public int linkType = -1;
	protected int node1_index = -1, node2_index = -1;
	protected GmsAppObjectArray netnodes;
	private Point scratchPoint = new Point();
	/**
	 * used on multi-connections (i.e. more than one LINK object per node pair).
	 */
	protected int offset = 0;
	/** Marks a link created by aggregateMultipleLinks. */
	public boolean aggflag = false;
	/** The aggregated link that stands in for this link, or null. */
	public GmsNetLink parent;

	protected int[] wcX, wcY; // world coordinates of vertices
	/** the number of valid points in "wcX", "wcY" */
	protected int numWCPoints;
	private static GmsNetLink aggCloneTemplate = null;
	/** the next link index. Reset to zero by initialize(). */
	protected static int conn_count = 0;
	/** a type value. A link will not be drawn for this link type. */
	public static final int TYPE_NONE = 0;
	/** a type value. */
	public static final int TYPE_LINE = 1;

	/**
	 * a flag. This is "true" only when a previous similar link does not exist.
	 */
	public boolean isSingleLink = true;

	public static final int TYPE_RECTANGLE = 3;
	/**
	 * this value is used when a link's own linkColor is negative.
	 */
	public static int globalLinkColor = 6;
	public static int globalLinkWidth = 1;
	public static int globalLinkStyle = 1;
	/**
	 * this value is used when a link's own linkType is negative.
	 */
	public static int globalLinkType = TYPE_LINE;
	/**
	 * this value indicates whether it is necessary to draw a shadow for a link.
	 */
	public static boolean globalLinkShadowFlag = true;
	/**
	 * this value indicates whether it is necessary to draw a link.
	 */
	public static boolean globalLinkVisible = true;
	protected Image linkImage;

	protected static int[] line_xx = new int[20],
			line_yy = new int[20];
	protected static int[] xx = new int[20],
			yy = new int[20];
	protected static GmsAppObjectArray netnodes_modal;
	private static GmsAppObject exemplarInfoBox = new b_netlink();
	private static StringBuffer aStringBuffer = new StringBuffer();

	public static boolean spreadMultipleLinksFlag = false;
	/** in pixels */
	public static int space = 12;
	public static boolean globalLinkNameVisible = true;
	/** a flag for enabling or disabling selecting links. */
	public static boolean enableLinkSelectionFlag = true;
	protected int selectionType = 1;

	/** Default constructor */
	public GmsNetLink() {
	}

	public GmsNetLink(String nName1, String nName2) {
		this();
		setNodeNames(nName1, nName2);
	}

	public GmsNetLink(String nName1, String nName2, GmsNetGraph panel0) {
		this();
		setNodeNames(nName1, nName2, panel0);
	}

	public GmsNetLink(String name0, String nName1, String nName2) {
		this();
		setName(name0);
		setNodeNames(nName1, nName2);
	}

	public GmsNetLink(String name0, String nName1, String nName2,
			GmsNetGraph panel0) {
		this();
		setName(name0);
		setNodeNames(nName1, nName2, panel0);
	}

	public static void initialize() {
		conn_count = 0;
	}

	public static void setNetNodes(GmsAppObjectArray nn) {
		netnodes_modal = nn;
	}

	public static void resolveAllNodeNames(GmsAppObjectArray a,
			GmsAppObjectArray c) {
		for (int i = 0; i < c.size(); i++) {
			GmsNetLink nl = (GmsNetLink) c.elementAt(i);
			nl.netnodes = a;
			nl.node1_index = GmsNetNode.indexOfName(a, nl.node1_name);
			nl.node2_index = GmsNetNode.indexOfName(a, nl.node2_name);
		}
	}

	static GmsNetLink findLinkBetweenNodes(GmsAppObjectArray l, GmsNetNode n1,
			GmsNetNode n2) {
		for (int j = 0; j < l.size(); j++) {
			GmsNetLink nl = (GmsNetLink) l.elementAt(j);
			if (nl.node1_name == null || nl.node2_name == null)
				continue;
			if (nl.node1_name.equals(n1.name)
					&& nl.node2_name.equals(n2.name)) {
				return nl;
			} else if (nl.node1_name.equals(n2.name)
					&& nl.node2_name.equals(n1.name)) {
				return nl;
			}
		}
		return null;
	}

	static int findNodeIndex(GmsAppObjectArray c, String s) {
		return indexOfElementNamed(c, s);
	}

	/**
	 * set the spreadMultipleLinksFlag. When this value is set to "true",
	 * several links between the same pair of nodes are drawn side by side.
	 **/
	public static void setSpreadMultipleLinksFlag(boolean b) {
		spreadMultipleLinksFlag = b;
	}

	/** set the object used for aggregated links. */
	public static void setAggLinkCloneObject(GmsNetLink nl) {
		aggCloneTemplate = nl;
	}

	private static void removeAggregatedLinks(GmsAppObjectArray c) {
		for (int i = c.size() - 1; i >= 0; i--) {
			GmsNetLink nl = (GmsNetLink) c.elementAt(i);
			if (nl.aggflag) {
				c.removeElementAt(i);
			}
		}
	}

	private static Hashtable groupLinksByNodePair(GmsAppObjectArray v,
												  GmsAppObjectArray netNodes) {
		Hashtable multiTable = new Hashtable();
		for (int i = 0; i < v.size(); i++) {
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			GmsNetLink nl = (GmsNetLink) v.elementAt(i);
			if (nl.node1_index < 0 || nl.node2_index < 0)
				continue;
			GmsNetNode n1 = (GmsNetNode) netNodes.elementAt(nl.node1_index);
			GmsNetNode n2 = (GmsNetNode) netNodes.elementAt(nl.node2_index);
			GmsNetNode nn1 = nl.getNodeToWhichToDraw(n1);
			GmsNetNode nn2 = nl.getNodeToWhichToDraw(n2);
			if (nn1 == null || nn2 == null)
				continue;
			if (nn1.name.compareTo(nn2.name) > 0) {
				sb.append(nn1.name);
				sb.append(nn2.name);
			} else {
				sb.append(nn2.name);
				sb.append(nn1.name);
			}
			Vector linksBetweenNodes = (Vector) multiTable.get(sb.toString());
			if (linksBetweenNodes == null) {
				linksBetweenNodes = new Vector();
				multiTable.put(sb.toString(), linksBetweenNodes);
			}
			linksBetweenNodes.addElement(nl);
		}
		return multiTable;
	}

	public static void doMultipleLinkLayout(GmsAppObjectArray v,
											GmsAppObjectArray netNodes) {
		if (!spreadMultipleLinksFlag)
			return;
		Hashtable multiTable = groupLinksByNodePair(v, netNodes);
		for (Enumeration e = multiTable.elements(); e.hasMoreElements();) {
			Vector linksBetweenNodes = (Vector) e.nextElement();
			for (int j = 0; j < linksBetweenNodes.size(); j++) {
				GmsNetLink nl = (GmsNetLink) linksBetweenNodes.elementAt(j);
				nl.offset = 0;
				nl.isSingleLink = false;
				GmsNetNode n1 = (GmsNetNode) netNodes.elementAt(nl.node1_index);
				GmsNetNode n2 = (GmsNetNode) netNodes.elementAt(nl.node2_index);
				GmsNetNode nn1 = nl.getNodeToWhichToDraw(n1);
				GmsNetNode nn2 = nl.getNodeToWhichToDraw(n2);
				if (nn1 == null || nn2 == null)
					continue;

				nl.offset = (int) (space
						* (2 * j - linksBetweenNodes.size() + 1) / 2);
				if (nn1.name.compareTo(nn2.name) > 0) {
					nl.offset = -nl.offset;
				}
			}
			if (linksBetweenNodes.size() == 1) {
				GmsNetLink nl = (GmsNetLink) linksBetweenNodes.elementAt(0);
				nl.isSingleLink = true;
			}
		}
	}

	/** replaces each group of parallel links by a single aggregated link */
	public static void aggregateMultipleLinks(GmsAppObjectArray v,
			GmsAppObjectArray netNodes) {
		int agg_count = 0;
		GmsNetLink aggClone = null;
		if (aggCloneTemplate == null) {
			aggClone = new GmsNetLink();
			aggClone.aggflag = true;
			aggClone.visible = true;
			aggClone.linkColor = 14;
			aggClone.name = "gms$agglink$" + agg_count;
			aggClone.parent = null;
			setAggLinkCloneObject(aggClone);
		}
		removeAggregatedLinks(v);
		Hashtable multiTable = groupLinksByNodePair(v, netNodes);
		GmsNetLink nl, nl1 = null;
		for (Enumeration e = multiTable.elements(); e.hasMoreElements();) {
			Vector linksBetweenNodes = (Vector) e.nextElement();
			if (linksBetweenNodes.size() == 1) {
				nl1 = (GmsNetLink) linksBetweenNodes.elementAt(0);
				nl1.offset = 0;
				nl1.visible = true;
				nl1.parent = null;
				continue;
			}
			for (int j = 0; j < linksBetweenNodes.size(); j++) {
				nl = (GmsNetLink) linksBetweenNodes.elementAt(j);
				if (j == 0) {
					GmsNetNode n1 = (GmsNetNode) netNodes
							.elementAt(nl.node1_index);
					GmsNetNode n2 = (GmsNetNode) netNodes
							.elementAt(nl.node2_index);
					GmsNetNode nn1 = nl.getNodeToWhichToDraw(n1);
					GmsNetNode nn2 = nl.getNodeToWhichToDraw(n2);

					agg_count++;
					nl1 = (GmsNetLink) aggCloneTemplate.clone();
					nl1.setNodeNames(nn1.name, nn2.name);
					nl1.aggflag = true;
					nl1.name = "gms$agglink$" + agg_count;
					nl1.visible = true;
					nl1.parent = null;
					v.addElement(nl1);
				}
				nl.parent = nl1;
				nl.visible = false;
				nl.offset = 0;
			}
		}
	}

	public static void disAggregateMultipleLinks(GmsAppObjectArray v,
			GmsAppObjectArray netNodes) {
		removeAggregatedLinks(v);
		Hashtable multiTable = groupLinksByNodePair(v, netNodes);
		for (Enumeration e = multiTable.elements(); e.hasMoreElements();) {
			Vector linksBetweenNodes = (Vector) e.nextElement();

			for (int j = 0; j < linksBetweenNodes.size(); j++) {
				GmsNetLink nl = (GmsNetLink) linksBetweenNodes.elementAt(j);
				nl.offset = 0;
				GmsNetNode n1 = (GmsNetNode) netNodes.elementAt(nl.node1_index);
				GmsNetNode n2 = (GmsNetNode) netNodes.elementAt(nl.node2_index);
				GmsNetNode nn1 = nl.getNodeToWhichToDraw(n1);
				GmsNetNode nn2 = nl.getNodeToWhichToDraw(n2);
				if (nn1 == null || nn2 == null)
					continue;
				nl.visible = true;
				nl.parent = null;
				nl.offset = (int) (space
						* (2 * j - linksBetweenNodes.size() + 1) / 2);
				if (nn1.name.compareTo(nn2.name) > 0) {
					nl.offset = -nl.offset;
				}
			}
		}
	}

	@Override
	public synchronized Object clone() {
		GmsNetLink nl = (GmsNetLink) super.clone();
		nl.netnodes = netnodes;
		nl.wcX = nl.wcY = null;
		nl.numWCPoints = 0;
		return nl;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Similar to setNodeNames(String, String, GmsNetGraph) except this version
	 * resolves the names against the nodes set with setNetNodes.
	 **/
	public void setNodeNames(String nName1, String nName2) {
		this.node1_name = nName1;
		this.node2_name = nName2;
		bindNodes(netnodes_modal);
	}

	/**
	 * Set the names of the two nodes that this link connects and resolve them
	 * against the nodes of the graph, or against the nodes set with
	 * setNetNodes when the graph is null.
	 **/
	public void setNodeNames(String nName1, String nName2, GmsNetGraph ng) {
		this.node1_name = nName1;
		this.node2_name = nName2;
		if (ng == null)
			bindNodes(netnodes_modal);
		else
			bindNodes(ng.getNetNodes());
	}

	/**
	 * Resolves the node names to indices in the given node array.
	 */
	private void bindNodes(GmsAppObjectArray a) {
		netnodes = a;
		node1_index = GmsNetNode.indexOfName(a, node1_name);
		node2_index = GmsNetNode.indexOfName(a, node2_name);
	}

	/**
	 * Set the array of nodes and the indices of the two nodes that this
	 * connects.
	 **/
	public void setNodesByIndex(GmsAppObjectArray a, int nd1, int nd2) {
		netnodes = a;
		node1_index = nd1;
		node2_index = nd2;
	}

	/** Return the name of the first of the two nodes that this connects */
	public String getNodeName1() {
		return node1_name;
	}

	/** Return the name of the second of the two nodes that this connects */
	public String getNodeName2() {
		return node2_name;
	}

	/**
	 * Return the index of the first of the two nodes that this connects. This
	 * will be valid only at runtime.
	 */
	public int getNodeIndex1() {
		return node1_index;
	}

	/**
	 * Return the index of the second of the two nodes that this connects. This
	 * will be valid only at runtime.
	 */
	public int getNodeIndex2() {
		return node2_index;
	}

	/** Return a reference to the first of the two nodes that this connects */
	public GmsNetNode getNode1() {
		if (node1_index < 0) {
			return null;
		}
		if (netnodes == null)
			return null;
		return (GmsNetNode) (netnodes.elementAt(node1_index));
	}

	/** Return a reference to the second of the two nodes that this connects */
	public GmsNetNode getNode2() {
		if (node2_index < 0) {
			return null;
		}
		if (netnodes == null)
			return null;
		return (GmsNetNode) (netnodes.elementAt(node2_index));
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * convert the gms object to a string. Not the same as writeDataLine, which
	 * *must* write information in the data file format.
	 */
	@Override
	public String toString() {
		return getClass().getName() + ": " + name + " " + node1_name + " "
				+ node2_name;
	}

	/**
	 * Determine the distance in pixels from the mouse to this object. This is
	 * used for mouseovers.
	 */
	@Override
	public int getDistanceFromPoint(Point p, int cutoff) {
		if (!GmsNetNode.globalNodeVisible)
			return -1;
		if (!globalLinkVisible)
			return -1;
		if (!visible)
			return -1;
		int d0 = super.getDistanceFromPoint(p, cutoff);
		if (d0 == 0)
			return 0;
		if (!enableLinkSelectionFlag)
			return d0;
		if (numWCPoints == 0)
			return d0;
		if (linkType == GmsNetLink.TYPE_NONE)
			return d0;
		int d;
		if (selectionType == 3)
			d = (int) (distanceFromPointToPolygon(p.x, p.y, wcX, wcY,
					numWCPoints));
		else
			d = (int) (distanceFromPointToPolyline(p.x, p.y, wcX, wcY,
					numWCPoints));
		if (d < cutoff) {
			if ((d0 < 0) || (d < d0))
				return d;
		}
		return d0;
	}

	/** this is used for mouseovers and selections. */
	protected static final double distanceFromPointToPolyline(int x, int y,
			int[] wcX, int[] wcY, int numTerms) {
		double mind = java.lang.Double.POSITIVE_INFINITY;
		double d;
		for (int i = 0; i < numTerms - 1; i++) {
			d = distanceFromPointToLine(x, y, wcX[i], wcY[i], wcX[i + 1],
					wcY[i + 1]);
			if (d < mind)
				mind = d;
		}
		return mind;
	}

	/** this is used for mouseovers and selections. */
	protected static final double distanceFromPointToLine(int x, int y,
			int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		if ((dx == 0) && (dy == 0))
			return distanceBetweenPoints(x, y, x1, y1);
		double len = distanceBetweenPoints(x1, y1, x2, y2);
		double r = ((x - x1) * dx + (y - y1) * dy) / (len * len);
		if (r < 0.0)
			return distanceBetweenPoints(x, y, x1, y1);
		if (r > 1.0)
			return distanceBetweenPoints(x, y, x2, y2);
		double px = x1 + r * dx;
		double py = y1 + r * dy;
		double d = distanceBetweenPoints(x, y, px, py);
		return d;
	}

	/** this is used for mouseovers and selections. */
	private static final double distanceBetweenPoints(double x1, double y1,
			double x2, double y2) {
		return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	/** this is used for mouseovers and selections. */
	protected static final double distanceFromPointToPolygon(int x, int y,
			int[] wcX, int[] wcY, int numTerms) {
		if (numTerms > 2) {
			if (pointInPolygon(x, y, wcX, wcY, numTerms))
				return 0.0;
		}
		return distanceFromPointToPolyline(x, y, wcX, wcY, numTerms);
	}

	protected static final boolean pointInPolygon(int x, int y, int[] wcX,
			int[] wcY, int numTerms) {
		if (numTerms <= 0)
			return (false);
		if (numTerms == 1) {
			if ((x == wcX[0]) && (y == wcY[0]))
				return true;
			else
				return false;
		}
		if (numTerms == 2) {
			if (distanceFromPointToLine(x, y, wcX[0], wcY[0], wcX[1],
					wcY[1]) == 0.0)
				return true;
			else
				return false;
		}

		if ((wcX[0] == wcX[numTerms - 1]) && (wcY[0] == wcY[numTerms - 1]))
			numTerms--;

		// count the edges crossed by a horizontal ray from the point towards -x
		int crossings = 0;
		for (int i = 0, j = 1; i < numTerms; i++, j++) {
			if (j == numTerms)
				j = 0;
			if (((y > wcY[i] && y <= wcY[j]) || (y > wcY[j] && y <= wcY[i]))
					&& x > wcX[i] + (double) (y - wcY[i]) / (wcY[j] - wcY[i])
							* (wcX[j] - wcX[i])) {
				crossings++;
			}
		}
		if (crossings % 2 == 1)
			return true;
		else
			return false;
	}

	/**
	 * used by extended classes to set an info box. This provides a custom
	 * mouseover for NetLinks.
	 */
	public static void setExemplarInfoBox(GmsAppObject io) {
		exemplarInfoBox = io;
	}

	public GmsAppObject getExemplarInfoBox() {
		return exemplarInfoBox;
	}

	void exportToGmsObject(GmsAppObject io) {
		io.setGmsVar("name", name);
		io.setGmsVar("node1_name", node1_name);
		io.setGmsVar("node2_name", node2_name);
		if (!visible)
			return;
		if (!globalLinkVisible)
			return;
		GmsAppObject icon = getIcon();
		if (icon != null) {
			copyGmsVars2(io, icon);
		}
	}

	/**
	 * called for each line of the datafile. The line holds the link name, the
	 * two node names and optionally the icon class, the drill-down target, the
	 * image name and the background image name ("-" for none).
	 **/
	@Override
	public void parseDataLine(String sline) {
		String token;
		StringTokenizer st = new StringTokenizer(sline);
		name = GmsAppObjectArray.nextString(st);
		node1_name = GmsAppObjectArray.nextString(st);
		node2_name = GmsAppObjectArray.nextString(st);
		index = conn_count++;
		if (!st.hasMoreTokens())
			return;
		token = st.nextToken();
		if (token.equals("-")) {
			setIcon(null);
		} else
			try {
				setIcon(GMS.newAppObjectByClassName(token));
			} catch (ClassNotFoundException e) {
				System.out.println("ERROR: cannot find <" + token + ">");
				setIcon(null);
			}
		if (!st.hasMoreTokens())
			return;
		token = st.nextToken();
		if (!token.equals("-"))
			drillDownTarget = token;
		if (!st.hasMoreTokens())
			return;
		token = st.nextToken();
		if (!token.equals("-"))
			setImageName(token);
		if (!st.hasMoreTokens())
			return;
		token = st.nextToken();
		if (!token.equals("-"))
			setBackgroundImageName(token);
	}

	/**
	 * called when writing a data file. Writes this link in the format read by
	 * parseDataLine.
	 */
	@Override
	public String writeDataLine() {
		aStringBuffer.setLength(0);
		aStringBuffer.append(this.getClass().getName());
		aStringBuffer.append(" ");
		aStringBuffer.append(this.name);
		aStringBuffer.append(" ");
		aStringBuffer.append(node1_name);
		aStringBuffer.append(" ");
		aStringBuffer.append(node2_name);
		GmsAppObject icon = getIcon();
		aStringBuffer.append(" ");
		if (icon == null)
			aStringBuffer.append("-");
		else
			aStringBuffer.append(icon.getClass().getName());
		aStringBuffer.append(" ");
		if (drillDownTarget == null)
			aStringBuffer.append("- ");
		else
			aStringBuffer.append(drillDownTarget);
		aStringBuffer.append(" ");
		if (getImageName() == null || getImageName().equals(""))
			aStringBuffer.append("-");
		else
			aStringBuffer.append(getImageName());
		aStringBuffer.append(" ");
		if (getBackgroundImageName() == null
				|| getBackgroundImageName().equals(""))
			aStringBuffer.append("-");
		else
			aStringBuffer.append(getBackgroundImageName());
		return aStringBuffer.toString();
	}

	@Override
	public void paintObject(GmsModelCode mc, GmsModel m, Graphics p,
			GmsMatrix ctm) {
		if (!visible)
			return;
		if (!globalLinkVisible)
			return;
		if ((node1_index < 0) || (node2_index < 0))
			return;

		drawLinkLine(mc, p, m, ctm, (GmsNetNode) (netnodes
				.elementAt(node1_index)), (GmsNetNode) (netnodes
				.elementAt(node2_index)));
	}

	protected boolean connectedNodesVisible(GmsNetNode n1, GmsNetNode n2) {
		if ((!n1.visible) || (!n2.visible))
			return false;
		if (!GmsNetNode.globalNodeVisible)
			return false;
		return true;
	}

	// Note that n1 and n2 are usually, but NOT always, the same as the actual
	// end nodes of this connection!
	protected boolean drawLinkLine(GmsModelCode mc, Graphics p, GmsModel m,
			GmsMatrix ctm, GmsNetNode n1, GmsNetNode n2) {
		if (!GmsNetNode.globalNodeVisible)
			return false;

		if (!spreadMultipleLinksFlag) {
			offset = 0;
		}
		GmsNetNode nl1 = getNodeToWhichToDraw(n1);
		GmsNetNode nl2 = getNodeToWhichToDraw(n2);
		if (nl1 == null || nl2 == null)
			return false;

		int lt = linkType;
		if (lt < 0)
			lt = globalLinkType;
		if (lt < 0)
			lt = GmsNetLink.TYPE_LINE;
		int lw = linkWidth;
		if (lw <= 0)
			lw = globalLinkWidth;
		if (lw <= 0)
			lw = 1;
		int lc = linkColor;
		if (lc < 0)
			lc = globalLinkColor;
		if (lc < 0)
			lc = 6;

		double scale = 1.0;
		int x1, y1, x2, y2;
		int ix1, iy1, ix2, iy2;
		x1 = nl1.x;
		y1 = nl1.y;
		x2 = nl2.x;
		y2 = nl2.y;
		int dx0 = x2 - x1;
		int dy0 = y2 - y1;
		ix1 = x1;
		iy1 = y1;
		ix2 = x2;
		iy2 = y2;
		double nlen = 0.0;
		GmsAppObject icon = getIcon();
		if ((offset != 0) || (lt == TYPE_RECTANGLE) || (icon != null)) {
			nlen = Math.sqrt(dx0 * dx0 + dy0 * dy0);
			if (nlen == 0.0)
				return false;
			GmsMatrix viewMatrix = getPanel().getViewAndWindowMatrix();
			if (viewMatrix != null) {
				scale = viewMatrix.sx;
			}
			if (offset != 0) {
				double space = offset * getPanel().getIxpsf();
				int space2 = 40 * getPanel().getIxpsf();
				ix1 = (int) (x1 + (space2 * (dx0 / nlen) - space * (dy0 / nlen))
						/ scale);
				iy1 = (int) (y1 + (space2 * (dy0 / nlen) + space * (dx0 / nlen))
						/ scale);
				ix2 = (int) (x2 - (space2 * (dx0 / nlen) + space * (dy0 / nlen))
						/ scale);
				iy2 = (int) (y2 - (space2 * (dy0 / nlen) - space * (dx0 / nlen))
						/ scale);

				if (nlen < 2 * space2 / scale) {
					this.x = (ix1 + ix2) / 2;
					this.y = (iy1 + iy2) / 2;
					ix1 = ix2 = this.x;
					iy1 = iy2 = this.y;
				}
			}
		}

		this.x = (ix1 + ix2) / 2;
		this.y = (iy1 + iy2) / 2;

		if (lt == TYPE_LINE) {
			scratchPoint.x = x1;
			scratchPoint.y = y1;
			ic2dc(scratchPoint, ctm);
			int dc_x1 = scratchPoint.x;
			int dc_y1 = scratchPoint.y;
			scratchPoint.x = x2;
			scratchPoint.y = y2;
			ic2dc(scratchPoint, ctm);
			int dc_x2 = scratchPoint.x;
			int dc_y2 = scratchPoint.y;
			if (offset == 0) {
				if (globalLinkShadowFlag) {
					int dx = 0, dy = 0;
					if (Math.abs(dy0) > Math.abs(dx0))
						dx = 1;
					else
						dy = 1;
					p.setColor(Color.gray);
					p.drawLine(dc_x1 + dx, dc_y1 + dy, dc_x2 + dx, dc_y2 + dy);
				}
				p.setColor(m.getColor(lc));
				p.drawLine(dc_x1, dc_y1, dc_x2, dc_y2);
				if (enableLinkSelectionFlag) {
					xx[0] = x1;
					yy[0] = y1;
					xx[1] = x2;
					yy[1] = y2;
					setSelectionPointListWC(xx, yy, 2);
				}
			} else {
				scratchPoint.x = ix1;
				scratchPoint.y = iy1;
				ic2dc(scratchPoint, ctm);
				int dc_ix1 = scratchPoint.x;
				int dc_iy1 = scratchPoint.y;
				scratchPoint.x = ix2;
				scratchPoint.y = iy2;
				ic2dc(scratchPoint, ctm);
				int dc_ix2 = scratchPoint.x;
				int dc_iy2 = scratchPoint.y;
				if (globalLinkShadowFlag) {
					int dx = 0, dy = 0;
					if (Math.abs(dy0) > Math.abs(dx0))
						dx = 1;
					else
						dy = 1;
					p.setColor(Color.gray);
					p.drawLine(dc_x1 + dx, dc_y1 + dy, dc_ix1 + dx, dc_iy1 + dy);
					p.drawLine(dc_ix1 + dx, dc_iy1 + dy, dc_ix2 + dx, dc_iy2
							+ dy);
					p.drawLine(dc_ix2 + dx, dc_iy2 + dy, dc_x2 + dx, dc_y2 + dy);
				}
				p.setColor(m.getColor(lc));
				p.drawLine(dc_x1, dc_y1, dc_ix1, dc_iy1);
				p.drawLine(dc_ix1, dc_iy1, dc_ix2, dc_iy2);
				p.drawLine(dc_ix2, dc_iy2, dc_x2, dc_y2);

				if (enableLinkSelectionFlag) {
					xx[0] = x1;
					yy[0] = y1;
					xx[1] = ix1;
					yy[1] = iy1;
					xx[2] = ix2;
					yy[2] = iy2;
					xx[3] = x2;
					yy[3] = y2;
					setSelectionPointListWC(xx, yy, 4);
				}
			}
		} else if (lt == TYPE_RECTANGLE) {
			double ldx, ldy;
			int idx, idy;
			double f = lw * getPanel().getIxpsf();
			f = f / (nlen * 2.0 * scale);
			ldx = f * dx0;
			ldy = f * dy0;
			idx = (int) Math.round(ldx);
			idy = (int) Math.round(ldy);
			if (idx == 0) {
				if (f * dx0 > 0.0)
					idx = 1;
				else
					idx = -1;
			}
			if (idy == 0) {
				if (f * dy0 > 0.0)
					idy = 1;
				else
					idy = -1;
			}
			if (lw > 2) {
				selectionType = 3;
			} else {
				selectionType = 1;
			}
			if (offset == 0) {
				// the corners are kept in locals, do_pline gets the arrays
				int lx0 = line_xx[0] = x1 + idy;
				int ly0 = line_yy[0] = y1 - idx;
				int lx1 = line_xx[1] = x2 + idy;
				int ly1 = line_yy[1] = y2 - idx;
				int lx2 = line_xx[2] = x2 - idy;
				int ly2 = line_yy[2] = y2 + idx;
				int lx3 = line_xx[3] = x1 - idy;
				int ly3 = line_yy[3] = y1 + idx;
				line_xx[4] = line_xx[0];
				line_yy[4] = line_yy[0];
				if (enableLinkSelectionFlag) {
					setSelectionPointListWC(line_xx, line_yy,
							selectionType == 1 ? 2 : 5);
				}
				m.do_pline(p, ctm, line_xx, line_yy, 5, 12, 0,
						lc, true);
				if (globalLinkShadowFlag) {
					int shadowColorA = 13;
					int shadowColorB = 15;
					if ((lx1 - lx0 + ly1 - ly0) > 0) {
						shadowColorA = 15;
						shadowColorB = 13;
					}
					m.do_line(p, ctm, lx0, ly0, lx1, ly1, shadowColorA, 1);
					m.do_line(p, ctm, lx2, ly2, lx3, ly3, shadowColorB, 1);
				}
			} else {
				int lx0 = line_xx[0] = x1 + idy;
				int ly0 = line_yy[0] = y1 - idx;
				int lx1 = line_xx[1] = ix1 + idy;
				int ly1 = line_yy[1] = iy1 - idx;
				int lx2 = line_xx[2] = ix2 + idy;
				int ly2 = line_yy[2] = iy2 - idx;
				int lx3 = line_xx[3] = x2 + idy;
				int ly3 = line_yy[3] = y2 - idx;
				int lx4 = line_xx[4] = x2 - idy;
				int ly4 = line_yy[4] = y2 + idx;
				int lx5 = line_xx[5] = ix2 - idy;
				int ly5 = line_yy[5] = iy2 + idx;
				int lx6 = line_xx[6] = ix1 - idy;
				int ly6 = line_yy[6] = iy1 + idx;
				int lx7 = line_xx[7] = x1 - idy;
				int ly7 = line_yy[7] = y1 + idx;
				line_xx[8] = line_xx[0];
				line_yy[8] = line_yy[0];
				if (enableLinkSelectionFlag) {
					setSelectionPointListWC(line_xx, line_yy,
							selectionType == 1 ? 4 : 9);
				}
				m.do_pline(p, ctm, line_xx, line_yy, 9, 12, 0,
						lc, true);
				if (globalLinkShadowFlag) {
					int shadowColorA = 13;
					int shadowColorB = 15;
					if ((lx1 - lx0 + ly1 - ly0) > 0) {
						shadowColorA = 15;
						shadowColorB = 13;
					}
					m.do_line(p, ctm, lx0, ly0, lx1, ly1, shadowColorA, 1);
					m.do_line(p, ctm, lx6, ly6, lx7, ly7, shadowColorB, 1);
					shadowColorA = 13;
					shadowColorB = 15;
					if ((lx2 - lx1 + ly2 - ly1) > 0) {
						shadowColorA = 15;
						shadowColorB = 13;
					}
					m.do_line(p, ctm, lx1, ly1, lx2, ly2, shadowColorA, 1);
					m.do_line(p, ctm, lx5, ly5, lx6, ly6, shadowColorB, 1);
					shadowColorA = 13;
					shadowColorB = 15;
					if ((lx3 - lx2 + ly3 - ly2) > 0) {
						shadowColorA = 15;
						shadowColorB = 13;
					}
					m.do_line(p, ctm, lx2, ly2, lx3, ly3, shadowColorA, 1);
					m.do_line(p, ctm, lx4, ly4, lx5, ly5, shadowColorB, 1);
				}
			}
		}

		if (icon != null) {
			icon.x = this.x;
			icon.y = this.y;
		}
		if (linkImage != null) {
			if (backgroundImageScaleFlag) {
				if (icon != null)
					icon.paintObjectSuper(mc, m, p, ctm);
			}
			paintImage(linkImage, m, p, ctm, backgroundImageScaleFlag);
		}
		if (linkImage == null && backgroundImage != null) {
			if (backgroundImageScaleFlag) {
				if (icon != null)
					icon.paintObjectSuper(mc, m, p, ctm);
			}
			paintImage(backgroundImage, m, p, ctm, backgroundImageScaleFlag);
		}
		if (icon != null) {
			int i;
			if ((i = getVarIndexFast("selected")) >= 0)
				icon.setGmsVar(i, mouseover ? 1.0 : 0.0);
			if ((i = getVarIndexFast("globalLinkNameVisible")) >= 0)
				icon.setGmsVar(i, globalLinkNameVisible ? 1 : 0);
			if ((i = getVarIndexFast("name")) >= 0)
				icon.setGmsVar(i, name);
			if ((i = getVarIndexFast("link_angle")) >= 0)
				icon.setGmsVar(i, m.zzangle(dy0, dx0));
			if ((i = getVarIndexFast("link_length")) >= 0) {
				double nlen2 = nlen / getPanel().getPsf();
				icon.setGmsVar(i, nlen2 * scale);
			}
			if (scaledIconFlag) {
				ctm = addScaleToCtm(ctm);
			}
			icon.paintObjectSuper(mc, m, p, ctm);
		}
		if (linkImage == null && foregroundImage != null) {
			paintImage(foregroundImage, m, p, ctm, foregroundImageScaleFlag);
		}
		return true;
	}

	/** cache of variable indices by name */
	protected Hashtable g$fastvars = null;

	protected int getVarIndexFast(String key) {
		if (g$fastvars == null)
			g$fastvars = new Hashtable();
		Integer value;
		if ((value = (Integer) g$fastvars.get(key)) != null) {
			return value.intValue();
		}
		int i = getVarIndex(key);
		value = new Integer(i);
		g$fastvars.put(key, value);
		return i;
	}

	protected GmsNetNode getNodeToWhichToDraw(GmsNetNode n) {
		if (n == null)
			return null;
		if (n.visible)
			return n;
		GmsNetNode nn = n;
		while (nn != null) {
			GmsAppObject io = nn.getIcon();
			if (io == null)
				return null;

			String name0 = io.getGmsStringVar("parent");
			if (name0 == null || name0.length() == 0)
				break;
			int parentIdx = GmsNetNode.indexOfName(netnodes, name0);
			if (parentIdx < 0)
				break;
			nn = (GmsNetNode) (netnodes.elementAt(parentIdx));
			if (nn == null)
				break;
			if (nn.visible)
				return nn;
		}
		return null;
	}

	protected void setSelectionPointListWC(int[] x, int[] y, int numPoints) {
		if (wcX == null || (wcX.length < numPoints)) {
			wcX = new int[numPoints];
			wcY = new int[numPoints];
		}
		System.arraycopy(x, 0, wcX, 0, numPoints);
		System.arraycopy(y, 0, wcY, 0, numPoints);
		this.numWCPoints = numPoints;
	}

}
