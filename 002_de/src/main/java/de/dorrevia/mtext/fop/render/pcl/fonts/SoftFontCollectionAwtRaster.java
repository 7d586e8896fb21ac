package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.mtext.charset.DynamicCharset;
import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.format.FOPFactoryHolder;

import java.awt.Font;
import java.util.Collection;

/**
 * Extends the TTF version by adding new characters to the
 * soft fonts if they are not supported by the actual codepage.
 */
public class SoftFontCollectionAwtRaster extends SoftFontCollectionTtf
{
	private final Font mAwtFont;
	private final int mFontSize;
	private final boolean mCompressed;
	private final FOPFactoryHolder mFopFactoryHolder;
	private final int mResolution;

	public SoftFontCollectionAwtRaster( Font awtFont, int fontSize, 
			boolean compressed, FOPFactoryHolder fopFactoryHolder, int resolution )
	{
		// All fields must be assigned before createNewCodePage runs. It calls the overridden
		// setCodepage, which builds the soft font from them.
		mAwtFont = awtFont;
		mFontSize = fontSize;
		mCompressed = compressed;
		mFopFactoryHolder = fopFactoryHolder;
		mResolution = resolution;
		
		createNewCodePage();
	}

	/**
	 * Restores the map-backed list that the TTF parent replaces with static codepages. Only
	 * dynamically created codepages are valid here.
	 */
	@Override
	public Collection<PCLCodepage> getCodepages()
	{
		return keySet();
	}

	@Override
	public int getWidth( int i )
	{
		// Goes through addChar instead of the '#' fallback, so every measured character is placed
		// in some soft font.
		return addChar( i ).getWidth( i );
	}
	
	/**
	 * Adds a new char to one of the created codepages if it is not supported 
	 * by any yet. Creates a new codepage if none of them has space left.
	 */
	public LazySoftFont addChar( int i )
	{
		char c = (char)i;
		
		Collection<PCLCodepage> cps = getCodepages();
		
		for( PCLCodepage cp : cps )
		{
			DynamicCharset cs = cp.getCharset();
			
			LazySoftFont sf = get( cp );
			
			if( cs.hasChar( c ) )
			{
				setCodepage( cp );
				return sf;
			}
			
			// A negative result means this charset has no free slot, so the next codepage is
			// tried.
			int codePoint = cs.appendChar( c );
			if( codePoint >= 0 )
			{
				((PCLSoftFontRaster.SoftFontAutomatic)sf).addChar( c, codePoint );
				return sf;
			}
		}

		// Generate a new one:
		PCLCodepage cp = createNewCodePage();
		LazySoftFont sf = get( cp );
		
		DynamicCharset cs = cp.getCharset();
		// A fresh charset is assumed to have room, so the result is not checked here.
		int codePoint = cs.appendChar( c );
		
		((PCLSoftFontRaster.SoftFontAutomatic)sf).addChar( c, codePoint );
		
		return sf;
	}
	
	/**
	 * Adds a new codepage and makes it the active one.<br/>
	 * The soft font will be created in the setCodepage method, so 
	 * don't do this here.
	 */
	private PCLCodepage createNewCodePage()
	{
		// Each call yields a new dynamic charset, which gives every created codepage its own name.
		DynamicCharset charset = mFopFactoryHolder.newDynamicCharset();
		
		PCLCodepage cp = new PCLCodepage( charset.name(), PCLCodepage.TYPE_OTHER, 
				new PCLCodepage.PclSymbolSet( "Custom code page", 0x4000, "0U" ),
				false, charset );
		
		setCodepage( cp );
		
		return cp;
	}
	
	@Override
	public void setCodepage( PCLCodepage codepage )
	{
		// Creates the soft font before the parent validates the codepage, because the parent
		// accepts only codepages already present in the map.
		if( null == get( codepage ) )
		{
			LazySoftFont sf = new 
					PCLSoftFontRaster.SoftFontAutomatic( codepage, mAwtFont, 
							mFontSize, mCompressed, mResolution );

			put( codepage, sf );
		}

		super.setCodepage( codepage );
	}
	
	@Override
	public boolean hasChar( char c )
	{
		// Both checks must pass: a codepage must hold the character and the AWT font must be able
		// to draw it. The parent call may already have switched the active codepage.
		if( !super.hasChar( c ) )
			return false;
		
		if( !mAwtFont.canDisplay( c ) )
			return false;
		
		return true;
	}
}
