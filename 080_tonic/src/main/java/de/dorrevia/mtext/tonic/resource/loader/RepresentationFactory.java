/*
 * Builds one kind of representation for a named resource, identified by its key, and can obtain
 * other representations of the same resource through the ResourceRepresentations callback it
 * receives.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;

public interface RepresentationFactory<T> {

    Resource.RepresentationKey<T> getKey();

    boolean isPreferred();

    boolean isCacheable();

    T createRepresentation(DocumentName name, ResourceRepresentations documentRepresentations) throws ResourceLoaderException;

    interface ResourceRepresentations {

        <X> X getRepresentation(Resource.RepresentationKey<X> otherRepresentationKey) throws ResourceLoaderException;
    }
}
