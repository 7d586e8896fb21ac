package de.dorrevia.mtext.fop.render.svg;

import java.util.List;

import org.apache.fop.fonts.FontCollection;
import org.apache.fop.fonts.FontInfo;

/**
 * Font collection, registering SVG vector fonts to FOP
 */
public class SVGFontCollection implements FontCollection {
    /** The font infos. */
    private final List<SVGFontInfo> mFontInfoList;

    /**
     * Create the font collection.
     * 
     * @param fontInfoList The SVG font informations.
     */
    public SVGFontCollection(List<SVGFontInfo> fontInfoList) {
        // The list is stored as given. A null list makes setup register nothing.
        this.mFontInfoList = fontInfoList;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.apache.fop.fonts.FontCollection#setup(org.apache.fop.fonts.FontInfo)
     */
    public void setup(FontInfo fontInfo) {
        SVGRenderUtil.setupFonts(mFontInfoList, fontInfo);
    }
}
