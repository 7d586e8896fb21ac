package de.dorrevia.mtext.api.server.event;

import de.dorrevia.mtext.api.DocumentAccessMode;

/**
 * An event created when a document was opened.
 * The date/time of the event is the time, when the document was opened.
 */
public interface DocumentOpenedEvent extends DocumentEvent
{
    /** Retrieves the access mode the document was opened with. */
    public DocumentAccessMode getAccessMode();
}
