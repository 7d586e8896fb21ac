package de.dorrevia.mtext.fop.render.pcl.fonts;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;

import java.util.Collection;

/**
 * Extends the common soft font collection adding functionality that is specific 
 * for the TTF soft font generation.
 */
public class SoftFontCollectionTtf extends SoftFontCollection
{
	@Override
	public Collection<PCLCodepage> getCodepages()
	{
		// Only the predefined static codepages are valid for TTF soft fonts, whatever is in the
		// map.
		return PCLCodepage.getStaticCodepages();
	}
}
