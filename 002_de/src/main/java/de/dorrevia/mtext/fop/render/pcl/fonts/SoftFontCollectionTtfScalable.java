/*
 * Creates each codepage's scalable soft font lazily, on the first selection of that codepage, from
 * the stored font loader and unit converter class. The base collection then checks the codepage
 * against the parent's static codepage list and makes it active.
 */
package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;

/**
 * Extends the TTF version by creating the scalable soft fonts on
 * demand.
 */
public class SoftFontCollectionTtfScalable extends SoftFontCollectionTtf
{
	private final PCLSoftFontScalable.SoftFontAutomatic.OpenTypeFontLoader mFontLoader;
	private final Class mUnitConverterClass;

	public SoftFontCollectionTtfScalable( PCLSoftFontScalable.SoftFontAutomatic.OpenTypeFontLoader fontLoader, 
			Class unitConverter )
	{
		mFontLoader = fontLoader;
		mUnitConverterClass = unitConverter;
	}
	
	@Override
	public void setCodepage( PCLCodepage codepage )
	{
		// The font must be stored before the base call, because getActual looks it up by the
		// active codepage.
		if( null == get( codepage ) )
		{
			LazySoftFont sf = new PCLSoftFontScalable.
					SoftFontAutomatic( mFontLoader, codepage, mUnitConverterClass );
					
			put( codepage, sf );
		}

		super.setCodepage( codepage );
	}
}
