package de.dorrevia.mtext.api.server.event;

/**
 * Listener for document events.
 */
public interface DocumentEventListener
{
    /**
     * Called when an event occured.
     * 
     * @param event
     *            The created event
     */
    public void onEvent(DocumentEvent event);
}
