/*
 * Tracks the font last sent to an IFPainter and, on each change, passes only the parameters that
 * differ: family, style, weight, size in millipoints and colour. Each parameter has a getter that
 * extracts its painter value and decides whether two fonts match; a parameter that did not change
 * is passed as null.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.format.font.FOPFontData;

import java.awt.Color;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

class FontHandler {
    private final FontParamGetter<String> FAMILY_GETTER = new FontParamGetter<>() {
        public String getFontParam(FontData font) {
            return font.getMTextName();
        }
        public boolean equals(FontData a, FontData b) {
            return a.getMTextName().equals(b.getMTextName());
        }
    };
    private static final FontParamGetter<String> STYLE_GETTER = new FontParamGetter<>() {
        public String getFontParam(FontData font) {
            return FOPFontData.getFontStyle(font);
        }
        public boolean equals(FontData a, FontData b) {
            // Fonts with the same style value count as equal without computing the FOP style
            // string.
            if (a.getStyle() == b.getStyle()) {
                return true;
            }
            return FOPFontData.getFontStyle(a).equals(FOPFontData.getFontStyle(b));
        }
    };
    /**
     * Shared boxed values for weights 400 and 700; any other weight is boxed on each call.
     */
    private static final Integer W400 = Integer.valueOf(400);
    private static final Integer W700 = Integer.valueOf(700);
    private static final FontParamGetter<Integer> WEIGHT_GETTER = new FontParamGetter<>() {
        public Integer getFontParam(FontData font) {
            int weight = FOPFontData.getFontWeight(font);
            switch (weight) {
                case 400:
                    return W400;
                case 700:
                    return W700;
                default:
                    return weight;
            }
        }
        public boolean equals(FontData a, FontData b) {
            // Weight equality is short-circuited by the style value as well: equal style values
            // count as equal weight without computing it.
            if (a.getStyle() == b.getStyle()) {
                return true;
            }
            return FOPFontData.getFontWeight(a) == FOPFontData.getFontWeight(b);
        }
    };
    private static final FontParamGetter<Integer> SIZE_GETTER = new FontParamGetter<>() {
        private Integer mCached;
        // Keeps the last boxed size and reuses it while consecutive requests ask for the same
        // value.
        private synchronized Integer valueOf(int value) {
            if (mCached == null || mCached.intValue() != value) {
                mCached = value;
            }
            return mCached;
        }
        
        public Integer getFontParam(FontData font) {
            // Sub- and superscript text uses the superscript point size. The size is converted to
            // millipoints and truncated, so 10.5 points gives 10500.
            double pointFontSize = !font.isSubscript() && !font.isSuperscript() ? font.getPointSize() : font.getSuperscriptPointSize();
            int result = (int) (pointFontSize * 1000D);
            return valueOf(result);
        }
        public boolean equals(FontData a, FontData b) {
            double aSize = !a.isSubscript() && !a.isSuperscript() ? a.getPointSize() : a.getSuperscriptPointSize();
            double bSize = !b.isSubscript() && !b.isSuperscript() ? b.getPointSize() : b.getSuperscriptPointSize();
            return aSize == bSize;
        }
    };
    private static final FontParamGetter<Color> COLOR_GETTER = new FontParamGetter<>() {
        public Color getFontParam(FontData font) {
            return SwingDeviceUtil.colorToAwtColor(font.getColor());
        }
        public boolean equals(FontData a, FontData b) {
            return a.getColor().equals(b.getColor());
        }
    };

    private final IFPainter mPainter;

    private FontData mCurrentFont = null;

    FontHandler(IFPainter painter) {
        mPainter = painter;
    }

    /**
     * Returns null when the parameter matches the current font, and the full value when there is
     * no current font, so the first font is sent complete.
     */
    private <T> T getChangedFontParameter(FontData font, FontParamGetter<T> getter) {
        if (font == null) {
            return null;
        } else if (mCurrentFont == null) {
            return getter.getFontParam(font);
        } else if (getter.equals(mCurrentFont, font)) {
            return null;
        } else {
            return getter.getFontParam(font);
        }
    }

    public void setFont(FontData font) throws IFException {
        // The whole-font equals check skips the painter when nothing changed. Example: moving from
        // a 10-point font to one that differs only in being 12 points sends size 12000 with the
        // other four arguments null.
        if (mCurrentFont == null || !mCurrentFont.equals(font)) {
            String family = getChangedFontParameter(font, FAMILY_GETTER);
            String style = getChangedFontParameter(font, STYLE_GETTER);
            Integer weight = getChangedFontParameter(font, WEIGHT_GETTER);
            Integer size = getChangedFontParameter(font, SIZE_GETTER);
            Color color = getChangedFontParameter(font, COLOR_GETTER);
            mPainter.setFont(family, style, weight, null, size, color);
        }
        // The current font is updated even when unchanged; a null font sends all-null parameters
        // and clears it, so the next font is sent in full.
        mCurrentFont = font;
    }

    public FontData getFont() {
        return mCurrentFont;
    }

    public interface FontParamGetter<T> {
        T getFontParam(FontData font);
        boolean equals(FontData a, FontData b);
    }
}
