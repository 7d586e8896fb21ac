package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import org.apache.fop.fonts.FontType;
import org.apache.fop.fonts.Typeface;

/**
 * Common base class for all types of typefaces that can be rendered in the PCL
 * renderer.
 *
 */
public abstract class PCLTypeface extends Typeface
{
	/**
	 * Reports every typeface as proportional by default; fixed-pitch typefaces have to override
	 * this.
	 */
	public boolean isProportional()
	{
		return true;
	}
	
	/** 
	 * Returns the font/typeface ID for this typeface and the given font 
	 * style/weight.
	 */
	public abstract int getFontId( int fontStyleWeightKey );

	/**
	 * Changes the active codepage for a certain font style/weight combination. 
	 */
	public abstract void setCodepage( int fontStyleWeightKey, PCLCodepage codepage ) throws IOException;

	/**
	 * Returns the currently active codepage.
	 */
	public abstract PCLCodepage getCodepage( int fontStyleWeightKey );
	
	/**
	 * Returns the supported codepages.
	 */
	public abstract Collection<PCLCodepage> getCodepages( int fontStyleWeightKey );

	/**
	 * Typefaces of this kind are never reported as one of the standard FOP font types.
	 */
	public FontType getFontType()
	{
		return FontType.OTHER;
	}
	
	public boolean hasKerningInfo()
	{
		return false;
	}
	
	/**
	 * Always null, which matches hasKerningInfo returning false, so callers must check that flag
	 * first.
	 */
	public Map getKerningInfo()
	{
		return null;
	}

	
	/**
	 * The font name is set from external.
	 */
	private String mFontName;
	
	/**
	 * Null until setFontName has been called.
	 */
	@Override
	public String getFontName()
	{
		return mFontName;
	}

	/**
	 * Sets the font name of this typeface.
	 */
	public void setFontName( String fontName )
	{
		mFontName = fontName;
	}

	/**
	 * Returns the character pitch for the given style/weight key.
	 */
	public abstract double getPitch( int fontStyleWeightKey );
	
	/**
	 * Nothing is written to the stream here, and false is returned to signal that.
	 */
	public boolean embed( int base14Index, OutputStream out, int fontKey ) throws IOException
	{
		return false;
	}
	
	public boolean embeddable()
	{
		return false;
	}
	
	public abstract EmbedInfoKey createEmbedInfoKey( int fontStyleWeightKey );

	/**
	 * Not supported, always returns -1.
	 */
	public int getWeight()
	{
		return -1;
	}
	
	/**
	 * Not supported, always returns -1.
	 */
	public int getStyle()
	{
		return -1;
	}
}
