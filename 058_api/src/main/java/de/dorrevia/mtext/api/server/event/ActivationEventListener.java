package de.dorrevia.mtext.api.server.event;

/**
 * Listener for activation events.
 */
public interface ActivationEventListener
{
    /**
     * Called when an activation event occurred.
     * 
     * @param event
     *            The created event
     */
    public void onEvent(ActivationEvent event);
}
