package org.apache.fop.afp.fonts.tools;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.fop.fonts.AccurateCharacterMetrics;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontType;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README
 * "Stand-ins"), written from its callers.
 */
/**
 * Font metrics measured on an AWT font. Characters are given as Unicode code points (they are
 * not mapped), and the values are in the units of FOP font metrics: thousandths of an em times
 * the font size in millipoints.
 */
public class AWTFontMetrics implements FontMetrics, AccurateCharacterMetrics {

    /** the size at which the AWT font is measured: one unit is a thousandth of an em */
    private static final float MEASURE_SIZE = 1000f;

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private final Font awtFont;
    private final Font measureFont;
    private final LineMetrics lineMetrics;

    /**
     * @param awtFont the AWT font
     */
    public AWTFontMetrics(Font awtFont) {
        this.awtFont = awtFont;
        this.measureFont = awtFont.deriveFont(MEASURE_SIZE);
        this.lineMetrics = measureFont.getLineMetrics("Hx", FRC);
    }

    /** {@inheritDoc} */
    public String getFontName() {
        return awtFont.getFontName();
    }

    /** {@inheritDoc} */
    public String getFullName() {
        return awtFont.getFontName();
    }

    /** {@inheritDoc} */
    public Set<String> getFamilyNames() {
        return Collections.singleton(awtFont.getFamily());
    }

    /** {@inheritDoc} */
    public String getEmbedFontName() {
        return awtFont.getPSName();
    }

    /** {@inheritDoc} */
    public FontType getFontType() {
        return FontType.OTHER;
    }

    /** {@inheritDoc} */
    public int getMaxAscent(int size) {
        return getAscender(size);
    }

    /** {@inheritDoc} */
    public int getAscender(int size) {
        return Math.round(lineMetrics.getAscent() * size);
    }

    /** {@inheritDoc} */
    public int getCapHeight(int size) {
        return glyphHeight('H', size);
    }

    /** {@inheritDoc} */
    public int getDescender(int size) {
        return -Math.round(lineMetrics.getDescent() * size);
    }

    /** {@inheritDoc} */
    public int getXHeight(int size) {
        return glyphHeight('x', size);
    }

    private int glyphHeight(char c, int size) {
        GlyphVector gv = measureFont.createGlyphVector(FRC, String.valueOf(c));
        Rectangle2D bounds = gv.getVisualBounds();
        return (int) Math.round(-bounds.getY() * size);
    }

    /** {@inheritDoc} */
    public int getWidth(int codepoint, int size) {
        return Math.round(getCharWidth(codepoint, size));
    }

    /** {@inheritDoc} */
    public float getCharWidth(int codepoint, int size) {
        GlyphVector gv = measureFont.createGlyphVector(FRC, new String(Character.toChars(codepoint)));
        return gv.getGlyphMetrics(0).getAdvance() * size;
    }

    /** {@inheritDoc} */
    public boolean hasChar(char c, int size) {
        return awtFont.canDisplay(c);
    }

    /** {@inheritDoc} */
    public boolean hasKerningInfo() {
        return false;
    }

    /** {@inheritDoc} */
    public Map<Integer, Map<Integer, Integer>> getKerningInfo() {
        return Collections.emptyMap();
    }
}
