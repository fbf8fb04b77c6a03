package com.sl.gmsjrt;

import java.util.EventListener;

/**
 * This is the listener for mouse events.
 */
public interface GmsMouseListener extends EventListener {
    /** 
     * The mouse has been clicked. 
     * The picked object is available from the event.
     */
    public void gmsMouseClicked(GmsMouseEvent e);

    /** 
     * The mouse has been pressed. 
     * The picked object is available from the event. 
     */
    public void gmsMousePressed(GmsMouseEvent e);

    /** 
     * The mouse has been released. 
     * The picked object is available from the event. 
     */
    public void gmsMouseReleased(GmsMouseEvent e);

    /** 
     * The mouse has entered. 
     * The picked object is available from the event. 
     */
    public void gmsMouseEntered(GmsMouseEvent e);

    /** 
     * The mouse has exited. 
     * The picked object is available from the event. 
     */
    public void gmsMouseExited(GmsMouseEvent e);
}
