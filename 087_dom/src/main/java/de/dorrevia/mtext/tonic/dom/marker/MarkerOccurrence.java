package de.dorrevia.mtext.tonic.dom.marker;

/**
 * Six constants that pick which marker occurrences a reference uses, written in lowercase by
 * MarkerOccurrenceConverter.
 */
public enum MarkerOccurrence {
  FIRST, LAST, PREVIOUS, NEXT, ALL_BEFORE, ALL;
}
