/*
 * Choice between no comb, a comb, or an underline.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum CombType {
    NONE,
    COMB,
    UNDERLINE
}
