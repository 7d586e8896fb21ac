/*
 * Context entry through which deserializers reach resource loading. It can load a resource
 * relative to a base folder, find translation resources for a document, and list resources. Each
 * method may throw ResourceLoadPendingException as well as ResourceLoaderException, so callers
 * must handle both. Simple forwards every call to the ResourceLoader it wraps, which
 * getResourceLoader also returns.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.context.Context;

public interface ResourceLoaderContext extends Context
{
    /**
     * Loads the specified resource.
     *
     * @param base         The name of the base node of the resource.
     * @param resourceName The name of the resource.
     * @return The loaded resource.
     */
    Resource loadResource(final FolderName base, final DocumentName resourceName)
            throws ResourceLoaderException, ResourceLoadPendingException;

    /**
     * Returns the names of the translation resources the loader finds for the given document.
     */
    DocumentName[] findTranslationResources(final DocumentName resourceName)
            throws ResourceLoaderException, ResourceLoadPendingException;

    /**
     * Returns the resource names the loader lists under the base folder for the given name.
     */
    DocumentName[] listResources(final FolderName base, final DocumentName resourceName)
            throws ResourceLoaderException, ResourceLoadPendingException;

    ResourceLoader getResourceLoader();

    class Simple implements ResourceLoaderContext
    {
        private final ResourceLoader mResourceLoader;

        public Simple(final ResourceLoader resourceLoader)
        {
            mResourceLoader = resourceLoader;
        }

        @Override
        public Resource loadResource(final FolderName base, final DocumentName resourceName) throws
                ResourceLoaderException, ResourceLoadPendingException
        {
            // The loader's third argument is always passed as null here.
            return mResourceLoader.loadResource(base, resourceName, null);
        }

        @Override
        public DocumentName[] findTranslationResources(final DocumentName resourceName) throws
                ResourceLoaderException, ResourceLoadPendingException
        {
            return mResourceLoader.findTranslationResources(resourceName);
        }

        @Override
        public DocumentName[] listResources(final FolderName base, final DocumentName resourceName) throws
                ResourceLoaderException,
                ResourceLoadPendingException
        {
            return mResourceLoader.listResources(base, resourceName);
        }

        @Override
        public ResourceLoader getResourceLoader()
        {
            return mResourceLoader;
        }
    }
}
