/*
 * Adds optional precise TrueType metrics to the scalable PCL soft font, whose collection is built
 * from an OpenType font loaded lazily from a stream. Each metric getter picks between the soft
 * font's own value (realMetrics true, or no precise metrics given) and the precise one, with the
 * plain getters defaulting to precise. hasChar consults both sources, so a character missing from
 * either counts as absent.
 */
package de.dorrevia.mtext.fop.render.pcl.fonts;

import java.io.InputStream;

import org.apache.fop.afp.fonts.tools.AWTFontMetrics;
import org.apache.fop.fonts.DynamicFontMetrics;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontMetricsLeading;
import org.apache.fop.fonts.VariantMetrics;

/**
 * PCLSoftFont with precise metrics support.
 */
public class PCLSoftFontTtfScalable
    extends PCLSoftFontScalable
    implements VariantMetrics, FontMetricsLeading
{
    private FontMetrics mNativeMetrics = null;
    private FontMetrics mPreciseMetrics = null;
    
    public PCLSoftFontTtfScalable(InputStream metrics, Class unitConverter, String url, FontMetrics ttfFontMetrics)
    {
	super(new SoftFontCollectionTtfScalable(new PCLSoftFontScalable.SoftFontAutomatic.OpenTypeFontLoader(metrics, url), unitConverter));
	// Built around this object and returned by getTargetSpecificMetrics.
	mNativeMetrics = new DynamicFontMetrics(this);
	// May be null; every getter then falls back to the parent's values and getLeading returns -1.
	mPreciseMetrics = ttfFontMetrics;
    }

    public FontMetrics getTargetSpecificMetrics()
    {
        return mNativeMetrics;
    }

    public int getAscender(int size, boolean realMetrics)
    {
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

    /**
     * The precise width is already an int here, so no rounding happens.
     */
    public int getWidth(int codepoint, int size, boolean realMetrics)
    {
        return (this.mPreciseMetrics == null || realMetrics
                ? super.getWidth(codepoint, size) 
                : getPreciseWidth(codepoint, size)
               );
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

    /**
     * Needs mPreciseMetrics set; getWidth only calls it when it is.
     */
    public int getPreciseWidth(int codepoint, int size)
    {
        // Non-AWT precise metrics get the codepoint after their own mapChar; AWT-measured metrics
        // take it as is.
        if (!(this.mPreciseMetrics instanceof AWTFontMetrics))
        {
            codepoint = this.mPreciseMetrics.mapChar((char)codepoint, size);
        }
        return this.mPreciseMetrics.getWidth(codepoint, size);
    }
    
    @Override
    public boolean hasChar(char c, int size)
    {
	// Because the parent's getWidth calls hasChar, a character the precise metrics lack yields -1
	// even when realMetrics is requested.
	if (this.mPreciseMetrics != null && !this.mPreciseMetrics.hasChar(c, size))
	{
	    return false;
	}
	return super.hasChar(c, size);
    }
}
