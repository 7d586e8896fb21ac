/*
 * Three kinds of replacement, INSERT, OVERWRITE and EQ_LENGTH, held as a Replace type.
 */
package de.dorrevia.mtext.tonic.oms;

public enum ReplaceType {
    INSERT, OVERWRITE, EQ_LENGTH
}
