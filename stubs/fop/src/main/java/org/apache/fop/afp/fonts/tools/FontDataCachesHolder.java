package org.apache.fop.afp.fonts.tools;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.xmlgraphics.image.loader.util.SoftMapCache;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * holds the AFP font data that CharacterSetBuilder loads (character sets and code pages), so that
 * the program can drop it when the fonts may have changed.
 */
public final class FontDataCachesHolder {

    private static FontDataCachesHolder commonInstance = new FontDataCachesHolder();

    private final SoftMapCache characterSets = new SoftMapCache(true);
    private final Map<String, Map<String, String>> codePages
            = Collections.synchronizedMap(new WeakHashMap<String, Map<String, String>>());

    private FontDataCachesHolder() {
    }

    /** @return the caches that CharacterSetBuilder uses */
    public static synchronized FontDataCachesHolder getCommonInstance() {
        return commonInstance;
    }

    /** Replaces the common caches by new, empty ones. */
    public static synchronized void reset() {
        commonInstance = new FontDataCachesHolder();
    }

    /** Empties the caches. */
    public void refresh() {
        characterSets.clear();
        codePages.clear();
    }

    /** @return the loaded character sets, by descriptor */
    public SoftMapCache getCharacterSets() {
        return characterSets;
    }

    /** @return the loaded code pages, by code page name */
    public Map<String, Map<String, String>> getCodePages() {
        return codePages;
    }
}
