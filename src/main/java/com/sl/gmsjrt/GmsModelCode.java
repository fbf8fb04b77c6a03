/*
 * Declares what the runtime asks of a graphical model: binding to an AWT container, sizing,
 * painting with a text matrix, redraw mode, application objects and layers, mouse hit lookup,
 * pixel scaling and graph traces.
 */
package com.sl.gmsjrt;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * This interface defines the behaviour of
 * Graphical Models under the Java API. <p>

 * @see GmsModelVariables
 */
public interface GmsModelCode extends GmsModelVariables {

    public void setContainer (Container p_cont);
    public Container getContainer ();

    public String getModelName ();
    public Dimension getModelSize ();
    public void setModelSize (int p_x, int p_y);
    public void setComponentSize (Dimension pv_size);

    /**
     * GmsLayoutManager uses this rectangle's origin and size as the available area when the resize
     * policy is 3 and the fit policy is 2.
     */
    public Rectangle getWCExtent ();

    public GmsColorControl getGmsColorManager ();

    public void gmsUpdate (Container p_cont, Graphics g);
    public void gmsPaint (Container p_cont, Graphics g, GmsMatrix pv_text_matrix);
    public void paintObjects(Graphics g, GmsMatrix pv_text_matrix);
    public void setRedrawMode (int pv_mode);
    public int getRedrawMode ();

    public void setAppObjects (GmsObjRef[] pv_app_objects);
    public void setLayers( GmsModelCode[] pv_layers, boolean[] pv_lockages );

    public GmsObject findObject (MouseEvent e, int pv_shortcut_key_modifiers);
    public GmsObject[] getObjectArray();

    public double g$getPixelScaleFactor ();
    /**
     * GmsLayoutManager multiplies panel and scroll bar pixel sizes by this value to express them
     * in model units.
     */
    public double g$getPixelMultiplier ();
    public GmsObject[] getGraphTraces ();
    public void triggerTrace (int pv_block_id);
    public void triggerTraces ();
    public Image getBufferImage();
}
