package de.dorrevia.mtext.fop.render.svg;

import java.util.List;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.svg.SVGLazyFont;

/**
 * Utility class for handling of SVG renderers.
 */
public class SVGRenderUtil {
    /**
     * Do not instantiate utility.
     */
    private SVGRenderUtil() {
        // nothing to do
    }

    /**
     * Setup fonts in {@link FontInfo}.
     * 
     * @param fontInfoList List of {@link SVGFontInfo}
     * @param fontInfo {@link FontInfo} to handle.
     */
    public static void setupFonts(List<SVGFontInfo> fontInfoList, FontInfo fontInfo) {
        // font setup
        if (fontInfoList != null) {
            // Key numbers continue after the fonts already registered, so existing keys are not
            // overwritten. For example, with prefix "F" and 3 fonts present, the first triplet
            // gets "F3" and the next "F4".
            int num = fontInfo.getFonts().size();
            String prefix = fontInfo.getFontPrefix();

            // pass on all SVG lazy fonts to registration
            for (SVGFontInfo svgFontInfo : fontInfoList) {
                SVGLazyFont font = svgFontInfo.getSVGFont();

                // add fonts to FontInfo
                for (FontTriplet fontTriplet : svgFontInfo.getFontTripletsList()) {
                    // font metrics
                    fontInfo.addMetrics(prefix + num, font);
                    fontInfo.addFontProperties(prefix + num, fontTriplet.getName(),
                            fontTriplet.getStyle(), fontTriplet.getWeight());
                    // The counter runs over all triplets of all fonts, so a font with two triplets
                    // takes two keys.
                    num++;
                }
            }
        }
    }
}
