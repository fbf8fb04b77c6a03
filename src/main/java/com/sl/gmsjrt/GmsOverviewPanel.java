package com.sl.gmsjrt;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * AWT counterpart of GmsJOverviewPanel: a GmsPanel that displays a miniature
 * version of the entire model contained in the attached GmsPanel; the
 * overview itself is done by GmsOverview.
 */
public class GmsOverviewPanel extends GmsPanel {
	private GmsOverview overview;
	private double scale = 0.5;
	private Dimension preferredSize;
	private Dimension attachedModelSize;
	private GmsPanel attachedPanel;
	private GmsMessageListener panelMessageListener;
	private Window topWindow;
	private GmsWindowResizer windowResizer;

	public static int maxInitWidth = 600;
	public static int maxInitHeight = 400;

	private boolean painting;
	private boolean redrawPending;

	/**
	 * @param panel the panel to show.
	 * @param scale the initial size relative to the model size.
	 * @param isTopWindow true to show the overview in its own dialog.
	 */
	public GmsOverviewPanel(GmsPanel panel, double scale, boolean isTopWindow) {
		this.scale = scale;
		attach(panel);
		if (isTopWindow)
			showInDialog();
	}

	/** Handles messages from the attached panel and forwards them
	 * to the panel's original listener. */
	class OverviewMessageListener implements GmsMessageListener {
		public void invokeMessage(String message, Object obj) {
			if (message.equals("view_changed")) {
				// a new model or a new model size: re-attach
				if (getModel() != attachedPanel.getModel() ||
				    !attachedModelSize.equals(attachedPanel.getModelSize()))
					attach(attachedPanel);
				else
					overview.viewChanged();
			}
			if (panelMessageListener != null)
				panelMessageListener.invokeMessage(message, obj);
		}
	}

	/** Detaches the panel and restores its original message listener. */
	public void detach() {
		if (attachedPanel != null)
			attachedPanel.addGmsMessageListener(panelMessageListener);
		attachedPanel = null;
	}

	/** Connects the overview panel to the given panel. */
	public void attach(GmsPanel panel) {
		if (overview != null)
			detach();

		panelMessageListener = panel.msgl;
		panel.addGmsMessageListener(new OverviewMessageListener());
		attachedPanel = panel;

		overview = new GmsOverview(this, panel, panel.msgl, null);

		updatePreferredSize();
		invalidate();
		validate();
		if (topWindow != null)
			windowResizer.packWindow();
	}

	/** Shows this panel in its own dialog owned by the enclosing frame. */
	private void showInDialog() {
		Container node = attachedPanel.getParent();
		while (node != null && !(node instanceof Frame))
			node = node.getParent();
		if (node == null) return;

		final Dialog dialog = new Dialog((Frame)node, "Overview");
		dialog.setLayout(new BorderLayout(0, 0));
		dialog.add(this, BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocation(60, 60);
		dialog.setResizable(true);
		dialog.setVisible(true);

		topWindow = dialog;
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				topWindow.dispose();
			}
			public void windowClosed(WindowEvent e) {
				setVisible(false);
				detach();
			}
		});

		windowResizer = new GmsWindowResizer(dialog);
	}

	/** The dialog holding this panel, or null if it is not in its own window. */
	public Window getTopWindow() { return topWindow; }

	@Override
	public void paint(Graphics g) {
		// While painting is set, getViewAndWindowMatrix() returns the
		// model's view matrix; the model is drawn into the buffer only.
		painting = true;
		super.paint(null);
		painting = false;

		overview.paint(g, wtm, getGmsBuffer());

		if (redrawPending) {
			redrawPending = false;
			redrawGms();
		}
	}

	private void updatePreferredSize() {
		attachedModelSize = attachedPanel.getModel().getModelSize();

		int x_size = (int)Math.round(attachedModelSize.width * scale);
		int y_size = (int)Math.round(attachedModelSize.height * scale);
		double aspectRatio = (double)x_size / (double)y_size;

		// Constrain to maximum sizes.
		if (x_size > maxInitWidth) {
			x_size = maxInitWidth;
			y_size = (int)Math.round(x_size / aspectRatio);
		}
		else if (y_size > maxInitHeight) {
			y_size = maxInitHeight;
			x_size = (int)Math.round(y_size * aspectRatio);
		}
		preferredSize = new Dimension(x_size, y_size);
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (width <= 0 || height <= 0)
			return;

		parentResized(this);
		redrawGms();
		redrawPending = true;

		preferredSize.width = width;
		preferredSize.height = height;
		if (getKeepAspectFlag()) {
			Dimension modelSize = getModelSize();
			double aspectRatio = (double)modelSize.width / (double)modelSize.height;
			if (width > height * aspectRatio)
				preferredSize.width = (int)Math.round(height * aspectRatio);
			else if (height > width / aspectRatio)
				preferredSize.height = (int)Math.round(width / aspectRatio);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return preferredSize;
	}

	@Override
	public GmsMatrix getViewAndWindowMatrix() {
		if (painting)
			return model.getViewMatrix();
		return super.getViewAndWindowMatrix();
	}
}
