package org.apache.fop.fonts;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * metrics of a font that has a line gap (leading) of its own.
 */
public interface FontMetricsLeading extends FontMetrics {

    /**
     * @param size the font size in millipoints
     * @return the leading of the font at that size
     */
    int getLeading(int size);
}
