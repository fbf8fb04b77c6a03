/*
 * Models a network diagram node whose integer position equals world coordinates times the panel's
 * getPsf factor, divided back when shown or saved. parseDataLine reads a text line into name,
 * position, icon, drill-down target and images, and writeDataLine emits those fields in the same
 * order after the class name. paintObject draws the node through its icon or as a plain circle,
 * between optional background and foreground images. Static flags hide all nodes or all names at
 * once.
 */
package com.sl.gmsjnet;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * Network node representation for GMS network diagrams.
 * Represents nodes in network models with position, icon, and connectivity information.
 *
 */
public class GmsNetNode extends GmsNetObject {
    public boolean aggflag = false;
    public GmsNetNode parent;
    /**
     * Reused on each fallback paint to hold the node's position after conversion to device
     * coordinates.
     */
    private Point gridPoint = new Point();
    public static boolean globalNodeVisible = true;
    public static boolean globalNodeNameVisible = true;
    /**
     * Next index to give a parsed node; parseDataLine increments it and initialize resets it to
     * zero.
     */
    protected static int node_count = 0;

    public GmsNetNode() {
    }

    /**
     * Takes world coordinates; for example, 2.5 with a getPsf of 100 stores x as 250, rounded to
     * the nearest integer.
     */
    public GmsNetNode(String n, double xx, double yy) { // wc
        this();
        name = n;
        x = (int) Math.round(xx * getPanel().getPsf());
        y = (int) Math.round(yy * getPanel().getPsf());
    }

    public GmsNetNode(String n, int xx, int yy) {
        this();
        name = n;
        x = xx;
        y = yy;
    }

    public static void initialize() {
        node_count = 0;
    }

    static int indexOfName(GmsAppObjectArray table, String nn) {
        return indexOfElementNamed(table, nn);
    }


    public String getNodeName() {
        return name;
    }

    public String getObjectName() {
        return name;
    }


    public String toString() {
        String wc = "0 0";
        if (getPanel() != null) {
            wc = (x / getPanel().getPsf()) + " " + (y / getPanel().getPsf());
        }
        return getClass().getName() + ": " + name + " IC:(" + x + " " + y + ")  WC:(" + wc + ")";
    }

    public int getDistanceFromPoint(Point p, int dlt) {
        // When every node is globally hidden this returns -1 instead of asking the superclass for
        // a distance.
        if (!globalNodeVisible) {
            return -1;
        }
        return super.getDistanceFromPoint(p, dlt);
    }

    /**
     * One info box is shared by all nodes, so setExemplarInfoBox replaces it for every node at
     * once.
     */
    private static GmsAppObject exemplarInfoBox = new b_netnode();

    public static void setExemplarInfoBox(GmsAppObject b) {
        exemplarInfoBox = b;
    }

    GmsAppObject getExemplarInfoBox() {
        return exemplarInfoBox;
    }

    void writeGmsVars(GmsAppObject box) {
        box.setGmsVar("name", name);
        box.setGmsVar("xx", x / gpanel.getPsf());
        box.setGmsVar("yy", y / gpanel.getPsf());

        // An invisible node exports only its name and world position; copyGmsVars2 runs only for a
        // visible node that has an icon.
        if (!visible) {
            return;
        }
        GmsAppObject icon = getIcon();
        if (icon != null) {
            copyGmsVars2(box, icon);
        }
    }

    public void parseDataLine(String s) {
        // Expected fields are name, world x and world y, then optionally icon class, drill-down
        // target, image name and background image name, with "-" meaning none. A missing or
        // non-numeric coordinate throws before any field is set.
        StringTokenizer stk = new StringTokenizer(s);
        String nodeName = GmsAppObjectArray.nextString(stk);
        Double xx = Double.valueOf(stk.nextToken());
        Double yy = Double.valueOf(stk.nextToken());
        // The index is taken only after both coordinates parse, so a bad line does not use up a
        // count.
        index = node_count++;
        name = nodeName;
        x = (int) Math.round(xx.doubleValue() * getPanel().getPsf());
        y = (int) Math.round(yy.doubleValue() * getPanel().getPsf());
        // Parsing stops at the first missing trailing field, leaving the remaining properties as
        // they were.
        if (!stk.hasMoreTokens()) {
            return;
        }
        String ic = stk.nextToken();
        if (ic.equals("-")) {
            setIcon(null);
        } else {
            try {
                // An unknown class or a null result clears the icon and prints an error instead of
                // aborting the line.
                GmsAppObject icon = GMS.newAppObjectByClassName(ic);
                if (icon != null && (icon instanceof GmsAppObject)) {
                    setIcon(icon);
                } else {
                    System.out.println("ERROR: <" + ic + "> is not a GmsNetNode.");
                    setIcon(null);
                }
            } catch (ClassNotFoundException ce) {
                System.out.println("ERROR: cannot find <" + ic + ">");
                setIcon(null);
            }
        }
        if (!stk.hasMoreTokens()) {
            return;
        }
        ic = stk.nextToken();
        if (!ic.equals("-")) {
            drillDownTarget = ic;
        }
        if (!stk.hasMoreTokens()) {
            return;
        }
        String img = stk.nextToken();
        if (!img.equals("-")) {
            setImageName(img);
        }
        if (!stk.hasMoreTokens()) {
            return;
        }
        String bgimg = stk.nextToken();
        if (!bgimg.equals("-")) {
            setBackgroundImageName(bgimg);
        }
    }

    private static DecimalFormat decimalFormat = new DecimalFormat();
    private static StringBuffer lineBuffer = new StringBuffer();

    public String writeDataLine() {
        // The formatter and buffer are static and shared by all nodes, so both are reset on each
        // call. Coordinates keep at most five fractional digits, so 1.234567 prints as 1.23457.
        decimalFormat.setMaximumFractionDigits(5);
        lineBuffer.setLength(0);
        // parseDataLine starts at the node name and never reads this class-name token.
        lineBuffer.append(getClass().getName());
        lineBuffer.append(" ");
        // A name containing a space is quoted so it stays a single field.
        if (name.indexOf(' ') >= 0) {
            lineBuffer.append('"');
            lineBuffer.append(name);
            lineBuffer.append('"');
        } else {
            lineBuffer.append(name);
        }
        lineBuffer.append(" ");
        lineBuffer.append(decimalFormat.format(x / getPanel().getPsf()));  // wc
        lineBuffer.append(" ");
        lineBuffer.append(decimalFormat.format(y / getPanel().getPsf()));
        GmsAppObject icon = getIcon();
        lineBuffer.append(" ");
        if (icon == null) {
            lineBuffer.append("-");
        } else {
            lineBuffer.append(icon.getClass().getName());
        }
        lineBuffer.append(" ");
        if (drillDownTarget == null) {
            lineBuffer.append("- ");
        } else {
            lineBuffer.append(drillDownTarget);
        }
        lineBuffer.append(" ");
        if (getImageName() == null || getImageName().equals("")) {
            lineBuffer.append("-");
        } else {
            lineBuffer.append(getImageName());
        }
        lineBuffer.append(" ");
        if (getBackgroundImageName() == null || getBackgroundImageName().equals("")) {
            lineBuffer.append("-");
        } else {
            lineBuffer.append(getBackgroundImageName());
        }
        return lineBuffer.toString();
    }

    public void paintObject(GmsModelCode mcode, GmsModel model, Graphics g, GmsMatrix ctm) {
        if (!visible) {
            return;
        }
        if (!globalNodeVisible) {
            return;
        }
        // A scaled icon draws with a scale added to the transform, which every later paint step
        // here uses.
        if (scaledIconFlag) {
            ctm = addScaleToCtm(ctm);
        }
        GmsAppObject icon = getIcon();
        // The icon is moved onto the node's position before any drawing, so it paints where the
        // node is.
        if (icon != null) {
            icon.x = x;
            icon.y = y;
        }
        if (backgroundImage != null) {
            // With background scaling on, the icon is drawn first and the background image is
            // drawn over it.
            if (backgroundImageScaleFlag && icon != null) {
                icon.paintObjectSuper(mcode, model, g, ctm);
            }
            paintImage(backgroundImage, model, g, ctm,
                    backgroundImageScaleFlag);
        }
        if (icon != null) {
            // The icon receives 1.0 as selected when the mouse is over it, plus the global
            // name-visibility flag and the node name.
            icon.setGmsVar("selected", (mouseover) ? 1.0 : 0.0);
            icon.setGmsVar("globalNodeNameVisible", (globalNodeNameVisible) ? 1 : 0);
            icon.setGmsVar("name", name);
            icon.paintObjectSuper(mcode, model, g, ctm);
        } else {
            // With no icon, a 19-pixel yellow circle outlined in black is centred on the device
            // point, spanning cx-9 to cx+9.
            gridPoint.x = x;
            gridPoint.y = y;
            ic2dc(gridPoint, ctm);
            int cx = gridPoint.x;
            int cy = gridPoint.y;
            g.setColor(Color.yellow);
            g.fillOval(cx - 9, cy - 9, 19, 19);
            g.setColor(Color.black);
            g.drawOval(cx - 9, cy - 9, 19, 19);
        }
        // The foreground image is drawn last, on top of the icon or circle.
        if (foregroundImage != null) {
            paintImage(foregroundImage, model, g, ctm, foregroundImageScaleFlag);
        }
    }

}
