package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Values of the {@link StyleProperty#HORIZONTAL_OVERFLOW} property.
 *
 */
public enum HorizontalOverflow {

    /**
     * Do not place line and report error.
     */
    ERROR,

    /**
     * Truncate at line end.
     */
    TRUNCATE
}
