/*
 * Selects the "Hierarchical" algorithm of its parent JGraph layout manager, optionally passing a
 * parameter string on.
 */
package com.sl.gmsjnet;

/**
 * Hierarchical layout using JGraph library.
 *
 */
public class GmsNetJGHierLayoutManager extends GmsNetJGraphLayoutManager {
    public GmsNetJGHierLayoutManager() {
        super("Hierarchical");
    }
    public GmsNetJGHierLayoutManager(String parms) {
        super("Hierarchical", parms);
    }
}
