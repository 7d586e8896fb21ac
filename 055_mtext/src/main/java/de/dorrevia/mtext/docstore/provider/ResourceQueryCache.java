package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.ResourceInfo;

import java.util.List;

public class ResourceQueryCache extends Cache<QueryCacheKey, List<ResourceInfo>>
{
	public static final int DEFAULT_CACHE_MAX_SIZE = 256 * 1024 * 1024;

	public ResourceQueryCache()
	{
		super(DEFAULT_CACHE_MAX_SIZE);
	}

	/**
	 * Get the size of the content, assuming a size of 500 for each entry.
	 * 
	 * @see de.dorrevia.mtext.docstore.provider.Cache#getContentSize(java.lang.Object)
	 */
	@Override
	protected long getContentSize(List<ResourceInfo> content)
	{
		// Fixed estimate of 500 per entry. For example, 1,000 entries count as 500,000 against the
		// 268,435,456 limit.
		return content.size() * 500;
	}
}
