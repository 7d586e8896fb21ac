/*
 * Hash key for cached queries, built from the searched folders, the locale and the filter, with
 * the folder array compared by its content.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Key of a cached query: the folders searched, the locale and the filter. All three are compared.
 */
class QueryCacheKey
{
	private final FolderName[] mFolders;
	private final Locale mLocale;
	private final ListFilter mQuery;

	public QueryCacheKey(FolderName[] folders, Locale locale, ListFilter query)
	{
		// The array is stored without a copy, so changing it after the key is in a map changes its
		// hash.
		mFolders = folders;
		mLocale = locale;
		mQuery = query;
	}

	@Override
	public int hashCode()
	{
		// Arrays.hashCode hashes by content, matching Arrays.equals below; two separately built
		// arrays with the same folders give the same hash.
		return Objects.hash(Arrays.hashCode(mFolders), mLocale, mQuery);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		QueryCacheKey other = (QueryCacheKey) obj;
		return Arrays.equals(mFolders, other.mFolders) && Objects.equals(mLocale, other.mLocale)
			&& Objects.equals(mQuery, other.mQuery);
	}
}
