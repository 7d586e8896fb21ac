/*
 * Adapts an Apache FOP FontInfo to the editor's FontService. Bold and italic style bits become FOP
 * font triplets, and metric queries go through a FopFontAccessor wrapped in CachedFontMetrics,
 * which asks FOP for a font instance at each requested size. The configured editor-font list
 * decides which fonts retrieveAvailableFontMetrics and getFontSet report; when it is null, both
 * fall back to every triplet FOP knows. Listeners must be registered before
 * retrieveAvailableFontMetrics is called, because it notifies them synchronously and does nothing
 * when none are registered.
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

/**
 * FontService implementation that obtains font informations from Fop.
 */
public class FopFontService implements FontService
{
    /**
     * Shared with every FopFontAccessor created by getFontMetric, so all metrics read the same FOP
     * font registry.
     */
    private final FontInfo                   mFontInfo;
    /**
     * Notified in registration order by retrieveAvailableFontMetrics; the same listener can appear
     * more than once.
     */
    private final List<FontServiceListener>  mFontServiceListeners = new ArrayList<>();
    /**
     * Null selects the fallback to all FOP triplets in retrieveAvailableFontMetrics and
     * getFontSet.
     */
    private final List<String>               mAvailableEditorFonts;
    /**
     * May be null; it is handed out unchanged by getFontNameAliases and getFontSet.
     */
    private final Map<String, String>        mFontNameAliases;

    /** The font extra leading as a proportion of the font height. */
    private static final double LEADING = 0.03;

    /**
     * Constructs a new FopFontService.
     *
     * @param fontInfo The FontInfo support will be based on.
     */
    public FopFontService(FontInfo fontInfo)
    {
        // Without an editor-font list, retrieveAvailableFontMetrics and getFontSet report every Fop
        // font triplet instead.
        this(fontInfo, null, null);
    }

    /**
     * The list and map are stored as given, so later changes by the caller are seen by this
     * service.
     */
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
        // For example, family "Arial" with ITALICS|BOLD becomes ("Arial", "italic", 700); an exact
        // match is required here, unlike getAwtFont and getFontResource, which fall back to FOP's
        // default font.
        FontTriplet triplet = getFontTriplet(font.getFamilyName(), font.getStyle());
        if (!mFontInfo.getFontTriplets().containsKey(triplet))
            throw new MissingFontException(font);
        // A new cached wrapper is built on every call, so caching only lasts as long as the caller
        // keeps the returned object.
        return new CachedFontMetrics(new FopFontAccessor(mFontInfo, triplet));
    }

    /**
     * Only the ITALICS and BOLD bits matter; every other style bit yields the same triplet, and
     * the weight is always 400 or 700.
     */
    private FontTriplet getFontTriplet(String fontFamilyName, int fontStyle)
    {
        boolean italics = (FontStyle.ITALICS.mask() & fontStyle) != 0;
        boolean bold = (FontStyle.BOLD.mask() & fontStyle) != 0;
        return new FontTriplet(fontFamilyName, italics ? "italic" : "normal", bold ? 700 : 400);

    }

    /**
     * An unknown triplet resolves to FOP's default font key, so this returns the default font
     * rather than failing.
     */
    public Font getAwtFont(String fontFamilyName, int size, int fontStyle)
    {
        FontTriplet triplet = getFontTriplet(fontFamilyName, fontStyle);
        String fontKey = mFontInfo.getInternalFontKeyOrDefault(triplet);
        org.apache.fop.fonts.FontMetrics metrics = mFontInfo.getMetricsFor(fontKey, false);
        // Lazy and custom fonts are wrapped so they pass the FontMetricsMapper check below; the
        // size is multiplied by 1000 because FOP sizes are in millipoints, so 12 becomes 12000.
        // Any other metrics type gives null.
        if (metrics instanceof LazyFont)
            metrics = new CustomFontMetricsMapper((LazyFont)metrics);
        else if (metrics instanceof CustomFont)
            metrics = new CustomFontMetricsMapper((CustomFont)metrics);
        if (metrics instanceof FontMetricsMapper)
            return ((FontMetricsMapper)metrics).getFont(size *1000);
        return null;
    }

    /**
     * Succeeds only when the resolved metrics are a FontDescriptor whose embed source is a
     * StreamSource; every other case ends in the IOException.
     */
    public InputStream getFontResource(FontMetricsKey font) throws IOException
    {
        FontTriplet triplet = getFontTriplet(font.getFamilyName(), font.getStyle());
        String fontKey = mFontInfo.getInternalFontKeyOrDefault(triplet);
        org.apache.fop.fonts.FontMetrics metrics = mFontInfo.getMetricsFor(fontKey, false);
        if (metrics instanceof FontDescriptor)
        {
            Source source = ((FontDescriptor)metrics).getEmbedFileSource();
            if (source instanceof StreamSource)
            {
                return ((StreamSource)source).getInputStream();
            }
        }
        throw new IOException("Unable to load font stream for "+font);
    }

    /**
     * Notifies the registered listeners about the available fonts:
     * the configured editor fonts, or all font triplets known to Fop if none are configured.
     * {@link FontServiceListener#availableFontMetricsLoaded} is just called
     * which allows to setup things like the FontResolver besides the FontService.
     */
    @Override
    public void retrieveAvailableFontMetrics()
    {
        // Listeners added after this early return get nothing until the method is called again.
        if (mFontServiceListeners.isEmpty())
            return;

        Map<FontTriplet, String> fontTriplets = mFontInfo.getFontTriplets();

        HashSet<FontMetricsKey> fontKeys = new HashSet<>();
        if (mAvailableEditorFonts != null)
        {
            for (String alias : mAvailableEditorFonts)
            {
                // Editor fonts are announced only with style 0 (plain), and the HashSet drops
                // repeated names.
                fontKeys.add(new FontMetricsKey(alias, 0));
            }
        }
        else
        {
            // Fall back to add all font triples found in FopFontInfo
            for (FontTriplet triplet : fontTriplets.keySet()) {
                // This is the inverse of getFontTriplet, but looser: any weight above 400 counts
                // as bold, so a 600 triplet is reported as bold, while getFontMetric would then
                // look up 700.
                int style = 0;
                if ("italic".equals(triplet.getStyle()))
                    style |= FontStyle.ITALICS.mask();
                if (triplet.getWeight()>400)
                    style |= FontStyle.BOLD.mask();
                fontKeys.add(new FontMetricsKey(triplet.getName(), style));
            }
        }
        // Every listener receives the same mutable set instance.
        for (FontServiceListener l : mFontServiceListeners)
        {
            l.availableFontMetricsLoaded(fontKeys);
        }
    }

    /**
     * @return Aliases for the available font names as a map from old font name to new font name
     */
    @Override
    public Map<String, String> getFontNameAliases()
    {
        return mFontNameAliases;
    }

    @Override
    public void addFontServiceListener(FontServiceListener listener)
    {
        // Null is ignored, but duplicates are not, so a listener added twice is notified twice;
        // remove drops only one occurrence.
        if (listener!=null)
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
        // All work here is synchronous, so nothing is ever pending.
        return false;
    }

    /**
     * Gets the FontSet based on information at construction time.
     * Does not reflect any information fetched later.
     *
     * @return The FontSet.
     */
    @Override
    public FontSet getFontSet()
    {
        // Like retrieveAvailableFontMetrics, this offers only family names without styles, taken
        // from the editor list or from all FOP triplets.
        GenericFontSet genericFontSet = new GenericFontSet();
        HashSet<String> available = new HashSet<>();
        if (mAvailableEditorFonts != null)
        {
            available.addAll(mAvailableEditorFonts);
        }
        else
        {
            // Fall back to the names of all font triples found in FopFontInfo
            for (FontTriplet triplet : mFontInfo.getFontTriplets().keySet())
                available.add(triplet.getName());
        }
        genericFontSet.setAvailable(available);
        genericFontSet.setAliases(mFontNameAliases);
        return genericFontSet;
    }

    @Override
    public de.dorrevia.mtext.tonic.utils.shared.font.FontInfo getFontInfo(String family)
    {
        // not supported
        return null;
    }

    @Override
    public void getCodePageCharacters(String codePage, Consumer<String> consumer)
    {
        // The consumer receives the list, or null if building it throws a RuntimeException; a
        // RuntimeException thrown by the consumer itself is caught the same way, and the consumer
        // is then called again with null.
        CodePageBuilder builder = new CodePageBuilder();

        try
        {
            consumer.accept(builder.buildAvailableCharList(codePage));
        }
        catch (RuntimeException ex)
        {
            Debug.warnException("Unable to build a list of available characters for '"+ codePage +"'", ex);
            consumer.accept(null);
        }
    }

    /**
     * Extra leading is 3% of the height, rounded: a height of 12000 gives 360, while a height of
     * 10 gives 0.3, which rounds to 0.
     */
    public static int getLeading(int fontHeight)
    {
        return (int)Math.round(LEADING * fontHeight);
    }

    /**
     * Holds no font object; each query fetches FOP's instance for the triplet and size again, so
     * results are in FOP's units for that size.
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

        @Override
        public String getFontFamily()
        {
            return mTriplet.getName();
        }

        @Override
        public int getCharWidth(char c, int fontSize)
        {
            org.apache.fop.fonts.Font font = getFont(fontSize);
            // Returns -1 when the glyph is missing, whereas getDefaultCharWidth returns FOP's
            // width (for instance a fallback width) regardless.
            int width = font.hasChar(c) ? font.getCharWidth(c) : -1;
            return width;
        }

        @Override
        public boolean isBase14Font()
        {
            // Size 1 is enough because only the metrics class is checked, not any size-dependent
            // value.
            return getFont(1).getFontMetrics() instanceof Base14Font;
        }

        @Override
        public int getDefaultCharWidth(char c, int fontSize)
        {
            return getFont(fontSize).getCharWidth(c);
        }

        private org.apache.fop.fonts.Font getFont(int fontSize)
        {
            return mFontInfo.getFontInstance(mTriplet, fontSize);
        }

        @Override
        public int getAscent(int fontSize)
        {
            org.apache.fop.fonts.Font font = getFont(fontSize);
            return getAscent(font);
        }

        private int getAscent(org.apache.fop.fonts.Font font)
        {
            return font.getMaxAscent();
        }

        @Override
        public int getDescent(int fontSize)
        {
            org.apache.fop.fonts.Font font = getFont(fontSize);
            return getDescent(font);
        }

        private int getDescent(org.apache.fop.fonts.Font font)
        {
            // The absolute value turns FOP's descender into a positive distance below the
            // baseline.
            return Math.abs(font.getDescender());
        }

        @Override
        public int getLeading(int fontSize)
        {
            org.apache.fop.fonts.Font font = getFont(fontSize);
            org.apache.fop.fonts.FontMetrics fontMetrics = font.getFontMetrics();
            if (fontMetrics instanceof FontMetricsLeading)
            {
                // A negative value falls through to the computed default; a defined value is
                // divided by 1000 before returning.
                int leading = ((FontMetricsLeading)fontMetrics).getLeading(fontSize);
                if (leading >= 0) // negative leading value is undefined
                    return leading / 1000;
            }
            // Falls back to 3% of ascender + |descender|; for example 9000 and -3000 give 12000,
            // so the leading is 360. This uses getAscender, whereas getAscent uses getMaxAscent.
            return FopFontService.getLeading(font.getAscender() + Math.abs(font.getDescender()));
        }

        private int getCharHeight(org.apache.fop.fonts.Font font)
        {
            return getAscent(font) + getDescent(font);
        }

        @Override
        public int getLineHeight(int fontSize)
        {
            org.apache.fop.fonts.Font font = getFont(fontSize);
            int charHeight = getCharHeight(font);
            // The line height is max ascent + |descender| + leading, so it depends on the leading
            // rule above.
            return charHeight + getLeading(fontSize);
        }

        @Override
        public int getUnderlineOffset(int fontSize)
        {
            // Returned as an absolute value so the offset is a positive distance whatever sign FOP
            // reports.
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
            // Glyph availability does not depend on size, so a fixed size of 1000 is used, and the
            // result is 1 or 0 rather than a boolean.
            return getFont(1000).hasChar(c) ? 1 : 0;
        }
    }
}
