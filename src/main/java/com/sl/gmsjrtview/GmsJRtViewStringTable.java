package com.sl.gmsjrtview;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/*
 *   GmsJRtViewStringTable class provides a way to easily display a pair of strings
 * (or a single string column) and edit the data in an interactive manner.
 */
public class GmsJRtViewStringTable extends JTable {

    DefaultTableModel tableModel; // make it table-display friendly    
    boolean hasSecondColumn; // the second column is optional; only present if a name was given for it

    // constructor. Make a new table with one or two columns
    public GmsJRtViewStringTable(String col1Name, String col2Name, ListSelectionListener l) {
        super();
        tableModel = (DefaultTableModel) getModel();
        tableModel.addColumn(col1Name); // the first column 
        hasSecondColumn = false;
        if (col2Name != null && col2Name.length() > 0) {
            tableModel.addColumn(col2Name);
            hasSecondColumn = true;
        }

        ListSelectionModel rowSM = getSelectionModel();
        rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rowSM.addListSelectionListener(l);
        setSurrendersFocusOnKeystroke(true);
        setPreferredScrollableViewportSize(new Dimension(300, 200));
    }   // end constructor

    // return the GmsStringPair for the currently selected row

    public GmsStringPair getSelectedEntry() {
        int iRow = getSelectedRow();
        if (iRow < 0) {
            return null;
        }

        String col1 = (String) getValueAt(iRow, 0);
        String col2 = "";
        if (hasSecondColumn) {
            col2 = (String) getValueAt(iRow, 1);
        }
        return new GmsStringPair(col1, col2);
    }

    // return the GmsStringPair objects for all the rows in the table

    public GmsStringPair[] getAllEntries() {
        // While a cell is being edited, its value is not yet in the table data.
        // Stop editing now.
        TableCellEditor editCell = getCellEditor();
        if (editCell != null) {
            editCell.stopCellEditing();
        }

        int nRows = getRowCount();
        if (nRows == 0) {
            return null;
        }

        GmsStringPair[] entries = new GmsStringPair[nRows];

        for (int i = 0; i < nRows; i++) {
            String col1 = (String) getValueAt(i, 0);

            String col2 = "";
            if (hasSecondColumn) {
                col2 = (String) getValueAt(i, 1);
            }
            entries[i] = new GmsStringPair(col1, col2);
        }

        return entries;
    }	// getAllEntries()
    // addEntry - appends a row built from the given strings.

    public void addEntry(String col1, String col2) {
        addEntry(col1, col2, false);
    }

    public void addEntry(String col1, String col2, boolean fireChange) {
        if (col1 == null) {
            col1 = "";
        }
        if (col2 == null) {
            col2 = "";
        }

        Object[] newRow = hasSecondColumn ? new Object[]{col1, col2} : new Object[]{col1};
        tableModel.addRow(newRow);
        if (fireChange) {
            tableModel.fireTableDataChanged();
        }
    }

    // Delete the current selected row.

    public void removeSelectedEntry() {
        int nCurRow = getSelectedRow();
        if (nCurRow >= 0) {
            tableModel.removeRow(nCurRow);
            tableModel.fireTableDataChanged();
        }
    }

    // Move the selected row one row up or one row down, keeping it selected.

    public void moveSelectedEntry(boolean bMoveUp) {
        int nCurRow = getSelectedRow();
        if (nCurRow < 0 || getRowCount() < 2) {
            return; // no effect
        }

        if (bMoveUp) {
            if (nCurRow < 1) {
                return;
            }

            tableModel.moveRow(nCurRow, nCurRow, nCurRow - 1);
            changeSelection(nCurRow - 1, getSelectedColumn(), false, false);
        } else {
            if (nCurRow >= getRowCount() - 1) {
                return;
            }

            tableModel.moveRow(nCurRow, nCurRow, nCurRow + 1);
            changeSelection(nCurRow + 1, getSelectedColumn(), false, false);
        }
    }	// moveSelectedEntry()

    // clear - Clears all entries from the table.

    public void clear() {
        tableModel.setRowCount(0);  // this clears everything in the displayed table
    }

    // Stops any editing operation in progress.

    public void cancelEditing() {
        // finish the editing of the cell, if editing in process
        TableCellEditor editCell = getCellEditor();
        if (editCell != null) {
            editCell.stopCellEditing();
        }
    }

    // Is the user currently editing a row of the table.

    @Override
    public boolean isEditing() {
        return getEditingRow() > -1;
    }

    // Checks whether the selection event came from this table's selection model.

    public boolean isSourceOf(ListSelectionEvent l) {
        return l.getSource() == getSelectionModel();
    }
}	// end of GmsJRtViewStringTable.java
