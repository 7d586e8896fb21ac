/*
 * Bitmapped PCL soft font that keeps one SoftFontCollection per point size, each holding soft
 * fonts per codepage. Collections are registered with addSoftFont under a point-size string and
 * found by getSoftFont, which tries the exact size, then a remembered substitution, then the
 * nearest registered size. Every size-dependent getter, codepage operation and embedding call goes
 * through getSoftFont and delegates to the chosen collection, except getAscender, which is
 * computed from the size alone. Two lazily loaded soft-font kinds are nested here: one read from a
 * metrics stream, one generated from an AWT font for a given codepage.
 */
package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFontBitmapped;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.fonts.FontUnderlineMetrics;

public class PCLSoftFontRaster
    extends PCLSoftFont
{
    /**
     * Soft font read from a stream as bitmapped PCL data.
     */
    public static class SoftFont
    extends LazySoftFont.WithMetrics
    {
	public SoftFont(InputStream metrics)
	{
	    super(metrics);
	}
	
	@Override
	protected PCLSoftFontBitmapped loadFont(InputStream metrics) throws IOException
	{
	    return (PCLSoftFontBitmapped) new PCLSoftFontBitmapped ().load(metrics);
	}
    }
    
    /**
     * Soft font rendered from an AWT font at a fixed size for a given codepage; characters are
     * added to it one at a time.
     */
    public static class SoftFontAutomatic
    extends LazySoftFont.WithCodepage
    {
	private final Font mAwtFont;
	private final int mFontSize;
	private final boolean mCompressed;
	private final int mResolution;
	
	public SoftFontAutomatic(PCLCodepage codepage, Font awtFont, int fontSize, boolean compressed, int resolution)
	{
	    super(codepage);
	    mAwtFont = awtFont;
	    mFontSize = fontSize;
	    mCompressed = compressed;
	    mResolution = resolution;
	}
	
	@Override
	protected PCLSoftFontBitmapped.LazyConverter loadFont(PCLCodepage codepage) throws IOException
	{
	    // The size is held in millipoints and handed to the converter in points, e.g. 12000
	    // becomes 12.0f.
	    return new PCLSoftFontBitmapped.LazyConverter (mAwtFont, mFontSize / 1000.f, codepage, mCompressed, mResolution);
	}
	
	public void addChar(char c, int codePoint)
	{
	    PCLSoftFontBitmapped.LazyConverter font = (PCLSoftFontBitmapped.LazyConverter) getSoftFont();
	    font.addChar(c, codePoint);
	}
    }
    
    /** Logging instance */
    protected static final Log log = LogFactory.getLog("org.apache.fop.render.pcl.fonts");

    /**
     * Keys are point sizes as printed by String.valueOf, e.g. "12.0", plus aliases such as
     * "11500mpt" that record a substitution.
     */
    private final HashMap<String, SoftFontCollection> mSoftFonts = new HashMap<String, SoftFontCollection>();

    public void addSoftFont(float size, SoftFont sf)
    {
	// A float size of 12 gives the key "12.0", which getSoftFont reproduces from 12000
	// millipoints.
	String key = String.valueOf(size);
	
	SoftFontCollection collection = mSoftFonts.get(key);
	if (null == collection)
        {
	    mSoftFonts.put (key, collection = createSoftFontCollection());
        }
	collection.put(sf.getCodepage(), sf);
    }

    protected SoftFontCollection createSoftFontCollection ()
    {
	return new SoftFontCollection();
    }
    
    /**
     * Get the SoftFontCollection for given font size
     *
     * @param size in mpt
     */
    public SoftFontCollection getSoftFont(int size)
    {
	// Exact match first: 12000 mpt is looked up as "12.0".
	String pointsize = String.valueOf(size / 1000.0);
	SoftFontCollection collection = mSoftFonts.get(pointsize);
	
	if (null == collection)
	{
	    // Then an alias left by an earlier substitution for this exact size.
	    collection = mSoftFonts.get(size + "mpt");
	}
        
	if (collection == null)
        {
	    /* try to find approximated font */
	    float distance = Float.MAX_VALUE;
	    for (Iterator<Map.Entry<String, SoftFontCollection>> it = mSoftFonts.entrySet().iterator(); it.hasNext(); )
	    {
		Map.Entry<String, SoftFontCollection> me = it.next();
		String key = me.getKey();
		// Alias keys are skipped, since they cannot be parsed as numbers and only repeat other
		// entries.
		if (!key.endsWith("mpt"))
                {
		    // Worked case: asking for 11500 with keys "10.0" and "12.0" gives distances 1500 and
		    // 500, so the 12pt collection wins; on a tie the first entry iterated is kept, and
		    // HashMap order is unspecified.
		    int mpt = (int) (Float.parseFloat(key) * 1000f);
		    if (Math.abs(size - mpt) < distance)
		    {   // found something closer!
			distance = Math.abs(size - mpt);
			pointsize = me.getKey();
			collection = me.getValue();
		    }
		}
	    }
	    if (null != collection)
            {
		// Remembering the choice under the alias key lets later calls for this size hit the second
		// lookup, so the warning is logged once per size.
		mSoftFonts.put(size + "mpt", collection);
		String msg = "No " + size/1000.0 + "pt font found, substituted with "+ pointsize + "pt font";
		log.warn(msg);
	    }
	}

	// Reached when no point-size entry exists; the error is logged and null is returned to the
	// caller.
	if (null == collection)
	{
            String msg = "No font found for font with point size " + pointsize;
            log.error(msg);
	}
	return collection;
    }

    /*------------------------- FontEncoding implemenatation ----------------*/
    public String getEncoding()
    {
	return getEncodingName();
    }
    
    public String getEncodingName()
    {
	return null;
    }
    /*----------------------- end of FontEncoding implementation-------------*/

    /*----------------------- CodepageLinkedEntity --------------------------*/
    @Override
    public PCLCodepage getCodepage(int size)
    {
	return getSoftFont(size).getCodepage();
    }

    @Override
    public void setCodepage(int size, PCLCodepage codepage) throws IOException
    {
	getSoftFont(size).setCodepage(codepage);
    }
    
    @Override
    public Collection<PCLCodepage> getCodepages(int size)
    {
	return getSoftFont(size).keySet();
    }
    /*--------------------- end of CodepageLinkedEntity --------------------*/
    
    /*------------------------- CharacterSet --------------------------------*/
    public boolean hasChar (char c, int size)
    {
	return getSoftFont(size).hasChar(c);
    }

    public char mapChar(char c, int size)
    {
	return getSoftFont(size).mapChar(c);
    }

    //--------------------- FontMetrics ------------------------
    public int getAscender(int size)
    {
	// Unlike the other metrics, the ascender ignores the soft font and is the size multiplied by
	// 512, e.g. 12000 gives 6144000.
	return size << 9;
    }
	
    @Override
    public int getMaxAscent(int size)
    {
	return getSoftFont(size).getBaselinePosition();
    }

    @Override
    public int getCapHeight(int size)
    {
	return getSoftFont(size).getCapHeight();
    }

    @Override
    public int getDescender(int size)
    {
	return getSoftFont(size).getDescender();
    }

    public int getWidth(int c, int size)
    {
	return getSoftFont(size).getWidth(c);
    }

    @Override
    public int getXHeight(int size)
    {
	return getSoftFont(size).getXHeight();
    }

    @Override
    public double getPitch(int size)
    {
	return getSoftFont(size).getPitch();
    }

    //--------------------- end of FontMetrics -----------------

    @Override
    public String getEmbedFontName()
    {
	return null;
    }

    public Set getFamilyNames()
    {
	return null;
    }

    @Override
    public String getFullName()
    {
	return null;
    }

    //--------------------- FontEmbeddable ---------------------
    @Override
    public boolean embed (int size, OutputStream stream, int idx) throws IOException
    {
	return getSoftFont(size).embed (stream, idx);
    }

    @Override
    public int getFontId(int size)
    {
	return getSoftFont(size).getFontId();
    }
    
    public int getFirstCode(int size)
    {
	return getSoftFont(size).getFirstCode();
    }
    
    public int getLastCode(int size)
    {
	return getSoftFont(size).getLastCode();
    }
    
    public void setLastCode(int size, int lastCode)
    {
	getSoftFont(size).setLastCode(lastCode);
    }
    //--------------------- end of FontEmbeddable ---------------

    //--------------------- FontEmbedInfo -----------------------
    private static class RasterFontEmbedInfoKey extends EmbedInfoKey
    {
	/**
	 * Adds the size to the inherited typeface and codepage key, so the same typeface and codepage
	 * at two sizes yields two distinct keys.
	 */
	private final int mSize;
	
	public RasterFontEmbedInfoKey(PCLTypeface typeface, int size, String codepage)
	{
	    super(typeface, codepage);
	    mSize = size;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
	    if (this == obj)
            {
		return true;
            }

	    if (!super.equals(obj))
            {
		return false;
            }

	    if (getClass() != obj.getClass())
            {
		return false;
            }

	    RasterFontEmbedInfoKey other = (RasterFontEmbedInfoKey) obj;
	    if (mSize != other.mSize)
            {
		return false;
            }
	    return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
	    final int prime = 31;
	    int result = super.hashCode();
	    // Mixes the size into the parent hash so equal keys keep equal hash codes.
	    result = prime * result + mSize;
	    return result;
	}
    }

    @Override
    public EmbedInfoKey createEmbedInfoKey(int size)
    {
	// The requested size goes into the key even when getSoftFont substitutes a nearby collection;
	// the codepage name comes from that collection.
	return new RasterFontEmbedInfoKey (this, size, getSoftFont(size).getCodepage().getCodepage());
    }
    //----------------- FontUnderlineMetrics --------------------
    public Integer getUnderlinePosition()
    {
	// Raster fonts have no size-independent underline data; the sized variants below also give
	// null when the font's metrics lack underline information.
	return null;
    }

    @Override
    public Integer getUnderlinePosition(int size)
    {
	PCLSoftFontMetrics metrics = getSoftFont(size).getActual().getFontMetric();
	return (metrics instanceof FontUnderlineMetrics ? 
	        ((FontUnderlineMetrics)metrics).getUnderlinePosition(size) 
	        : null 
        );
    }

    public Integer getUnderlineThickness()
    {
	return null;
    }

    @Override
    public Integer getUnderlineThickness(int size)
    {
	PCLSoftFontMetrics metrics = getSoftFont(size).getActual().getFontMetric();
	return (metrics instanceof FontUnderlineMetrics ? 
	        ((FontUnderlineMetrics)metrics).getUnderlineThickness(size) 
	        : null 
        );
    }
    
}
