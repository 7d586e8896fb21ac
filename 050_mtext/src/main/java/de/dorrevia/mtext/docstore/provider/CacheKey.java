package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

/**
 * Key of {@link ResolvedNamesCache}: the base folder a name was resolved from and the name as it
 * was asked for.
 */
public final class CacheKey
{
	private final FolderName mBase;
	private final DocumentName mName;

	public CacheKey(FolderName base, DocumentName name)
	{
		mBase = base;
		mName = name;
	}

	public DocumentName getName()
	{
		return mName;
	}

	@Override
	public int hashCode()
	{
		return 31 * (mBase == null ? 0 : mBase.hashCode()) + (mName == null ? 0 : mName.hashCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof CacheKey))
			return false;
		CacheKey other = (CacheKey) obj;
		return (mBase == null ? other.mBase == null : mBase.equals(other.mBase))
			&& (mName == null ? other.mName == null : mName.equals(other.mName));
	}
}
