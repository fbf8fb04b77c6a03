/*
 * Shows a modal dialog for moving string items between an available list and a selected list, and
 * for typing new names or reordering. The construction helper stores the caller's vectors, builds
 * the panels in a fixed order and sizes the window. After that, list selection events and button
 * commands change the two shared vectors and refresh both JLists. On OK the selected items are
 * joined into one semicolon-terminated string and handed to the parent callback; when no callback
 * is given, a default one supplies labels and colours for items against an optional list of valid
 * items.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrun.GmsJRunUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultFocusManager;
import javax.swing.DefaultListCellRenderer;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for moving items between an "available" list and a "selected" list.
 * Uses a DefaultParent if none is passed in.
 */
public class GmsJRtViewListDialog extends JDialog implements ActionListener, ListSelectionListener {

	/**
	 * Both lists are single-selection, and valueChanged keeps at most one of them with a selection
	 * at a time.
	 */
	protected JList availableList;
	protected JList selectedList;

	/**
	 * Text field for typing names. It is enabled only when the dialog is editable, and Enter in it
	 * fires the same "add" command as the add button.
	 */
	protected JTextField tfItem;

	/**
	 * These keep the caller's own Vector instances when they are non-null, so every move in the
	 * dialog changes the caller's vectors in place.
	 */
	private Vector availableItems = new Vector();
	private Vector selectedItems = new Vector();

	private JButton okButton, moveUpButton, moveDownButton,
		addAllButton, addButton, removeAllButton, removeButton;
	/**
	 * When false, every list, the text field, the OK button and all move buttons are created
	 * disabled, so the dialog can only be cancelled.
	 */
	protected boolean editable = false;
	private boolean reorderable = true;
	/**
	 * Stays true unless OK is pressed, so closing the window or pressing Cancel both report a
	 * cancelled dialog.
	 */
	private boolean canceled = true;

	private JPanel dialogPanel, buttonPanel;
	private GmsJRunUI runUi;

	public GmsListSelectionInt parent; // receives the selection on OK

	/**
	 * The dialog is modal, so showing it blocks the caller until dispose is called from OK, Cancel
	 * or the window close button.
	 */
	public GmsJRtViewListDialog( GmsListSelectionInt parent_, JDialog parentDialog_, String title_,
		boolean isEditable, boolean isReorderable,
		Vector availab,	Vector selected, 	GmsJRunUI ui ) {
		super( parentDialog_, title_, true );

		makeGmsJRtViewListDialog( parent_, parentDialog_, title_, isEditable, isReorderable, availab, selected, ui );
	}

	public GmsJRtViewListDialog( GmsListSelectionInt parent_, JFrame parentFrame_, String title_,
		boolean isEditable, boolean isReorderable,
		Vector availab, Vector selected, GmsJRunUI ui ) {

		super(parentFrame_, title_, true );

		makeGmsJRtViewListDialog( parent_, parentFrame_, title_, isEditable, isReorderable, availab, selected, ui );
	}

	/**
	 * The parent window must be non-null and showing, because its screen position is read to
	 * offset the dialog by 20 pixels on each axis. The parent callback is replaced with a
	 * DefaultParent before any panel is built, because the panel builders read their labels from
	 * it.
	 */
	private void makeGmsJRtViewListDialog( GmsListSelectionInt parent_, Window parentWin_, String title_,
		boolean isEditable, boolean isReorderable,
		Vector availab, Vector selected, GmsJRunUI ui ) {

		parent = (parent_ != null) ? parent_ : new DefaultParent();
		editable = isEditable;
		reorderable = isReorderable;
		availableItems = (availab != null) ? availab : new Vector();
		selectedItems = (selected != null) ? selected : new Vector();

		runUi = ui;

		Point wpt = parentWin_.getLocationOnScreen();
		setLocation( wpt.x + 20, wpt.y + 20 );

		setBackground( SystemColor.control ); // standard grey

		makeDialogPanel();

		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		setResizable( true );

		getContentPane().setLayout( new BorderLayout( 5,5 ));
		getContentPane().add( dialogPanel, BorderLayout.CENTER );
		getContentPane().add( buttonPanel, BorderLayout.SOUTH );
		validate();
		pack();

		// Added after pack so that the packed size becomes the smallest size the listener allows.
		addComponentListener( minResizeComponentAdapter() );
	}

	/**
	 * Keeps the component from being resized below its preferred size.
	 * @return
	 */
	static ComponentAdapter minResizeComponentAdapter() {
		// Enforces each dimension on its own. For example, with a preferred size of 400x300 and a
		// resize to 350x320, the width is raised to 400 and the height stays 320. If neither
		// dimension is too small, setSize is not called, which avoids setting the size from inside
		// a resize event when nothing needs changing.
		return new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Component c = e.getComponent();
				int pw = c.getWidth();
				int ph = c.getHeight();
				Dimension d = c.getPreferredSize();
				int dw = d.width;
				int dh = d.height;
				boolean changed = false;

				if ( pw < dw ) {
					pw = dw;
					changed = true;
				}
				if ( ph < dh ) {
					ph = dh;
					changed = true;
				}
				if (changed)
					c.setSize(pw, ph);
			}
		};
	}

	/**
	 * The order matters. The initial setSelectedIndex(0) fires valueChanged, which uses
	 * selectedList and the add and remove buttons, so all three panels must exist first.
	 * makeButtonPanel needs runUi to be set.
	 */
	protected void makeDialogPanel() {

		dialogPanel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		dialogPanel.setLayout( gb );

		dialogPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );

		makeLeftPanel();
		makeCenterPanel();
		makeRightPanel();

		makeButtonPanel();

		// With nothing available, add starts disabled even when editable. A mouse press in the
		// text field turns it back on.
		if (availableItems.isEmpty()) {

			addButton.setEnabled(false);
			addAllButton.setEnabled(false);
			removeButton.setEnabled(false);

			if (moveUpButton != null)
				moveUpButton.setEnabled(false);

			if (moveDownButton != null)
				moveDownButton.setEnabled(false);

		} else // select the first item at the beginning
			availableList.setSelectedIndex(0);

		if (selectedItems.isEmpty())
			removeAllButton.setEnabled(false);
	}

	/**
	 * Fills grid column 0: the label in row 0, the list across rows 1 and 2, the entry label in
	 * row 3 and the text field in row 4. The shared gbc is changed between adds, and each add
	 * takes a copy of its current values.
	 */
	private void makeLeftPanel() {

		//////////////////////
		// available columns
		//////////////////////
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets( 0, 0, 5, 0 );
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		JLabel label2 = new JLabel(parent.getLabelAvailable());
		dialogPanel.add(label2, gbc);
		gbc.gridy++;

		// Create the list using the columns Vector
		availableList = makeJList(availableItems);
		// An overridable hook that runs before selectedList or any button exists.
		setAvailableListCellRenderer();

		JScrollPane scrollPane3 =
			new JScrollPane(availableList) {
			// Fixes the preferred width at 160 while keeping the height from the list's ten
			// visible rows, so both list columns start the same width.
			public Dimension getPreferredSize() {
				return new Dimension( 160, super.getPreferredSize().height);
			}
		};

		gbc.weighty = 1.0;
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.BOTH;
		dialogPanel.add(scrollPane3, gbc);
		gbc.gridy += gbc.gridheight;

		/////////////////
		// enter columns
		////////////////
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		final JLabel label = new JLabel( parent.getLabelEnter() );
		dialogPanel.add(label, gbc);
		gbc.gridy++;

		tfItem = new JTextField();
		tfItem.setEnabled(editable);
		tfItem.addActionListener( this ); // Enter acts like the add button
		tfItem.setActionCommand("add");

		// Clicking the field clears both list selections and switches the buttons to typing mode,
		// so that "add" takes the typed text.
		tfItem.addMouseListener( new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				// clear selectedList and setEnabled of buttons.
				availableList.clearSelection();
				selectedList.clearSelection();

				if (editable)
					addButton.setEnabled(true);

				removeButton.setEnabled(false);

				if (moveUpButton != null)
					moveUpButton.setEnabled(false);

				if (moveDownButton != null)
					moveDownButton.setEnabled(false);
			}
		});

		addtfItemKeyListener();
		dialogPanel.add(tfItem, gbc);
		gbc.gridy++;
	}

	protected void addtfItemKeyListener() {
	}

	protected void setAvailableListCellRenderer() {
	}

	/**
	 * Places the move buttons in grid column 1, row 1, stacked in a single column with a
	 * GridLayout. The move up and move down buttons are created only when reorderable, so other
	 * code checks them for null.
	 */
	private void makeCenterPanel() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets( 0, 5, 5, 5 );
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;

		JPanel buttonPanel5 = new JPanel();
		buttonPanel5.setLayout(new GridLayout( 0, 1, 2, 2 ));

		addButton =	addJButton( buttonPanel5, GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Button_Add"), "add", this);
		removeButton = addJButton( buttonPanel5, GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Button_Remove"), "remove", this);
		addAllButton = addJButton( buttonPanel5, GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Button_AddAll"), "add_all", this);
		removeAllButton = addJButton( buttonPanel5, GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Button_RemoveAll"), "remove_all", this);

		if (reorderable) {
			moveUpButton = addJButton( buttonPanel5, GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Button_MoveUp"), "move_up", this);
			moveDownButton = addJButton( buttonPanel5, GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Button_MoveDown"), "move_down", this);
		}

		gbc.gridy = 1;
		dialogPanel.add(buttonPanel5, gbc);
	}

	/**
	 * Mirrors makeLeftPanel in grid column 2, without an entry field below the list.
	 */
	private void makeRightPanel() {
		//////////////////////
		// selected Columns Panel
		//////////////////////
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets( 0, 0, 5, 0 );
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		JLabel label2 = new JLabel(parent.getLabelSelected());
		dialogPanel.add(label2, gbc);
		gbc.gridy++;

		// Create the list using the columns Vector
		selectedList = makeJList(selectedItems);
		setSelectedListCellRenderer();

		JScrollPane scrollPane8 =
			new JScrollPane(selectedList) {
			public Dimension getPreferredSize() {
				return new Dimension( 160, super.getPreferredSize().height);
			}
		};

		gbc.weighty = 1.0;
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.BOTH;
		dialogPanel.add(scrollPane8, gbc);
		gbc.gridy += gbc.gridheight;

		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
	}

	protected void setSelectedListCellRenderer() {
		// Colours each row by the parent's validation colour for that item.
		selectedList.setCellRenderer(new ValidatorRenderer());
	}

	private void makeButtonPanel() {

		buttonPanel = new JPanel();
		// Being the root pane's default button, OK is triggered by Enter except where a focused
		// component such as the text field handles Enter itself.
		okButton = runUi.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Button_OK"), "ok", this);
		okButton.setEnabled(editable);

		// make OK button default
		getRootPane().setDefaultButton(okButton);

		runUi.addJButton(buttonPanel, GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Button_Cancel"), "cancel", this);
	}

	/**
	 *
	 * @param pan
	 * @param title
	 * @param action action command
	 * @param target action listener
	 * @return
	 */
	private JButton addJButton( JPanel pan, String title, String action, ActionListener target ) {

		// Shrinks the margin and applies the editable flag, so the move buttons start enabled only
		// in an editable dialog.
		JButton btn = runUi.addJButton( pan, title, action, target );
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setEnabled(editable);
		return btn;
	}

	/**
	 * Creates a single-selection list showing the given items.
	 */
	protected JList makeJList(Vector items) {

		JList list = new JList();
		list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// Each later change to the backing Vector is followed by a new setListData call, which
		// refreshes what the list shows.
		list.setListData(items);
		list.setVisibleRowCount(10);
		list.setFixedCellWidth(-1);
		list.addListSelectionListener(this);
		list.setEnabled(editable);
		return list;
	}

	private class ValidatorRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(
				JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Selected rows keep the selection colours. Every value is cast to String, so the
			// lists must hold only strings.
			if(!isSelected) setBackground(parent.getValidationColor((String) value));
			return this;
		}
	}

	/**
	 *  Tells which button has been pressed and take
	 *  the appropriate action.
	 */
	public void actionPerformed(ActionEvent ae) {

		String command = ae.getActionCommand();
		if (command.equals("cancel")) {
			// close the dialog
			dispose();
		}
		else if (command.equals("ok")) {
			canceled = false;
			parent.setSelectedColumns(makeReturnString());
			dispose();
		}
		else if (command.equals("add")) {
			// add the typed names if any, otherwise the selected available item
			if ( (tfItem.getText() != null) && !tfItem.getText().equals("") ) {
				// split tfItem on ';'
				String [] names = tfItem.getText().split( ";" );
				for ( String name : names )
					addToSelectedList( name );
				// Clearing the field makes the next add fall back to the list selection.
				tfItem.setText( null );
			}
			else
				addToSelectedList( availableList.getSelectedIndex() );
		}
		else if (command.equals("remove")) {
			removeFromSelectedList( selectedList.getSelectedIndex() );
		}
		else if (command.equals("add_all")) {
			addAllToSelectedList();
		}
		else if (command.equals("remove_all")) {
			removeAllFromSelectedList();
		}
		else if (command.equals("move_up")) {
			//At the head of the list, you can't move up anymore.
			moveUp(selectedList.getSelectedIndex());
		}
		else if (command.equals("move_down")) {
			//At the end of the list, you can't move down anymore.
			moveDown(selectedList.getSelectedIndex());
		}
	}

	//implementation of ListSelectionListener
	public void valueChanged(ListSelectionEvent e) {

		// Waits for the final event of a mouse drag, so button states change once per selection.
		if ( e.getValueIsAdjusting() )
			return;

		JList list = (JList) e.getSource();

		if ( list == availableList ) {
			if ( !availableList.isSelectionEmpty() ) {

				selectedList.clearSelection();

				if (editable) {
					addButton.setEnabled( true );
					removeButton.setEnabled( false );

					if ( moveUpButton != null )
						moveUpButton.setEnabled( false );

					if ( moveDownButton != null )
						moveDownButton.setEnabled( false );
				}
			}
		}
		else if ( list == selectedList ) {
			if ( !selectedList.isSelectionEmpty() ) {

				availableList.clearSelection();

				if (editable) {
					addButton.setEnabled( false );
					removeButton.setEnabled( true );

					if ( moveUpButton != null )
						moveUpButton.setEnabled( true );

					if ( moveDownButton != null )
						moveDownButton.setEnabled( true );

					// Moves focus out of the text field, onward from the add button, so the
					// disabled add path is not left focused.
					if (tfItem.hasFocus())
						((DefaultFocusManager) FocusManager.getCurrentManager()).
							focusNextComponent( addButton );
				}
			}
		}
	}

	private void addAllToSelectedList() {
		while ( !availableItems.isEmpty() )
			addToSelectedList( 0 );
	}

	/**
	 * Appends the item to the end of the selected list and then selects it there. That selection
	 * fires valueChanged, which clears the available selection, so a second "add" with no typed
	 * text does nothing until something is chosen again.
	 */
	private void addToSelectedList( int index ) {
		// Out-of-range input, including -1 for no selection, changes no data. It only disables add
		// once the available list is empty.
		if ( (index < 0) || (index >= availableItems.size() ) ) {
			if (availableItems.isEmpty()) {

				addButton.setEnabled(false);

				if (tfItem.hasFocus())
					((DefaultFocusManager) FocusManager.getCurrentManager()).
						focusNextComponent( addButton );
			}
			return;
		}

		String name = (String) availableItems.elementAt( index );

		selectedItems.addElement( name );
		availableItems.removeElementAt( index );

		//Re-display all items
		selectedList.setListData( selectedItems );
		availableList.setListData( availableItems );
		selectedList.setSelectedIndex( selectedItems.size() - 1 );
		selectedList.ensureIndexIsVisible( selectedItems.size() - 1 );

		if (editable) {

			removeAllButton.setEnabled(true);

			if (availableItems.isEmpty())
				addAllButton.setEnabled(false);
		}
	}

	/**
	 * Adds the typed name to the selected list only. The available list is not checked or changed,
	 * so a name can appear in both lists.
	 */
	private void addToSelectedList( String name ) {

		selectedItems.addElement( name );

		//Re-display all items
		selectedList.setListData( selectedItems );
		selectedList.setSelectedIndex( selectedItems.size() - 1 );
		selectedList.ensureIndexIsVisible( selectedItems.size() - 1 );

		if ( editable ) {

			removeAllButton.setEnabled(true);

			// Add stays enabled while the user is still typing, even when nothing is left to
			// choose from.
			if ( availableItems.isEmpty() && !tfItem.hasFocus() )
				addButton.setEnabled(false);
		}
	}

	/**
	 * The removed item goes to the end of the available list, not back to where it was. Selecting
	 * it there fires valueChanged, which re-enables add and disables remove.
	 */
	private void removeFromSelectedList( int index ) {
		if ( (index < 0) || (index >= selectedItems.size() ) )
			return;

		String column = (String) selectedItems.elementAt( index );

		availableItems.addElement( column );
		selectedItems.removeElementAt( index );

		//Re-display all items
		selectedList.setListData( selectedItems );
		availableList.setListData( availableItems );
		availableList.setSelectedIndex( availableItems.size() - 1 );
		availableList.ensureIndexIsVisible( availableItems.size() - 1);

		if (editable) {

			addAllButton.setEnabled(true);

			if (selectedItems.isEmpty())
				removeAllButton.setEnabled(false);
		}
	}

	private void removeAllFromSelectedList() {

		while ( !selectedItems.isEmpty() )
			removeFromSelectedList( 0 );
	}

	/**
	 * Index 0 is already at the top, so it is ignored. Example: [A,B,C] with index 2 removes C to
	 * give [A,B], then inserts it at 1 to give [A,C,B].
	 */
	private void moveUp( int index ) {

		if ( (index <= 0) || (index >= selectedItems.size() ) )
			return;

		String column = (String) selectedItems.elementAt( index );
		//Remove the column from the list
		selectedItems.removeElementAt( index );
		//And now add it again, one level up
		selectedItems.insertElementAt( column, index - 1 );
		//Re-display all items
		selectedList.setListData( selectedItems );

		selectedList.setSelectedIndex( index - 1 );
		selectedList.ensureIndexIsVisible( index - 1 );
	}

	private void moveDown( int index ) {

		// The last index cannot move down. The upper bound keeps index + 2 at most equal to size,
		// which is a valid insert position.
		if ( (index < 0) || (index >= selectedItems.size() - 1) )
			return;

		// Inserting before removing keeps the target position right. For [A,B,C] with index 0,
		// inserting at 2 gives [A,B,A,C], and removing index 0 gives [B,A,C].
		String column = (String) selectedItems.elementAt( index );
		//Insert a copy one level down, then remove the original
		selectedItems.insertElementAt( column, index + 2 );
		selectedItems.removeElementAt( index );

		//Re-display all items
		selectedList.setListData( selectedItems );

		selectedList.setSelectedIndex( index + 1 );
		selectedList.ensureIndexIsVisible( index + 1 );
	}

	/**
	 * Returns null for an empty selection. Otherwise each non-empty item is followed by ';', so
	 * [A,"",B] gives "A;B;".
	 */
	private String makeReturnString() {

		if ( (selectedItems == null) || selectedItems.isEmpty() ){
			return null ;
		}

		else {
			String returnString = "";

			for ( int i = 0; i < selectedItems.size(); i++ )  {
				String column = (String) selectedItems.elementAt( i );

				if ( (column != null) && !column.equals( "" ) )
					returnString += column + ";";

			}

			return returnString;
		}
	}

	public String getSelectedColumns() {
		return makeReturnString();
	}

	public boolean canceled() {
		return canceled;

	}

	/**
	 * Only takes effect while the built-in DefaultParent is in use. A caller-supplied parent
	 * decides colours by itself.
	 */
	public void setValidItems(List<String> items) {
		if (parent instanceof DefaultParent) {
			((DefaultParent) parent).validItems = items;
		}
	}

	/**
	 * Used when no callback is given. It reads labels from resource strings and ignores the OK
	 * result, so callers read getSelectedColumns() and canceled() after the modal dialog returns.
	 */
	private class DefaultParent implements GmsListSelectionInt {
		private List<String> validItems;
		private final Color invalidColor = new Color(249, 128, 114);

		public String getLabelAvailable() {
			return GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Label_AvailableColumns");
		}

		public String getLabelEnter() {
			return GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Label_EnterColumnNames");
		}

		public String getLabelSelected() {
			return GmsRtViewBody.getResourceString("d_AttachToData_ListDialog_Label_SelectedColumns");
		}

		public Color getValidationColor(String item) {
			// With no list of valid items, every item is white. Otherwise an item not in the list
			// gets the invalid colour.
			return (validItems == null) || validItems.contains(item) ?
				Color.white : invalidColor;
		}

		public void setSelectedColumns(String columnInfo) {}
	}
}
