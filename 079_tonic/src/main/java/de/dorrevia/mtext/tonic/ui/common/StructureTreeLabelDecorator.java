package de.dorrevia.mtext.tonic.ui.common;

/**
 * Helper class that converts tree node representations to their labels.
 */
public class StructureTreeLabelDecorator {

    private StructureTreeLabelDecorator() {

    }

    /**
     * The text separator that the text can be cut at.
     */
    private static final char TEXT_SEPARATOR = ' ';

    /**
     * This is a single character, so reserving room for it takes one position from maxLenght.
     */
    private static final String END_ELLIPSIS = "\u2026";

    /**
     * Cut the text. Aware of text service separators and newlines.
     * If the text exceeds the maximum length, the text is cut at the last text service separator.
     * If the text is cut an ellipsis is added at the end.
     * In case the text has no text service separators, it is cut at the maximum length.
     *
     * @param text The text to be cut
     * @param maxLenght The maximum length
     * @param addEllipsis If an ellipsis should be added in case the text was cut
     *
     * @return The cut text
     */
    public static String cutString(String text, int maxLenght, boolean addEllipsis) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        if (length == 0) {
            return text;
        }

        // Example: "abc def ghi" with maxLenght 8 and an ellipsis becomes "abc…". Example:
        // "a\n\nb" becomes "a b". The builder stays null until a line break is seen.
        StringBuilder result = null;
        int lastSeparatorIdx = -1;
        // Only cuts before this index leave room for the ellipsis.
        int trimAt = addEllipsis ? maxLenght - END_ELLIPSIS.length() : maxLenght;
        boolean lastWasSeparator = false;
        int skipped = 0;
        for (int i = 0; i < Math.min(text.length(), maxLenght); ++i) {
            char c = text.charAt(i);
            if (c == TEXT_SEPARATOR) {
                // Separator
                if (i < trimAt && !lastWasSeparator) {
                    // Only the first separator of a run is recorded, using its index in the output
                    // after skipped line breaks.
                    lastSeparatorIdx = i - skipped;
                }
                lastWasSeparator = true;
                if (result != null) {
                    result.append(c);
                }
            } else if (c == '\n' || c == '\r') {
                // Replace newline with separator
                if (result == null) {
                    result = new StringBuilder(text.length());
                    result.append(text.substring(0, i));
                }
                if (!lastWasSeparator && result.length() != 0) {
                    if (i < trimAt) {
                        lastSeparatorIdx = i - skipped;
                    }
                    lastWasSeparator = true;
                    result.append(TEXT_SEPARATOR);
                } else {
                    // A leading or repeated line break is dropped. The limit grows so that dropped
                    // characters do not count, and scanning reaches further.
                    ++skipped;
                    ++maxLenght;
                }
            } else {
                // Normal character
                if (result != null) {
                    result.append(c);
                }
                lastWasSeparator = false;
            }
        }
        if (result == null) {
            // If there are no line breaks and the text does not exceed the limit, the same
            // instance is returned.
            if (length <= maxLenght) {
                return text;
            }
            // Copies the whole text, not only the scanned part; the excess is removed below.
            result = new StringBuilder(text);
        }
        if (lastWasSeparator) {
            // When the scanned part ends in a separator, the hard cut moves one position earlier.
            --trimAt;
        }
        if (result.length() > trimAt) {
            // A separator at index 0 is ignored because cutting there would leave nothing. In that
            // case the cut falls at trimAt.
            if (lastSeparatorIdx > 0) {
                trimAt = lastSeparatorIdx;
            }
            // When cutting at a separator, the separator itself is dropped.
            result.setLength(trimAt);
            if (addEllipsis) {
                result.append(END_ELLIPSIS);
            }
        }
        return result.toString();
    }
}
