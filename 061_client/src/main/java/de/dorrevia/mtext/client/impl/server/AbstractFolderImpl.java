package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.DocumentSearchTreeFolder;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.FolderDeletionException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.TaskFolderListData;
import de.dorrevia.mtext.clientserver.TaskResultFolderTree;
import de.dorrevia.mtext.editor.common.DocumentListFilterCondition;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.IProgressListener;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

/**
 * Implementation of the folder support class for Server.
 *
 * @see de.dorrevia.mtext.api.AbstractFolder
 */
public abstract class AbstractFolderImpl implements AbstractFolder, IDocumentFolder
{
    /** Reference to the MText instance that has created this folder */
    protected MTextImpl mMText;

    /**
     * Contains eventually the list of sub folders. Will be filled when the {@link #loadSubFolders(MTextImpl,
     * AbstractFolderImpl)} method is called.
     */
    private ArrayList mSubfolders = null;

    /**
     * Epoch millis of the last refresh; starting at 0 makes the first timed refresh(long) call
     * refresh for any realistic timeout. It is not updated in this class.
     */
    protected long mLastRefresh = 0;

    /**
     * Server time of the folder-list request that produced this folder or its subfolders.
     */
    protected Date mSubfoldersRequestTimestamp;

    /**
     * Comparator that is used for comparing two folders. Collator is needed, since different locales use different
     * alphabets !!!
     */
    protected final Comparator mComparator = new Comparator()
    {
        // Created once per folder instance with the default locale at construction time, so the
        // sort order follows that locale.
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Object o1, Object o2)
        {
            // Returning 0 makes a search-tree folder compare equal to anything. Collections.sort
            // is stable and never swaps equal elements.
            if (o1 instanceof DocumentSearchTreeFolder || o2 instanceof DocumentSearchTreeFolder)
            {
                return 0; // do not change the sort order
            }

            if (o1 instanceof AbstractFolder && o2 instanceof AbstractFolder)
            {
                return collator.compare(((AbstractFolder)o1).getName(),
                    ((AbstractFolder)o2).getName());
            }

            // Fallback for objects that are not folders: compare their string forms with the same
            // collator.
            return collator.compare(o1.toString(), o2.toString());
        }
    };

    /**
     * Standard constructor.
     */
    public AbstractFolderImpl(MTextImpl mtext)
    {
        mMText = mtext;
    }

    protected void checkInstanceClosed() throws MTextInstanceClosedException
    {
        mMText.checkInstanceClosed();
    }

    /**
     * Removes the passed folder from this structure. If the folder is not flagged as deleted the deletion method will
     * be called.<br/>
     * 
     * @throws de.dorrevia.mtext.api.FolderDeletionException When deleting the folder leads to errors.
     * @throws de.dorrevia.mtext.api.MTextInstanceClosedException When the environment is not open.
     * @throws de.dorrevia.mtext.api.MTextCommunicationException When there has been a communication error.
     */
    public void removeSubFolder(AbstractFolderImpl folder)
        throws FolderDeletionException, MTextInstanceClosedException, MTextCommunicationException
    {
        // While the subfolders are not loaded, this does nothing, not even the delete.
        if (mSubfolders != null)
        {
            // The folder is deleted before it is unlinked; if delete() throws, it stays in the
            // list.
            if (!folder.isDeleted()) // Delete the folder, if necessary
            {
                folder.delete();
            }
            mSubfolders.remove(folder);
        }
    }

    /**
     * Return a list with the sub folders
     */
    public ReadOnlyListIterator getSubFolders()
        throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException
    {
        return new ReadOnlyListIteratorImpl(getSubfolderList().listIterator());
    }

    /**
     * Sorts the whole loaded subtree recursively; unloaded (null) lists are skipped.
     */
    private void sort(Comparator comparator)
    {
        if (mSubfolders != null)
        {
            Collections.sort(mSubfolders, comparator);
            for (int i = 0; i < mSubfolders.size(); i++)
            {
                AbstractFolderImpl fldr = (AbstractFolderImpl)mSubfolders.get(i);
                fldr.sort(comparator);
            }
        }
    }

    /**
     * Get the sub folders as an ArrayList (used internally for performance). <br>
     * When the {@link #mSubfolders} list has not yet be loaded, the folder information is loaded from the server.
     */
    public ArrayList getSubfolderList()
        throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException
    {
        checkInstanceClosed();
        checkFolderDeleted();

        // Null means "not loaded yet"; an empty list means "loaded, no subfolders".
        if (mSubfolders == null)
        {
            // The list is assigned before loading so decoded children are added to it. If loading
            // throws, the list stays non-null and is not fetched again.
            mSubfolders = new ArrayList();
            loadSubFolders(mMText, this);
            sort(mComparator);
        }
        return mSubfolders;
    }

    /**
     * Also true when the subfolders were never loaded, so this does not tell "empty" from
     * "unknown".
     */
    boolean isSubfoldersEmpty()
    {
        return mSubfolders == null || mSubfolders.isEmpty();
    }

    boolean isSubfoldersLoaded()
    {
        return mSubfolders != null;
    }

    /**
     * Unlike getSubfolderList, this never triggers a server load.
     */
    Iterator<AbstractFolder> subfolderIterator()
    {
        return mSubfolders == null ? Collections.EMPTY_LIST.iterator() : mSubfolders.iterator();
    }

    /**
     * Initialize the subfolders list. Instantiate only the list object, but do not load the contained subfolders.
     */
    protected void initSubFolders()
    {
        if (mSubfolders == null)
        {
            mSubfolders = new ArrayList();
        }
    }

    /**
     * Do only clear the subfolders list.
     */
    protected void clearSubFoldersList()
    {
        // Leaves an empty but loaded list, so getSubfolderList will not query the server for this
        // folder.
        if (mSubfolders == null)
        {
            mSubfolders = new ArrayList();
        }
        else
        {
            mSubfolders.clear();
        }
    }

    /**
     * Full dispose the subfolders list. The subfolders list will be set to null.
     */
    protected void disposeSubFoldersList()
    {
        // Resets to the unloaded state; the next getSubfolderList call reloads from the server.
        if (mSubfolders != null)
        {
            mSubfolders.clear();
        }
        mSubfolders = null;
    }

    /**
     * Parses one entry of the form '[' id '.' nameLength '.' name, followed by ']' or by nested
     * entries and a closing ']'. For example "[12.4.Docs]" gives id 12 and name "Docs", and
     * returns the index after ']'. Returns the index after the entry.
     */
    int decodeOneFolder(AbstractFolderImpl parent, StringBuffer content, int index, int remainingLevels)
    {
        char c = content.charAt(index);
        if (c != '[')
        {
            throw new IllegalArgumentException("Invalid folder tree string: " + content + "\n at index "
                + String.valueOf(index));
        }
        ++index;

        c = content.charAt(index);

        long folderId = 0;
        // Every character before '.' is taken as a decimal digit; "12." yields 1*10+2 = 12.
        while (c != '.')
        {
            folderId = 10 * folderId + (long)c - (long)'0';
            ++index;
            c = content.charAt(index);
        }

        ++index;
        c = content.charAt(index);

        int iLen = 0;
        while (c != '.')
        {
            iLen = 10 * iLen + (int)c - (int)'0';
            ++index;
            c = content.charAt(index);
        }

        // The name is read by its length prefix, so it may itself contain '.', '[' or ']'. The
        // charAt calls throw StringIndexOutOfBoundsException on truncated input.
        ++index;
        StringBuffer folderName = new StringBuffer("");
        folderName.append(content.substring(index, index + iLen));
        index += iLen;

        // Makes sure the parent has a list; addSubfolderInstance ignores children while the list
        // is null.
        parent.initSubFolders();
        FolderImpl subfldr = parent.mMText.createFolder(parent, folderId, folderName.toString(), true);
        // Every created folder gets the timestamp of this (decoding) folder, not of its parent.
        subfldr.setSubfoldersRequestTimestamp(mSubfoldersRequestTimestamp);
        // -1 means unlimited depth
        if (remainingLevels > 0 || remainingLevels == -1)
        {
            // The levels below this one are part of the same reply, so the child is marked as
            // loaded; otherwise it stays unloaded and loads lazily.
            subfldr.clearSubFoldersList();
        }
        else
        {
            subfldr.disposeSubFoldersList();
        }

        c = content.charAt(index);
        switch (c)
        {
        case ']':
            return ++index;

        case '[':
            // decodeFolders consumes this folder's children and its own closing ']'. In
            // "[1.1.A[2.1.B]]" the last ']' closes A.
            return decodeFolders(subfldr, content, index, remainingLevels);

        default:
            throw new IllegalArgumentException("Invalid folder tree string: " + content + "\n at index "
                + String.valueOf(index));
        }
    }

    /**
     * Decodes a sequence of entries into parent up to a ']' (returns the index after it) or up to
     * the end of the string (returns its length). Each call uses up one level unless
     * remainingLevels is -1 (unlimited).
     */
    int decodeFolders(AbstractFolderImpl parent, StringBuffer content, int index, int remainingLevels)
    {
        if (remainingLevels != -1)
        {
            remainingLevels--;
        }
        int contentLen = content.length();
        while (index < contentLen)
        {
            char c = content.charAt(index);
            switch (c)
            {
            case ']':
                return ++index;
            case '[':
                index = decodeOneFolder(parent, content, index, remainingLevels);
                break;
            default:
                throw new IllegalArgumentException("Invalid folder tree string: " + content + "\n at index "
                    + String.valueOf(index));
            }
        }
        return index;
    }

    /**
     * Load the sub folders of this folder by sending an appropriate command to the server. <br>
     * The information will be sent in an encoded string, which then will be decoded and store in the
     * <code>mSubfolders</code> list object.
     * 
     * @exception de.dorrevia.mtext.api.MTextCommunicationException Occurs when the connection to the server has been
     * lost.
     */
    void loadSubFolders(MTextImpl mtext, AbstractFolderImpl parent)
        throws MTextInstanceClosedException, MTextCommunicationException
    {
        TaskFolderListData task = new TaskFolderListData();

        // Always read the complete folder structure
        int readLevels = -1;
        // The request is built from the parent's path. Depth -1 makes the server return the whole
        // subtree in one reply.
        String rootName = parent.getQualifiedName();

        task.setFolder(rootName);
        task.setDepth(readLevels); // read the complete folder structure
        task.setPermissionCheckDisabled(isPermissionCheckDisabled());
        task.setListType(5);

        TaskResultFolderTree tree = (TaskResultFolderTree)(Object)mtext.executeSingleTask(task);

        StringBuffer content = tree.getContent();
        // Set before decoding because decodeOneFolder copies this folder's timestamp into every
        // created folder; getSubfolderList passes this as parent.
        parent.setSubfoldersRequestTimestamp(tree.getServerTime());
        decodeFolders(parent, content, 0, readLevels);
    }

    /**
     * Null both when the subfolders are not loaded and when the list is empty.
     */
    protected AbstractFolderImpl lastChild()
    {
        if (mSubfolders == null)
        {
            return null;
        }

        int size = mSubfolders.size();
        if (size > 0)
        {
            return (AbstractFolderImpl)mSubfolders.get(size - 1);
        }
        else
        {
            return null;
        }
    }

    /**
     * Debug dump at level 5, indented by one '-' per level. Only FolderImpl instances print a
     * name.
     */
    public void reportStructure(int iLevel)
    {
        StringBuffer s = new StringBuffer("");
        for (int i = 0; i < iLevel; ++i)
            s.append('-');
        s.append('>');
        if (this instanceof FolderImpl)
            s.append(((FolderImpl)this).getNameDirectly());
        s.append('\n');
        Debug.message(s.toString(), 5);

        if (mSubfolders != null)
        {
            for (int i = 0; i < mSubfolders.size(); ++i)
            {
                AbstractFolderImpl fldr = (AbstractFolderImpl)mSubfolders.get(i);
                fldr.reportStructure(iLevel + 1);
            }
        }
    }

    /**
     * For the root folder the folderId will be -1.
     */
    public long getFolderId()
    {
        // Subclasses with a real folder override this; -1 is treated as "no folder id" elsewhere.
        return -1;
    }

    public boolean refresh(long timeout) throws FolderDeletedException, MTextInstanceClosedException
    {
        // A timeout of -1 disables timed refresh.
        if (timeout == -1)
        {
            return false;
        }

        long currentTime = System.currentTimeMillis();

        // The timeout is in milliseconds: with mLastRefresh 1000 and timeout 500 it refreshes at
        // 1501, not at 1500.
        if (currentTime - mLastRefresh > timeout)
        {
            refresh();
            return true;
        }

        return false;
    }

    /* Methods to be implemented by the sub class */

    public abstract boolean isPermissionCheckDisabled();

    public abstract boolean isDeleted() throws MTextInstanceClosedException;

    public abstract void delete()
        throws FolderDeletionException, MTextInstanceClosedException, MTextCommunicationException,
        FolderDeletedException;

    protected abstract void checkFolderDeleted() throws FolderDeletedException;

    public abstract FolderImpl findSubfolder(String name);

    // -----------------------------------------------------------------------------------------------------------------
    //
    // Implementation details for editor supported methods
    //
    // -----------------------------------------------------------------------------------------------------------------

    public IDocumentFolder getSubfolder(int index)
    {
        // This and the following methods load the subfolders from the server on first use; isLeaf
        // too.
        return (IDocumentFolder)getSubfolderList().get(index);
    }

    public int getSubfolderCount()
    {
        return getSubfolderList().size();
    }

    public boolean isLeaf()
    {
        return getSubfolderCount() == 0;
    }

    public Iterator listSubfolders()
    {
        return getSubfolderList().iterator();
    }

    public IDocumentList getDocumentList()
    {
        return new DocumentListImpl();
    }

    /**
     * IDocumentList is not implemented on the server, just its availability.
     */
    private class DocumentListImpl implements IDocumentList
    {

        public IDocumentInformation getDocument(int index) throws MTextCommonException
        {
            return null;
        }

        public int getLoadedDocumentsCount() throws MTextCommonException
        {
            return 0;
        }

        public String getName() throws MTextCommonException
        {
            return null;
        }

        public String getQualifiedName() throws MTextCommonException
        {
            return null;
        }

        public void refresh() throws MTextCommonException
        {

        }

        public void setFilter(DocumentListFilterCondition value)
        {

        }

        public void setMaxExecutionTime(int value)
        {

        }

        public void sort(int sortBy, boolean isAscending) throws MTextCommonException
        {

        }

        public void documentDeleted(DocumentName document)
        {

        }

        public void documentRenamed(DocumentName original, DocumentName newName)
        {

        }

        public FolderName getFolderName()
        {
            return null;
        }

        public void addProgressListener(IProgressListener listener)
        {

        }

        public void removeProgressListener(IProgressListener listener)
        {

        }

        /* (non-Javadoc)
         * @see de.dorrevia.mtext.editor.common.IDocumentList#origin()
         */
        public String origin()
        {
            return AbstractFolderImpl.this.origin();
        }

        /* (non-Javadoc)
         * @see de.dorrevia.mtext.editor.common.IDocumentList#getDocumentCount()
         */
        public int getDocumentCount()
        {
            return 0;
        }

        /* (non-Javadoc)
         * @see java.lang.Iterable#iterator()
         */
        public Iterator<IDocumentInformation> iterator()
        {
            return Collections.EMPTY_LIST.iterator();
        }

        /* (non-Javadoc)
         * @see de.dorrevia.mtext.editor.common.IDocumentList#iterator(int)
         */
        public Iterator<IDocumentInformation> iterator(int startFrom)
        {
            return Collections.EMPTY_LIST.iterator();
        }
    }

    public FolderAccessRights getAccessRights()
    {
        return mMText.resolveFolderRights(this);
    }

    public String origin()
    {
        return getOrigin().name();
    }

    /**
     * Ignored while the subfolders are not loaded; the later full load will bring the folder in.
     */
    void addSubfolderInstance(FolderImpl res)
    {
        if (mSubfolders != null)
        {
            mSubfolders.add(res);
        }
    }

    public void setSubfoldersRequestTimestamp(Date serverTime)
    {
        mSubfoldersRequestTimestamp = serverTime;
    }

    public Date getSubfoldersRequestTimestamp()
    {
        return mSubfoldersRequestTimestamp;
    }

}
