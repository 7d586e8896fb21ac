package org.apache.fop.fonts.combined;

import java.util.Map;
import java.util.Set;

import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontType;
import org.apache.fop.fonts.Typeface;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * a font made of a main font and an alternate font that stands in for the characters the main font
 * lacks. Names and measures are the main font's.
 */
public class CombinedFont extends Typeface {

    private final Typeface main;
    private final Typeface alternate;

    /**
     * @param main the main font
     * @param alternate the font for the characters the main font lacks
     */
    public CombinedFont(Typeface main, Typeface alternate) {
        this.main = main;
        this.alternate = alternate;
    }

    /** @return true if the metrics are those of a combined font */
    public static boolean isCombinedMetrics(FontMetrics metrics) {
        return metrics instanceof CombinedFont;
    }

    /** @return the main font of combined metrics, else the metrics themselves */
    public static FontMetrics extractMainMetrics(FontMetrics metrics) {
        return isCombinedMetrics(metrics) ? ((CombinedFont) metrics).main : metrics;
    }

    /** @return the alternate font of combined metrics, else null */
    public static FontMetrics extractAlternateMetrics(FontMetrics metrics) {
        return isCombinedMetrics(metrics) ? ((CombinedFont) metrics).alternate : null;
    }

    /**
     * @param typeface a typeface, possibly a combined font behind a lazy font
     * @return the main font of a combined font, else the (real) typeface itself
     */
    public static Typeface extractMainFont(Typeface typeface) {
        Typeface real = realFont(typeface);
        return real instanceof CombinedFont ? ((CombinedFont) real).main : real;
    }

    /**
     * @param typeface a typeface, possibly a combined font behind a lazy font
     * @return the alternate font of a combined font, else null
     */
    public static Typeface extractAlternateFont(Typeface typeface) {
        Typeface real = realFont(typeface);
        return real instanceof CombinedFont ? ((CombinedFont) real).alternate : null;
    }

    private static Typeface realFont(Typeface typeface) {
        return typeface instanceof org.apache.fop.fonts.LazyFont
                ? ((org.apache.fop.fonts.LazyFont) typeface).getRealFont() : typeface;
    }

    private Typeface fontFor(char c) {
        return main.hasChar(c) || !alternate.hasChar(c) ? main : alternate;
    }

    public String getEncodingName() {
        return main.getEncodingName();
    }

    public char mapChar(char c) {
        return fontFor(c).mapChar(c);
    }

    public boolean hasChar(char c) {
        return main.hasChar(c) || alternate.hasChar(c);
    }

    public String getFontName() {
        return main.getFontName();
    }

    public String getFullName() {
        return main.getFullName();
    }

    public Set<String> getFamilyNames() {
        return main.getFamilyNames();
    }

    public String getEmbedFontName() {
        return main.getEmbedFontName();
    }

    public FontType getFontType() {
        return main.getFontType();
    }

    public int getAscender(int size) {
        return main.getAscender(size);
    }

    public int getCapHeight(int size) {
        return main.getCapHeight(size);
    }

    public int getDescender(int size) {
        return main.getDescender(size);
    }

    public int getXHeight(int size) {
        return main.getXHeight(size);
    }

    public int getWidth(int i, int size) {
        return main.getWidth(i, size);
    }

    public int[] getWidths() {
        return main.getWidths();
    }

    public boolean hasKerningInfo() {
        return main.hasKerningInfo();
    }

    public Map<Integer, Map<Integer, Integer>> getKerningInfo() {
        return main.getKerningInfo();
    }
}
