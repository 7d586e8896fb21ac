package de.dorrevia.mtext.css;

/**
 * Formatter for converting CSS blocks and styles into string values
 */
public interface CssFormatter {

    /**
     * Format a CSS builder.
     *
     * @param builder builder to format
     * @return formatted CSS string
     */
    String format(CssBuilder builder);

    /**
     * Format a CSS block.
     *
     * @param builder block builder to format
     * @return formatted CSS string.
     */
    String format(CssGroupBuilder builder);

    /**
     * Format a CSS style.
     *
     * @param builder style builder to format
     * @return formatted CSS string.
     */
    String format(CssStyleBuilder builder);

}
