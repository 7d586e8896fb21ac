package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.FontInformation;

/**
 * This status line label shows information about the font of the currently selected
 * characters.
 */
public abstract class StatusLineFont extends StatusLineLabel {
	// The font style names are localized
	private final String FONT_STYLE_NORMAL;
	private final String FONT_STYLE_BOLD;
	private final String FONT_STYLE_ITALIC;

	// Font data that is interpreted
	protected FontInformation mFontInfo;

	/**
	 * Create a new status line font field.
	 * 
	 * @param parent
	 *            the parent status line
	 * @param localizator
	 *            the Localizator to be used to localize names
	 */
	public StatusLineFont(StatusLine parent, Localizator localizator) {
		super(parent);

		FONT_STYLE_NORMAL = localizator.getString("FONT_STYLE_NORMAL");
		FONT_STYLE_BOLD = localizator.getString("FONT_STYLE_BOLD");
		FONT_STYLE_ITALIC = localizator.getString("FONT_STYLE_ITALIC");

		update();
	}

	/**
	 * Set the font to be displayed.
	 * 
	 * @param font
	 *            the font data to be shown
	 */
	public void setFont(FontInformation font) {
		mFontInfo = font;
		update();
	}

	protected void update() {
		// A null font leaves the previous text unchanged.
		if (mFontInfo != null) {
			String name = mFontInfo.getFontName();
			if (name == null) {
				name = "";
			}
			double size = mFontInfo.getPointSize();
			// Sizes of zero or less show nothing. For example, 12 gives "12.0".
			String sizeText = (size <= 0 ? "" : Double.toString(size));
			String style = "";
			if (mFontInfo.isBold()) {
				style += FONT_STYLE_BOLD;
			}
			if (mFontInfo.isItalic()) {
				if (style.length() > 0) {
					style += " ";
				}
				style += FONT_STYLE_ITALIC;
			}
			// A font that is neither bold nor italic falls back to the normal style name.
			if (style.length() == 0) {
				style = FONT_STYLE_NORMAL;
			}
			// The parts are always joined with single spaces, even when empty. Example: name
			// "Serif", size 10.5, bold and italic gives "Serif 10.5 " followed by the bold and
			// italic names.
			setText(name + " " + sizeText + " " + style);
		}
	}

	public int getType() {
		return 2;
	}
}
