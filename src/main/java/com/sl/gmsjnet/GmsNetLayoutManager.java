/*
 * Holds the inputs a network layout run works from: the link objects, the nodes to place, the
 * nodes that stay anchored and a trace level. Each is stored by its own setter for subclasses to
 * read.
 */
package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsLayoutManager;

import java.util.Hashtable;

/**
 * Abstract base class for network layout managers.
 * Provides common functionality for automatic layout of network diagrams.
 *
 */
public abstract class GmsNetLayoutManager extends GmsLayoutManager {
    /**
     * Defaults to 1; nothing in this class reads or changes it.
     */
    protected int link_layout = 1;
    protected GmsAppObjectArray links = null;
    protected Hashtable nodesToLayout = null;
    protected Hashtable anchoredNodes = null;
    protected int traceLevel = 0;

    public void setLinkObjects(GmsAppObjectArray linkObjects) {
        links = linkObjects;
    }

    public void setNodesToLayout(Hashtable nd) {
        nodesToLayout = nd;
    }

    public void setAnchoredNodes(Hashtable nd) {
        anchoredNodes = nd;
    }

    public void setTraceLevel(int lvl) {
        traceLevel = lvl;
    }

}
