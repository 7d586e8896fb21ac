/*
 * Removes a fixed "TRANSLATE: " marker from the start of messages, unless a system property read
 * once at class load turns this off.
 */
package de.dorrevia.mtext.util;

public class LocalizatorUtil {
    private static final String TRANSLATE_PREFIX = "TRANSLATE: ";
    private static final Boolean mStripPrefix;

    static {
        String prop = System.getProperty("dorrevia.env.remove_translate_prefix");
        // An absent property means stripping is on, and any value other than a case-insensitive
        // "true" turns it off.
        mStripPrefix = prop == null ? Boolean.TRUE : Boolean.valueOf(prop);
    }

    private LocalizatorUtil() {
    }

    public static String stripTranslatePrefix(String message) {
        // The message must be non-null, because startsWith is called on it.
        if (mStripPrefix && message.startsWith(TRANSLATE_PREFIX)) {
            return message.substring(TRANSLATE_PREFIX.length());
        }
        return message;
    }
}
