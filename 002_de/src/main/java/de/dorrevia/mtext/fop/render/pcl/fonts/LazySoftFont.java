package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFontBitmapped;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The soft font is loaded on the first call to any accessor and then kept. A load failure is
 * rethrown as a RuntimeException and is tried again on the next call.
 */
public abstract class LazySoftFont
{
    public static abstract class WithMetrics extends LazySoftFont
    {
        /**
         * Stream which provides metrics (may be compressed),
         * null - if no stream is stored (stream already closed).
         */
        private InputStream mMetrics;
        
        public WithMetrics(InputStream metrics)
        {
            mMetrics = metrics;
        }
        
        @Override
        protected de.dorrevia.mtext.fop.pcl.command.PCLSoftFont loadFont() throws IOException
        {
            // The stream is consumed once; after any load attempt it is closed and cleared.
            if(mMetrics == null)
                throw new IOException("No stream provided to load a font from");
            de.dorrevia.mtext.fop.pcl.command.PCLSoftFont result;
            try
            {
                result = loadFont(mMetrics);
            }
            finally
            {
                mMetrics.close();
                mMetrics = null;
            }
            return result;
        }

        protected abstract de.dorrevia.mtext.fop.pcl.command.PCLSoftFont loadFont(InputStream metrics) throws IOException;
    }

    public static abstract class WithCodepage extends LazySoftFont
    {
        /**
         * The font codepage
         */
        private final PCLCodepage mCodepage;
        
        public WithCodepage(PCLCodepage codepage)
        {
            mCodepage = codepage;
        }
        
        @Override
        protected de.dorrevia.mtext.fop.pcl.command.PCLSoftFont loadFont() throws IOException
        {
            return loadFont(mCodepage);
        }
        
        protected abstract de.dorrevia.mtext.fop.pcl.command.PCLSoftFont loadFont(PCLCodepage codepage) 
                        throws IOException;
    }
    
    /**
     * Flag for font not loaded so far
     */
    private boolean mIsLoaded = false;

    /**
     * Loaded soft font
     */
    private de.dorrevia.mtext.fop.pcl.command.PCLSoftFont           mFont = null;

    /**
     * Soft font metrics
     */
    protected PCLSoftFontMetrics       mFontMetric = null;

    /**
     * Clean up the font(converter)
     */
    public void cleanup()
    {
        // Only lazy bitmapped converters have anything to clean up; other fonts, or no font loaded
        // yet, are left alone.
        if(mFont instanceof PCLSoftFontBitmapped.LazyConverter)
            ((PCLSoftFontBitmapped.LazyConverter)mFont).cleanup();
    }
    
    private void load()
    {
        // The flag is set only after a successful load, so a failed load runs again on the next
        // call.
        if(mIsLoaded)
            return;
        try
        {
            mFont = loadFont();
            // Every loaded font must also implement the metrics interface; otherwise the
            // ClassCastException escapes, and it is not wrapped.
            mFontMetric = (PCLSoftFontMetrics) mFont;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        mIsLoaded = true;
    }
    
    /**
     * Retrieves the font provided by a sub class.
     * @return loaded font, null if no font it could be loaded
     */
    protected de.dorrevia.mtext.fop.pcl.command.PCLSoftFont getSoftFont()
    {
        load();
        return mFont;
    }

    

    /**
     * Load the stored font source.
     * @return the loaded font
     * @throws IOException loading font failed
     */
    protected abstract de.dorrevia.mtext.fop.pcl.command.PCLSoftFont loadFont() throws IOException;
    
    public PCLCodepage getCodepage()
    {
        load();
        return mFont.getCodepage();
    }

    public int getAscender()
    {
        load();
        // The baseline position is the distance from the top of the cell down to the baseline.
        return mFontMetric.getUnitConverter().convertY(mFont.getBaselinePosition(),false);
    }

    public int getBaselinePosition()
    {
        load();
        return mFontMetric.getUnitConverter().convertY(mFont.getBaselinePosition(),false);
    }

    public int getDescender()
    {
        load();
        // Negative when the cell is taller than the baseline position, e.g. baseline 300 and cell
        // 400 give -100.
        return mFontMetric.getUnitConverter().convertY(mFont.getBaselinePosition() - mFont.getCellHeight(),false);
    }

    public int getCapHeight()
    {
        load();
        return mFontMetric.getUnitConverter().convertY(mFont.getCapHeight(),true);
    }

    public int getXHeight()
    {
        load();
        return mFontMetric.getUnitConverter().convertY(mFont.getXHeight(),true);
    }

    public int getWidth(int charCode)
    {
        load();
        return mFontMetric.getUnitConverter().convertX(mFontMetric.getWidth(charCode),true);
    }

    public double getPitch()
    {
        load();
        return mFontMetric.getUnitConverter().convertX(mFont.getPitch(),true);
    }

    public boolean embed(OutputStream stream, int fontId) throws IOException
    {
        load();
        return mFont.embed(stream, fontId);
    }

    public int getFontId()
    {
        load();
        return mFont.getFontId();
    }

    public int getFirstCode()
    {
        load();
        return mFont.getFirstCode();
    }

    public int getLastCode()
    {
        load();
        return mFont.getLastCode();
    }

    public void setLastCode(int lastCode)
    {
        load();
        mFont.setLastCode(lastCode);
    }

    public PCLSoftFontMetrics getFontMetric()
    {
        load();
        return mFontMetric;
    }

    public boolean isProportional()
    {
        load();
        return mFont.isProportional();
    }
}
