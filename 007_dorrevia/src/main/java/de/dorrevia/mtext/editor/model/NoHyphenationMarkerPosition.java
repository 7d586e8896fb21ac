package de.dorrevia.mtext.editor.model;

/**
 * Position to which a no-hyphenation marker applies.
 */
public enum NoHyphenationMarkerPosition {
  /**
   * NONE means the marker applies to no position.
   */
  NONE, 
  
  IMMEDIATE, 
  
  WORD
}
