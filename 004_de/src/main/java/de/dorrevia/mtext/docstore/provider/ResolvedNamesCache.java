package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Cache for resolved documents. 
 *
 */
public final class ResolvedNamesCache extends Cache<CacheKey, DocumentName> {
	/** Names that have cached values. */
	private final CachedNamesMap mCachedNames = new CachedNamesMap();

	/**
	 * Initialize the cache.
	 * @param maxSize Maximum number of entries
	 */
	public ResolvedNamesCache(long maxSize) {
		super(maxSize);
	}

	@Override
	protected void cacheEntryRemoved(CacheKey key, DocumentName name) {
		// Lock order is always the cache map's lock first, then mCachedNames. Eviction calls this
		// under the map's lock, and no code here holds mCachedNames while calling into the cache.
		synchronized(mCachedNames) {
			mCachedNames.remove(name, key);
		}
	}

	@Override
	public void clear() {
		super.clear();
		synchronized(mCachedNames) {
			mCachedNames.clear();
		}
	}

	@Override
	public void add(CacheKey key, DocumentName name) {
		// Adding to the cache first may evict entries, and this reaches cacheEntryRemoved before
		// the index is updated.
		super.add(key, name);
		synchronized(mCachedNames) {
			mCachedNames.add(name, key);
		}
	}
	
	/**
	 * Remove an entry from the cache. 
	 * @param entry Entry to remove from the cache
	 */
	public void removeEntry(DocumentName entry) {
		final CacheKey[] resolvedKeys;
		// Keys are copied under the lock. Removing outside it lets cacheEntryRemoved take the lock
		// again.
		synchronized (mCachedNames) {
			resolvedKeys = mCachedNames.get(entry);
		}
		for(CacheKey cacheKey : resolvedKeys) {
			// This drops every key whose document has the same project-relative path, across all
			// projects.
			remove(cacheKey);
		}
	}
	
	/**
	 * Helper class to get cache entries using names.
	 */
	private static class CachedNamesMap {
		/** Map with document names and cached entries. */
		private final HashMap<DocumentName, Object> mValues = new HashMap<>();

		/**
		 * Add an entry.
		 */
		@SuppressWarnings("unchecked")
		void add(DocumentName name, CacheKey key) {
			// The name parameter is ignored. The index is keyed by the key's own name with its
			// project path stripped.
			name = removeProjectName(key.getName());
			final Object previous = mValues.get(name);
			if (previous == null)
				mValues.put(name, key);
			else if (previous instanceof CacheKey) {
				if (!previous.equals(key)) {
					Set<CacheKey> values = new HashSet<>();
					values.add((CacheKey) previous);
					values.add(key);
					mValues.put(name, values);
				}
			}
			else if (previous instanceof Set)
				((Set<CacheKey>) previous).add(key);
		}

		/**
		 * Remove the project path from a document name.
		 */
		private DocumentName removeProjectName(DocumentName name) {
			final FolderName folderName = name.getFolderName();
			name = new DocumentName(folderName.getProjectRelativePath(), name.getName());
			return name;
		}
		
		/**
		 * Remove an entry for a cache key. 
		 */
		@SuppressWarnings("unchecked")
		void remove(DocumentName name, CacheKey key) {
			name = removeProjectName(key.getName());
			final Object previous = mValues.get(name);
			if (previous instanceof CacheKey) {
				if (previous.equals(key))
					mValues.remove(name);
			}
			else if (previous instanceof Set)
				((Set<CacheKey>) previous).remove(key);
		}
		
		void clear() {
			mValues.clear();
		}
		
		/**
		 * Get all entries for a document name.
		 */
		@SuppressWarnings("unchecked")
		CacheKey[] get(DocumentName name) {
			name = removeProjectName(name);
			final Object result = mValues.get(name);
			if (result instanceof CacheKey)
				return new CacheKey[] {(CacheKey) result};

			if (result instanceof Set<?>) {
				Set<CacheKey> set = (Set<CacheKey>) result;
				// Returns a copy, so callers may remove entries while iterating.
				final CacheKey[] values = set.toArray(new CacheKey[set.size()]);
				return values;
			}

			return new CacheKey[0];
		}
	}
}
