/*
 * Passes DEFAULT_CACHE_MAX_SIZE to Cache and sizes each cached facet array at 80 units per facet.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.IFacet;

public class FacetQueryCache extends Cache<QueryCacheKey,IFacet[]>
{
	public static final int DEFAULT_CACHE_MAX_SIZE = 8388608;

	public FacetQueryCache()
	{
		super(DEFAULT_CACHE_MAX_SIZE);
	}

	@Override
	protected long getContentSize(IFacet[] content)
	{
		return content.length * 80;
	}	
}
