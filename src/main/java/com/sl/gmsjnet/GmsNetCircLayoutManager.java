package com.sl.gmsjnet;

/**
 * Circle layout using JGraph library.
 */
public class GmsNetCircLayoutManager extends GmsNetJGraphLayoutManager {
    public GmsNetCircLayoutManager() {
        super("Circle");
    }
}
