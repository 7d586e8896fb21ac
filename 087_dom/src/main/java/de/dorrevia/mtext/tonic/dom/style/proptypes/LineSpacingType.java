package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Types of the distance between lines defining attribute constraints available to the different line spacing types. For
 * details see {@link StyleProperty#LINE_SPACING_TYPE}.
 *
 *
 */
public enum LineSpacingType {

    /**
     * If MAX allowed constraints are violated, then reduce.
     */
    PROPORTIONAL,

    /**
     * If MAX allowed constraints are violated, then grow.
     */
    AT_LEAST,

    /**
     * Value is constrained to a sensible range using no flexibility and interpreting negative values as invalid.
     */
    LEADING,

    /**
     * Value is constrained to a sensible range using no flexibility and interpreting negative values as maximum distance
     * between lines.
     */
    FIXED

}
