/*
 * Tracks the font and color last sent to an IF painter and sends a new font setting only when the
 * font or color differs. setFont looks up metrics for the font. For each of family, style, weight
 * and size, it passes a value only if it differs from the current font, and null otherwise; color
 * is handled the same way. The stored font and metrics feed getBaseline, so setFont must be called
 * before it.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;

import java.awt.Color;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

/**
 * Provides functionality for setting fonts on an IF painter.
 */
public class FontHandler {

	private final IFPainter mPainter;
	private final FontMetricsManager mFontManager;
	private Font mCurrentFont;
	private Color mCurrentColor;
	private FontMetrics mCurrentFontMetrics;

	FontHandler(IFPainter painter, FontMetricsManager fontManager) {
		mPainter = painter;
		mFontManager = fontManager;
	}

	/**
	 * Returns the parameter only when it differs from the current font, and null otherwise; with
	 * no current font every parameter is returned, and a null font gives null.
	 */
	private <T> T getChangedFontParameter(Font font, FontParamGetter<T> getter) {
		if (font == null) {
			return null;
		}

		if (mCurrentFont == null) {
			return getter.getFontParam(font);
		}

		return (getter.equals(mCurrentFont, font)) ? null : getter.getFontParam(font);

	}

	/**
	 * Returns null when the color is unchanged. Otherwise the new color is recorded and returned,
	 * with null sent as black. Two nulls in a row both yield black, because the equality check
	 * runs only when the current color is non-null.
	 */
	private Color getChangedColor(Color color) {
		if (mCurrentColor != null && mCurrentColor.equals(color)) {
			return null;
		}

		mCurrentColor = color;

		return color != null ? color : Color.BLACK;
	}

	public void setFont(Font font, Color color) throws IFException {
		// Metric lookup and the painter call are skipped only when both font and color equal the
		// current ones; mCurrentColor itself is updated inside getChangedColor.
		if (mCurrentFont == null || !mCurrentFont.equals(font) || mCurrentColor == null || !mCurrentColor.equals(color)) {
			try {
				mCurrentFontMetrics = mFontManager.getFontMetrics(font);
			} catch (MissingFontException e) {
				throw new IFException("A font used in the formatted view model could not be found when rendering (" + font + ")", e);
			}

			String family = getChangedFontParameter(font, FAMILY_GETTER);
			String style = getChangedFontParameter(font, STYLE_GETTER);
			Integer weight = getChangedFontParameter(font, WEIGHT_GETTER);
			Integer size = getChangedFontParameter(font, SIZE_GETTER);

			Color awtColor = getChangedColor(color);

			mPainter.setFont(family, style, weight, null, size, awtColor);
		}
		// Set only after the comparisons above, which need the previous font.
		mCurrentFont = font;
	}

	Font getFont() {
		return mCurrentFont;
	}

	FontMetrics getFontMetrics() {
		return mCurrentFontMetrics;
	}

	int getBaseline() {
		// Leading plus ascent at the current font size; setFont must have run, since both the font
		// and the metrics are dereferenced.
		return mCurrentFontMetrics.getLeading(mCurrentFont.getSize()) + mCurrentFontMetrics.getAscent(mCurrentFont.getSize());
	}

	/**
	 * Extracts one font parameter and decides whether two fonts agree on it.
	 */
	public interface FontParamGetter<T> {
		T getFontParam(Font font);

		boolean equals(Font font1, Font font2);
	}

	private final FontParamGetter<String> FAMILY_GETTER = new FontParamGetter<String>() {
		@Override
		public String getFontParam(Font font) {
			return font.getFamily();
		}

		@Override
		public boolean equals(Font font1, Font font2) {
			return font1.getFamily().equals(font2.getFamily());
		}

	};

	private static final FontParamGetter<String> STYLE_GETTER = new FontParamGetter<String>() {
		@Override
		public String getFontParam(Font font) {
			return getFontStyle(font);
		}

		private String getFontStyle(Font font) {
			// Only the italic flag counts: every non-italic font maps to normal.
			return font.isItalic() ? "italic" : "normal";
		}

		@Override
		public boolean equals(Font font1, Font font2) {
			if (font1.getStyle() == font2.getStyle()) {
				return true;
			}

			return getFontStyle(font1).equals(getFontStyle(font2));
		}

	};

	private static final Integer W400 = Integer.valueOf(400);
	private static final Integer W700 = Integer.valueOf(700);

	private static final FontParamGetter<Integer> WEIGHT_GETTER = new FontParamGetter<Integer>() {
		@Override
		public Integer getFontParam(Font font) {
			// Bold maps to 700; every other font maps to 400.
			return font.isBold() ? W700 : W400;
		}

		@Override
		public boolean equals(Font font1, Font font2) {
			if (font1.getStyle() == font2.getStyle()) {
				return true;
			}

			return getFontParam(font1).equals(getFontParam(font2));
		}

	};

	private static final FontParamGetter<Integer> SIZE_GETTER = new FontParamGetter<Integer>() {
		private Integer mCached;

		// Reuses the last Integer created while the size repeats; synchronized because this getter
		// is static and shared by all handlers.
		private synchronized Integer valueOf(int i) {
			if (mCached == null || mCached.intValue() != i) {
				mCached = Integer.valueOf(i);
			}
			return mCached;
		}

		@Override
		public Integer getFontParam(Font font) {
			return valueOf(font.getSize());
		}

		@Override
		public boolean equals(Font font1, Font font2) {
			if (font1.getSize() == font2.getSize()) {
				return true;
			}
			return false;
		}
	};

}
