package com.sl.gmsjrt;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

/** 
 * GmsMouseEvent. This is basically the same as the AWT-mouse event. The x and y
 * returned using getX() and getY() are relative to the panel size and not the
 * device independent window coordinates.
 */
public class GmsMouseEvent extends MouseEvent {
    protected Point p;			// last mouse position in WC
    protected GmsObject object;	// returns the picked (target) object

    private GmsAppObject selectedAppObj;	// the user's current selected object

    protected GmsMouseEvent(Component source, int id, long when, int modifiers, 
            int x, int y, int cl,boolean popuptrigger, 
            Point p, GmsObject object) {
        super(source,id,when,modifiers,x,y,cl,popuptrigger);
        this.p = p;
        this.object = object;
    }

    /** 
     * Returns the picked object. The object is located under the mouse position 
     * at the time this event occured.
     */
    public GmsObject getObject() {
        return object;
    }

    public String getObjectName() {
        if (object == null) return null;
        return object.getObjectName();
    }

    /** 
     * Returns the last mouse position in device independent window coordinates.
     */
    public Point getWCPoint() {
        return p;
    }

    public void setSelectedAppObj(GmsAppObject obj) {
        selectedAppObj = obj;
    }

    /** 
     * Returns the application object which has been selected at the time
     * this event occured.
     */
    public GmsAppObject getSelectedAppObj() {
        return selectedAppObj;
    }

    @Override
    public String toString() {
        return "GMSMouseEvent: " + p + " " + getObjectName();
    }
}
