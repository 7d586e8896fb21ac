/*
 * Reads and writes a per-folder version number; allowCachedValue lets an implementation answer
 * from a cache.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.FolderName;

public interface IFolderVersioningProvider
{
	public void setFolderVersion(FolderName folder, long version) throws ProviderException;
	
	public long getFolderVersion(FolderName folder, boolean allowCachedValue)
			throws ProviderException;
}
