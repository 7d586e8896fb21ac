package de.dorrevia.mtext.format.extensions.afp.afpbox.g2d;

import de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.awt.FakeAWTFont;

/**
 * Maps AFP fonts onto FOP-configured fonts through a family-name table. Only hits are cached, so
 * misses are recomputed on every call.
 */
final class AFPImageFontMapper
{
	private static final int DEFAULT_FONT_WEIGHT = 400;
	
	private final FontInfo mFontInfo;
	private final Map<String, String> mFontNameMap;
	private final Map<AFPPaintFont, LookupResult> mLookupCache = new HashMap<AFPPaintFont, LookupResult>();
	
	public AFPImageFontMapper(FontInfo fontInfo, Map<String, String> fontNameMap)
	{
		mFontInfo = fontInfo;
		mFontNameMap = fontNameMap;
	}
	
	/** Lookup AWT font based on given {@code afpFont}.
	 * @param afpFont
	 * @return {@link LookupResult}. {@code null} might be returned.
	 */
	public LookupResult lookup(AFPPaintFont afpFont)
	{
		LookupResult result = mLookupCache.get(afpFont);
		if (result != null)
			return result;
		
		FontDescriptor fontDescriptor = afpFont.mFontDescriptor;
		
		// try to obtain some font name
		String afpFamilyName = extractFamilyName(fontDescriptor);
		if (afpFamilyName == null)
		{
			// if no family name is set then font search based on AFP font names can't be working
			return null;
		}
		
		// lookup family name mapping
		String targetFamilyName = mFontNameMap.get(afpFamilyName);
		if (targetFamilyName == null)
		{
			// no mapping configured for this font
			return null;
		}
		
		String style = extractStyle(fontDescriptor);
		int weight = extractWeight(fontDescriptor);
		FontTriplet bestMatchTriplet = mFontInfo.fontLookup(targetFamilyName, style, weight);
		// A best match named "any" is treated as no match.
		if ((bestMatchTriplet == null) || ("any".equalsIgnoreCase(bestMatchTriplet.getName())))
		{
			// font isn't known as AWT font
			return null;
		}
		
		String internalKey = mFontInfo.getInternalFontKey(bestMatchTriplet);
		Font awtFont = new FakeAWTFont(internalKey, bestMatchTriplet);
		FontMetrics fontMetrics = mFontInfo.getMetricsFor(internalKey);
		
		result = new LookupResult(awtFont, internalKey, fontMetrics);
		mLookupCache.put(afpFont, result);
		return result;
	}
	
	private String extractFamilyName(FontDescriptor fontDescriptor)
	{
		// Family name, then typeface name, then description: the first non-null one wins.
		String familyName = fontDescriptor.mFamilyName;
		if (familyName != null)
			return familyName;
		
		String typefaceName = fontDescriptor.mTypefaceName;
		if (typefaceName != null)
			return typefaceName;
		
		String description = fontDescriptor.mTypefaceDescription;
		if (description != null)
		{
			// description may contain a registered typefaceName as follows:
			// +-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+
			// |  "  |  A  |  r  |  i  |  a  |  l  |  "  |  0  | ... |  X  | 
			// | 22H | 41H | 72H | 69H | 61H | 6CH | 22H | 00H |  xxH|  xxH|
			// +-----+-----+-----+-----+-----+-----+-----+-----+-----+-----+
			int indexOf0 = description.indexOf(0);
			// Everything from the first NUL character on is cut off, but the quotes remain, so a
			// mapping key taken from a description must include them.
			if (indexOf0 >= 0)
			{
				description = description.substring(0, indexOf0);
			}
			return description;
		}
		
		// error
		return null;
	}
	
	private String extractStyle(FontDescriptor fontDescriptor)
	{
		// design flag 0x8000 marks an italic font
		boolean isItalic = (fontDescriptor.mDesignFlags & 0x8000) != 0;
		return isItalic ? "italic" : "normal";
	}
	
	private int extractWeight(FontDescriptor fontDescriptor)
	{
		FontDescriptorSpecificationTriplet.FontWeightClass weightClass = fontDescriptor.mWeightClass;
		// Weight class code times 100, e.g. code 7 gives 700; a null or NOT_SPECIFIED class gives
		// 400.
		return (weightClass == null) || (weightClass == FontDescriptorSpecificationTriplet.FontWeightClass.NOT_SPECIFIED)
				? DEFAULT_FONT_WEIGHT
				: weightClass.mCode * 100;
	}
	
	public static final class LookupResult
	{
		public final Font mAWTFont;
		public final String mInternalKey;
		public final FontMetrics mFontMetrics;
		
		public LookupResult(Font awtFont, String internalKey, FontMetrics fontMetrics)
		{
			mAWTFont = awtFont;
			mInternalKey = internalKey;
			mFontMetrics = fontMetrics;
		}
	}
}
