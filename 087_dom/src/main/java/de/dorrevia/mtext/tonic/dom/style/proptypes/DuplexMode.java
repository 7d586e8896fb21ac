/*
 * Three duplex settings: SIMPLEX, and duplex on the short or long edge.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum DuplexMode {
	SIMPLEX,
	DUPLEX_SHORT_EDGE,
	DUPLEX_LONG_EDGE
}
