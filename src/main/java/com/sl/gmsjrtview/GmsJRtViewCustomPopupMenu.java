package com.sl.gmsjrtview;

import com.sl.gmsjnet.GmsNetObject;
import com.sl.gmsjnetrun.GmsNetRunPanel;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class GmsJRtViewCustomPopupMenu extends JPopupMenu {

	protected GmsRtViewUIInt ui;
	protected GmsRtViewAppManager appMgr;
	protected GmsNetRunPanel nrp;

	/**
	 * standard menu items, created lazily by the UI
	 */
	protected Object stdMenuItems;

	protected ActionListener l;

	/**
	 *
	 * @param ui_
	 */
	public void setUI( GmsRtViewUIInt ui_ ) {
		ui = ui_;
	}

	/**
	 *
	 * @param mgr_
	 * @param nrp_
	 * @param l_
	 */
	public void initialize( GmsRtViewAppManager mgr_,
				GmsNetRunPanel nrp_, ActionListener l_ ) {

		appMgr = mgr_;

		nrp = nrp_;

		l = l_;

		initialize();
	}

	public void initialize() {
		initObjectMenus();
		initEditMenus();
		initZoomPanMenus();
		initPdfMenus();
	}

	//<zoom/pan>
	//----------------------------------------------------------------

	/**
	 * Initializes the zoom/pan items in the popup menu.
	 */
	public void initZoomPanMenus() {

		if ( stdMenuItems == null )
			stdMenuItems = ui.makeStandardMenu( nrp, l );

		ui.initializeZoomPanItems( stdMenuItems, this );

	}

	/**
	 * Initializes the edit menu.
	 */
	public void initEditMenus() {

		if ( stdMenuItems == null )
			stdMenuItems = ui.makeStandardMenu( nrp, l );

		ui.initializeEditItems( stdMenuItems, this );
	}

	/**
	 * Initializes the object operation items in the popup menu.
	 */
	public void initObjectMenus() {

		if ( stdMenuItems == null )
			stdMenuItems = ui.makeStandardMenu( nrp, l );

		ui.initializeObjectItems( stdMenuItems, this );
	}

	/**
	 * Initializes the pdf items in the popup menu
	 */
	public void initPdfMenus() {

		if ( stdMenuItems == null )
			stdMenuItems = ui.makeStandardMenu( nrp, l );

		ui.initializePdfItems( stdMenuItems, this );
	}

	/**
	 * Updates all menu items for the given mouse event.
	 * @param event
	 */
	public void update(MouseEvent event) {
		updateObjectMenus( event );
		updateEditMenus( event );
		updateZoomPanMenus( event );
		updatePdfMenus( event );
	}

	public void updateZoomPanMenus( MouseEvent event, GmsNetRunPanel nrp ) {
		ui.updateZoomPanItems( stdMenuItems, event );
	}

	public void updateZoomPanMenus( MouseEvent event ) {
		ui.updateZoomPanItems( stdMenuItems, event );
	}
	public void updateObjectMenus( MouseEvent event, GmsNetRunPanel nrp ) {
		ui.updateObjectItems( stdMenuItems, event );
	}

	public void updateObjectMenus( MouseEvent event ) {
		ui.updateObjectItems( stdMenuItems, event );
	}

	/**
	 * Updates the edit items for the given mouse event.
	 */
	public void updateEditMenus( MouseEvent event, GmsNetRunPanel nrp ) {
		ui.updateEditItems( stdMenuItems, event );
	}

	public void updateEditMenus( MouseEvent event ) {
		ui.updateEditItems( stdMenuItems, event );
	}

	public void updatePdfMenus( MouseEvent evt ) {
		ui.updatePdfItems( stdMenuItems, evt );
	}

	/**
	 * Updates the menu and shows it near the position of the mouse event.
	 * @param event The mouse event that triggered the menu.
	 */

	public void show(MouseEvent event) {
		update(event);
		Point p = event.getPoint();
		show((Component) event.getSource(), p.x - 20, p.y - 10);
	}

	public boolean isEditMode() {
		return appMgr.isEditMode();
	}

	public void updateData() {
		appMgr.updateData();
	}

	public void setCurrentNetObject( GmsNetObject netObj ) {
		appMgr.setCurrentNetObject( netObj );
	}

	public GmsNetObject getCurrentNetObject() {
		return appMgr.getCurrentNetObject();
	}

	/**
	 *
	 * @param msg
	 * @param netObj
	 */
	public void invokeMessageOnOwner( String msg, Object netObj ) {
		appMgr.invokeMessage( msg, netObj );
	}

	public GmsRtViewDsManager getDsManager() {
		return appMgr.getDsManager();
	}

	public String getRtViewName( GmsRtViewPanel rtvPanel ) {

		return rtvPanel.rtvFileName;
	}

	public GmsNetRunPanel getRunPanelByName( String name ) {
		return appMgr.getPanelByName( name );
	}

	/**
	 * Adds a menu item with the specified title and action command, and specifies
	 * the listener that will be notified of the item's activation.
	 */
	public JMenuItem addJMenuItem(String title, String actionCommand,
		ActionListener listener) {
		JMenuItem item = new JMenuItem(title);
		item.setActionCommand(actionCommand);
		item.addActionListener(listener);
		add(item);

		return item;
	}

}
