/*
 * Exposes an AWT font as a bitmapped PCL soft font whose layout metrics come from a separate, more
 * exact metrics source. Rasterized soft-font collections are created on demand for each size in
 * millipoints and cached in this object's own map, so the parent's size lookup, substitution and
 * addSoftFont path are not used here. Every metric getter has a realMetrics variant: true takes
 * the parent's soft-font values, false (the default for the plain getters) takes the precise
 * metrics. The precise metrics are either the supplied TrueType metrics or metrics read from the
 * AWT font itself. cleanup releases each cached collection.
 */
package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.mtext.format.FOPFactoryHolder;

import java.awt.Font;
import java.util.HashMap;

import org.apache.fop.afp.fonts.tools.AWTFontMetrics;
import org.apache.fop.fonts.AccurateCharacterMetrics;
import org.apache.fop.fonts.DynamicFontMetrics;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontMetricsLeading;
import org.apache.fop.fonts.VariantMetrics;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.render.java2d.FontMetricsMapper;

public class PCLSoftFontAwtRaster extends PCLSoftFontRaster
				    implements FontMetricsMapper, VariantMetrics, 
				               FontMetricsLeading, AccurateCharacterMetrics
{
    /**
     * Cache of generated collections keyed by exact size in millipoints, e.g. 12000 for 12pt; it
     * is separate from the parent's private map of the same name.
     */
    private final HashMap<Integer, SoftFontCollectionAwtRaster> mSoftFonts 
		= new HashMap<Integer, SoftFontCollectionAwtRaster>();
    private final Font mAwtFont;
    private final boolean mCompressed;
    private FontMetrics mPreciseMetrics = null;
    private FontMetrics mNativeMetrics = null;
    private FOPFactoryHolder mFopFactoryHolder;
    private int mResolution;
    
    public PCLSoftFontAwtRaster(Font awtFont, boolean compressed, FOPFactoryHolder fopFactoryHolder, int resolution)
    {
	this(awtFont, compressed, fopFactoryHolder, null, resolution);
    }
    
    public PCLSoftFontAwtRaster(Font awtFont, boolean compressed, FOPFactoryHolder fopFactoryHolder, FontMetrics ttfFontMetrics
                                , int resolution)
    {
        mAwtFont = awtFont;
        mCompressed = compressed;
        // After construction the precise metrics are never null, because without TrueType metrics
        // they are measured from the AWT font; the non-real branches below therefore always reach
        // mPreciseMetrics.
        this.mPreciseMetrics = (ttfFontMetrics == null 
                                   ? (FontMetrics) new AWTFontMetrics(awtFont) 
                                   : ttfFontMetrics
                               );
        // Built around this object and handed out by getTargetSpecificMetrics.
        mNativeMetrics = new DynamicFontMetrics(this);
        mFopFactoryHolder = fopFactoryHolder;
        mResolution = resolution;
    }
    
    /* (non-Javadoc)
     * @see de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontRaster#createSoftFontCollection()
     */
    protected SoftFontCollectionAwtRaster createSoftFontCollection()
    {
	// The parent's addSoftFont calls this factory, so adding prebuilt soft fonts to this class
	// ends in FontRuntimeException; collections come only from getSoftFont.
	throw new FontRuntimeException("Internal error - should not be called");
    }
    
    /**
     * Overrides the parent's lookup, so parent methods such as getCapHeight or embed reach this
     * cache; a size never seen before gets a fresh collection rendered from the AWT font, with no
     * approximation to a nearby size.
     */
    public SoftFontCollectionAwtRaster getSoftFont(int size)
    {
        SoftFontCollectionAwtRaster collection = mSoftFonts.get(size);
	
	if (collection == null)
	{
	    collection = new SoftFontCollectionAwtRaster(mAwtFont, size, mCompressed, mFopFactoryHolder, mResolution);
	    mSoftFonts.put(size, collection);
	}

	return collection;
    }
    
    /*--------------------- FontMetricsMapper --------------------------------*/
    public char mapChar(char c, int size)
    {
	// Characters the AWT font cannot draw are replaced by '#' rather than passed through.
	if (!mAwtFont.canDisplay(c))
	{
	    return '#';
	}
	
	return c;
    }
    /*--------------------- end of FontMetricsMapper-------------------------*/
 
    public void addChar(int charNum, int size)
    {
	getSoftFont(size).addChar(charNum);
    }
    
    public Font getFont(int size)
    {
	// Sizes arrive in millipoints: 10500 becomes a 10.5pt derived font.
	return mAwtFont.deriveFont(size / 1000.F);
    }
    
    @Override
    public String getFontName()
    {
	return mAwtFont.getFontName();
    }
    
    /*------------------------------- CharacterSet ---------------------------*/
    public boolean hasChar(char c, int size)
    {
	return mAwtFont.canDisplay(c);
    }
    /*------------------------------ end of CharacterSet --------------------*/
    
    public int getAscender(int size, boolean realMetrics)
    {
        // realMetrics true uses the parent's value (size shifted left by 9); false uses the
        // precise maximum ascent.
        return (this.mPreciseMetrics == null || realMetrics
                ? super.getAscender(size)
                : this.mPreciseMetrics.getMaxAscent(size)
               );
    }

    public int getCapHeight(int size, boolean realMetrics)
    {
        return (this.mPreciseMetrics == null || realMetrics 
                ? super.getCapHeight(size) 
                : this.mPreciseMetrics.getCapHeight(size)
               );
    }

    public int getDescender(int size, boolean realMetrics)
    {
        return (this.mPreciseMetrics == null || realMetrics
                ? super.getDescender(size)
                : this.mPreciseMetrics.getDescender(size)
               );
    }

    public int getXHeight(int size, boolean realMetrics)
    {
        return (this.mPreciseMetrics == null || realMetrics 
                ? super.getXHeight(size) 
                : this.mPreciseMetrics.getXHeight(size)
               );
    }

    public int getWidth(int codepoint, int size, boolean realMetrics)
    {
        // The precise width is a float and is rounded half up, e.g. 5432.5 becomes 5433.
        return (this.mPreciseMetrics == null || realMetrics
                ? super.getWidth(codepoint, size) 
                : Math.round(getPreciseWidth(codepoint, size))
               );
    }

    public FontMetrics getTargetSpecificMetrics()
    {
        return mNativeMetrics;
    }

    public int getAscender(int size)
    {
        return getAscender(size, false);
    }

    public int getCapHeight(int size)
    {
        return getCapHeight(size, false);
    }

    public int getDescender(int size)
    {
        return getDescender(size, false);
    }

    /**
     * Leading exists only when the precise metrics offer it; -1 signals that none is available.
     */
    public int getLeading(int size)
    {
        return (this.mPreciseMetrics instanceof FontMetricsLeading ? 
                ((FontMetricsLeading)this.mPreciseMetrics).getLeading(size) : -1
               );
    }

    public int getXHeight(int size)
    {
        return getXHeight(size, false);
    }

    public int getWidth(int codepoint, int size)
    {
        return getWidth(codepoint, size, false);
    }

    public void cleanup()
    {
	// Only collections created through getSoftFont are released.
	for (SoftFontCollection collection : mSoftFonts.values())
	{
	    collection.cleanup();
	}
    }

    /*------------------------- AccurateCharacterMetrics -------------------------*/
    public float getPreciseWidth(int codepoint, int size)
    {
        // Non-AWT precise metrics receive the codepoint after their own mapChar; AWT-measured
        // metrics take it unchanged.
        if (!(this.mPreciseMetrics instanceof AWTFontMetrics))
        {
            codepoint = this.mPreciseMetrics.mapChar((char)codepoint, size);
        }
        // Fractional widths come from getCharWidth when available; otherwise the integer width is
        // widened to float.
        return (this.mPreciseMetrics instanceof AccurateCharacterMetrics ?
                      ((AccurateCharacterMetrics)this.mPreciseMetrics).getCharWidth(codepoint, size) 
                      : (float)this.mPreciseMetrics.getWidth(codepoint, size)
               );
    }

    /**
     * Reports the precise maximum ascent, the same value as getAscender(size).
     */
    public int getMaxAscent(int size)
    {
        return getAscender(size, false);
    }

    public float getCharWidth(int codepoint, int size)
    {
        // Must use getWidth(), since CharacterSet is combined with SoftFont. 
        return (this.mPreciseMetrics == null ? 
                       super.getWidth(codepoint, size) : getPreciseWidth(codepoint, size)
               );
    }
    /*-------------------- end of AccurateCharacterMetrics -------------------------*/
}
