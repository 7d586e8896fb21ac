/*
 * Lists the categories a property area can carry, one for each kind of selected content.
 */
package de.dorrevia.mtext.tonic.ui.common;

public enum PropertyAreaCategory {
  DOCUMENT, 
  TABLE,
  CELL,
  TEXT,
  IMAGE,
  ATTACHMENT,
  RESOURCE,
  LOGIC,
  COMMENT,
  UI_CONTRIBUTION,
  BARCODE,
  INLINE_FIELD
}
