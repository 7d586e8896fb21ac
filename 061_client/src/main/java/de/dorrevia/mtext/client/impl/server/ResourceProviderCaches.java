/*
 * Bundles a single instance of each remote resource provider cache with refresh timestamps, a
 * resource changer and the last content checksum. The getters hand out the same objects on every
 * call, so all callers share one state. dropCaches empties the caches and forgets the checksum.
 * The refresh timestamps and the resource changer survive a drop.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.docstore.provider.CachingResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResolvedNamesCache;
import de.dorrevia.mtext.docstore.provider.ResourceCache;
import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.docstore.provider.ResourceChanger;

/**
 * Collects all resource provider caches in one reference.
 */
public class ResourceProviderCaches implements CachingResourceProvider.CacheStore {
	private final ResourceCaches mResourceCaches = new ResourceCaches(true);
	private final RemoteResourceProvider.ResourceListCache mListCache = new RemoteResourceProvider.ResourceListCache();
	private final RemoteResourceProvider.ResourceVersionCache mResourceVersionCache = new RemoteResourceProvider.ResourceVersionCache();
	private final RemoteResourceProvider.ResourceNameCache mNameCache = new RemoteResourceProvider.ResourceNameCache();
	private final RemoteResourceProvider.QueryCache mQueryCache = new RemoteResourceProvider.QueryCache();
	private final ResolvedNamesCache mResolvedNamesCache = new ResolvedNamesCache(4000L);
	/**
	 * Not touched by dropCaches, so activation, refresh and user-update dates outlive a cache
	 * drop.
	 */
	private final RefreshTimestamps mRefreshTimestamps = new RefreshTimestamps();
	/**
	 * Also left alone by dropCaches.
	 */
	private final ResourceChanger mResourceChanger = new ResourceChanger();
	private final ResourceCache mResolvedNamesVersionsCache = new ResourceCache();
	/**
	 * Null means no checksum is recorded. It starts null and dropCaches resets it to null.
	 */
	private String mLastContentChecksum;
	
	/*
	 * === Constructors ===
	 */
	
	public ResourceProviderCaches() {
		super();
	}

	/*
	 * === CacheStore ===
	 */

	public ResourceCaches getResourceCaches() {
		return mResourceCaches;
	}

	public RemoteResourceProvider.ResourceListCache getListCache() {
		return mListCache;
	}

	public RemoteResourceProvider.ResourceNameCache getNameCache() {
		return mNameCache;
	}
	
	public RemoteResourceProvider.QueryCache getQueryCache() {
		return mQueryCache;
	}

	public ResolvedNamesCache getResolvedNamesCache() {
		return mResolvedNamesCache;
	}
	
	public RefreshTimestamps getRefreshTimestamps() {
		return mRefreshTimestamps;
	}

	/**
	 * Clears all seven cache fields, including the version cache and the resolved-names versions
	 * cache. These two are not part of the earlier getters of this section.
	 */
	public void dropCaches() {
		mResourceCaches.clear();
		mListCache.clear();
		mNameCache.clear();
		mQueryCache.clear();
		mResolvedNamesCache.clear();
		mResourceVersionCache.clear();
		mResolvedNamesVersionsCache.clear();
		// Resetting the checksum together with the caches means a previously seen checksum no
		// longer survives once the cached data is gone.
		mLastContentChecksum = null;
	}

	public RemoteResourceProvider.ResourceVersionCache getVersionCache() {
		return mResourceVersionCache;
	}

	public ResourceChanger getResourceChanger() {
		return mResourceChanger;
	}

	public ResourceCache getResolvedNamesVersionsCache() {
		return mResolvedNamesVersionsCache;
	}
	
	public String getLastContentChecksum() {
		return mLastContentChecksum;
	}

	public void setLastContentChecksum(String value) {
		mLastContentChecksum = value;
	}
}
