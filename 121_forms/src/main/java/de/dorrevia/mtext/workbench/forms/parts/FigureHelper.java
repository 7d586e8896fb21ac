/*
 * Builds SWT FontData from MText font information. The point size is taken through model and
 * screen units and then back to a point height for the current display resolution. Bold and italic
 * become SWT style bits, and strikeout and underline are added by the inherited extended-style
 * helper.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;

import org.eclipse.swt.graphics.FontData;

/**
 * Utility methods for figures.
 */
public class FigureHelper extends CommonFigureHelper {
	/**
	 * Converts MText font information into a SWT font data object to be used for creating a SWT
	 * font.
	 */
	public static FontData fontInformationToSwtFontData(FontInformation fontInfo) {
		return fontInformationToSwtFontData(fontInfo, false);
	}

	public static FontData fontInformationToSwtFontData(FontInformation fontInfo, boolean adjustToPrecision) {
		if (fontInfo == null) {
			return null;
		}
		// Bold adds 1 and italic adds 2, matching SWT's BOLD and ITALIC bits, so a bold italic
		// font gives 3.
		int style = 0;
		if (fontInfo.isBold()) {
			style++;
		}
		if (fontInfo.isItalic()) {
			style += 2;
		}
		int dpi = DISPLAY.getDPI().y;
		double fontHeight = Constants.pointToTwips(fontInfo.getPointSize());
		fontHeight = DesignerXYLayoutPolicy.modelToScreen(fontHeight);
		if (adjustToPrecision) {
			fontHeight /= 1000.0;
		}

		// Converts pixels to points: at 96 dpi a height of 16 comes out as 16 * 72 / 96 = 12.
		fontHeight = fontHeight * 72 / dpi; // == Font point height

		FontData fontData = new FontData(fontInfo.getFontName(), (int) Math.round(fontHeight),
				style);
		boolean strikeout = fontInfo.isStrikeout();
		boolean underlined = fontInfo.isUnderlined();
		applyExtendedFontStyle(fontData, strikeout, underlined);
		return fontData;
	}
}
