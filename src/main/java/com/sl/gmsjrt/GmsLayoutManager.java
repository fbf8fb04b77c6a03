/*
 * Lays out application objects inside a GMS panel. Subclasses supply doLayout, while this class
 * holds the layout settings, a validity flag and the shared sizing logic. validate runs doLayout
 * only while the flag is clear, and setObjects, setPanel and invalidate clear it. setNeededSize
 * takes the extent a layout needs and derives an alignment offset, and under one policy a shrink
 * factor, from the space the model or panel offers. setModelSize then resizes the model's world
 * bounds. panelResized repeats the sizing with the stored extent and shifts every object by any
 * change in offset.
 */
package com.sl.gmsjrt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.Serializable;

public abstract class GmsLayoutManager implements Serializable {
    /**
     * location_policy defaults to 0, which is NONE, and this class only stores it.
     */
    public static final int NONE = 0;
    public static final int ALPHANUMERIC = 1;
    public static final int REVERSE_ALPHANUMERIC = 2;
    public static final int INCREMENTAL = 3;

    /**
     * orientation defaults to 0, which is DOWN_RIGHT, and this class only stores it.
     */
    public static final int DOWN_RIGHT = 0;
    public static final int DOWN_LEFT = 1;
    public static final int UP_RIGHT = 2;
    public static final int UP_LEFT = 3;
    public static final int RIGHT_DOWN = 4;
    public static final int RIGHT_UP = 5;
    public static final int LEFT_DOWN = 6;
    public static final int LEFT_UP = 7;

    /**
     * setNeededSize compares the alignments by number. For align_h, 2 centres and 3 puts all the
     * slack before the extent, and any other value leaves delta_x at 0. For align_v, it acts only
     * on 2, which centres, and 4, which puts all the slack into delta_y.
     */
    public static final int LEFT = 1;
    public static final int CENTER = 2;
    public static final int RIGHT = 3;
    public static final int TOP = 4;
    public static final int BOTTOM = 5;

    /**
     * setNeededSize and setModelSize compare these by number. 2 sizes against the panel, and 3
     * leaves the model bounds untouched.
     */
    public static final int RESIZE_ALWAYS = 1;
    public static final int RESIZE_TO_PANEL = 2;
    public static final int RESIZE_NEVER = 3;

    public static final int FIT_NONE = 1;
    public static final int FIT_TO_MODEL = 2;
    public static final int FIT_TO_PANEL = 3;

    protected boolean valid = false;
    private GmsPanelType panel;
    protected GmsAppObjectArray objects = null;

    protected int cell_width = 0;
    protected int cell_height = 0;
    protected int cell_spacing_width = 140;
    protected int cell_spacing_height = 140;
    protected int top_margin = 0;
    protected int bottom_margin = 0;
    protected int left_margin = 0;
    protected int right_margin = 0;
    protected int location_policy = 0;
    protected int orientation = 0;
    /**
     * By default both alignments are centred (2), the resize policy is RESIZE_NEVER (3) and the
     * fit policy is FIT_TO_MODEL (2). That is the one combination in which setNeededSize fits to
     * the model extent and may scale down.
     */
    protected int align_h = 2;
    protected int align_v = 2;
    protected int model_resize_policy = 3;
    protected int fit_policy = 2;

    /**
     * Holds the last extent passed to setNeededSize, kept unscaled so panelResized can repeat the
     * computation.
     */
    protected int needed_x = 0;
    protected int needed_y = 0;
    /**
     * Offset that places the needed area inside the available one. When fitting to the model it
     * includes the model extent's origin.
     */
    protected int delta_x = 0;
    protected int delta_y = 0;
    /**
     * Shrink factor from setNeededSize, never above 1. It stays 1 unless the resize policy is 3
     * and the fit policy is 2.
     */
    protected double scale_xy = 1.0D;

    public void setCellSize(int cell_width, int cell_height) {
        this.cell_width = cell_width;
        this.cell_height = cell_height;
    }

    public void setCellSpacing(int cell_spacing_width, int cell_spacing_height) {
        this.cell_spacing_width = cell_spacing_width;
        this.cell_spacing_height = cell_spacing_height;
    }

    public void setMargins(int top_margin, int bottom_margin, int left_margin, int right_margin) {
        this.top_margin = top_margin;
        this.bottom_margin = bottom_margin;
        this.left_margin = left_margin;
        this.right_margin = right_margin;
    }

    public void setLocationPolicy(int location_policy) {
        this.location_policy = location_policy;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setAlignment(int align_h, int align_v) {
        this.align_h = align_h;
        this.align_v = align_v;
    }

    public void setModelResizePolicy(int model_resize_policy) {
        this.model_resize_policy = model_resize_policy;
    }

    public void setFitPolicy(int fit_policy) {
        this.fit_policy = fit_policy;
    }

    /**
     * doLayout runs before the flag is set, so an exception from it leaves the layout invalid and
     * the next validate tries again.
     */
    public void validate() {
        if (!this.valid) {
            this.doLayout();
            this.valid = true;
        }

    }

    public void invalidate() {
        this.valid = false;
    }

    /**
     * Sets the flag without running doLayout, so a following validate does nothing.
     */
    public void markLayoutAsValid() {
        this.valid = true;
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public boolean isValid() {
        return this.valid;
    }

    public void panelResized() {
        // The old offsets are kept because setNeededSize resets delta_x and delta_y to 0 before
        // recomputing them.
        int oldDeltaX = this.delta_x;
        int oldDeltaY = this.delta_y;
        this.setNeededSize(this.needed_x, this.needed_y);
        if (oldDeltaX != this.delta_x || oldDeltaY != this.delta_y) {
            // objects must have been set by now, since it is dereferenced whenever an offset
            // changed.
            Object[] elementData = this.objects.getElementData();

            // shift every object by the change of the alignment offset
            for(int i = 0; i < elementData.length; ++i) {
                // Null slots are skipped. Moving by the difference keeps each object's own layout
                // position: if delta_x goes from 50 to 80, every object moves 30 units right.
                GmsAppObject object = (GmsAppObject)elementData[i];
                if (object != null) {
                    object.x += this.delta_x - oldDeltaX;
                    object.y += this.delta_y - oldDeltaY;
                }
            }

            // The model bounds are refreshed only when an offset moved, and they use the stored
            // unscaled extent.
            this.setModelSize(this.needed_x, this.needed_y);
        }
    }

    protected abstract void doLayout();

    /**
     * Sets delta_x, delta_y and scale_xy for an extent of neededX by neededY. The available area
     * depends on the policies. Under resize policy 3 with fit 2 it is the model's world extent.
     * Under policy 2 it is the panel converted to model units. Otherwise it is the extent itself,
     * which leaves both offsets at 0.
     */
    protected void setNeededSize(int neededX, int neededY) {
        this.needed_x = neededX;
        this.needed_y = neededY;
        this.delta_x = 0;
        this.delta_y = 0;
        int originX = 0;
        int originY = 0;
        int availableX = this.needed_x;
        int availableY = this.needed_y;
        if (this.model_resize_policy == 3 && this.fit_policy == 2) {
            Rectangle extent = this.getPanel().getModel().getWCExtent();
            availableX = extent.width;
            availableY = extent.height;
            originX = extent.x;
            originY = extent.y;
        } else if (this.model_resize_policy == 2) {
            int width = ((Component) this.getPanel()).getBounds().width;
            int height;
            // Bounds are preferred, but if the width or height is not positive the component's
            // size is used for both.
            if (width > 0 && (height = ((Component) this.getPanel()).getBounds().height) > 0) {
                availableX = width;
                availableY = height;
            } else {
                availableX = ((Component) this.getPanel()).getSize().width;
                availableY = ((Component) this.getPanel()).getSize().height;
            }

            double pixelMultiplier = this.getPanel().getModel().g$getPixelMultiplier();
            // Pixel sizes become model units. For example, a panel 801 pixels wide with a
            // multiplier of 2 gives (801-1)*2 = 1600.
            availableX = (int)Math.round((double)(availableX - 1) * pixelMultiplier);
            availableY = (int)Math.round((double)(availableY - 1) * pixelMultiplier);
            Dimension scrollBarSizes = this.getPanel().getScrollBarSizes();
            int scrollBarWidth = (int)Math.round((double)scrollBarSizes.width * pixelMultiplier);
            int scrollBarHeight = (int)Math.round((double)scrollBarSizes.height * pixelMultiplier);
            // reserve room for the scroll bars that the needed size will bring up
            if (neededX > availableX) {
                availableY -= scrollBarHeight;
                if (neededY > availableY) {
                    availableX -= scrollBarWidth;
                }
            } else if (neededY > availableY) {
                availableX -= scrollBarWidth;
                if (neededX > availableX) {
                    availableY -= scrollBarHeight;
                }
            }
        }

        this.scale_xy = 1.0D;
        if (this.model_resize_policy == 3 && this.fit_policy == 2) {
            // Taking the smaller ratio makes both dimensions fit, and the scale only ever shrinks.
            // For example, 500 by 400 available for a needed 1000 by 400 gives 0.5, and the extent
            // shrinks to 500 by 200. A ratio of 1 or more resets the scale to 1.
            double scaleX = (double)availableX / (double)neededX;
            double scaleY = (double)availableY / (double)neededY;
            this.scale_xy = scaleX < scaleY ? scaleX : scaleY;
            if (this.scale_xy < 1.0D) {
                neededX = (int)Math.round((double)neededX * this.scale_xy);
                neededY = (int)Math.round((double)neededY * this.scale_xy);
            } else {
                this.scale_xy = 1.0D;
            }
        }

        // Slack is shared out only when the possibly scaled extent is smaller. In the example
        // above, align_v 2 gives delta_y = (400-200)/2 = 100.
        if (neededX < availableX) {
            if (this.align_h == 2) {
                this.delta_x = (availableX - neededX) / 2;
            } else if (this.align_h == 3) {
                this.delta_x = availableX - neededX;
            }
        }

        if (neededY < availableY) {
            if (this.align_v == 2) {
                this.delta_y = (availableY - neededY) / 2;
            } else if (this.align_v == 4) {
                this.delta_y = availableY - neededY;
            }
        }

        // The extent origin is added last so the offsets land in model world coordinates. It is 0
        // except under resize policy 3 with fit 2.
        this.delta_x += originX;
        this.delta_y += originY;
    }

    /**
     * Does nothing under policy 3. Under policy 2 the size is raised to at least the panel area,
     * less any scroll bars, computed as in setNeededSize. Any other policy uses the size as given.
     */
    protected void setModelSize(int modelWidth, int modelHeight) {
        if (this.model_resize_policy != 3) {
            if (this.model_resize_policy == 2) {
                int availableX = ((Component) this.getPanel()).getBounds().width;
                int availableY = ((Component) this.getPanel()).getBounds().height;
                if (availableX <= 0 || availableY <= 0) {
                    availableX = ((Component) this.getPanel()).getSize().width;
                    availableY = ((Component) this.getPanel()).getSize().height;
                }

                double pixelMultiplier = this.getPanel().getModel().g$getPixelMultiplier();
                availableX = (int)Math.round((double)(availableX - 1) * pixelMultiplier);
                availableY = (int)Math.round((double)(availableY - 1) * pixelMultiplier);
                Dimension scrollBarSizes = this.getPanel().getScrollBarSizes();
                int scrollBarWidth = (int)Math.round((double)scrollBarSizes.width * pixelMultiplier);
                int scrollBarHeight = (int)Math.round((double)scrollBarSizes.height * pixelMultiplier);
                if (modelWidth > availableX) {
                    availableY -= scrollBarHeight;
                    if (modelHeight > availableY) {
                        availableX -= scrollBarWidth;
                    }
                } else if (modelHeight > availableY) {
                    availableX -= scrollBarWidth;
                    if (modelWidth > availableX) {
                        availableY -= scrollBarHeight;
                    }
                }

                if (modelWidth < availableX) {
                    modelWidth = availableX;
                }

                if (modelHeight < availableY) {
                    modelHeight = availableY;
                }
            }

            // The visible world rectangle and the view matrix are captured before the bounds
            // change. Afterwards the matrix is reapplied and the view is panned back to the old
            // visible centre. All of this happens between freeze(true) and freeze(false).
            GmsPanelType panel = this.getPanel();
            Rectangle visRect = panel.getVisRectWC();
            GmsMatrix viewMatrix = panel.getViewMatrix();
            panel.getGmsModelState().freeze(true);
            panel.setModelWCBounds(0, 0, modelWidth, modelHeight);
            panel.setViewMatrix(viewMatrix);
            panel.panToPoint(visRect.x + visRect.width / 2, visRect.y + visRect.height / 2);
            panel.getGmsModelState().freeze(false);
        }

    }

    /**
     * Replacing the objects clears the valid flag, so the next validate lays out again.
     */
    public void setObjects(GmsAppObjectArray objects) {
        this.objects = objects;
        this.valid = false;
    }

    /**
     * A new panel also clears the valid flag, because the sizing reads the panel and its model.
     */
    public void setPanel(GmsPanelType panel) {
        this.panel = panel;
        this.valid = false;
    }

    public GmsPanelType getPanel() {
        return this.panel;
    }
}
