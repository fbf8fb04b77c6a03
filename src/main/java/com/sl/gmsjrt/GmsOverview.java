package com.sl.gmsjrt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The overview logic shared by GmsOverviewPanel (AWT) and GmsJOverviewPanel
 * (Swing): the overview panel shows the whole model of the attached panel
 * with a rectangle around the part the attached panel shows; dragging the
 * rectangle (or clicking) pans the attached panel.
 */
public class GmsOverview extends MouseAdapter {

	/** The overview panel. */
	GmsPanelType ovPanel;

	/** The attached panel whose view is shown. */
	GmsPanelType panel;

	/** If set, the area outside the view rectangle is hatched. */
	public boolean hatchOutsideFlag = false;

	/** If set, the attached panel pans while the rectangle is dragged, else on release. */
	public boolean updateWhileDraggingFlag = false;

	/** The rectangle center while dragging (WC), or null. */
	private Point dragCenter;
	/** Offset from the press point to the view center (WC). */
	private int dragDX, dragDY;

	/**
	 * @param ovPanel the overview panel.
	 * @param panel the attached panel.
	 * @param msgl the attached panel's own message listener (the overview panel forwards messages to it itself).
	 * @param overviewModel the model to show instead of the attached panel's model, or null.
	 */
	public GmsOverview(GmsPanelType ovPanel, GmsPanelType panel, GmsMessageListener msgl, GmsModelCode overviewModel) {
		this.ovPanel = ovPanel;
		this.panel = panel;
		ovPanel.setKeepAspectFlag(true);
		ovPanel.setModel(overviewModel != null ? overviewModel : panel.getModel());
		ovPanel.addMouseListener(this);
		ovPanel.addMouseMotionListener(this);
	}

	/** The attached panel's view moved or zoomed: show the new rectangle. */
	public void viewChanged() {
		ovPanel.repaint();
	}

	/**
	 * Draws the overview buffer and the view rectangle of the attached panel.
	 * @param g the overview panel's graphics.
	 * @param wtm the overview panel's window matrix.
	 * @param buffer the overview image.
	 */
	public void paint(Graphics g, GmsMatrix wtm, Image buffer) {
		if (g == null) return;
		if (buffer != null) g.drawImage(buffer, 0, 0, null);

		Rectangle vr = panel.getVisRectWC();
		if (dragCenter != null) {
			vr.x = dragCenter.x - vr.width / 2;
			vr.y = dragCenter.y - vr.height / 2;
		}
		int[] x = { vr.x }, y = { vr.y + vr.height };     // top left
		ovPanel.pta2dc(x, y, wtm);
		int[] x2 = { vr.x + vr.width }, y2 = { vr.y };    // bottom right
		ovPanel.pta2dc(x2, y2, wtm);
		Rectangle r = new Rectangle(x[0], y[0], x2[0] - x[0], y2[0] - y[0]);

		if (hatchOutsideFlag) {
			Rectangle all = ((Component) ovPanel).getBounds();
			Rectangle[] outside = {
				new Rectangle(0, 0, all.width, r.y),                                          // above
				new Rectangle(0, r.y + r.height, all.width, all.height - r.y - r.height),     // below
				new Rectangle(0, r.y, r.x, r.height),                                         // left
				new Rectangle(r.x + r.width, r.y, all.width - r.x - r.width, r.height) };     // right
			Graphics h = g.create();
			h.setColor(Color.gray);
			for (Rectangle s : outside) {
				if (s.width <= 0 || s.height <= 0) continue;
				h.setClip(s);
				for (int d = 0; d < all.width + all.height; d += 6)
					h.drawLine(d, 0, d - all.height, all.height);
			}
			h.dispose();
		}
		g.setColor(Color.red);
		g.drawRect(r.x, r.y, r.width, r.height);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		Point p = ovPanel.getWCPoint(e);
		Rectangle vr = panel.getVisRectWC();
		if (vr.contains(p)) {     // grab the rectangle
			dragDX = vr.x + vr.width / 2 - p.x;
			dragDY = vr.y + vr.height / 2 - p.y;
		}
		else {                    // center the view on the point
			dragDX = dragDY = 0;
		}
		dragCenter = new Point(p.x + dragDX, p.y + dragDY);
		ovPanel.repaint();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (dragCenter == null) return;
		Point p = ovPanel.getWCPoint(e);
		dragCenter = new Point(p.x + dragDX, p.y + dragDY);
		if (updateWhileDraggingFlag) panTo(dragCenter);
		ovPanel.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (dragCenter == null) return;
		Point c = dragCenter;
		dragCenter = null;
		panTo(c);
		ovPanel.repaint();
	}

	private void panTo(Point c) {
		panel.panToPoint(c.x, c.y);
		panel.redrawGms();
	}
}
