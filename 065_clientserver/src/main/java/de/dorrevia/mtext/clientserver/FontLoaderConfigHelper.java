/*
 * Reads font-cache settings from the "MText|CS|TemporaryFiles" context section and passes them to
 * AWTFontLoader.configure, but only when uniqueFontFiles is set to true. Each setting falls back
 * to its default when missing or malformed.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.fontbox.util.AWTFontLoader;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextBooleanFormatException;
import de.dorrevia.util.context.ContextNumberFormatException;

/**
 * Helper class to configure a font loader.
 *
 */
public class FontLoaderConfigHelper {
    /**
     * Prevents instantiation, since the class only offers a static method.
     */
    private FontLoaderConfigHelper() {
    }

    public static void configureFontLoader(Context context) {
        String uniqueFontsKey[] = new String[] { "MText|CS|TemporaryFiles" };
        String uniqueFontFiles = context.getString(uniqueFontsKey, "uniqueFontFiles", null);
        // Boolean.valueOf accepts only "true" in any letter case, so values such as "yes" or "1"
        // leave the font loader unconfigured.
        if (uniqueFontFiles != null && Boolean.valueOf(uniqueFontFiles)) {
            boolean trackFontUsage;
            try {
                // A malformed value gets the same default as a missing key, so a bad entry never
                // stops the configuration.
                trackFontUsage = context.getBoolean(uniqueFontsKey, "trackFontUsage", false);
            } catch (ContextBooleanFormatException except) {
                trackFontUsage = false;
            }
            int maxFontCacheSize;
            try {
                // Both cache sizes default to -1, which is passed on to the loader unchanged.
                maxFontCacheSize = context.getInteger(uniqueFontsKey, "maxFontCacheSize", -1);
            } catch (ContextNumberFormatException except) {
                maxFontCacheSize = -1;
            }
            int fontCacheChunkSize;
            try {
                fontCacheChunkSize = context.getInteger(uniqueFontsKey, "fontCacheChunkSize", -1);
            } catch (ContextNumberFormatException except) {
                fontCacheChunkSize = -1;
            }
            boolean removeFontsAtShutdown;
            try {
                removeFontsAtShutdown = context.getBoolean(uniqueFontsKey, "removeFontsAtShutdown", true);
            } catch (ContextBooleanFormatException except) {
                removeFontsAtShutdown = true;
            }
            // The first argument is always false on this path.
            AWTFontLoader.configure(false, trackFontUsage, maxFontCacheSize, fontCacheChunkSize, removeFontsAtShutdown);
        }
    }
}
