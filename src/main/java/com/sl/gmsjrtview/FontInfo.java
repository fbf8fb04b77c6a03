/*
 * Holds one extended font entry and sorts entries by ascending index, with a null entry sorting
 * first.
 */
package com.sl.gmsjrtview;

import java.io.Serializable;

public class FontInfo implements Serializable, Comparable<FontInfo> {
	
	private static final long serialVersionUID = 1L;
	public int index;
	public String alias;
	public String family;
	public String url;
	public boolean bold;
	public boolean italic;
	/**
	 * Transient, so the local TrueType path is dropped on serialization.
	 */
	public transient String ttfPath;
	
	@Override
	public int compareTo(FontInfo other) {
		if (other != null)
			return index - other.index;
		return 1;
	}
}
