/*
 * Looks up font data by a family, style and weight triplet, and lists font names.
 */
package de.dorrevia.mtext.editor.device.java2d;

import org.apache.fop.fonts.FontTriplet;

public interface IFontResourceResolver
{
	FontResource findFont(FontTriplet key);

	String[] getFontNames();
}
