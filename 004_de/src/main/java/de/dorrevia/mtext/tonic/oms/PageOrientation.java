/*
 * Enumerates the two page orientations, portrait and landscape, as plain constants.
 */
package de.dorrevia.mtext.tonic.oms;

public enum PageOrientation {
    PORTRAIT, LANDSCAPE
}
