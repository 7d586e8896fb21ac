package de.dorrevia.mtext.fop.render.svg;

import java.util.List;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.svg.SVGLazyFont;

/**
 * Class representing the SVG font infos.
 */
public class SVGFontInfo extends FontInfo {
    /** The used SVG lazy font. */
    protected SVGLazyFont mFont;

    /** The triplets for the SVG font. */
    protected List<FontTriplet> mFontTripletsList;

    /**
     * Create the font information.
     * 
     * @param font The SVG lazy font
     * @param fontTriplets Font triplets for SVG font.
     */
    public SVGFontInfo(SVGLazyFont font, List<FontTriplet> fontTriplets) {
        // One lazy font is shared by all triplets. During setup each triplet gets its own font key
        // that points to this same font.
        mFont = font;
        mFontTripletsList = fontTriplets;
    }

    /**
     * Get the SVG lazy font.
     * 
     * @return Returns the SVG lazy font.
     */
    public SVGLazyFont getSVGFont() {
        return mFont;
    }

    /**
     * Get the list of font triplets
     * 
     * @return Returns the list of font triplets.
     */
    public List<FontTriplet> getFontTripletsList() {
        return mFontTripletsList;
    }
}
