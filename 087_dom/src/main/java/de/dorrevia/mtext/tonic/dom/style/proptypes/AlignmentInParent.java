/*
 * Three placement choices that AlignmentInParentConverter reads and writes.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum AlignmentInParent {
    FIRST, CENTER, LAST
}
