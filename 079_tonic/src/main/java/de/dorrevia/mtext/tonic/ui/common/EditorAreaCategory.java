/*
 * Lists the categories an editor area can carry. They are used to look areas up and to build their
 * localization keys.
 */
package de.dorrevia.mtext.tonic.ui.common;

public enum EditorAreaCategory {
  GUIDE, 
  THUMBS,
  INPUT,
  MODEL,
  FAVOURITES
}
