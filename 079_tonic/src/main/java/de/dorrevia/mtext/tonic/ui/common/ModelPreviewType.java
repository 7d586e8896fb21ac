/*
 * Tells whether a model preview is shown inline or in a popup.
 */
package de.dorrevia.mtext.tonic.ui.common;

public enum ModelPreviewType {
  INLINE,
  POPUP
}
