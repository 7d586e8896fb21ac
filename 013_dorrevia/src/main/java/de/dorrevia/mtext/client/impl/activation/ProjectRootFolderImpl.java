/*
 * Acts as the root of the project library. It always reports the name "library" and has permission
 * checks disabled. It refuses both subfolder creation and deletion with
 * UnsupportedOperationException, and it reports no resources of its own.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.RootFolderImpl;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.internalapi.activation.IProjectFolder;
import de.dorrevia.mtext.internalapi.activation.IProjectRootFolder;

import java.util.ArrayList;

public class ProjectRootFolderImpl extends RootFolderImpl implements IProjectRootFolder, IProjectFolder {

    public ProjectRootFolderImpl(MTextImpl mtext) {
        super(mtext);
    }

    @Override
    public String getName() {
        return "library";
    }

    @Override
    public boolean isPermissionCheckDisabled() {
        return true;
    }

    public Folder createSubFolder(String folderName) throws FolderDeletedException, MTextInstanceClosedException,
            FolderCreationException, MTextCommunicationException {
        throw new UnsupportedOperationException("Cannot create subfolder in project folder.");
    }

    /**
     * @see de.dorrevia.mtext.api.Folder#delete()
     */
    public void delete() throws FolderDeletedException, MTextInstanceClosedException {
        // Always throws, before any check of whether the instance is closed or the folder deleted.
        throw new UnsupportedOperationException("Cannot delete folders in project folders.");
    }

    @Override
    public ReadOnlyListIterator getResourceInformation() throws FolderDeletedException,
            MTextInstanceClosedException, MTextCommunicationException {
        // Returns an iterator over a new empty list without contacting the server, so no resources
        // ever appear directly in the root.
        return new ReadOnlyListIteratorImpl(new ArrayList().listIterator());
    }

}
