/*
 * Defines how the favourites tree, wrapped in a FavouriteRootFolder, is saved and loaded and how
 * to ask whether the stored data changed; each call takes a resource provider and may throw
 * OperationFailedException.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;

public interface FavouritesPersistence {
	void store(FavouriteRootFolder folder, IResourceProvider resourceProvider) throws OperationFailedException;
	
	FavouriteRootFolder load(ExtendedDocumentUserInformation currentUser, IResourceProvider resourceProvider) throws OperationFailedException;
	
	boolean isChanged(IResourceProvider resourceProvider) throws OperationFailedException;
}
