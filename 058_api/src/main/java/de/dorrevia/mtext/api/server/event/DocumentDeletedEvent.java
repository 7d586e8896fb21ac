package de.dorrevia.mtext.api.server.event;

/**
 * An event created if the process of deleting a document
 * completed (not started, so this event is also 
 * created, if the document could not be deleted, 
 * e.g. due to an invalid document id).
 * 
 */
public interface DocumentDeletedEvent extends DocumentEvent
{
}
