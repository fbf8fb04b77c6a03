/*
 * Arranges the selected network nodes in layered trees. Each link makes its second node a child of
 * its first, nodes never targeted by a link hang under a virtual root, and nodes caught in parent
 * cycles are moved onto the root until all are reachable. HierNode recursion then gives each node
 * a fractional slot per level, centring parents over their children, and writes pixel coordinates
 * whose axis and direction come from orientation. Needed and model sizes follow from the level
 * count and the widest level.
 */
package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObject;

import java.awt.Rectangle;

/**
 * Hierarchical layout manager for network nodes.
 * Arranges nodes in a tree hierarchy based on links between nodes.
 *
 */
public class GmsNetHierLayoutManager extends GmsNetLayoutManager {

    /**
     * One row per orientation value, so orientation must lie in 0..7. The first two entries pick
     * whether the x and y origin starts at the far edge (1) or the near one (0), and the last two
     * give the sign of the x and y step.
     */
    private final static int[][] orientationSigns = {
        {0, 1, 1, -1}, {1, 1, -1, -1}, {0, 0, 1, 1}, {1, 0, -1, 1},
        {0, 1, 1, -1}, {0, 0, 1, 1}, {1, 1, -1, -1}, {1, 0, -1, 1}};

    /**
     * Tree node wrapping one network node; the virtual root wraps null. Only the first childCount
     * entries of children are meaningful, and position is in slots, later multiplied by the cell
     * step.
     */
    final class HierNode {
        private GmsNetNode node;
        public HierNode parent = null;
        public boolean visited;
        public int childCount = 0;
        public HierNode[] children = null;
        private double position = 0.0;

        public HierNode(GmsNetNode node) {
            this.node = node;
        }

        /**
         * Returns the deepest level reached below this node, counting d for itself; a leaf returns
         * d unchanged.
         */
        public final int maxDepth(int d) {
            int maxd = d;
            for (int i = 0; i < childCount; i++) {
                int newd;
                if ((newd = children[i].maxDepth(d + 1)) > maxd) {
                    maxd = newd;
                }
            }
            return maxd;
        }

        /**
         * Marks every node reachable through children; the early return keeps an already marked
         * node from being walked again.
         */
        public final void visit() {
            if (visited) {
                return;
            }
            visited = true;
            for (int i = 0; i < childCount; i++) {
                children[i].visit();
            }
        }

        /**
         * depths[k] holds the next free slot at level k. Children are placed first, so a parent is
         * centred on its outer children: children at 0 and 2 put it at 1.0, and if depths[d] is
         * already 1.5 the whole subtree is pushed right by 0.5.
         */
        public final void computePosition(double[] depths, int d) {
            if (childCount <= 0) {
                position = depths[d];
            } else {
                for (int i = 0; i < childCount; i++) {
                    children[i].computePosition(depths, d + 1);
                }
                position = (children[0].position +
                        children[childCount - 1].position) / 2.0;
                if (depths[d] > position) {
                    shiftSubtree(depths, d, depths[d] - position);
                }
            }
            depths[d] = position + 1.0;
        }

        /**
         * Moves this node and every descendant by delta, raising each level's free-slot mark so
         * later siblings cannot land on the moved nodes.
         */
        private void shiftSubtree(double[] depths, int d,
                                  double delta) {
            position += delta;
            if (position + 1.0 > depths[d]) {
                depths[d] = position + 1.0;
            }
            for (int i = 0; i < childCount; i++) {
                children[i].shiftSubtree(depths, d + 1, delta);
            }
        }

        /**
         * The slot position gives x and the level gives y; the root has no node, so real nodes
         * start at level 1.
         */
        public final void placeHorizontal(int d, int x0, int y0,
                                          int dx, int dy) {
            if (node != null) {
                node.x = x0 + (int) (position * dx);
                node.y = y0 + d * dy;
            }
            for (int i = 0; i < childCount; i++) {
                children[i].placeHorizontal(d + 1, x0, y0, dx, dy);
            }
        }

        public final void placeVertical(int d, int x0, int y0,
                                        int dx, int dy) {
            if (node != null) {
                node.y = y0 + (int) (position * dy);
                node.x = x0 + d * dx;
            }
            for (int i = 0; i < childCount; i++) {
                children[i].placeVertical(d + 1, x0, y0, dx, dy);
            }
        }

    }

    public GmsNetHierLayoutManager() {
        link_layout = 1;
    }

    protected void doLayout() {
        if (traceLevel > 0) {
            System.out.println("******** HierLayout.doLayout()");
        }
        Object[] objectArray = objects.getElementData();
        Object[] linkArray = links.getElementData();
        int n;
        if (traceLevel > 0) {
            System.out.println("... array length: " + objectArray.length);
            System.out.println("*** initial nodes:");
        }
        n = objectArray.length;
        // Entries stay null for objects left out by nodesToLayout, and every later loop skips
        // them; indices match objectArray so link indices address this array directly.
        HierNode[] hierNodes = new HierNode[objectArray.length];
        HierNode root = new HierNode(null);

        for (int ni = 0; ni < hierNodes.length; ni++) {
            hierNodes[ni] = null;
            GmsNetNode net;
            net = (GmsNetNode) objectArray[ni];
            String nodeName = net.getName();
            GmsNetNode tNode;
            if (nodesToLayout != null) {
                if ((tNode = (GmsNetNode) nodesToLayout.get(net)) != null) {
                } else {
                    continue;
                }
            }

            hierNodes[ni] = new HierNode(net);
            hierNodes[ni].parent = root;

            if (traceLevel > 0) {
                System.out.println("  ... node: " + nodeName
                        + " " + net.x + " " + net.y);
            }
        }

        int maxWidth = 0;
        int maxHeight = 0;
        // Without a fixed cell size, the largest node extent in each direction serves as the cell
        // size.
        if (cell_width <= 0 || cell_height <= 0) {
            for (int ii = 0; ii < n; ii++) {
                GmsAppObject cRec = (GmsAppObject) objectArray[ii];
                if (cRec != null && cRec instanceof GmsNetNode) {
                    GmsNetNode son = (GmsNetNode) cRec;
                    Rectangle rr = son.getWCExtent();
                    if (maxWidth < rr.width) {
                        maxWidth = rr.width;
                    }
                    if (maxHeight < rr.height) {
                        maxHeight = rr.height;
                    }
                }
            }
        }
        int dw; // size of box on map;
        if (cell_width > 0) {
            dw = cell_width + cell_spacing_width;
        } else {
            dw = maxWidth + cell_spacing_width;
        }
        int dh;
        if (cell_height > 0) {
            dh = cell_height + cell_spacing_height;
        } else {
            dh = maxHeight + cell_spacing_height;
        }

        // If a node is the target of several links the last one wins, yet the first node's count
        // grows per link, so counts are only upper bounds used as capacity.
        for (int ll = 0; ll < linkArray.length; ll++) {
            GmsNetLink link = (GmsNetLink) linkArray[ll];
            if (hierNodes[link.node1_index] == null || hierNodes[link.node2_index] == null) {
                continue;
            }
            hierNodes[link.node2_index].parent = hierNodes[link.node1_index];
            hierNodes[link.node1_index].childCount++;
        }
        for (int ni = 0; ni < hierNodes.length; ni++) {
            if (hierNodes[ni] == null) {
                continue;
            }
            if (hierNodes[ni].parent == root) {
                root.childCount++;
            }
            // The counts size the child arrays and are then zeroed to serve as fill indices.
            hierNodes[ni].children = new HierNode[hierNodes[ni].childCount];
            hierNodes[ni].childCount = 0;
        }
        // Sized for every node, since any node may end up attached to the root.
        root.children = new HierNode[hierNodes.length];

        // Each pass rebuilds the child arrays from parent pointers and walks from the root. A node
        // left unvisited sits in a parent cycle, such as A under B and B under A, so one such node
        // is moved under the root and the pass repeats until all are reached.
        boolean forest = false;
        while (!forest) {
            root.childCount = 0;
            for (int ni = 0; ni < hierNodes.length; ni++) {
                if (hierNodes[ni] == null) {
                    continue;
                }
                hierNodes[ni].childCount = 0;
            }
            for (int ni = 0; ni < hierNodes.length; ni++) {
                if (hierNodes[ni] == null) {
                    continue;
                }
                HierNode parent = hierNodes[ni].parent;
                parent.children[parent.childCount] = hierNodes[ni];
                parent.childCount++;
            }
            root.visited = false;
            for (int ni = 0; ni < hierNodes.length; ni++) {
                if (hierNodes[ni] == null) {
                    continue;
                }
                hierNodes[ni].visited = false;
            }
            root.visit();
            forest = true;
            for (int ni = 0; ni < hierNodes.length; ni++) {
                if (hierNodes[ni] == null) {
                    continue;
                }
                if (hierNodes[ni].visited) {
                    continue;
                }
                hierNodes[ni].parent = root;
                forest = false;
                break;
            }
        }
        int maxDepth;
        // Level 0 is the root itself, so maxDepth equals the number of levels holding real nodes.
        maxDepth = root.maxDepth(0);
        double[] depths = new double[maxDepth + 1];
        for (int i = 0; i < maxDepth + 1; i++) {
            depths[i] = 0.0;
        }
        root.computePosition(depths, 0);
        double maxPosition = 0.0;
        // Each depths entry now lies one past the last slot used at its level, so the maximum is
        // the widest level's width in slots.
        for (int i = 0; i < maxDepth + 1; i++) {
            if (depths[i] > maxPosition) {
                maxPosition = depths[i];
            }
        }

        int neededWidth;
        int neededHeight;
        // Orientations 0 to 3 lay levels along y and slots along x; any other value swaps the
        // axes.
        if (orientation != 0 && orientation != 1
                && orientation != 2 && orientation != 3) {
            neededWidth = maxDepth * dw;
            neededHeight = (int) (maxPosition * dh);
        } else {
            neededWidth = (int) (maxPosition * dw);
            neededHeight = maxDepth * dh;

        }
        setNeededSize(neededWidth + right_margin + left_margin,
                neededHeight + top_margin + bottom_margin);

// place nodes according to orientation
        if (orientation != 0 && orientation != 1
                && orientation != 2 && orientation != 3) {
            root.placeVertical(0,
                    (neededWidth + dw) * orientationSigns[orientation][0] + left_margin - dw / 2,
                    (neededHeight - dh) * orientationSigns[orientation][1] + bottom_margin + dh / 2,
                    dw * orientationSigns[orientation][2], dh * orientationSigns[orientation][3]);
        } else {
            // The plus or minus dh term offsets the empty root level: with y sign 0 and step +dh,
            // level 1 lands at bottom_margin + dh/2. With x sign 1 and step -dw, slots run
            // backwards: neededWidth 300, dw 100 and left_margin 10 give x0 260, so slot 2 lands
            // at 60.
            root.placeHorizontal(0,
                    (neededWidth - dw) * orientationSigns[orientation][0] + left_margin + dw / 2,
                    (neededHeight + dh) * orientationSigns[orientation][1] + bottom_margin - dh / 2,
                    dw * orientationSigns[orientation][2], dh * orientationSigns[orientation][3]);
        }

        // Every non-null object in the array, laid out or not, is then offset by delta and scaled
        // by scale_xy.
        for (int ii = 0; ii < n; ii++) {
            GmsAppObject cRec = (GmsAppObject) objectArray[ii];
            if (cRec != null) {
                cRec.x = (int) Math.round(delta_x + scale_xy * cRec.x);
                cRec.y = (int) Math.round(delta_y + scale_xy * cRec.y);
            }
        }
        setModelSize(neededWidth + right_margin + left_margin,
                neededHeight + top_margin + bottom_margin);
        valid = true;
        if (traceLevel > 0) {
            System.out.println("******** end doLayout()");
        }
    }

    public String toString() {
        return "GmsNetHierLayoutManager";
    }

}
