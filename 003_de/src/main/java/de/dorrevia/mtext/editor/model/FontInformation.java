package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FontStyle;

/**
 * Wrapper for font information. It contains the name, color, style and size of the font.
 */
public class FontInformation {

	/**
	 * These names may be null after clearChangedAttributes marks a differing value; initDefaults
	 * treats null and empty alike and fills in the defaults.
	 */
	private String mFontName, mFontFamily, mMTextName;

	/**
	 * Holds -1 after clearChangedAttributes finds differing sizes; initDefaults replaces any value
	 * of zero or below with 12.
	 */
	private double mPointSize;

	private Color mColor, mBackgroundColor;

	/** The attributes (see {@link FontStyle}). */
	protected int mAttributes;

	/**
	 * In twips. Values of zero or below are recomputed from the point size by initDefaults.
	 */
	private int mLineSpacing;

	private int mDensity;

	private String mHyperlink;

	private String mStyleName;

	private static final String DEFAULT_FONT_NAME = "Arial";

	public static final String DEFAULT_FONT_FAMILY = "Arial";

	private static final String DEFAULT_MTEXT_NAME = "ARIAL";

	private static final double DEFAULT_FONT_SIZE = 12d;

	public static final Color DEFAULT_FONT_COLOR = Color.BLACK, DEFAULT_BACKGROUND_COLOR = Color.NONE;

	/**
	 * Matches the size-derived rule used elsewhere: the default 12pt gives 10 * 12 = 120 before
	 * conversion to twips.
	 */
	private static final int DEFAULT_LINESPACING = Constants.mtextLineSpacingToTwips(120);
	
	/**
	 * Used both as a plain string in encode and as a regular expression in parse. A replacement
	 * must mean the same in both, and must not occur inside a font name.
	 */
	private static final String PROPERTY_SEPARATOR = ";";

	/**
	 * Creates a new instance containing Arial in size 12 without any attributes.
	 */
	public FontInformation() {
		this(DEFAULT_FONT_NAME, DEFAULT_FONT_FAMILY, DEFAULT_MTEXT_NAME, DEFAULT_FONT_SIZE, DEFAULT_FONT_COLOR,
				DEFAULT_BACKGROUND_COLOR, 0, DEFAULT_LINESPACING, 0, null, null, false);
	}

	/**
	 * Creates a new instance with the given font details.
	 * 
	 * @param font The font.
	 */
	public FontInformation(FontInformation font) {

		// Copies values as they are, including null names or a -1 size, because initDefaults is
		// not run.
		this(font.getFontName(), font.getFontFamily(), font.getMTextName(), font.getPointSize(), font.getColor(),
				font.getBackgroundColor(), font.getStyle(), font.getLineSpacing(), font.getDensity(),
				font.getHyperlink(), font.getStyleName(), false);
	}

	/**
	 * Creates a new instance with the given font details. No default values are applied.
	 * 
	 * @param font The font.
	 */
	public FontInformation(FontData font) {

		this(font.getFontName(), font.getFontFamily(), font.getMTextName(), font.getPointSize(), font.getColor(),
				font.getBackgroundColor(), font.getStyle(), font.getLineSpacing(), font.getFillDensity(),
				font.getHyperlink(), font.getStyleName(), false);
	}

	/**
	 * Creates a new instance with the given details. The line spacing is calculated automatically based on the given
	 * point size.
	 * 
	 * @param fontName
	 *            The name of the font.
	 * @param color
	 *            The color of the font.
	 * @param attributes
	 *            The attributes (see {@link FontStyle}).
	 */
	public FontInformation(String fontName, String fontFamily, String mtextName, double pointSize, Color color, Color bgColor,
			int attributes) {
		// Line spacing is derived as 10 * pointSize, truncated to int. For example, 10.5pt gives
		// 105 and 12pt gives 120, before conversion to twips. Density is 0; hyperlink and style
		// name are null.
		this(fontName, fontFamily, mtextName, pointSize, color, bgColor, attributes, Constants
				.mtextLineSpacingToTwips((int) (10 * pointSize)), 0, null, null, false);
	}

	/**
	 * Creates a new instance with the given details.
	 * 
	 * @param fontName
	 *            The name of the font.
	 * @param color
	 *            The color of the font.
	 * @param attributes
	 *            The attributes (see {@link FontStyle}).
	 * @param lineSpacing
	 *            The line spacing in twips.
	 */
	public FontInformation(String fontName, String fontFamily, String mtextName, double pointSize, Color color, Color bgColor,
			int attributes, int lineSpacing, int density, String hyperlink, String styleName,
			boolean initDefaults) {
		super();
		mFontName = fontName;
		mFontFamily = fontFamily;
		mMTextName = mtextName;
		mPointSize = pointSize;
		mColor = color;
		mBackgroundColor = bgColor;
		mAttributes = attributes;
		mLineSpacing = lineSpacing;
		mDensity = density;
		mHyperlink = hyperlink;
		mStyleName = styleName;
		// Runs only after every field is assigned, because initDefaults reads the fields it may
		// replace.
		if (initDefaults) {
			initDefaults();
		}
	}

	
	/**
	 * Initializes default values
	 */
	public void initDefaults() {
		if (mFontName == null || mFontName.length() == 0) {
			mFontName = DEFAULT_FONT_NAME;
		}
		if (mFontFamily == null|| mFontFamily.length() == 0) {
			mFontFamily = DEFAULT_FONT_FAMILY;
		}
		if (mMTextName == null|| mMTextName.length() == 0) {
			mMTextName = DEFAULT_MTEXT_NAME;
		}
		if (mPointSize <= 0) {
			mPointSize = DEFAULT_FONT_SIZE;
		}
		if (mColor == null) {
			mColor = DEFAULT_FONT_COLOR;
		}
		if (mBackgroundColor == null) {
			mBackgroundColor = DEFAULT_BACKGROUND_COLOR;
		}
		// Must stay after the point size default, so an unset size and unset spacing give 12pt and
		// then 120.
		if (mLineSpacing <= 0) {
			mLineSpacing = Constants.mtextLineSpacingToTwips((int) (10 * mPointSize));
		}
		
	}
	
	/**
	 * Returns the name of the font.
	 * 
	 * @return The name of the font.
	 */
	public String getFontName() {
		return mFontName;
	}

	/**
	 * Sets the font names
	 * 
	 * @param fontName FontName in the default format
	 * @param fontFamily Lookup name of the font e.g. Arial
	 * @param mtextName The name used by mtext to save the font, e.g. HelveticaBlack
	 */
	public void setFontNames(String fontName, String fontFamily, String mtextName) {
		mFontName = fontName;
		mFontFamily = fontFamily;
		mMTextName = mtextName;
	}
	
	/**
	 * Returns the font familiy
	 */
	public String getFontFamily() {
		return mFontFamily;
	}
	
	
	/**
	 * Returns the name of the font as used by MText.
	 */
	public String getMTextName() {
		return mMTextName;
	}
	
	
	/**
	 * Returns the size of the font.
	 * 
	 * @return The size of the font.
	 */
	public double getPointSize() {
		return mPointSize;
	}

	/**
	 * Sets the size of the font
	 */
	public void setPointSize(double pointSize) {
		mPointSize = pointSize;
	}
	
	/**
	 * Returns <code>true</code> if the bold style is set, otherwise <code>false</code>.
	 * 
	 * @return <code>true</code> if the bold style is set, otherwise <code>false</code>.
	 */
	public boolean isBold() {
		// Style bits used by this class: bold 1, italic 2, underlined 4, reversed 8, protected 16,
		// subscript 32, superscript 64, bookmark 128, strikeout 256, fixed pitch 512, hidden 1024,
		// disable linebreaks 2048. Protected has no setter here and can only be changed through
		// setStyles, clearStyles or setStyle.
		return hasStyle(1);
	}

	/**
	 * Sets the bold style if necessary.
	 * 
	 * @param value If <code>true</code> the bold style is set, otherwise it is cleared.
	 */
	public void setBold(boolean value) {
		if (value) {
			setStyles(1);
		} else {
			clearStyles(1);
		}
	}

	/**
	 * Returns <code>true</code> if the italic style is set, otherwise <code>false</code>.
	 * 
	 * @return <code>true</code> if the italic style is set, otherwise <code>false</code>.
	 */
	public boolean isItalic() {
		return hasStyle(2);
	}

	/**
	 * Sets the italic style if necessary.
	 * 
	 * @param value If <code>true</code> the italic style is set, otherwise it is cleared.
	 */
	public void setItalic(boolean value) {
		if (value) {
			setStyles(2);
		} else {
			clearStyles(2);
		}
	}

	/**
	 * Returns <code>true</code> if the underlined style is set, otherwise<code>false</code>.
	 * 
	 * @return <code>true</code> if the underlined style is set, otherwise<code>false</code>.
	 */
	public boolean isUnderlined() {
		return hasStyle(4);
	}

	/**
	 * Sets the underlined style if necessary.
	 * 
	 * @param value If <code>true</code> the underlined style is set, otherwise it is cleared.
	 */
	public void setUnderlined(boolean value) {
		if (value) {
			setStyles(4);
		} else {
			clearStyles(4);
		}
	}

	/**
	 * Returns <code>true</code> if the reversed style is set, otherwise<code>false</code>.
	 * 
	 * @return <code>true</code> if the reversed style is set, otherwise<code>false</code>.
	 */
	public boolean isReversed() {
		return hasStyle(8);
	}

	/**
	 * Sets the reversed style if necessary.
	 * 
	 * @param value If <code>true</code> the reversed style is set, otherwise it is cleared.
	 */
	public void setReversed(boolean value) {
		if (value) {
			setStyles(8);
		} else {
			clearStyles(8);
		}
	}

	/**
	 * Returns <code>true</code> if the protected style is set, otherwise<code>false</code>.
	 * 
	 * @return <code>true</code> if the protected style is set, otherwise<code>false</code>.
	 */
	public boolean isProtected() {
		return hasStyle(16);
	}

	/**
	 * Returns <code>true</code> if the subscript style is set, otherwise<code>false</code>.
	 * 
	 * @return <code>true</code> if the subscript style is set, otherwise<code>false</code>.
	 */
	public boolean isSubscript() {
		return hasStyle(32);
	}

	/**
	 * Sets the subscript style if necessary.
	 * 
	 * @param value If <code>true</code> the subscript style is set, otherwise it is cleared.
	 */
	public void setSubscript(boolean value) {
		if (value) {
			// Subscript and superscript exclude each other, so setting one clears the other.
			// Clearing one leaves the other untouched.
			setStyles(32);
			clearStyles(64);
		} else {
			clearStyles(32);
		}
	}

	/**
	 * Returns <code>true</code> if the superscript style is set, otherwise<code>false</code>.
	 * 
	 * @return <code>true</code> if the superscript style is set, otherwise<code>false</code>.
	 */
	public boolean isSuperscript() {
		return hasStyle(64);
	}

	/**
	 * Sets the superscript style if necessary.
	 * 
	 * @param value If <code>true</code> the superscript style is set, otherwise it is cleared.
	 */
	public void setSuperscript(boolean value) {
		if (value) {
			setStyles(64);
			clearStyles(32);
		} else {
			clearStyles(64);
		}
	}
	
	/**
	 * Returns <code>true</code> if the bookmark style is set, otherwise<code>false</code>.
	 * 
	 * @return <code>true</code> if the bookmark style is set, otherwise<code>false</code>.
	 */
	public boolean isBookmark() {
		return hasStyle(128);
	}

	/**
	 * Sets the bookmark style if necessary.
	 * 
	 * @param value If <code>true</code> the bookmark style is set, otherwise it is cleared.
	 */
	public void setBookmark(boolean value) {
		if (value) {
			setStyles(128);
		} else {
			clearStyles(128);
		}
	}
	
	/**
	 * Returns <code>true</code> if the disable-linebreaks style is set, otherwise <code>false</code>.
	 * 
	 * @return <code>true</code> if the disable-linebreaks style is set, otherwise
	 * <code>false</code>.
	 */
	public boolean isDisableLinebreaks() {
		return hasStyle(2048);
	}

	/**
	 * Sets the disable-linebreaks style if necessary.
	 * 
	 * @param value If <code>true</code> the disable-linebreaks style is set, otherwise it is
	 * cleared.
	 */
	public void setDisableLinebreaks(boolean value) {
		if (value) {
			setStyles(2048);
		} else {
			clearStyles(2048);
		}
	}
	
	/**
	 * Returns <code>true</code> if the strikeout style is set, otherwise<code>false</code>.
	 * 
	 * @return <code>true</code> if the strikeout style is set, otherwise<code>false</code>.
	 */
	public boolean isStrikeout() {
		return hasStyle(256);
	}

	/**
	 * Sets the strikeout style if necessary.
	 * 
	 * @param value If <code>true</code> the strikeout style is set, otherwise it is cleared.
	 */
	public void setStrikeout(boolean value) {
		if (value) {
			setStyles(256);
		} else {
			clearStyles(256);
		}
	}

	/**
	 * Returns <code>true</code> if the fixed pitch style is set, otherwise<code>false</code>.
	 * 
	 * @return <code>true</code> if the fixed pitch style is set, otherwise<code>false</code>.
	 */
	public boolean isFixedPitch() {
		return hasStyle(512);
	}

	/**
	 * Sets the fixed pitch style if necessary.
	 * 
	 * @param value If <code>true</code> the fixed pitch style is set, otherwise it is cleared.
	 */
	public void setFixedPitch(boolean value) {
		if (value) {
			setStyles(512);
		} else {
			clearStyles(512);
		}
	}

	/**
	 * Returns <code>true</code> if the hidden style is set, otherwise<code>false</code>.
	 * 
	 * @return <code>true</code> if the hidden style is set, otherwise<code>false</code>.
	 */
	public boolean isHidden() {
		return hasStyle(1024);
	}

	/**
	 * Sets the hidden style if necessary.
	 * 
	 * @param value If <code>true</code> the hidden style is set, otherwise it is cleared.
	 */
	public void setHidden(boolean value) {
		if (value) {
			setStyles(1024);
		} else {
			clearStyles(1024);
		}
	}

	/**
	 * Returns the attributes (see {@link FontStyle}).
	 * 
	 * @return The attributes (see {@link FontStyle}).
	 */
	public int getStyle() {
		return mAttributes;
	}

	/**
	 * Returns the color of the font.
	 * 
	 * @return The color of the font.
	 */
	public Color getColor() {
		return mColor;
	}

	/**
	 * Returns the background color of the font.
	 * 
	 * @return The background color of the font.
	 */
	public Color getBackgroundColor() {
		return mBackgroundColor;
	}

	/**
	 * Sets the background color of the font.
	 * 
	 * @param backgroundColor The background color of the font.
	 */
	public void setBackgroundColor(Color backgroundColor) {
		mBackgroundColor = backgroundColor;
	}
	
	/**
	 * Equal objects must hash alike. Every field used here is also compared by equals(info, true),
	 * and equals requires an exact point size, so truncating the size keeps the hash consistent.
	 */
	@Override
	public int hashCode () {
		final int prime = 31;
        int result = 1;
        result = prime * result + mAttributes;
        result = prime * result + ((mColor == null) ? 0 : mColor.hashCode());
        result = prime * result + ((mBackgroundColor == null) ? 0 : mBackgroundColor.hashCode());
        result = prime * result + ((mFontName == null) ? 0 : mFontName.hashCode());
        result = prime * result + ((mHyperlink == null) ? 0 : mHyperlink.hashCode());
        result = prime * result + ((mStyleName == null) ? 0 : mStyleName.hashCode());
        // Truncates, so 10.2 and 10.8 both contribute 10.
        result = prime * result + (int)mPointSize;
        return result;
	}
	
	/**
	 * Returns <code>true</code> if the style is set, otherwise <code>false</code>.
	 * 
	 * @param attribute The style to check.
	 * @return <code>true</code> if the style is set, otherwise <code>false</code>.
	 */
	private boolean hasStyle(int attribute) {
		return FontStyle.hasStyle(mAttributes, attribute);
	}

	/**
	 * Sets the given styles.
	 * 
	 * @param styles The styles to set (see {@link FontStyle}).
	 */
	public void setStyles(int styles) {
		mAttributes = FontStyle.setStyles(mAttributes, styles);
	}

	/**
	 * Clears the given styles.
	 * 
	 * @param styles The styles to clear (see {@link FontStyle}).
	 */
	public void clearStyles(int styles) {
		mAttributes = FontStyle.clearStyles(mAttributes, styles);
	}

	/**
	 * Sets the given attribute, keeping only the lower 12 style bits.
	 */
	public void setStyle(int attribute) {
		// Unlike setStyles, this replaces all bits and drops any bit above 2048. For example,
		// 0x1001 becomes 1.
		mAttributes = attribute & 0xfff;
	}
	
	/**
	 * Sets the given color.
	 * 
	 * @param color The color to set.
	 */
	public void setColor(Color color) {
		mColor = color;
	}

	/**
	 * Clears the attributes depending on the given {@link FontInformation}.
	 * 
	 * @param info The reference {@link FontInformation}.
	 */
	public void clearChangedAttributes(FontInformation info) {
		// Fields that match info are kept. Each differing field is set to null, or to -1 for the
		// size. Styles keep only the bits set in both, for example 3 and 1 give 1. A field that is
		// already null stays null. Line spacing, density, hyperlink and style name are not
		// compared. info must not be null.
		if (mFontName != null && !mFontName.equals(info.getFontName()))
			mFontName = null;
		if (mFontFamily != null&& !mFontFamily.equals(info.getFontFamily()))
			mFontFamily = null;
		if (mMTextName != null && !mMTextName.equals(info.getMTextName()))
			mMTextName = null;
		if (mColor != null && !mColor.equals(info.getColor()))
			mColor = null;
		if (mBackgroundColor != null && !mBackgroundColor.equals(info.getBackgroundColor()))
			mBackgroundColor = null;
		// Exact double comparison. The -1 marker is the value that initDefaults later replaces.
		if (mPointSize != info.getPointSize())
			mPointSize = -1;
		if (mAttributes != info.getStyle())
			mAttributes &= info.getStyle();
	}

	/**
	 * Clears the attributes depending on the given {@link FontData}.
	 * 
	 * @param info The reference {@link FontData}.
	 */
	public void clearChangedAttributes(FontData info) {
		if (mFontName != null && !mFontName.equals(info.getFontName()))
			mFontName = null;
		if (mFontFamily != null&& !mFontFamily.equals(info.getFontFamily()))
			mFontFamily = null;
		if (mMTextName != null && !mMTextName.equals(info.getMTextName()))
			mMTextName = null;
		if (mColor != null && !mColor.equals(info.getColor()))
			mColor = null;
		if (mBackgroundColor != null && !mBackgroundColor.equals(info.getBackgroundColor()))
			mBackgroundColor = null;
		if (mPointSize != info.getPointSize())
			mPointSize = -1;
		if (mAttributes != info.getStyle())
			mAttributes &= info.getStyle();
	}

	/**
	 * Returns the line spacing in twips.
	 * 
	 * @return The line spacing in twips.
	 */
	public int getLineSpacing() {
		return mLineSpacing;
	}

	/**
	 * Returns this {@link FontInformation} as text. Used for debugging.
	 * @return this {@link FontInformation} as text. Used for debugging.
	 */
	public String toString(boolean includeFontSize) {

		// Subscript and superscript bits are not listed. FontWarningHandler calls this with
		// includeFontSize false.
		StringBuffer result = new StringBuffer();
		result.append(getFontName());
		if (includeFontSize) {
			result.append(' ');
			result.append(getPointSize());
		}
		if (isBold())
			result.append(" bold");
		if (isItalic())
			result.append(" italic");
		if (isUnderlined())
			result.append(" underlined");
		if (isStrikeout())
			result.append(" strikedout");
		if (isReversed())
			result.append(" reversed");
		if (isProtected())
			result.append(" protected");
		if (isFixedPitch())
			result.append(" fixed");
		if (isBookmark())
			result.append(" bookmark");
		if (isHidden())
			result.append(" hidden");
		if (isDisableLinebreaks())
			result.append(" disabled linebreaks");
		return result.toString();

	}

	/**
	 * Returns this {@link FontInformation} as text. Used for debugging.
	 * @return this {@link FontInformation} as text. Used for debugging.
	 */
	@Override
	public String toString() {
		return toString(true);
	}

	/**
	 * Returns the fill density in percent.
	 * 
	 * @return The density in percent.
	 */
	public int getDensity() {
		return mDensity;
	}

	/**
	 * Sets the fill density in percent.
	 * 
	 * @param value The fill density in percent.
	 */
	public void setDensity(int value) {
		mDensity = value;
	}

	/**
	 * Returns a modified copy of this font.
	 */
	public FontInformation getModified(String fontName, String fontFamily, String mtextName, Double pointSize, Color color, Color bgColor,
			Integer fontAttributes, Integer lineSpacing, Integer density, String hyperlink, String languageStyle) {

		// A null argument keeps the current value, with two exceptions. A null lineSpacing is
		// recomputed from the new point size, so 14pt gives 140, instead of keeping the current
		// spacing. hyperlink and languageStyle are used as given, so null clears them.
		String newFontName = fontName == null ? getFontName() : fontName;
		String newFontFamily = fontFamily == null ? getFontFamily() : fontFamily;
		String newMTextName = mtextName == null ? getMTextName() : mtextName;
		double newPointSize = pointSize == null ? getPointSize() : pointSize;
		Color newColor = color == null ? getColor() : color;
		Color newBgColor = bgColor == null ? getBackgroundColor() : bgColor;
		int newFontAttributes = fontAttributes == null ? getStyle() : fontAttributes.intValue();
		int newLineSpacing = lineSpacing == null ? Constants.mtextLineSpacingToTwips((int) (10 * newPointSize))
				: lineSpacing.intValue();
		int newDensity = density == null ? getDensity() : density.intValue();
		
		return newInstance(newFontName, newFontFamily, newMTextName, newPointSize, newColor, newBgColor, newFontAttributes, newLineSpacing,
				newDensity, hyperlink, languageStyle);
	}

	/**
	 * Goes through newInstance so a subclass that overrides it gets copies of its own type.
	 */
	public FontInformation createCopy() {
		return newInstance(getFontName(), getFontFamily(), getMTextName(), getPointSize(), getColor(), getBackgroundColor(), getStyle(),
				getLineSpacing(), getDensity(), getHyperlink(), getStyleName());
	}

	/**
	 * Override point for subclasses. Defaults are not applied, so null or -1 values pass through.
	 */
	protected FontInformation newInstance(String fontName, String fontFamily, String fontMTextnName, double pointSize, Color color, Color bgColor,
			int attributes, int lineSpacing, int density, String hyperlink, String languageStyle) {

		return new FontInformation(fontName, fontFamily, fontMTextnName, pointSize, color, bgColor, attributes, lineSpacing, density, hyperlink,
				languageStyle, false);
	}

	/**
	 * Sets the line spacing in twips.
	 * 
	 * @param lineSpacing The line spacing in twips.
	 */
	public void setLineSpacing(int lineSpacing) {
		mLineSpacing = lineSpacing;
	}

	/**
	 * Two nulls count as equal; null and non-null do not.
	 */
	boolean compareString(String s1, String s2) {

		if (s1 == null)
			return s2 == null;
		return s1.equals(s2);
	}

	/**
	 * Returns if this {@link FontInformation} and the given one are equal. If the parameter <code>compareAttributes</code>
	 * is set to <code>false</code> then only the name, family, MText name, size and line spacing is compared, otherwise also the attributes,
	 * colors and additional information.
	 * 
	 * @param info The other {@link FontInformation} to compare.
	 * @param compareAttributes If <code>true</code> then the attributes, color and additional information are included.
	 */
	public boolean equals(FontInformation info, boolean compareAttributes) {

		if (!compareString(mFontName, info.mFontName))
			return false;
		if (!compareString(mFontFamily, info.mFontFamily))
			return false;
		if (!compareString(mMTextName, info.mMTextName))
			return false;
		// Exact double comparison, so 12.0 and 12.000001 differ.
		if (mPointSize != info.mPointSize)
			return false;
		if (mLineSpacing != info.mLineSpacing)
			return false;
		// Density is never compared. With compareAttributes false, styles, colors, hyperlink and
		// style name are also skipped.
		if (!compareAttributes)
			return true;
		if (mAttributes != info.mAttributes)
			return false;
		if (mBackgroundColor != null ? !mBackgroundColor.equals(info.mBackgroundColor) : info.mBackgroundColor != null)
			return false;
		// Two null colors count as equal; null and non-null do not.
		if (mColor == null ? info.mColor != null : !mColor.equals(info.mColor))
			return false;
		// With compareAttributes true, hyperlinks and style names must also match, with two nulls
		// counting as equal.
		if (compareString(mHyperlink, info.mHyperlink)) {
			if (!compareString(mStyleName, info.mStyleName))
				return false;
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {

		if (this == other)
			return true;
		if (other instanceof FontInformation)
			return equals((FontInformation) other, true);
		return false;
	}

	/**
	 * Encodes this {@link FontInformation} into a text line.
	 * 
	 * @return This {@link FontInformation} encoded as text line.
	 */
	public String encode() {
		// Writes seven fields in the order that parse reads them. Line spacing, density, hyperlink
		// and style name are not written. Both colors must be non-null.
		StringBuffer result = new StringBuffer();
		result.append(getFontName());
		result.append(PROPERTY_SEPARATOR);
		result.append(getFontFamily());
		result.append(PROPERTY_SEPARATOR);
		result.append(getMTextName());
		result.append(PROPERTY_SEPARATOR);
		result.append(getPointSize());
		result.append(PROPERTY_SEPARATOR);
		result.append(getColor().toString());
		result.append(PROPERTY_SEPARATOR);
		result.append(getBackgroundColor().toString());
		result.append(PROPERTY_SEPARATOR);
		result.append(getStyle());
		return result.toString();
	}

	/**
	 * Parses a {@link FontInformation} from the given value.
	 * 
	 * @param value A {@link FontInformation} encoded as text line.
	 * @return The parsed {@link FontInformation}.
	 * @throws IllegalArgumentException Given value contains incorrect content.
	 */
	public static FontInformation parse(String value) throws IllegalArgumentException {
		
		// split drops trailing empty strings, so an empty last field yields fewer than seven parts
		// and is rejected. A name containing the separator also changes the count. value must not
		// be null.
		String [] properties = value.split(PROPERTY_SEPARATOR);
		if (properties.length != 7)
			throw new IllegalArgumentException("Unable to parse given value. Incorrect encoded font information: " + value);
		try {
			int index = 0;
			String fontNameProperty = properties[index++];
			String fontFamilyProperty = properties[index++];
			String fontMTextNameProperty = properties[index++];
			String fontPointSizeProperty = properties[index++];
			// A malformed size or style number raises NumberFormatException, which is rethrown
			// below as IllegalArgumentException with the original as cause.
			double fontPointSize = Double.parseDouble(fontPointSizeProperty);
			String fontColorProperty = properties[index++];
			Color fontColor = Color.parse(fontColorProperty);
			String fontBgColorProperty = properties[index++]; 
			Color fontBgColor = Color.parse(fontBgColorProperty);
			String fontAttributesProperty = properties[index];
			int fontAttributes = Integer.parseInt(fontAttributesProperty);
			// Uses the constructor that derives line spacing from the size. For example, a size of
			// 12.0 gives 120 before conversion to twips, so spacing is not restored from the text.
			return new FontInformation(fontNameProperty, fontFamilyProperty, fontMTextNameProperty, fontPointSize, fontColor, fontBgColor, fontAttributes);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Unable to parse given value. Incorrect encoded font information: " + value, e);
		}
	}

	/**
	 * Returns the attributes.
	 * 
	 * @return The attributes.
	 */
	public int getAttributes() {
		return mAttributes;
	}
	
	
	public boolean isHyperlink() {
		// Any non-null value counts, including an empty string.
		if (mHyperlink != null)
			return true;
		return false;
	}
	
	
	public String getHyperlink() {
		return mHyperlink;
	}
	
	
	public void setHyperlink(String hyperlink) {
		mHyperlink = hyperlink;
	}
	
	
	public void setStyleName(String styleName) {
		mStyleName = styleName;
	}
	
	
	/**
	 * Returns the style name.
	 */
	public String getStyleName() {
		return mStyleName;
	}
	
	
}
