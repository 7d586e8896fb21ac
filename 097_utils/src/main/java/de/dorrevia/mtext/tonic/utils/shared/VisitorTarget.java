/*
 * Three constants with no behaviour of their own: MAIN_CONTENT, REPEATED_CONTENT and BOTH.
 */
package de.dorrevia.mtext.tonic.utils.shared;

public enum VisitorTarget {
    MAIN_CONTENT,
    REPEATED_CONTENT,
    BOTH
}
