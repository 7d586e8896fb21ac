package de.dorrevia.mtext.api.server.event;

/**
 * An event created if printing a document
 * completed (not started, so this event is also 
 * created, if the document could not be printed)
 * 
 */
public interface DocumentPrintedEvent extends DocumentEvent
{
    /** Retrieves the name of the printer the document was printed on. */
    public String getPrinterName();
}
