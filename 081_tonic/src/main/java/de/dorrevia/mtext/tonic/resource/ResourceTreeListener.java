package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

public interface ResourceTreeListener
{
	/**
	 * This method is called after a project or the complete tree has been loaded.
	 * @param project the project. null if the entire tree was retrieved.
	 */
	void done(ResourceTree resourceTree, FolderName project);
	
	/**
	 * Called each time root response headers are read, whether from the root listing or
	 * loadResourceStoreHashes.
	 */
	void resourceStoreHashesLoaded(ResourceTree resourceTree);
	
    /**
     * This exception may occur if some problems occur after a project
     * request or a complete tree request. 
     */
    void onException(ResourceTree resourceTree, DocumentName resourceName, Throwable exception);
}
