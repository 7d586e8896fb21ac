package de.dorrevia.mtext.util.wordwrap;

/**
 * Interface to pass to WordWrapper class. It is used to determine text size with specified font.
 */
public interface ITextWidth {
    /**
     * Determines text's size with a specified font and returns it's width.
     * @param text Text to determine width for.
     * @return returns width of specified text.
     */
    int textWidth(String text);
}
