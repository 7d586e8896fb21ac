package de.dorrevia.mtext.format.extensions.util;

import de.dorrevia.mtext.unpaintable.UnpaintableProcessorHints;

import java.awt.Graphics2D;

import org.apache.xmlgraphics.java2d.AbstractGraphics2D;

/**
 * Decides whether painting text as AWT glyph vectors is useful for a given {@link Graphics2D}: it is for vector
 * output ({@link AbstractGraphics2D} or an active unpaintable state), but not while the unpaintable state is
 * evaluating.
 */
public class MTextG2DOptimizationDecisions {

	private MTextG2DOptimizationDecisions() {
	}

	public static boolean isUsingGlyphVectorsUseful(Graphics2D g2d) {
		Object unpaintableState = g2d.getRenderingHint(UnpaintableProcessorHints.KEY_STATE);
		boolean isEvaluate = unpaintableState == UnpaintableProcessorHints.VALUE_STATE_EVALUATE;

		// Any unpaintable state other than OFF counts as vector output. EVALUATE is still excluded
		// by the return condition.
		boolean isVectorG2D = g2d instanceof AbstractGraphics2D || (unpaintableState != null && unpaintableState != UnpaintableProcessorHints.VALUE_STATE_OFF);

		return isVectorG2D && !isEvaluate;
	}
}
