package de.dorrevia.notifications.client;

import de.dorrevia.notifications.api.ComponentId;

import java.io.OutputStream;

/**
 * Creates the requests that add and remove component links.
 */
public abstract class RequestCreator
{
    /**
     * Writes the request that links the component to the client into data.
     */
    public abstract void prepareSetLinkRequest(OutputStream data, ComponentId component, String clientId);


    public abstract void prepareRemoveLinkRequest(OutputStream data, ComponentId component, String clientId);
}
