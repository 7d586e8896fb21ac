package de.dorrevia.mtext.api.server.event;

/**
 * An event created, when a document was closed/released.
 * The date/time of the event is the time, when the document was closed.
 */
public interface DocumentClosedEvent extends DocumentEvent
{
}
