package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.format.FopFontService;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.intermediate.DestinationConfigurationHelper;
import de.dorrevia.mtext.tonic.resource.font.CachedFontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.font.FontService;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.awt.font.TransformAttribute;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the font metrics for AWT elements.
 *
 */
public class AwtFontMetricsManager extends FontMetricsManager {

    public AwtFontMetricsManager(IResourceProvider resourceProvider) {
        try {
            // A failure is only logged; the font service then stays unset and the manager is still
            // constructed.
            setFontService(new DestinationConfigurationHelper(resourceProvider).getFontService("preview"));
        } catch(Exception e) {
            Class clazz = getClass();
            ServerLoggerFactory.get().getLogger()
                    .warn(clazz.getSimpleName() + " font service load failed. " + e.getMessage());
        }
    }

    public AwtFontMetricsManager(FontService fontService) {
        setFontService(fontService);
    }

    /**
     * If MissingFontException is thrown by the configured font service, the given font
     * object will be marked as a missing font (so it can be queried later what exactly is missing) and
     * a default font is returned to avoid execution problems at various places in the code base.
     *
     * The meaning of this default is: "The user will see some result and thinks things are OK.".
     * In any case there must be a major review of product font configuration.
     *
     * If the font service returns a base-14-font, the font is treated as missing as well.
     *
     * @param font to use
     * @return font metrics
     */
    @Override
    protected FontMetrics missingFont(FontMetricsKey font) throws MissingFontException {

        try {
            FontMetrics result = super.missingFont(font);
            // A base-14 result is routed into the same fallback path as a font the service could
            // not provide.
            if(result.isBase14Font()) {
                throw new MissingFontException(font);
            }
            return result;
        } catch(MissingFontException e) {

            // Avoid stopping the process "hard". It just logs a corresponding message!
            HandlerPriorityException.globalHandler(e);

            // Map font to use as fallback, i.e. an AWT based Java font (has nothing to do with the correct font
            // metrics! It's just to avoid exceptions, spoil-markers and other instability).
            if(mMissingFonts == null) {
                // Created lazily on the first missing font; the map is not thread-safe.
                mMissingFonts = new HashMap<>();
            }
            Font awtFont = mMissingFonts.get(font);
            if(awtFont == null) {
                // Try to get default font via AWT
                awtFont = getSystemFont(font.getFamilyName(), AWT_FONT_SIZE, font.getStyle());
                mMissingFonts.put(font, awtFont);
            }

            // The AWT font is reused per key, but each call wraps it in new metrics objects.
            return new CachedFontMetrics(new AwtFontMetrics(awtFont));
        }
    }

    /**
     * Reset missing fonts to be re-evaluated in the case the {@link de.dorrevia.mtext.tonic.resource.font.FontService}
     * may provide the fonts meanwhile. This method is only for internal use.
     */
    @Override
    public void resetMissingFonts() {
        // Drops the cached metrics for every missing key so the next lookup asks the font service
        // again. The fallback AWT fonts stay in mMissingFonts and are reused if the font is still
        // missing.
        if(mMissingFonts != null) {
            for(FontMetricsKey font : mMissingFonts.keySet()) {
                removeFontMetrics(font);
            }
        }
    }

    private static final int AWT_FONT_SIZE = 10;

    // Store the fonts which are missed cannot be found.
    private Map<FontMetricsKey, Font> mMissingFonts;

    public Font getAwtFont(String fontFamilyName, double size, int style) {
        // Use the FOP font service
        FontService fontService = getFontService();

        // At the moment only the FOP font service is supported for transforming
        Font result = null;
        // The cache key is family and style only; the size is applied per call.
        FontKey key = new FontKey(fontFamilyName, style);
        if(mCachedFonts.containsKey(key)) {
            result = mCachedFonts.get(key);
            // A hit derives the exact fractional size. A miss returns the FOP font at the size
            // rounded to an int, e.g. 10.6 becomes 11.
            result = result.deriveFont((float)size);
        } else if(fontService instanceof FopFontService) {
            // Only the FOP font service can supply AWT fonts; any other service falls through to
            // the system font.
            result = ((FopFontService)fontService).getAwtFont(fontFamilyName, (int)Math.round(size), style);
            if(result != null) {
                // Null results are not cached, so a family the FOP service lacks is asked for
                // again on every call.
                mCachedFonts.put(key, result);
            }
        }
        if(result != null) {
            return result;
        }
        // System fonts are built anew on each call and are not cached.
        return getSystemFont(fontFamilyName, size, style);
    }

    private static class FontKey {

        private final String mFontFamilyName;
        private final int mFontStyle;

        FontKey(String fontFamilyName, int fontStyle) {
            mFontFamilyName = fontFamilyName;
            mFontStyle = fontStyle;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // A null family is allowed, and it hashes and compares as its own key.
            result = prime * result + ((mFontFamilyName == null) ? 0 : mFontFamilyName.hashCode());
            result = prime * result + mFontStyle;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(obj == null) {
                return false;
            }
            if(!(obj instanceof FontKey)) {
                return false;
            }
            FontKey other = (FontKey)obj;
            if(mFontFamilyName == null) {
                if(other.mFontFamilyName != null) {
                    return false;
                }
            } else if(!mFontFamilyName.equals(other.mFontFamilyName)) {
                return false;
            }
            if(mFontStyle != other.mFontStyle) {
                return false;
            }
            return true;
        }
    }

    /**
     * Concurrent map, but containsKey and get are separate calls, and a put may race with another
     * thread doing the same lookup.
     */
    private final Map<FontKey, Font> mCachedFonts = new ConcurrentHashMap<>();

    /**
     * Create a simple java.awt.Font.
     *
     * @param fontName the font as string
     * @param size font size
     * @param attrs font style flags, see {@link FontStyle}
     * @return Font
     */
    private Font getSystemFont(String fontName, double size, int attrs) {
        Map<TextAttribute, Object> textAttr = prepareTextAttributes(fontName, size, attrs);
        // The font is built from the attribute map alone, so only family, size, weight and posture
        // take effect.
        return Font.getFont(textAttr);
    }

    private Map<TextAttribute, Object> prepareTextAttributes(String fontName, double size, int attrs) {
        // Capacity 6 at load factor 0.9 holds the five entries without rehashing.
        Map<TextAttribute, Object> fontAttrs = new Hashtable<>(6, 0.9f);
        fontAttrs.put(TextAttribute.TRANSFORM, TransformAttribute.IDENTITY);
        fontAttrs.put(TextAttribute.FAMILY, fontName);
        fontAttrs.put(TextAttribute.SIZE, (float)size);
        // Only the bold and italics bits of the style are honoured; any other style flags are
        // ignored.
        Object styleObject = FontStyle.BOLD.hasStyle(attrs) ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR;
        fontAttrs.put(TextAttribute.WEIGHT, styleObject);
        styleObject = FontStyle.ITALICS.hasStyle(attrs) ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR;
        fontAttrs.put(TextAttribute.POSTURE, styleObject);
        return fontAttrs;
    }
}
