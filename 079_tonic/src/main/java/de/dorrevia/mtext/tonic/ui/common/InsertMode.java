/*
 * Tells whether an insertion goes before or after a reference position.
 */
package de.dorrevia.mtext.tonic.ui.common;

public enum InsertMode {
  BEFORE,
  AFTER
}
