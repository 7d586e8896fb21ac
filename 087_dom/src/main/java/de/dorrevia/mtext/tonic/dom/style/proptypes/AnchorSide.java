/*
 * Two anchor-side choices, parsed and written by AnchorSideConverter.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum AnchorSide {
    OPPOSITE, SAME
}
