package com.sl.gmsjrtview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Class that extends JTable and provides special handling for
 * editing and formatting.
 */
public class GmsJRtViewColorTable extends JTable {

	DefaultTableModel tableModel;

	// Cell renderers/editors
	ColorRenderer colorRenderer = null;
	DefaultCellEditor colorCellEditor = null;
	DefaultCellEditor indexCellEditor = null;

	// Dialog which contains this table
	GmsJRtViewOptionDialog optionDialog = null;

	public GmsJRtViewColorTable(ListSelectionListener listener,
								GmsJRtViewOptionDialog dialog) {

		super();

		optionDialog = dialog;

		tableModel = (DefaultTableModel)this.getModel();

		tableModel.addColumn(GmsRtViewBody.getResourceString("d_Options_CustomColors_Label_Index"));
		tableModel.addColumn(GmsRtViewBody.getResourceString("d_Options_CustomColors_Label_Color"));

		ListSelectionModel rowSM = getSelectionModel();
		rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rowSM.addListSelectionListener(listener);

		setSurrendersFocusOnKeystroke(true);

		setPreferredScrollableViewportSize(new Dimension(200, 200));

		colorRenderer = new ColorRenderer();
		colorCellEditor = new ColorEditor(new JTextField());
		indexCellEditor = new IndexEditor(new JTextField());

		// Disable column reordering
		this.getTableHeader().setReorderingAllowed(false);

	}

	public int getHighestIndex() {

		int maxIndex = 4999;

		int rowCount = getRowCount();

		for (int r = 0; r < rowCount; r++) {
			int value = (Integer)getValueAt(r, 0);
			if (value > maxIndex)
				maxIndex = value;
		}

		return maxIndex;

	}

	public Object [] getSelectedEntry() {

		int selectedRow = getSelectedRow();
		if (selectedRow < 0) return null;

		Object data[] = new Object [2];
		data[0] = (Integer)getValueAt(selectedRow, 0);
		data[1] = (Color)getValueAt(selectedRow, 1);

		return data;

	}

	public Vector<Object> [] getAllEntries() {

		// Check for a currently open cell editor
		TableCellEditor editor = getCellEditor();
		if (editor != null)
			editor.stopCellEditing();

		int rowCount = getRowCount();
		if (rowCount == 0) return null;

		Vector<Object> indexVec = new Vector<Object>();
		Vector<Object> colorVec = new Vector<Object>();

		for (int r = 0; r < rowCount; r++) {
			indexVec.addElement((Integer)getValueAt(r, 0));
			colorVec.addElement((Color)getValueAt(r, 1));
		}

		Vector<Object> result[] = new Vector[2];
		result[0] = indexVec;
		result[1] = colorVec;

		return result;

	}

	public void addEntry(int index, Color color) {

		tableModel.addRow(new Object [] { Integer.valueOf(index), color });
		tableModel.fireTableDataChanged();

	}

	public void removeSelectedEntry() {

		int removeRow = getSelectedRow();
		if (removeRow >= 0) {

			tableModel.removeRow(removeRow);
			tableModel.fireTableDataChanged();

		}

	}

	public void clear() {

		tableModel.setRowCount(0);

	}

	/**
	 * Utility method to handle cancelling cell editing for this table.
	 */
	public void cancelEditing() {

		// Check for a currently open cell editor
		TableCellEditor editor = getCellEditor();
		if (editor != null)
			editor.stopCellEditing();

	}

	/**
	 * Utility method to return whether the user is currently editing a cell.
	 */
	public boolean isEditing() {

		return (getEditingRow() > -1);

	}

	public void setValueAt(Object o, int row, int column) {

		Object oldValue = getValueAt(row, column);

		if (o == null) return;

		// Don't allow identical re-set values
		if (o.equals(oldValue)) return;

		// Special check for duplicate index values
		if (column == 0) {
			if (!checkIndex((Integer)o))
				return;
			// Add the oldValue to the removed keys vector
			optionDialog.removedColorKeys.addElement((Integer)oldValue);
		}

		super.setValueAt(o, row, column);
		optionDialog.colorChanged();

	}

	/**
	 * Returns the appropriate class for the given column. This is used
	 * by JTable to choose the appropriate renderer/editor for this column.
	 */
	public Class getColumnClass(int column) {

		if (column == 0) return Integer.class;
		else if (column == 1) return Color.class;
		else return super.getColumnClass(column);

	}

	/**
	 * Method to check the new entered index for validity.
	 * It must be a unique numerical value of 5000 or higher.
	 *
	 * @return true if the new index is valid, otherwise false.
	 */
	private boolean checkIndex(int index) {

		// Confirm the change
		if (optionDialog.owner.getAppMgr().getUI().invokeConfirmDialog(
				GmsRtViewBody.getResourceString("d_Options_CustomColors_Label_ConfirmIndex"))
				< 2)
			return false;

		// Check for duplicate values
		int rowCount = getRowCount();

		for (int r = 0; r < rowCount; r++) {
			int value = (Integer)getValueAt(r, 0);
			if (index == value) {
				optionDialog.owner.getAppMgr().getUI().invokeMessageDialog(
						GmsRtViewBody.getResourceString("msg_DuplicateColorIndex"));
				return false;
			}
		}

		// Check for valid index (5000 or higher)
		if (index < 5000) {
			optionDialog.owner.getAppMgr().getUI().invokeMessageDialog(
					GmsRtViewBody.getResourceString("msg_InvalidColorIndex"));
			return false;
		}

		return true;

	}

	public boolean isSourceOf(ListSelectionEvent e) {

		return (e.getSource() == getSelectionModel());

	}

	/**
	 * Returns the appropriate CellRenderer for the given cell.
	 */
	public TableCellRenderer getCellRenderer(int row, int column) {

		if (column == 1)
			return colorRenderer;
		else
			return super.getCellRenderer(row, column);

	}

	/**
	 * Returns the appropriate CellEditor for the given cell.
	 */
	public TableCellEditor getCellEditor(int row, int column) {


		if (column == 0)
			return indexCellEditor;
		else if (column == 1)
			return colorCellEditor;
		else
			return super.getCellEditor(row, column);

	}

	/**
	 * Returns the tooltip to be used for this table.
	 */
	public String getToolTipText(MouseEvent e) {

		String tip = null;
		Point p = e.getPoint();
		int row = rowAtPoint(p);
		int col = columnAtPoint(p);

		if (row >= 0 && col == 1) {

			Color color = (Color)getValueAt(row, col);
			tip = GmsRtViewBody.getResourceString("d_Options_CustomColors_TT_r") + color.getRed() +
				GmsRtViewBody.getResourceString("d_Options_CustomColors_TT_g") + color.getGreen() +
				GmsRtViewBody.getResourceString("d_Options_CustomColors_TT_b") + color.getBlue();

		}

		return tip;

	}

	/**
	 * Renderer to draw a cell whose background is the given color.
	 */
	class ColorRenderer extends DefaultTableCellRenderer {

		int rendererRow = 0;
		int rendererColumn = 0;

		public void setValue(Object value) {

			setBackground((Color)value);

		}

	}

	/**
	 * Editor to display a JButton which on pressing will bring up
	 * a standard Java color chooser dialog. If a color is
	 * selected, this editor returns the new color.
	 */
	class ColorEditor extends DefaultCellEditor
							implements ActionListener {

		Color selectedColor;
		int editRow = 0;
		int editColumn = 0;

		public ColorEditor(JTextField t_field) {

			super(t_field);

			t_field.setEditable(false);
			t_field.setOpaque(true);

			t_field.setLayout(new BorderLayout());
			JButton button = new JButton("...");
			button.setMargin(new Insets(1, 1, 1, 1));
			button.setActionCommand("invoke_dialog");
			button.addActionListener(this);
			t_field.add(button, BorderLayout.EAST);

			setClickCountToStart(1);

		}

		/**
		 * Perform special handling before returning the Component used
		 * for editing.
		 */
		public Component getTableCellEditorComponent(JTable t, Object value,
													 boolean isSelected,
													 int row, int col) {

			selectedColor = (Color)value;
			editorComponent.setBackground(selectedColor);

			// Enable the remove color button
			optionDialog.removeColorButton.setEnabled(true);

			editRow = row;
			editColumn = col;

			return editorComponent;

		}

		/**
		 * Return the edited value (the selected color).
		 */
		public Object getCellEditorValue() {

			return selectedColor;

		}

		/**
		 * Handles the click event from the button in the
		 * editor component.
		 */
		public void actionPerformed(ActionEvent e) {

			if (e.getActionCommand().equals("invoke_dialog")) {

				Color newColor = JColorChooser.showDialog(editorComponent,
						GmsRtViewBody.getResourceString("d_Options_CustomColors_Title_SelectColor"),
						selectedColor);

				// Set the cell value if the color was changed
				if (newColor != null && !newColor.equals(selectedColor)) {

					optionDialog.colorChanged();

					editorComponent.setBackground(newColor);
					setValueAt(newColor, editRow, editColumn);
					selectedColor = newColor;

				}

			}

		}

	}

	// Editor for the Index column of the table.
	class IndexEditor extends DefaultCellEditor {

		int lastIndex;

		public IndexEditor(JTextField t_field) {

			super(t_field);
			setClickCountToStart(1);

		}

		/**
		 * Perform special handling before returning the Component used
		 * for editing.
		 */
		public Component getTableCellEditorComponent(JTable t, Object value,
													 boolean isSelected,
													 int row, int col) {

			// Make sure you are getting integer value
			if (!(value instanceof Integer)) {
				optionDialog.owner.getAppMgr().getUI().invokeMessageDialog(
						GmsRtViewBody.getResourceString("msg_InvalidColorIndex"));
			}
			else {
				lastIndex = ((Integer)value).intValue();
			}

			// Enable the remove color button
			optionDialog.removeColorButton.setEnabled(true);

			return super.getTableCellEditorComponent(t, value, isSelected, row, col);

		}

		/**
		 * Return the edited value (the typed index).
		 */
		public Object getCellEditorValue() {

			Object value = super.getCellEditorValue();
			// Get integer value
			if (!(value instanceof Integer)) {
				try {
					return Integer.valueOf(String.valueOf(value));
				}
				catch(Exception e) {
					optionDialog.owner.getAppMgr().getUI().invokeMessageDialog(
							GmsRtViewBody.getResourceString("msg_InvalidColorIndex"));
					return lastIndex;
				}
			}
			return value;

		}

	}

}
