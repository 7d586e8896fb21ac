package org.apache.fop.fonts;

import java.util.Map;
import java.util.Set;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * metrics that measure through a font at the time they are asked (so they follow the font when it
 * changes), as a font's target specific metrics.
 */
public class DynamicFontMetrics implements FontMetrics {

    private final Typeface parent;

    /** @param parent the font the metrics measure through */
    public DynamicFontMetrics(Typeface parent) {
        this.parent = parent;
    }

    /** @return the font the metrics measure through */
    public Typeface getParent() {
        return parent;
    }

    public String getFontName() {
        return parent.getFontName();
    }

    public String getFullName() {
        return parent.getFullName();
    }

    public Set<String> getFamilyNames() {
        return parent.getFamilyNames();
    }

    public String getEmbedFontName() {
        return parent.getEmbedFontName();
    }

    public FontType getFontType() {
        return parent.getFontType();
    }

    public int getMaxAscent(int size) {
        return parent.getMaxAscent(size);
    }

    public int getAscender(int size) {
        return parent.getAscender(size);
    }

    public int getCapHeight(int size) {
        return parent.getCapHeight(size);
    }

    public int getDescender(int size) {
        return parent.getDescender(size);
    }

    public int getXHeight(int size) {
        return parent.getXHeight(size);
    }

    public int getWidth(int i, int size) {
        return parent.getWidth(i, size);
    }

    public int[] getWidths() {
        return parent.getWidths();
    }

    public boolean hasKerningInfo() {
        return parent.hasKerningInfo();
    }

    public Map<Integer, Map<Integer, Integer>> getKerningInfo() {
        return parent.getKerningInfo();
    }

    public boolean hasChar(char c, int size) {
        return parent.hasChar(c, size);
    }

    public char mapChar(char c, int size) {
        return parent.mapChar(c, size);
    }
}
