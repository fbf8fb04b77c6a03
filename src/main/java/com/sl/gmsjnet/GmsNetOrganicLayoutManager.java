package com.sl.gmsjnet;

/** Organic layout manager for graph layout.
 */
public class GmsNetOrganicLayoutManager extends GmsNetJGraphLayoutManager {

    public GmsNetOrganicLayoutManager() {
        super("Organic");
    }

    public GmsNetOrganicLayoutManager(String name) {
        super("Organic", name);
    }

}
