package org.apache.fop.image;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontInfo.FontInfoData;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the font data caches of the destinations, by destination name: the regular fonts, the bitmap
 * fonts and the complete bitmap fonts.
 */
public class FontInfoCacheContainer {

    private final Map<String, FontInfoData> fontInfoCache;
    private final Map<String, FontInfoData> bitmapFontInfoCache;
    private final Map<String, FontInfoData> completeBitmapFontInfoCache;

    /** Empty caches. */
    public FontInfoCacheContainer() {
        this(Collections.synchronizedMap(new HashMap<String, FontInfoData>()),
                Collections.synchronizedMap(new HashMap<String, FontInfoData>()),
                Collections.synchronizedMap(new HashMap<String, FontInfoData>()));
    }

    /**
     * @param fontInfoCache the regular font data by destination
     * @param bitmapFontInfoCache the bitmap font data by destination
     * @param completeBitmapFontInfoCache the complete bitmap font data by destination
     */
    public FontInfoCacheContainer(Map<String, FontInfoData> fontInfoCache,
            Map<String, FontInfoData> bitmapFontInfoCache,
            Map<String, FontInfoData> completeBitmapFontInfoCache) {
        this.fontInfoCache = fontInfoCache;
        this.bitmapFontInfoCache = bitmapFontInfoCache;
        this.completeBitmapFontInfoCache = completeBitmapFontInfoCache;
    }

    public Map<String, FontInfoData> getFontInfoCache() {
        return fontInfoCache;
    }

    public Map<String, FontInfoData> getBitmapFontInfoCache() {
        return bitmapFontInfoCache;
    }

    public Map<String, FontInfoData> getCompleteBitmapFontInfoCache() {
        return completeBitmapFontInfoCache;
    }

    private static FontInfo fontInfo(Map<String, FontInfoData> cache, String destination) {
        FontInfoData data = cache.get(destination);
        return data == null ? null : new FontInfo(data);
    }

    /** @return a font info on the destination's regular fonts, or null if none are cached */
    public FontInfo getFontInfo(String destination) {
        return fontInfo(fontInfoCache, destination);
    }

    /** @return a font info on the destination's bitmap fonts, or null if none are cached */
    public FontInfo getBitmapFontInfo(String destination) {
        return fontInfo(bitmapFontInfoCache, destination);
    }

    /** @return a font info on all the destination's bitmap fonts, or null if none are cached */
    public FontInfo getCompleteBitmapFontInfo(String destination) {
        return fontInfo(completeBitmapFontInfoCache, destination);
    }

    /** @param other caches whose entries are added to these */
    public void putAll(FontInfoCacheContainer other) {
        fontInfoCache.putAll(other.fontInfoCache);
        bitmapFontInfoCache.putAll(other.bitmapFontInfoCache);
        completeBitmapFontInfoCache.putAll(other.completeBitmapFontInfoCache);
    }
}
