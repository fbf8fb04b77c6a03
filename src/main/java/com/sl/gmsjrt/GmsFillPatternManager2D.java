package com.sl.gmsjrt;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.io.Serializable;

/**
 * Configures & renders filled polygons with various JDK 1.2 filling patterns.
 *
 */
public class GmsFillPatternManager2D extends GmsFillPatternManager
        implements Serializable
{

    /*****************************************************************************
     * Gradient patterns
     ****************************************************************************/

    public static float RADIUS_FACTOR = 0.95F;

    /*
     * ColorStop fractions for gradients
     *
     */
    public static float[] FRACTIONS =
    {
        0.01F, 0.6F, 0.99F
    };

    /*
     * Focus (center offset) factor (0 <= factor <= 1)
     */
    public static float FOCUS_FACTOR = 0.35F;

    /**
     * Fills the rect (optionally with rounded corners) with a gradient paint
     * built from the given params. Invokes JDK 1.2 GradientPaint!
     */
    @Override
    public boolean do_rect_gradient2D(Graphics g, int x, int y, int w, int h,
            int color, int[] params, boolean round, int arc)
    {
        Paint gPaint = makeGradientPaint(params,color);
        if (gPaint == null)
            return false;

        // use JDK 1.2 "Java2D" rendering extensions
        Graphics2D g2d = (Graphics2D) g;
        Paint oldPaint = g2d.getPaint(); // save old paint
        g2d.setPaint(gPaint);

        if (round)
            g.fillRoundRect(x, y, w, h, arc, arc);
        else
            g.fillRect(x, y, w, h);

        g2d.setPaint(oldPaint); // restore old paint

        return true;
    }

    /**
     * Draws a specified polygon with JDK 1.2 java2D-based fillPolygon().
     */
    @Override
    boolean drawCachedPolyline(Graphics g, int xb[], int yb[], int npts,
            int color, int[] params)
    {
        // typical gradient paint setup
        Paint gPaint = makeGradientPaint(params,color);
        if (gPaint == null)
            return false;

        Graphics2D g2d = (Graphics2D) g;

        // make sure we can get back where we started from...
        Paint oldPaint = g2d.getPaint();
        g2d.setPaint(gPaint);

        g.fillPolygon(xb, yb, npts); // draw requested polygon..

        // restore old paint
        g2d.setPaint(oldPaint); // restore old paint..

        return true;
    }

    /**
     * Renders with gradient paint.
     */
    @Override
    boolean drawCachedShape(Graphics g, int x, int y, int w, int h, int color,
            int[] params)
    {

        // get gradient pattern Paint object for this shape/color combo
        Paint gPaint = makeGradientPaint(params,color);
        if (gPaint == null)
            return false;

        // use JDK 1.2 "Java2D" rendering extensions
        Graphics2D g2d = (Graphics2D) g;
        Paint oldPaint = g2d.getPaint(); // save old paint
        g2d.setPaint(gPaint); // use gradient paint

        g.fillOval(x, y, w + 1, h + 1);
        g2d.setPaint(oldPaint); // restore old paint

        return true;
    }

    /*
     * Creates a gradient pattern paint object from saved gradient parameters.
     */
    private Paint makeGradientPaint(int[] params, int color)
    {

        Paint pp = null;

        // pattern style
        int pstyle = params[0];

        if (pstyle == 2)
        { // pattern style 2 is not rendered here

            return null;
        }
        else if (pstyle == 3)
        { // neither is pattern style 3

            return null;
        }

        // check for other potential pattern params to validate this rendering
        if (params[8] + params[10] + params[12] > 0)
            return null;

        Color cA, cB;

        // JDK 1.2 color objects allow specification of alpha transparency as
        // well!
        cA = owner.getColor(color);
        cB = owner.getColor(params[7]);

        // -------------------------------------------------
        // use GradientPaint
        // -------------------------------------------------

        boolean cyclic = false;
        if (pstyle == 0)
            cyclic = true;

        int ax = params[2];
        int ay = params[3];
        int bx = params[4];
        int by = params[5];

        pp = new GradientPaint(ax, ay, cA, bx, by, cB, cyclic);

        return pp;

    }

}
