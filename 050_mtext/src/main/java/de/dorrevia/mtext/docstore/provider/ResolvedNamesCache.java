/*
 * Caches resolved document names and keeps a reverse index so that every cached key leading to a
 * given document can be dropped at once. The index is keyed by the key's own name with its project
 * folder removed, so the same path in any project shares one entry. Adds, evictions, removals and
 * clear keep the index in step with the cache.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class ResolvedNamesCache extends Cache<CacheKey, DocumentName>
{
	private final CachedNamesMap mCachedNames = new CachedNamesMap();
	
	public ResolvedNamesCache(long maxSize)
	{
		super(maxSize);
	}

	@Override
	protected void cacheEntryRemoved(CacheKey key, DocumentName name)
	{
		synchronized(mCachedNames)
		{
			mCachedNames.remove(name, key);
		}
	}
	
	@Override
	public void clear()
	{
		super.clear();
		
		synchronized(mCachedNames)
		{
			mCachedNames.clear();
		}
	}

	@Override
	public void add(CacheKey key, DocumentName name)
	{
		super.add(key, name);
		synchronized(mCachedNames)
		{
			mCachedNames.add(name, key);
		}
	}
	
	public void removeEntry(DocumentName entry)
	{
		CacheKey[] keys;

		synchronized(mCachedNames)
		{
			keys = mCachedNames.get(entry);
		}

		// keys is a copy, so each remove, which fires cacheEntryRemoved and shrinks the index,
		// does not change what this loop iterates.
		for(CacheKey cacheKey : keys)
		{
			remove(cacheKey);
		}
	}
	
	private static class CachedNamesMap
	{
		private final HashMap<DocumentName, Object> mValues = new HashMap<DocumentName, Object>();
		
		@SuppressWarnings("unchecked")
		void add(DocumentName name, CacheKey key)
		{
			// The index key comes from key.getName(), not from the resolved name argument, which
			// matches what remove computes.
			name = removeProjectName(key.getName());
			
			Object previous = mValues.get(name);
			// A single CacheKey is stored as is until a second, different key arrives; then the
			// entry switches to a HashSet.
			if (previous == null)
			{
				mValues.put(name, key);
			}
			else if (previous instanceof CacheKey)
			{
				if (!previous.equals(key))
				{
					Set<CacheKey> values = new HashSet<CacheKey>();
					values.add((CacheKey) previous);
					values.add(key);

					mValues.put(name, values);
				}
			}
			else if (previous instanceof Set)
			{
				((Set<CacheKey>) previous).add(key);
			}
		}

		private DocumentName removeProjectName(DocumentName name)
		{
			final FolderName folderName = name.getFolderName();
			return new DocumentName(folderName.getProjectRelativePath(), name.getName());
		}
		
		@SuppressWarnings("unchecked")
		void remove(DocumentName name, CacheKey key)
		{
			name = removeProjectName(key.getName());

			Object previous = mValues.get(name);
			if (previous instanceof CacheKey)
			{
				if (previous.equals(key))
					mValues.remove(name);				
			}
			else if (previous instanceof Set)
			{
				((Set<CacheKey>) previous).remove(key);
			}
		}
		
		void clear()
		{
			mValues.clear();
		}
		
		@SuppressWarnings("unchecked")
		CacheKey[] get(DocumentName name)
		{
			name = removeProjectName(name);

			Object result = mValues.get(name);

			if (result instanceof CacheKey)
				return new CacheKey[] {(CacheKey) result};
			
			if (result instanceof Set)
			{
				Set<CacheKey> set = (Set<CacheKey>)result;
				CacheKey[] values = set.toArray(new CacheKey[set.size()]);
				return values;
			}
					
			// A name with no index entry gives an empty array, so removeEntry then removes
			// nothing.
			return new CacheKey[0];
		}
	}

}
