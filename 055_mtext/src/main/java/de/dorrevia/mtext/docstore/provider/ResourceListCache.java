/*
 * Caches folder listing results. Each key records every parameter that shapes a listing, and each
 * value pairs the listed ResourceInfo entries with a timestamp. Two listings share an entry only
 * when all five key fields match, so changing the locale or the referenced-projects flag produces
 * a separate entry.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ResourceListCache extends Cache<ResourceListCache.ListCacheKey, ResourceListCache.ListCacheValue>
{
	/**
	 * 4 * 1024 * 1024 = 4194304, which the no-argument constructor hands to Cache as its size
	 * limit.
	 */
	public static final int DEFAULT_CACHE_MAX_SIZE = 4 * 1024 * 1024;

	public ResourceListCache()
	{
		super(DEFAULT_CACHE_MAX_SIZE);
	}

	static class ListCacheValue
	{
		private final Date mTimeStamp;
		private final List<ResourceInfo> mResourceInfoList;

		public ListCacheValue(List<ResourceInfo> resourceInfoList, Date timeStamp)
		{
			mResourceInfoList = resourceInfoList;
			mTimeStamp = timeStamp;
		}

		public Date getTimeStamp()
		{
			return mTimeStamp;
		}

		public List<ResourceInfo> getResourceInfoList()
		{
			return mResourceInfoList;
		}
	}

	/**
	 * Only the folder, prefix and recursion flag have getters, but the locale and the
	 * referenced-projects flag still take part in equality and hashing.
	 */
	static class ListCacheKey
	{
		private final FolderName mFolder;
		private final boolean mIncludereferencedProjects;
		private final Locale mLocale;
		private final String mPrefix;
		private final boolean mRecurseSubdirectories;

		public ListCacheKey(FolderName folder, String prefix, boolean recurseSubdirectories, Locale locale,
			boolean includeReferencedProjects)
		{
			mFolder = folder;
			mPrefix = prefix;
			mRecurseSubdirectories = recurseSubdirectories;
			mLocale = locale;
			mIncludereferencedProjects = includeReferencedProjects;
		}

		public FolderName getFolder()
		{
			return mFolder;
		}

		public String getPrefix()
		{
			return mPrefix;
		}

		public boolean isRecurseSubdirectories()
		{
			return mRecurseSubdirectories;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(mFolder, mIncludereferencedProjects, mLocale, mPrefix, mRecurseSubdirectories);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Comparing exact classes rather than using instanceof keeps equality symmetric, and
			// Objects.equals lets any field be null.
			if (getClass() != obj.getClass())
				return false;
			ListCacheKey other = (ListCacheKey) obj;
			return Objects.equals(mFolder, other.mFolder) && mIncludereferencedProjects == other.mIncludereferencedProjects
				&& Objects.equals(mLocale, other.mLocale) && Objects.equals(mPrefix, other.mPrefix)
				&& mRecurseSubdirectories == other.mRecurseSubdirectories;
		}
	}
}
