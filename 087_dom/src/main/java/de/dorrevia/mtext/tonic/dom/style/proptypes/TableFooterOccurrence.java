package de.dorrevia.mtext.tonic.dom.style.proptypes;

/** Specifies when to insert a footer section at the end of a table */
public enum TableFooterOccurrence implements TableHeaderFooterOccurrence
{
    ALL,
    LAST,
    ALL_BUT_LAST
}
