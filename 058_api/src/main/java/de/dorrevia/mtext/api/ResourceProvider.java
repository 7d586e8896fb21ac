package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Interface to provide access to resources that were configured for a project.
 *
 */
public interface ResourceProvider {

    /**
     * Loads a resource of the given project.
     *
     * @param projectName       mtext project name in which the resource is searched
     * @param datatypeString    type of the resource
     * @param resourceQuery     resource query
     * @return the loaded resource
     * @throws MTextInstanceClosedException     If the <i>mtext</i> engine was closed
     * @throws ResourceNotFoundException        If the resource cannot be found
     * @throws IllegalArgumentException         If an argument is invalid
     * @throws NullPointerException             If a required argument is <code>null</code>
     */
    Resource loadResource(String projectName,
                          String datatypeString,
                          String resourceQuery) throws MTextInstanceClosedException,
                                                       ResourceNotFoundException,
                                                       IllegalArgumentException,
                                                       NullPointerException;

    /**
     * Loads the resource with the given name.
     *
     * @param name resource name
     * @return the loaded resource
     * @throws MTextInstanceClosedException     If the <i>mtext</i> engine was closed
     * @throws ResourceNotFoundException        If the resource cannot be found
     * @throws IllegalArgumentException         If the name is invalid
     * @throws NullPointerException             If the name is <code>null</code>
     */
    Resource loadResource(String name) throws MTextInstanceClosedException,
                                              ResourceNotFoundException,
                                              IllegalArgumentException,
                                              NullPointerException;

    /**
     * Lists the resources of the given project.
     *
     * @param projectName   mtext project name in which the resources are searched
     * @param resourceType  resource query
     * @param documentClass type of the listed resources
     * @return resource information of the found resources
     * @throws MTextInstanceClosedException     If the <i>mtext</i> engine was closed
     * @throws IllegalArgumentException         If an argument is invalid
     * @throws NullPointerException             If a required argument is <code>null</code>
     * @throws ListResourceInformationException If listing the resources failed
     */
    Collection<ResourceInformation> listResources(String projectName,
                                                  String resourceType,
                                                  ResourceType documentClass) throws MTextInstanceClosedException,
                                                                                     IllegalArgumentException,
                                                                                     NullPointerException,
                                                                                     ListResourceInformationException;

    /**
     * Passed as documentClass to listResources to pick which kind of resource is listed.
     * Declaration order fixes each ordinal() value, so reordering changes any use that depends on
     * ordinals.
     */
    enum ResourceType {
        MODEL,
        TEMPLATE,
        DATA_MODEL,
        TONIC_MODEL,
        TONIC_TEMPLATE
    }
}
