package org.apache.fop.fonts;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * metrics of a font that has two sets of metrics, the font's own ("real") and more precise ones.
 */
public interface VariantMetrics extends FontMetrics {

    int getAscender(int size, boolean realMetrics);

    int getCapHeight(int size, boolean realMetrics);

    int getDescender(int size, boolean realMetrics);

    int getXHeight(int size, boolean realMetrics);

    int getWidth(int codepoint, int size, boolean realMetrics);
}
