package de.dorrevia.mtext.api.server.event;

import java.util.Date;

/**
 * An event created if some work was performed on a document.
 */
public interface DocumentEvent 
{
    /** Retrieves the date/time of the event. */
    public Date getDate();
    
    /** Retrieves the document identifier. */
    public String getDocumentId();
    
    /** Retrieves the optional error message. */
    public String getError();
    
    /**
     * Retrieves the unique mText specific GUID of the user.
     * 
     * @return A string, never null.
     */
    public String getUserGUID();

    /**
     * Retrieves the login id of the user.
     * 
     * @return A string, never null.
     */
    public String getUserLoginId();

    /**
     * Retrieves the user id, like name or email address.
     * 
     * @return A string, never null.
     */
    public String getUserId();
    
    /**
     * Retrieves the event id.
     * 
     * @return Is never null.
     */
    public EventId getEventId();

    /**
     * Retrieves the event message.
     *
     * @return The event message.
     */
    public String getEventMessage();

    /**
     * Retrieves the event message for an error,
     * the returned message is empty if no error occured.
     *
     * @return The event message for an error, is empty(!) if no error occured.
     */
    public String getErrorMessage();

    /**
     * Anonymize a document error event.
     * @return The anonymized message, never null.
     */
    public String getAnonymizedErrorMessage();

    /**
     * Anonymize a document event.
     * @return The anonymized message, never null.
     */
    public String getAnonymizedEventMessage();
}
