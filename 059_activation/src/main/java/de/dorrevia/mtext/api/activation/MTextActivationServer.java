package de.dorrevia.mtext.api.activation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.server.MTextServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Server API returned by MTextFactory.connect. Synchronisation can run blocking, through
 * synchroniseRepository and synchroniseRepositoryBlocking. It can also be scheduled: the
 * scheduling call returns a task id, and getRepositorySynchronizationTaskState is polled with it
 * until the state is FINISHED_SUCCESS or FINISHED_FAILURE.
 */
public interface MTextActivationServer
        extends MTextServer
{
    /**
     * Sends a batch of {@link ActivationPackage}s to the activation server.
     *
     * @param activationPackages
     * @throws SendActivationPackageException
     */
    void sendActivationPackages(List<ActivationPackage> activationPackages) throws SendActivationPackageException;

    /**
     * @param activationDate the planned activation date
     *                       It is the caller's responsibility to close the inputStream
     * @param inputStream    the activations package to create the ActivationPackage fromas input stream
     * @return an ActivationPackage created from the given input stream
     * @throws IOException
     */
    ActivationPackage createActivationPackage(Date activationDate, File inputStream) throws IOException;

    /**
     * Same as the File overload, but reads the package from a stream.
     */
    ActivationPackage createActivationPackage(Date activationDate, InputStream inputStream) throws IOException;

    /**
     * Synchronizes the MText repository to an external repository. This is done via an Ant script which has to be
     * provided by the Activation Server Administrator. This call waits until the task has finished.
     * The task to be executed is not deterministic because it
     * depends on a synchronisation script which may define the task and/or depends on firm metadata
     * or afterward server processing (e.g. version stamping).
     */
    boolean synchroniseRepository();

    /**
     * Synchronizes the MText repository to an external repository. This is done via an Ant script which has to be
     * provided by the Activation Server Administrator. You can provide an URL from which the script should read.
     * This call waits until the task has finished.
     * The task to be executed is not deterministic because it
     * depends on a synchronisation script which may define the task and/or depends on firm metadata.
     */
    boolean synchroniseRepository(String url);

    /**
     * Synchronizes the MText repository to an external repository. This is done via an Ant script which has to be
     * provided by the Activation Server Administrator. You can configure some parameter of the Ant script.
     * This call waits until the task has finished.
     * The task to be executed is not deterministic because it
     * depends on a synchronisation script which may define the task and/or depends on firm metadata.
     */
    boolean synchroniseRepository(Configuration synchronizationConfiguration);


    /**
     * This call waits until the task has finished.
     * @param scriptUrl optional param.
     * @return a list of @see ActivatedDocumentName reflecting to the files imported
     * if testRun parameter is used.
     */
    List<ActivatedDocumentName> synchroniseRepositoryBlocking(String scriptUrl, boolean testRun) throws RepositorySynchronisationException;

    /**
     * This call waits until the task has finished.
     * @param synchronizationConfiguration is an optional param.
     * @return a list of @see ActivatedDocumentName reflecting to the files imported/modified
     * if a test run has been used.
     */
    List<ActivatedDocumentName> synchroniseRepositoryBlocking(Configuration synchronizationConfiguration) throws RepositorySynchronisationException;

    /**
     * Synchronizes the MText repository to an external repository. This is done via an Ant script which has to be
     * provided by the Activation Server Administrator.
     * This call returns the taskId after the synchronisation has been started.
     *
     * @return an string which is the taksId of the synchronisation task
     * which can be used to check the state of the task by calling getRepositorySynchronizationTaskState(taskId)
     */
    String scheduleRepositorySynchronization() throws RepositorySynchronisationException;

    /**
     * Counterparts of the matching synchroniseRepository overloads. They return a task id once the
     * synchronisation has started, instead of waiting for the task to finish.
     */
    String scheduleRepositorySynchronization(String url) throws RepositorySynchronisationException;
    String scheduleRepositorySynchronization(Configuration synchronizationConfiguration) throws RepositorySynchronisationException;

    /**
     * Returns the current state of a repository synchronisation task after the synchronisation
     * has been scheduled
     *
     * @return the state of the repository synchronisation task
     */
    public StateDto getRepositorySynchronizationTaskState(String taskId) throws RepositorySynchronisationException;


    /**
     * Reads the repository URL held by the activation server.
     */
    String readRepositoryUrl() throws MTextException;

    /**
     * Writes the current synchronisation script into sink. It is the reading counterpart of
     * writeRepositorySynchronisationScript.
     */
    void readRepositorySynchronisationScript(OutputStream sink) throws MTextException, IOException ;

    /**
     * Set this activation server's Ant script for repository synchronisation. Activation Server Administrator
     * privileges are required.
     *
     * @param script script source stream.
     */
    public boolean writeRepositorySynchronisationScript(InputStream script) throws MTextException, IOException;

    /**
     * This call allows to clean the MUser cache and/or the Resource cache manually.
     * Normally caches should not be invalidated by hand. However there might be rare cases
     * where direct DB intervents have been made or where MText files have been imported
     * in a very special environment.
     */
    void refreshServerCache(ServerCacheType cacheType) throws MTextInstanceClosedException;

    /**
     * A snapshot of how many activations are waiting, running and failed.
     */
    ActivationState getActivationState() throws MTextCommunicationException, MTextInstanceClosedException;

    /**
     * Node means here a single process/SpringBoot Instance on an activation server which has
     * a decoupled web and job instance. On web instance is retrieving activation packages
     * from frontent applications to put them in an internal queue. These queue is then read
     * by a job instance which can process the packages.
     */
    void refreshServerNode(ServerCacheType cacheTypes) throws MTextCommunicationException, MTextInstanceClosedException;

    /**
     * @return false if a simple activation server is installed.
     */
    boolean useActivationPackages();

    /**
     * Wire form of a synchronisation task status, with the JSON property order fixed by index. The
     * FINISHED_SUCCESS description says a list of activated document names is then available. The
     * FINISHED_FAILURE description says a stack trace is available.
     */
    record StateDto (
            @JsonProperty(index = 1) String id,
            @JsonProperty(index = 2) RepositorySyncState state,
            @JsonProperty(index = 3) List<ActivatedDocumentNameSimple> resourceNames,
            @JsonProperty(index = 4) ExceptionDetails exceptionDetails) {
        /**
         * JsonIgnore keeps this derived getter out of the serialized form. Without it, Jackson
         * would also write an activatedDocumentNames property next to resourceNames.
         */
        @JsonIgnore
        public List<ActivatedDocumentName> getActivatedDocumentNames() {
            // Requires resourceNames to be non-null. Each entry is converted back, so an unknown
            // state name throws IllegalArgumentException. The result is an unmodifiable list.
            return resourceNames.stream()
                    .map(ActivatedDocumentNameSimple::toActivatedDocumentName)
                    .toList();
        }
    }

    /**
     * Selects which cache refreshServerCache or refreshServerNode acts on.
     */
    public enum ServerCacheType {
        MUSER, // M-User attributes of all m-users.
        RESOURCES // Content of M-Text resources.
    }
}
