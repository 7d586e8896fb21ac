/*
 * Names the page side choices NEXT, FRONT and BACK, with no behavior attached.
 */
package de.dorrevia.mtext.tonic.oms;

public enum PageSide {
    NEXT, FRONT, BACK
}
