package com.sl.gmsjrt;

import java.util.EventListener;

/**
 * This is the listener for mouse motion events.
 */
public interface GmsMouseMotionListener extends EventListener {
    /** 
     * The mouse has been dragged. 
     * The picked object is available from the event. 
     */
    public void gmsMouseDragged(GmsMouseEvent e);

    /** 
     * The mouse has been moved. 
     * The picked object is available from the event. 
     */
    public void gmsMouseMoved(GmsMouseEvent e);
}
