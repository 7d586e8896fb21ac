/*
 * Duplex printing modes an attachment's properties carry through setDuplexMode.
 */
package de.dorrevia.mtext.api.editor.attachment;

public enum DuplexMode
{
   SIMPLEX,
   DUPLEX_SHORT_EDGE,
   DUPLEX_LONG_EDGE,
   SEMI_DUPLEX_SHORT_EDGE,
   SEMI_DUPLEX_LONG_EDGE
}
