/*
 * Kind of column width, as derived by ColumnWidth.getType.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum ColumnWidthType {
    ABSOLUTE,
    RELATIVE,
    AUTO
}
