package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Common type so one definition field can hold either a header or a footer occurrence.
 */
public interface TableHeaderFooterOccurrence
{
}
