package com.sl.gmsjmodels;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtViewPanel;

import java.util.Vector;

/**
 * Base of the tree objects of the object library.
 */
public class obj_c1treesuper
{
	/**
	 * Finds the row of a tree's table that leads to the display shown in a panel: the row whose
	 * valCol names the panel's display and whose drill down columns hold the most of the panel's
	 * substitution values.
	 * @param panel			the panel the drill down opened
	 * @param table			the tree's value table
	 * @param valCol		name of the column holding the display names
	 * @param ddSpec		drill down column substitutions, "$sub:column $sub:column ..."
	 * @return the row, or -1 if no row names the panel's display
	 */
	public static int findBestMatchingDrilldownRow(GmsRtViewPanel panel, GmsTabularData table, String valCol, String ddSpec)
	{
		int valIndex = table.getColumnIndex(valCol);
		if (valIndex < 0 || panel.rtvFileName == null)
			return -1;
		String displayName = stripRtv(panel.rtvFileName);

		Vector subs = new Vector();
		Vector cols = new Vector();
		GmsRtViewPanel.parseSubStrings(ddSpec, subs, cols);

		int bestRow = -1;
		int bestCount = -1;
		for (int row = 0; row < table.getNumRows(); row++) {
			String cell = table.getCellValue(row, valIndex);
			if (cell == null || !stripRtv(cell).equals(displayName))
				continue;
			int count = 0;
			for (int i = 0; i < subs.size(); i++) {
				int colIndex = table.getColumnIndex((String)cols.elementAt(i));
				String subValue = panel.getSubValue((String)subs.elementAt(i));
				if (colIndex >= 0 && subValue != null && subValue.equals(table.getCellValue(row, colIndex)))
					count++;
			}
			if (count > bestCount) {
				bestCount = count;
				bestRow = row;
			}
		}
		return bestRow;
	}

	private static String stripRtv(String name)
	{
		return name.endsWith(".rtv") ? name.substring(0, name.length() - 4) : name;
	}

	/**
	 * One node of a tree, as sent to thin clients.
	 */
	public static class RtvTreeNodeData
	{
		public String label;
		public String selValue;
		public String treeImgName;
		public String stsImgName;
		public String stsValue;
		public boolean leaf;
		public boolean newFlag;
		public int row;
		public int col;
		public int parentPreorderNum;
		protected String value;

		public String getValue()
		{
			return value;
		}
	}
}
