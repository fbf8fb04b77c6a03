/*
 * Turns a display-server panel into PDF bytes. The public genPdf takes a runtime object, walks up
 * the parent chain of its run panel to the enclosing GmsDisplayServerRtvPanel, and passes that
 * panel with its server app manager to the package-level genPdf. That method gets a report writer,
 * picks the component to print and builds a page format from the margin options. Holding the panel
 * lock, it sets export variables on every table object and writes either the display alone or a
 * report that adds the net-graph nodes. It returns an error string instead of bytes when no writer
 * is available or the output is empty.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrtview.GmsRtObject;
import com.sl.gmsjrtview.GmsRtViewPanel;
import com.sl.gmsjrtvreport.GmsReportHelper;
import com.sl.gmsjrtvreport.GmsReportWriter;
import com.sl.gmsjrun.GmsRunPanel;

import java.awt.Component;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class GmsRtViewDisplayServerPdf
{
    /**
     * @return the PDF bytes, or an error message String if the PDF could not be generated.
     */
    static Serializable genPdf(GmsDisplayServerRtvPanel srvPanel, GmsDispSrvPdfOptions pdfOptions, GmsDisplayServerAppMgr mgr)
    {
        String dispName = srvPanel.getRtvFileName();
        // Returned as the result, in place of the PDF bytes, for both failure cases so the caller
        // can tell them apart by type.
        String errMsg = "Error: Unable to generate PDF for "+dispName;

        byte[] pdfOutput;  
        GmsReportWriter reportWriter;
        if((reportWriter = GmsReportHelper.makeReportWriter()) == null)
            return errMsg;

        // Picked before the lock is taken. Only the content panel and the page setup are prepared
        // here.
        Component compToPrint = getDisplayComponent(srvPanel);

        PageFormat pageFormat = getPageFormat(pdfOptions);  // prepare page characteristics

        // The lock is released in the finally block even if PDF generation throws. Table variables
        // and fxReplace state are changed only while the lock is held.
        srvPanel.lock();
        try
        {
            srvPanel.fxReplace(false);

            ArrayList tblObjects = srvPanel.getAllTableObjects();

            for(Iterator it = tblObjects.iterator(); it.hasNext();)
            {
                GmsAppObject tableObj = (GmsAppObject)it.next();
                // cellsPerExport goes to __cellsPerExport and cellsPerReport to
                // __cellsPerExportPDF. __exportingPDF is set to 1 for the duration of the export.
                tableObj.setGmsVar("__cellsPerExport", mgr.cellsPerExport);	
                tableObj.setGmsVar("__cellsPerExportPDF", mgr.cellsPerReport);
                tableObj.setGmsVar("__exportingPDF", 1);
            }

            if(pdfOptions.isDisplay)
            {
                pdfOutput = GmsReportHelper.getPdfDisplay(reportWriter, pageFormat, dispName, compToPrint);
            }
            else
            {
                // May be null when the panel has no net graph; the null is passed on to
                // getReportComponents unchanged.
                GmsAppObjectArray panelAppObjs = getPanelAppObjs(srvPanel);

                pdfOutput = GmsReportHelper.getPdfReport(reportWriter, pageFormat, dispName, compToPrint,
                    GmsReportHelper.getReportComponents(panelAppObjs));
            }

            srvPanel.fxRestore();

            // reset gmsVar's

            for(Iterator it = tblObjects.iterator(); it.hasNext();)
            {
                GmsAppObject tableObj = (GmsAppObject)it.next();
                // Only __exportingPDF is reset; the two cell-count variables keep the values set
                // above.
                tableObj.setGmsVar("__exportingPDF", 0);
            }
        }
        finally
        {
            srvPanel.unlock();
        }   

        if(pdfOutput.length == 0)
            return errMsg;

        return pdfOutput;
    } 

    private static Component getDisplayComponent(GmsRtViewPanel panel)
    {
        // A GmsJScrollPanel is replaced by the copy from sizedPanelCopy, so the printed component
        // is that copy and not the live scroll panel.
        Component retComp = (Component)panel.getGmsPanel();
        if(retComp instanceof GmsJScrollPanel)
            retComp = ((GmsJScrollPanel)retComp).sizedPanelCopy();
        return retComp;
    }

    private static GmsAppObjectArray getPanelAppObjs(GmsRtViewPanel pnl)
    {
        if(pnl == null)
            return null;
        GmsNetGraph netGraph = pnl.getNetGraph();
        if(netGraph == null)
            return null;
        GmsAppObjectArray appObjs = netGraph.getNetNodes();
        return appObjs;
    }

    /**
     * Margins are given in inches and multiplied by 72 because Paper measures in points (1/72
     * inch).
     */
    private static PageFormat getPageFormat(GmsDispSrvPdfOptions pdfOptions)
    {
        PageFormat pageFormat = GmsReportHelper.getDefaultPageFormat();  // default settings
        Paper paper = pageFormat.getPaper();

        double paperHeight = paper.getHeight();
        double paperWidth = paper.getWidth();
        if(pdfOptions.isPortrait)
        {
            double xMarg = pdfOptions.leftMargin * 72.0;
            double xEdge = pdfOptions.rightMargin * 72.0;
            double yMarg = pdfOptions.topMargin * 72.0;


            // In portrait, left and top set the origin, and right and bottom shrink the width and
            // height.
            paper.setImageableArea(xMarg, yMarg,
                paperWidth-xMarg-xEdge, 
                paperHeight-yMarg-pdfOptions.bottomMargin*72.0);
        }
        else
        {
            // Paper coordinates stay in portrait orientation, so the landscape margins are rotated
            // onto them. For example, on 612x792 paper with top=1, bottom=1, right=0.5 and
            // left=0.5, the area is x=72, y=36, width 468 and height 720.
            double xMarg = pdfOptions.topMargin * 72.0;
            double xEdge = pdfOptions.bottomMargin * 72.0;
            double yMarg = pdfOptions.rightMargin * 72.0;

            paper.setImageableArea(xMarg, yMarg,
                paperWidth-xMarg-xEdge, 
                paperHeight-yMarg-pdfOptions.leftMargin*72.0);
        }       

        pageFormat.setPaper(paper);
        // Set after setPaper so the rotated margins above match the landscape orientation.
        if(pdfOptions.isPortrait)
            pageFormat.setOrientation(PageFormat.PORTRAIT);
        else
            pageFormat.setOrientation(PageFormat.LANDSCAPE);

        return pageFormat;
    }


    //--------------------------------------------------------------------------

    public static Serializable genPdf(GmsRtObject rtObj, GmsDispSrvPdfOptions pdfOptions)
    {
        // Returns null, not an error string, when there is no object or no enclosing display
        // server panel.
        if(rtObj == null)
            return null;

        // find the enclosing display server panel
        GmsDisplayServerRtvPanel srvPanel = null;
        {
            GmsRtViewPanel pnl = (GmsRtViewPanel)GmsRunPanel.getRunPanelFromPanel(rtObj.getPanel()); 
            // Each parent is cast to GmsRtViewPanel; the loop stops at the first
            // GmsDisplayServerRtvPanel or when the parent is null.
            for(; pnl != null; pnl = (GmsRtViewPanel)pnl.parent)
            {
                if(pnl instanceof GmsDisplayServerRtvPanel)
                {
                    srvPanel = (GmsDisplayServerRtvPanel)pnl;
                    break;
                }
            }
            if(srvPanel == null)
                return null;
        }

        GmsDisplayServerAppMgr mgr = srvPanel.serverAppMgr;

        return genPdf(srvPanel, pdfOptions, mgr);
    }
}
