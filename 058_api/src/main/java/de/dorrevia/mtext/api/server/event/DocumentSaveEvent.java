package de.dorrevia.mtext.api.server.event;

/**
 * An event created if the process of saving a document
 * completed (not started, so this event is also 
 * created, if the document could not be saved)
 * 
 */
public interface DocumentSaveEvent extends DocumentEvent
{
}
