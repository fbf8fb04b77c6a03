package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;

import java.util.ArrayList;
import java.util.Vector;

// class that handles replacement of Flex objects with non-Flex versions
public class GmsFxReplacer
{
    private GmsRtViewPanel panel;
    private ArrayList<FlexNodeInfo> flexNodeInfos;
    private int replacedObjectCount;
    
    public GmsFxReplacer(GmsRtViewPanel panel)
    {
        this.panel=panel;
        flexNodeInfos = new ArrayList<FlexNodeInfo>();
    }
    
    // replace specified types of Flex objects with non-Flex versions (if they exist)

    public void replaceFxObjects(boolean permantentFlag,boolean useWebChartFlag)
    {
        replacedObjectCount=0;
        GmsNetGraph netGraph = panel.getNetGraph();
        if (netGraph==null)
        {
            return;
        }
        GmsAppObjectArray netNodes = (GmsAppObjectArray)netGraph.getNetNodes().clone();
        GmsRtViewAppManager appMgr=panel.appMgr;
        
        GmsRtViewDsManager dsMgr=appMgr.getDsManager();
        // if trying to replace Flex nodes with non-Flex versions, try to find
        // the non-Flex versions. If not, ignore flag
        boolean dataServerFlag = appMgr.dataServerFlag;
        int nodeIndex=0;
        while (nodeIndex<netNodes.size())
        {
	    	GmsAppObject appObj = netNodes.get(nodeIndex++);
	    	if (!(appObj instanceof GmsRtNode))
	    	{
	    		continue;
	    	}
	    	GmsRtNode rtNode = (GmsRtNode)appObj;
            // unless replacing permanently, ignore objects that are not set to be visible
	    	if (permantentFlag!=true)
	    	{
	    		int visFlag=rtNode.getGmsIntVar("visFlag");
	    		if (visFlag==0)
	    			continue;
	    	}
	    	
            // for grid objects, add the internal node collection to the replacement search
            if (rtNode.getIconName().endsWith("obj_objectgrid"))
            {
                GmsAppObjectArray embeddedNodes = 
                    (GmsAppObjectArray)rtNode.getGmsArrayVar("__nodes");
                if (embeddedNodes==null)
                {
                    continue;
                }
                netNodes.addAll(embeddedNodes);
            }
            else if (rtNode.isComposite())
            {
            	// composite nodes - loop over the panel       
            	GmsRtViewPanel compositePanel = (GmsRtViewPanel)rtNode.getGmsArrayVar("__rtvPanel");
            	if (compositePanel!=null)
            	{
	            	GmsNetGraph compositeNetGraph = compositePanel.getNetGraph();
	            	if (compositeNetGraph!=null)
	            	{
	            		GmsAppObjectArray compositeNodes = compositeNetGraph.getNetNodes();
	            		netNodes.addAll(compositeNodes);
	            	}
            	}
            }            	
            else if (rtNode.isFlex()) 
            {
                if (useWebChartFlag && checkWebChartFlag(rtNode))
                {
                    // web chart detected - skip this node
                    continue;
                }

                final GmsAppObject flexIcon = rtNode.getIcon();
                GmsAppObject nonFlexIcon = 
                    (GmsAppObject)flexIcon.getGmsArrayVar("__nonflexReplacement");
                if (nonFlexIcon==null)
                    continue;
                
                // clear the web chart flag on the replacement icon
                nonFlexIcon.setGmsVar("webChartFlag", 0);
                
                replacedObjectCount++;
                // non-Flex replacement found - remember the original state unless permanent
                if (!permantentFlag)
                {
                    FlexNodeInfo nodeInfo = new FlexNodeInfo(rtNode);
                    flexNodeInfos.add(nodeInfo);
                }
                
                rtNode.setIcon(nonFlexIcon);
                
                // set the original icon's visibility flag to 0, so that it won't
                // be painted in the non-editing mode
                // if permanent replacement, set the icon owner to null, so that
                // future property browser operations will affect only the net node
                // used by the new icon.
                flexIcon.setGmsVar("visFlag", 0);
                if (permantentFlag)
                    flexIcon.setOwner(null);

                // if the panel is activated, re-register listeners and apply data
                // for the new icon
                if (panel.isActivated())
                {
                    rtNode.removeListeners(null,dsMgr,dataServerFlag);
                    rtNode.addListenersAndApplyData(null,dsMgr,dataServerFlag);
                }
            }
        }
    }

    // check if the node has webChartFlag set, and return true if so
    
    private boolean checkWebChartFlag(GmsRtNode rtNode)
    {
        // if the icon has no webChartFlag, quit search
        int varIndex = rtNode.getVarIndex("webChartFlag");
        if (varIndex<0)
        {
            return false;
        }

        // first check current state
        if (rtNode.getGmsIntVar(varIndex)!=0)
        {
            return true;
        }
        
        // web chart flag not detected - try again in case this variable has masked it
        Vector<String> filterVars = new Vector<String>();
        filterVars.add("webChartFlag");
        rtNode.setGmsArrayVar(GmsRtViewStyleSheetHandler.PROP_FILTER_VARNAME, filterVars);
        
        // re-apply the styleSheet
        final GmsRtViewAppManager appMgr=panel.appMgr;
        appMgr.applyStyleSheet(rtNode, false);

        // reset the filter to null
        rtNode.setGmsArrayVar(GmsRtViewStyleSheetHandler.PROP_FILTER_VARNAME, null);

        // check webChartFlag again and return the result
        return rtNode.getGmsIntVar(varIndex)!=0;
    }
    
    // restore state of the Flex objects before their replacement
    // replace non-Flex objects with Flex versions (if they exist)
    public void restoreFxObjects()
    {
        replacedObjectCount=0;
        for (FlexNodeInfo nodeInfo : flexNodeInfos)
        {
            // first, get the reference to the non-Flex icon
            GmsAppObject nonFlexIcon = nodeInfo.node.getIcon();
            
            // set the icon that the object had before the replacement
            nodeInfo.node.setIcon(nodeInfo.originalIcon);

            // restore the visibility flag of the original icon
            nodeInfo.originalIcon.setGmsVar("visFlag",nodeInfo.originalVisFlag);

            // set temp icon's owner to null so that future property browser
            // operations on this icon will be confined to this net node alone
            nonFlexIcon.setOwner(null);
            
            // hide the temp icon
            nonFlexIcon.setGmsVar("visFlag", 0); 
            nonFlexIcon.visible=false;
        }
        
        // clear the saved object arrays
        flexNodeInfos.clear();
    }
    
    // check if it makes sense to call restoreFxObjects()
    public boolean canRestore()
    {
        return flexNodeInfos!=null && flexNodeInfos.size()>0;
    }
    
    public int getReplacedObjectCount()
    {
        return replacedObjectCount;
    }
    
    // small container for holding all the info associated with a specific
    // replacement on a flex object

    private static class FlexNodeInfo
    {
        GmsRtNode node;
        GmsAppObject originalIcon;
        int originalVisFlag;
        
        FlexNodeInfo(GmsRtNode node)
        {
            this.node = node;
            
            // save the icon that the node had before the replacement
            originalIcon = node.getIcon();
            originalVisFlag = node.getGmsIntVar("visFlag");
        }
    }
}
