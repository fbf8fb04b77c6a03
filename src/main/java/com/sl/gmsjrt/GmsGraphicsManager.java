package com.sl.gmsjrt;

import java.awt.Container;
import java.awt.Graphics;
import java.io.Serializable;

/**
 * The GmsGraphicsManager is the base class for all of the graphics
 * manager objects used to render models. Its rendering methods do nothing.
 *
 */
public class GmsGraphicsManager implements Serializable
{

    protected GmsModel owner = null;

    /**
     * Initializes this graphics manager with the model which owns it.
     */
    public void init(GmsModel owner)
    {

        this.owner = owner;
    }

    /**
     * Sets the model to which this graphics manager belongs.
     *
     * @param owner The model which owns this graphics manager.
     */
    public void setGmsModel(GmsModel owner)
    {
        this.owner = owner;
    }

    /**
     * Sets the container for this graphics manager.
     */
    public void setContainer(Container c)
    {
    }

    /**
     * Sets the canvas model for this graphics manager.
     */
    public void setCanvasModel(GmsModel mm)
    {
    }

    /**
     * Flushes any state information maintained by this graphics manager.
     */
    void clearState()
    {
    }

    /**
     * Polyline rendering method.
     */
    public void do_pline(Graphics g, GmsMatrix vm, int xb[], int yb[], int nc,
            int color, int scheme, int thickness, int pmode, boolean color_flag,
            int linestyle, int lineweight)
    {
    }

    /**
     * Polyline rendering method with polygon fill patterns.
     */
    public void do_pline(Graphics g, GmsMatrix vm, int xb[], int yb[], int nc,
            int color, int scheme, int thickness, int pmode, boolean color_flag,
            int linestyle, int lineweight, int[] params)
    {
    }

    /**
     * Rectangle rendering method.
     */
    public void do_rect(Graphics g, GmsMatrix vm, int x, int y, int w, int h,
            int color, int scheme, int thickness, int pmode, boolean color_flag,
            int linestyle, int lineweight)
    {
    }

    /**
     * Rectangle rendering method with fill patterns.
     */
    public void do_rect(Graphics g, GmsMatrix vm, int x, int y, int w, int h,
            int color, int scheme, int thickness, int pmode, boolean color_flag,
            int linestyle, int lineweight, int[] params)
    {
    }

    /**
     * Rectangle rendering method with rounded edges and fill patterns.
     */
    public void do_rect(Graphics g, GmsMatrix vm, int x, int y, int w, int h,
            int color, int scheme, int thickness, int pmode, boolean color_flag,
            int linestyle, int lineweight, int[] params, boolean is_rr, int arc)
    {
    }

    /**
     * Circle rendering method.
     */
    public void do_circ(Graphics g, int x, int y, int w, int h, int color,
            int scheme, int thickness, boolean color_flag, int style,
            int weight, int[] params)
    {
    }

    /**
     * Sector or Pie rendering method.
     */
    public void do_sect_or_pie(Graphics g, GmsMatrix vm, int x, int y, int w,
            int h, int color, int pmode,
            boolean color_flag, int linestyle, int lineweight, double theta1,
            double theta2)
    {
    }

    /**
     * Sector or Pie rendering method with fill patterns.
     */
    public void do_sect_or_pie(Graphics g, int x, int y, int w, int h,
            int color, int scheme, int thickness, boolean color_flag,
            int linestyle, int lineweight, double theta1, double theta2,
            int[] params)
    {
    }

    /*
     * Renders justified text.
     *
     */
    public void do_text_just(Graphics g, GmsMatrix vm, String t, int nc, int ox,
            int oy, int rot_flag, int color, int scheme, int linestyle,
            int lineweight)
    {
    }

    /* --- Gradient Rendering Methods --- */

    public boolean do_rect_gradient2D(Graphics g, int x, int y, int w, int h,
            int color, int[] params, boolean solid, int arc)
    {
        return false;
    }

}
