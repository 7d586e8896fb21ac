package de.dorrevia.mtext.tonic.dom.oms;

/**
 * How replaced text is written.
 */
public enum ReplaceType {

    INSERT, OVERWRITE, EQ_LENGTH;
}
