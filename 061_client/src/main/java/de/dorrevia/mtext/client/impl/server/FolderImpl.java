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

public class FolderImpl extends AbstractFolderImpl implements
                                                   Folder,
                                                   Comparable
{
  private String mName;
  private final long mFolderId;

  private FolderName mFolderName = null;

  protected AbstractFolderImpl mParent = null;

  private DocumentInfoList mDocuments = null;
  private DocumentInfoList mModels = null;

  private boolean mIsAscending = false;

  /**
   * Sort code passed to DocumentInfoList. 0 is the value NONE maps to.
   */
  private int      mSortedBy = 0;
  private final ProgressListener mProgress;
  private IProgressListener mCompatibilityProgress;
  private ArrayList mProgressListeners;
  private ArrayList<ProjectInformation> mAvailableProjects;

  private Filter mFilter = null;
  protected boolean mDeleted = false;
  private int mMaxExecutionTime = 0;

  /**
   * Null means the count is unknown and must be fetched or derived again.
   */
  private Integer mDocumentCount;

  /**
   * Create a log folder object. Since this object can't be created
   * manually, this constructor is declared protected.
   * @param parent the parent of this folder or null if it is a sub folder of
   *  the root. The method is only called if the folder really exists
   *  (therefore a name check is not necessary).
   */
  protected FolderImpl(MTextImpl mtext, AbstractFolderImpl parent, String name, long folderId)
  {
    super(mtext);                      
    mName = name;
    mParent = parent;
    mFolderId = folderId; 
    mProgress = createProgressListener();
  }

  /**
   * Called once from the constructor. The adapter forwards the events of the document lists to
   * every listener registered on this folder at the time of the event.
   */
  ProgressListener createProgressListener()
  {
    return new ProgressListener() {
      public void operationFinished()
      {
          fireOperationFinished();
      }

      public void operationStarted()
      {
          fireOperationStarted();
      }

      public void operationStarted(int maxProgress)
      {
          fireOperationStarted(maxProgress);
      }

      public void reportProgress(int progress)
      {
          fireReportProgress(progress);
      }
    };    
  }
  
  private void fireReportProgress(int progress)
  {
    if(mProgressListeners != null)
    {
      for(int i = 0; i < mProgressListeners.size(); ++i)
      {
        IProgressListener l = (IProgressListener) mProgressListeners.get(i);
        l.progress(progress);
      }
    }
  }

  private void fireOperationStarted(int maxProgress)
  {
    if(mProgressListeners != null)
    {
      for(int i = 0; i < mProgressListeners.size(); ++i)
      {
        IProgressListener l = (IProgressListener) mProgressListeners.get(i);
        l.start(maxProgress);
    }
  }

  }

  private void fireOperationStarted()
  {
    if(mProgressListeners != null)
    {
      for(int i = 0; i < mProgressListeners.size(); ++i)
      {
        IProgressListener l = (IProgressListener) mProgressListeners.get(i);
        l.start();
      }
    }
  }

  private void fireOperationFinished()
  {
    if(mProgressListeners != null)
    {
      for(int i = 0; i < mProgressListeners.size(); ++i)
      {
        IProgressListener l = (IProgressListener) mProgressListeners.get(i);
        l.stop();
      }
    }    
  }
  
  /**
   * Null listeners are ignored. The same listener may be added twice and then gets every event
   * twice. remove takes out one occurrence per call.
   */
  public void addProgressListener(IProgressListener listener)
  {
    if(listener == null) return;      

    if(mProgressListeners == null) mProgressListeners = new ArrayList();
    mProgressListeners.add(listener);
  }

  public void removeProgressListener(IProgressListener listener)
  {
    if(mProgressListeners != null) mProgressListeners.remove(listener);
  }
  
  /**
   * This method can be used to define sorting for the documents and models.
   * Already loaded lists are sorted as well.
   * @param sortField defines the field by which the data is sorted
   * @param ascending true means that the sorting is done in ascending
   * order.
   * @throws FolderDeletedException if the folder was once backed by content
   * in the Mtext-server, but is now already deleted.
   */
  public void sort(SortingOrderField sortField, boolean ascending)
  {
    checkInstanceClosed();
    checkFolderDeleted();
        
    int sortBy;
    switch(sortField)
    {
      case CREATED_ON:
      {
        sortBy = 3;
      }
      break;

      case DESCRIPTION:
      {
        sortBy = 2;
      }
      break;

      case LOCK_STATE:
      {
        sortBy = 9;
      }
      break;

      case LOCKED_ON:
      {
        sortBy = 10;
      }
      break;

      case MODIFIED_ON:
      {
        sortBy = 7;
      }
      break;

      case NAME:
      {
        sortBy = 1;
      }
      break;

      case PRINTED_ON:
      {
        sortBy = 5;
      }
      break;

      case TITLE:
      {
        sortBy = 14;
      }
      break;
            
      // NONE maps to 0, the same value mSortedBy starts with.
      case NONE:
      {
        sortBy = 0;
      }
      break;
            
      // Every SortingOrderField constant needs a case here. An unmapped constant throws instead of
      // falling back to no sorting.
      default:
        throw new IllegalArgumentException("Unexpected sorting field value " + sortField);
    }
        
    sort(sortBy, ascending);
  }

  /**
   * The sort settings are stored first so that lists loaded later start with them. Lists already
   * loaded are re-sorted at once.
   */
  public void sort(int sortBy, boolean isAscending)
  {
    mSortedBy = sortBy;
    mIsAscending = isAscending;
    if(mDocuments != null)
    {
      mDocuments.sort(mSortedBy, mIsAscending);
    }

    if(mModels != null)
    {
      mModels.sort(mSortedBy, mIsAscending);
    }
  }

  /**
   * This this object was deleted before, throw a FolderDeletedException.
   * @throws FolderDeletedException if the folder was deleted.
   */
  protected void checkFolderDeleted() throws FolderDeletedException
  {
    if(mDeleted)
    {
      throw new FolderDeletedException("Folder " + mName + " already deleted",
                                       this);
    }
  }

  /**
   * Create a sub folder with the given name.
   * @param folderName the name of the sub folder.
   * @return the created sub folder.
   */
  public Folder createSubFolder(String folderName)
          throws FolderDeletedException, MTextInstanceClosedException,
                 FolderCreationException, MTextCommunicationException
  {
    return mMText.createSubfolder(folderName, this);
  }

  /**
   * Ask the server if a given folder is empty. This method may take
   * some time depending on the size of the folder and if the connection
   * to the server is fast or slow.
   * @param folder the folder to check
   * @return true if the given folder contains no data and therefore seems to
   *  be empty or false if it is non empty
   * @param mtext the instance to be used.
   * @throws MTextInstanceClosedExcetpion if the passed MText instance
   *  was closed.
   * @throws MTextCommunicationException if an error occurs during
   *  the data transmittion with the server.
   */
  static boolean isFolderEmpty(MTextImpl mtext, FolderImpl folder)
          throws MTextInstanceClosedException, MTextCommunicationException
  {
    // getSubfolderList() is consulted first, so any subfolder makes the folder count as non-empty,
    // whatever that subfolder contains.
    if (folder.getSubfolderList().size() > 0)
    {
      // If we have subfolders in the folder list than it is not empty.
      return false;
    }

    TaskFolderListData task = new TaskFolderListData();
    String rootName = folder.getRealName();
    // If no subfolders are in the list, we only need to know about
    // real documents (models do not count).
    task.setFolder(rootName);
    // This server request answers only whether real documents exist. Models do not change the
    // result.
    task.setListType(6);

    TaskResultFolderList list = (TaskResultFolderList) mtext.executeSingleTask(task);
    return !list.getHasDocs();
  }

  /**
   * Find a sub folder of this folder with the given name.
   * @return a Folder object with the given name if such a folder exists or
   *  null if no folder with the given name was found.
   */
  public FolderImpl findSubfolder(String name)
  {
    AbstractFolder fldr;

    Iterator<AbstractFolder> it = subfolderIterator();

    while (it.hasNext())
    {
      fldr = it.next();
      if (fldr.getName().equals(name))
      {
        return (FolderImpl) fldr;
      }
    }
    return null;
  }

  /**
   * Delete the folder from the Mtext server.
   * @throws FolderDeletionException if the Folder cannot be removed for some
   *  reason, including because it is not empty.
   */
  public void delete()
          throws FolderDeletionException, MTextInstanceClosedException,
        MTextCommunicationException
  {
    checkInstanceClosed();
    checkFolderDeleted();

    TaskDeleteFolderData task = new TaskDeleteFolderData();
    task.setFolder(getQualifiedName());

    TaskResult result = mMText.executeSingleTask(task);
    switch (result.getReturnCode())
    {
    // The server does not know the folder any more. The local object is still marked deleted and
    // detached from its parent before the exception is thrown, so later calls fail in
    // checkFolderDeleted instead of going back to the server.
    case 1007:
      mDeleted = true;
      if (mParent != null)
      {
        mParent.removeSubFolder(this);
      }

      // mParent is not cleared, so the qualified name in the message still shows the full path
      // after removeSubFolder.
      String messageNotFound = MessageFormat.format(
        "Folder \"{0}\" does not exist.",
        new Object[]
          {getQualifiedNameInternal()});
      throw new FolderAlreadyDeletedException(messageNotFound, this);
    case 1008:
      String messageNotEmpty = MessageFormat.format(
        "Folder \"{0}\" cannot be deleted as it is not empty.",
        new Object[]
          {getQualifiedNameInternal()});
      throw new FolderNotEmptyException(messageNotEmpty, this);
    case 3079:
      String messageRights = MessageFormat.format(
        "Insufficient rights to delete folder \"{0}\".",
        new Object[]
          {getQualifiedNameInternal()});
      throw new FolderDeletionRightsException(messageRights, this);
    default:
      // Only return code 0 counts as success. Every other code not handled above becomes a plain
      // FolderDeletionException that carries the code.
      if (result.getReturnCode() != 0)
      {
        String message = MessageFormat.format(
          "Folder \"{0}\" cannot be deleted due to an unexpected error. RC={1}",
          new Object[]
            {getQualifiedNameInternal(), Integer.valueOf(result.getReturnCode())});
        throw new FolderDeletionException(message, this);
      }

      // The folder is marked deleted only after the server has confirmed it. If the delete fails,
      // the object stays usable.
      mDeleted = true;
      // And remove it from its parent if we have one
      if (mParent != null)
      {
        mParent.removeSubFolder(this);
      }
    }
  }

  /**
   * Rename a single log folder.
   * @param newFolderName the new folder name. Note that the name may not contain
   *  '\' characters.
   * @throws IllegalArgumentException if the new folder name is not valid.
   * @throws FolderAlreadyExistsException if the folder already exists
   *  and therefore cannot be renamed.
   * @throws FolderDeletedException if the folder was once backed by content
   *  in the Mtext-server, but is now already deleted.
   */
  public void rename(String newFolderName)
          throws FolderDeletedException, MTextInstanceClosedException,
                 FolderCreationException, MTextCommunicationException
  {
    // The name is checked before the instance and deletion checks. An invalid name throws
    // IllegalArgumentException even on a closed instance or a deleted folder.
    if (!FolderPathNameValidator.isValidFolderName(newFolderName))
    {
      throw new IllegalArgumentException("Invalid new folder name \"" + newFolderName +
                                         "\" in Folder.rename()");
    }

    checkInstanceClosed();
    checkFolderDeleted();

    TaskRenameFolderData task = new TaskRenameFolderData();
    task.setFolder(getQualifiedName());
    task.setNewFolderName(newFolderName);

    TaskResultRenameFolder result = (TaskResultRenameFolder)mMText.
        executeSingleTask(task);
    // Return code 1001 is the server rejecting the name, so it is reported the same way as a local
    // validation failure.
    if (result.getReturnCode() == 1001)
    {
      Debug.message("Invalid folder name:" + newFolderName, 2);

      throw new IllegalArgumentException("Invalid new folder name \"" + newFolderName +
                                         "\" in Folder.rename() (rejected by the server)");
    }

    if (result.getReturnCode() == 1009)
    {
      throw new FolderAlreadyExistsException(result.getError(), this);
    }
    // Any other non-zero code becomes a FolderCreationException with the server's error text.
    if (result.getReturnCode() != 0)
    {
      Debug.message("Error when renaming folder:" + getQualifiedName(), 2);

      throw new FolderCreationException(result.getError(), this);
    }
    mName = newFolderName;
    mFolderName = null;
  }

  /**
   * Make sure that the models are loaded for this list of documents.
   * This method must be used before any method that needs to deal
   * with the documents for this folder.
   */
  protected void checkModelsLoaded() throws MTextInstanceClosedException, MTextCommunicationException
  {
    // Created lazily with a fetch size of 256 and the current sort settings. Later sort changes
    // reach it through sort(int, boolean).
    if (mModels == null)
    {
      mModels = new DocumentInfoList(mMText, this,mProgress,
                                     4,
                                     256, mSortedBy, mIsAscending);
    }
  }

  /**
   * Return an iterator which acts on the Model document
   * information objects. It is uses the same iterator interface
   * as getTextDocumentInformation() and returns 
   * @return ModelDocumentInformation objects in the iterator's
   *  next() method.
   * @throws FolderDeletedException if the folder was once backed by content
   *  in the Mtext-server, but is now already deleted.
   * @see #getTextDocumentInformation
   */
  public ReadOnlyListIterator getModelDocumentInformation()
          throws FolderDeletedException, MTextInstanceClosedException,
                 MTextCommunicationException
  {
    checkInstanceClosed();
    checkFolderDeleted();
    checkModelsLoaded();

    return new ReadOnlyListIteratorImpl(
      mModels.getIterator());
  }

  /**
   * Get the number of loaded models in this folder. If
   * the number of models has not yet been loaded, it will
   * load the list of models and return then the number of
   * model document information objects that are now available.
   */
  public int getLoadedModelCount()
          throws FolderDeletedException, MTextInstanceClosedException,
                 MTextCommunicationException
  {
    checkInstanceClosed();
    checkFolderDeleted();
    checkModelsLoaded();
    return mModels.loadedSize();
  }

  /**
   * Get a certain model document from the list of documents in
   * this folder at a given index. If the documents have not yet
   * been loaded, then the list will be requested from the server.
   * In any case will the returned index of the model document information
   * be relative to the start of the list of the model documents.
   */
  public ModelDocumentInformation getModel(int index)
          throws FolderDeletedException, MTextInstanceClosedException,
                 MTextCommunicationException
  {
    checkInstanceClosed();
    checkFolderDeleted();
    checkModelsLoaded();
    return (ModelDocumentInformation) mModels.get(index);
  }

  ////////////////////////////////////////////////////////
  // Implementation of the AbstractFolder interface
  ////////////////////////////////////////////////////////

  /**
   * Return the name of this folder or an empty string if we are in the
   * mtext root. The name does not include the name of any parent's of
   * this folder.
   * @throws MTextInstanceClosedException if the instance of this folder
   *  object was already closed.
   */
  public String getName() throws MTextInstanceClosedException
  {
    checkInstanceClosed();

    return getNameDirectly();
  }

  /**
   * Return the name of this folder without checking the instance state.
   * The name does not include the name of any parent's of this folder.
   */
  protected String getNameDirectly()
  {
    return mName;
  }

  /**
   * Return the parent folder of this folder.
   * @return the parent of this folder or null if it is a sub folder of
   *  the root.
   * @throws FolderDeletedException if the folder was once backed by content
   *  in the Mtext-server, but is now already deleted.
   */
  public AbstractFolder getParentFolder() throws FolderDeletedException, MTextInstanceClosedException
  {
    checkInstanceClosed();
    checkFolderDeleted();
    return mParent;
  }

  /**
   * Get the fully qualified name of the folder.
   * @return the fully qualified name of the folder relative to the root
   *  folder of the Mtext-Server.
   * @throws MTextInstanceClosedException if the instance of this folder
   *  object was already closed.
   */
  public String getQualifiedName() throws MTextInstanceClosedException
  {
    checkInstanceClosed();
    return getQualifiedNameInternal();
  }

  /**
   * This method returns the number of documents in this folder matching
   * the currently defined document type and document list filter.
   * @return the number of documents in this folder.
   * @throws MTextInstanceClosedException if the instance of this folder
   *  object was already closed.
   */
  public int getDocumentCount() throws MTextInstanceClosedException
  {
    checkInstanceClosed();

    // The count is cached until releaseDocumentLists or documentDeleted sets it back to null. A
    // fully loaded list gives the count without a server call. Otherwise the server counts with
    // the same filter and depth 1, so subfolders are not counted.
    if (mDocumentCount == null)
    {
      if ((mDocuments != null) && (mDocuments.isFullyLoaded()))
      {
        mDocumentCount = Integer.valueOf(mDocuments.loadedSize());
      }
      else
      {
        TaskFolderListData task = new TaskFolderListData();
        task.setFolder(getRealName());
        task.setFilter(getDocumentListFilter(),
                       ResourceType.DOCUMENT);
        task.setDepth(1); // documents only exist in this folder.
        task.setPermissionCheckDisabled(isPermissionCheckDisabled());
        task.setListType(13);

        TaskResultDocumentCount result = (TaskResultDocumentCount)
            mMText.executeSingleTask(task);

        mDocumentCount = Integer.valueOf(result.getDocumentCount());
      }
    }

    return mDocumentCount.intValue();
  }

  /**
   * Get the real name of this folder, which is its qualified name.
   */
  public String getRealName()
  {
    return getQualifiedNameInternal();
  }

  /**
   * Return the name of the given folder relative to its parent (in case
   * of the root folder, an empty string is returned).
   */
  private String getNameDirectlyInternal(IDocumentFolder folder)
  {
    if (folder instanceof FolderImpl)
    {
      return ((FolderImpl) folder).getNameDirectly();
    }
    else if (folder instanceof RootFolderImpl)
    {
      return ((RootFolderImpl) folder).getName();
    }
    else
    {
      return "";
    }
  }

  /**
   * Builds the path from this folder up through its parents, putting each name in front. A
   * separator goes in front only when the result does not already start with one, so a level that
   * adds no name adds no second separator. Example: "b" under "a" under the root gives "\b", then
   * "\a\b". The loop ends after the folder whose getParent() returns null has added its name.
   */
  public String getQualifiedNameInternal()
  {
    IDocumentFolder root = this,
                    current = this;
    StringBuffer result = new StringBuffer();

    while (root != null)
    {
      root = current.getParent();
      String name = getNameDirectlyInternal(current);
      result.insert(0, name);
      // Checking the length first also covers the case where every name so far was empty, which
      // gives the result "\".
      if ((result.length() == 0) || !result.substring(0, 1).startsWith("\\"))
      {
        result.insert(0, "\\");
      }
      current = root;
    }

    return result.toString();
  }

  /**
   * Make sure that the documents are loaded for this list.
   * This method must be used before any method that needs to deal
   * with the documents for this folder. It is protected to allow
   * also access to it from subclasses to support virtual folders.
   */
  protected void checkDocumentsLoaded()
      throws MTextInstanceClosedException, MTextCommunicationException
  {
    // Created lazily through createDocumentList with a fetch size of 256 and the current sort
    // settings.
    if (mDocuments == null)
    {
      mDocuments = createDocumentList(mMText, mProgress, 256, mSortedBy, mIsAscending);
    }
  }

  /**
   * Create the document list for this folder with the given default
   * sort definition.
   * @param mtext the MText instance to use.
   * @param progress the progress listener to use for statusreporting. It
   *  may be null.
   * @param fetchSize the number of entries to fetch initially.
   * @param sortBy the default sort order to use.
   * @param ascending true for ascending, false for descending order.
   * @return the document list for the given folder.
   */
  public DocumentInfoList createDocumentList(MTextImpl mtext, ProgressListener progress,
                                              int fetchSize, int sortBy, boolean ascending)
  {
    return new DocumentInfoList(mtext, this, progress,
                                3,
                                fetchSize, sortBy, ascending);
  }

  /**
   * Return an iterator on the list of TextDocumentInformation objects in
   * this folder.
   * @return an iterator in which each call to next() will return a TextDocumentInformation
   *  object.
   * @throws FolderDeletedException if the folder was once backed by content
   *  in the Mtext-server, but is now already deleted.
   */
  public ReadOnlyListIterator getTextDocumentInformation() throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException
  {
    checkInstanceClosed();
    checkFolderDeleted();
    checkDocumentsLoaded();

    return new ReadOnlyListIteratorImpl(
      mDocuments.getIterator());
  }

  /**
   * Return the number of document objects that were loaded so far.
   */
  public int getLoadedDocumentsCount() throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException
  {
    checkInstanceClosed();
    checkFolderDeleted();
    checkDocumentsLoaded();

    return mDocuments.loadedSize();
  }

  /**
   * Return the text document information object at the given index based on
   * the current sort order. If the index is not yet loaded, this method will
   * load objects from the beginning of the list until the desired object is
   * found or until the end of the list has been reached.
   */
  public TextDocumentInformation getDocument(int index) throws MTextInstanceClosedException, MTextCommunicationException
  {
    checkInstanceClosed();
    checkFolderDeleted();

    checkDocumentsLoaded();

    return (TextDocumentInformation) mDocuments.get(index);
  }

  /**
   * Get a document for the given document name. The name provided may
   * be a real or user-defined name.
   * @param name the real or user-defined name of the
   *  document whose document information is requested.
   * @return a DocumentInformation object that allows access to the
   *  document information. If no such document information is
   *  available, this method returns null.
   */
  public DocumentInformationImpl getDocument(String name) throws MTextInstanceClosedException, MTextCommunicationException
  {
    checkDocumentsLoaded();

    DocumentInformationImpl info = null;
    DocumentInformationImpl res;

    for (Iterator iterator = mDocuments.getIterator(); iterator.hasNext();)
    {
      res = (DocumentInformationImpl) iterator.next();
      if (name.equals(res.intGetDocumentName()))
      {
        info = res;
        break;
      }
    }

    return info;
  }

  /**
   * Get a model document for the given document name. The name provided may
   * be a real or user-defined name.
   * @param name the real or user-defined name of the
   *  document whose document information is requested.
   * @return a DocumentInformation object that allows access to the
   *  document information. If no such document information is
   *  available, this method returns null.
   */
  public ModelDocumentInformationImpl getModel(String name) throws MTextInstanceClosedException, MTextCommunicationException
  {
    checkModelsLoaded();

    ModelDocumentInformationImpl info = null;
    ModelDocumentInformationImpl res;

    for (Iterator iterator = mModels.getIterator(); iterator.hasNext();)
    {
      res = (ModelDocumentInformationImpl) iterator.next();
      if (name.equals(res.intGetDocumentName()))
      {
        info = res;
        break;
      }
    }

    return info;
  }

  /**
   * Finds out if this folder no longer exists in the Mtext-Server.
   * @return true if the folder was backed by the server and instead
   *  is now already deleted, returns false otherwise.
   */
  public boolean isDeleted() throws MTextInstanceClosedException
  {
    checkInstanceClosed();
    return mDeleted;
  }

  /**
   * Check if all subfolders to this folder are empty and also if this folder
   * contains no documents (even not ones not visible to this principal).
   * This may take some time, since this information is not contained in
   * the local folder object, but instead asked from the server!
   * Please note that the entries in the folder can disappear in the mean
   * time.
   * @return true if this folder (and all subfolders of it) is really empty
   *  or false if there are documents (of any type) in this folder or
   *  its subfolders.
   * @throws MTextCommunicationException if an error occurs during the
   *  communication with the server.
   */
  public boolean isEmpty() throws MTextInstanceClosedException, MTextCommunicationException
  {
    checkInstanceClosed();

    // First, look whether the subfolders are all empty.
    if (!isSubfoldersEmpty())
    {
      return false;
    }

    // If the document list is loaded, check the number of entries.
    if ((mDocuments != null) && !mDocuments.isEmpty())
    {
      return false;
    }

    // And do the same for the models.
    if ((mModels != null) && !mModels.isEmpty())
    {
      return false;
    }

    // Now handle the case where this folder and all its subfolders
    // are fully loaded without being able to segnal a difference
    if ((isSubfoldersLoaded()) && (mDocuments != null) && (mModels != null))
    {
      return true;
    }

    // Otherwise ask the server
    return isFolderEmpty(mMText, this);
  }

  /**
   * Ask the server whether a document with the given name exists in this
   * folder. Returns false if this folder was deleted.
   */
  public boolean isDocumentExisting(String docName)
  {
    if (docName == null)
    {
      throw new IllegalArgumentException("A document name is needed (null passed).");
    }

    checkInstanceClosed();

    if (isDeleted())
    {
      return false;
    }

    TaskCheckDocumentExistenceData task = new TaskCheckDocumentExistenceData();

    task.setFolderId(getFolderId());
    // Pass as the name the document name. The revision files are
    // unknown, so they are not set.
    task.setDocument(docName, -1, -1);

    TaskResultBoolean result = (TaskResultBoolean) mMText.executeSingleTask(task);
      return result.getValue();
  }

  /**
   * Drop the cached subfolders, document lists and project list.
   */
  public void refresh()
          throws FolderDeletedException, MTextInstanceClosedException
  {
    checkInstanceClosed();
    checkFolderDeleted();

    mMText.clearFoldersCache(this);
    disposeSubFoldersList();
    releaseDocumentLists();
    releaseProjectList();

    mLastRefresh = System.currentTimeMillis();
  }

  public void releaseProjectList()
  {
    mAvailableProjects = null;
  }

  /**
   * The count is reset even when no list is loaded, because it may have come straight from the
   * server.
   */
  public void releaseDocumentLists()
  {
    mDocumentCount = null;

    if (mDocuments != null)
    {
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
   * Generate a fully qualified Folder name.
   */
  public String toString()
  {
    return "Folder " + getQualifiedNameInternal();
  }

  /**
   * Get the id of the corresponding folder on the server
   */
  public long getFolderId()
  {
    return mFolderId;
  }

  /**
   * Check if the given object is the same folder, by folder id or, if this
   * folder has no id, by qualified name.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof FolderImpl))
    {
      return false;
    }

    if (mFolderId != -1)
    {
      return mFolderId == ((FolderImpl) obj).mFolderId;
    }
    else
    {
      return getQualifiedName().equals(((FolderImpl) obj).getQualifiedName());
    }
  }

  /**
   * The id is cast to int, so equal ids always give equal hashes. All folders with id -1 share one
   * hash, which still agrees with equals.
   */
  public int hashCode()
  {
    return (int)mFolderId;
  }

  /**
   * Null and objects that are not AbstractFolderImpl always compare as smaller than this folder.
   */
  public int compareTo(Object o) {
    if(o == null) return 1;
      
    if( o instanceof AbstractFolderImpl ) {
        return mComparator.compare(this, o);
    }
    else
        return 1;
  }
    
  /**
   * The MText document type filter is combined with this folder's filter by AND.
   * DocumentType.UNKNOWN adds no type restriction. The result may be null when neither filter
   * applies.
   */
  public Filter getDocumentListFilter()
  {

    DocumentType documentType = mMText.getDocumentTypeFilter();
    if (documentType != DocumentType.UNKNOWN)
    {
      DocumentTypeFilter docTypeFilter = new DocumentTypeFilter(documentType);
      return (mFilter == null)
          ? docTypeFilter
          : new AndFilter(new Filter[]
                          {docTypeFilter, mFilter});

    }
    else
    {
      return mFilter;
    }
  }

  public Filter getFilter()
  {
    return mFilter;
  }

  /**
   * The filter is compared by reference. Passing the same Filter object again after changing it
   * does not drop the loaded lists. Passing a different but equal filter does drop them.
   */
  public void setFilter(Filter value)
  {
    if (mFilter != value)
    {
      mFilter = value;
      releaseDocumentLists();
    }
  }

  private static void addDateFilter(List result, FilterField field, FilterComparison comparision, Date date)
  {
    if (date != null)
    {
      result.add(new DateFilter(field, comparision, date));
    }
  }

  /**
   * Builds one AndFilter from all criteria that are set. Returns null for a null condition or when
   * no criterion is set. Example: a name plus a created-after date gives AND(NAME LIKE name,
   * DATE_CREATED >= date).
   */
  public static Filter filterFromCondition(DocumentListFilterCondition value)
  {
    Filter filter = null;
    if (value != null)
    {
      ArrayList filters = new ArrayList();

      // A name or description match is used only when both values are set and
      // isNameOrDescription() is true. Otherwise each value that is set becomes its own AND term.
      if (value.getName() != null &&
          value.getDescription() != null &&
          value.isNameOrDescription())
      {
        OrFilter or = new OrFilter(new Filter[]
                                   {
                                   new StringFilter(FilterField.NAME,
            FilterComparison.LIKE, value.getName(),
            value.isCaseSensitive(),
            value.isWholeWords()),
            new StringFilter(FilterField.DESCRIPTION,
                             FilterComparison.LIKE,
                             value.getDescription(),
                             value.isCaseSensitive(),
                             value.isWholeWords()),
        });

        filters.add(or);
      }
      else
      {

        if (value.getName() != null)
        {
          filters.add(new StringFilter(FilterField.NAME,
                                       FilterComparison.LIKE,
                                       value.getName(),
                                       value.isCaseSensitive(),
                                       value.isWholeWords()));
        }

        if (value.getDescription() != null)
        {
          filters.add(new StringFilter(FilterField.DESCRIPTION,
                                       FilterComparison.LIKE,
                                       value.getDescription(),
                                       value.isCaseSensitive(),
                                       value.isWholeWords()));
        }
      }

      // "After" bounds become >= and "before" bounds become <=, so both ends are inclusive. A null
      // date adds no term.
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

      if (filters.size() > 0)
      {
        filter = new AndFilter((Filter[]) filters.toArray(new Filter[filters.size()]));
      }
    }

    return filter;
  }

  /**
   * filterFromCondition builds a new object on every call, so this reloads the lists unless both
   * the old and the new filter are null.
   */
  public void setFilter(DocumentListFilterCondition value)
  {
    setFilter(filterFromCondition(value));
  }

  public void setMaxExecutionTime(int value)
  {
    mMaxExecutionTime = value;
  }

  public int getMaxExecutionTime()
  {
    return mMaxExecutionTime;
  }

  /**
   * Built lazily under the folder's lock. If the qualified name is rejected, the error is logged,
   * null is returned, and the next call tries again.
   */
  public FolderName getFolderName()
  {
    synchronized(this)
    {
      if(mFolderName == null)
      {
        try
        {
          mFolderName = new FolderName(getQualifiedName());
        }
        catch (InvalidFolderNameException e)
        {
          // Should never happen
          Debug.reportException("Invalid Folder name", e, 1);
        }
      }
    }

    return mFolderName;
  }

  public boolean isRoot()
  {
    return false;
  }

  /**
   * Replaces any adapter installed by an earlier call. Passing null only removes the old one.
   */
  public void setProgressListener(ProgressListener listener)
  {
    if(mCompatibilityProgress != null)
    {
      removeProgressListener(mCompatibilityProgress);
    }

    if(listener != null)
    {
      mCompatibilityProgress = new IProgressListener()
      {
        public void progress(int count)
        {
          listener.reportProgress(count);
        }

        public void start()
        {
          listener.operationStarted();
        }

        // The step count is dropped because ProgressListener is started here without a maximum.
        public void start(int steps)
        {
          listener.operationStarted();
        }

        public void stop()
        {
          listener.operationFinished();
        }
      };
      addProgressListener(mCompatibilityProgress);
    }
  }

  /**
   * For folders whose origin is not physical, the document is removed whatever folder it belongs
   * to. A physical folder removes it only when the document lies in this folder. The cached count
   * is reset either way.
   */
  private void documentDeleted(DocumentName document)
  {
    if(mDocuments != null)
    {
      if(!FolderOrigin.physical.equals(getOrigin()) || getFolderName().equals(document.getFolderName()))
      {
        mDocuments.remove(document);
        mDocumentCount = null;
      }
    }
  }

  /**
   * Only renames whose original lies in this folder are handled. A rename within the folder
   * updates the entry in place. A move to another folder is treated as a deletion here.
   */
  private void documentRenamed(DocumentName original, DocumentName newName)
  {
    if(mDocuments != null && getFolderName().equals(original.getFolderName()))
    {
      if(getFolderName().equals(newName.getFolderName()))
      {
        mDocuments.rename(original, newName);
      }
      else
      {
        documentDeleted(original);
      }
    }
  }

  public IDocumentFolder getParent()
  {
    return mParent;
  }

  public IDocumentList getDocumentList()
  {
    return new DocumentListImpl();
  }

  /**
   * Adapts this folder to IDocumentList and turns API exceptions into MTextCommonException with
   * localized messages. Each getDocumentList() call returns a new adapter, but all of them share
   * this folder's lists, filter and listeners.
   */
  private class DocumentListImpl implements IDocumentList
  {

    public IDocumentInformation getDocument(int index) throws MTextCommonException
    {
      try
      {
        TextDocumentInformation info = FolderImpl.this.getDocument(index);
        return ((DocumentInformationImpl) info).getDocumentInfo();
      }
      catch (MTextInstanceClosedException ex)
      {
        throw new MTextCommonException("Unable to get document at index: " + index,
                                       MTextEditorRes.
                                       formatMessage(
                                         "ERROR_DOCUMENT_INFO_INSTANCE_CLOSED"),
                                       ex);
      }
      catch (MTextCommunicationException ex)
      {
        throw new MTextCommonException("Unable to get document at index: " + index,
                                       MTextEditorRes.
                                       formatMessage(
                                         "ERROR_DOCUMENT_INFO_CONNECTION_FAILED"),
                                       ex);
      }
    }

    public int getLoadedDocumentsCount() throws MTextCommonException
    {
      try
      {
        return FolderImpl.this.getLoadedDocumentsCount();
      }
      catch (MTextCommunicationException ex)
      {
        throw new MTextCommonException("Unable to get document count: " + ex.getMessage(),
                                       MTextEditorRes.
                                       formatMessage(
                                         "ERROR_DOCUMENT_INFO_CONNECTION_FAILED"),
                                       ex);
      }
      catch (MTextInstanceClosedException ex)
      {
        throw new MTextCommonException("Unable to get document count: " + ex.getMessage(),
                                       MTextEditorRes.formatMessage(
                                         "ERROR_DOCUMENT_INFO_INSTANCE_CLOSED"),
                                       ex);
      }
      catch (FolderDeletedException ex)
      {
        throw new MTextCommonException("Unable to get document count: " + ex.getMessage(),
                                       MTextEditorRes.formatMessage(
                                         "ERROR_DOCUMENT_INFO_FOLDER_DELETED",
                                         new String[]
                                         {FolderImpl.this.getNameDirectly()}), ex);
      }
      catch (ExecutionTimeExceededException ex)
      {
        throw new MTextCommonException("Unable to get document count: " + ex.getMessage(),
                                       MTextEditorRes.formatMessage(
                                         "ERROR_FOLDER_INFO_LIST_TOO_BIG"),
                                       ex);
      }
    }

    public String getName() throws MTextCommonException
    {
      try
      {
        return FolderImpl.this.getName();
      }
      catch (MTextInstanceClosedException ex)
      {
        throw new MTextCommonException("Unable to get name.",
                                       MTextEditorRes.
                                       formatMessage(
                                         "ERROR_DOCUMENT_INFO_INSTANCE_CLOSED"),
                                       ex);
      }
    }

    public String getQualifiedName() throws MTextCommonException
    {
      try
      {
        return FolderImpl.this.getQualifiedName();
      }
      catch (MTextInstanceClosedException ex)
      {
        throw new MTextCommonException("Unable to get qualified name.",
                                       MTextEditorRes.
                                       formatMessage(
                                         "ERROR_FOLDER_INFO_INSTANCE_CLOSED"),
                                       ex);
      }
    }

    /**
     * Only the document lists are dropped here. Subfolders and the project list stay cached,
     * unlike FolderImpl.refresh().
     */
    public void refresh() throws MTextCommonException
    {
      try
      {
        FolderImpl.this.releaseDocumentLists();
      }
      catch (FolderDeletedException ex)
      {
        throw new MTextCommonException("Unable to refresh folder.",
                                       MTextEditorRes.formatMessage(
                                         "ERROR_FOLDER_INFO_FOLDER_DELETED",
                                         new String[]
                                         {FolderImpl.this.getNameDirectly()}), ex);
      }
      catch (MTextInstanceClosedException ex)
      {
        throw new MTextCommonException("Unable to refresh folder.",
                                       MTextEditorRes.formatMessage(
                                         "ERROR_FOLDER_INFO_INSTANCE_CLOSED"),
                                       ex);
      }

    }

    public void setFilter(DocumentListFilterCondition value)
    {
      FolderImpl.this.setFilter(value);
    }

    public void setMaxExecutionTime(int value)
    {
      FolderImpl.this.setMaxExecutionTime(value);
    }

    public void sort(int sortBy, boolean isAscending) throws MTextCommonException
    {
      try
      {
        FolderImpl.this.sort(sortBy, isAscending);
      }
      catch (MTextInstanceClosedException ex)
      {
        throw new MTextCommonException("Unable to sort folder: " + ex.getMessage(),
                                       MTextEditorRes.
                                       formatMessage(
                                         "ERROR_DOCUMENT_INFO_INSTANCE_CLOSED"),
                                       ex);
      }
    }

    public void documentDeleted(DocumentName document)
    {
      FolderImpl.this.documentDeleted(document);
    }

    public void documentRenamed(DocumentName original, DocumentName newName)
    {
      FolderImpl.this.documentRenamed(original, newName);
    }

    public FolderName getFolderName()
    {
      return FolderImpl.this.getFolderName();
    }

    public void addProgressListener(IProgressListener listener)
    {
      FolderImpl.this.addProgressListener(listener);
    }

    public void removeProgressListener(IProgressListener listener)
    {
      FolderImpl.this.removeProgressListener(listener);
    }

    public String origin()
    {
      return FolderImpl.this.origin();
    }

    public int getDocumentCount()
    {
      return FolderImpl.this.getDocumentCount();
    }

    /**
     * Runs the same checks as getTextDocumentInformation before handing out the list's own
     * iterator.
     */
    public Iterator<IDocumentInformation> iterator()
    {
      FolderImpl.this.checkInstanceClosed();
      FolderImpl.this.checkFolderDeleted();
      FolderImpl.this.checkDocumentsLoaded();
      return FolderImpl.this.mDocuments.getDocumentInfoIterator();
    }

    public Iterator<IDocumentInformation> iterator(int startFrom)
    {
      FolderImpl.this.checkInstanceClosed();
      FolderImpl.this.checkFolderDeleted();
      FolderImpl.this.checkDocumentsLoaded();
      return FolderImpl.this.mDocuments.getDocumentInfoIterator(startFrom);
    }
  }

  /**
   * The project list is fetched once and kept until releaseProjectList or refresh. Until then,
   * later calls do not contact the server.
   */
  public ReadOnlyListIterator getAvailableProjects()
          throws FolderDeletedException, MTextInstanceClosedException,
                 MTextCommunicationException
  {
    if(mAvailableProjects == null)
    {
      TaskGetProjectListData task = new TaskGetProjectListData();
      task.setFolder(getRealName());
  
      TaskResultProjectInfoList result = (TaskResultProjectInfoList)
          mMText.executeSingleTask(task);
  
      mAvailableProjects = new ArrayList<ProjectInformation>();
      for (int i = 0; i < result.getCount(); i++)
      {
        // Each entry gets the resource provider before it is wrapped with the current roles and
        // locale.
        RuntimeProjectInformation info = (RuntimeProjectInformation)result.get(i);
        info.setResourceProvider(mMText.getInternalResourceProvider());        
        mAvailableProjects.add(
          new ProjectInformationImpl(
              info, mMText.getRolesArray(), mMText.getPrincipalLocale()));
      }
    }    

    return new ReadOnlyListIteratorImpl(
      mAvailableProjects.listIterator());
  }

  /**
   * Always false for this class. The value goes into the server count request.
   */
  public boolean isPermissionCheckDisabled()
  {
    return false;
  }
  
  public boolean isAscending() {
    return mIsAscending;
  }
  
  public int getSortedBy() {
    return mSortedBy;
  }
  
  public ProgressListener getProgress() {
    return mProgress;
  }

  /**
   * The origin is taken from the parent chain. Because getParentFolder is used, this throws for a
   * closed instance or a deleted folder.
   */
  public FolderOrigin getOrigin()
  {
    return getParentFolder().getOrigin();
  }

  /**
   * A relative name is resolved against this folder's name first. The lookup is then handed to the
   * first RootFolderImpl found among the ancestors. Null is returned for a name that cannot be
   * resolved or a chain without a root.
   */
  public IDocumentFolder getFolderByName(FolderName name)
  {
    if(!name.isAbsolute())
    {
      try
      {
        name = new FolderName(getFolderName(), name.getName());
      }
      catch (InvalidFolderNameException e)
      {
        Debug.message("getFolderByName failed: "+e.getMessage(), 3);
        return null;
      }
    }

    // The parent may be a FolderImpl or RootFolderImpl
    AbstractFolder parent = mParent; 

    while (parent != null)
    {
      if(parent instanceof RootFolderImpl)
      {
        return ((RootFolderImpl)parent).getFolderByName(name);
      }
      parent = parent.getParentFolder();
    }

    // The absolute folder name doesn't lead to a folder...
    return null;
  }
}
