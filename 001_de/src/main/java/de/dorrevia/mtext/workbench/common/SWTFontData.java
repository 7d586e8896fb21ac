package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FontStyle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.GenericFontDataImpl;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.widgets.Display;

/**
 * FontData implementierung mit SWT
 */
public class SWTFontData extends GenericFontDataImpl {
	/**
	 * Display DPI is read on the UI thread through syncExec.
	 */
	private static class GetDisplayDpi implements Runnable {
		private double mValue;

		@Override
		public void run() {
			mValue = Display.getDefault().getDPI().y;
		}

		public double getValue() {
			return mValue;
		}
	}

	private final FontMetrics mFontMetrics;
	private final Font mSwtFont;
	/**
	 * Reusable one-character buffer for single-letter measurements. updateCharInfo and
	 * calcCapHeight both overwrite it.
	 */
	private final char[] mTempCharArray = new char[1];

	private static final double SCREEN_LOG_PIXELS;
	private static final double INCH = 72;

	/**
	 * Aktueller Skalierungsfaktor von SWT im Verhaeltnis zum Zeichenkoordinatensystem
	 * (Bildschirm-DPI / 72).
	 */
	public static final double SWT_FONT_SIZE_SCALE;

	private final int mCapHeight;

	static {
		// Class initialisation blocks until the UI thread has answered. Only the vertical DPI is
		// used.
		GetDisplayDpi r = new GetDisplayDpi();
		CommonPlugin.syncExec(r);
		SCREEN_LOG_PIXELS = r.getValue();
		// For example, 96 DPI gives 96 / 72 ≈ 1.333.
		SWT_FONT_SIZE_SCALE = SCREEN_LOG_PIXELS / INCH;
	}

	/**
	 * Constructs font data from a font information
	 * 
	 * @param font
	 *            The font information
	 */
	public SWTFontData(FontManager fontManager, FontInformation font) {
		this(fontManager, font.getFontName(), font.getFontFamily(), font.getMTextName(),
				font.getPointSize(), font.getColor(), font.getBackgroundColor(), font.getStyle(),
				font.getLineSpacing(), font.getDensity());
	}

	/**
	 * Constructs a font data object
	 * 
	 * @param fontManager
	 *            The font manager
	 * @param fontName
	 *            The font name
	 * @param fontFamily
	 *            The font family
	 * @param mtextName
	 *            The font's mtext name
	 * @param pointSize
	 *            The font size in points
	 * @param color
	 *            The text color
	 * @param bgColor
	 *            The background color
	 * @param attributes
	 *            The font attributes
	 */
	public SWTFontData(FontManager fontManager, String fontName, String fontFamily,
			String mtextName, double pointSize, Color color, Color bgColor, int attributes,
			int lineSpacing, int density) {
		super(fontManager, fontName, fontFamily, mtextName, pointSize, color, bgColor, attributes,
				lineSpacing, density, null, null);
		int style = 0;
		// Other style bits do not affect the SWT font.
		if (FontStyle.hasStyle(attributes, FontStyle.FONT_STYLE_BOLD))
			style |= SWT.BOLD;
		if (FontStyle.hasStyle(attributes, FontStyle.FONT_STYLE_ITALIC))
			style |= SWT.ITALIC;

		FontData fontData = new FontData(fontName, (int) pointSize, style);
		// keep the fractional point size
		fontData.height = (float) pointSize;
		mSwtFont = ResourceHelper.getFont(fontData); // dispose implicit in finalize

		// Metrics are read on the UI thread, and the constructor waits for them.
		FontMetricsReader fmr = new FontMetricsReader();
		CommonPlugin.syncExec(fmr);
		mFontMetrics = fmr.mFontMetrics;

		// Computed once, after the font and metrics exist.
		mCapHeight = calcCapHeight();
	}

	private class FontMetricsReader implements Runnable {
		FontMetrics mFontMetrics;

		@Override
		public void run() {
			mFontMetrics = FigureUtilities.getFontMetrics(mSwtFont);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		ResourceHelper.destroyFont(mSwtFont);
	}

	private static final String AVE_STRING = "Vestibulum auctor mi. Nullam a orci eget risus feugiat consequat. Maecenas vehicula. Cras tempus nulla eget massa varius eleifend. Nam rhoncus blandit diam. Nullam non est. Suspendisse potenti. Nullam urna leo, condimentum pulvinar, varius sed, pharetra quis, leo. Sed cursus lacinia augue. In et enim. Aliquam vitae nulla. 123456789"; //$NON-NLS-1$

	/**
	 * Density berechnen. Aus der durchschnittlichen Zeichenbreite eines Mustertextes wird die
	 * Density abgeschaetzt und auf den Bereich 40 bis 300 begrenzt.
	 */
	public int calculateFillDensity() {
		Dimension rect = FigureUtilities.getStringExtents(AVE_STRING, mSwtFont);
		// Durchschnittliche breite eines Zeichens (Pixel * 20)
		double ave = 20.0 * rect.width / AVE_STRING.length();

		// For example, at 96 DPI with 7 px per character: ave = 140, 140 × 1.333 ≈ 186.7, and
		// 15264 / 186.7 gives 81. Results are clamped to 40..300.
		int result = (int) (15264.0 / (ave * SWT_FONT_SIZE_SCALE));
		if (result < 40) {
			result = 40;
		}
		else if (result > 300) {
			result = 300;
		}
		return result;
	}

	/**
	 * Caches the character attributes
	 * 
	 * @param c
	 *            The character to cache info for
	 */
	protected void updateCharInfo(char c) {
		mTempCharArray[0] = c;
		Dimension bounds = FigureUtilities.getStringExtents(new String(mTempCharArray), mSwtFont);
		// Widths are rounded to the nearest twip here, while the other getters truncate.
		cacheCharWidth(c, (int) Math.round(pixelsToTwips(bounds.width)));
	}

	/**
	 * Wandelt px einer bildausgabe (SCREEN_LOG_PIXELS) in eine Laenge um
	 * 
	 * @param value
	 *            The length in pixels
	 * @return The length in twips
	 */
	public static double pixelsToTwips(double value) {
		// Pixels become points via 72 / DPI before the twip conversion. For example, 12 px at 96
		// DPI are 9 points.
		return Constants.pointToTwips(value * INCH / SCREEN_LOG_PIXELS);
	}

	/**
	 * Determines if the platform is able to display a character represented by a font data
	 * implementation
	 * 
	 * @param c
	 *            The character to test
	 * @return Always true
	 */
	public boolean canDisplay(char c) {
		return true;
	}

	/**
	 * Returns the descent of a character
	 * 
	 * @param c
	 *            The character to get attribute for
	 * @return The character's descent
	 */
	@Override
	public int getCharDescent(char c) {
		// The value is the same for every character, because c is not used.
		return (int) pixelsToTwips(mFontMetrics.getDescent());
	}

	/**
	 * Returns the height of a character
	 * 
	 * @param c
	 *            The character to get attribute for
	 * @return The character's height
	 */
	public int getCharHeight(char c) {
		return (int) pixelsToTwips(mFontMetrics.getHeight());
	}

	/**
	 * Returns the leading attribute of a character
	 * 
	 * @param c
	 *            The character to get attribute for
	 * @return The character's leading
	 */
	@Override
	public int getCharLeading(char c) {
		return (int) pixelsToTwips(mFontMetrics.getLeading());
	}

	/**
	 * Returns the width of a string in twips rendered with the font
	 */
	@Override
	public int getStringWidth(String s) {
		Dimension bounds = FigureUtilities.getStringExtents(s, mSwtFont);
		// The pixel width is converted before the final truncation to whole twips.
		double pixels = bounds.width;
		return (int) pixelsToTwips(pixels);
	}

	/**
	 * Returns the resolved name of the font.
	 * 
	 * @return The resolved font name
	 */
	public String getResolvedFontName() {
		return getFontName();
	}

	@Override
	public int getAscent() {
		return (int) pixelsToTwips(mFontMetrics.getAscent());
	}

	public int getCapHeight() {
		return mCapHeight;
	}

	private int calcCapHeight() {
		// height of the capital letter H
		mTempCharArray[0] = 'H';
		// Cap height is the extent height of a single "H".
		Dimension bounds = FigureUtilities.getStringExtents(new String(mTempCharArray), mSwtFont);
		return (int) pixelsToTwips(bounds.height);
	}

};
