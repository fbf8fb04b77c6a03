package com.sl.gmsjrt;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// GmsBlinkManager runs named blink actions in its own thread. Each action
// cycles the fill, edge and text colors of the GMS objects activated for it;
// registered panels containing changed objects are then redrawn or updated.

public class GmsBlinkManager extends GmsObjectManager {

	public int minBlinkInterval = 250;	// in milliseconds
	public boolean redrawAlwaysFlag = false;

	// started in a separate thread
	protected BlinkThread blink_thread;

	// list of all panels that are being controlled
	protected Vector gms_panels = new Vector(5);

	// list of available actions, keyed by name
	protected Hashtable blink_actions = new Hashtable(5);

  protected static GmsBlinkManager cur_blink_mgr;

	public GmsBlinkManager()
	{
		if (cur_blink_mgr != null)
			System.err.println("current blink manager exists");
		cur_blink_mgr = this;
	}

	public synchronized void addGmsPanel(GmsPanelType panel)
	{
		if (panel != null) gms_panels.addElement(panel);
	}

	public synchronized void removeGmsPanel(GmsPanelType panel)
	{
		if (panel != null) gms_panels.removeElement(panel);
	}

	public synchronized void removeAllGmsPanels()
	{
		gms_panels.removeAllElements();
	}

	// registers a named action that steps through the given color arrays

	public void addAction(String target, int duration, int steps, int[] fillcols, int[] ecolcols, int[] tcolcols)
	{
		if (target == null || steps <= 0) return;
		if (fillcols != null && fillcols.length < steps)
		{
			System.err.println("addAction: color array too small");
			return;
		}
		if (ecolcols != null && ecolcols.length < steps)
		{
			System.err.println("addAction: color array too small");
			return;
		}
		if (tcolcols != null && tcolcols.length < steps)
		{
			System.err.println("addAction: color array too small");
			return;
		}

		BlinkAction action = new BlinkAction(target,duration,steps,fillcols,ecolcols,tcolcols);
		blink_actions.put(target, action);
	}

	// for (blink) threads created and managed in the BlinkManager

	public void startBlinkThread()
	{
		if (blink_thread == null || blink_thread.finished)
		{
			blink_thread = new BlinkThread();
			blink_thread.start();
		}
	}

	public void stopBlinkThread()
	{
		{
			if (blink_thread != null)
			{
				blink_thread.stopRequested = true;
				blink_thread = null;
			}
		}
	}

  public GmsBlinkManager getCurrentBlinkManager()
  {
		return(cur_blink_mgr);
  }

  public void dispose()
  {
		stopBlinkThread();
		removeAllGmsPanels();
		if (this == cur_blink_mgr) cur_blink_mgr = null;
  }

  public static void gms_activate_object_action(GmsObject gms_obj, String name)
  {
      if (cur_blink_mgr != null)
		      cur_blink_mgr.activateObject(gms_obj,name);
  }

  public static void gms_deactivate_object_action(GmsObject gms_obj, String name)
  {
      if (cur_blink_mgr != null)
		      cur_blink_mgr.deactivateObject(gms_obj,name);
  }

	// these are not public since they are accessed via static methods

	private void activateObject(GmsObject gms_obj, String target_name)
	{
		if (gms_obj == null) return;
		BlinkAction action = (BlinkAction)blink_actions.get(target_name);
		if (action == null) return;
		BlinkData bdata = (BlinkData)gms_obj.blinkData;
		if (bdata == null)
			bdata = new BlinkData();
		else if (bdata.action == action)
			return;	// already blinking for this action
		bdata.action = action;
		bdata.colorIndex = -1;
		gms_obj.blinkData = bdata;
    gms_obj.blink_mgr = this;
	}

	private void deactivateObject(GmsObject gms_obj, String target_name)
	{
		if (gms_obj == null) return;
		if (gms_obj.blinkData == null) return;
		gms_obj.blinkData = null;
    gms_obj.blink_mgr = null;
		// reset the blink colors
		gms_obj.ecolor = -1;
		gms_obj.tcolor = -1;
		gms_obj.fcolor = -1;
	}

  // called from GmsObjectManager
  // returns whether the object's blink colors changed
	@Override
	protected boolean updateObject(GmsObject obj, GmsModel model)
	{
		boolean change = applyBlinkColors(obj);
		if (change) ++model.paintSerial;
		return change;
	}

	// return true if this object has an action whose current frame
	// differs from the colors last applied to the object

	boolean hasBlinkChanged(GmsObject obj)
	{
		if (obj.blinkData == null) return false;
		BlinkData bdata = (BlinkData)obj.blinkData;
		return (bdata.action != null && bdata.colorIndex != bdata.action.frameIndex);
	}

	// applies the colors of the action's current frame to the object;
	// colors without an array in the action are reset to -1

	private boolean applyBlinkColors(GmsObject obj)
	{
		if (!hasBlinkChanged(obj)) return false;

		BlinkData bdata = (BlinkData)obj.blinkData;
		BlinkAction action = bdata.action;

		if (bdata.lastBlinkCount == blinkCount)
		{
			return true;	 // colors already changed during this blink count
		}

		if (bdata.colorIndex == action.frameIndex) return false;

		bdata.lastBlinkCount = blinkCount;
		bdata.colorIndex = action.frameIndex;

   obj.tcolor = -1;
   obj.ecolor = -1;
   obj.fcolor = -1;

		if (action.fillColors != null) obj.fcolor = action.fillColors[bdata.colorIndex];
		if (action.edgeColors != null) obj.ecolor = action.edgeColors[bdata.colorIndex];
		if (action.textColors != null) obj.tcolor = action.textColors[bdata.colorIndex];

		return true;
	}

	private int blinkCount;

  static int setBlinkCount(GmsBlinkManager gbm, int count) { gbm.blinkCount = count; return count; }
  static int incrementBlinkCount(GmsBlinkManager gbm) { return ++gbm.blinkCount; }

	class BlinkThread extends Thread
	{
		final GmsBlinkManager manager = GmsBlinkManager.this;
		volatile boolean stopRequested = false;
		volatile boolean finished = false;

		BlinkThread() { super(); }

		protected synchronized void runBlinkCycle()
		{
			// advance every action, then update each visible panel
			// that contains an object whose blink state changed

			BlinkAction act;
			Enumeration e = manager.blink_actions.elements();
			while (e.hasMoreElements()) {
				act = (BlinkAction)e.nextElement();
				act.advance();
			}
			GmsPanelType panel;
			GmsModel model;
			GmsObject obj;
			for (int i = 0; i < manager.gms_panels.size(); i++)
			{
				panel = (GmsPanelType)manager.gms_panels.elementAt(i);
				if (!((Component)panel).isVisible()) continue;	                          // get the model for this panel
				model = (GmsModel)panel.getModel();
				if (model == null || model.g$objects == null) continue;
				boolean observed_change = false;
				int obj_index = 0;
				while (!observed_change && obj_index < model.g$objects.length) {
					obj = model.g$objects[obj_index];
					observed_change = manager.hasBlinkChanged(obj);
					obj_index++;
				}
				if (!observed_change) continue;
				if (manager.redrawAlwaysFlag) panel.redrawGms();
				else {
					GmsModelState modelState = panel.getGmsModelState();
					modelState.updateGmsObjects();
				}
			}
		}

		@Override
		public void run()
		{
			manager.setBlinkCount(manager,0);

			while(!stopRequested)
			{
				runBlinkCycle();
				try
				{
					sleep(manager.minBlinkInterval);
				}
				catch (Exception e)
				{
					System.err.println(e);
					break;
				}
				manager.incrementBlinkCount(manager);
			}
			finished = true;
		}
	}

	static class BlinkData
	{
		// blink count at which the colors were last applied
		int lastBlinkCount = -1;
		// frame index whose colors were last applied, -1 if none yet
		int colorIndex = -1;

		BlinkAction action = null;

		BlinkData() {}
	}

	class BlinkAction
	{
		String name;
		int period;
		int frameCount;
		int[] fillColors;
		int[] edgeColors;
		int[] textColors;

		// current frame, compared with BlinkData.colorIndex
		int frameIndex;
		// milliseconds spent in the current frame
		int elapsedTime;

		final GmsBlinkManager manager = GmsBlinkManager.this;

		BlinkAction(String name, int duration, int steps, int[] fillcols, int[] ecolcols, int[] tcolcols)
		{
			this.name = name;
			this.period = duration;
			this.frameCount = steps;
			fillColors = fillcols;
			edgeColors = ecolcols;
			textColors = tcolcols;
			frameIndex = 0;
			elapsedTime = 0;
		}

		void advance()
		{
			elapsedTime += manager.minBlinkInterval;
			if (elapsedTime >= period)
			{
				++frameIndex;
				if (frameIndex >= frameCount) frameIndex = 0;
				elapsedTime = 0;
			}
		}
	}


}
