package org.apache.fop.image;

import org.apache.fop.fonts.FontInfo;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public class FontInfoContainer {

    private final FontInfo mFontInfo;
    private final FontInfo mBitmapFontInfo;
    private final FontInfo mCompleteBitmapFontInfo;

    /** A container without fonts. */
    public FontInfoContainer() {
        this(null, null, null);
    }

    /**
     * @param fontInfo the fonts of the destination
     * @param bitmapFontInfo the bitmap fonts, may be null
     * @param completeBitmapFontInfo all bitmap fonts, may be null
     */
    public FontInfoContainer(FontInfo fontInfo, FontInfo bitmapFontInfo, FontInfo completeBitmapFontInfo) {
        mFontInfo = fontInfo;
        mBitmapFontInfo = bitmapFontInfo;
        mCompleteBitmapFontInfo = completeBitmapFontInfo;
    }

    /**
     * @param caches the font data caches of the destinations
     * @param destination the destination whose fonts the container holds
     */
    public FontInfoContainer(FontInfoCacheContainer caches, String destination) {
        this(caches.getFontInfo(destination), caches.getBitmapFontInfo(destination),
                caches.getCompleteBitmapFontInfo(destination));
    }

    public FontInfo getFontInfo() {
        return mFontInfo;
    }

    public FontInfo getBitmapFontInfo() {
        return mBitmapFontInfo;
    }

    public FontInfo getCompleteBitmapFontInfo() {
        return mCompleteBitmapFontInfo;
    }
}
