/*
 * Header placements; TableHeaderFooterDefinition maps ALL, FIRST and ALL_BUT_FIRST to indices 0,
 * 1, 2.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum TableHeaderOccurrence implements TableHeaderFooterOccurrence
{
    ALL, ALL_BUT_FIRST, FIRST
}
