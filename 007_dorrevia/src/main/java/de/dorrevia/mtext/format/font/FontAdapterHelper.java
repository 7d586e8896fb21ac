package de.dorrevia.mtext.format.font;

import java.awt.Font;

import org.apache.fop.fonts.DynamicFontMetrics;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.LazyFont;
import org.apache.fop.fonts.MultiByteFont;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.awt.FontWithTriplet;
import org.apache.fop.fonts.combined.CombinedFont;
import org.apache.fop.image.FontInfoContainer;
import org.apache.fop.render.java2d.FontMetricsMapper;

/**
 * Helper to ease access over different font adapter sources into one MText interface.<br>
 * Supported font sources:<br>
 * <ul>
 * 	<li>AWT</li>
 * 	<li>Apache FOP</li>
 * </ul>
 */
public class FontAdapterHelper
{
	/**
	 * Retrieve metrics of an AWT based font source.
	 * @param awtFont The font source.
	 * @param fontInfos The font info for font lookup.
	 * @param isSizeRegular {@code true} if the font size is regular 1/1000 EM - {@code false} for 1/72 points.
	 * @return The desired metrics or {@code null} in case no data could be retrieved.
	 */
	public static EnhancedFontMetrics getEnhancedFontMetrics(Font awtFont, FontInfoContainer fontInfos, boolean isSizeRegular)
	{
		return obtainEnhancedFontMetrics(awtFont, fontInfos, isSizeRegular);
	}
	
	/**
	 * Retrieve metrics of a Apache FOP font source.
	 * @param fopFont The font source.
	 * @param fontInfos The font info for font lookup.
	 * @return The desired metrics or {@code null} in case no data could be retrieved.
	 */
	public static EnhancedFontMetrics getEnhancedFontMetrics(org.apache.fop.fonts.Font fopFont, FontInfoContainer fontInfos)
	{
		// The size flag plays no part on the FOP path; the size comes from the FOP font itself.
		return obtainEnhancedFontMetrics(fopFont, fontInfos, false);
	}

	/**
	 * Retrieve metrics from the specified font source depending on its type.
	 * @param sourceFont The font source - either AWT or FOP type.
	 * @param fontInfos The font info for font lookup.
	 * @param isSizeRegular {@code true} if the font size is regular 1/1000 EM - {@code false} for 1/72 points.
	 * @return The desired metrics or {@code null} in case no data could be retrieved.
	 */
	private static EnhancedFontMetrics obtainEnhancedFontMetrics(Object sourceFont, FontInfoContainer fontInfos, boolean isSizeRegular)
	{
		if(sourceFont instanceof Font)
		{
			return getAWTEnhancedFontMetrics((Font)sourceFont, fontInfos, isSizeRegular);
		}
		else if(sourceFont instanceof org.apache.fop.fonts.Font)
		{
			return getFOPEnhancedFontMetrics((org.apache.fop.fonts.Font)sourceFont, fontInfos);
		}
		
        // Any other source type, including null, yields null.
        return null;
	}
	
	/**
	 * Retrieve metrics of an awt font source.
	 * @param awtFont The font source.
	 * @param fontInfos The font info for font lookup.
	 * @param isSizeRegular {@code true} if the font size is regular 1/1000 EM - {@code false} for 1/72 points.
	 * @return The desired metrics.
	 */
	private static EnhancedFontMetrics getAWTEnhancedFontMetrics(Font awtFont, FontInfoContainer fontInfos, boolean isSizeRegular)
	{
		// FOP metrics are preferred. They are only looked up when the font has a triplet and font
		// infos are given.
		if(awtFont instanceof FontWithTriplet && fontInfos != null)
		{
			FontTriplet triplet = ((FontWithTriplet)awtFont).getFontTriplet();
			if(triplet != null) //Otherwise this isn't a valid font entry
			{
				FontInfo fontInfo = fontInfos.getFontInfo();
				if(fontInfo != null)
				{
					float origSize = awtFont.getSize2D();
					// Example: with a regular size, 12 becomes 12000; otherwise 12 is passed on
					// unchanged.
					float fontSize = isSizeRegular ? origSize * 1000.0f : origSize;
					
			        EnhancedFontMetrics result = getAWTEnhancedFontMetrics(triplet, fontSize, fontInfo, fontInfos);
			        if(result == null) //Might be a bitmap font
			        {
			        	// The regular font info is always tried before the bitmap font info.
			        	result = getAWTEnhancedFontMetrics(triplet, fontSize, fontInfos.getBitmapFontInfo(), fontInfos);
			        }

					if(result != null)
			        {
			        	return result;
			        }
				}
			}
		}
		
		//Fallback in any case where no FOP font data is available
        EnhancedFontMetrics metrics = new AWTFontAdapter(awtFont);
        // The AWT adapter measures in the font's own size, so a regular size is scaled by 1000 to
        // match the value used on the FOP path.
        return isSizeRegular ? new ScalableFontAdapter(metrics, 1000) : metrics;
	}
	
	/**
	 * Returns null when there is no font info, no internal key for the triplet or no metrics for
	 * that key.
	 */
	private static EnhancedFontMetrics getAWTEnhancedFontMetrics(FontTriplet triplet, float fontSize, FontInfo fontInfo, FontInfoContainer fontInfos)
	{
        if (fontInfo != null)
        {
            String key = fontInfo.getInternalFontKey(triplet);
            if (key != null)
            {
                FontMetrics metrics = fontInfo.getMetricsFor(key);
                if(metrics != null)
                {
					return getEnhancedFontMetrics(metrics, fontSize, fontInfos);
                }
            }
        }
        return null;
	}

	/**
	 * Retrieve metrics of a FOP font source.
	 * @param fopFont The font source.
	 * @param fontInfos The font info for font lookup.
	 * @return The desired metrics or {@code null} in case no data could be retrieved.
	 */
	private static EnhancedFontMetrics getFOPEnhancedFontMetrics(org.apache.fop.fonts.Font fopFont, FontInfoContainer fontInfos)
	{
        int size = fopFont.getFontSize();
		return getEnhancedFontMetrics(fopFont.getFontMetrics(), size, fontInfos); 
	}
	
	/**
	 * Retrieve metrics of a FOP interface representation.
	 * @param metrics The FOP font source.
	 * @param fontSize The font size to use.
	 * @param fontInfos The font info for font lookup.
	 * @return The desired metrics or {@code null} in case no data could be retrieved.
	 */
	private static EnhancedFontMetrics getEnhancedFontMetrics(FontMetrics metrics, float fontSize, FontInfoContainer fontInfos)
	{
		// Order matters: combined metrics are split first, then dynamic and lazy wrappers are
		// unwrapped, before a concrete adapter is chosen.
		if(metrics == null) return null;
		
        metrics = metrics.getTargetSpecificMetrics();
		if(CombinedFont.isCombinedMetrics(metrics))
		{
			FontMetrics mainMetrics = CombinedFont.extractMainMetrics(metrics);
			FontMetrics alterMetrics = CombinedFont.extractAlternateMetrics(metrics);
			EnhancedFontMetrics mainEnhancedMetrics = getEnhancedFontMetrics(mainMetrics, fontSize, fontInfos);
			EnhancedFontMetrics alterEnhancedMetrics = getEnhancedFontMetrics(alterMetrics, fontSize, fontInfos);
			
			// If only one part yields metrics, it is used alone without a combined adapter.
			if(mainEnhancedMetrics == null && alterEnhancedMetrics == null)
			{
				return null;
			}
			else if(mainEnhancedMetrics == null)
			{
				return alterEnhancedMetrics;
			}
			else if(alterEnhancedMetrics == null)
			{
				return mainEnhancedMetrics;
			}
			else
			{
				return new CombinedFontAdapter(mainEnhancedMetrics, alterEnhancedMetrics);
			}
		}
		
		if(metrics instanceof DynamicFontMetrics)
		{
			Typeface typeface = ((DynamicFontMetrics)metrics).getParent();
			// Recursion happens only when the parent resolves to other target-specific metrics.
			// Otherwise the parent is used directly, so it cannot resolve back to this same
			// instance.
			if(typeface.getTargetSpecificMetrics() != metrics)
			{
				return getEnhancedFontMetrics(typeface, fontSize, fontInfos);
			}
			else
			{
				metrics = typeface;
			}
		}
		
		if(metrics instanceof LazyFont)
		{
			Typeface typeface = ((LazyFont)metrics).getRealFont();
			return getEnhancedFontMetrics(typeface, fontSize, fontInfos);
		}
		
		if(metrics instanceof FontMetricsMapper) //This is the font source for the java2d render engine
		{
			Font awtFont = ((FontMetricsMapper)metrics).getFont(Math.round(fontSize));
			// The AWT font is fetched with the size rounded to whole units and is then treated as
			// a regular size.
			return getAWTEnhancedFontMetrics(awtFont, fontInfos, true);
		}
		
		//This implementation provides a way to find combinations
		if(metrics instanceof MultiByteFont)
		{
			// Checked before the generic adapter because only this adapter supplies combination
			// shifts.
			return new MultiByteFontAdapter((MultiByteFont)metrics, fontSize);
		}
		
		return new SimpleMetricsAdapter(metrics, fontSize);
	}
    
}
