package org.apache.fop.afp.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public final class CharsetTool {

    /** Charsets made from code page files, cached by their name. */
    private static final Map<String, Object> CODEPAGE_CHARSETS = new ConcurrentHashMap<String, Object>();

    private CharsetTool() {
    }

    /** Drops the cached code page charsets, so they are read again on next use. */
    public static void clearCodepageCharsets() {
        CODEPAGE_CHARSETS.clear();
    }
}
