package de.dorrevia.mtext.api.activation;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * This builder should be used to create a new activation package with possible changes.
 *
 */
public interface ActivationPackageBuilder
{
    /**
     * Typical order is: add dependencies, resources, projects and removals; call
     * finishActivationPackage; then call finishStream in a finally block. A call made after the
     * builder is closed throws BuilderAlreadyClosedException.
     */
    public void addDependency(String name, String version)
            throws BuilderAlreadyClosedException;

    /**
     *
     * @param removeOlderVersions set to true if right after activation of this activation package older versions
     * of this package should be removed right away.
     * @throws IllegalArgumentException
     * @throws BuilderAlreadyClosedException
     */
    void setRemoveOlderVersions(boolean removeOlderVersions)
            throws IllegalArgumentException, BuilderAlreadyClosedException ;

    /**
     * @param containsUncommittedResources set to true if this activation package contains uncommitted resources.
     * @throws BuilderAlreadyClosedException
     */
    void setContainsUncommittedResources(boolean containsUncommittedResources)
            throws BuilderAlreadyClosedException;

    /**
     * Adds one resource entry under the given version, reading its bytes from content.
     */
    void addResource(String version, String resourceName, InputStream content)
            throws IOException, BuilderAlreadyClosedException;

    void addProject(File directory)
            throws IOException, BuilderAlreadyClosedException;

    /**
     * Only files accepted by filter are added. The one-argument overload takes the directory
     * without a filter.
     */
    void addProject(File directory, FileFilter filter)
            throws IOException, BuilderAlreadyClosedException;

    /**
     * Call this right after all parts of the package have been included.
     *
     * @param activationDate desired activation date for unlimited validity use null.
     * @return the created package which is ready to be sent to an activation server or may be saved somehow.
     * @throws IOException
     * @throws BuilderAlreadyClosedException
     */
    ActivationPackage finishActivationPackage(Date activationDate)
            throws IOException, BuilderAlreadyClosedException, BuilderContentNotAvailableException;

    /**
     * Call this to closed the underlying package or active stream. This should always be called right in
     * a finally.
     */
    void finishStream()
            throws IOException, BuilderAlreadyClosedException;

    /**
     * Marks a given resource in a project deleted.
     *
     * @param projectName
     * @param resourceName
     */
    void addResourceRemoval(String projectName, String resourceName)
            throws IOException, BuilderAlreadyClosedException;
}
