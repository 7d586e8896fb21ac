package de.dorrevia.mtext.api.server.event;

/**
 * An activation event for a Resource.
 */
public interface ResourceActivationEvent extends ActivationEvent
{
    /**
     * Retrieves the resource name.
     * 
     * @return The resource name, never null.
     */
    public String getResourceName();

    /**
     * Retrieves the version of the resource.
     * 
     * @return The resource version.
     */
    public String getResourceVersion();
}
