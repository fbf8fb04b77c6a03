package com.sl.gmsjrun;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

import com.sl.gmsjrt.GmsModelState;

public class GmsModelPaintTest {

	/** The model paints into the panel buffer the colour of its bgColor variable, set by name. */
	@Test
	public void bufferShowsBgColorSetByName() {
		m_basemodel model = new m_basemodel();
		BufferedImage buffer = new BufferedImage(576, 432, BufferedImage.TYPE_INT_RGB);
		GmsModelState state = new GmsModelState(model);	// as a panel drives its model

		state.gmsUpdate(buffer);
		state.gmsPaint(null, null, null);
		assertEquals(Color.white.getRGB(), buffer.getRGB(288, 216));	// bgColor 0

		model.setGmsVarFromString("bgColor", "4");
		state.redrawGms();
		state.gmsPaint(null, null, null);
		assertEquals(new Color(73, 126, 231).getRGB(), buffer.getRGB(288, 216));	// colour index 4
		assertEquals(new Color(73, 126, 231).getRGB(), buffer.getRGB(575, 431));
	}
}
