package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Values for property "nextCaseCorrection"
 */
public enum NextCaseCorrection
{
    /**
     * The lower-cased constant names are the serialized form, so renaming a constant changes
     * stored values.
     */
    NONE,
    LOWER,
    UPPER;
}
