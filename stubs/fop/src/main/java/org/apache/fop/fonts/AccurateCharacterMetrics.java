package org.apache.fop.fonts;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README
 * "Stand-ins"), written from its callers.
 */
/**
 * Font metrics that give the width of a character without rounding it to an integer.
 */
public interface AccurateCharacterMetrics {

    /**
     * Returns the width of a character, in the units of {@link FontMetrics#getWidth(int, int)}.
     * @param codepoint the character (as the metrics map it)
     * @param size the font size in millipoints
     * @return the width, not rounded
     */
    float getCharWidth(int codepoint, int size);
}
