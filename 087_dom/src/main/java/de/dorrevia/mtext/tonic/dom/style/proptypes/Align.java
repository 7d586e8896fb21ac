/*
 * Four alignment choices that AlignConverter maps to and from lowercase names.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum Align {
    LEFT, RIGHT, CENTER, JUSTIFIED
}
