package com.sl.gmsjmodels;

import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsModelCode;
import com.sl.gmsjrt.GmsTableVariables;
import com.sl.gmsjrt.GmsTabularData;

import java.awt.Rectangle;
import java.awt.Graphics;
import java.util.Objects;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Table object of the object library: draws the rows of its table variable valueTable under a
 * heading of column names, and gives them as an HTML table (__html) for the display server's table
 * export; the display server sets its page size for web grids. As a TableModel it gives the display
 * server's converter the cells of valueTable, with the row names in column 0 while rowLabelMode is set.
 */
public class obj_table02 extends m_libmodelsuper implements GmsTableVariables, TableModel
{
	/** Rows per page of a table shown as a web grid, -webGridRowsPerPage:N; 0 for no paging. */
	public static int webGridRowsPerPageDefault = 0;

	private String[] gmsVarNames = { "objWidth", "objHeight", "__cellsPerExport", "valueTable", "rowLabelMode",
		"__clientNumRows", "__clientRowOffset", "__getFmtVal" };
	// type codes of the variables above: 8 double, 2 int, 32768 table
	private int[] gmsVarTypes = { 8, 8, 2, 32768, 2, 2, 2, 2 };

	// size, in the units of the object's position
	private double objWidth = 40.0;
	private double objHeight = 20.0;
	// most cells of a table export, below 1 for all
	private int cellsPerExport = -1;
	private GmsTabularData valueTable;
	// 1 for a column of row names ahead of the table's columns
	private int rowLabelMode = 0;
	// the rows drawn last, from the first
	private int drawnRows = 0;
	// 1 while the cells are read as formatted strings
	private int getFmtVal = 0;
	// where the table was drawn last, in pixels
	private Rectangle tableExtent;

	public String getModelName() { return "obj_table02"; }

	public String[] getGmsVarNames() { return gmsVarNames; }

	public int[] getGmsVarTypes() { return gmsVarTypes; }

	public void setGmsVar(int varCode, int x) { setGmsVar(varCode, (double) x); }

	public void setGmsVar(int varCode, double x) {
		switch (varCode) {
		case 0: objWidth = x; break;
		case 1: objHeight = x; break;
		case 2: cellsPerExport = (int) x; break;
		case 4: rowLabelMode = (int) x; break;
		case 7: getFmtVal = (int) x; break;
		}
	}

	public int getGmsIntVar(int varCode) { return (int) getGmsDoubleVar(varCode); }

	public double getGmsDoubleVar(int varCode) {
		switch (varCode) {
		case 0: return objWidth;
		case 1: return objHeight;
		case 2: return cellsPerExport;
		case 4: return rowLabelMode;
		case 5: return drawnRows;
		case 7: return getFmtVal;
		}
		return 0.0;
	}

	public Object getGmsArrayVar(String name) {
		if (name.equals("valueTable")) return valueTable;
		if (name.equals("__tableExtent")) return tableExtent;
		if (name.equals("__html")) return getHtml();
		return null;
	}

	public void setGmsArrayVar(String name, Object value) {
		if (name.equals("valueTable")) valueTable = (GmsTabularData) value;
	}

	/** The column names and the rows of the table as an HTML table, up to __cellsPerExport cells. */
	private String getHtml() {
		StringBuilder sb = new StringBuilder("<table>\n<tr>");
		GmsTabularData data = valueTable;
		int ncols = data == null ? 0 : data.getNumColumns();
		for (int col = 0; col < ncols; col++)
			sb.append("<th>").append(escape(data.getColumnName(col))).append("</th>");
		sb.append("</tr>\n");
		int nrows = data == null ? 0 : data.getNumRows();
		if (cellsPerExport > 0 && ncols > 0)
			nrows = Math.min(nrows, cellsPerExport / ncols);
		for (int row = 0; row < nrows; row++) {
			sb.append("<tr>");
			for (int col = 0; col < ncols; col++)
				sb.append("<td>").append(escape(data.getCellValue(row, col))).append("</td>");
			sb.append("</tr>\n");
		}
		return sb.append("</table>\n").toString();
	}

	private static String escape(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A thin client gets the table as a table control (a TableModel), not as an HTML control. */
	public boolean willRenderInThinClient() { return false; }

	// TableModel over valueTable; column 0 is the row names while rowLabelMode is set

	public int getRowCount() { return valueTable == null ? 0 : valueTable.getNumRows(); }

	public int getColumnCount() { return (valueTable == null ? 0 : valueTable.getNumColumns()) + (rowLabelMode > 0 ? 1 : 0); }

	public String getColumnName(int col) {
		if (rowLabelMode > 0 && col-- == 0) return "";
		return valueTable.getColumnName(col);
	}

	public Class<?> getColumnClass(int col) { return Object.class; }

	public boolean isCellEditable(int row, int col) { return false; }

	/** The cell as its column holds it (Integer, Double, String ...), as a formatted string while __getFmtVal is set; a row without a name has "". */
	public Object getValueAt(int row, int col) {
		if (rowLabelMode > 0 && col-- == 0) return Objects.toString(valueTable.getRowName(row), "");
		return getFmtVal != 0 ? valueTable.getCellValue(row, col) : valueTable.getCellValueObject(row, col);
	}

	public void setValueAt(Object value, int row, int col) { }

	public void addTableModelListener(TableModelListener l) { }

	public void removeTableModelListener(TableModelListener l) { }

	/** Draws a box from (x, y) right and down, a heading row and as many rows as fit; the box is the object's extent. */
	public void paintObject(GmsModelCode sm, GmsModel cont, Graphics g, GmsMatrix old) {
		GmsMatrix m = new GmsMatrix(x, y).combine(old);
		double psf = gpanel.getPsf();
		int w = (int) Math.round(objWidth * psf);
		int h = (int) Math.round(objHeight * psf);
		int rowh = (int) Math.round(2 * psf);
		cont.do_rect(g, m, 0, -h, w, h, 7, 1, 0, true);
		GmsTabularData data = valueTable;
		int ncols = data == null ? 0 : data.getNumColumns();
		drawnRows = 0;
		for (int col = 0; col < ncols; col++) {
			int cx = col * w / ncols;
			cont.do_rect(g, m, cx, -rowh, w / ncols, rowh, 7, 1, 12, true);
			cont.do_text_just(g, m, data.getColumnName(col), cx + rowh / 4, -rowh / 2, rowh * 2 / 3, 7, 1, 2, 1);
			for (int row = 0; (row + 2) * rowh <= h && row < data.getNumRows(); row++) {
				cont.do_text_just(g, m, data.getCellValue(row, col), cx + rowh / 4, -(row + 1) * rowh - rowh / 2,
					rowh * 2 / 3, 7, 1, 2, 1);
				drawnRows = row + 1;
			}
		}
		g$wcextent.setBounds(0, -h, w, h);
		Rectangle r = new Rectangle(g$wcextent);
		cont.convertRect(m, r);
		tableExtent = r;
	}
}
