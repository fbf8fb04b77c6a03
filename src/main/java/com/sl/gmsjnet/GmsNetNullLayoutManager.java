/*
 * Keeps nodes where they stand relative to one another: it takes the bounding box of all object
 * extents, widens it by the margins and reports that as both needed and model size. Unless
 * fit_policy is 1, each object is also shifted and scaled so the box starts at the delta origin.
 */
package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObject;

import java.awt.Rectangle;

/**
 * Null layout manager for network nodes.
 * Keeps the nodes' relative positions and only shifts them by the extent and margins.
 *
 */
public class GmsNetNullLayoutManager extends GmsNetLayoutManager {

    public GmsNetNullLayoutManager() {
        link_layout = 1;
    }


    protected void doLayout() {
        Object[] objectArray;
        objectArray = objects.getElementData();
        int rnl = objectArray.length;
        int ll;
        int rr;
        int tt;
        int bb;

        ll = Integer.MAX_VALUE;
        rr = Integer.MIN_VALUE;
        tt = Integer.MAX_VALUE;
        bb = Integer.MIN_VALUE;
        for (int ii = 0; ii < rnl; ii++) {
            GmsAppObject cRec = (GmsAppObject) objectArray[ii];
            if (cRec != null) {
                Rectangle rr1 = cRec.getWCExtent();
                if (ll > rr1.x) {
                    ll = rr1.x;
                }
                if (rr < rr1.x + rr1.width) {
                    rr = rr1.x + rr1.width;
                }
                if (tt > rr1.y) {
                    tt = rr1.y;
                }
                if (bb < rr1.y + rr1.height) {
                    bb = rr1.y + rr1.height;
                }
            }
        }
        // The sentinels stay crossed when no non-null object was found; the layout is then marked
        // valid without setting any size.
        if (ll > rr) {
            valid = true;
            return;
        }
        ll -= left_margin;
        rr += right_margin;
        tt -= bottom_margin;
        bb += top_margin;
        setNeededSize(rr - ll, bb - tt);
        if (fit_policy != 1) {
            for (int ii = 0; ii < rnl; ii++) {
                GmsAppObject cRec = (GmsAppObject) objectArray[ii];
                if (cRec != null) {
                    // The box edge is subtracted unscaled: ll 40, x 50, scale 1 and delta_x 0 give
                    // x 10.
                    cRec.x = delta_x - ll + (int) Math.round(scale_xy * cRec.x);
                    cRec.y = delta_y - tt + (int) Math.round(scale_xy * cRec.y);
                }
            }
        }
        setModelSize(rr - ll, bb - tt);
        valid = true;
    }

    public String toString() {
        return "GmsNetNullLayoutManager";
    }

}
