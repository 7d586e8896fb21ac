/*
 * Resolves fonts named in a PDF to fonts registered in FOP's FontInfo, serving as PDFBox's
 * FontMapper. Each of the three PDFBox entry points calls findFont with the font formats it
 * accepts. findFont strips the subset prefix and derives candidate family names, weights and a
 * style from the name and the font descriptor. It tries them through getFont and getFontInfo until
 * a lookup yields a font in an accepted format. When every attempt fails, it returns a placeholder
 * for predefined fonts and otherwise logs and throws a FontRuntimeException.
 */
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

public class CustomFontMapper implements FontMapper {

    protected static Log LOG = LogFactory.getLog(CustomFontMapper.class);

    /**
     * All keyword lists are lower case because removeKeywords matches them against the lower-cased
     * font name, so an upper-case letter in an entry would never match.
     */
    public static final String[] FONT_NAME_BOLD_KEYWORDS =
            {"bold", "heavy", "black", "fett"}; // TODO Add other keywords like 'Super', ... ?
    public static final String[] FONT_NAME_NORMAL_KEYWORDS =
            {"regular"};
    public static final String[] FONT_NAME_LIGHT_KEYWORDS =
            {"light"}; // TODO Add other keywords like 'Demi', ... ?
    public static final String[] FONT_NAME_ITALIC_KEYWORDS =
            {"italic", "oblique", "cursive"};
    /**
     * These qualifiers carry no weight of their own and are dropped after the weight words, so
     * 'Foo-SemiBold' first loses 'Bold' and then 'Semi', leaving 'Foo'.
     */
    public static final String[] FONT_NAME_EMPTY_KEYWORDS =
            {"extra", "ultra", "halb", "semi", "demi"};
    public static final String[] FONT_NAME_SEPARATORS =
            {"-", " ", ","}; // TODO Add all other separators

    /**
     * Accepted formats per entry point; getFontInfo discards any match whose format is not in the
     * array it is given.
     */
    private static final FontFormat[] FONT_FORMATS_TTF = new FontFormat[] {
            FontFormat.TTF
    };
    private static final FontFormat[] FONT_FORMATS_TTF_OTF = new FontFormat[] {
            FontFormat.TTF, FontFormat.OTF
    };
    private static final FontFormat[] FONT_FORMATS_ALL = new FontFormat[] {
            FontFormat.TTF, FontFormat.OTF, FontFormat.PFB
    };

    private FontInfo mFontsInfo;
    /**
     * When false, findFont tries one extra non-strict FOP lookup before giving up; the flag also
     * chose the predicate below.
     */
    private boolean mIsLoopUpStrict;
    private Predicate<String> mIsFontUsablePredicate;

    public CustomFontMapper(FontInfo fontsInfo, boolean strictLookUp) {
        mFontsInfo = fontsInfo;
        mIsLoopUpStrict = strictLookUp;
        mIsFontUsablePredicate = strictLookUp ? fontsInfo.getPredicateNotNull() : fontsInfo.getPredicateIsFontDescriptor();
    }

    @Override
    public FontMapping<TrueTypeFont> getTrueTypeFont(String baseFont, PDFontDescriptor fontDescriptor) {
        // The cast assumes a font found under the TTF format is a TrueTypeFont; false marks the
        // mapping as not a fallback.
        FontBoxFont font = findFont(FONT_FORMATS_TTF, baseFont, fontDescriptor);
        return new FontMapping((TrueTypeFont) font, false);
    }

    @Override
    public FontMapping<FontBoxFont> getFontBoxFont(String baseFont, PDFontDescriptor fontDescriptor) {
        FontBoxFont font = findFont(FONT_FORMATS_ALL, baseFont, fontDescriptor);
        return new FontMapping(font, false);
    }

    @Override
    public CIDFontMapping getCIDFont(String baseFont, PDFontDescriptor fontDescriptor, PDCIDSystemInfo cidSystemInfo) {
        // OpenTypeFont is tested first because it is a subclass of TrueTypeFont; any other result
        // goes into the TrueType slot.
        FontBoxFont font = findFont(FONT_FORMATS_TTF_OTF, baseFont, fontDescriptor);

        // TODO: Check CIDSystemInfo
        return font instanceof OpenTypeFont ?
                new CIDFontMapping((OpenTypeFont)font, null, false) :
                new CIDFontMapping(null, (TrueTypeFont)font, false);
    }

    /**
     * Tries candidates from narrowest to broadest, and the first font getFont returns wins, so the
     * order in which names and weights are added decides the face. Example:
     * 'ABCDEF+Arial-BoldItalic' becomes 'Arial-BoldItalic', which is tried as is, then keyword
     * stripping yields family 'Arial' with style italic and weight 700 after the descriptor's
     * weight.
     */
    private FontBoxFont findFont(final FontFormat[] formats, final String originalName, final PDFontDescriptor fontDescriptor) {
        // Strip the subset prefix (e.g. "ABCDEF+")
        int i = originalName.indexOf('+');
        // Everything after the first '+' is kept; a name without '+' is used unchanged.
        String noPrefixName = i < 0 ? originalName : originalName.substring(i + 1);

        String cookedName = noPrefixName;

        FontBoxFont font = getFont(originalName, cookedName, cookedName, "normal", 400, formats);
        if (font != null) {
            return font;
        }

        String reducedName = removeKeywords(cookedName, FONT_NAME_SEPARATORS);
        font = getFont(originalName, cookedName, reducedName, "normal", 400, formats);
        if (font != null) {
            return font;
        }

        // Try with data from the font descriptor:
        int weight = fontDescriptor == null ? 0 : Math.round(fontDescriptor.getFontWeight());
        if (weight < 700 && fontDescriptor != null && fontDescriptor.isForceBold()) {
            weight = 700;
        }
        String style = fontDescriptor != null && fontDescriptor.isItalic() ? "italic" : "normal";
        String family = fontDescriptor == null ? null : fontDescriptor.getFontFamily();

        // Both lists drop duplicates and keep insertion order, so the descriptor's family and
        // weight are tried first; a null family is ignored.
        NamesList names = new NamesList();
        WeightList weights = new WeightList();

        names.add(family);
        weights.add(weight);

        // removeKeywords returns the same String object when nothing is removed, so the reference
        // test detects a change. Example: 'Arial-BoldItalic' loses 'Bold' below (weight 700,
        // 'ArialItalic'), then 'Italic' (style italic, 'Arial').
        String result = removeKeywords(cookedName, FONT_NAME_LIGHT_KEYWORDS, true);
        if (result != cookedName) { weights.add(200); cookedName = result; }

        result = removeKeywords(cookedName, FONT_NAME_NORMAL_KEYWORDS, true);
        if (result != cookedName) { weights.add(400); cookedName = result; }

        result = removeKeywords(cookedName, FONT_NAME_BOLD_KEYWORDS, true);
        if (result != cookedName) { weights.add(700); cookedName = result; }

        // checkAll is false, so only the first italic keyword found is removed; a match sets
        // italic whatever the descriptor said.
        result = removeKeywords(cookedName, FONT_NAME_ITALIC_KEYWORDS, false);
        if (result != cookedName) { style = "italic"; cookedName = result; }

        cookedName = removeKeywords(cookedName, FONT_NAME_EMPTY_KEYWORDS, true);

        names.add(cookedName);

        result = removeKeywords(cookedName, FONT_NAME_SEPARATORS);
        names.add(result);
        // Every name is tried with every weight, names outermost; cookedName is passed as the font
        // name each time, so it is what createFontInfo and the log receive.
        for (String name : names) {
            for (Integer w : weights) {
                font = getFont(originalName, cookedName, name, style, w, formats);
                if (font != null) {
                    return font;
                }
            }
        }

        // Non-strict fallback: look up the full name without the subset prefix
        // using the non-strict FOP font lookup.
        if (!mIsLoopUpStrict) {
            font = getFont(originalName, noPrefixName, noPrefixName, "normal", 400, formats, false);
            if (font != null) {
                return font;
            }
        }

        // Built after the loop, so the weights it lists include a 400 that WeightList added if it
        // was empty. Names classed as predefined get the font from createDummyFont, which is
        // handed this exception.
        FontRuntimeException notFoundException = createFontNotFoundException(originalName, noPrefixName, cookedName, names, weights, fontDescriptor);
        if (PredefinedFontsWorkaround.isPredefinedFont(originalName)) {
            return PredefinedFontsWorkaround.createDummyFont(originalName, notFoundException);
        } else{
            throwFontNotFoundException(notFoundException);
            // Reached only if the call above returns, which it does not since it always throws;
            // the statement satisfies the return type.
            return null;
        }
    }

    /**
     * Logs at warn level before throwing, so the failure is recorded even where a caller catches
     * the exception.
     */
    static void throwFontNotFoundException(FontRuntimeException notFoundException) {
        LOG.warn(notFoundException.getLocalizedMessage());
        throw notFoundException;
    }

    private FontBoxFont getFont(final String originalName, final String fontName, final String familyName,
                                final String style, final int weight, final FontFormat[] formats) {
        return getFont(originalName, fontName, familyName, style, weight, formats, true);
    }

    private FontBoxFont getFont(final String originalName, final String fontName, final String familyName,
                                final String style, final int weight, final FontFormat[] formats,
                                boolean strict) {
        if (familyName == null) return null;

        org.apache.pdfbox.pdmodel.font.FontInfo info = getFontInfo(fontName, familyName, style, weight, formats, strict);
        if (info == null) return null;
        FontBoxFont font = info.getFont();
        if (font == null) return null;

        // logFontMapping logs at debug level when the looked-up family equals the font name, and
        // at info level otherwise.
        logFontMapping(originalName, fontName, style, weight, info, familyName.equals(fontName));

        return font;
    }

    private org.apache.pdfbox.pdmodel.font.FontInfo getFontInfo(final String fontName, final String familyName,
                                                                final String style, final int weight,
                                                                final FontFormat[] formats, boolean strict) {
        // Each step below returns null on a missing triplet, key, metrics or info, which findFont
        // treats as no match.
        FontTriplet triplet = strict ?
                mFontsInfo.fontLookupStrict(familyName, style, weight, mIsFontUsablePredicate) :
                mFontsInfo.fontLookup(familyName, style, weight, mIsFontUsablePredicate);
        if (triplet == null) return null;
        String key = mFontsInfo.getInternalFontKey(triplet);
        if (key == null) return null;
        FontMetrics fontMetrics = mFontsInfo.getMetricsFor(key);
        if (fontMetrics == null) return null;
        org.apache.pdfbox.pdmodel.font.FontInfo info = FOPFontInfo.createFontInfo(fontMetrics, fontName);
        if (info == null) return null;

        // A font FOP resolves in a format the caller does not accept is rejected here, and
        // findFont moves on to the next candidate.
        FontFormat fontFormat = info.getFormat();
        for (FontFormat format : formats) {
            if (format == fontFormat) {
                return info;
            }
        }
        return null;
    }

    /**
     * Removes the last case-insensitive occurrence of each keyword together with separators just
     * before it, returning after the first removal when checkAll is false. Separators are checked
     * once each in array order, so 'Foo -Bold' loses both '-' and ' ', while 'Foo- Bold' keeps its
     * '-'.
     */
    private String removeKeywords(String original, String[] keywords, boolean checkAll) {
        String result = original;
        for (String keyword : keywords) {
            int i = result.toLowerCase().lastIndexOf(keyword);
            if (i >= 0) {
                String before = result.substring(0, i);
                String after = result.substring(i + keyword.length(), result.length());
                for (String delim : FONT_NAME_SEPARATORS) {
                    if (before.toLowerCase().endsWith(delim)) {
                        before = before.substring(0, before.length() - delim.length());
                    }
                }
                result = before.concat(after);
                if (!checkAll) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Deletes every case-insensitive occurrence of each keyword, rescanning after each deletion,
     * so 'Times New Roman' becomes 'TimesNewRoman' and 'A--B' becomes 'AB'.
     */
    private String removeKeywords(String original, String[] keywords) {
        String result = original;
        for (String keyword : keywords) {
            int i = result.toLowerCase().indexOf(keyword);
            while (i >= 0) {
                String before = result.substring(0, i);
                String after = result.substring(i + keyword.length(), result.length());
                result = before.concat(after);
                i = result.toLowerCase().indexOf(keyword);
            }
        }

        return result;
    }

    /**
     * The message lists the prefix-free name, each tested name and weight in brackets, the full
     * name when it had a prefix, and descriptor details when one exists.
     */
    private FontRuntimeException createFontNotFoundException(String originalName, String noPrefixName, String cookedName, NamesList names, WeightList weights, PDFontDescriptor descriptor) {
        StringBuilder message = new StringBuilder("Rendering font for external PDF font '");
        message.append(noPrefixName);
        message.append("' not found.");

        message.append(" Tested alternative names: ");
        for (String name : names) {
            message.append("[");
            message.append(name);
            message.append("]");
        }

        message.append(" and weights: ");
        for (Integer weight : weights) {
            message.append("[");
            message.append(weight);
            message.append("]");
        }

        if (!originalName.equals(noPrefixName)) {
            message.append(" (original full name = '");
            message.append(originalName);
            message.append("')");
        }

        if (descriptor != null) {
            message.append(" (descriptor: name = '");
            message.append(descriptor.getFontName());
            message.append("' , family = '");
            message.append(descriptor.getFontFamily());
            message.append("' , weight = '");
            message.append(descriptor.getFontWeight());
            message.append("')");
        }
        message.append(".");

        return new FontRuntimeException(message.toString());
    }

    /**
     * The font file is named by getEmbedFileName for the imported FOPFontInfo type, otherwise by
     * the PostScript name.
     */
    private void logFontMapping(String originalName, String newName, String style, int weight, org.apache.pdfbox.pdmodel.font.FontInfo info, boolean isStrict) {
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
        if (info instanceof FOPFontInfo) {
            message.append(((FOPFontInfo)info).getEmbedFileName());
        }
        else {
            message.append(info.getPostScriptName());
        }
        message.append("'");

        if (isStrict) {
            LOG.debug(message.toString());
        }
        else {
            LOG.info(message.toString());
        }
    }

    /**
     * Keeps names in first-added order, ignoring null and repeats, so no candidate name is looked
     * up twice.
     */
    private static class NamesList implements Iterable<String> {
        private final List<String> mList = new ArrayList<>();
        private final Set<String> mSet = new HashSet<>();

        public void add(String name) {
            if (name != null && mSet.add(name)) {
                mList.add(name);
            }
        }

        @Override
        public Iterator iterator() {
            return mList.iterator();
        }
    }


    /**
     * Keeps positive weights in first-added order without repeats; a zero weight, as from a
     * missing descriptor, is ignored.
     */
    private static class WeightList implements Iterable<Integer> {
        private final List<Integer> mList = new ArrayList<>();
        private final Set<Integer> mSet = new HashSet<>();

        public void add(int value) {
            if (value > 0) {
                Integer valueInst = value;
                if (mSet.add(valueInst)) {
                    mList.add(valueInst);
                }
            }
        }

        /**
         * An empty list first gets 400, so the loop always tries at least one weight; the 400
         * stays in the list afterwards.
         */
        @Override
        public Iterator iterator() {
            if (mSet.size() <= 0) {
                add(400);
            }
            return mList.iterator();
        }
    }
}
