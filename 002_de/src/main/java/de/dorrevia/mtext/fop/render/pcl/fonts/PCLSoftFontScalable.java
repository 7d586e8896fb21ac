/*
 * Scalable TrueType-based PCL soft font backed by a single SoftFontCollection that serves every
 * size. Codepage, character and embedding calls ignore the size argument, while metrics read from
 * the active TrueType soft font are scaled to the requested size with recomputeSize or a plain
 * multiplication. Soft fonts enter through addSoftFont, keyed by their codepage, and are either
 * read from a metrics stream or converted from an OpenType font that a shared loader parses once
 * on first use.
 */
package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeFont;
import de.dorrevia.mtext.fop.fonts.opentype.TTFFileReader;
import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFontTrueType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Set;

public class PCLSoftFontScalable
    extends PCLSoftFont
{
    /**
     * One collection for all sizes; the size parameters below only select scaling.
     */
    private final SoftFontCollection mSoftFont; 
    
    public static class SoftFont 
    extends LazySoftFont.WithMetrics
    {
	/**
	 * Class handed to setUnitConverterClass of each loaded font.
	 */
	private final Class mUnitConverterClass;
	
	public SoftFont(InputStream metrics, Class unitConverter)
	{
	    super(metrics);
	    mUnitConverterClass = unitConverter;
	}
	
	@Override
	protected PCLSoftFontTrueType loadFont(InputStream metrics) throws IOException
	{
	    PCLSoftFontTrueType sftFont = (PCLSoftFontTrueType) new PCLSoftFontTrueType().load(metrics);
	    sftFont.setUnitConverterClass(mUnitConverterClass);
	    return sftFont;
	}
    }
    
    public static class SoftFontAutomatic
    extends LazySoftFont.WithCodepage
    {
	/**
	 * Parses the OpenType font from its stream on the first getFont and returns the cached result
	 * afterwards; a failed parse leaves the cache empty, so a later call tries again.
	 */
	public static class OpenTypeFontLoader
	{
	    private final InputStream mFontMetrics;
	    private OpenTypeFont mTtfFont;
	    private String mUrl;
	    
	    public OpenTypeFontLoader(final InputStream metrics, final String url)
	    {
		mFontMetrics = metrics;
		mTtfFont = null;
		mUrl = url;
	    }
	    
	    public OpenTypeFont getFont() throws IOException
	    {
		try
		{
		    if (mTtfFont == null)
		    {
			mTtfFont = (OpenTypeFont) new OpenTypeFont().load(new TTFFileReader(mFontMetrics));
		    }
		}
		catch (IOException ex)
		{
		    // The new exception names the URL and keeps only the original message.
		    throw new IOException("Cannot load font " + mUrl
			                  + ". Reason: " + ex.getMessage());
		}
		
		return mTtfFont;
	    }
	}
	private final OpenTypeFontLoader mFontLoader;
	private final Class mUnitConverterClass;
	
	public SoftFontAutomatic(OpenTypeFontLoader fontLoader, PCLCodepage codepage, Class unitConverter)
	{
	    super(codepage);
	    mFontLoader = fontLoader;
	    mUnitConverterClass = unitConverter;
	}
	
	@Override
	protected PCLSoftFontTrueType loadFont(PCLCodepage codepage) throws IOException
	{
	    // Each load converts the shared parsed font to this soft font's codepage.
	    PCLSoftFontTrueType sfs = PCLSoftFontTrueType.convert(mFontLoader.getFont(), codepage);
	    sfs.setUnitConverterClass(mUnitConverterClass);
	    return sfs;
	}
    }
    
    public PCLSoftFontScalable()
    {
	this(new SoftFontCollection());
    }
    
    /**
     * Subclasses pass a specialised collection here.
     */
    public PCLSoftFontScalable(SoftFontCollection sfCollection)
    {
	mSoftFont = sfCollection;
    }

    public void addSoftFont (LazySoftFont sf)
    {
	mSoftFont.put(sf.getCodepage(), sf);
    }

    //--------------------- FontEmbeddable ---------------------
    @Override
    public boolean embed (int size, OutputStream stream, int idx) throws IOException
    {
	return mSoftFont.embed (stream, idx);
    }

    @Override
    public int getFontId(int size)
    {
	return mSoftFont.getFontId();
    }
    //--------------------- end of FontEmbeddable ---------------

    private int scaleToSize(int value, int size)
    {
	// Plain multiplication rather than recomputeSize, e.g. a cap height of 700 at 12000 mpt gives
	// 8400000.
	return value * size;
    }

    @Override
    public double getPitch(int size)
    {
	PCLSoftFontTrueType metrics = (PCLSoftFontTrueType) mSoftFont.getActual().getFontMetric();
	double pitch = metrics.getPitch();
	// The pitch field is rescaled to the size and then inverted: if recomputeSize yields 6000000,
	// the result is 12.0.
	pitch = 7.2E07 / metrics.recomputeSize((int)pitch, size);
	return pitch;
    }

    public String getEncodingName()
    {
	return mSoftFont.getCodepage().getCodepage(); 
    }

    @Override
    public PCLCodepage getCodepage(int size)
    {
	return mSoftFont.getCodepage();
    }

    @Override
    public void setCodepage(int size, PCLCodepage codepage) throws IOException
    {
	mSoftFont.setCodepage(codepage);
    }
    
    @Override
    public Collection<PCLCodepage> getCodepages(int size)
    {
	return mSoftFont.getCodepages();
    }
    
    @Override
    public boolean hasChar(char c, int size)
    {
	return mSoftFont.hasChar(c);
    }

    @Override
    public char mapChar(char c, int size)
    {
	return mSoftFont.mapChar(c);
    }

    //----------------------- FontMetrics ------------------
    public int getAscender(int size)
    {
	PCLSoftFontTrueType metrics = (PCLSoftFontTrueType) mSoftFont.getActual().getFontMetric(); 
	// The ascent is the master underline thickness divided by .05, e.g. 100 gives 2000, before
	// scaling to the size.
	int ascent = (int) (metrics.getMasterUnderlineThickness() / .05f);
	ascent = metrics.recomputeSize(ascent, size);
	return ascent;
    }

    @Override
    public int getCapHeight(int size)
    {
	return scaleToSize(mSoftFont.getCapHeight(), size);
    }

    @Override
    public int getDescender(int size)
    {
	PCLSoftFontTrueType metrics = (PCLSoftFontTrueType) mSoftFont.getActual().getFontMetric(); 
	// For example, a baseline position of 1500 and a cell height of 2000 give -500 before scaling.
	int descender = metrics.getBaselinePosition() - metrics.getCellHeight();		
	descender = metrics.recomputeSize(descender, size);
	return descender;
    }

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

    @Override
    public int getWidth(int c, int size)
    {
	// Characters outside the active collection report width -1 without consulting the metrics.
	if (!hasChar((char)c, size)) return -1;
	PCLSoftFontTrueType metrics = (PCLSoftFontTrueType) mSoftFont.getActual().getFontMetric();
	int width = metrics.getWidth(c);
	width = metrics.recomputeSize(width, size);
	return width;
    }

    @Override
    public int getXHeight(int size)
    {
	return scaleToSize(mSoftFont.getXHeight(), size);
    }

    @Override
    public int getMaxAscent(int size)
    {
	return getAscender(size);
    }

    @Override
    public boolean isProportional()
    {
	return mSoftFont.isProportional();
    }

    //----------------------- FontUnderlineMetrics ------------------
    public Integer getUnderlinePosition()
    {
	// These underline getters cast the active font's metrics to PCLSoftFontTrueType, so any other
	// metrics type fails with ClassCastException.
	return ((PCLSoftFontTrueType)mSoftFont.getActual().getFontMetric()).getUnderlinePosition();
    }

    @Override
    public Integer getUnderlinePosition(int size)
    {
	return ((PCLSoftFontTrueType)mSoftFont.getActual().getFontMetric()).getUnderlinePosition(size);
    }

    public Integer getUnderlineThickness()
    {
	return ((PCLSoftFontTrueType)mSoftFont.getActual().getFontMetric()).getUnderlineThickness();
    }

    @Override
    public Integer getUnderlineThickness(int size)
    {
	return ((PCLSoftFontTrueType)mSoftFont.getActual().getFontMetric()).getUnderlineThickness(size);
    }
}
