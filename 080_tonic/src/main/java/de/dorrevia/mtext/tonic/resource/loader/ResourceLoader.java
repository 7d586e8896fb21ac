/*
 * Contract for fetching resources by name relative to a base folder at a point in time, resolving
 * names, listing folder, project and translation resources, and tracking loads that have not
 * finished. The listing and translation calls may throw ResourceLoadPendingException while a load
 * is still running. PendingLoadListener reports each load's success or failure and then the end of
 * all pending loads.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Date;
import java.util.Set;

public interface ResourceLoader {

    Resource loadResource(FolderName base, DocumentName name, Date validAt) throws ResourceLoaderException;

    /**
     * ResolveResourceNameVisitor calls this with a null base and treats a null result as not found
     * in the visited folder.
     */
    DocumentName resolveResourceName(FolderName base, DocumentName name, Date validAt) throws ResourceLoaderException;

    boolean hasPendingLoads();

    void addPendingLoadListener(ResourceLoader.PendingLoadListener listener);

    void removePendingLoadListener(ResourceLoader.PendingLoadListener listener);

    DocumentName[] findTranslationResources(DocumentName name) throws ResourceLoaderException, ResourceLoadPendingException;

    DocumentName[] listResources(FolderName base, DocumentName startWith) throws ResourceLoaderException, ResourceLoadPendingException;

    DocumentName[] listProjectResources(FolderName base, DocumentName startWith) throws ResourceLoaderException, ResourceLoadPendingException;

    Set<String> getProjectResourceHashes(FolderName base) throws ResourceLoaderException;

    interface PendingLoadListener {

        void afterLoadSucceeded(FolderName base, DocumentName resourceName, Date validAt, de.dorrevia.mtext.tonic.resource.loader.Resource resource);

        void afterLoadFailed(FolderName base, DocumentName resourceName, Date validAt, ResourceLoaderException exception);

        void afterAllLoadsFinished();
    }
}
