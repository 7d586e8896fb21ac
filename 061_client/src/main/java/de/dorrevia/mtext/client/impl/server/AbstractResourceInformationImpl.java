package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextPrincipal;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.Date;

public abstract class AbstractResourceInformationImpl implements Comparable
{
    /** MText environment back reference */
    final MTextImpl mMText;

    /** Document (resource) name */
    protected String mName = "";

    /** Document (resource) description */
    protected String mDescription = "";

    /** Fully qualified folder name. */
    private String mFolderName;

    /** Folder that contains the document. */
    private FolderImpl mFolder;

    /** Redundant information to "mFolder", but available in folder deleted case, implicit folder ID. */
    private long mFolderId;

    /** The principal that created the document */
    protected MTextPrincipal mCreatedBy;

    /** Document creation timestamp */
    protected Timestamp mCreated;

    /** The principal that has last modified the document */
    protected MTextPrincipal mLastModifiedBy;

    /** Document last modification timestamp */
    protected Timestamp mLastModified;

    /** Resource type */
    protected ResourceType mResourceType;

    protected DocumentVersion.DocumentState mState;

    protected Timestamp timestampFromDate(Date date)
    {
        if (date == null)
        {
            // A null date maps to epoch 0 instead of null.
            return new Timestamp(0);
        }
        return new Timestamp(date.getTime());
    }

    /**
     * Standard constructor. The information contents will be filled from the information contained in the passed task
     * data.
     * 
     * @param data Task data to be mapped.
     * @param folder Folder where the document resides in.
     */
    protected AbstractResourceInformationImpl(final MTextImpl mtext, FolderImpl folder, TaskResultDocHeader data)
        throws MTextInstanceClosedException
    {
        mMText = mtext;
        // The root (id -1) is not stored. Its folder stays null and the id stays 0 unless the task
        // data sets it.
        if (folder != null && folder.getFolderId() != -1)
        {
            mFolder = folder;
            mFolderId = folder.getFolderId();
        }

        // With no data, only the creation time (now) and the creating principal are set. The
        // last-modified fields stay null and the name and description stay "".
        if (data == null)
        {
            // No tasklist data exists (case for a new resource, which is not yet stored)
            mCreated = timestampFromDate(new Date());
            mCreatedBy = mtext.getMTextPrincipal();
            return;
        }

        // The folder id from the data overrides the one taken from the folder argument; mFolder is
        // kept.
        mFolderId = data.getFolderId();
        mName = data.getName();

        mDescription = data.getDescription();
        if (mDescription == null)
        {
            mDescription = "";
        }

        mCreated = timestampFromDate(data.getCreated());
        mCreatedBy = mtext.getPrincipal(data.getCreatedBy());
        mLastModified = timestampFromDate(data.getChanged());
        mLastModifiedBy = mtext.getPrincipal(data.getChangedBy());
        mResourceType = ResourceType.valueOf(data.getResourceType());

        // A state value that getDocumentState rejects is treated as ALIVE.
        try
        {
            mState = DocumentVersion.DocumentState.getDocumentState(data.getState());
        }
        catch (InvalidArgumentException e)
        {
            mState = DocumentVersion.DocumentState.ALIVE;
        }
    }

    protected void checkInstanceClosed() throws MTextInstanceClosedException
    {
        // Without an MText instance there is nothing to check, so the call passes.
        if (mMText != null)
        {
            mMText.checkInstanceClosed();
        }
    }

    /**
     * Return the timestamp when the resource has been created.
     * 
     * @return Timestamp.
     */
    public Timestamp getCreationTimestamp() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return intGetCreationTimestamp();
    }

    public Timestamp intGetCreationTimestamp()
    {
        return mCreated;
    }

    /**
     * @return The principal that has created the resource.
     * @exception de.dorrevia.mtext.api.MTextInstanceClosedException When the environment isn't open.
     */
    public Principal getCreationPrincipal() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return intGetCreationPrincipal();
    }

    public MTextPrincipal intGetCreationPrincipal()
    {
        return mCreatedBy;
    }

    /**
     * @return The principal that has last modified the resource.
     */
    public Principal getLastModifiedPrincipal() throws MTextInstanceClosedException
    {
        return intGetLastModifiedPrincipal();
    }

    public MTextPrincipal intGetLastModifiedPrincipal()
    {
        return mLastModifiedBy;
    }

    /**
     * Return the timestamp when the resource has been last modified.
     * 
     * @return Timestamp.
     */
    public Timestamp getLastModifiedTimestamp() throws MTextInstanceClosedException
    {
        return intGetLastModifiedTimestamp();
    }

    public Timestamp intGetLastModifiedTimestamp()
    {
        return mLastModified;
    }

    /**
     * @return The document name.
     * @exception de.dorrevia.mtext.api.MTextInstanceClosedException When the environment isn't open.
     */
    public String getDocumentName() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return intGetDocumentName();
    }

    /**
     * @return The document name.
     * @exception de.dorrevia.mtext.api.MTextInstanceClosedException When the environment isn't open.
     */
    public DocumentName getName() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return intGetName();
    }

    protected DocumentName intGetName()
    {
        // The folder object comes first; the stored folder path is used when no folder object
        // exists, for example after the folder was deleted; otherwise the path is empty.
        FolderName path = FolderName.EMPTY;
        FolderImpl folder = getFolderImpl();
        if (folder == null)
        {
            // In case of a deleted folder an application may not have created an object for the folder.
            if (mFolderName != null)
            {
                path = FolderName.fromPath(mFolderName);
            }
        }
        else
        {
            path = folder.getFolderName();
        }

        return new DocumentName(path, intGetDocumentName());
    }

    public String intGetDocumentName()
    {
        return mName;
    }

    void setDocumentName(String name)
    {
        mName = name;
    }

    public void setFolderName(String folderName)
    {
        mFolderName = folderName;
    }

    /**
     * @return The fully qualified document name.
     * @exception de.dorrevia.mtext.api.MTextInstanceClosedException When the environment isn't open.
     */
    public String getQualifiedDocumentName() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return intGetQualifiedDocumentName();
    }

    /**
     * Uses the cached folder path if it is set, otherwise resolves the folder and caches its path.
     * intGetFolder throws FolderDeletedException for a deleted folder.
     */
    public String intGetQualifiedDocumentName()
    {
        String path = "";
        if (mFolderName != null)
        {
            path = mFolderName;
        }
        else
        {
            Folder folder = intGetFolder();
            if (folder != null)
            {
                path = folder.getQualifiedName();
                mFolderName = path;
            }
        }

        // Backslash-separated: folder "Forms" and name "Letter" give "Forms\Letter"; with no
        // folder the result is "\Letter".
        return path + '\\' + mName;
    }

    public void setDocumentDescription(String val)
    {
        mDescription = val;
    }

    /**
     * @return The document description.
     * @exception de.dorrevia.mtext.api.MTextInstanceClosedException When the connection isn't open.
     */
    public String getDocumentDescription() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return intGetDocumentDescription();
    }

    public String intGetDocumentDescription()
    {
        return mDescription;
    }

    /**
     * @return The folder containing the document (resource).
     */
    public Folder getFolder() throws MTextInstanceClosedException, FolderDeletedException
    {
        checkInstanceClosed();
        return intGetFolder();
    }

    public FolderImpl getFolderImpl()
    {
        // Resolved by id on demand; a null lookup result is not cached, so the next call looks
        // again.
        if (mFolder == null)
        {
            mFolder = mMText.getFolderById(mFolderId);
        }
        return mFolder;
    }

    /**
     * @return The folder containing the document (resource).
     */
    public Folder intGetFolder() throws MTextInstanceClosedException, FolderDeletedException
    {
        Folder result = getFolderImpl();
        // A missing folder returns null; only an existing deleted folder throws.
        if (result != null && result.isDeleted())
        {
            throw new FolderDeletedException("Folder deleted", result);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "Document " + intGetQualifiedDocumentName() + "\n" + "    Created: " + mCreated.toString() + " by "
            + mCreatedBy.toString() + "\n" + "    Changed: " + mLastModified.toString() + " by "
            + mLastModifiedBy.toString() + "\n";
    }

    /* Methods defined in java.lang.Object, java.lang.Comparable */

    @Override
    public int compareTo(Object obj)
    {
        AbstractResourceInformationImpl other = (AbstractResourceInformationImpl)obj;

        // Ordering ignores case, while equals compares the qualified names exactly.
        return intGetQualifiedDocumentName().compareToIgnoreCase(other.intGetQualifiedDocumentName());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AbstractResourceInformationImpl))
        {
            return false;
        }

        AbstractResourceInformationImpl other = (AbstractResourceInformationImpl)obj;
        return intGetQualifiedDocumentName().equals(other.intGetQualifiedDocumentName());
    }

    @Override
    public int hashCode()
    {
        // For example folder id 7 and a name hash of 100 give 107; the cast keeps the low 32 bits
        // of the long sum.
        return (int)(mFolderId + mName.hashCode());
    }

    public ResourceType getResourceType()
    {
        return mResourceType;
    }

    void setResourceType(ResourceType resourceType)
    {
        mResourceType = resourceType;
    }

    /**
     * @return Returns the mMText.
     */
    protected MTextImpl getMText()
    {
        return mMText;
    }

    public DocumentVersion.DocumentState getState()
    {
        return mState;
    }

    public void setState(DocumentVersion.DocumentState state)
    {
        this.mState = state;
    }

    public long getFolderId()
    {
        return mFolderId;
    }
}
