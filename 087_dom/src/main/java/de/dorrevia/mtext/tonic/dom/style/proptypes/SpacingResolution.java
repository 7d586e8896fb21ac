/*
 * Modes for resolving a spacing value; COMBINE is Spacing's default.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum SpacingResolution
{
    COMBINE, OVERWRITE, BIGGER, SMALLER
}
