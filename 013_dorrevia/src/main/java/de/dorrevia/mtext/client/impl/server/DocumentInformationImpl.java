package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentMetadataNotAccessibleException;
import de.dorrevia.mtext.api.DocumentMetadataNotFoundException;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextPrincipal;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.api.TemporaryTextDocument;
import de.dorrevia.mtext.client.MTextEditorRes;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.SystemMetadata;
import de.dorrevia.mtext.clientserver.TaskGetDocumentData;
import de.dorrevia.mtext.clientserver.TaskGetPropertiesData;
import de.dorrevia.mtext.clientserver.TaskResourceVersionListData;
import de.dorrevia.mtext.clientserver.TaskResultContent;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultDocument;
import de.dorrevia.mtext.clientserver.TaskResultProperties;
import de.dorrevia.mtext.clientserver.TaskResultResourceVersion;
import de.dorrevia.mtext.clientserver.TaskResultResourceVersionList;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataImpl;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Abstract base class for objects containing information about documents/document headers.
 */
public abstract class DocumentInformationImpl extends AbstractResourceInformationImpl implements DocumentInformation,
    Comparable
{
  /** The project of the document (read lazily from the document content). */
  private FolderName mProject;

  /** Cached local user properties. */
  private MultiProperties localUserProperties;

  /** The last printer */
  protected MTextPrincipal mPrintedBy;

  /** The timestamp of the last printout of the document */
  protected Timestamp mPrinted;

  /** The password of the document (for the local user) */
  protected String mLocalPassword;

  /** Code for the locking state of the document */
  protected int mLockState;

  /** The timestamp of the locking of the document */
  protected Timestamp mLockedDate;

  /** The name of the locked by session */
  protected String mLockedBySession;

  /** The user who locked the document */
  protected MTextPrincipal mLockedByUser;

  /**
   * The flag whether the lock of a document shall be sustained when the session is closed after checked out documents.
   */
  protected boolean mHoldLockOnSessionEnd;

  /** The id of the document */
  protected long mDocumentId;

  /** The flag whether the document (optionally) is saved as new version */
  private boolean mVersioning;

  /** The last printout information (maybe more than one) */
  private PrintoutInfo[] mPrintoutInfo;

  /** System metadata. */
  private SystemMetadata mSystemMetadata = new SystemMetadata();

  /** The document which is described by this instance. */
  protected DocumentImpl mDocument;

  /**
   * Creates an instance of <CODE>DocumentInformation</CODE>.
   *
   * @param mtext
   *          the connection to the M-Text server
   * @param folder
   *          the folder which contains the document
   * @param data
   *          the data about the document
   * @param printout
   *          the data about the printout of the document
   * @param document
   *          the document
   * @param defaults
   *          the information to take the printout data from if none is given
   * @throws MTextInstanceClosedException
   *           in case the M-Text system or the folder are closed
   */
  protected DocumentInformationImpl(MTextImpl mtext, FolderImpl folder, TaskResultDocHeader data,
      PrintoutInfo[] printout, DocumentImpl document, DocumentInformationImpl defaults)
      throws MTextInstanceClosedException
  {
    super(mtext, folder, data);
    mDocument = document;
    // The local user properties are initialized lazy, as required extra communication with the server.
    localUserProperties = null;

    // Without a header, no printout info is stored, even if one is passed. mPrintoutInfo stays
    // null, so the first getPrintoutInfo call triggers intRefresh.
    if (data == null) {
      mHoldLockOnSessionEnd = false;
      mResourceType = getNativeResourceType();
    } else {
      updateFromHeader(mtext, data, defaults);
      if (printout == null && defaults != null) {
        // The defaults' array is shared only when no printout is given. A non-null printout is
        // used as is, even if defaults exist.
        mPrintoutInfo = defaults.mPrintoutInfo;
      } else {
        mPrintoutInfo = printout;
      }
      updatePrintoutPrincipals();
    }
  }

  /**
   * Fills in each missing printout user from its GUID. This modifies the PrintoutInfo objects in
   * place, so arrays shared with other instances see the resolved users too.
   */
  private void updatePrintoutPrincipals() {
    if (mPrintoutInfo != null) {
      for (PrintoutInfo pi : mPrintoutInfo) {
        if (pi.getUser() == null) {
          pi.setUser(mMText.getPrincipal(pi.getUserGuid()));
        }
      }
    }
  }

  /**
   * Updates the information from the specified document header.
   * 
   * @param data
   *          the document header
   */
  void updateFromHeader(TaskResultDocHeader data)
  {
    // No defaults are passed, so the printed date and printer are taken from the header even if
    // older than the current values.
    updateFromHeader(mMText, data, null);
  }

  private void updateFromHeader(MTextImpl mtext, TaskResultDocHeader data, DocumentInformationImpl defaults)
  {
    updatePrintedInfo(mtext, data, defaults);

    // Besides the lock and print data, this replaces the resource type and the system metadata
    // object with the header's values.
    mLastModified = timestampFromDate(data.getChanged());
    mLastModifiedBy = mtext.getPrincipal(data.getChangedBy());
    mLocalPassword = data.getPassword();
    mLockState = data.getLockState();
    mLockedBySession = data.getLockedBySession();
    mHoldLockOnSessionEnd = data.isHoldLockOnSessionEnd();
    mLockedByUser = mtext.getPrincipal(data.getLockedByUser());
    mLockedDate = timestampFromDate(data.getLockDate());
    mDocumentId = data.getDocumentId();
    mResourceType = ResourceType.valueOf(data.getResourceType());
    mVersioning = data.isVersioning();
    mSystemMetadata = data.getSystemMetadata();
  }

  void updatePrintedInfo(MTextImpl mtext, TaskResultDocHeader data, DocumentInformationImpl defaults)
  {
    if (defaults != null) {
      // A missing print date counts as 0, so the header value is taken only if it is strictly
      // newer than the defaults. For example, header null (0) against defaults 1000 keeps the
      // defaults' date and printer.
      long newValue = data.getPrinted() == null ? 0 : data.getPrinted().getTime();
      long oldValue = defaults.mPrinted == null ? 0 : defaults.mPrinted.getTime();
      if (newValue > oldValue) {
        mPrinted = timestampFromDate(data.getPrinted());
        mPrintedBy = mtext.getPrincipal(data.getPrintedBy());
      } else {
        mPrinted = defaults.mPrinted;
        mPrintedBy = defaults.mPrintedBy;
      }
    } else {
      // Without defaults, the header's print data is taken as is.
      mPrinted = timestampFromDate(data.getPrinted());
      mPrintedBy = mtext.getPrincipal(data.getPrintedBy());
    }
  }

  /**
   * Gets called to refresh the information (without check of the instance state).
   * 
   * @throws MTextRuntimeException
   *           in case of an error
   */
  void intRefresh()
  {
    // Temporary documents are never queried on the server. Their header and printout fields keep
    // their current values.
    if (!(mDocument instanceof TemporaryTextDocument)) {
      TaskGetDocumentData task = new TaskGetDocumentData();
      if (mDocument != null) {
        task.setDocument(mDocument.getName(), mDocument.getDocumentId(), mDocument.getLocalDocumentId());
      } else {
        // Without a document object, the document is addressed by name only, with -1 for both ids.
        task.setDocument(mName, -1, -1);
      }
      task.setFolder(getFolderImpl().getQualifiedName(), getFolderImpl().getFolderId());
      // No content is transferred because only the header and printout info are read from the
      // result.
      task.setEditMode(0);
      task.setPrivilegedMode(true);
      task.setTransferContent(false);
      TaskResultDocument result = (TaskResultDocument) mMText.executeSingleTask(task);
      // On a non-zero return code, nothing is updated before the exception is thrown.
      if (result.getReturnCode() != 0) {
        throw new MTextRuntimeException(result.getError());
      }
      TaskResultDocHeader header = result.getDocHeader();
      // This instance is passed as the defaults, so a refresh never moves the last-printed date or
      // printer back to an older value from the server, such as one recorded locally through
      // assignPrintoutInfo.
      updateFromHeader(mMText, header, this);
      mPrintoutInfo = result.getPrintout();
      updatePrintoutPrincipals();
    }

    // After a refresh mPrintoutInfo is never null, even for temporary documents, which are not
    // queried. This stops getPrintoutInfo from refreshing again.
    if (mPrintoutInfo == null) {
      mPrintoutInfo = new PrintoutInfo[0];
    }
  }

  /**
   * Returns the resource type which is returned by this information instance as default. This type is returned if the
   * server does not send an information about the resource type.
   * 
   * @return the resource type
   */
  abstract protected ResourceType getNativeResourceType();

  /**
   * Gets the timestamp of the last print of the document.
   * 
   * @return the timestamp of the last print
   * @throws MTextInstanceClosedException
   *           in case the M-Text system or the folder containing the document are closed
   */
  @Override
  public Timestamp getLastPrintedTimestamp() throws MTextInstanceClosedException
  {
    checkInstanceClosed();
    return intGetLastPrintedTimestamp();
  }

  /**
   * @return Returns the locked timestamp.
   */
  @Override
  public Timestamp getLockTimestamp() throws MTextInstanceClosedException
  {
    checkInstanceClosed();
    return getLockedDate();
  }

  /**
   * @return Returns the principal, that locked the document.
   */
  @Override
  public Principal getLockedByPrincipal() throws MTextInstanceClosedException
  {
    checkInstanceClosed();
    return getLockedByUser();
  }

  /**
   * Returns the document or folder state (null, if not set).
   * 
   * @return the document state
   */
  public String getMetadataState()
  {
    checkInstanceClosed();
    return mSystemMetadata.getMetaState();
  }

  /**
   * Returns the document or folder assignee name (null, if not set);
   * 
   * @return the document or folder assignee name
   */
  public String getMetadataAssignee()
  {
    checkInstanceClosed();
    return mSystemMetadata.getMetaAssignee();
  }

  /**
   * Gets the system metadata of the document (always available)
   * 
   * @return The system metadata of the document
   */
  public SystemMetadata getSystemMetadata()
  {
    // Returns the object from the last header or setter without a closed check. It is replaced,
    // not copied, on update.
    return mSystemMetadata;
  }

  void setSystemMetadata(SystemMetadata value)
  {
    mSystemMetadata = value;
  }

  /**
   * Gets the timestamp of the last print of the document (without check if still connected to server and still
   * existing).
   * 
   * @return the timestamp of the last print
   */
  public Timestamp intGetLastPrintedTimestamp()
  {
    return mPrinted;
  }

  /**
   * Gets the last printer.
   * 
   * @return the last printer
   * @throws MTextInstanceClosedException
   *           in case the M-Text system or the folder containing the document are closed
   */
  @Override
  public Principal getLastPrintedPrincipal() throws MTextInstanceClosedException
  {
    checkInstanceClosed();
    return intGetLastPrintedPrincipal();
  }

  /**
   * Gets the last printer (without check if still connected to server and still existing).
   * 
   * @return the last printer
   */
  public Principal intGetLastPrintedPrincipal()
  {
    return mPrintedBy;
  }

  /**
   * Gets the timestamp of the last modification the document.
   * 
   * @return The timestamp of the documents last modification.
   * @throws MTextInstanceClosedException
   *           in case the M-Text system or the folder containing the document are closed
   */
  @Override
  public Timestamp getLastModifiedTimestamp() throws MTextInstanceClosedException
  {
    checkInstanceClosed();
    return intGetLastModifiedTimestamp();
  }

  /**
   * Gets the principal of the last modification of the document.
   * 
   * @return The principal of the documents last modification.
   * @throws MTextInstanceClosedException
   *           in case the M-Text system or the folder containing the document are closed
   */
  @Override
  public Principal getLastModifiedPrincipal() throws MTextInstanceClosedException
  {
    checkInstanceClosed();
    return intGetLastModifiedPrincipal();
  }

  /**
   * Gets the id of the document.
   * 
   * @return The id of the document
   */
  public long getDocumentID()
  {
    checkInstanceClosed();
    return intGetDocumentID();
  }

  /**
   * Gets the id of the document (without check if still connected to server and still existing).
   * 
   * @return The id of the document
   */
  protected long intGetDocumentID()
  {
    return mDocumentId;
  }

  /**
   * Gets the user defined properties of the document.
   * 
   * @return The user defined properties of the document.
   * @see Properties
   * @throws MTextInstanceClosedException
   *           in case any connection to the M-Text system is closed
   * @throws MTextCommunicationException
   *           in case the document has been modified or deleted on the server
   */
  @Override
  public Properties getUserDefinedProperties() throws MTextInstanceClosedException, MTextCommunicationException
  {
    return getMetadataInternal();
  }

  private MultiProperties getMetadataInternal()
  {
    // With an attached document, the closed check and the properties come from that document. They
    // are cached until setUserDefinedProperties replaces them.
    if (mDocument != null) {
      mDocument.checkInstanceClosed();
      if (localUserProperties == null) {
        localUserProperties = mDocument.getProperties();
      }
    } else {
      if (localUserProperties == null) {
        TaskGetPropertiesData data = new TaskGetPropertiesData();
        data.setDocument(mName, -1, -1);
        data.setFolder(getFolderImpl().getQualifiedName(), -1);

        TaskResultProperties prop = (TaskResultProperties) mMText.executeSingleTask(data);

        if (prop.getReturnCode() != 0) {
          // return codes of this range mean the metadata exists but may not be accessed
          if (prop.getReturnCode() >= 3072
              && prop.getReturnCode() <= 3081)
          {
            throw new DocumentMetadataNotAccessibleException(prop.getError(), mName, prop.getReturnCode());
          }
          throw new DocumentMetadataNotFoundException(prop.getError(), mName);
        }
        localUserProperties = prop.getProperties();
        // The system metadata is refreshed from the properties only on this server path. When a
        // document object is attached, it is not touched here.
        mSystemMetadata.updateProperties(localUserProperties);
      }
    }
    return localUserProperties;
  }

  /**
   * Gets the metadata of the document.
   * 
   * @return the metadata of the document
   * @throws MTextInstanceClosedException
   *           in case any connection to the M-Text system is closed
   * @throws MTextCommunicationException
   *           in case the document has been modified or deleted on the server
   */
  @Override
  public ResourceMetadata getMetadata() throws MTextInstanceClosedException, MTextCommunicationException
  {
    return new ResourceMetadataImpl(getMetadataInternal());
  }

  /**
   * Sets the user defined properties of the document. Used internally and by the framework.
   * 
   * @param val
   *          The user defined properties of the document. If the set to null, the properties need to be reread from the
   *          server, when they are accessed next.
   */
  void setUserDefinedProperties(MultiProperties val)
  {
    // Passing null discards the cache, so the next access rereads the properties from the server
    // or the document.
    localUserProperties = val;
  }

  /**
   * Gets the password of the document (for the local user).
   * 
   * @return the password for the local user
   */
  public String getPassword()
  {
    return mLocalPassword;
  }

  /**
   * Gets the code for the locking state of the document.
   * 
   * @return the locking state of the document
   */
  public int getLockState()
  {
    return mLockState;
  }

  /**
   * Gets the timestamp of the locking of the document.
   * 
   * @return the timestamp of the locking of the document
   */
  public Timestamp getLockedDate()
  {
    return mLockedDate;
  }

  /**
   * Gets the name of the locking session of the document.
   * 
   * @return the name of the locking session of the document
   */
  public String getLockedBySession()
  {
    return mLockedBySession;
  }

  /**
   * @return Returns the principal that locked the document.
   */
  public Principal getLockedByUser()
  {
    return mLockedByUser;
  }

  /**
   * Sets the flag whether the lock of a document shall be sustained when the session is closed after checked out
   * documents.
   * 
   * @param value
   *          the flag whether the lock of a document shall be sustained when the session is closed after checked out
   *          documents.
   */
  public void setHoldLockOnSessionEnd(boolean value)
  {
    mHoldLockOnSessionEnd = value;
  }

  /**
   * Gets the flag whether the lock of a document shall be sustained when the session is closed after checked out
   * documents.
   * 
   * @return the flag whether the lock of a document shall be sustained when the session is closed after checked out
   *         documents.
   */
  public boolean isHoldLockOnSessionEnd()
  {
    return mHoldLockOnSessionEnd;
  }

  @Override
  public String toString()
  {
    return "Document " + intGetQualifiedDocumentName() + "\n    Created: " + mCreated + " by "
        + mCreatedBy + "\n    Changed: " + mLastModified + " by " + mLastModifiedBy
        + "\n    Printed: " + mPrinted + " by " + mPrintedBy;
  }

  /**
   * Creates an information object for the document.
   * 
   * @return an information object for the document
   */
  public IDocumentInformation getDocumentInfo()
  {
    return new DocumentInfo();
  }

  @Override
  public String intGetDocumentDescription() throws MTextInstanceClosedException
  {
    // The description of an attached document takes precedence over the one stored here.
    if (mDocument != null) {
      return mDocument.getDocumentDescription();
    } else {
      return mDescription;
    }
  }

  /**
   * Gets the project of the document (retrieved from the content of the document).
   *
   * @return the project of the document
   */
  public FolderName intGetProject()
  {
    // With an attached document, the project is taken from it on every call and not cached in
    // mProject.
    if (mDocument != null) {
      return FolderName.fromProjectName(mDocument.getProjectName());
    } else {
      // The project is cached only once a ".BASE" line has been found. If none is found, it stays
      // null and the next call queries the server again.
      if (mProject == null) {
        TaskGetDocumentData task = new TaskGetDocumentData();
        DocumentName name = intGetName();
        // The document is addressed by name, folder and server id. The local id is -1.
        task.setDocument(name.getName(), intGetDocumentID(), -1);
        task.setFolder(name.getFolder(), -1);
        task.setEditMode(0);
        task.setPrivilegedMode(true);
        TaskResultDocument result;
        try {
          result = (TaskResultDocument) mMText.executeSingleTask(task);
        } catch (MTextCommunicationException e) {
          // A communication failure returns null and caches nothing, so the next call tries again.
          return null;
        }
        if (result.getReturnCode() != 0) {
          return null;
        }
        // Only the first content of the result is searched for the ".BASE" line.
        TaskResultContent content = result.getContent(0);
        int cnt = content.getMainTextContentLineCount();
        for (int i = 0; i < cnt; i++) {
          String line = content.getMainTextContentLine(i);
          // Every matching line overwrites the previous one, so the last ".BASE" line wins. The
          // substring skips ".BASE" plus one separator character before trimming, so ".BASE  X"
          // gives "X".
          if (line.startsWith(".BASE") && line.length() > ".BASE".length()) {
            mProject = FolderName.fromProjectName(line.substring(".BASE".length() + 1)
                .trim());
          }
        }
      }
      return mProject;
    }
  }

  @Override
  public ReadOnlyListIterator<DocumentVersion> getDocumentVersions()
  {
    List<DocumentVersion> versions = readVersions();
    // Each call reads the version list from the server again.
    return new ReadOnlyListIteratorImpl<DocumentVersion>(versions.listIterator());
  }

  public DocumentVersion[] getDocumentVersionArray()
  {
    List<DocumentVersion> versions = readVersions();
    return versions.toArray(new DocumentVersion[versions.size()]);
  }

  private List<DocumentVersion> readVersions()
  {
    List<DocumentVersion> versionList = new ArrayList<DocumentVersion>();
    TaskResourceVersionListData task = new TaskResourceVersionListData();
    if (mDocument != null) {
      // Temporary documents return an empty list without contacting the server.
      if (mDocument instanceof TemporaryTextDocument) {
        // Temporary document can have no versions
        return versionList;
      }
      task.setDocument(mDocument.getPrefixedName(), mDocument.getDocumentId(), mDocument.getLocalDocumentId());
    } else {
      task.setDocument(mName, -1, -1);
    }
    task.setFolder(getFolderImpl().getQualifiedName(), getFolderImpl().getFolderId());
    TaskResultResourceVersionList resultList = (TaskResultResourceVersionList) getMText().executeSingleTask(task);
    int size = resultList.getCount();
    for (int index = 0; index < size; index++) {
      TaskResultResourceVersion resultVersion = resultList.getVersion(index);
      Date changeDate = resultVersion.getChangeDate();
      DocumentVersion version = new DocumentVersionImpl(this, resultVersion.getVersion(),
          resultVersion.getDescription(), new Timestamp(changeDate == null ? 0 : changeDate.getTime()), getMText()
              .getPrincipal(resultVersion.getChangedBy()));
      versionList.add(version);
    }
    return versionList;
  }

  /**
   * Gets the flag whether the document (optionally) is saved as new version.
   * 
   * @return the flag whether the document (optionally) is saved as new version
   * @throws MTextInstanceClosedException
   *           in case the M-Text system or the folder containing the document are closed
   */
  public boolean isVersioning() throws MTextInstanceClosedException
  {
    checkInstanceClosed();
    return mVersioning;
  }

  /**
   * Sets the flag whether the document (optionally) is saved as new version.
   * 
   * @param versioning
   *          the flag whether the document (optionally) is saved as new version
   */
  public void setVersioning(boolean versioning)
  {
    mVersioning = versioning;
  }

  /**
   * The printout info is loaded lazily. A null array means it has not been read yet.
   */
  PrintoutInfo[] getPrintoutInfo()
  {
    if (mPrintoutInfo == null) {
      intRefresh();
    }
    return mPrintoutInfo;
  }

  /**
   * Gets a flag, whether the document has been printed.
   * 
   * @return the flag, whether the document has been printed
   */
  boolean hasPrintoutInfo()
  {
    // An empty array counts as not printed, the same as null.
    if (mPrintoutInfo != null && mPrintoutInfo.length > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Adds a printout information to the document (only for the instance, no check on the server).<BR>
   * 
   * @param value
   *          the printout information to add
   */
  void addPrintoutInfo(PrintoutInfo value)
  {
    if (mPrintoutInfo != null) {
      // Arrays.copyOf builds a new array. Other instances sharing the old array, through the
      // constructor defaults or assignPrintoutInfo, do not see the added entry.
      mPrintoutInfo = Arrays.copyOf(mPrintoutInfo, mPrintoutInfo.length + 1);
      mPrintoutInfo[mPrintoutInfo.length - 1] = value;
    } else {
      mPrintoutInfo = new PrintoutInfo[] { value };
    }
    updatePrintoutPrincipals();
  }

  /**
   * Assigns the printout information of another document information to this one: the printout informations and the
   * lastly printed time and principal.
   * @param other the document information to take the printout information from
   */
  public void assignPrintoutInfo(DocumentInformationImpl other)
  {
    // The array reference is shared, not copied. Adding entries later on either side replaces only
    // that side's array, but the PrintoutInfo objects themselves stay shared.
    mPrintoutInfo = other.mPrintoutInfo;
    mPrinted = other.mPrinted;
    mPrintedBy = other.mPrintedBy;
  }

  public DocumentType getDocumentType()
  {
    ResourceType resourceType = getResourceType();
    // Both DOCUMENT and DOCUMENT_CONTAINER map to CLASSIC. Any other type gives UNKNOWN.
    switch (resourceType) {
      case DOCUMENT:
      case DOCUMENT_CONTAINER:
        return DocumentType.CLASSIC;
      case TONIC_DOCUMENT_CONTAINER:
        return DocumentType.TONIC;
      default:
        return DocumentType.UNKNOWN;
    }
  }

  /**
   * A view for the editor that mostly uses the accessors without the closed check. Checked
   * exceptions are wrapped in MTextCommonException.
   */
  private class DocumentInfo implements IDocumentInformation
  {

    @Override
    public Principal getCreationPrincipal()
    {
      return intGetCreationPrincipal();
    }

    @Override
    public Timestamp getCreationTimestamp()
    {
      return intGetCreationTimestamp();
    }

    @Override
    public String getDocumentName()
    {
      return intGetDocumentName();
    }

    @Override
    public IDocumentList getFolder() throws MTextCommonException
    {
      try {
        return ((FolderImpl) intGetFolder()).getDocumentList();
      } catch (FolderDeletedException ex) {
        throw new MTextCommonException("Unable to get folder.", MTextEditorRes.formatMessage(
            "ERROR_FOLDER_INFO_FOLDER_DELETED", new String[] { getFolderImpl().getNameDirectly() }), ex);
      }
    }

    @Override
    public FolderName getProject()
    {
      return intGetProject();
    }

    @Override
    public Principal getLastModifiedPrincipal()
    {
      return intGetLastModifiedPrincipal();
    }

    @Override
    public Timestamp getLastModifiedTimestamp()
    {
      return intGetLastModifiedTimestamp();
    }

    @Override
    public Principal getLastPrintedPrincipal()
    {
      return intGetLastPrintedPrincipal();
    }

    @Override
    public Timestamp getLastPrintedTimestamp()
    {
      return intGetLastPrintedTimestamp();
    }

    @Override
    public String getLockedBySession()
    {
      return DocumentInformationImpl.this.getLockedBySession();
    }

    @Override
    public Principal getLockedByUser()
    {
      return DocumentInformationImpl.this.getLockedByUser();
    }

    @Override
    public Timestamp getLockedDate()
    {
      return DocumentInformationImpl.this.getLockedDate();
    }

    @Override
    public int getLockState()
    {
      return DocumentInformationImpl.this.getLockState();
    }

    @Override
    public String getQualifiedDocumentName()
    {
      return intGetQualifiedDocumentName();
    }

    @Override
    public Properties getUserDefinedProperties() throws MTextCommonException
    {
      try {
        return DocumentInformationImpl.this.getUserDefinedProperties();
      } catch (MTextInstanceClosedException e) {
        throw new MTextCommonException("Unable to get user defined properties.",
            MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_INSTANCE_CLOSED"), e);
      } catch (MTextCommunicationException e) {
        throw new MTextCommonException("Unable to get user defined properties.",
            MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_CONNECTION_FAILED"), e);
      }
    }

    @Override
    public String getDocumentDescription()
    {
      return DocumentInformationImpl.this.intGetDocumentDescription();
    }

    @Override
    public DocumentName getName()
    {
      return DocumentInformationImpl.this.intGetName();
    }

    @Override
    public void reload() throws MTextCommonException
    {
      try {
        DocumentInformationImpl.this.intRefresh();
      } catch (RuntimeException e) {
        // Any runtime failure of the refresh is rethrown, with its message used as both the
        // technical and the localized text.
        throw new MTextCommonException(e.getMessage(), e.getLocalizedMessage(), e);
      }
    }

    @Override
    public boolean isVersioning()
    {
      return DocumentInformationImpl.this.isVersioning();
    }

    @Override
    public DocumentVersion[] getDocumentVersions()
    {
      return DocumentInformationImpl.this.getDocumentVersionArray();
    }

    @Override
    public PrintoutInfo[] getPrintoutInfo()
    {
      return DocumentInformationImpl.this.getPrintoutInfo();
    }

    @Override
    public DocumentType getDocumentType()
    {
      // This keeps the same mapping as the outer getDocumentType, and both must be changed
      // together.
      ResourceType resourceType = DocumentInformationImpl.this.getResourceType();
      switch (resourceType) {
        case DOCUMENT:
        case DOCUMENT_CONTAINER:
          return DocumentType.CLASSIC;
        case TONIC_DOCUMENT_CONTAINER:
          return DocumentType.TONIC;
        default:
          return DocumentType.UNKNOWN;
      }
    }

    @Override
    public Object getSystemMetadata(String key)
    {
      SystemMetadata systemMetadata = DocumentInformationImpl.this.getSystemMetadata();
      // A null system metadata object gives null for every key.
      String value = systemMetadata == null ? null : systemMetadata.getValue(key);
      // the assignee is resolved to its principal
      if ("METADATA.ASSIGNEE".equals(key) && value != null) {
        return mMText.getPrincipal(value);
      }
      return value;
    }
  }

}
