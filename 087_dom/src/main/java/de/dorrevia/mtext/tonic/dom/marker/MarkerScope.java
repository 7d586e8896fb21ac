package de.dorrevia.mtext.tonic.dom.marker;

/**
 * Six marker scope constants, written and read in lowercase by MarkerScopeConverter.
 */
public enum MarkerScope {
  DOCUMENT, PAGE, TABLE, LOOP, SECTION, LOGICALDOCUMENT;
}
