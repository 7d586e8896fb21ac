package de.dorrevia.mtext.api.editor;

/**
 * Defines the format of an export.
 *
 */
public enum ExportFormat {
    
    /** Export the document in a MTeXT compound document format. */
    MTEXT_COMPOUND_DOCUMENT,
    
    /** Export the document in PDF format. */
    PDF

}
