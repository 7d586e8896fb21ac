package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.AndFilter;
import de.dorrevia.mtext.api.DateFilter;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.DocumentTypeFilter;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FilterComparison;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderAlreadyDeletedException;
import de.dorrevia.mtext.api.FolderAlreadyExistsException;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.FolderDeletionException;
import de.dorrevia.mtext.api.FolderDeletionRightsException;
import de.dorrevia.mtext.api.FolderNotEmptyException;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ModelDocumentInformation;
import de.dorrevia.mtext.api.OrFilter;
import de.dorrevia.mtext.api.ProjectInformation;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.SortingOrderField;
import de.dorrevia.mtext.api.StringFilter;
import de.dorrevia.mtext.api.TextDocumentInformation;
import de.dorrevia.mtext.client.MTextEditorRes;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.TaskCheckDocumentExistenceData;
import de.dorrevia.mtext.clientserver.TaskDeleteFolderData;
import de.dorrevia.mtext.clientserver.TaskFolderListData;
import de.dorrevia.mtext.clientserver.TaskGetProjectListData;
import de.dorrevia.mtext.clientserver.TaskRenameFolderData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultBoolean;
import de.dorrevia.mtext.clientserver.TaskResultDocumentCount;
import de.dorrevia.mtext.clientserver.TaskResultFolderList;
import de.dorrevia.mtext.clientserver.TaskResultProjectInfoList;
import de.dorrevia.mtext.clientserver.TaskResultRenameFolder;
import de.dorrevia.mtext.clientserver.naming.FolderPathNameValidator;
import de.dorrevia.mtext.clientserver.project.ProjectInformationImpl;
import de.dorrevia.mtext.clientserver.project.RuntimeProjectInformation;
import de.dorrevia.mtext.editor.common.DocumentListFilterCondition;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.IProgressListener;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.ProgressListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the Folder interface.
 */
public class FolderImpl extends AbstractFolderImpl implements Folder, Comparable
{
    /**
     * The folder name. This is the short name, not the path from the root of the system.
     */
    private final String mName;

    /**
     * The parent folder.
     */
    protected AbstractFolderImpl mParent = null;

    /**
     * The folder id as used on the server.
     */
    private final long mFolderId;

    /**
     * The folder name.
     */
    private FolderName mFolderName = null;

    /**
     * The list of document info objects for the folder.
     */
    private DocumentInfoList mDocuments = null;

    /**
     * The list of model document info objects for the folder.
     */
    private DocumentInfoList mModels = null;

    /**
     * Whether ascending sorting is used.
     */
    private boolean mIsAscending = false;

    /**
     * Sorted by field.
     */
    private int mSortedBy = 0;

    /**
     * Progress reporter forwarding to the registered listeners.
     */
    private final ProgressListener mProgress;

    /**
     * A client API progress.
     */
    private IProgressListener mCompatibilityProgress;

    /**
     * Listeners of progress events.
     */
    private ArrayList mProgressListeners;

    /**
     * A list of available projects.
     */
    private ArrayList<ProjectInformation> mAvailableProjects;

    /**
     * Filter used when retrieving the folder contents.
     */
    private Filter mFilter = null;

    /**
     * Whether the folder is deleted.
     */
    protected boolean mDeleted = false;

    /**
     * The time in seconds to limit how long the server executes a task.
     */
    private int mMaxExecutionTime = 0;

    /**
     * The document count from the last retrieval.
     */
    private Integer mDocumentCount;

    /**
     * Constructor.
     *
     * @param mtext MTextImpl
     * @param parent AbstractFolderImpl
     * @param name String
     */
    protected FolderImpl(MTextImpl mtext, AbstractFolderImpl parent, String name, long folderId)
    {
        super(mtext);
        mName = name;
        mParent = parent;
        mFolderId = folderId;
        // Created last, after the fields it relies on are set. It is final, so every document list
        // of this folder shares it.
        mProgress = createProgressListener();
    }

    /**
     * Create the progress listener.
     *
     * @return ProgressListener
     */
    ProgressListener createProgressListener()
    {
        // This forwarding listener is handed to the document lists. It fans each event out to
        // whatever listeners are registered when the event fires.
        return new ProgressListener() {

            @Override
            public void operationFinished()
            {
                fireOperationFinished();
            }

            @Override
            public void operationStarted()
            {
                fireOperationStarted();
            }

            public void operationStarted(int maxProgress)
            {
                fireOperationStarted(maxProgress);
            }

            @Override
            public void reportProgress(int progress)
            {
                fireReportProgress(progress);
            }
        };
    }

    /**
     * Fire a progress event to all registered listeners.
     *
     * @param progress int
     */
    private void fireReportProgress(int progress)
    {
        // The listener list is read when the event fires, so listeners added after construction
        // still receive events from mProgress. With no listener ever added, the list is null and
        // nothing happens.
        if (mProgressListeners != null)
        {
            for (int i = 0; i < mProgressListeners.size(); i++)
            {
                IProgressListener l = (IProgressListener)mProgressListeners.get(i);
                l.progress(progress);
            }
        }
    }

    /**
     * Fire a progress event to all registered listeners.
     *
     * @param maxProgress int
     */
    private void fireOperationStarted(int maxProgress)
    {
        if (mProgressListeners != null)
        {
            for (int i = 0; i < mProgressListeners.size(); i++)
            {
                IProgressListener l = (IProgressListener)mProgressListeners.get(i);
                l.start(maxProgress);
            }
        }
    }

    /**
     * Fire a progress event to all registered listeners.
     */
    private void fireOperationStarted()
    {
        if (mProgressListeners != null)
        {
            for (int i = 0; i < mProgressListeners.size(); i++)
            {
                IProgressListener l = (IProgressListener)mProgressListeners.get(i);
                l.start();
            }
        }
    }

    /**
     * Fire a progress event to all registered listeners.
     */
    private void fireOperationFinished()
    {
        if (mProgressListeners != null)
        {
            for (int i = 0; i < mProgressListeners.size(); i++)
            {
                IProgressListener l = (IProgressListener)mProgressListeners.get(i);
                l.stop();
            }
        }
    }

    /**
     * Add the passed progress listener.
     *
     * @param listener IProgressListener
     */
    public void addProgressListener(IProgressListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (mProgressListeners == null)
        {
            mProgressListeners = new ArrayList();
        }
        // A null listener is ignored. The same listener may be added twice and is then notified
        // twice. removeProgressListener drops one occurrence per call.
        mProgressListeners.add(listener);
    }

    /**
     * Remove the passed progress listener.
     *
     * @param listener IProgressListener
     */
    public void removeProgressListener(IProgressListener listener)
    {
        if (mProgressListeners != null)
        {
            mProgressListeners.remove(listener);
        }
    }

    /**
     * Sort the documents by the given field.
     *
     * @param sortField SortingOrderField
     * @param ascending boolean
     */
    public void sort(SortingOrderField sortField, boolean ascending)
    {
        checkInstanceClosed();
        checkFolderDeleted();
        // Maps the API enum to the numeric codes kept in mSortedBy and passed to
        // DocumentInfoList.sort. The codes are not contiguous, for example TITLE maps to 14. An
        // unmapped value throws IllegalArgumentException.
        final int sortBy;
        switch (sortField)
        {
            case NONE:
                sortBy = 0;
                break;
            case NAME:
                sortBy = 1;
                break;
            case DESCRIPTION:
                sortBy = 2;
                break;
            case TITLE:
                sortBy = 14;
                break;
            case CREATED_ON:
                sortBy = 3;
                break;
            case PRINTED_ON:
                sortBy = 5;
                break;
            case MODIFIED_ON:
                sortBy = 7;
                break;
            case LOCK_STATE:
                sortBy = 9;
                break;
            case LOCKED_ON:
                sortBy = 10;
                break;
            default:
                throw new IllegalArgumentException("Unexpected sorting field value " + sortField);
        }
        sort(sortBy, ascending);
    }

    /**
     * Sort the documents by the given field.
     *
     * @param sortBy int The sort criterion.
     * @param isAscending boolean Whether to sort ascending.
     */
    public void sort(int sortBy, boolean isAscending)
    {
        // The order is stored even when no list is loaded yet. checkDocumentsLoaded and
        // checkModelsLoaded pass it on, so lists created later come back in the same order.
        mSortedBy = sortBy;
        mIsAscending = isAscending;
        if (mDocuments != null)
        {
            mDocuments.sort(mSortedBy, mIsAscending);
        }
        if (mModels != null)
        {
            mModels.sort(mSortedBy, mIsAscending);
        }
    }

    @Override
    protected void checkFolderDeleted()
    {
        if (mDeleted)
        {
            throw new de.dorrevia.mtext.api.FolderDeletedException("Folder " + mName + " already deleted", this);
        }
    }

    /**
     * Create a subfolder.
     *
     * @param folderName String
     * @throws FolderDeletedException
     * @return Folder
     */
    public Folder createSubFolder(String folderName) throws FolderDeletedException, MTextInstanceClosedException,
            FolderCreationException, MTextCommunicationException
    {
        return mMText.createSubfolder(folderName, this);
    }

    /**
     * Will return true when the passed folder is empty.
     *
     * @param mtext MTextImpl
     * @param folder FolderImpl
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     * @return boolean
     */
    static boolean isFolderEmpty(MTextImpl mtext, FolderImpl folder)
            throws MTextInstanceClosedException, MTextCommunicationException
    {
        // A known subfolder settles the answer before the server is queried about documents.
        if (folder.getSubfolderList().size() > 0)
        {
            return false;
        }
        TaskFolderListData task = new TaskFolderListData();
        String rootName = folder.getRealName();
        task.setFolder(rootName);
        // List type 6 returns a TaskResultFolderList whose getHasDocs flag is the only part used.
        task.setListType(6);

        TaskResultFolderList list = (TaskResultFolderList)mtext.executeSingleTask(task);
        return !list.getHasDocs();
    }

    /**
     * Return the subfolder with the passed name.
     *
     * The name must be the short name of the folder.
     *
     * @param name String
     *
     * @return Folder
     */
    public FolderImpl findSubfolder(String name)
    {
        Iterator<AbstractFolder> it = subfolderIterator();
        AbstractFolder fldr;
        // Returns the first subfolder whose short name equals the given one (case-sensitive), or
        // null when none matches. A match must be a FolderImpl, because the result is cast.
        do
        {
            if (!it.hasNext())
            {
                return null;
            }
            fldr = it.next();

        } while (!fldr.getName().equals(name));

        return (FolderImpl)fldr;
    }

    /**
     * Delete the folder.
     *
     * @throws FolderDeletionException
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     */
    public void delete()
        throws FolderDeletionException, MTextInstanceClosedException, MTextCommunicationException
    {
        checkInstanceClosed();
        checkFolderDeleted();
        TaskDeleteFolderData task = new TaskDeleteFolderData();
        task.setFolder(getQualifiedName());
        TaskResult result = mMText.executeSingleTask(task);

        String message;
        // The server return code decides the outcome. 1007, 1008 and 3079 each map to their own
        // exception, any other non-zero code raises FolderDeletionException, and 0 falls through
        // to the success path below.
        switch (result.getReturnCode())
        {
            // The folder is already gone on the server. This object is marked deleted and detached
            // from its parent before the exception is thrown, so later calls fail through
            // checkFolderDeleted instead of reaching the server again.
            case 1007:
                mDeleted = true;
                if (mParent != null)
                {
                    mParent.removeSubFolder(this);
                }
                message = MessageFormat.format(
                        "Folder \"{0}\" does not exist.",
                        getQualifiedNameInternal());
                throw new FolderAlreadyDeletedException(message, this);
            // The folder has content. Deletion state and the parent's subfolder list are left
            // untouched, so the object stays usable.
            case 1008:
                message = MessageFormat.format(
                        "Folder \"{0}\" cannot be deleted as it is not empty.",
                        getQualifiedNameInternal());
                throw new FolderNotEmptyException(message, this);
            // Insufficient rights. No local state changes.
            case 3079:
                message = MessageFormat.format(
                        "Insufficient rights to delete folder \"{0}\".",
                        getQualifiedNameInternal());
                throw new FolderDeletionRightsException(message, this);
            default:
                if (result.getReturnCode() != 0)
                {
                    message = MessageFormat.format(
                            "Folder \"{0}\" cannot be deleted due to an unexpected error. RC={1}",
                            getQualifiedNameInternal(), Integer.valueOf(result.getReturnCode()));
                    throw new FolderDeletionException(message, this);
                }
        }
        // Only reached with return code 0. Every error path above either threw or, for 1007,
        // already did this same bookkeeping.
        mDeleted = true;
        if (mParent != null)
        {
            mParent.removeSubFolder(this);
        }
    }

    /**
     * Rename the folder.
     *
     * @param newFolderName String
     *
     * @throws FolderDeletedException
     * @throws FolderCreationException
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     */
    public void rename(String newFolderName)
            throws FolderDeletedException, MTextInstanceClosedException, FolderCreationException, 
                   MTextCommunicationException
    {
        // The name is validated before the closed and deleted checks. An invalid name therefore
        // throws IllegalArgumentException even on a closed instance.
        if (!FolderPathNameValidator.isValidFolderName(newFolderName))
        {
            throw new IllegalArgumentException("Invalid new folder name \"" + newFolderName
                                               + "\" in Folder.rename()");
        }

        checkInstanceClosed();
        checkFolderDeleted();
        TaskRenameFolderData task = new TaskRenameFolderData();
        task.setFolder(getQualifiedName());
        task.setNewFolderName(newFolderName);
        TaskResultRenameFolder result = (TaskResultRenameFolder)mMText.executeSingleTask(task);

        // A name the server rejects is reported the same way as a locally invalid one, as
        // IllegalArgumentException.
        if (result.getReturnCode() == 1001)
        {
            Debug.message("Invalid folder name:" + newFolderName, 2);
            throw new IllegalArgumentException("Invalid new folder name \"" + newFolderName
                                               + "\" in Folder.rename() (rejected by the server)");
        }
        // A name clash is reported as FolderAlreadyExistsException with the server's message.
        // Other non-zero codes become FolderCreationException.
        if (result.getReturnCode() == 1009)
        {
            throw new FolderAlreadyExistsException(result.getError(), this);
        }
        if (result.getReturnCode() != 0)
        {
            Debug.message("Error when renaming folder:" + getQualifiedName(), 2);
            throw new FolderCreationException(result.getError(), this);
        }
    }

    /**
     * Ensure that the model documents are loaded.
     *
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     */
    protected void checkModelsLoaded()
            throws MTextInstanceClosedException, MTextCommunicationException
    {
        if (mModels == null)
        {
            // Built with the same argument layout as createDocumentList, with 4 instead of 3. It
            // uses the current sort settings and a fetch count of 256.
            mModels = new DocumentInfoList(mMText, this,
                                           mProgress, 4,
                                           256,
                                           mSortedBy, mIsAscending);
        }
    }

    /**
     * Return an iterator for the model document informations.
     *
     * @throws FolderDeletedException
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     *
     * @return ReadOnlyListIterator
     */
    public ReadOnlyListIterator getModelDocumentInformation()
            throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException
    {
        checkInstanceClosed();
        checkFolderDeleted();
        checkModelsLoaded();
        return new ReadOnlyListIteratorImpl<>(mModels.getIterator());
    }

    /**
     * Return the number of model documents that have been loaded already.
     *
     * @throws FolderDeletedException
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     *
     * @return int
     */
    public int getLoadedModelCount()
        throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException
    {
        checkInstanceClosed();
        checkFolderDeleted();
        checkModelsLoaded();
        return mModels.loadedSize();
    }

    /**
     * Return the model document information at the given index.
     *
     * @param index int
     *
     * @throws FolderDeletedException
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     *
     * @return ModelDocumentInformation
     */
    public ModelDocumentInformation getModel(int index)
            throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException
    {
        checkInstanceClosed();
        checkFolderDeleted();
        checkModelsLoaded();
        return (ModelDocumentInformation)mModels.get(index);
    }

    /**
     * Get the folder's name. This is the short name, not the path from the root of the system.
     *
     * @throws MTextInstanceClosedException
     *
     * @return String
     */
    public String getName() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return getNameDirectly();
    }

    /**
     * Get the folder's unqualified name.
     *
     * @return String
     */
    protected  String getNameDirectly()
    {
        return mName;
    }

    /**
     * Get the parent folder.
     *
     * @throws FolderDeletedException
     * @throws MTextInstanceClosedException
     *
     * @return Folder
     */
    public AbstractFolder getParentFolder() throws FolderDeletedException, MTextInstanceClosedException
    {
        checkInstanceClosed();
        checkFolderDeleted();
        return mParent;
    }

    /**
     * Get the full qualified folder name from the root folder. The returned name starts with a
     * backslash ('\').
     *
     * @throws MTextInstanceClosedException
     *
     * @return String
     */
    public String getQualifiedName() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return getQualifiedNameInternal();
    }

    /**
     * Returns the number of documents in this folder.
     *
     * @return int
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     */
    public int getDocumentCount()
            throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        // The count is cached until releaseDocumentLists or documentDeleted clears it. A fully
        // loaded list gives the count locally. Otherwise the server counts using the same filter
        // as the list (document type plus folder filter), limited to depth 1.
        if (mDocumentCount == null)
        {
            if (mDocuments != null && mDocuments.isFullyLoaded())
            {
                mDocumentCount = mDocuments.loadedSize();
            }
            else
            {
                TaskFolderListData task = new TaskFolderListData();
                task.setFolder(getRealName());
                task.setFilter(getDocumentListFilter(), ResourceType.DOCUMENT);
                task.setDepth(1);
                task.setPermissionCheckDisabled(isPermissionCheckDisabled());
                task.setListType(13);
                TaskResultDocumentCount result = (TaskResultDocumentCount)mMText.executeSingleTask(task);
                mDocumentCount = result.getDocumentCount();
            }
        }
        return mDocumentCount;
    }

    /**
     * Get the real folder name.
     *
     * @return String
     */
    public String getRealName()
    {
        return getQualifiedNameInternal();
    }

    /**
     * Return the unqualified folder name for any IDocumentFolder implementation.
     *
     * @param folder IDocumentFolder
     * @return String
     */
    private String getNameDirectlyInternal(IDocumentFolder folder)
    {
        if (folder instanceof FolderImpl)
        {
            return ((FolderImpl)folder).getNameDirectly();
        }
        if (folder instanceof RootFolderImpl)
        {
            return ((RootFolderImpl)folder).getName();
        }
        return "";
    }

    /**
     * Get the full qualified folder name from the root folder. The returned name starts with a
     * backslash ('\').
     *
     * @return String
     */
    public String getQualifiedNameInternal()
    {
        // Builds the path by walking up the parent chain and prepending each name, with a
        // backslash ahead of each one. For a folder "B" whose parent is "A", the result is "\B"
        // after the first pass and "\A\B" after the second. The topmost node's name is then
        // prepended as well. A name that is empty or already starts with a backslash gets no extra
        // separator.
        IDocumentFolder root = this;
        IDocumentFolder current = this;

        StringBuffer result = new StringBuffer();
        while (root != null)
        {
            // The parent is read before the current name is prepended. This way the node whose
            // parent is null is still added, and its pass ends the loop.
            root = current.getParent();
            String name = getNameDirectlyInternal(current);
            result.insert(0, name);
            // A separator is inserted only when the text does not already start with one. A
            // leading backslash in a folder name is therefore never doubled.
            if (result.length() == 0 || !result.substring(0, 1).startsWith("\\"))
            {
                result.insert(0, "\\");
            }
            current = root;
        }
        return result.toString();
    }

    /**
     * Ensure that the documents are loaded.
     *
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     */
    protected void checkDocumentsLoaded()
            throws MTextInstanceClosedException, MTextCommunicationException
    {
        if (mDocuments == null)
        {
            // Created on first use with a fetch count of 256 and the current sort settings.
            // releaseDocumentLists sets it back to null, so the next access rebuilds it.
            mDocuments = createDocumentList(mMText, mProgress, 256,
                                            mSortedBy, mIsAscending);
        }
    }

    /**
     * Create the document list for this folder.
     *
     * @param mtext MTextImpl
     * @param progress ProgressListener
     * @param fetchCount int
     * @param sortBy int
     * @param ascending boolean
     * @return DocumentInfoList
     */
    public DocumentInfoList createDocumentList(MTextImpl mtext, ProgressListener progress,
                                   int fetchCount, int sortBy, boolean ascending)
    {
        return new DocumentInfoList(mtext, this,
                                     progress, 3,
                                     fetchCount, sortBy, ascending);
    }

    /**
     * Return an iterator for the text document informations.
     *
     * @throws FolderDeletedException
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     *
     * @return ReadOnlyListIterator
     */
    public ReadOnlyListIterator getTextDocumentInformation()
            throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException
    {
        checkInstanceClosed();
        checkFolderDeleted();
        checkDocumentsLoaded();
        return new ReadOnlyListIteratorImpl<>(mDocuments.getIterator());
    }

    /**
     * Return the number of documents that have been loaded already.
     *
     * @throws FolderDeletedException
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     *
     * @return int
     */
    public int getLoadedDocumentsCount()
        throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException
    {
        checkInstanceClosed();
        checkFolderDeleted();
        checkDocumentsLoaded();
        return mDocuments.loadedSize();
    }

    /**
     * Return the document information at the given index.
     *
     * @param index int
     *
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     *
     * @return TextDocumentInformation
     */
    public TextDocumentInformation getDocument(int index)
            throws MTextInstanceClosedException, MTextCommunicationException
    {
        checkInstanceClosed();
        checkFolderDeleted();
        checkDocumentsLoaded();
        return (TextDocumentInformation)mDocuments.get(index);
    }

    /**
     * Return the document information with the given (short) name.
     *
     * @param name String
     *
     * @return DocumentInformationImpl
     */
    public DocumentInformationImpl getDocument(String name)
        throws MTextInstanceClosedException, MTextCommunicationException
    {
        checkDocumentsLoaded();
        DocumentInformationImpl info = null;
        Iterator iterator = mDocuments.getIterator();
        // Linear search for the first document whose name equals the given one; null when none
        // matches. The name must not be null.
        do
        {
            if (!iterator.hasNext())
            {
                return null;
            }
            info = (DocumentInformationImpl)iterator.next();
            
        }while (!name.equals(info.intGetDocumentName()));
        return info;
    }

    /**
     * Return the model document information with the given (short) name.
     *
     * @param name String
     *
     * @return ModelDocumentInformationImpl
     *
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     */
    public ModelDocumentInformationImpl getModel(String name)
        throws MTextInstanceClosedException, MTextCommunicationException
    {
        checkModelsLoaded();
        ModelDocumentInformationImpl info = null;
        Iterator iterator = mModels.getIterator();
        // Same search as getDocument(String), over the model list.
        do
        {
            if (!iterator.hasNext())
            {
                return null;
            }
            info = (ModelDocumentInformationImpl)iterator.next();

        } while (!name.equals(info.intGetDocumentName()));
        return info;
    }


    /**
     * Return whether the folder has been deleted. This is used to check whether this Folder object
     * can still be used to access the folder on the server.
     *
     * @throws MTextInstanceClosedException
     *
     * @return boolean
     */
    public boolean isDeleted() throws MTextInstanceClosedException
    {
        checkInstanceClosed();
        return mDeleted;
    }

    /**
     * Return whether the folder doesn't contain any subfolder and any documents.
     *
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     *
     * @return boolean
     */
    public boolean isEmpty()
            throws MTextInstanceClosedException, MTextCommunicationException
    {
        checkInstanceClosed();
        if (!isSubfoldersEmpty())
        {
            return false;
        }

        // A loaded, non-empty document or model list settles the answer without a server round
        // trip.
        if (mDocuments != null && !mDocuments.isEmpty())
        {
            return false;
        }
        if (mModels != null && !mModels.isEmpty())
        {
            return false;
        }

        // Reached only when every loaded list is empty. If subfolders, documents and models have
        // all been loaded, that is conclusive and no server call is made; otherwise the server is
        // asked.
        if (isSubfoldersLoaded() && mDocuments != null && mModels != null)
        {
            return true;
        }
        return isFolderEmpty(mMText, this);
    }

    /**
     * Return true when a document with the passed name exists in the folder.
     *
     * @param docName String The name (short name) of the document.
     *
     * @return boolean True if such a document exists.
     */
    public boolean isDocumentExisting(String docName)
    {
        // Null is rejected before the instance state is checked.
        if (docName == null)
        {
            throw new IllegalArgumentException("A document name is needed (null passed).");
        }
        checkInstanceClosed();
        // A folder already marked deleted answers false without contacting the server.
        if (isDeleted())
        {
            return false;
        }

        TaskCheckDocumentExistenceData task = new TaskCheckDocumentExistenceData();
        task.setFolderId(getFolderId());
        task.setDocument(docName, -1, -1);
        TaskResultBoolean result = (TaskResultBoolean)mMText.executeSingleTask(task);
        return result.getValue();
    }

    /**
     * Refresh. This releases the cached subfolder, document and project lists so that
     * they are read again from the server when needed.
     *
     * @throws FolderDeletedException Will be thrown when the folder has been deleted.
     * @throws MTextInstanceClosedException Will be thrown when the MText instance is closed.
     *
     */
    public void refresh() throws FolderDeletedException, MTextInstanceClosedException
    {
        checkInstanceClosed();
        checkFolderDeleted();
        // Subfolders, document lists and projects are all dropped and the instance-wide folder
        // cache is cleared. The refresh time is recorded only after everything has been released.
        disposeSubFoldersList();
        releaseDocumentLists();
        releaseProjectList();
        mMText.clearFoldersCache(this);
        mLastRefresh = System.currentTimeMillis();
    }

    /**
     * Release the list of available projects.
     */
    public void releaseProjectList()
    {
        mAvailableProjects = null;
    }

    /**
     * Release the document lists.
     */
    public void releaseDocumentLists()
    {
        // The count is cleared along with the lists, because it may have been taken from the
        // released document list.
        mDocumentCount = null;
        if (mDocuments != null)
        {
            // Each list is released before the reference is dropped, so it can free its own
            // resources.
            mDocuments.release();
            mDocuments = null;
        }
        if (mModels != null)
        {
            mModels.release();
            mModels = null;
        }
    }

    /**
     * Return a textual represenation of the folder.
     *
     * @return String
     */
    public String toString()
    {
        return "Folder " + getQualifiedNameInternal();
    }

    /**
     * Return the folder id.
     *
     * @return long
     */
    public long getFolderId()
    {
        return mFolderId;
    }

    /**
     * Return whether the other object has the same value.
     *
     * @param obj Object
     *
     * @return boolean
     */
    public boolean equals(Object obj)
    {
        if (! (obj instanceof FolderImpl))
        {
            return false;
        }
        // An id of -1 switches equality to comparing qualified names. Any other id is compared by
        // id alone, so two objects for the same server folder are equal even if their names
        // differ. The name path goes through getQualifiedName and therefore throws
        // MTextInstanceClosedException once the instance is closed.
        if (mFolderId != -1)
        {
            return (mFolderId == ((FolderImpl)obj).mFolderId);
        }
        return getQualifiedName().equals(((FolderImpl)obj).getQualifiedName());
    }

    /**
     * Get a hash code for using the objekt in a HashMap.
     *
     * @return int
     */
    public int hashCode()
    {
        // The long id is narrowed to int, so ids that differ by a multiple of 2^32 share a hash.
        // For example, 4294967297 and 1 both hash to 1.
        return (int)mFolderId;
    }

    /**
     * Compare the object with another object. Folders are compared using the folder
     * comparator; null and non-folder objects are ordered before this folder.
     *
     * @param o Object
     * @return int
     */
    public int compareTo(Object o)
    {
        // A positive result for null and for objects that are not folders orders them before this
        // folder. Folders are ordered by mComparator.
        if (o == null)
        {
            return 1;
        }
        if (o instanceof AbstractFolderImpl)
        {
            return mComparator.compare(this, o);
        }
        return 1;
    }

    /**
     * Return the filter to be used for retrieving documents.
     *
     * @return Filter
     */
    public Filter getDocumentListFilter()
    {
        DocumentType documentType = mMText.getDocumentTypeFilter();
        // UNKNOWN means no document-type restriction. Otherwise the type filter is ANDed with the
        // folder filter. The result is null when neither applies.
        if (documentType != DocumentType.UNKNOWN)
        {
            DocumentTypeFilter docTypeFilter = new DocumentTypeFilter(documentType);
            return mFilter == null ? docTypeFilter : new AndFilter(new Filter[] { docTypeFilter, mFilter });
        }
        return mFilter;
    }

    /**
     * Get the folder filter.
     *
     * @return mFilter
     */
    public Filter getFilter()
    {
        return mFilter;
    }

    /**
     * Set the folder filter.
     *
     * @param value mFilter to set
     */
    public void setFilter(Filter value)
    {
        // The comparison is by identity. A different but equal filter object still releases the
        // loaded lists. Passing the same instance again releases nothing, even if that instance
        // was changed in between.
        if (mFilter != value)
        {
            mFilter = value;
            releaseDocumentLists();
        }
    }

    /**
     * Add the given date filter to the result list if the date is not null.
     *
     * @param result List
     * @param field FilterField
     * @param comparision FilterComparison
     * @param date Date
     */
    private static void addDateFilter(List result, FilterField field, FilterComparison comparision, Date date)
    {
        if (date != null)
        {
            result.add(new DateFilter(field, comparision, date));
        }
    }

    /**
     * Create a filter from the given condition..
     *
     * @param value DocumentListFilterCondition
     *
     * @return Filter
     */
    public static Filter filterFromCondition(DocumentListFilterCondition value)
    {
        Filter filter = null;
        if (value != null)
        {
            ArrayList filters = new ArrayList();
            if (value.getName() != null && value.getDescription() != null && value.isNameOrDescription())
            {
                // The name branch matches against getName() and the description branch against
                // getDescription().
                OrFilter or = new OrFilter(new Filter[] {
                    new StringFilter(FilterField.NAME, FilterComparison.LIKE, value.getName(),
                                     value.isCaseSensitive(), value.isWholeWords()),
                    new StringFilter(FilterField.DESCRIPTION, FilterComparison.LIKE, value.getDescription(),
                                     value.isCaseSensitive(), value.isWholeWords())
                });
                filters.add(or);
            }
            else
            {

                if (value.getName() != null)
                {
                    filters.add(new StringFilter(FilterField.NAME, FilterComparison.LIKE, value.getName(),
                            value.isCaseSensitive(), value.isWholeWords()));
                }
                if (value.getDescription() != null)
                {
                    filters.add(new StringFilter(FilterField.DESCRIPTION, FilterComparison.LIKE, value.getDescription(),
                            value.isCaseSensitive(), value.isWholeWords()));
                }
            }
            // Each date bound is added only when it is set. The "after" bounds are
            // GREATER_OR_EQUAL and the "before" bounds are LESS_OR_EQUAL, so both ends are
            // inclusive. All collected criteria are combined with AND below.
            addDateFilter(filters, FilterField.DATE_CREATED, FilterComparison.GREATER_OR_EQUAL,
                          value.getCreatedAfter());
            addDateFilter(filters, FilterField.DATE_CREATED, FilterComparison.LESS_OR_EQUAL,
                          value.getCreatedBefore());
            addDateFilter(filters, FilterField.DATE_MODIFIED, FilterComparison.GREATER_OR_EQUAL,
                          value.getModifiedAfter());
            addDateFilter(filters, FilterField.DATE_MODIFIED, FilterComparison.LESS_OR_EQUAL,
                          value.getModifiedBefore());
            addDateFilter(filters, FilterField.DATE_PRINTED, FilterComparison.GREATER_OR_EQUAL,
                          value.getPrintedAfter());
            addDateFilter(filters, FilterField.DATE_PRINTED, FilterComparison.LESS_OR_EQUAL,
                          value.getPrintedBefore());
            addDateFilter(filters, FilterField.DATE_LOCKED, FilterComparison.GREATER_OR_EQUAL,
                          value.getLockedAfter());
            addDateFilter(filters, FilterField.DATE_LOCKED, FilterComparison.LESS_OR_EQUAL,
                          value.getLockedBefore());

            // A null condition, or one with no criteria set, yields a null filter rather than an
            // empty AndFilter.
            if (filters.size() > 0)
            {
                filter = new AndFilter((Filter[])filters.toArray(new Filter[filters.size()]));
            }
        }
        return filter;
    }

    /**
     * Set the document filter. Changing the filter releases the loaded document lists.
     *
     * @param value DocumentListFilterCondition
     */
    public void setFilter(DocumentListFilterCondition value)
    {
        setFilter(filterFromCondition(value));
    }

    /**
     * Set the max time in seconds in which the server should return a result.
     *
     * @param value The maximum time in seconds.
     */
    public void setMaxExecutionTime(int value)
    {
        mMaxExecutionTime = value;
    }

    /**
     * Return the maximum execution time in seconds. See setMaxExecutionTime for details.
     *
     * @return int
     */
    public int getMaxExecutionTime()
    {
        return mMaxExecutionTime;
    }

    /**
     * Get the folder name.
     *
     * @return FolderName Object that contains the full path name.
     */
    public FolderName getFolderName()
    {
        synchronized (this)
        {
            if (mFolderName == null)
            {
                // Lazily built under the object's lock. If the qualified name is rejected, the
                // failure is only logged and null is returned; the next call tries again because
                // the field is still null.
                try
                {
                    mFolderName = new FolderName(getQualifiedName());
                }
                catch (InvalidFolderNameException e)
                {
                    Debug.reportException("Invalid Folder name", e, 1);
                }
            }
        }
        return mFolderName;
    }

    /**
     * Return whether the node represents the root folder.
     *
     * @return boolean True when the folder is the root folder.
     */
    public boolean isRoot()
    {
        return false;
    }

    /**
     * Set the progress listener to use.
     *
     * @param listener ProgressListener
     */
    public void setProgressListener(ProgressListener listener)
    {
        // Only one adapter from this method is registered at a time; the previous one is removed
        // first. Passing null just removes the previous adapter.
        if (mCompatibilityProgress != null)
        {
            removeProgressListener(mCompatibilityProgress);
        }
        if (listener != null)
        {
            // Wraps the ProgressListener as an IProgressListener so it receives the same events as
            // directly added listeners.
            mCompatibilityProgress = new IProgressListener()
            {
                @Override
                public void progress(int count)
                        {
                            listener.reportProgress(count);
                        }

                @Override
                public void start()
                        {
                            listener.operationStarted();
                        }

                @Override
                public void start(int steps)
                        {
                            listener.operationStarted();
                        }

                @Override
                public void stop()
                        {
                            listener.operationFinished();
                        }
            };
            addProgressListener(mCompatibilityProgress);
        }
    }

    /**
     * Called by a document when it is deleted.
     *
     * @param document DocumentName
     */
    private void documentDeleted(DocumentName document)
    {
        // Folders that are not of physical origin drop the document whatever folder its name
        // carries. Physical folders drop it only when the document's folder matches this folder's
        // name. The cached count is reset so the next getDocumentCount recomputes it.
        if (mDocuments != null && (!FolderOrigin.physical.equals(getOrigin())
                || getFolderName().equals(document.getFolderName())))
        {
            mDocuments.remove(document);
            mDocumentCount = null;
        }
    }

    /**
     * Called by a document when it is renamed.
     *
     * @param original DocumentName
     * @param newName DocumentName
     */
    private void documentRenamed(DocumentName original, DocumentName newName)
    {
        // Only a document that lived in this folder is handled. A rename that keeps it in this
        // folder updates the entry in place. A move to another folder is treated here as a
        // deletion, because the document is no longer part of this folder's list.
        if (mDocuments != null && getFolderName().equals(original.getFolderName()))
        {
            if (getFolderName().equals(newName.getFolderName()))
            {
                mDocuments.rename(original, newName);
            }
            else
            {
                documentDeleted(original);
            }
        }
    }

    /**
     * Get the parent folder.
     *
     * @return IDocumentFolder
     */
    public IDocumentFolder getParent()
    {
        return mParent;
    }

    /**
     * Return the document list for the folder.
     *
     * @return IDocumentList
     */
    public IDocumentList getDocumentList()
    {
        // Each call returns a new adapter, but all adapters share this folder's lists, filter and
        // listeners.
        return new DocumentListImpl();
    }

    /**
     * Return a folder specified by the passed path.
     * The path can be absolute or relative, the root folder is determined from the parents.
     *
     * @param name FolderName
     * @return IDocumentFolder or <code>null</code> when not existing
     */
    public IDocumentFolder getFolderByName(FolderName name)
    {
        // A relative name is resolved against this folder's full path. A name that cannot be
        // resolved yields null instead of an exception.
        if (!name.isAbsolute())
        {
            try
            {
                name = new FolderName(getFolderName(), name.getName());
            }
            catch (InvalidFolderNameException e)
            {
                Debug.message("getFolderByName failed: " + e.getMessage(), 3);
                return null;
            }
        }

        AbstractFolder parent = mParent;
        // The lookup is delegated to the first RootFolderImpl found up the parent chain. Without
        // one, the result is null.
        while (parent != null)
        {
            if (parent instanceof RootFolderImpl)
            {
                return ((RootFolderImpl)parent).getFolderByName(name);
            }
            parent = parent.getParentFolder();
        }
        return null;
    }

    /**
     * Return an iterator for the available projects.
     *
     * @throws FolderDeletedException
     * @throws MTextInstanceClosedException
     * @throws MTextCommunicationException
     * @return ReadOnlyListIterator
     */
    public ReadOnlyListIterator getAvailableProjects()
            throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException
    {
        // Fetched once and cached until releaseProjectList or refresh. Each entry gets the
        // instance's resource provider before it is wrapped with the current roles and locale.
        if (mAvailableProjects == null)
        {
            TaskGetProjectListData task = new TaskGetProjectListData();
            task.setFolder(getRealName());
            TaskResultProjectInfoList result = (TaskResultProjectInfoList)mMText.executeSingleTask(task);

            mAvailableProjects = new ArrayList<>();
            for (int i = 0; i < result.getCount(); i++)
            {
                RuntimeProjectInformation info = (RuntimeProjectInformation)result.get(i);
                info.setResourceProvider(mMText.getInternalResourceProvider());
                mAvailableProjects.add((new ProjectInformationImpl(info, mMText.getRolesArray(),
                                mMText.getPrincipalLocale())));
            }
        }
        return new ReadOnlyListIteratorImpl<>(mAvailableProjects.listIterator());
    }

    public boolean isPermissionCheckDisabled()
    {
        return false;
    }

    /**
     * Return the isAscending.
     *
     * @return boolean
     */
    public boolean isAscending()
    {
        return mIsAscending;
    }

    /**
     * Return the sortedBy.
     *
     * @return int
     */
    public int getSortedBy()
    {
        return mSortedBy;
    }

    /**
     * Return the progress listener for the interface.
     *
     * @return ProgressListener
     */
    public ProgressListener getProgress()
    {
        return mProgress;
    }

    /**
     * Determine the folder's origin. This is needed to identify documents to be added
     * from a physical folders.
     *
     * @return FolderOrigin
     */
    public FolderOrigin getOrigin()
    {
        // Resolved by walking up the parents, so the topmost folder in the chain has to answer it.
        // getParentFolder throws if this folder is deleted.
        return getParentFolder().getOrigin();
    }

    /**
     * An implementation of the IDocumentList interface using a Folder object.
     */
    private class DocumentListImpl implements IDocumentList
    {

        /**
         * Get the document with the given index.
         *
         * @param index int The index of the document.
         *
         * @throws MTextCommonException
         *
         * @return IDocumentInformation The document information object.
         */
        public IDocumentInformation getDocument(int index)
                throws MTextCommonException
        {
            // Translates the folder's checked exceptions into MTextCommonException with a
            // localized message key chosen by the cause.
            try
            {
                TextDocumentInformation info = FolderImpl.this.getDocument(index);
                return ((DocumentInformationImpl)info).getDocumentInfo();
            }
            catch (MTextInstanceClosedException ex)
            {
                throw new MTextCommonException("Unable to get document at index: " + index,
                        MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_INSTANCE_CLOSED"), ex);
            }
            catch (MTextCommunicationException ex)
            {
                throw new MTextCommonException("Unable to get document at index: " + index,
                        MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_CONNECTION_FAILED"), ex);
            }
        }

        /**
         * Get the number of documents loaded so far.
         *
         * @throws MTextCommonException
         *
         * @return int The number of loaded documents.
         */
        public int getLoadedDocumentsCount() throws MTextCommonException
        {
            try
            {
                return FolderImpl.this.getLoadedDocumentsCount();
            }
            catch (MTextCommunicationException ex)
            {
                throw new MTextCommonException("Unable to get document count: " + ex.getMessage(),
                        MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_CONNECTION_FAILED"), ex);
            }
            catch (MTextInstanceClosedException ex)
            {
                throw new MTextCommonException("Unable to get document count: " + ex.getMessage(),
                        MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_INSTANCE_CLOSED"), ex);
            }
            catch (FolderDeletedException ex)
            {
                throw new MTextCommonException("Unable to get document count: " + ex.getMessage(),
                        MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_FOLDER_DELETED",
                                new String[] { FolderImpl.this.getNameDirectly() }), ex);
            }
            catch (ExecutionTimeExceededException ex)
            {
                throw new MTextCommonException("Unable to get document count: " + ex.getMessage(),
                        MTextEditorRes.formatMessage("ERROR_FOLDER_INFO_LIST_TOO_BIG"), ex);
            }
        }

        /**
         * Get the name of the object.
         *
         * @throws MTextCommonException
         *
         * @return The object name.
         */
        public String getName() throws MTextCommonException
        {
            try
            {
                return FolderImpl.this.getName();
            }
            catch (MTextInstanceClosedException ex)
            {
                throw new MTextCommonException("Unable to get name.",
                        MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_INSTANCE_CLOSED"), ex);
            }
        }

        /**
         * Get the qualifed name of the object.
         *
         * @throws MTextCommonException
         *
         * @return The complete path and name of the object.
         */
        public String getQualifiedName() throws MTextCommonException
        {
            try
            {
                return FolderImpl.this.getQualifiedName();
            }
            catch (MTextInstanceClosedException ex)
            {
                throw new MTextCommonException("Unable to get qualified name.",
                        MTextEditorRes.formatMessage("ERROR_FOLDER_INFO_INSTANCE_CLOSED"), ex);
            }
        }

        /**
         * Refresh the folder.
         *
         * @throws MTextCommonException
         */
        public void refresh() throws MTextCommonException
        {
            try
            {
                // Unlike Folder.refresh, this releases only the document lists; subfolders and
                // projects stay cached.
                FolderImpl.this.releaseDocumentLists();
            }
            catch (FolderDeletedException ex)
            {
                throw new MTextCommonException("Unable to refresh folder.",
                        MTextEditorRes.formatMessage("ERROR_FOLDER_INFO_FOLDER_DELETED",
                                new String[] { FolderImpl.this.getNameDirectly() }), ex);
            }
            catch (MTextInstanceClosedException ex)
            {
                throw new MTextCommonException("Unable to refresh folder.",
                        MTextEditorRes.formatMessage("ERROR_FOLDER_INFO_INSTANCE_CLOSED"), ex);
            }
        }

        /**
         * Set the filter for derived lists.
         *
         * @param value DocumentListFilterCondition
         */
        public void setFilter(DocumentListFilterCondition value)
        {
            FolderImpl.this.setFilter(value);
        }

        /**
         * Set the maximum execution time.
         *
         * @param value
         */
        public void setMaxExecutionTime(int value)
        {
            FolderImpl.this.setMaxExecutionTime(value);
        }

        /**
         * Sort the documents.
         *
         * @param sortBy
         * @param isAscending
         *
         * @throws MTextCommonException
         */
        public void sort(int sortBy, boolean isAscending) throws MTextCommonException
        {
            try
            {
                FolderImpl.this.sort(sortBy, isAscending);
            }
            catch (MTextInstanceClosedException ex)
            {
                throw new MTextCommonException("Unable to sort folder: " + ex.getMessage(),
                        MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_INSTANCE_CLOSED"), ex);
            }
        }

        /**
         * Notification that a document has been deleted on the server.
         *
         * @param document The document name.
         */
        public void documentDeleted(DocumentName document)
        {
            FolderImpl.this.documentDeleted(document);
        }

        /**
         * Notification that a document has been renamed.
         *
         * @param original
         * @param newName
         */
        public void documentRenamed(DocumentName original, DocumentName newName)
        {
            FolderImpl.this.documentRenamed(original, newName);
        }

        /**
         * The name of the folder.
         *
         * @return The name of the document list.
         */
        public FolderName getFolderName()
        {
            return FolderImpl.this.getFolderName();
        }

        /**
         * Register a progress listener.
         *
         * @param listener IProgressListener
         */
        public void addProgressListener(IProgressListener listener)
        {
            FolderImpl.this.addProgressListener(listener);
        }

        /**
         * Remove a registered progress listener.
         *
         * @param listener IProgressListener
         */
        public void removeProgressListener(IProgressListener listener)
        {
            FolderImpl.this.removeProgressListener(listener);
        }

        /**
         * Return a short folder description for error messages.
         *
         * @return String The folder's origin.
         */
        public String origin()
        {
            return FolderImpl.this.origin();
        }

        /**
         * Get the number of documents in the list.
         *
         * @return int The number of documents.
         */
        public int getDocumentCount()
        {
            return FolderImpl.this.getDocumentCount();
        }

        /**
         * Return an iterator for the document information. This iterator starts with the first element.
         *
         * @return Iterator The iterator for the list.
         */
        public Iterator<IDocumentInformation> iterator()
        {
            // Same checks and lazy loading as getTextDocumentInformation, but it returns the
            // list's IDocumentInformation iterator.
            FolderImpl.this.checkInstanceClosed();
            FolderImpl.this.checkFolderDeleted();
            FolderImpl.this.checkDocumentsLoaded();
            return FolderImpl.this.mDocuments.getDocumentInfoIterator();
        }

        /**
         * Return an iterator for the document information. This iterator starts at the given index.
         *
         * @param startFrom The starting index.
         *
         * @return Iterator The iterator for the list.
         */
        public Iterator<IDocumentInformation> iterator(int startFrom)
        {
            FolderImpl.this.checkInstanceClosed();
            FolderImpl.this.checkFolderDeleted();
            FolderImpl.this.checkDocumentsLoaded();
            return FolderImpl.this.mDocuments.getDocumentInfoIterator(startFrom);
        }
    }
}
