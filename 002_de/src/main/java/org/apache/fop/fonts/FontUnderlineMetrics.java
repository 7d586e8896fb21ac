package org.apache.fop.fonts;

/*
 * A type of the modified FOP build that this program was made with (written here from its callers
 * in 002_de; its place is stubs/fop): font metrics that know the underline of the font.
 */
public interface FontUnderlineMetrics {

    /**
     * @param size the font size in millipoints
     * @return the underline position at the size, or null if the font doesn't say
     */
    Integer getUnderlinePosition(int size);

    /**
     * @param size the font size in millipoints
     * @return the underline thickness at the size, or null if the font doesn't say
     */
    Integer getUnderlineThickness(int size);
}
