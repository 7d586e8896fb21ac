package de.dorrevia.mtext.api;

/**
 * DocumentTypeFilter writes the constant names into filter strings, so renaming a constant changes
 * those strings.
 */
public enum DocumentType
{
  /**
   * The document cannot be classified.
   */
  UNKNOWN,
  /**
   * The document is a generic document, which has either been composed using an editor embedded
   * into the M-Text WebClient or which is a simple document like MS Office documents.
   */
  CLASSIC,
  /**
   * The document is a Tonic document, e.g. a document used as form in B2C applications.
   */
  TONIC;

}
