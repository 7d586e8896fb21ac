/*
 * Wraps a java.awt.Font chosen from the stored font information and measures text with it,
 * returning sizes converted through Constants.pointToTwips. Each constructor fills the inherited
 * font information, asks the shared Java2D font manager for a matching font through findFont, and,
 * when only a substitute is found, writes the substitute's names back and recomputes the hash.
 * Vertical metrics and cap height are computed on first request and cached, while single-character
 * widths go into the inherited width cache through updateCharInfo.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.java2d.Java2DFontManager;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.GenericFontDataImpl;

import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * The SwingFontData is a font encapusulation using java.awt.Font.
 *
 */
public class SwingFontData extends GenericFontDataImpl {
	/**
	 * Screen resolution in dots per inch, read once when the class loads.
	 */
	private static final double SCREEN_LOG_PIXELS;
	private static final double INCH = 72.0;
	
	/** Constant that scales the awt font size. The font size is in points (1/72 inch). */
	public static final double SWING_FONT_SIZE_SCALE;
	private final Font mSwingFont;
	/**
	 * Identity transform with anti-aliasing and fractional metrics on, built once per instance;
	 * transient keeps it out of Java serialization.
	 */
	private final transient FontRenderContext mRenderContext;
	
	/**
	 * The value -1 marks the vertical metrics as not yet computed; calcCharHeights fills this
	 * field and the four after it together.
	 */
	private int mCharHeight = -1;
	private int mDescent = -1;
	private int mLeading = -1;
	private int mUnderlineWidth = 0;
	private int mUnderlinePos = 0;
	/**
	 * Stays 0, as does the strikeout position, unless the font is strikeout when the metrics are
	 * first computed.
	 */
	private int mStrikeoutWidth = 0;
	private int mStrikeoutPos = 0;
	/**
	 * One-character scratch buffer shared by the measuring methods, so they must not run
	 * concurrently on one instance.
	 */
	private final char[] mTempCharArray = new char[1];

	/**
	 * The value -1 means not yet computed; calcCapHeight fills it.
	 */
	private int mCapHeight = -1;
	
	private static final AffineTransform IDENTITY;
	private static final TransformAttribute IDENT_TX_ATTRIBUTE;
	static {
		double logPixels;
        try {
        	logPixels = Toolkit.getDefaultToolkit().getScreenResolution();
        } catch (HeadlessException e) {
            // Without a display the resolution falls back to 96, so the scale below becomes 96 /
            // 72, about 1.333.
            logPixels = 96.0;
        }
        SCREEN_LOG_PIXELS = logPixels;
        SWING_FONT_SIZE_SCALE = SCREEN_LOG_PIXELS / INCH;
        IDENTITY = new AffineTransform();
		IDENT_TX_ATTRIBUTE = new TransformAttribute(IDENTITY);
	}
	
	/**
	 * Creates a font encapsulation from the given font information.
	 * 
	 * @param fontManager The font manager.
     * @param font The font information.
	 */
	public SwingFontData(FontManager fontManager, FontInformation font) {
		// Copies every field of the font information into the field-by-field constructor below.
		this(fontManager, font.getFontName(), font.getFontFamily(), 
				font.getMTextName(), font.getPointSize(), font.getColor(), 
				font.getBackgroundColor(), font.getStyle(), font.getLineSpacing(), 
				font.getDensity(), font.getHyperlink(), font.getStyleName());
	}

    /**
     * Creates a new font data instance with the given font information. If the defaults 
     * flag is set then all not set attributes are set to the default font.
     * @param fontManager The font manager.
     * @param font The font information.
     * @param defaults True means that all not set attributes will be set to the default
     * value.
     */
    public SwingFontData(FontManager fontManager, FontInformation font, boolean defaults) {
        // With defaults set, the information is rebuilt from the font's fields through
        // createFontInformation; otherwise the result of font.createCopy() is used.
        super(fontManager, defaults ? createFontInformation(fontManager, font.getFontName(), 
                font.getFontFamily(), font.getMTextName(), font.getPointSize(), font.getColor(), 
                font.getBackgroundColor(), font.getStyle(), font.getLineSpacing(), 
                font.getDensity(), font.getHyperlink(), font.getStyleName()) : font.createCopy());
        Java2DFontManager.FontSearchResult fontFound = findFont();
        mSwingFont = fontFound.getFont();
        // The search returned a substitute, so the stored names are replaced with the substitute's
        // real name and family, keeping the mtext name; the hash is recomputed because the names
        // changed.
        if (!fontFound.isFound()) {
            mFontInformation.setFontNames(mSwingFont.getName(), mSwingFont.getFamily(), 
                    mFontInformation.getMTextName());
            updateHashCode();
        }
        mRenderContext = new FontRenderContext(IDENTITY, true, true);
    }

    public SwingFontData(FontManager fontManager, String fontName, String fontFamily, 
			String mtextName, double pointSize, Color color, 
			Color bgColor, int attributes, int lineSpacing,
			int density, String hyperlink, String styleName) {
		super(fontManager, fontName, fontFamily, mtextName, pointSize, color,
			bgColor, attributes, lineSpacing, density, hyperlink, styleName);
		Java2DFontManager.FontSearchResult font = findFont();
		mSwingFont = font.getFont();
		if (!font.isFound()) {
		    mFontInformation.setFontNames(mSwingFont.getName(), mSwingFont.getFamily(), 
					mFontInformation.getMTextName());
		    updateHashCode();
		}
		mRenderContext = new FontRenderContext(IDENTITY, true, true);
	}

    /**
     * Builds an attribute map from the inherited font information and hands it to the Java2D font
     * manager; the result holds a font and whether it matched.
     */
    private Java2DFontManager.FontSearchResult findFont() {
    	HashMap<TextAttribute, Object> fontAttrs = new HashMap<TextAttribute, Object>(6, 0.9f);
    	fontAttrs.put(TextAttribute.TRANSFORM, IDENT_TX_ATTRIBUTE);
    	String fontName = getFontName();
    	// A missing name falls back to "Arial" and a size of zero or less falls back to 12 points,
    	// so the search always gets a family and a positive size.
    	if (fontName == null) {
    		fontName = "Arial";
    	}
    	fontAttrs.put(TextAttribute.FAMILY, fontName);
    	double pointSize = getPointSize();
    	if (pointSize <= 0.0) {
    		pointSize = 12.0;
    	}
    	fontAttrs.put(TextAttribute.SIZE, (float) pointSize);
        fontAttrs.put(TextAttribute.WEIGHT,
        		isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
        fontAttrs.put(TextAttribute.POSTURE,
        		isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
        // Underline is only added when set; weight and posture are always given, either
        // bold/oblique or regular.
        if (isUnderlined()) {
        	fontAttrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        Java2DFontManager.FontSearchResult font = UI.getInstance().getJava2DFontManager().searchFont(fontAttrs);
        return font;
	}	
	
	@Override
	public int calculateFillDensity() {
		FontRenderContext ctx = new FontRenderContext(null, true, true);
		Font font = mSwingFont;
		// For any non-zero style a second instance is built through newInstance with the constants
		// 120 and 0 passed in place of two of its attributes, and its font is measured instead.
		if (getStyle() != 0) {
			SwingFontData fnt = (SwingFontData) newInstance(getFontName(), 
					getFontFamily(), getMTextName(), 
					getPointSize(), getLineSpacing(), 
					120, getColor(), getBackgroundColor(), 0,
					getHyperlink(), getStyleName());
			font = fnt.getInternalFont();
		}
		Rectangle2D rect = font.getStringBounds(AVE_STRING, 0, AVE_STRING.length(), ctx);
		// Average character width of the sample text, multiplied by 20.
		double ave = 20.0 * rect.getWidth() / AVE_STRING.length();
		// Example: with ave = 100 and a scale of 1.333 the result is 15264 / 133.3 = 114; values
		// are then clamped to the range 40 to 300, so 30 becomes 40 and 350 becomes 300.
		int result = (int) (15264.0 / (ave * SWING_FONT_SIZE_SCALE));
		if (result < 40) {
			return 40;
		} else if (result > 300) {
			return 300;
		} else {
			return result;
		}		
	}	
    private static final String AVE_STRING = 
    	"Vestibulum auctor mi. Nullam a orci eget risus feugiat consequat. " + 
    	"Maecenas vehicula. Cras tempus nulla eget massa varius eleifend. Nam " +
    	"rhoncus blandit diam. Nullam non est. Suspendisse potenti. Nullam urna leo, " +
    	"condimentum pulvinar, varius sed, pharetra quis, leo. Sed cursus lacinia augue. " +
    	"In et enim. Aliquam vitae nulla. 123456789";
	
	
	private void calcCharHeights() {
		// Runs once; later calls return at once because mCharHeight is no longer -1.
		if (mCharHeight == -1) {
			mTempCharArray[0] = 'H';			
			LineMetrics metrics = mSwingFont.getLineMetrics(mTempCharArray, 0, 1, mRenderContext);
			// LineMetrics height is ascent plus descent plus leading, so getAscent, which
			// subtracts only the descent, includes the leading.
			mCharHeight = (int) Constants.pointToTwips(metrics.getHeight());
			mDescent = (int) Constants.pointToTwips(metrics.getDescent());
			mLeading = (int) Constants.pointToTwips(metrics.getLeading());
			mUnderlineWidth = (int) Constants.pointToTwips(metrics.getUnderlineThickness());
			mUnderlinePos = (int) Constants.pointToTwips(metrics.getUnderlineOffset());
			if (isStrikeout()) {
				mStrikeoutWidth = (int) Constants.pointToTwips(metrics.getStrikethroughThickness());
				mStrikeoutPos = (int) Constants.pointToTwips(metrics.getStrikethroughOffset());
				// Java reports the strikethrough offset as negative, above the baseline; the
				// stored position is its absolute value.
				mStrikeoutPos = Math.abs(mStrikeoutPos);
				if (isSuperscript() || isSubscript()) {
					// Example: superscript size 8 over point size 12 scales a position of 60 down
					// to 40.
					double d = getSuperscriptPointSize() / getPointSize();
					mStrikeoutPos = (int) (mStrikeoutPos * d);
				}
			}
		}
	}
	
	@Override
	protected void updateCharInfo(char c) {
		mTempCharArray[0] = c;		
		Rectangle2D bounds = mSwingFont.getStringBounds(mTempCharArray, 0, 1, mRenderContext);
		// Single-character widths are rounded, while getStringWidth rounds up, so summed character
		// widths can differ from a measured string width.
		cacheCharWidth(c, (int) Math.round(Constants.pointToTwips(bounds.getWidth())));
	}
	
	@Override
	public int getCharHeight(char c) {
		// The character is ignored; every character shares the height measured once for 'H'.
		calcCharHeights();
		return mCharHeight;
	}
	
	@Override
	public int getCharDescent(char c) {
		calcCharHeights();
		return mDescent;
	}
	
	@Override
	public int getCharLeading(char c) {
		calcCharHeights();
		return mLeading;
	}
		
	Font getInternalFont() {
		return mSwingFont;
	}
	
	FontRenderContext getFontContext() {
		return mRenderContext;
	}
	
	@Override
	public int getStringWidth(String s) {
		Rectangle2D rect = mSwingFont.getStringBounds(s, mRenderContext);
		// Rounded up, so a measured width of 120.2 yields 121.
		return (int) Math.ceil(Constants.pointToTwips(rect.getWidth()));
	}
	
    @Override
	public boolean canDisplay(char c) {
        // U+2028 through U+202E, the line and paragraph separators and the bidirectional embedding
        // and override controls, are reported as not displayable whatever the font says.
        if (c >= 8232 && c <= 8238) {
            return false;
        }
        return mSwingFont.canDisplay(c);
    }	

	@Override
	public String getResolvedFontName() {
		return mSwingFont.getFamily();
	}
	
	@Override
	public int getAscent() {
		calcCharHeights();
		return mCharHeight - mDescent;
	}
	
	@Override
	public int getUnderlineWidth() {
		calcCharHeights();
		return mUnderlineWidth;
	}

	@Override
	public int getStrikeoutWidth() {
		calcCharHeights();
		return mStrikeoutWidth;
	}
	
	@Override
	public int getStrikeoutPosition() {
		calcCharHeights();
		return mStrikeoutPos;
	}
	
	@Override
	public int getUnderlinePosition() {
		calcCharHeights();
		return mUnderlinePos;
	}

	@Override
	public int getCapHeight() {
		calcCapHeight();
		return mCapHeight;
	}	

	private void calcCapHeight() {
		if (mCapHeight == -1) {
			mTempCharArray[0] = 'H';
			FontRenderContext ctx = new FontRenderContext(null, true, true); 
			// Uses the visual bounds of the glyph 'H', the inked height, rather than line metrics.
			Rectangle2D rect = mSwingFont.createGlyphVector(ctx, mTempCharArray).getVisualBounds();
			mCapHeight = (int) Constants.pointToTwips(rect.getHeight());
		}
	}	
}
