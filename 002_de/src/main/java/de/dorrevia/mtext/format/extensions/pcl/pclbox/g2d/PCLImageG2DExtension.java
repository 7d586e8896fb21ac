/*
 * Extra operations a Graphics2D offers through the PCL image hint: filling glyph vectors and, when
 * supported, embedding PCL fonts.
 */
package de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d;

import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLFontAWT;

import java.awt.font.GlyphVector;

public interface PCLImageG2DExtension {
	void fillGlyphVector(GlyphVector glyphVector);
	boolean supportsEmbeddedPCLFonts();
	void embedPCLFont(PCLFontAWT awtFont);
}
