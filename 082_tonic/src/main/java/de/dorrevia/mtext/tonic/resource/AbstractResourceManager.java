/*
 * Keeps a local map of resources and, when a loading service is given, falls back to that service
 * for keys that are not found locally. The constructor registers the manager as a listener on the
 * service, so every resource the service reports as loaded is stored in the local map.
 * removeListeners undoes that registration, and cleanup clears both the map and the service's
 * pending state.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractResourceManager<K extends ResourceKey, V, T extends ResourceLoadListener<K, V>>
    implements ResourceManager<K, V>, ResourceLoadListener<K, V>
{
    // locally registered resources
    private final Map<K, V> mResources;

    // the resource service for the specific kind of resource; may be null
    protected final ResourceLoadingService<K, V, T> mResourceService;

    /**
     * Creates an abstract resource manager for a specific kind of resource
     *
     * @param resourceService resolver service for the resources
     *                        or <code>null</code> if a local-only resolving should take place
     */
    public AbstractResourceManager(ResourceLoadingService resourceService)
    {
        mResourceService = resourceService;
        mResources = new HashMap<>();

        // From here on the service holds a reference to this manager until removeListeners is
        // called.
        if (mResourceService != null) {
            ((ResourceLoadingService) mResourceService).addResourceListener(this);
        }
    }

    public V loadResource(ResourceKey.ResourceKeyAware<K> instruction, AbstractPartInstance instance, Language designModeLanguage)
        throws ResourceLoaderException
    {
        // The instruction builds the key from the part instance and language, and the lookup then
        // follows the usual local-then-service order.
        return loadResource(instruction.createResourceKey(instance, designModeLanguage));
    }

    @Override
    public V loadResource(K key) throws ResourceLoaderException
    {
        V result = localResourceLoad(key);

        // A local hit always wins. A key mapped to null counts as a miss and is also passed to the
        // service.
        if (result == null && mResourceService != null) {
            result = localResourceViaService(key);
        }

        return result;
    }

    private V localResourceViaService(K key) throws ResourceLoaderException
    {
        return mResourceService.load(key);
    }

    @Override
    public void registerResource(K key, V resource)
    {
        mResources.put(key, resource);
    }

    @Override
    public void removeResource(K key)
    {
        mResources.remove(key);
    }

    public V localResourceLoad(K key)
    {
        return mResources.get(key);
    }

    @Override
    public void cleanup()
    {
        mResources.clear();
        if (mResourceService != null) {
            mResourceService.cleanup();
        }
    }

    public Map<K, V> getResources()
    {
        // Returns the live map rather than a copy, so changes made through it affect later
        // lookups.
        return mResources;
    }

    @Override
    public void resourceLoaded(K key, V resource)
    {
        // Storing each loaded resource lets later loadResource calls for the same key be answered
        // from the map.
        registerResource(key, resource);
    }

    @Override
    public void resourceLoadFailed(K key)
    {
        // handled in specific subclasses only
    }

    @Override
    public void allResourcesLoaded()
    {
        // handled in specific subclasses only
    }

    public void removeListeners()
    {
        if (mResourceService != null) {
            ((ResourceLoadingService) mResourceService).removeResourceListener(this);
        }
    }
}
