package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.FolderName;

/**
 * Returning false from visit stops the whole walk. Returning true continues it.
 */
public interface FolderVisitor
{
	/**
	 * Callback method invoked for each folder in the project.
	 */
	boolean visit(FolderName folderName) throws ProviderException;
}
