package com.sl.gmsjrt;

import java.awt.Color;
import java.awt.Component;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Manages color of a gms model on behalf of that model
 */
public class GmsColorManager implements GmsColorControl, Serializable
{
	/**
	 * The caller's arrays are stored as given, so every color change here is written into them in
	 * place.
	 */
	private int[] redValues;
	private int[] greenValues;
	private int[] blueValues;

	private Vector models = new Vector();

	private long blinkUpdateRate = 100;
	private boolean blinking = false;
	/**
	 * Volatile so the blink thread sees the write from stopRunning without holding a lock.
	 */
	private volatile boolean running = true;

	// Blink colors
	private class BlinkColor {
		private int countdown;
		private int rate;
		private Color onColor;
		private Color offColor;
		private Color originalColor;
		private int index;
		private boolean on = true;
		private boolean active = true;

		private BlinkColor(int index) {
			this.index = index;
		}

		private BlinkColor(int index, Color onColor, Color offColor, int rate) {
			this.index = index;
			// Captures the color currently in the arrays, restored when the blink is removed.
			this.originalColor = new Color(redValues[this.index], greenValues[this.index], blueValues[this.index]);
			this.onColor = onColor;
			this.offColor = offColor;
			this.rate = rate;
			resetCountdown();
		}

		/**
		 * The index and original color are kept: the arrays may hold a blink color by now, so the
		 * first captured original must survive.
		 */
		private void copyFrom(BlinkColor bc) {
			onColor = bc.onColor;
			offColor = bc.offColor;
			rate = bc.rate;
			resetCountdown();
		}

		private Color getOriginalColor() {
			return originalColor;
		}

		private void setOriginalColor(Color c) {
			originalColor = c;
		}

		private void applyOriginalColor() {
			redValues[index] = originalColor.getRed();
			greenValues[index] = originalColor.getGreen();
			blueValues[index] = originalColor.getBlue();

			// Wake up the component and update the gms
			for (int i = 0; i < models.size(); i++) {
				GmsModel gm = getModelAt(i);
				if (gm == null)
					break;

				gm.setColorIndex(index, redValues[index], greenValues[index], blueValues[index]);
			}
		}

		/**
		 * Equality is by index only, so a probe built with BlinkColor(index) finds the list entry
		 * through indexOf.
		 */
		public boolean equals(Object o) {
			BlinkColor bc = (BlinkColor) o;
			return index == bc.index;
		}

		private void resetCountdown() {
			countdown = rate;
		}

		private void applyOnColor() {
			redValues[index] = onColor.getRed();
			greenValues[index] = onColor.getGreen();
			blueValues[index] = onColor.getBlue();

			// Wake up the component and update the gms
			for (int i = 0; i < models.size(); i++) {
				((GmsModel) models.elementAt(i)).setColorIndex(index, redValues[index], greenValues[index], blueValues[index]);
			}
		}

		private void applyOffColor() {
			redValues[index] = offColor.getRed();
			greenValues[index] = offColor.getGreen();
			blueValues[index] = offColor.getBlue();

			// Wake up the component and update the gms
			for (int i = 0; i < models.size(); i++) {
				((GmsModel) models.elementAt(i)).setColorIndex(index, redValues[index], greenValues[index], blueValues[index]);
			}
		}

		public String toString() {
			return "BlinkColor: " + countdown + " " + index;
		}
	}


	/**
	 * Creates a ColorManager for the given GmsModel.
	 */
	public GmsColorManager(GmsModel model, int[] red, int[] green, int[] blue) {
		redValues = red;
		greenValues = green;
		blueValues = blue;
		models.addElement(model);

		if (redValues == null)
			throw new IllegalArgumentException("red parameter must not be null");
		if (greenValues == null)
			throw new IllegalArgumentException("green parameter must not be null");
		if (blueValues == null)
			throw new IllegalArgumentException("blue parameter must not be null");
	} // Color manager

	public GmsColorManager(Component comp, GmsModel model, int[] red, int[] green, int[] blue) {
		this(model, red, green, blue);
	}  // Color manager

	/**
	 * Adds a GmsModel to the list of GmsModels managed.
	 */
	public void addGmsModel(GmsModel model) {
		pruneModels();
		models.addElement(model);
		// The blink thread ends when no models remain, so a new model restarts it if blinks are
		// still pending.
		if (blinkList_.size() > 0)
			startBlinkThread();
	}

	/**
	 * Remove a model from the list of models managed.
	 */
	public void removeGmsModel(GmsModel model) {
		if (models.contains(model))
			models.removeElement(model);
	}

	/**
	 * Remove models which are no longer in JRT.
	 */
	private void pruneModels() {
		for (int i = 0; i < models.size(); i++) {
			GmsModelCode gmc = getModelAt(i);
			if (gmc == null)
				return;

			// Check if we still exist in JRT
			GmsPanelType gpt = (GmsPanelType) gmc.getContainer();
			// A model is dropped when its container now shows a different model; a model with no
			// container is kept.
			if (gpt != null && gmc != gpt.getModel()) {
				models.removeElement(gmc);
				// removeElement shifts later elements down, so the same index is checked again.
				i--;  // Just removed an element
			}
		}
	}

	// Will return null if no more models
	private GmsModel getModelAt(int num) {
		// Past the end yields null, which callers treat as the end of the list.
		try {
			return (GmsModel) models.elementAt(num);
		} catch (ArrayIndexOutOfBoundsException ae) {
			return null;
		}
	}

	/** Don't use anymore
	 */
	public void setComponent(Component comp) {
	}

	/**
	 * Stop blinking a color.
	 */
	public synchronized void removeColorValBlink(int colorIndex) {
		BlinkColor bc = new BlinkColor(colorIndex);
		int idx = blinkList_.indexOf(bc);
		if (idx != -1) {
			bc = (BlinkColor) blinkList_.elementAt(idx);
			// The original color is put back into the arrays and models before the entry is
			// dropped.
			bc.applyOriginalColor();
			blinkList_.removeElementAt(idx);
		}
	}

	/**
	 * Causes the GMS ColorManager to blink a color value.
	 * <p>
	 * The color value alternates between the two given colors. If the
	 * color value is already blinking, its blink settings are replaced.
	 * The blink thread is started if it is not running yet.
	 *
	 * @param iColorValue
	 *               The color to blink
	 * @param dColor
	 *               The color to use while blinking on.
	 * @param inactiveColor
	 *               The color to use while blinking off.
	 * @param period
	 *               Number of iterations between blinking.  Must be between 0 and 60000.
	 *
	 *
	 * <p>
	 * @see removeColorValBlink
	 */
	public synchronized void setColorValBlink(int iColorValue, Color dColor, Color inactiveColor, int period) {
		if (iColorValue > (redValues.length-1) || iColorValue < 0)
			throw new IllegalArgumentException("Invalid color value: " + iColorValue);
		if (dColor == null || inactiveColor == null)
			throw new IllegalArgumentException("Both blink ON and OFF colors must be specified.");
		// Period counts blink thread iterations, not milliseconds. A toggle takes period + 1
		// iterations: period 5 at a rate of 100 ms toggles about every 600 ms; period 0 toggles
		// every iteration.
		if (period < 0 || period > 60000)
			throw new IllegalArgumentException("Blink rate must be between 0 and 60000.");

		BlinkColor bc = new BlinkColor(iColorValue, dColor, inactiveColor, period);
		int idx = blinkList_.indexOf(bc);
		if (idx == -1) {
			// Create a new BlinkColor and add to list
			blinkList_.addElement(bc);
		}
		else {
			// Is in list already.  Modify original.
			BlinkColor bc2 = (BlinkColor) blinkList_.elementAt(idx);
			bc2.copyFrom(bc);
		}

		startBlinkThread();
	} // setColorValBlink

	private void startBlinkThread() {
		// At most one blink thread; the field goes back to null when the thread exits for lack of
		// models.
		if (blink_thread == null) {
			blink_thread = new blinkThread();
			blink_thread.start();
		}
	}

	// Holds a Vector of BlinkColor objects.
	protected Vector blinkList_ = new Vector();

	/**
	 * Returns the current GMS symbol color as a Color object.
	 */
	public synchronized Color getColorVal(int iColorValue) {
		if (redValues.length <= iColorValue)
			return null;

		BlinkColor bc = null;
		int idx = -1;
		if (blinking) {
			// Check the blink list.  If in the list, return the original color.
			bc = new BlinkColor(iColorValue);
			idx = blinkList_.indexOf(bc);
		}
		Color c;
		// While blinking, the arrays hold the on or off color, so the stored original is returned
		// instead.
		if (idx != -1) {
			c = ((BlinkColor) blinkList_.elementAt(idx)).getOriginalColor();
		}
		else {
			c = new Color(redValues[iColorValue], greenValues[iColorValue], blueValues[iColorValue]);
		}
		return c;
	}

	/**
	 * Sets a new GMS symbol color.
	 *
	 * @param iColorValue
	 *               The GMS color value of the symbol to change.
	 * @param dcolor
	 *               The new color to be set.
	 */
	public synchronized void setColorVal(int iColorValue, Color dcolor) {

		if (redValues.length <= iColorValue)
			return;

		BlinkColor bc = null;
		int idx = -1;
		if (blinking) {
			// Are we currently blinking this color?  If so,
			// make the new color the blink's original.
			bc = new BlinkColor(iColorValue);
			idx = blinkList_.indexOf(bc);
		}

		// A color that is blinking only has its stored original replaced; the change shows once
		// the blink is removed.
		if (idx == -1) {
			// Not blinking
			redValues[iColorValue] = dcolor.getRed();
			greenValues[iColorValue] = dcolor.getGreen();
			blueValues[iColorValue] = dcolor.getBlue();

			// Wake up the component and update the gms
			for (int i = 0; i < models.size(); i++) {
				GmsModel gm = getModelAt(i);
				if (gm == null)
					return;

				gm.setColorIndex(iColorValue, redValues[iColorValue], greenValues[iColorValue], blueValues[iColorValue]);
			}
		}
		else {
			// BLINKING
			bc = (BlinkColor) blinkList_.elementAt(idx);
			bc.setOriginalColor(dcolor);
		}
	}

	/**
	 * Returns length of time in milliseconds between color value updates.
	 * <p>
	 * If the returned value is zero, color value updates will occur
	 * as fast as possible.  Unless the events are required to be
	 * accurate, a value of greater than zero is recommended to keep
	 * updates from happening so frequently.
	 */
	public long getBlinkUpdateRate() {
		return blinkUpdateRate;
	}

	/**
	 * Sets the length of time in ms between color value updates.
	 * <p>
	 * If the setting is zero, color value updates will occur
	 * as fast as possible.  Unless the events are required to be
	 * accurate, a value of greater than zero is recommended to keep
	 * updates from happening so frequently.
	 */
	public void setBlinkUpdateRate(long rate) {
		blinkUpdateRate = rate;
	}


	/**
	 * Thread which controls the blinking of the symbols.
	 */
	public class blinkThread extends Thread {
			public void run() {
			// Keep checking the blink values between inactive
			//   and active.
			try {
				// A refused priority change is ignored; the thread then runs at its inherited
				// priority.
				setPriority(Thread.MIN_PRIORITY);
			} catch (Exception e)
			{}
			blinking = true;
			int ui = 0;

			// Blink until main colorMgr dies
			while (running && blinking) {
				boolean affected = false;
				// States are toggled under the manager's lock so the synchronized setters cannot
				// change the blink list mid-pass; repainting happens outside the lock.
				synchronized (GmsColorManager.this) {
					affected = updateBlinkStates();
				}

				if (affected) {
					// Color values have changed
					// Wake up the component(s) and update the gms
					pruneModels();
					if (models.size() == 0) {
						blink_thread = null;
						return;
					}

					for (int i = 0; i < models.size(); i++) {
						GmsPanelType comp = (GmsPanelType) ((GmsModel) models.elementAt(i)).getContainer();
						if (comp != null)
							comp.updateGms();
					} // For each models
					ui = 0;
				}
				try {
					// An interrupt only shortens the wait; the loop keeps running.
					sleep(blinkUpdateRate);
				} catch (Exception e)
				{}
			} // While event thread running
		} // Run

		// Will return true if we have a color change
		private boolean updateBlinkStates() {
			boolean affected = false;
			Enumeration e = blinkList_.elements();
			while (e.hasMoreElements()) {
				BlinkColor color = (BlinkColor) e.nextElement();
				// Entries with active false are skipped and their countdown is frozen.
				if (!color.active)
					continue;  // Not used now
				if (color.countdown == 0) {
					 affected = true;
					// Toggle the on/off status and apply the matching color
					if (color.on) {
						color.on = false;
						color.applyOnColor();
					}
					else {
						color.on = true;
						color.applyOffColor();
					}
					color.resetCountdown();
				}
				else
					color.countdown--;
			}
			return affected;
		}
	}
	public blinkThread blink_thread;

	// Need this to stop running
	public void stopRunning() {
		// The loop checks this flag once per iteration, so the thread ends after its current
		// sleep.
		running = false;
		blink_thread = null;
	}

}
