/*
 * Renames a folder to the given name, for providers that support it.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.FolderName;

public interface IRenameFolderSupport
{
	public void renameFolder(FolderName folder, String toName) throws ProviderException;
}
