package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Definitions of color lines which define the appearance of the borders of a box.
 *
 *
 */
public enum LineType {

    /**
     * Default value indicating no border.
     */
    NONE,

    /**
     * Dashed line.
     */
    DASHED,

    /**
     * Dotted line.
     */
    DOTTED,

    /**
     * Solid line.
     */
    SOLID,

    /**
     * Consists of two single lines separated by spacer line with height and color of the specified line.
     */
    DOUBLE,

    /**
     * Consists of three single lines separated by spacer lines with height and color of the specified line.
     */
    TRIPLE,

    /**
     * Consists of four single lines separated by spacer lines with height and color of the specified line.
     */
    FOUR;

}
