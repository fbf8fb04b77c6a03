package com.sl.gmsjrt;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * This class is a GmsJPanel container that displays a miniature
 * version of the entire model contained in the GmsJPanel
 * currently attached to the overview panel.
 */

public class GmsJOverviewPanel extends GmsJPanel {
    private GmsOverview overview;
    private double scale = 0.5;
    private Dimension preferredSize;
    private Dimension modelSize2;
    private GmsJPanel attachedPanel;
    private GmsMessageListener panelMessageListener;
    private GmsModelCode attachedModel;
    private GmsModelCode overviewModel = null;
    private Window topWindow;
    private GmsWindowResizer windowResizer;

    public static int maxInitWidth = 600;
    public static int maxInitHeight = 400;

    private boolean painting;
    private boolean redrawPending;

    public GmsJOverviewPanel(GmsJPanel panel, double scale, boolean isTopWindow) {
        this(panel, null, scale, isTopWindow);
    }

    public GmsJOverviewPanel(GmsJPanel panel, GmsModelCode o_model,
                             double scale, boolean isTopWindow)
    {
        this.scale = scale;
        this.overviewModel = o_model;
        attach(panel);
        if (isTopWindow)
            resetModelState();
    }

    class OverviewMessageListener implements GmsMessageListener {
        // Handles messages from the attached panel and forwards them
        // to the panel's original listener.
        public void invokeMessage(String message, Object obj) {
            if (message.equals("view_changed")) {
                // If no overviewModel has been specified and the attached
                // panel has assigned a new model, then re-attach the panel
                // to this overview panel using the new model.
                if ((overviewModel==null) &&
                    (getModel() != attachedPanel.getModel())) {
                    attach(attachedPanel);
                }
                else {
                    // Re-attach if the attached model's size changed;
                    // otherwise just update the overview.
                    if (modelSize2.equals(attachedPanel.getModelSize())==false)
                        attach(attachedPanel);
                    else
                        overview.viewChanged();
                }
            }
            if (panelMessageListener != null)
                  panelMessageListener.invokeMessage(message, obj);
        }
    }

    /**
     * Detaches the existing Gms panel and restores its original
     * message listener.
     */
    public void detach() {
        if(attachedPanel!=null) {
          attachedPanel.addGmsMessageListener(panelMessageListener);
        }
        attachedPanel = null;
        attachedModel = null;
    }

    /**
     * Attach() connects the overview panel to the specified GmsJPanel.
     * Creates a new Overview connected to the new panel.
     */
    public void attach(GmsJPanel panel) {
        if (overview!=null)
            detach();

        // Connect to the panel to track new models.
        panelMessageListener = panel.msgl;
        panel.addGmsMessageListener(new OverviewMessageListener());
        attachedPanel = panel;

        overview = new GmsOverview(this, panel, panel.msgl, overviewModel);

        initFocusPolicy();
        invalidate();
        validate();
        if (topWindow!=null)
            windowResizer.packWindow();
    }

    public void setHatchOutsideFlag(boolean changeFlag) {
        overview.hatchOutsideFlag = changeFlag;
        redrawGms();
    }

    public void setUpdateWhileDraggingFlag(boolean changeFlag) {
        overview.updateWhileDraggingFlag = changeFlag;
    }


    public void setOverviewModel(GmsModelCode o_model) {
        overviewModel = o_model;
        attach(attachedPanel);
    }

    // Shows this panel in its own dialog owned by the enclosing frame.
    private void resetModelState() {
        Container node = overview.panel.getParent();
        Frame frame = null;
        while(node != null && frame==null) {
            if(node instanceof Frame)
                frame = (Frame)node;
            else
                node = node.getParent();
        }
        if(frame==null) return;

        final JDialog dialog = new JDialog(frame, "Overview");
        dialog.getContentPane().setLayout(new BorderLayout(0,0));
        dialog.getContentPane().add(this, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocation(60, 60);
        dialog.setResizable(true);
        dialog.setVisible(true);

        topWindow = dialog;
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                topWindow.dispose();
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                setVisible(false);
                detach();
            }
        });

        windowResizer = new GmsWindowResizer(dialog);
    }


    /**
     * getTopWindow() returns the dialog holding this panel, or null
     * if it has not been shown in its own window.  */
    public Window getTopWindow() { return topWindow; }


    public void paintComponent(Graphics ggpage) {
        // While painting is set, getViewAndWindowMatrix() returns the
        // model's view matrix.
        painting = true;
        super.paintComponent(null);
        painting = false;

        overview.paint(ggpage, wtm, getGmsBuffer());

        if(redrawPending) {
            redrawPending = false;
            redrawGms();
        }

    }

    private void initFocusPolicy() {
        // Get the latest in attached panel's model bounding box.
        attachedModel = attachedPanel.getModel();
        modelSize2 = attachedModel.getModelSize();

        Dimension modelSize = modelSize2;
        if (overviewModel!=null)
            modelSize = overviewModel.getModelSize();

        int x_size = (int)Math.round(modelSize.width*scale);
        int y_size = (int)Math.round(modelSize.height*scale);
        double aspectRatio = (double)x_size/(double)y_size;

        // Constrain to maximum sizes.
        if(x_size> maxInitWidth) {
            x_size = maxInitWidth;
            y_size = (int)Math.round(x_size/aspectRatio);
        }
        else if(y_size> maxInitHeight) {
            y_size = maxInitHeight;
            x_size = (int)Math.round(y_size*aspectRatio);
        }

        preferredSize = new Dimension(x_size, y_size);
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);

        if(width<=0 || height<=0)
            return;

        parentResized(this);
        redrawGms();
        redrawPending = true;

        preferredSize.width = width;
        preferredSize.height = height;

        if((getKeepAspectFlag())) {
            Dimension modelSize = getModelSize();
            double aspectRatio = (double)modelSize.width/(double)modelSize.height;
            if(width>height*aspectRatio) {
                preferredSize.width =
                      (int)Math.round(height*aspectRatio);
            }
            else if(height>width/aspectRatio) {
                preferredSize.height =
                      (int)Math.round(width/aspectRatio);
            }
        }
    }


    public Dimension getPreferredSize() {
        return preferredSize;
    }



    public GmsMatrix getViewAndWindowMatrix() {
        if(painting)
            return model.getViewMatrix();
        else
            return super.getViewAndWindowMatrix();
    }


}
