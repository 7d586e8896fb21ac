/*
 * Folder that exists only as a filter over documents: it has no real name and no subfolders, and
 * rename, delete and subfolder creation always throw. Its document-list filter combines the
 * instance-wide document type, the user filter and its own virtual filter. It reports itself as
 * root, with permission checks disabled and fixed list, read, print and write rights, and it keeps
 * the origin it was created with.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.AndFilter;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.DocumentTypeFilter;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.FolderDeletionException;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.docstore.AccessRights;

import java.util.ArrayList;

public class VirtualFolderImpl extends FolderImpl
{
    private Filter mVirtualFilter;
    private final FolderOrigin mOrigin;

    public VirtualFolderImpl(MTextImpl mtext,
                             String name,
                             Filter filter,
                             FolderOrigin origin)
    {
        // Created with no parent and an id of -1.
        super(mtext,
              null,
              name,
              -1);

        setVirtualFilter(filter);

        mOrigin = origin;
    }

    @Override
    public Filter getDocumentListFilter()
    {
        // Example: if the type is UNKNOWN, the user filter is null and the virtual filter is F,
        // the result is F alone. With a known type and F, the result is an AndFilter over both.
        final ArrayList<Filter> result = new ArrayList<>();

        final DocumentType docType = mMText.getDocumentTypeFilter();

        if (docType != DocumentType.UNKNOWN)
        {
            result.add(new DocumentTypeFilter(docType));
        }

        final Filter userFilter = getFilter();

        if (userFilter != null)
        {
            result.add(userFilter);
        }

        if (mVirtualFilter != null)
        {
            result.add(mVirtualFilter);
        }

        // With no parts, null is returned, meaning no filter is applied at all.
        if (result.size() == 0)
        {
            return null;
        }
        else if (result.size() == 1)
        {
            return result.get(0);
        }

        return new AndFilter(result.toArray(new Filter[result.size()]));
    }

    @Override
    public String getRealName()
    {
        // Has no real name, so null is returned.
        return null;
    }

    @Override
    public void rename(String newFolderName) throws FolderDeletedException,
                                                    MTextInstanceClosedException,
                                                    FolderCreationException,
                                                    MTextCommunicationException
    {
        throw new FolderCreationException("Virtual folders cannot be renamed.", this);
    }

    @Override
    public void delete() throws FolderDeletionException,
                                MTextInstanceClosedException,
                                MTextCommunicationException
    {
        throw new FolderDeletionException("Virtual folders cannot be deleted.", this);
    }

    @Override
    public Folder createSubFolder(String folderName) throws FolderDeletedException,
                                                            MTextInstanceClosedException,
                                                            FolderCreationException,
                                                            MTextCommunicationException
    {
        throw new FolderCreationException("Cannot create subfolder in a virtual folder.", this);
    }

    /**
     * Left empty so that no subfolders are ever loaded.
     */
    @Override
    void loadSubFolders(MTextImpl mtext,
                        AbstractFolderImpl parent) throws MTextInstanceClosedException,
                                                          MTextCommunicationException
    {
    }

    @Override
    public FolderOrigin getOrigin()
    {
        return mOrigin;
    }

    private FolderAccessRightsImpl createAccessRights()
    {
        // A new rights object is built on every call, so a caller that alters one does not affect
        // later results.
        final AccessRights rights = new AccessRights(new AccessPermission[] {AccessPermission.LIST_DOCUMENTS,
                                                                             AccessPermission.READ_DOCUMENTS,
                                                                             AccessPermission.PRINT_DOCUMENTS,
                                                                             AccessPermission.WRITE_DOCUMENTS},
                                                     true,
                                                     false);

        return new FolderAccessRightsImpl(rights);
    }

    @Override
    public FolderAccessRights getAccessRights()
    {
        return createAccessRights();
    }

    @Override
    public boolean isRoot()
    {
        return true;
    }

    @Override
    public boolean isPermissionCheckDisabled()
    {
        return true;
    }

    public Filter getVirtualFilter()
    {
        return mVirtualFilter;
    }

    /**
     * Also called from the constructor. A later call changes what getDocumentListFilter returns
     * from then on.
     */
    public void setVirtualFilter(Filter filter)
    {
        mVirtualFilter = filter;
    }

}
