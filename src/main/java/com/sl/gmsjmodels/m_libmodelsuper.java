package com.sl.gmsjmodels;

import com.sl.gmsjrt.GmsAppObject;

import java.util.ArrayList;

/**
 * Base of the objects of the object library, with what the display server reads
 * when it converts an object for a thin client.
 */
public abstract class m_libmodelsuper extends GmsAppObject
{
	/** Factor from text height to font size. */
	public static double G_THEIGHT_FACTOR = 1.0;

	/** If true, the object is drawn in the image and never as HTML (set when other objects overlap it). */
	public boolean noHtmlFlagPerm = false;

	/** The text strings drawn by the last paint, in drawing order. */
	protected ArrayList<TextInfo> lastTextInfo = new ArrayList<TextInfo>();

	/** @return true if a thin client draws the object itself. */
	public boolean willRenderInThinClient()
	{
		return !noHtmlFlagPerm;
	}

	/** @return the n-th text drawn by the last paint, or null. */
	public TextInfo getLastTextInfo(int n)
	{
		return (n >= 0 && n < lastTextInfo.size()) ? lastTextInfo.get(n) : null;
	}

	/** Called when the conversion for a thin client is done; the recorded texts are dropped. */
	public void conversionCompleted()
	{
		lastTextInfo.clear();
	}

	/** @return the color index of a dynamic fill, or -1 if the fill color is not dynamic. */
	public int getDynFillColor()
	{
		return -1;
	}

	/** @return the image drawn by the object, or null. */
	public String getImageName()
	{
		int ix = getVarIndex("imageName");
		return ix >= 0 ? getGmsStringVar(ix) : null;
	}

	/** @return the command of the threshold the value is in, or null. */
	public String getThreshCommand()
	{
		return null;
	}

	/** @return true if the text position codes (1 to 3 on each axis) put the text inside the background. */
	public static boolean textPosIsInsideBg(int alignX, int alignY)
	{
		return alignX >= 1 && alignX <= 3 && alignY >= 1 && alignY <= 3;
	}

	/**
	 * A text string as drawn: hDC is its height (the font size), xDC and yDC its position, in device coordinates.
	 */
	public static class TextInfo
	{
		public String str;
		public int hDC;
		public int xDC;
		public int yDC;
	}
}
