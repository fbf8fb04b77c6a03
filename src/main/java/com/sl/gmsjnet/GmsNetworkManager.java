/*
 * Acts as a thin front for one GmsNetGraph, which holds all of the state here. The panel-taking
 * constructors build the graph and run node, link and graph initialization. Every other method
 * except invokeMessage passes its arguments straight to that graph and returns whatever the graph
 * returns. The constructors that take an applet or an application name reach the same two-argument
 * constructor as the plain ones. Node and link lists, selection and info boxes are all read and
 * changed through the graph.
 */
package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsPanelType;

import java.applet.Applet;
import java.io.Serializable;

//	this class represents a network of nodes and (net) links and
//	manages the nodes/links through a net graph

public class GmsNetworkManager
    implements Serializable
{
    // net graph
 
    private GmsNetGraph netGraph = null;

    /**
     * A manager built this way has no graph, and every forwarding method below dereferences
     * netGraph directly, so calling any of them on such an instance throws NullPointerException.
     */
    public GmsNetworkManager() {}

    // constructor with basic paramaters

    public GmsNetworkManager( GmsPanelType gpanel )
    {
	// The cast is needed because a bare null would match the GmsNetLayoutManager, Applet and
	// String two-argument constructors equally and fail to compile as ambiguous.
	this( gpanel, (GmsNetLayoutManager)null );
    }

    public GmsNetworkManager( GmsPanelType gpanel,
	GmsNetLayoutManager netLayout )
    {
	// create the net graph

	netGraph = new GmsNetGraph( gpanel, netLayout );
	// The node and link class-level initialize calls run after the graph object exists and before
	// the graph's own initialize; keep that order when adding setup steps.
	GmsNetNode.initialize();
	GmsNetLink.initialize();
	netGraph.initialize();
    }

    // constructor with classloader parameters

    public GmsNetworkManager ( GmsPanelType gpanel, Applet classLoaderApplet )
    {
	// Gives the same result as the panel-only constructor; the applet argument is not passed on to
	// the graph.
	this( gpanel );
    }

    public GmsNetworkManager ( GmsPanelType gpanel, Applet classLoaderApplet,
	GmsNetLayoutManager netLayout )
    {
	this( gpanel, netLayout );
    }

    /**
     * Like the applet variant, the application name is not passed on; only the panel reaches the
     * graph.
     */
    public GmsNetworkManager ( GmsPanelType gpanel, String classLoaderAppName )
    {
	this( gpanel );
    }

    public GmsNetworkManager ( GmsPanelType gpanel, String classLoaderAppName,
	GmsNetLayoutManager netLayout )
    {
	this( gpanel, netLayout );
    }

    /**
     * Passes the panel to the graph already built rather than constructing a new one.
     */
    public void resume( GmsPanelType gpanel )
    {
	netGraph.resume( gpanel );
    }

    public GmsNetGraph getNetGraph()
    {
	return netGraph;
    }

    public void setGmsLayout( GmsNetLayoutManager netLayout )
    {
	netGraph.setGmsLayout( netLayout );
    }

    public GmsAppObjectArray getNetNodes()
    {
	return netGraph.getNetNodes();
    }

    public GmsAppObjectArray getNetLinks()
    {
	return netGraph.getNetLinks();
    }

    public void addNetNode( GmsNetNode netNode )
    {
	netGraph.addNetNode( netNode );
    }

    public void removeNetNode( GmsNetNode netNode )
    {
	netGraph.removeNetNode( netNode );
    }

    public void addNetLink( GmsNetLink netLink )
    {
	netGraph.addNetLink( netLink );
    }

    public void removeNetLink( GmsNetLink netLink )
    {
	netGraph.removeNetLink( netLink );
    }

    public void removeAllLinks()
    {
	netGraph.removeAllLinks();
    }

    public void removeAllNodesAndLinks()
    {
	netGraph.removeAllNodesAndLinks();
    }

    public void updateAllAppObjects()
    {
	netGraph.updateAllAppObjects();
    }

    /**
     * Both file names go to the graph in one call, so the graph decides the order in which the
     * topology and SCADA files are handled.
     */
    public void readFromDataFiles( String topoDataFile, String scadaDataFile )
    {
	netGraph.readFromDataFiles( topoDataFile, scadaDataFile );
    }

    public void writeToDataFiles( String topoDataFile, String scadaDataFile )
    {
	netGraph.writeToDataFiles( topoDataFile, scadaDataFile );
    }

    /**
     * The returned object is whatever the graph picks for this mouse event and may be any
     * application object it holds.
     */
    public GmsAppObject findClosestAppObject( GmsMouseEvent gme )
    {
	return netGraph.findClosestAppObject( gme );
    }

    public void invokeMessage( String info, Object closestObject )
    {
    }

    public void addSelectedObject( GmsAppObject obj )
    {
	netGraph.addSelectedObject( obj );
    }

    public void removeSelectedObject( GmsAppObject obj )
    {
	netGraph.removeSelectedObject( obj );
    }

    public void deselectAllObjects()
    {
	netGraph.deselectAllObjects();
    }

    public void addInfoBox( GmsAppObject obj, GmsAppObject infoBox )
    {
	netGraph.addInfoBox( obj, infoBox );
    }

    public void removeInfoBox( GmsAppObject obj, GmsAppObject infoBox )
    {
	netGraph.removeInfoBox( obj, infoBox );
    }

    public void toggleInfoBox( GmsAppObject obj, GmsAppObject infoBox )
    {
	netGraph.toggleInfoBox( obj, infoBox );
    }

    public void removeAllInfoBoxes()
    {
	netGraph.removeAllInfoBoxes();
    }
	    
}
