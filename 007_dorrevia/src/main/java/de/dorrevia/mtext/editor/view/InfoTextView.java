/*
 * Draws a short label as a row of glyphs one point smaller than the given font, inside a light
 * gray box with pointed left and right ends and a gray outline. Width and height come from the
 * summed glyph widths and the font metrics of 'H'.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontData;

public class InfoTextView {

	/**
	 * Glyph views are fetched once here and their widths summed, so rendering and getWidth reuse
	 * them.
	 */
	public InfoTextView(ViewFactory factory, String displayText, FontData font) {
		mFont = font;
		mLetters = new GlyphView[displayText.length()];
		
		// eigene Darstellung mit um einen Punkt kleinerer Schriftart
		int w = 0;
		FontData letterFont = font.getModifiedSize(font.getPointSize() - 1.0);
		for (int i = 0; i < mLetters.length; i++) {
			mLetters[i] = factory.getCharView(displayText.charAt(i), letterFont);
			w += mLetters[i].getWidth();
		}
		mWidth = w;
	}

	public int getHeight() {
		return mFont.getLineSpacing() + getDescent();
	}

	public int getWidth() {
		// Adds one default character width to the summed glyph width to give the size of the
		// surrounding box.
		return mWidth + Constants.DEFAULT_CHAR_WIDTH_TWIPS;
	}

	public int getDescent() {
		return mFont.getCharDescent('H');
	}

	public int getLeading() {
		return mFont.getCharLeading('H');
	}

	public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) {
		// The box spans from h above y to the descent below it, and tt is its vertical middle,
		// where the pointed ends sit. Example: x=0 and width 500 give x points 0, 72, 428, 500,
		// 428, 72, 0.
		int h = (int)(0.8 * getHeight()) - getLeading();
		int top = y - h;
		int bot = y + getDescent();
		int tt = top + h / 2;
		int x1 = x+72, x2 = x+getWidth()-72;
		int[] xpoints = new int[]{x, x1, x2, x+getWidth(), x2, x1, x};
		int[] ypoints = new int[]{tt, top, top, tt, bot, bot, tt};
		device.fillPolygon(Color.LIGHT_GRAY, xpoints, ypoints);
		// Glyphs start 72 units in, on a baseline raised by the descent.
		x += 72;
		y -= getDescent();
		// Buchstaben
		for (int i = 0; i < mLetters.length; i++) {
			mLetters[i].render(device, clipRect, x, y, false);
			x += mLetters[i].getWidth();
		}
		// Rand
		device.drawPolyline(Color.GRAY, xpoints, ypoints);
	}

	final FontData mFont;
	final GlyphView[] mLetters;
	final int mWidth;
}
