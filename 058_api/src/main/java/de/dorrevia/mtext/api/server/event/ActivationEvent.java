package de.dorrevia.mtext.api.server.event;

import java.util.Date;

/**
 * An event created if some package activation state changed.
 */
public interface ActivationEvent
{
    /**
     * Retrieves the name of the activated package providing this resource.
     * 
     * @return The package name, never null.
     */
    public String getPackageName();

    /**
     * Retrieves the version of the activated package providing this resource.
     * 
     * @return The package version.
     */
    public String getPackageVersion();    

    /** Retrieves the date/time of the event. */
    public Date getEventTime();
    
    /** Retrieves the optional error message. */
    public String getError();
    
    /**
     * Retrieves the event message, if the activation process
     * succeeded (same as {@link #getErrorMessage()}, if it failed).
     * 
     * @return The event message.
     */
    public String getEventMessage();

    /**
     * Retrieves the event message for an error,
     * the returned message is empty(!) if no error occured.
     * 
     * @return The event message for an error, is empty(!) if no error occured.
     */
    public String getErrorMessage();

    /**
     * Anonymize an activation error event.
     * @return The anonymized message, never null.
     */
    public String getAnonymizedErrorMessage();

    /**
     * Anonymize an activation event.
     * @return The anonymized message, never null.
     */
    public String getAnonymizedEventMessage();

    /**
     * Retrieves the user id, like name or email address.
     * 
     * @return The user id
     */
    public String getUserId();

    /** Whether this activation event was an error or success. */
    public boolean isError();
}
