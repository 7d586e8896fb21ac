/*
 * Four wrap modes, written and read as lowercase names by WrapTextConverter.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum WrapText
{
    AFTER, THROUGH, START, END
}
