package com.sl.gmsjrt;

import java.awt.Graphics;

/**
 * An application object painted by a model.
 */
public interface GmsObjRef {
    public void prePaintObject();

    /**
     * Paints the object with the given graphics context and matrix.
     */
    public void paintObject(GmsModelCode model, GmsModel pmodel, Graphics g, GmsMatrix vwm);

    // gives the object its model layer
    public void setOwner(GmsModelCode model); 
}
