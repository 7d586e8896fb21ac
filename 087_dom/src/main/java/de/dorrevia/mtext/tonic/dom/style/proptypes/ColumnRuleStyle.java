/*
 * Line styles a column rule can take, from none to outset.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum ColumnRuleStyle {
    NONE,
    HIDDEN,
    DOTTED,
    DASHED,
    SOLID,
    DOUBLE,
    GROOVE,
    RIDGE,
    INSET,
    OUTSET
}
