/*
 * Lists the duplex modes; DuplexModeConverter writes their names lower-cased, so renaming one
 * changes the serialized text.
 */
package de.dorrevia.mtext.tonic.oms;

public enum DuplexMode {
    SIMPLEX, DUPLEX_LONG_EDGE, DUPLEX_SHORT_EDGE
}
