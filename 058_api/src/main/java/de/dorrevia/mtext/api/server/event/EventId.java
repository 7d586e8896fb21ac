package de.dorrevia.mtext.api.server.event;

/**
 * Identifies an event;
 * may be extended in the future, so a switch
 * must contain a default branch!
 */
public enum EventId
{
    /** The event is not known. */
    UNKNOWN, 
    
    /** A document was opened. */
    OPEN, 
    
    /** A document was printed. */
    PRINT, 
    
    /** A document was closed. */
    CLOSE, 
    
    /** A document was deleted. */
    DELETE, 
    
    /** A document was exported. */
    EXPORT,
    
    /** A document was saved. */
    SAVE,
    
    /** Metadata of a document was updated. */
    METADATA
}
