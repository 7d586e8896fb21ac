/*
 * Stages that a repository synchronization task reports, each with a readable description. The two
 * FINISHED constants mark the end of a task, one on success and one on failure.
 */
package de.dorrevia.mtext.api.activation;

public enum RepositorySyncState
{
    STARTED("Synchronization has started."),
    IN_PROGRESS_RUNNING_SCRIPT("Synchronization in progress: running Ant script."),
    IN_PROGRESS_DETERMINING_CHANGES("Synchronization in progress: determining changes."),
    IN_PROGRESS_STORING_CHANGES("Synchronization in progress: storing changes to DB."),
    FINISHED_SUCCESS("Synchronization finished successfully. A list of activated document names is available."),
    FINISHED_FAILURE("Synchronization finished with failure. A stack trace is available.");

    private final String description;

    RepositorySyncState(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
