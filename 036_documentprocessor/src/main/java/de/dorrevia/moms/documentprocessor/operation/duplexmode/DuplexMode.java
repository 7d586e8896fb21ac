/*
 * The four duplex settings that a SetDuplexModeOperation carries as its value.
 */
package de.dorrevia.moms.documentprocessor.operation.duplexmode;

public enum DuplexMode {
	SIMPLEX, 
	DUPLEX_LONG_EDGE, 
	DUPLEX_SHORT_EDGE,
	DUPLEX_AUTO
}
