package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to encapsulate the interaction with the <code>ResourceService</code>, i.e. loading resources.
 *
 */
public abstract class AbstractResourceManager<K extends ResourceKey, V, T extends ResourceLoadListener<K, V>> implements ResourceManager<K, V>, ResourceLoadListener<K, V> {

	private final Map<K, V> mResources;
	protected final ResourceLoadingService<K, V, T> mResourceService;

	/**
	 * Creates a new resource manager.
	 *
	 * @param resourceLoadingService
	 *            the resource loading service of this manager
	 */
	public AbstractResourceManager(ResourceLoadingService resourceLoadingService) {
		// Without a service, the manager only serves resources registered locally.
		mResourceService = resourceLoadingService;
		mResources = new HashMap<>();
		// Registering as a listener makes every resource the service loads land in the local map
		// through resourceLoaded.
		if (mResourceService != null) {
			((ResourceLoadingService) mResourceService).addResourceListener(this);
		}
	}

	public V loadResource(ResourceKey.ResourceKeyAware<K> keyAware, AbstractPartInstance instance, Language language) throws ResourceLoaderException {
		return loadResource(keyAware.createResourceKey(instance, language));
	}

	@Override
	public V loadResource(K key) throws ResourceLoaderException {
		// The local map is consulted first, and the service is asked only on a miss; a stored null
		// value also counts as a miss.
		V resource = localResourceLoad(key);
		if (resource == null) { //  note: there was a cache hit if resource != null
			if (mResourceService != null) {
				resource = localResourceViaService(key);
			}
		}
		return resource;
	}

	private V localResourceViaService(final K key) throws ResourceLoaderException {
		// The service also notifies its listeners, so this manager normally caches the result
		// through resourceLoaded.
		return mResourceService.load(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerResource(K key, V value) {
		mResources.put(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeResource(K key) {
		mResources.remove(key);
	}

	/**
	 * Returns the locally registered resource for the given key, or null if there is none.
	 */
	public V localResourceLoad(K key) {
		V resource = mResources.get(key);
		return resource;
	}

	/**
	 * Clears all registered resources and cleans up the resource service.
	 */
	@Override
	public void cleanup() {
		// The listener registration remains; removeListeners must be called separately.
		mResources.clear();
		if (mResourceService != null) {
			mResourceService.cleanup();
		}
	}

	/**
	 * Returns the live map, so changes made through it affect lookups.
	 */
	public Map<K, V> getResources() {
		return mResources;
	}

	@Override
	public void resourceLoaded(K key, V resource) {
		registerResource(key, resource);
	}

	@Override
	public void resourceLoadFailed(K resourceKey) {
		// do nothing
	}

	@Override
	public void allResourcesLoaded() {
		// do nothing
	}

	/**
	 * Counterpart to the registration in the constructor.
	 */
	public void removeListeners() {
		if (mResourceService != null) {
			((ResourceLoadingService) mResourceService).removeResourceListener(this);
		}
	}

}
