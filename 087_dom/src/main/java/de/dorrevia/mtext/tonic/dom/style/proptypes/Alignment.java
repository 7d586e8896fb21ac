package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Serialized in lower case and parsed case-insensitively by AlignmentConverter.
 */
public enum Alignment {
    FIRST, CENTER, LAST, STRETCH
}
