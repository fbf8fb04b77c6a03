/*
 * Loads extra fonts from a table that arrives as the result of the RtvExtFontTable function and
 * keeps a map from font index to FontInfo. The inner FontFuncListener receives each result. A new,
 * valid table goes to processFontTbl, which builds the map, registers each TrueType file with the
 * local graphics environment and binds its index in GmsModel. Every registered FontChangeListener
 * is then told through fontsChanged. getExtFonts returns the same entries as a list sorted by
 * index.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsModel;
import com.sl.gmsjrt.GmsTabularData;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class FontExtender {
	
	public static final String EXT_FONT_TABLE_FUNCTION_NAME = "RtvExtFontTable";
	private GmsTabularData fontTable;
	private FontFuncListener funcListener;
	
	private HashMap<Integer, FontInfo> extFontMap;
	
	/**
	 * Vector synchronizes each add, remove and iteration, and addChangeListener refuses duplicate
	 * listeners.
	 */
	private Vector<FontChangeListener> changeListeners =
			new Vector<FontChangeListener>();
	
	public HashMap<Integer, FontInfo> getExtFontMap() {
		return extFontMap;
	}
	
	public List<FontInfo> getExtFonts() {
		// Returns null rather than an empty list when no table has been applied or the applied
		// table had no rows.
		if (extFontMap == null || extFontMap.isEmpty())
			return null;
		ArrayList<FontInfo> list = new ArrayList<FontInfo>();
		for (FontInfo info : extFontMap.values())
			list.add(info);
		Collections.sort(list);
		return list;
	}
	
	FontExtender() {
		this.funcListener = new FontFuncListener();
	}
	
	public void addChangeListener(FontChangeListener listener) {
		if (!changeListeners.contains(listener))
			changeListeners.add(listener);
	}
	
	public void removeChangeListener(FontChangeListener listener) {
		changeListeners.remove(listener);
	}
	
	private class FontFuncListener extends FuncListenerNode {
		
		final FontExtender extender;
		
		private FontFuncListener() {
			super(EXT_FONT_TABLE_FUNCTION_NAME);
			extender = FontExtender.this;
		}
		
		@Override
		public void applyResult(Object resultObj) {
			if (!(resultObj instanceof GmsTabularData))
				return;
			GmsTabularData fontTab = (GmsTabularData) resultObj;
			// A table equal to the current one is ignored, so a repeated result neither reloads
			// fonts nor notifies listeners. An invalid table leaves the previous fonts in place.
			if (!fontTab.equals(extender.fontTable) && extender.validateExtFontTable(fontTab)) {
				extender.fontTable = fontTab;
				extender.extFontMap = extender.processFontTbl(extender.fontTable);
				extender.callChangeListeners();
			}
				
		}
	}
	
	private boolean validateExtFontTable(GmsTabularData table) {
		if (table == null)
			return true;
		// An empty table counts as valid and gives an empty map, which getExtFonts then reports as
		// null.
		if (table.getNumRows() == 0)
			return true;
		// TTF Path and URL are optional: they are not checked here, and getStrCol returns null
		// when their columns are absent.
		final String[] reqCols = {"Index", "Name", "Bold", "Italic", "CSS Font Family"};
		for (String colName : reqCols) {
			if (table.getColumnIndex(colName) < 0) {
				System.out.println("Extended font table missing column: " + colName);
				return false;
			}
		}
		return true;
	}
	
	private HashMap<Integer, FontInfo> processFontTbl(GmsTabularData fontTable2) {
		if (fontTable2 == null)
			return null;
		HashMap<Integer, FontInfo> fontMap = new HashMap<Integer, FontInfo>();
		int nameIx = fontTable2.getColumnIndex("Name");
		int indexIx = fontTable2.getColumnIndex("Index");
		int boldIx = fontTable2.getColumnIndex("Bold");
		int italicIx = fontTable2.getColumnIndex("Italic");
		int familyIx = fontTable2.getColumnIndex("CSS Font Family");
		int pathIx = fontTable2.getColumnIndex("TTF Path");
		int urlIx = fontTable2.getColumnIndex("URL");

		
		for (int i=0; i<fontTable2.getNumRows(); i++) {
			FontInfo info = new FontInfo();
			int fontIndex = fontTable2.getIntCellValue(i, indexIx);
			info.index = fontIndex;
			info.alias = getStrCol(fontTable2, i, nameIx);
			info.bold =  fontTable2.getBooleanCellValue(i, boldIx);
			info.italic = fontTable2.getBooleanCellValue(i, italicIx);
			info.ttfPath = getStrCol(fontTable2, i, pathIx);
			info.family = getStrCol(fontTable2, i, familyIx);
			info.url = getStrCol(fontTable2, i, urlIx);
			// When two rows share an index, the later row replaces the earlier one in the map, but
			// the font of each row is still registered.
			fontMap.put(fontIndex, info);
			addFont(fontIndex, info);
		}
		return fontMap;
	}
	
	private String getStrCol(GmsTabularData table, int row, int keyIx) {
		// Returns null for an absent column, a null cell, or a cell that is blank after trimming.
		if (keyIx < 0)
			return null;
		String str = table.getCellValue(row, keyIx);
		if (str == null)
			return null;
		str = str.trim();
		if (str.length() > 0)
			return str;
		return null;
	}
	
	private void addFont(int fontDefIndex, FontInfo fontInfo) {
		if (fontInfo == null || fontInfo.ttfPath == null || fontInfo.ttfPath.length() == 0)
			return;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Font font;
		try {
			File file = new File(fontInfo.ttfPath);
			// A readable file path is used directly; otherwise the path is looked up as a
			// classpath resource through the system class loader.
			if (file.canRead())
				font = Font.createFont(Font.TRUETYPE_FONT, file);
			else {
				InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(fontInfo.ttfPath);
				font = Font.createFont(Font.TRUETYPE_FONT, is);
				is.close();
			}
			ge.registerFont(font);
		} catch (Exception e) {
			System.out.println("can't load font " + fontInfo.ttfPath);
			return;
		}

		// Bold and italic combine as bit flags, so a bold italic row gives ITALIC | BOLD, which is
		// 2 | 1 = 3.
		int fontStyle = fontInfo.italic ? Font.ITALIC : Font.PLAIN;
		if (fontInfo.bold)
			fontStyle = fontStyle | Font.BOLD;
		// Binds the loaded font's name and style to the table's index in GmsModel.
		GmsModel.setFontIndex(fontDefIndex, font.getFontName(), fontStyle);
		
	}
	
	public interface FontChangeListener {
		void fontsChanged();
	}
	
	private void callChangeListeners() {
		for (FontChangeListener listener : changeListeners)
			listener.fontsChanged();
	}
}
