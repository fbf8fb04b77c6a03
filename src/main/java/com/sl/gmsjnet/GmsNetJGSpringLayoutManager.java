/*
 * Selects the "Fast-Organic" layout of the JGraph layout manager, optionally passing parameters
 * through.
 */
package com.sl.gmsjnet;

/**
 * Spring (organic) layout using JGraph library.
 */
public class GmsNetJGSpringLayoutManager extends GmsNetJGraphLayoutManager {
    public GmsNetJGSpringLayoutManager() {
        super("Fast-Organic");
    }
    public GmsNetJGSpringLayoutManager(String parms) {
        super("Fast-Organic", parms);
    }
}
