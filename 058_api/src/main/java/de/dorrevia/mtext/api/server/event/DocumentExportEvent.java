package de.dorrevia.mtext.api.server.event;

/**
 * An event created if the export of a document
 * completed (not started, so this event is also 
 * created, if the document could not be exported,
 * e.g. due to a locked or invalid document).
 * 
 */
public interface DocumentExportEvent extends DocumentEvent
{
    /** Retrieves the destination of the export. */
    public String getDestination();
}
