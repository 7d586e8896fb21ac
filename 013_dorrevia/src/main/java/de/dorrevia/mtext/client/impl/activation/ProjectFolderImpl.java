/*
 * Represents a folder inside the project library. It extends the ordinary folder with permission
 * checks turned off, subfolder creation refused, deletion done through a server task, and a
 * sortable resource list that is loaded on demand. The resource list is built on first access and
 * re-sorted whenever the folder is sorted, and refresh drops it so the next access reloads from
 * the server. Delete reads the task's return code to choose between specific exceptions and
 * marking the folder deleted.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderAlreadyDeletedException;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.FolderDeletionException;
import de.dorrevia.mtext.api.FolderNotEmptyException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.TaskDeleteProjectData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.internalapi.activation.IProjectFolder;
import de.dorrevia.mtext.internalapi.activation.ISortedFolder;

public class ProjectFolderImpl extends FolderImpl implements IProjectFolder, ISortedFolder {

    private ResourceInformationList mResources = null;

    protected ProjectFolderImpl(MTextImpl mtext, AbstractFolderImpl parent, String name, long folderId) {
        super(mtext, parent, name, folderId);
    }

    @Override
    public boolean isPermissionCheckDisabled() {
        return true;
    }

    @Override
    public Folder createSubFolder(String folderName) throws FolderDeletedException,
            MTextInstanceClosedException, FolderCreationException, MTextCommunicationException {
        throw new UnsupportedOperationException("Cannot create subfolder in project folder.");
    }

    /**
     * @see de.dorrevia.mtext.api.Folder#delete()
     */
    public void delete(boolean updateFolderHashes) throws FolderDeletionException,
            MTextInstanceClosedException {
        // Both checks run before any task is sent, so a closed instance or an already deleted
        // folder fails without a server round trip.
        checkInstanceClosed();
        checkFolderDeleted();

        TaskDeleteProjectData task = new TaskDeleteProjectData();
        task.setFolder(getQualifiedName());
        task.setUpdateFolderHashes(updateFolderHashes);

        TaskResult result = mMText.executeSingleTask(task);

        // Code 1008 means the folder still has content. Codes 3079 and any other non-zero code
        // become a general deletion failure carrying the server's error text, and only 0 counts as
        // success.
        if (result.getReturnCode() == 1008) {
            String message = "Folder " + getQualifiedName() + " cannot be deleted as it is not empty.";
            throw new FolderNotEmptyException(message, this);
        } else if (result.getReturnCode() == 3079) {
            throw new FolderDeletionException(result.getError(), this);
        } else if (result.getReturnCode() == 1007) {
            // Folder does not exist
            mDeleted = true;

            // On 1007 the folder no longer exists on the server, so local state is first brought
            // in line by marking it deleted and detaching it from the parent. The exception is
            // thrown only after that, and later calls then fail at checkFolderDeleted.
            if (mParent != null) {
                mParent.removeSubFolder(this);
            }

            throw new FolderAlreadyDeletedException("Folder does not exist.", this);
        } else if (result.getReturnCode() != 0) {
            throw new FolderDeletionException(result.getError(), this);
        }

        // Reached only on return code 0; the folder is marked deleted and unlinked from its parent
        // just as in the missing-folder case, but without an exception.
        mDeleted = true;

        if (mParent != null) {
            mParent.removeSubFolder(this);
        }
    }

    /**
     * Loads the resource information list from the server.
     */
    protected void checkResourcesLoaded() throws MTextInstanceClosedException, MTextCommunicationException {
        // The list type and fetch size are passed unchanged to the base list, and the folder's
        // current sort field and direction are handed over so the list starts in the folder's
        // order.
        if (mResources == null) {
            mResources = new ResourceInformationList(mMText, this, getProgress(), 7,
                    256, getSortedBy(), isAscending());
        }
    }

    @Override
    public ReadOnlyListIterator getResourceInformation() throws FolderDeletedException,
            MTextInstanceClosedException, MTextCommunicationException {
        checkInstanceClosed();
        checkFolderDeleted();
        checkResourcesLoaded();

        // Each call wraps a new iterator over the cached list, so several callers can iterate
        // independently.
        return new ReadOnlyListIteratorImpl(mResources.getIterator());
    }

    /**
     * The folder's own sort settings are updated first and then reused for the cached list. If
     * nothing is loaded yet, the new settings simply take effect at the next load.
     */
    public void sort(int sortBy, boolean isAscending) {
        super.sort(sortBy, isAscending);

        if (mResources != null) {
            mResources.sort(getSortedBy(), isAscending());
        }
    }

    @Override
    public void refresh() throws FolderDeletedException, MTextInstanceClosedException {
        super.refresh();

        // Clearing after super.refresh means the next getResourceInformation rebuilds the list
        // from the server.
        mResources = null;
    }

}
