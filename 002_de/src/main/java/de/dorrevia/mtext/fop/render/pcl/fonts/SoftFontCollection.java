package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.render.pcl.PCLRenderUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A collection of soft fonts of the same typeface but with different 
 * character sets needed because the number of characters 
 * supported by one soft font is limited.<br/> 
 * Some of the renderer implementations use this class directly, others 
 * use either subclasses or other implementations. Most of the methods
 * are delegated to the currently active soft font from the collection.
 * 
 * On a first usage of a character the implementations check if one of 
 * the available soft fonts contains the character. If not the implementation 
 * can create a new soft font automatically.<br/>
 * To save resources only an active codepage needs to be defined. The
 * implementation must ensure that the currently active soft font is the 
 * correct one for the last set codepage. If the codepage has not been set
 * before the first available codepage is used instead.
 * 
 * Note: This is the common base class for all kinds of soft fonts.<br/> 
 * The lazy loading of the soft fonts is an implementation detail of the
 * subclasses, see the scalable and raster soft font collections.
 */
public class SoftFontCollection extends HashMap<PCLCodepage,LazySoftFont>
{
	protected static final Log log = LogFactory.getLog( "org.apache.fop.render.pcl.fonts" );

	private PCLCodepage mCodepage;

	public Collection<PCLCodepage> getCodepages()
	{
		return keySet();
	}

	/**
	 * Only codepages listed by getCodepages are accepted. Subclasses override that list, so the
	 * accepted set depends on the concrete class.
	 */
	public void setCodepage( PCLCodepage codepage )
	{
		if( null == codepage )
		{
			throw new RuntimeException( "SoftFontCollection codepage cannot be null!" );
		}
		
		if( !getCodepages().contains( codepage ) )
		{
			throw new RuntimeException( "SoftFontCollection codepage '" + codepage.getCodepage() + 
					"' not available!" );
		}
		
		mCodepage = codepage;
	}
	
	public PCLCodepage getCodepage()
	{
		// Lazily picks the first codepage from the iteration order. With no codepages, next()
		// throws NoSuchElementException.
		if( null == mCodepage )
		{
			setCodepage( getCodepages().iterator().next() );
		}
		
		return mCodepage;
	}

	protected LazySoftFont getActual()
	{
		return get( getCodepage() );
	}
	
	public int getBaselinePosition()
	{
		return getActual().getBaselinePosition();
	}

	public int getCapHeight()
	{
		return getActual().getCapHeight();
	}
	
	public int getAscender()
	{
		return getActual().getAscender();
	}
	
	public int getDescender()
	{
		return getActual().getDescender();
	}

	/**
	 * A character that no codepage holds is measured as '#'. hasChar may also switch the active
	 * codepage, so the width comes from the soft font that holds the character.
	 */
	public int getWidth( int i )
	{
		// If the char is not available replace it:
		if( !hasChar( (char)i ) )
		{
			i = '#';
		}
		
		return getActual().getWidth(i);
	}
	
	/**
	 * Widths are only available per character through getWidth.
	 */
	public int[] getWidths()
	{
		return null;
	}

	public int getXHeight()
	{
		return getActual().getXHeight();
	}
	
	public double getPitch()
	{
		return getActual().getPitch();
	}
	
	public boolean embed( OutputStream out, int fontKey ) throws IOException
	{
		return getActual().embed( out, fontKey );
	}
	
	public int getFontId()
	{
		return getActual().getFontId();
	}
	
	public int getFirstCode()
	{
		return getActual().getFirstCode();
	}

	public int getLastCode()
	{
		return getActual().getLastCode();
	}

	public void setLastCode( int lastCode )
	{
		getActual().setLastCode( lastCode );
	}
	
	public de.dorrevia.mtext.fop.pcl.command.PCLSoftFont getSoftFontCommand()
	{
		return getActual().getSoftFont();
	}
	
	/**
	 * Has a side effect: when some codepage holds the character, that codepage becomes the active
	 * one. Later calls that go through getActual then use its soft font.
	 */
	public boolean hasChar( char c )
	{
		PCLCodepage codepage = PCLRenderUtil.getCodepage( 
				Character.toString( c ), getCodepage(), getCodepages() )[0];
		if( codepage == null )
		{
			return false;
		}
		else
		{
			setCodepage( codepage );
			return true;
		}
	}

	/**
	 * Follows the same '#' fallback as getWidth, so the mapped character and the measured width
	 * stay consistent.
	 */
	public char mapChar( char c )
	{
		if( hasChar( c ) )
		{
			return c;
		}
		else
		{
			// Replace with the hash char:
			return '#';
		}
	}
	
	public void cleanup()
	{
		for( LazySoftFont value : values() )
		{
			value.cleanup();
		}
	}

	public boolean isProportional()
	{
		return getActual().isProportional();
	}

	/**
	 * Unlike hasChar, this leaves the active codepage unchanged; it returns null when no codepage
	 * holds the character.
	 */
	public PCLCodepage getCodepage( char c )
	{
		return PCLRenderUtil.getCodepage( Character.toString( c ), 
				getCodepage(), getCodepages() )[0];
	}
}
