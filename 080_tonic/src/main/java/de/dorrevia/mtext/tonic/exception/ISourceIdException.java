package de.dorrevia.mtext.tonic.exception;

/**
 * An interface for exceptions that provide a source_id.
 */
public interface ISourceIdException {
    /**
     * Sets the source_id of the exception that identifies the file or template this exception occurred in. Exception
     * handlers might use this id to identify identifiable
     * objects in the context, that would be possible sources.
     * @param pSourceId A String for identifying the source this exception occurred in. The source_id may be an URN or a file name.
     */
    public void setSourceId(String pSourceId);

    /**
     * Returns the sourceId that corresponds to the template that places this exception. This is either a filename
     * or an artificially generated unique String identifying the template this exception occurred within.
     * @return The source_id or null if none was set
     */
    public String getSourceId();
}
