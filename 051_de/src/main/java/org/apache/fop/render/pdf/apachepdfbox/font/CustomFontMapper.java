package org.apache.fop.render.pdf.apachepdfbox.font;

import de.dorrevia.mtext.fop.fonts.FOPFontInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.pdfbox.pdmodel.font.CIDFontMapping;
import org.apache.pdfbox.pdmodel.font.FontFormat;
import org.apache.pdfbox.pdmodel.font.FontMapper;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDCIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

public class CustomFontMapper implements FontMapper
{
	protected static Log LOG = LogFactory.getLog(CustomFontMapper.class);

	public static final String[] FONT_NAME_BOLD_KEYWORDS = { "bold", "heavy", "black", "fett" };
	public static final String[] FONT_NAME_NORMAL_KEYWORDS = { "regular" };
	public static final String[] FONT_NAME_LIGHT_KEYWORDS = { "light" };
	public static final String[] FONT_NAME_ITALIC_KEYWORDS = { "italic", "oblique", "cursive" };
	public static final String[] FONT_NAME_EMPTY_KEYWORDS = { "extra", "ultra", "halb", "semi", "demi" };
	public static final String[] FONT_NAME_SEPARATORS = { "-", " ", "," };


	private static final FontFormat[] FONT_FORMATS_TTF = new FontFormat[] { FontFormat.TTF };
	private static final FontFormat[] FONT_FORMATS_TTF_OTF = new FontFormat[] { FontFormat.TTF, FontFormat.OTF };
	private static final FontFormat[] FONT_FORMATS_ALL = new FontFormat[] {
			FontFormat.TTF, FontFormat.OTF,
			FontFormat.PFB };


	/** The wrapped font info instance */
	private FontInfo mFontsInfo;

	/** Strict or loopup? */
	private boolean mIsLoopUpStrict;

	/** Predefined constant for font apply check */
	private Predicate<String> mIsFontUsablePredicate;

	public CustomFontMapper(FontInfo fontsInfo, boolean strictLookUp)
	{
		mFontsInfo = fontsInfo;
		mIsLoopUpStrict = strictLookUp;
		// strictLookUp picks the predicate that filters candidate fonts and also decides whether
		// the lenient fallback in findFont runs.
		mIsFontUsablePredicate = strictLookUp ? fontsInfo.getPredicateNotNull()
			: fontsInfo.getPredicateIsFontDescriptor();
	}

	@Override
	public FontMapping<TrueTypeFont> getTrueTypeFont(String baseFont, PDFontDescriptor fontDescriptor)
	{
		FontBoxFont font = findFont(FONT_FORMATS_TTF, baseFont, fontDescriptor);
		return new FontMapping<>((TrueTypeFont) font, false);
	}

	@Override
	public FontMapping<FontBoxFont> getFontBoxFont(String baseFont, PDFontDescriptor fontDescriptor)
	{
		FontBoxFont font = findFont(FONT_FORMATS_ALL, baseFont, fontDescriptor);
		return new FontMapping<>(font, false);
	}

	@Override
	public CIDFontMapping getCIDFont(String baseFont, PDFontDescriptor fontDescriptor, PDCIDSystemInfo cidSystemInfo)
	{
		FontBoxFont font = findFont(FONT_FORMATS_TTF_OTF, baseFont, fontDescriptor);

		// OpenType fonts go in the first slot and everything else in the TrueType slot.
		return (font instanceof OpenTypeFont) ? new CIDFontMapping((OpenTypeFont) font, null, false)
			: new CIDFontMapping(null, (TrueTypeFont) font, false);
	}

	/**
	 * Gets the most suitable FOP font.
	 *
	 * @param formats
	 * @param originalName the original external font name. Is used for font info and warning/errors.
	 * @param fontDescriptor
	 * @return
	 */
	private FontBoxFont findFont(FontFormat[] formats, String originalName, PDFontDescriptor fontDescriptor)
	{
		// Drops everything up to the first '+', e.g. "ABCDEF+Arial-BoldMT" becomes "Arial-BoldMT".
		// The unstripped name is kept for messages.
		int index = originalName.indexOf('+');
		String noPrefixName = (index < 0) ? originalName : originalName.substring(index + 1);

		String cookedName = noPrefixName;
		FontBoxFont font;

		//first test if found - this should include most cases
		font = getFont(originalName, cookedName, cookedName, "normal", 400, formats);
		if (font != null)
		{
			return font;
		}

		//second test: remove all separators and try the reduced name
		String reducedName = removeKeywords(cookedName, FONT_NAME_SEPARATORS);

		// Second lookup, still normal 400, with separators removed.
		font = getFont(originalName, cookedName, reducedName, "normal", 400, formats);
		if (font != null)
		{
			return font;
		}

		//third step: use font name plus weight from descriptor plus style from descriptor
		int weight = fontDescriptor == null ? 0 : Math.round(fontDescriptor.getFontWeight());
		// getFontWeight is a float and is rounded. A weight of 400 with ForceBold becomes 700. A
		// weight of 0 is later dropped by WeightList.
		if (weight < 700 && fontDescriptor != null && fontDescriptor.isForceBold())
		{
			weight = 700;
		}

		String style = fontDescriptor != null && fontDescriptor.isItalic() ? "italic" : "normal";
		String family = fontDescriptor == null ? null : fontDescriptor.getFontFamily();

		NamesList names = new NamesList();
		WeightList weights = new WeightList();

		names.add(family);
		weights.add(weight);

		//third step: remove light keywords
		String result = removeKeywords(cookedName, FONT_NAME_LIGHT_KEYWORDS, true);
		// This reference comparison relies on removeKeywords returning the same instance when it
		// removed nothing. A copy returned there would count as a match and add the weight.
		if (result != cookedName)
		{
			weights.add(200);
			cookedName = result;
		}

		//fourth step: remove regular / normal keywords
		result = removeKeywords(cookedName, FONT_NAME_NORMAL_KEYWORDS, true);
		if (result != cookedName)
		{
			weights.add(400);
			cookedName = result;
		}

		//fifth step: remove bold keywords
		result = removeKeywords(cookedName, FONT_NAME_BOLD_KEYWORDS, true);
		if (result != cookedName)
		{
			weights.add(700);
			cookedName = result;
		}

		//sixth step: remove italic keywords
		result = removeKeywords(cookedName, FONT_NAME_ITALIC_KEYWORDS, false);
		if (result != cookedName)
		{
			style = "italic";
			cookedName = result;
		}

		//seventh step: remove extra keywords
		result = removeKeywords(cookedName, FONT_NAME_EMPTY_KEYWORDS, true);
		cookedName = result;

		//eighth step: add the filtered name, with and without separators
		names.add(cookedName);
		names.add(removeKeywords(cookedName, FONT_NAME_SEPARATORS));

		//lookup
		for (String fontName : names)
		{
			for (Integer fontWeight : weights)
			{
				// The third argument is the name looked up. cookedName goes only into the font
				// info and the log.
				font = getFont(originalName, cookedName, fontName, style, fontWeight, formats);
				if (font != null)
				{
					return font;
				}
			}
		}

		//If not strict mode enabled, try again after all processing steps
		if (!mIsLoopUpStrict)
		{
			// Only this lenient fallback uses fontLookup instead of fontLookupStrict, with the
			// unfiltered name at normal 400.
			font = getFont(originalName, noPrefixName, noPrefixName, "normal", 400, formats, false);
			if (font != null)
			{
				return font;
			}
		}

		// The exception is built before the predefined-font check, so the dummy font can carry the
		// failure details.
		FontRuntimeException notFoundException = createFontNotFoundException(originalName, noPrefixName, cookedName,
			names, weights, fontDescriptor);

		//For some cases we don't want to throw an exception here because we can handle them in our code
		if (PredefinedFontsWorkaround.isPredefinedFont(originalName))
		{
			return PredefinedFontsWorkaround.createDummyFont(originalName, notFoundException);
		}

		throwFontNotFoundException(notFoundException);

		// Not reached, since throwFontNotFoundException always throws.
		return null;
	}

	/**
	 * Throws the given exception after logging the message.
	 *
	 * @param notFoundException
	 */
	static void throwFontNotFoundException(FontRuntimeException notFoundException)
	{
		// The message is logged before throwing, so it appears even if a caller swallows the
		// exception.
		LOG.warn(notFoundException.getLocalizedMessage());

		throw notFoundException;
	}

	/**
	 * Gets the font with familiy name and weight. The font is either found or null is returned.
	 * @param originalName the original name of the font used in the document. Only used for
	 * reporting.
	 * @param fontName the new name of the font to be included
	 * @param familyName
	 * @param style
	 * @param weight
	 * @param formats the allowed formats of embedded fonts
	 *
	 * @return the found or <code>null</code>
	 */
	private FontBoxFont getFont(String originalName, String fontName, String familyName, String style, int weight,
			FontFormat[] formats)
	{
		return getFont(originalName, fontName, familyName, style, weight, formats, true);
	}

	/**
	 * Gets the font with familiy name and weight. The font is either found or null is returned.
	 * @param originalName the original name of the font used in the document. Only used for
	 * reporting.
	 * @param fontName the new name of the font to be included
	 * @param familyName
	 * @param style
	 * @param weight
	 * @param formats the allowed formats of embedded fonts
	 * @param strict the lookup should be strict or not
	 *
	 * @return the found or <code>null</code>
	 */
	private FontBoxFont getFont(String originalName, String fontName, String familyName, String style, int weight,
			FontFormat[] formats, boolean strict)
	{
		if (familyName != null)
		{
			org.apache.pdfbox.pdmodel.font.FontInfo info = getFontInfo(fontName, familyName, style, weight, formats,
				strict);

			if (info != null)
			{
				FontBoxFont font = info.getFont();
				if (font != null)
				{
					// The mapping is logged at debug when the looked-up name equals the reported
					// name, otherwise at info.
					logFontMapping(originalName, fontName, style, weight, info, familyName.equals(fontName));
					return font;
				}
			}
		}

		return null;
	}

	/**
	 * Gets the info for the given combination of family, style, weight and formats.
	 */
	private org.apache.pdfbox.pdmodel.font.FontInfo getFontInfo(String fontName, String familyName, String style,
			int weight, FontFormat[] formats, boolean strict)
	{
		FontTriplet triplet = strict ? mFontsInfo.fontLookupStrict(familyName, style, weight, mIsFontUsablePredicate)
			: mFontsInfo.fontLookup(familyName, style, weight, mIsFontUsablePredicate);

		if (triplet != null)
		{
			String key = mFontsInfo.getInternalFontKey(triplet);
			if (key != null)
			{
				FontMetrics fontMetrics = mFontsInfo.getMetricsFor(key);
				if (fontMetrics != null)
				{
					org.apache.pdfbox.pdmodel.font.FontInfo info =
					FOPFontInfo.createFontInfo(fontMetrics, fontName);
					if (info != null)
					{
						FontFormat fontFormat = info.getFormat();
						// A font whose format is not in the allowed list is rejected, e.g. a PFB
						// font when only TTF is requested.
						for (FontFormat format : formats)
						{
							if (format == fontFormat)
							{
								return info;
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Removes all keywords from the string. The keywords should be lower case. (all are tested
	 * overthe lowercased string). The search is done on the lower case original string, but the
	 * part that is removed is based on the orignal lengths (which my vary because of different
	 * upper / lower case chars). The original upper/lower cased version is preserved in the result.
	 *
	 * @param original
	 * @param keywords
	 * @param checkAll <code>true</code> causes that all keywords in the list are checked (so
	 * multiple keywords are removed)
	 *
	 * @return result of the filtering (might be the original parameter if no keyword was removed)
	 */
	private String removeKeywords(String original, String[] keywords, boolean checkAll)
	{
		String result = original;

		for (String keyword : keywords)
		{
			int index = result.toLowerCase().lastIndexOf(keyword);
			if (index >= 0)
			{
				String before = result.substring(0, index);
				String after = result.substring(index + keyword.length(), result.length());

				//remove separators directly before the keyword
				for (String delim : FONT_NAME_SEPARATORS)
				{
					// Strips at most one of each separator, in list order. "X, " loses the space,
					// then the comma, giving "X".
					if (before.toLowerCase().endsWith(delim))
					{
						before = before.substring(0, before.length() - delim.length());
					}
				}

				result = before.concat(after);

				// With checkAll false, only the first keyword found in list order is removed.
				if (!checkAll)
				{
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Removes all keywords several times from the string. The keywords should be lower case.
	 * (all are tested over the lowercased string). The search is done on the lower case original
	 * string, but the part that is removed is based on the orignal lengths (which my vary because
	 * of different upper / lower case chars). The original upper/lower cased version is preserved
	 * in the result.
	 *
	 * @param original
	 * @param keywords
	 *
	 * @return result of the filtering (might be the original parameter if no keyword was removed)
	 */
	private String removeKeywords(String original, String[] keywords)
	{
		String result = original;

		for (String keyword : keywords)
		{
			// Every occurrence is removed, rescanning from the start after each cut, e.g. "Times
			// New Roman" becomes "TimesNewRoman".
			int index = result.toLowerCase().indexOf(keyword);

			while(index >= 0)
			{
				String before = result.substring(0, index);
				String after = result.substring(index + keyword.length(), result.length());

				result = before.concat(after);

				index = result.toLowerCase().indexOf(keyword);
			}
		}

		return result;
	}

	/**
	 * Creates the FontNotFoundException instance to throw if the font is not found.
	 *
	 * @param originalName the original name of the font used in the document. Only used for
	 * reporting.
	 * @param noPrefixName the original name of the font used in the document without prefix
	 * before the + (or the entire name if there is no prefix).
	 * @param cookedName the filtered name of the font used in the document.
  	 *
	 * @param names
	 * @param weights
	 * @param fontDescriptor
	 * @return exception
	 */
	private FontRuntimeException createFontNotFoundException(String originalName, String noPrefixName,
			String cookedName, NamesList names, WeightList weights, PDFontDescriptor fontDescriptor)
	{
		StringBuilder message = new StringBuilder("Rendering font for external PDF font '");
		message.append(noPrefixName);
		message.append("' not found.");
		message.append(" Tested alternative names: ");

		for (String fontName : names)
		{
			message.append("[");
			message.append(fontName);
			message.append("]");
		}

		message.append(" and weights: ");
		for (Integer fontWeight : weights)
		{
			message.append("[");
			message.append(fontWeight);
			message.append("]");
		}

		if (!originalName.equals(noPrefixName))
		{
			message.append(" (original full name = '");
			message.append(originalName);
			message.append("')");
		}

		if (fontDescriptor != null)
		{
			message.append(" (descriptor: name = '");
			message.append(fontDescriptor.getFontName());
			message.append("' , family = '");
			message.append(fontDescriptor.getFontFamily());
			message.append("' , weight = '");
			message.append(fontDescriptor.getFontWeight());
			message.append("')");
		}

		message.append(".");

		return new FontRuntimeException(message.toString());
	}

	/**
	 * Logs the font mapping.
	 *
	 * @param originalName the original name of the font used in the document. Only used for
	 * reporting.
	 * @param newName
	 * @param style
	 * @param weight
	 * @param info
	 * @param isStrict
	 */
	private void logFontMapping(String originalName, String newName, String style, int weight,
		org.apache.pdfbox.pdmodel.font.FontInfo info, boolean isStrict)
	{
		StringBuilder message = new StringBuilder("PDF font reference '");

		message.append(originalName);
		message.append("' mapped to font: ");
		message.append("name = '");
		message.append(newName);
		message.append("' , style = '");
		message.append(style);
		message.append("' , weight = '");
		message.append(weight);
		message.append("' using '");

		if (info instanceof FOPFontInfo)
		{
			message.append(((FOPFontInfo) info).getEmbedFileName());
		}
		else
		{
			message.append(info.getPostScriptName());
		}

		message.append("'");

		if (isStrict)
		{
			LOG.debug(message.toString());
		}
		else
		{
			LOG.info(message.toString());
		}
	}

	/**
	 * A list of names with the advantage that it doesn't contain duplicates. The order is
	 * preserved.
	 */
	private static class NamesList implements Iterable<String>
	{
		private final List<String> mList = new ArrayList<>();
		private final Set<String> mSet = new HashSet<>();

		/**
		 * Adds the name if it's not already present.
		 *
		 * @param name
		 */
		public void add(String name)
		{
			// A null family is skipped. The set rejects duplicates while the list keeps
			// first-insertion order.
			if ((name != null) && mSet.add(name))
			{
				mList.add(name);
			}
		}

		@Override
		public Iterator iterator()
		{
			return mList.iterator();
		}
	}

	/**
	 * A list of weights where the weights occur at most one time in the list.
	 */
	private static class WeightList implements Iterable<Integer>
	{
		private final List<Integer> mList = new ArrayList<>();
		private final Set<Integer> mSet = new HashSet<>();

		/**
		 * Adds the value if it is positive and it's not already present.
		 *
		 * @param value
		 */
		public void add(int value)
		{
			// Non-positive weights are ignored, so a missing descriptor weight of 0 adds nothing.
			if (value > 0)
			{
				Integer valueInst = value;
				if (mSet.add(valueInst))
				{
					mList.add(valueInst);
				}
			}
		}

		@Override
		public Iterator iterator()
		{
			// An empty list gets 400 on first iteration, so the lookup always tries at least one
			// weight and the error message lists it.
			if (mSet.size() <= 0)
			{
				add(400);
			}
			return mList.iterator();
		}
	}
}
