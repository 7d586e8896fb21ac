package de.dorrevia.mtext.format.font;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.GenericFontDataImpl;
import de.dorrevia.mtext.format.util.UnitConvert;

import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;

/**
 * Font data using the FOP implementation of {@link org.apache.fop.fonts.Font}.<br>
 * This implementation is capable of retrieving the real font used by calling {@link #getResolvedFontName()}.
 */
public class FOPFontData extends GenericFontDataImpl
{
    /**
     * Never null after construction, because the constructor throws instead of keeping a missing
     * font.
     */
    private final org.apache.fop.fonts.Font mFont;
    /**
     * Lazily filled caches in view units; once set, they are never recomputed.
     */
    private Integer mMaxAscender = null;
    private Integer mAscender = null;
    private Integer mDescender = null;
    private Integer mCapHeight = null;

	/**
	 * Create a new implementation instance.
	 * @param fontManager The font manager to be used.
	 * @param font The font information to use.
	 */
	public FOPFontData(FontManager fontManager, FontInformation font)
	{
		this(fontManager, font.getFontName(), font.getFontFamily(), font.getMTextName(),
	            font.getPointSize(), font.getColor(), font.getBackgroundColor(),
	            font.getStyle(), font.getLineSpacing(), font.getDensity(), font.getHyperlink(), font.getStyleName());
	}	
	
	/**
	 * Create a new implementation instance.
	 * @param fontManager The font manager to be used.
	 * @param fontName The font name.
	 * @param fontFamily The font's family.
	 * @param mtextName The internal MText font name.
	 * @param pointSize The point size in 1/72 inch; values not above 0 fall back on 12.
	 * @param color The font's color.
	 * @param bgColor The font's background color.
	 * @param attributes The font's attributes.
	 * @param lineSpacing The spacing between two lines.
	 * @param density The font's density.
	 * @param hyperlink The font's hyperlink.
	 * @param styleName The name of the specific font style.
	 */
	public FOPFontData(FontManager fontManager, String fontName, String fontFamily, String mtextName,
			double pointSize, Color color, Color bgColor,
			int attributes, int lineSpacing, int density, String hyperlink, String styleName)
	{
		super(fontManager, fontName, fontFamily, mtextName, pointSize, 
	            color, bgColor, attributes, lineSpacing, density, hyperlink, styleName);
		
		// The manager must be a FOPFontManager; any other type throws ClassCastException.
		FOPFontManager fopFontManager = (FOPFontManager)fontManager;
		FontInfo fontInfo = fopFontManager.getFontInfo();
		if(fontInfo != null)
		{
			// The fallback to 12 points applies only to the lookup here; the superclass has
			// already received the original size.
			if(pointSize <= 0.0) pointSize = 12.0;
			
			FontTriplet triplet = fontInfo.fontLookup(fontFamily, getFontStyle(this), getFontWeight(this));
			if(triplet != null)
			{
				// FOP expects the size in 1/1000 points, e.g. 10.5 points become 10500.
				mFont = fontInfo.getFontInstance(triplet, (int)Math.round(pointSize * 1000), false); 
			}
			else
			{
				mFont = null;
			}
		}
		else
		{
			mFont = null;
		}
		
		if(mFont == null)
		{
			// The message shows the size after any 12-point fallback.
			throw new IllegalArgumentException("No font configured and no replacement found for " + fontName + "," + pointSize);
		}

        // The stored font information follows the font actually resolved, whose name may differ
        // from the requested one.
        FontTriplet fontTriplet = mFont.getFontTriplet();
        mFontInformation.setFontNames(fontTriplet.getName(), getFontFamily(), getMTextName());
        // Weights of 700 and above count as bold. Only the exact style "italic" counts as italic,
        // so "oblique" does not.
        mFontInformation.setBold(fontTriplet.getWeight() >= 700);
        mFontInformation.setItalic("italic".equals(fontTriplet.getStyle()));
	}
    
    /**
     * Retrieve a FOP font's style.
     * @param font The original font as retrieved from the layout model.
     * @return The font's style regarding FOP font definitions.
     */
    public static String getFontStyle(FontData font)
    {
        // Only "normal" and "italic" are produced for the lookup.
        String result = "normal";
        if(font.isItalic()) result = "italic";
        return result;
    }

    /**
     * Retrieve a FOP font's hidden state regarding type conversion.
     * @param font The original font as retrieved from the layout model.
     * @return The font's hidden state in required type.
     */
    public static Boolean getHidden(FontData font)
    {
        Boolean hidden = Boolean.FALSE;
        if(font.isHidden()) hidden = Boolean.TRUE;
        return hidden;
    }

    /**
     * Retrieve a FOP font's weight.
     * @param font The original font as retrieved from the layout model.
     * @return The font's weight.
     */
    public static int getFontWeight(FontData font)
    {
        // Only normal or bold; intermediate weights cannot be requested.
        int result = Font.WEIGHT_NORMAL;
        if(font.isBold())
        {
            result = Font.WEIGHT_BOLD;
        }
        return result;
    }
    
    /**
     * {@inheritDoc}<br>
     * Not supported by this implementation so far.
     */
	@Override
    public int calculateFillDensity()
    {
        return 0;
    }
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    public boolean canDisplay(char c)
    {
    	return mFont.hasChar(c);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCharHeight(char c)
    {
        if(mAscender == null) mAscender = UnitConvert.areaLengthToView(mFont.getAscender());
        // Height is the ascender plus the positive descent, so it is the same for every char.
        return mAscender + getCharDescent(c);
    }

    /**
     * {@inheritDoc}<br>
     * Sums up the widths of the single characters.
     */
    @Override
    public int getStringWidth(String s)
    {
        // Plain sum of single char widths without kerning; an empty string gives 0.
        int result = 0;
        for(int i = 0; i < s.length(); i++)
        {
            result += getCharWidth(s.charAt(i));
        }
        
        return result;
    }
    
    @Override
	protected void updateCharInfo(char c)
	{
    	if(mFont != null)
    	{
    		cacheCharWidth(c, UnitConvert.areaLengthToView(mFont.getCharWidth(c)));
    	}
    	else
    	{
    		cacheCharWidth(c, 0);
    	}
	}

    /**
     * {@inheritDoc}<br>
     * Positive number/offset.
     */
    @Override
    public int getCharDescent(char c)
    {
        // Negated so that the usually negative descender becomes a positive offset.
        if(mDescender == null) mDescender = -UnitConvert.areaLengthToView(mFont.getDescender());
        return mDescender;
    }

    /**
     * {@inheritDoc}<br>
     * This implementation provides a fixed relative character leading of 10%.
     */
    @Override
    public int getCharLeading(char c)
    {
        // Truncated towards zero, e.g. a char height of 15 gives a leading of 1.
        return (int)(0.1 * getCharHeight(c));
    }
    
    @Override
	public String getResolvedFontName()
	{
		String result = mFont != null ? mFont.getFontTriplet().getName() : getFontName();
		return result; 
	}

	/**
	 * {@inheritDoc}<br>
	 * Positive number/offset.
	 */
    @Override
	public int getAscent()
	{
		if(mMaxAscender == null) mMaxAscender = UnitConvert.areaLengthToView(mFont.getMaxAscent());
		return mMaxAscender;
	}

	@Override
	public int getUnderlinePosition()
	{
		// A value of 0 is taken as missing font data and falls back on the superclass default.
		// Nonzero values are converted to view units.
		int position = mFont.getUnderlinePosition();
		if(position != 0)
		{
			position = UnitConvert.areaLengthToView(position);
		}
		else
		{
			position = super.getUnderlinePosition();
		}
		return position;
	}

	@Override
	public int getUnderlineWidth()
	{
		// Same rule as for the underline position: 0 means no data.
		int width = mFont.getUnderlineThickness();
		if(width != 0)
		{
			width = UnitConvert.areaLengthToView(width);
		}
		else
		{
			width = super.getUnderlineWidth();
		}
		return width;
	}
	
	@Override
	public int getCapHeight()
	{
		if(mCapHeight == null) mCapHeight = UnitConvert.areaLengthToView(mFont.getCapHeight());
		return mCapHeight;
	}
}
