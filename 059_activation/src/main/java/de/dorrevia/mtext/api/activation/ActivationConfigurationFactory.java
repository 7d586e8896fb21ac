/*
 * Adds to the general configuration factory a method that creates a Configuration for repository
 * synchronization, and defines the key strings, such as url and testRun, under which that
 * configuration's settings are named.
 */
package de.dorrevia.mtext.api.activation;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;

public interface ActivationConfigurationFactory
        extends ConfigurationFactory
{
    String SYNCHRONIZATION_COMPLETE_PACKAGE_MODE = "completePackageMode";
    String SYNCHRONIZATION_MIRROR_PROJECT_DELETIONS = "mirrorProjectDeletions";
    String SYNCHRONIZATION_REMOTE_AUTO_CLEANUP = "remoteAutoCleanup";
    String SYNCHRONIZATION_TEST_RUN = "testRun";
    String SYNCHRONIZATION_URL = "url";
    String SYNCHRONIZATION_CUSTOM_PROPERTIES = "customProperties";
    String SYNCHRONIZATION_REMOVE_RESOURCES_VERSIONS_OLDER_THAN = "removeResouceVersionsOlderThan";

    Configuration newSynchronizationConfiguration();
}
