/*
 * Adapts an Apache FOP FontInfo to the editor's FontService, so that layout metrics, AWT fonts,
 * embeddable font streams and font lists all come from the fonts registered in FOP. A family name
 * plus a style bit mask is turned into a FOP FontTriplet by getFontTriplet, and that triplet is
 * the key for every lookup. getFontMetric returns a CachedFontMetrics around the nested
 * FopFontAccessor, which asks FOP for a sized Font instance on each query. Font lists are pushed
 * to registered listeners on request or returned as a FontSet, and the configured editor font
 * names take precedence over FOP's own triplets.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.resource.font.CachedFontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.FontService;
import de.dorrevia.mtext.tonic.resource.font.FontServiceListener;
import de.dorrevia.mtext.tonic.utils.shared.font.FontSet;
import de.dorrevia.mtext.tonic.utils.shared.font.GenericFontSet;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.fonts.Base14Font;
import org.apache.fop.fonts.CustomFont;
import org.apache.fop.fonts.FontDescriptor;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontMetricsLeading;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.LazyFont;
import org.apache.fop.render.java2d.CustomFontMetricsMapper;
import org.apache.fop.render.java2d.FontMetricsMapper;

public class FopFontService implements FontService
{
    /**
     * Shared with every FopFontAccessor created here; all metric, AWT and stream lookups go
     * through it.
     */
    private final FontInfo mFontInfo;

    /**
     * Notified in insertion order by retrieveAvailableFontMetrics; null is never added, but the
     * same listener can be added twice and is then notified twice.
     */
    private final List<FontServiceListener> mFontServiceListeners = new ArrayList<>();

    /**
     * The names of the fonts that will be available in the editor, eventually different from the fonts really
     * registered in FOP. To ensure consistent document previews these fonts must be available in FOP.
     */
    private final List<String> mAvailableEditorFonts;

    /**
     * External font names mapped to already known font names, used to include additional fonts in font chooser etc.
     */
    private final Map<String, String> mFontNameAliases;

    /**
     * Without editor fonts or aliases, font lists are built from FOP's registered triplets and
     * getFontNameAliases returns null.
     */
    public FopFontService(FontInfo fontInfo)
    {
        this(fontInfo, null, null);
    }

    public FopFontService(FontInfo fontInfo, List<String> availableEditorFonts, Map<String, String> fontNameAliases)
    {
        mFontInfo = fontInfo;
        mAvailableEditorFonts = availableEditorFonts;
        mFontNameAliases = fontNameAliases;
    }

    public FontInfo getFontInfo()
    {
        return mFontInfo;
    }

    @Override
    public FontMetrics getFontMetric(FontMetricsKey font) throws MissingFontException
    {
        // Only an exact triplet match is accepted, so a family registered only in bold gives a
        // MissingFontException for the plain style instead of a substituted font.
        final FontTriplet triplet = getFontTriplet(font.getFamilyName(), font.getStyle());
        if (!mFontInfo.getFontTriplets().containsKey(triplet))
            throw new MissingFontException(font);
        // The accessor holds no font itself; each metric call resolves a FOP Font for the
        // requested size.
        return new CachedFontMetrics(new FopFontAccessor(mFontInfo, triplet));
    }

    private FontTriplet getFontTriplet(String fontFamilyName, int fontStyle)
    {
        // Maps the two style bits to FOP's style string and weight: ITALICS and BOLD both set on
        // "Arial" gives ("Arial", "italic", 700), and no bits gives ("Arial", "normal", 400). Any
        // other bits in the mask are ignored.
        final boolean italics = (FontStyle.ITALICS.mask() & fontStyle) != 0;
        final boolean bold = (FontStyle.BOLD.mask() & fontStyle) != 0;
        return new FontTriplet(fontFamilyName, italics ? "italic" : "normal", bold ? 700 : 400);
    }

    @Override
    public Font getAwtFont(String fontFamilyName, int size, int fontStyle)
    {
        final FontTriplet triplet = getFontTriplet(fontFamilyName, fontStyle);
        // Unlike getFontMetric there is no containsKey check here; the key comes from FOP's lookup
        // with default fallback, so an unregistered triplet does not stop the call.
        final String fontKey = mFontInfo.getInternalFontKeyOrDefault(triplet);
        Object metricsFor = mFontInfo.getMetricsFor(fontKey, false);
        // Custom and lazily loaded fonts are wrapped so they expose a java.awt.Font; metrics that
        // are already a FontMetricsMapper pass straight through, and anything else ends in null.
        if (metricsFor instanceof LazyFont) metricsFor = new CustomFontMetricsMapper((LazyFont) metricsFor);
        else if (metricsFor instanceof CustomFont) metricsFor = new CustomFontMetricsMapper((CustomFont) metricsFor);
        if (metricsFor instanceof FontMetricsMapper) {
            // FOP sizes are in millipoints, so a 12 point request asks for 12000.
            return ((FontMetricsMapper) metricsFor).getFont(size * 1000);
        }
        // Unable to retrieve Java font
        return null;
    }

    @Override
    public InputStream getFontResource(FontMetricsKey font) throws IOException
    {
        final FontTriplet triplet = getFontTriplet(font.getFamilyName(), font.getStyle());
        final String fontKey = mFontInfo.getInternalFontKeyOrDefault(triplet);
        org.apache.fop.fonts.FontMetrics metrics = mFontInfo.getMetricsFor(fontKey, false);
        // Only fonts that describe an embeddable file backed by a StreamSource yield a stream;
        // other metrics and other source kinds fall through to the IOException.
        if (metrics instanceof FontDescriptor) {
            final Source source = ((FontDescriptor) metrics).getEmbedFileSource();
            if (source instanceof StreamSource) {
                return ((StreamSource) source).getInputStream();
            }
        }
        throw new IOException("Unable to load font stream for " + font);
    }

    @Override
    public void retrieveAvailableFontMetrics()
    {
        // With no listeners the font list is not built at all.
        if (!mFontServiceListeners.isEmpty()) {
            final Map<FontTriplet, String> fontTriplets = mFontInfo.getFontTriplets();
            final Set<FontMetricsKey> fontKeys = new HashSet<>();
            // Configured editor fonts take precedence and are reported with style 0 only, so no
            // bold or italic keys appear in that case.
            if (mAvailableEditorFonts != null) {

                for (String alias : mAvailableEditorFonts) {
                    fontKeys.add(new FontMetricsKey(alias, 0));
                }
            } else {
                for (FontTriplet triplet : fontTriplets.keySet()) {
                    int style = 0;
                    if ("italic".equals(triplet.getStyle()))
                        style |= FontStyle.ITALICS.mask();
                    // Reverses getFontTriplet: weight 700 becomes BOLD, but so does any weight
                    // above 400, such as 600, while 400 and below stay regular.
                    if (triplet.getWeight() > 400)
                        style |= FontStyle.BOLD.mask();
                    fontKeys.add(new FontMetricsKey(triplet.getName(), style));
                }
            }
            // Every listener receives the same set instance, synchronously on the calling thread.
            for (FontServiceListener l : mFontServiceListeners) {
                l.availableFontMetricsLoaded(fontKeys);
            }
        }
    }

    @Override
    public Map<String, String> getFontNameAliases()
    {
        return mFontNameAliases;
    }

    @Override
    public void addFontServiceListener(FontServiceListener listener)
    {
        if (listener != null)
            mFontServiceListeners.add(listener);
    }

    @Override
    public void removeFontServiceListener(FontServiceListener listener)
    {
        mFontServiceListeners.remove(listener);
    }

    @Override
    public boolean hasPendingRequests()
    {
        return false;
    }

    @Override
    public FontSet getFontSet()
    {
        final GenericFontSet genericFontSet = new GenericFontSet();
        final Set<String> available = new HashSet<>();
        // Same source choice as retrieveAvailableFontMetrics, but only family names are collected,
        // so all styles of one family collapse to a single entry.
        if (mAvailableEditorFonts != null) {
            available.addAll(mAvailableEditorFonts);
        } else {
            for (FontTriplet triplet : mFontInfo.getFontTriplets().keySet()) {
                available.add(triplet.getName());
            }
        }
        genericFontSet.setAvailable(available);
        // Aliases are passed on as held, which is null when the one-argument constructor was used.
        genericFontSet.setAliases(mFontNameAliases);
        return genericFontSet;
    }

    @Override
    public void getCodePageCharacters(String codePage, Consumer<String> consumer)
    {
        // The consumer is called exactly once: with the character list, or with null after a
        // RuntimeException has been logged.
        CodePageBuilder builder = new CodePageBuilder();
        try {
            consumer.accept(builder.buildAvailableCharList(codePage));
        } catch (RuntimeException e) {
            Debug.warnException("Unable to build a list of available characters for '" + codePage + "'", e);
            consumer.accept(null);
        }
    }

    @Override
    public de.dorrevia.mtext.tonic.utils.shared.font.FontInfo getFontInfo(String family)
    {
        return null;
    }

    /**
     * Fraction of the font height used as line leading when FOP supplies none.
     */
    private static final double LEADING = 0.03;

    /**
     * Rounds 3% of the height: a height of 12000 gives 360, and a height of 10 gives 0.3, rounded
     * to 0.
     */
    public static int getLeading(int fontHeight)
    {
        return (int) Math.round(LEADING * fontHeight);
    }

    /**
     * Answers metric queries for one triplet by asking FontInfo for a Font instance of the
     * requested size on every call; results are in FOP's units.
     */
    private static class FopFontAccessor implements FontMetrics
    {

        private final FontInfo mFontInfo;
        private final FontTriplet mTriplet;

        FopFontAccessor(FontInfo fontInfo, FontTriplet triplet)
        {
            mFontInfo = fontInfo;
            mTriplet = triplet;
        }

        public String getFontFamily()
        {
            return mTriplet.getName();
        }

        public int getCharWidth(char c, int fontSize)
        {
            final org.apache.fop.fonts.Font font = getFont(fontSize);
            // Missing glyphs are reported as -1 so callers can tell them apart, whereas
            // getDefaultCharWidth returns whatever width FOP gives for the character.
            final int width = font.hasChar(c) ? font.getCharWidth(c) : -1;
            return width;
        }

        public boolean isBase14Font()
        {
            // The metrics type does not depend on the size, so the size is fixed at 1.
            return getFont(1).getFontMetrics() instanceof Base14Font;
        }

        public int getDefaultCharWidth(char c, int fontSize)
        {
            return getFont(fontSize).getCharWidth(c);
        }

        private org.apache.fop.fonts.Font getFont(int fontSize)
        {
            return mFontInfo.getFontInstance(mTriplet, fontSize);
        }

        public int getAscent(int fontSize)
        {
            final org.apache.fop.fonts.Font font = getFont(fontSize);
            return getAscent(font);
        }

        private int getAscent(org.apache.fop.fonts.Font font)
        {
            return font.getMaxAscent();
        }

        public int getDescent(int fontSize)
        {
            final org.apache.fop.fonts.Font font = getFont(fontSize);
            return getDescent(font);
        }

        private int getDescent(org.apache.fop.fonts.Font font)
        {
            // FOP reports the descender below the baseline as a negative value, and the absolute
            // value lets it add up with the ascent.
            return Math.abs(font.getDescender());
        }

        public int getLeading(int fontSize)
        {
            final org.apache.fop.fonts.Font font = getFont(fontSize);
            final org.apache.fop.fonts.FontMetrics fontMetrics = font.getFontMetrics();
            // A non-negative leading from the font is divided by 1000 with integer truncation; a
            // negative value, or metrics without leading support, fall back to 3% of the ascender
            // plus descender height.
            if (fontMetrics instanceof FontMetricsLeading) {
                int leading = ((FontMetricsLeading) fontMetrics).getLeading(fontSize);
                if (leading >= 0) {
                    return leading / 1000;
                }
            }
            return FopFontService.getLeading(font.getAscender() + Math.abs(font.getDescender()));
        }

        private int getCharHeight(org.apache.fop.fonts.Font font)
        {
            return getAscent(font) + getDescent(font);
        }

        public int getLineHeight(int fontSize)
        {
            final org.apache.fop.fonts.Font font = getFont(fontSize);
            final int charHeight = getCharHeight(font);
            // The character height here uses the maximum ascent, while the fallback leading in
            // getLeading is computed from the plain ascender.
            return charHeight + getLeading(fontSize);
        }

        @Override
        public int getUnderlineOffset(int fontSize)
        {
            // Made positive like the descent, because the underline position lies below the
            // baseline.
            return Math.abs(getFont(fontSize).getUnderlinePosition());
        }

        @Override
        public int getUnderlineThickness(int fontSize)
        {
            return getFont(fontSize).getUnderlineThickness();
        }

        @Override
        public int hasChar(char c)
        {
            // Glyph coverage does not depend on the size, so a fixed 1000 is queried, and the
            // result is 1 or 0 instead of a boolean.
            return getFont(1000).hasChar(c) ? 1 : 0;
        }
    }
}
