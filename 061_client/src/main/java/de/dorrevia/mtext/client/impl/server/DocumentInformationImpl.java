/*
 * Holds the client-side view of a stored document's header: print, lock, modification, versioning
 * and system-metadata state, filled from a server header result at construction and later
 * refreshed by re-running server tasks. The constructor copies header fields through
 * updateFromHeader and merges print data with an optional defaults object, keeping whichever print
 * stamp is newer. User properties, the project and version lists are fetched lazily, either from
 * the attached loaded document (mDocument) when one exists or by a single server task. Many public
 * accessors call checkInstanceClosed first, while the int-prefixed ones skip it. The inner
 * DocumentInfo adapter exposes the same live state through IDocumentInformation and wraps checked
 * and runtime failures in MTextCommonException.
 */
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
 * Basisklasse um Informationen zu Dokument zu haben
 */
public abstract class DocumentInformationImpl extends AbstractResourceInformationImpl implements DocumentInformation, Comparable {

    /**
     * Document, zu dem diese Informationen gehören. Falls kein Dokument geladen war, wird hier null eingetragen
     */
    protected DocumentImpl mDocument;
    /**
     * Cached project, resolved by intGetProject only when no loaded document is attached; a failed
     * lookup leaves it null, so the next call asks the server again.
     */
    private FolderName mProject;
    /**
     * Cache for user properties; null until getMetadataInternal first succeeds or
     * setUserDefinedProperties assigns it, and a null assignment forces a reload on the next read.
     */
    private MultiProperties localUserProperties;

    protected Timestamp mPrinted;
    protected MTextPrincipal mPrintedBy;
    protected String mLocalPassword;
    protected int mLockState;
    protected Timestamp mLockedDate;
    protected String mLockedBySession;
    protected MTextPrincipal mLockedByUser;
    protected boolean mHoldLockOnSessionEnd;
    protected long mDocumentId;
    private boolean mVersioning;
    /**
     * Null means print records have not been loaded yet, and getPrintoutInfo then triggers
     * intRefresh; after intRefresh it is never null, though it may be empty.
     */
    private PrintoutInfo[] mPrintoutInfo;

    /**
     * Starts as an empty instance so metadata getters work on dummy objects built without a
     * header; updateFromHeader replaces it with the header's value.
     */
    private SystemMetadata mSystemMetadata = new SystemMetadata();

    /**
     * With data null this builds a placeholder for a document still to be created, and printout
     * info stays null. Otherwise defaults supplies an older print stamp that is kept if it is
     * newer, plus the print records when printout is null.
     */
    protected DocumentInformationImpl(
            MTextImpl mtext,
            FolderImpl folder,
            TaskResultDocHeader data,
            PrintoutInfo[] printout,
            DocumentImpl document,
            DocumentInformationImpl defaults) throws MTextInstanceClosedException {
        super(mtext, folder, data);

        mDocument = document;
        this.localUserProperties = null;

        if (data == null){
            // Dummy object für neu anzulegende Dokumente.

            this.mHoldLockOnSessionEnd = false;
            // No header exists, so the subclass supplies the type; because this runs inside the
            // base constructor, getNativeResourceType must not depend on subclass fields, which
            // are not yet initialized.
            this.mResourceType = getNativeResourceType();

            return;
        }

        updateFromHeader(mtext, data, defaults);

        // Reuses the defaults' array by reference, so both objects share the same PrintoutInfo
        // entries until one of them replaces or grows its array.
        if (printout == null && defaults != null) {
            mPrintoutInfo = defaults.mPrintoutInfo;
        }
        else {
            mPrintoutInfo = printout;
        }

        updatePrintoutPrincipals();
    }

    /**
     * Fills in the user of each record that lacks one by looking up its GUID, and leaves records
     * that already have a user. It mutates the entries in place, so shared arrays see the change.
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
     * Package entry point without defaults, so print time and user are taken from the header as
     * they are.
     */
    void updateFromHeader(TaskResultDocHeader data) {
        updateFromHeader(mMText, data, null);
    }

    private void updateFromHeader(
            MTextImpl mtext,
            TaskResultDocHeader data,
            DocumentInformationImpl defaults) {

        // Print fields come first because they are the only ones merged with defaults; every field
        // below is overwritten from the header.
        updatePrintedInfo(mtext, data, defaults);

        mLastModified = timestampFromDate(data.getChanged());
        mLastModifiedBy = mtext.getPrincipal(data.getChangedBy());
        mLocalPassword = data.getPassword();
        mLockState = data.getLockState();
        mLockedBySession = data.getLockedBySession();
        mHoldLockOnSessionEnd = data.isHoldLockOnSessionEnd();
        mLockedByUser = mtext.getPrincipal(data.getLockedByUser());
        mLockedDate = timestampFromDate(data.getLockDate());

        mDocumentId = data.getDocumentId();

        // Enum.valueOf throws IllegalArgumentException if the header's type string matches no
        // constant.
        mResourceType = ResourceType.valueOf(data.getResourceType());
        mVersioning = data.isVersioning();

        mSystemMetadata = data.getSystemMetadata();
    }

    /**
     * Compares epoch milliseconds and treats a missing stamp as 0. For example, a header with no
     * print time (0) against defaults printed at 1000 gives 0 > 1000 false, so the defaults' time
     * and user are kept; equal times also keep the defaults.
     */
    void updatePrintedInfo(
            MTextImpl mtext,
            TaskResultDocHeader data,
            DocumentInformationImpl defaults) {

        // Keep whichever print information is newer
        if (defaults != null) {
            long newValue = data.getPrinted() == null ? 0 : data.getPrinted().getTime();
            long oldValue = defaults.mPrinted == null ? 0 : defaults.mPrinted.getTime();
            if (newValue > oldValue) {
                mPrinted = timestampFromDate(data.getPrinted());
                mPrintedBy = mtext.getPrincipal(data.getPrintedBy());
            }
            else {
                mPrinted = defaults.mPrinted;
                mPrintedBy = defaults.mPrintedBy;
            }
        }
        else {
            mPrinted = timestampFromDate(data.getPrinted());
            mPrintedBy = mtext.getPrincipal(data.getPrintedBy());
        }
    }
    /**
     * Re-reads the header from the server in privileged mode without transferring content, and
     * passes this as defaults so a newer local print stamp survives. Temporary text documents skip
     * the server call and only get a non-null print array.
     */
    void intRefresh(){
        if (!(mDocument instanceof TemporaryTextDocument)) {
            TaskGetDocumentData task = new TaskGetDocumentData();
            if (mDocument != null) {
                task.setDocument(mDocument.getName(), mDocument.getDocumentId(), mDocument.getLocalDocumentId());
            } else {
                // Without a loaded document there are no ids, so -1 is sent and the document is
                // identified by name and folder.
                task.setDocument(mName, -1, -1);
            }
            task.setFolder(getFolderImpl().getQualifiedName(), getFolderImpl().getFolderId());
            task.setEditMode(0);
            task.setPrivilegedMode(true);
            task.setTransferContent(false);
            TaskResultDocument result;
            result = mMText.executeSingleTask(task);
            // This throws before any field is touched, so a failed refresh leaves the previous
            // state intact.
            if (result.getReturnCode() != 0){
                throw new MTextRuntimeException(result.getError());
            }
            TaskResultDocHeader header	= result.getDocHeader();
            updateFromHeader(mMText, header, this);
            // The server's print list replaces the local one outright rather than being merged; a
            // null list is turned into an empty array below.
            mPrintoutInfo = result.getPrintout();
            updatePrintoutPrincipals();
        }
        // An empty array marks the records as loaded, so getPrintoutInfo does not refresh again on
        // every call.
        if (mPrintoutInfo == null) {
            mPrintoutInfo = new PrintoutInfo[0];
        }
    }

    /**
     * Used only for placeholder objects built without a header, and called while the base
     * constructor is still running.
     */
    protected abstract ResourceType getNativeResourceType();

    @Override
    public Timestamp getLastPrintedTimestamp() throws MTextInstanceClosedException {
        checkInstanceClosed();
        return intGetLastPrintedTimestamp();
    }

    /** {@inheritdoc} */
    @Override
    public Timestamp getLockTimestamp() throws MTextInstanceClosedException {
        checkInstanceClosed();
        return getLockedDate();
    }

    /** {@inheritdoc} */
    @Override
    public Principal getLockedByPrincipal() throws MTextInstanceClosedException {
        checkInstanceClosed();
        return getLockedByUser();
    }

    /** {@inheritdoc} */
    @Override
    public String getMetadataState() {
        // Reads the cached system metadata without a server call; it changes only through header
        // updates, setSystemMetadata or a server properties load.
        checkInstanceClosed();
        return mSystemMetadata.getMetaState();
    }

    /** {@inheritdoc} */
    @Override
    public String getMetadataAssignee() {
        checkInstanceClosed();
        return mSystemMetadata.getMetaAssignee();
    }

    public SystemMetadata getSystemMetadata() {
        return mSystemMetadata;
    }

    void setSystemMetadata(SystemMetadata value) {
        mSystemMetadata = value;
    }

    /**
     * Skips the closed check, which lets the DocumentInfo adapter read the value without declaring
     * MTextInstanceClosedException.
     */
    public Timestamp intGetLastPrintedTimestamp(){
        return mPrinted;
    }

    @Override
    public Principal getLastPrintedPrincipal() throws MTextInstanceClosedException {
        checkInstanceClosed();
        return intGetLastPrintedPrincipal();
    }

    public Principal intGetLastPrintedPrincipal(){
        return mPrintedBy;
    }

    @Override
    public Timestamp getLastModifiedTimestamp() throws MTextInstanceClosedException {
        checkInstanceClosed();
        return intGetLastModifiedTimestamp();
    }

    @Override
    public Principal getLastModifiedPrincipal() throws MTextInstanceClosedException {
        checkInstanceClosed();
        return intGetLastModifiedPrincipal();
    }

    /**
     * Returns the unique identifier of this document.
     *
     * @return	the identifier of the document
     * @throws	MTextInstanceClosedException if the document was closed
     */
    public long getDocumentID() {
        checkInstanceClosed();
        return intGetDocumentID();
    }

    protected long intGetDocumentID(){
        return mDocumentId;
    }

    @Override
    public Properties getUserDefinedProperties() throws MTextInstanceClosedException, MTextCommunicationException {
        // Returns the cached object itself, so changes a caller makes to it also change what later
        // calls return.
        return getMetadataInternal();
    }

    /**
     * With a loaded document, properties are taken once from that document after its own closed
     * check. Otherwise one server task loads them; return codes 3072 to 3081 mean no access and
     * any other nonzero code means not found, so 3075 gives DocumentMetadataNotAccessibleException
     * and 3082 gives DocumentMetadataNotFoundException. Failures are not cached, so the next call
     * retries.
     */
    private MultiProperties getMetadataInternal() {
        if (mDocument != null) {
            mDocument.checkInstanceClosed();
            if (localUserProperties == null){
                localUserProperties = mDocument.getProperties();
            }
        }
        else {
            if (localUserProperties == null) {
                TaskGetPropertiesData data	= new TaskGetPropertiesData();

                data.setDocument(mName, -1, -1);
                data.setFolder(getFolderImpl().getQualifiedName(), -1);
                TaskResultProperties	prop = mMText.executeSingleTask(data);
                if (prop.getReturnCode() != 0){
                    if (prop.getReturnCode() >= 3072 && prop.getReturnCode() <= 3081) {
                        throw new DocumentMetadataNotAccessibleException(prop.getError(), mName, prop.getReturnCode());
                    }
                    throw new DocumentMetadataNotFoundException(prop.getError(), mName);
                }
                localUserProperties = prop.getProperties();
                // Only the server path pushes the loaded properties into the system metadata, so
                // the state and assignee getters reflect them afterwards.
                mSystemMetadata.updateProperties(localUserProperties);
            }
        }
        return localUserProperties;
    }

    /** {@inheritdoc} */
    @Override
    public ResourceMetadata getMetadata() throws MTextInstanceClosedException, MTextCommunicationException {
        // Each call makes a new wrapper, but every wrapper shares the same cached properties
        // object.
        return new ResourceMetadataImpl(getMetadataInternal());
    }

    void setUserDefinedProperties(MultiProperties val){
        localUserProperties = val;
    }
    /** {@inheritdoc} */
    @Override
    public String getPassword() {
        return mLocalPassword;
    }

    /** {@inheritdoc} */
    @Override
    public int getLockState() {
        return mLockState;
    }

    @Override
    public Timestamp getLockedDate() {
        return mLockedDate;
    }

    /** {@inheritdoc} */
    @Override
    public String getLockedBySession() {
        return mLockedBySession;
    }

    @Override
    public Principal getLockedByUser() {
        return mLockedByUser;
    }

    /** {@inheritdoc} */
    @Override
    public void setHoldLockOnSessionEnd(boolean value) {
        // Changes only the local flag; nothing is sent to the server here, and the next
        // updateFromHeader overwrites it with the header's value.
        mHoldLockOnSessionEnd = value;
    }

    /** {@inheritdoc} */
    @Override
    public boolean isHoldLockOnSessionEnd(){
        return mHoldLockOnSessionEnd;
    }

    @Override
    public String toString() {
        return "Document " + intGetQualifiedDocumentName()
                + "\n    Created: " + mCreated
                + " by " + mCreatedBy
                + "\n    Changed: " + mLastModified
                + " by " + mLastModifiedBy
                + "\n    Printed: " + mPrinted
                + " by " + mPrintedBy;
    }

    /**
     * Each call returns a new adapter, but it reads the outer fields at call time, so it is a live
     * view rather than a snapshot.
     */
    public IDocumentInformation getDocumentInfo(){
        return new DocumentInfo();
    }

    /**
     * Neuerfassung um aktuelle Dokumenteninformation haben zu können
     */
    private class DocumentInfo implements IDocumentInformation {

        @Override
        public Principal getCreationPrincipal() {
            return intGetCreationPrincipal();
        }

        @Override
        public Timestamp getCreationTimestamp() {
            return intGetCreationTimestamp();
        }

        @Override
        public String getDocumentName() {
            return intGetDocumentName();
        }

        @Override
        public IDocumentList getFolder() throws MTextCommonException {
            try {
                // Assumes the folder returned by intGetFolder is a FolderImpl; any other type
                // fails with ClassCastException.
                return ((FolderImpl) intGetFolder()).getDocumentList();
            } catch (FolderDeletedException ex) {
                // The folder name is read directly from the folder object because the folder is
                // already reported as deleted.
                throw new MTextCommonException(
                        "Unable to get folder.",
                        MTextEditorRes.formatMessage("ERROR_FOLDER_INFO_FOLDER_DELETED", new String[]{getFolderImpl().getNameDirectly()}),
                        ex);
            }
        }

        @Override
        public FolderName getProject() {
            return intGetProject();
        }

        @Override
        public Principal getLastModifiedPrincipal() {
            return intGetLastModifiedPrincipal();
        }

        @Override
        public Timestamp getLastModifiedTimestamp() {
            return intGetLastModifiedTimestamp();
        }

        @Override
        public Principal getLastPrintedPrincipal() {
            return intGetLastPrintedPrincipal();
        }

        @Override
        public Timestamp getLastPrintedTimestamp() {
            return intGetLastPrintedTimestamp();
        }

        @Override
        public String getLockedBySession() {
            return DocumentInformationImpl.this.getLockedBySession();
        }

        @Override
        public Principal getLockedByUser() {
            return DocumentInformationImpl.this.getLockedByUser();
        }

        @Override
        public Timestamp getLockedDate() {
            return DocumentInformationImpl.this.getLockedDate();
        }

        @Override
        public int getLockState() {
            return DocumentInformationImpl.this.getLockState();
        }

        @Override
        public String getQualifiedDocumentName() {
            return intGetQualifiedDocumentName();
        }

        @Override
        public Properties getUserDefinedProperties() throws MTextCommonException {
            try {
                return DocumentInformationImpl.this.getUserDefinedProperties();
            }
            catch (MTextInstanceClosedException e) {
                throw new MTextCommonException("Unable to get user defined properties.",
                        MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_INSTANCE_CLOSED"), e);
            }
            catch (MTextCommunicationException e) {
                throw new MTextCommonException("Unable to get user defined properties.",
                        MTextEditorRes.formatMessage("ERROR_DOCUMENT_INFO_CONNECTION_FAILED"), e);
            }
        }

        @Override
        public String getDocumentDescription() {
            return DocumentInformationImpl.this.intGetDocumentDescription();
        }

        @Override
        public DocumentName getName() {
            return intGetName();
        }

        @Override
        public void reload() throws MTextCommonException {
            try {
                // Any runtime failure, including MTextRuntimeException for a nonzero server return
                // code, is rethrown as the checked MTextCommonException this interface declares.
                intRefresh();
            }
            catch (RuntimeException e) {
                throw new MTextCommonException(e.getMessage(), e.getLocalizedMessage(), e);
            }
        }

        @Override
        public boolean isVersioning() {
            return DocumentInformationImpl.this.isVersioning();
        }

        @Override
        public DocumentVersion[] getDocumentVersions() {
            return DocumentInformationImpl.this.getDocumentVersionArray();
        }

        @Override
        public PrintoutInfo[] getPrintoutInfo() {
            return DocumentInformationImpl.this.getPrintoutInfo();
        }

        @Override
        public DocumentType getDocumentType() {
            // Same mapping as the outer getDocumentType: both classic types give CLASSIC, the
            // container type gives TONIC, and all others give UNKNOWN.
            ResourceType resourceType = getResourceType();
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
        public Object getSystemMetadata(String key) {
            SystemMetadata systemMetadata = DocumentInformationImpl.this.getSystemMetadata();
            // Tolerates absent system metadata by returning null for every key.
            String value = systemMetadata == null ? null : systemMetadata.getValue(key);
            // Only the assignee key is turned into a principal object; every other key returns the
            // raw string or null.
            if ("METADATA.ASSIGNEE".equals(key) && value != null) {
                return mMText.getPrincipal(value);
            }
            return value;
        }
    }

    @Override
    public String intGetDocumentDescription() throws MTextInstanceClosedException {
        // A loaded document's description takes precedence over the cached header value.
        if (mDocument != null) {
            return mDocument.getDocumentDescription();
        }
        return mDescription;
    }

    /**
     * With a loaded document the project comes from it. Otherwise document data is fetched once
     * and the main text lines are scanned for a .BASE directive, and the result is cached. Server
     * or return-code failures give null without caching.
     */
    public FolderName intGetProject() {
        if (mDocument != null) {
            return FolderName.fromProjectName(mDocument.getProjectName());
        }
        if (mProject == null) {
            TaskGetDocumentData task = new TaskGetDocumentData();
            DocumentName name = intGetName();
            task.setDocument(name.getName(), intGetDocumentID(), -1);
            task.setFolder(name.getFolder(), -1);
            task.setEditMode(0);
            task.setPrivilegedMode(true);
            TaskResultDocument result;
            try {
                result = mMText.executeSingleTask(task);
            }
            catch (MTextCommunicationException e) {
                // project cannot be determined without the server
                return null;
            }
            if (result.getReturnCode() != 0) {
                return null;
            }
            // Only the first content block is searched for the directive.
            TaskResultContent content = result.getContent(0);
            final int cnt = content.getMainTextContentLineCount();
            for (int i = 0; i < cnt; i++) {
                String line = content.getMainTextContentLine(i);
                // The length check skips a bare keyword; the one character after the keyword is
                // dropped as a separator and the rest is trimmed, so .BASE MyProj yields MyProj.
                // The loop does not stop, so the last matching line wins.
                if (line.startsWith(".BASE") && line.length() > ".BASE".length()) {
                    mProject = FolderName.fromProjectName(line.substring(".BASE".length() + 1).trim());
                }
            }
        }
        return mProject;
    }

    /**
     * Returns the versions of the document.
     * @return the versions of the document
     */
    public ReadOnlyListIterator<DocumentVersion> getDocumentVersions() {
        List<DocumentVersion> versions = readVersions();
        // Raw cast bridges the generic iterator to the declared element type; the list is read
        // fresh from the server on each call.
        return (ReadOnlyListIterator) new ReadOnlyListIteratorImpl(versions.listIterator());
    }

    public DocumentVersion[] getDocumentVersionArray() {
        List<DocumentVersion> versions = readVersions();
        return versions.toArray(new DocumentVersion[versions.size()]);
    }

    /**
     * Every call queries the server; nothing is cached. Temporary text documents return an empty
     * list without a request, a loaded document is named by its prefixed name and ids, and
     * otherwise by mName with -1 ids.
     */
    private List<DocumentVersion> readVersions() {
        List<DocumentVersion> versions = new ArrayList<>();
        TaskResourceVersionListData task = new TaskResourceVersionListData();
        if (mDocument != null){
            if (mDocument instanceof TemporaryTextDocument){
                return versions;
            }
            task.setDocument(mDocument.getPrefixedName(), mDocument.getDocumentId(), mDocument.getLocalDocumentId());
        }
        else{
            task.setDocument(mName, -1, -1);
        }
        task.setFolder(getFolderImpl().getQualifiedName(), getFolderImpl().getFolderId());
        TaskResultResourceVersionList resultList = getMText().executeSingleTask(task);

        int size = resultList.getCount();
        for (int i = 0; i < size; i++) {
            TaskResultResourceVersion resultVersion = resultList.getVersion(i);
            // A missing change date becomes Timestamp 0, the epoch, so each version still gets a
            // non-null timestamp.
            Date changeDate = resultVersion.getChangeDate();
            DocumentVersion version = new DocumentVersionImpl(
                    this,
                    resultVersion.getVersion(),
                    resultVersion.getDescription(),
                    new Timestamp(changeDate == null ? 0L : changeDate.getTime()),
                    getMText().getPrincipal(resultVersion.getChangedBy()));
            versions.add(version);
        }
        return versions;
    }

    @Override
    public boolean isVersioning() throws MTextInstanceClosedException {
        checkInstanceClosed();
        return mVersioning;
    }

    public void setVersioning(boolean versioning) {
        mVersioning = versioning;
    }

    /**
     * Loads records lazily on the first call; because intRefresh always leaves an array, later
     * calls never trigger another refresh.
     */
    PrintoutInfo[] getPrintoutInfo() {
        if (mPrintoutInfo == null) {
            intRefresh();
        }
        return mPrintoutInfo;
    }

    /**
     * Never triggers a load, so it reports false both for records not yet loaded and for an empty
     * list.
     */
    boolean hasPrintoutInfo() {
        return mPrintoutInfo != null && mPrintoutInfo.length > 0;
    }

    /**
     * Grows by copying, so an array returned earlier is not changed; for example, length 2 becomes
     * 3 and the new record sits at index 2. The principal lookup afterwards fills in the new
     * record's user.
     */
    void addPrintoutInfo(PrintoutInfo value) {
        if (mPrintoutInfo != null) {
            mPrintoutInfo = Arrays.copyOf(mPrintoutInfo, mPrintoutInfo.length + 1);
            mPrintoutInfo[mPrintoutInfo.length - 1] = value;
        }
        else {
            mPrintoutInfo = new PrintoutInfo[]{value};
        }
        updatePrintoutPrincipals();
    }

    /**
     * Takes over the other object's print array by reference along with its print time and user; a
     * later addPrintoutInfo on either object copies the array, so the other is not affected.
     */
    public void assignPrintoutInfo(DocumentInformationImpl other) {
        this.mPrintoutInfo = other.mPrintoutInfo;
        this.mPrinted = other.mPrinted;
        this.mPrintedBy = other.mPrintedBy;
    }

    @Override
    public DocumentType getDocumentType() {
        // DOCUMENT and DOCUMENT_CONTAINER map to CLASSIC, TONIC_DOCUMENT_CONTAINER to TONIC, and
        // every other type to UNKNOWN.
        ResourceType resourceType = getResourceType();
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
}
