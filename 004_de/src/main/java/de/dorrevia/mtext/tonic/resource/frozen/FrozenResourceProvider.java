/*
 * Pins resource lookups of a decorated provider to a resource store hash instead of a timestamp.
 * The hash comes lazily from a supplier. A ResourceTree for that hash is built once and kept in a
 * static cache, so every instance with the same hash shares it. Each lookup first checks that the
 * hash exists and the tree's root listing loads. If not, the call goes unchanged to the decorated
 * provider. Otherwise the name is mapped to a content hash through the tree, and the decorated
 * provider is called with no date and that hash.
 */
package de.dorrevia.mtext.tonic.resource.frozen;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceVersion;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.Date;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The FrozenResourceProvider allows calling a resource provider with a resource
 * store hash rather than a timestamp. Allows caching.
 */
public class FrozenResourceProvider extends ResourceProviderDecorator {
	private final Supplier<String> mResourceStoreHashSupplier;
	private String mResourceStoreHash;
    /**
     * Static and keyed by store hash, so all providers using the same hash reuse one tree along
     * with the folders it has already loaded.
     */
    private static final Cache<String, ResourceTree> mResourceTrees = new Cache<>(128);
	/**
	 * Per-instance reference to the shared tree, filled on the first getResourceTree call.
	 */
	private ResourceTree mResourceTree;

	public FrozenResourceProvider(Supplier<String> resourceStoreHashSupplier) {
		mResourceStoreHashSupplier = resourceStoreHashSupplier;
	}
	
	public FrozenResourceProvider(String resourceStoreHash) {
		this(() -> resourceStoreHash);
	}
	
	/**
	 * Callers reach this only after getResourceStoreHash returned non-null, because
	 * isResourceStoreHashInvalid checks the hash first. The find call on the next line also sets
	 * mResourceStoreHash, which the lock below depends on.
	 */
	private ResourceTree getResourceTree() {
		if (mResourceTree == null) {
			mResourceTree = mResourceTrees.find(getResourceStoreHash());
			if (mResourceTree == null) {
				// Interning gives every instance with an equal hash string the same lock object.
				synchronized (mResourceStoreHash.intern()) {
                    mResourceTree = new ResourceTree(getDecorated(), mResourceStoreHash);
                    mResourceTrees.add(mResourceStoreHash, mResourceTree);
				}
			}
		}
		return mResourceTree;
	}

	/**
	 * While the supplier returns null nothing is stored, so it is asked again on the next call.
	 */
	private String getResourceStoreHash() {
		if (mResourceStoreHash == null) {
			mResourceStoreHash = mResourceStoreHashSupplier.get();
		}
		return mResourceStoreHash;
	}

	/**
	 * The null check runs first so no tree is built for a missing hash. Only a not-found root
	 * listing yields true; other ProviderExceptions from loading the root propagate.
	 */
	private boolean isResourceStoreHashInvalid() throws ProviderException {
		if (getResourceStoreHash() == null || !getResourceTree().checkRootHashValid()) return true;
		return false;
	}

	@Override
	public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password,
			Date validAt, String versionHash) throws ProviderException {
		checkIsAbsolute(name);

		if (isResourceStoreHashInvalid()) {
			return super.loadResource(base, name, resourceType, password, validAt, versionHash);
		} else {
			// A name missing from the frozen tree is reported as not found, even if the decorated
			// provider could still deliver it.
			String hash = getResourceTree().resolveHash(name);
			if (hash == null) throw newResourceNotFoundException(base, name, resourceType, validAt, null);
			// A null date and the content hash make the decorated provider return exactly the
			// frozen version.
			return super.loadResource(base, name, resourceType, password, null, hash);
		}
	}
	
	@Override
	public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt)
			throws ProviderException {
		checkIsAbsolute(name);

		if (isResourceStoreHashInvalid()) {
			return super.resolveResourceName(base, name, resourceType, validAt);
		} else {
			String hash = getResourceTree().resolveHash(name);
			// The name is returned unchanged when the tree knows it; no further resolution takes
			// place.
			return hash != null ? name : null;
		}
	}

	@Override
	public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix,
			ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale)
			throws ProviderException {
		if (isResourceStoreHashInvalid()) {
			super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
			return;
		}
		
		// Served entirely from the tree; validAt and locale are not used on this path.
		getResourceTree().listResources(collection, base, namePrefix, resourceType, recurseSubdirectories);
	}

	@Override
	public ResourceVersion findValidVersion(DocumentName name, ResourceType resourceType, Date validAt, String versionHash) throws ProviderException {
		checkIsAbsolute(name);

		if (isResourceStoreHashInvalid()) {
			return super.findValidVersion(name, resourceType, validAt, versionHash);
		} else {
			String hash = getResourceTree().resolveHash(name);
			// An unknown name gives an invalid version rather than an exception.
			if (hash == null) return ResourceVersion.newInvalidVersion(name);
			return super.findValidVersion(name, resourceType, null, hash);
		}
	}

	/**
	 * Returns the root listing's valid-since date, or null whenever lookups fall back to the
	 * decorated provider. A failed check is reported and treated as a fallback.
	 */
	public Date getTimestamp() {
		try {
			if (isResourceStoreHashInvalid()) return null;
		} catch (ProviderException e) {
			Debug.reportException("Error obtaining frozen resource store valid since timestamp, using latest version of resources.", e);
			return null;
		}
		return getResourceTree().getValidSince();
	}
}
