package de.dorrevia.mtext.tonic.dom.oms;

/**
 * Where a replacement applies.
 */
public enum ReplaceScope {

	ALL, ORIGINAL, COPIES;
}
