/*
 * Run panel that keeps a list of card objects, which can be loaded from a data file, and hit-tests
 * mouse events against them to set the current card. It reports the slot and card under the
 * pointer to an optional status panel. setPanels must run before setModel, setCardFileName or any
 * mouse event, since they all use gmsPanel. A press on a card is passed to owner_gml, and other
 * presses go to the parent run panel.
 */
package com.sl.gmsjnetrun;

import com.sl.gmsjnet.GmsNetCard;
import com.sl.gmsjrt.GmsAppObject;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsMouseEvent;
import com.sl.gmsjrt.GmsObject;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrun.GmsRunPanel;

import java.awt.Container;

/**
 *
 * Manage an array of cards and track the currently selected one.
 */

public class GmsCardRunPanel extends GmsRunPanel {

	protected String cardFileName;
	protected GmsPanelType sPanel;
	/**
	 * This one-element array holds the cards list, so the model given it in setModel shares the
	 * same list object that later adds and removes change.
	 */
	protected GmsAppObjectArray[] appobjs = new GmsAppObjectArray[1];
	protected GmsAppObjectArray cards = null;

	protected GmsNetCard currentCard = null;

	public static boolean statusPanelEnabled = true;

	/*
	 * Constructors
	 */
	public GmsCardRunPanel() {
		cards = new GmsAppObjectArray();
		appobjs[0] = cards;
	}

	/*
	 * Initialization
	 */
	public void setPanels(Container mainPanel, GmsPanelType gmsPanel, GmsPanelType sPanel) {
		this.mainPanel = mainPanel;
		this.gmsPanel = gmsPanel;
		this.sPanel = sPanel;

		this.gmsPanel.addGmsMouseListener(this);
		this.gmsPanel.addGmsMouseMotionListener(this);
		this.gmsPanel.addGmsObjectListener(this);
		GmsRunPanel.addRunPanel(this);
	}

	public void setModelName(String modelName) {
		super.setModelName(modelName);
	}

	public void setModel(GmsModelCode sm) {
		super.setModel(sm);
		GmsModelCode model;
		// The model is read back from gmsPanel after super.setModel, and if it is null, no cards
		// are attached.
		if ((model = gmsPanel.getModel()) == null) {
			return;
		}
		// set model state
		model.setAppObjects(appobjs);
		GmsAppObject.initialize(gmsPanel, model);
	}
	
	public void setCardFileName(String n) {
		cardFileName = n;
		// Replace existing cards with those contained in file.
		cards.removeAllElements();
		loadCardElements(gmsPanel.getModel());
	}

	protected void loadCardElements(GmsModelCode sm) {
		if (cardFileName == null) {
			return;
		}
		if (sm == null) {
			return;
		}

		// The panel and model are initialized again just before reading, so objects created from
		// the file are set up against them.
		GmsAppObject.initialize(gmsPanel, sm);
		cards.readAppObjectDataFile(cardFileName);
	}

	/*
	 * Manipulation of card(s).
	 */

	public void addCard(GmsNetCard card) {
		if (card == null) {
			return;
		}
		// Duplicates are ignored, so a card appears at most once.
		if (cards.contains(card)) {
			return;
		}
		cards.addElement(card);
	}

	public void removeCard(GmsNetCard card) {
		if (card == null) {
			return;
		}
		if (!cards.contains(card)) {
			return;
		}
		cards.removeElement(card);
	}

	public void removeAllCards() {
		cards.removeAllElements();
	}

	/*
	 * Other methods
	 */

	public String getCardFileName() {
		return cardFileName;
	}

	public GmsAppObjectArray getCardArray() {
		return cards;
	}

	public String toString() {
		return super.toString()+" "+cardFileName;
	}

	/*
	 * Mouse event listeners
	 */

	public void gmsMousePressed(GmsMouseEvent e) {
		lastEventPanel = gmsPanel;
		GmsObject obj;
		boolean hascard;

		// For a popup trigger, the card under the pointer is selected first so the parent's popup
		// handling sees it.
		if (e.isPopupTrigger()) {
			selectCardAtEvent(e);
			super.gmsMousePressed(e);
			return;
		}
		// A press with modifier bit 4 set is dropped without selecting anything.
		if ((e.getModifiers() & 4) != 0) {
			return;
		}

		// Selection comes before the double-click message, so "double_click" carries the card just
		// hit, or null.
		hascard = selectCardAtEvent(e);

		obj = gmsPanel.findObject(e, 3);
		// Only the slot is passed on press, so the info string is cleared.
		updateSlotDisplay(obj, null);

		if (e.getClickCount() > 1) {
			invokeMessage("double_click", currentCard);
		}

		if (hascard) {
			// a card was hit: pass the press to the owner instead of the run panel
			if (owner_gml != null) {
				owner_gml.gmsMousePressed(e);
			}
		} else {
			super.gmsMousePressed(e);
		}
	}

	public void gmsMouseReleased(GmsMouseEvent e) {
		lastEventPanel = gmsPanel;

		if (e.isPopupTrigger()) {
			selectCardAtEvent(e);
			super.gmsMouseReleased(e);
			return;
		}
		if ((e.getModifiers() & 4) != 0) {
			return;
		}

		selectCardAtEvent(e);
		super.gmsMouseReleased(e);
	}

	public void gmsMouseMoved(GmsMouseEvent e) {
		GmsObject obj = gmsPanel.findObject(e, 1);
		GmsAppObject card = cards.findClosestAppObject(gmsPanel, e, 0);

		// report status in status window, if provided
		updateSlotDisplay(obj, card);
		super.gmsMouseMoved(e);
	}

	private void updateSlotDisplay(GmsObject obj, GmsAppObject card) {
		if (sPanel == null) {
			return;
		}
		String slotName = "";
		String infoString = "";
		if (card == null) {
			if (obj != null) {
				// The first character of the name is dropped, e.g. "Sx" shows "Slot: x", so names
				// need at least one character.
				slotName = "Slot: "+obj.getObjectName().substring(1);
			}
		} else {
			// The cast assumes every element of cards is a GmsNetCard.
			GmsNetCard nc = (GmsNetCard) card;
			slotName = "Slot: "+nc.slotName.substring(1);
			infoString = "Type: "+nc.getClass().getName()+"  Id: "+nc.name+"  Info: "+nc.info;
		}
		sPanel.setGmsVar("slotname", slotName);
		sPanel.setGmsVar("infostring", infoString);
		sPanel.updateGms();
	}

	private boolean selectCardAtEvent(GmsMouseEvent e) {
		GmsNetCard card;

		card = (GmsNetCard) cards.findClosestAppObject(gmsPanel, e, 0);
		// currentCard is overwritten even on a miss, which sets it to null.
		setCurrentCard(card);
		if (card == null) {
			return false;
		} else {
			return true;
		}
	}

	public void setCurrentCard(GmsNetCard c) {
		currentCard = c;
	}

	public GmsNetCard getCurrentCard() {
		return currentCard;
	}

	/**
	 * Invoke a message on the model. For "do_drilldown"
	 * the current card is passed, otherwise the
	 * specified parameter.
	 * @param m String message name
	 * @param o Object parameter from call
	 */
	public void invokeMessage(String m, Object o) {
		if (m.equals("do_drilldown")) {
			// For "do_drilldown" the argument o is ignored.
			super.invokeMessage(m, currentCard);
		} else {
			super.invokeMessage(m, o);
		}
	}

}
