package de.dorrevia.mtext.api.server;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.MTextInstanceClosedException;

import java.util.Date;

/**
 * Entry point for programmatic access to the locally running mText instance,
 * which provides methods used to execute jobs and also provides access to mText metadata.
 * 
 */
public interface MTextServer extends MText
{
    /**
     * Creates a {@link ServerJob} instance.
     * 
     * @return The created job.
     * 
     * @throws MTextInstanceClosedException
     *             If this server instance has been closed already.
     */
    public ServerJob createJob() throws MTextInstanceClosedException;

    /**
     * Defines how changes on input resources (snippets, templates, fields, etc.) are handled between two job runs.
     * mText implicitly caches resources download from the mText server, so if a resource was loaded before, changes to
     * that resource are detected. But in general it is only possible to detect changes that occurred before a job was
     * started, so if changes to a resource must be reflected to an ongoing job, this timestamp must be set to a lower
     * value, or null, if changes should be reflected for each run. A server job uses the greater value of this
     * timestamp and the timestamp of the previous {@link #createJob()} call, so if this timestamp is null, changes to
     * these resources are considered between two previous job runs. Default
     * if this method is not called: Changes to input resources are not reflected during an ongoing job, so this
     * timestamp defaults to the timestamp the Java API was connected to the mText application, so changes to resources
     * before the MTextServer instance is created are considered.
     * 
     * @param timestamp
     *            The timestamp to set, null if resource changes should be reflected every run on the mText server.
     * 
     */
    public void setResourceTimestamp(Date timestamp);

    /**
     * Retrieves the time stamp used for, checking whether resources (fields, snippets, templates) were changed.
     * 
     * @return The time stamp, which may be null.
     */
    public Date getResourceTimestamp();
}
