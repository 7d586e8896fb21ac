/*
 * Holds the header data of one stored document or model: identifiers, type, name, versions,
 * creation, locking and printing facts, and a few state fields, all without content. It is a plain
 * mutable bean. The document ID is set only by the constructor, and every other field starts at a
 * default and is filled through setters. Unset long IDs read as -1. The queries isDocument,
 * isModel, isLocked and getActiveVersionNumber work out their results from the type, lock mode and
 * active version rather than from stored flags.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;
import de.dorrevia.mtext.resource.DocumentName;

import java.util.Date;

/**
 * A documentHeader represents the header information of an mtext document or mtext model.
 * That is global document information without document data or content data.
 * This is for example version information, description or printer information.
 */
public class DocumentHeader {
    public static final long DOCUMENT_ID_UNKNOWN = -1;

    private long documentId = DOCUMENT_ID_UNKNOWN;
    /**
     * -1 marks the folder, project and last version number as not yet set, the same sentinel as
     * DOCUMENT_ID_UNKNOWN.
     */
    private long folderId = -1;
    private long mProjectId = -1;
    private long lastVersionNumber = -1;
    private DocumentVersion activeVersion;
    private DocumentType type;
    private DocumentName name;
    private String mTitle;
    private String description;
    private DocumentVersion.DocumentState mState;

    protected DocumentUser createdBy;
    protected Date creationDate;

    /**
     * Kept apart from lockedByUser: the two are set and read independently, and nothing here ties
     * one to the other.
     */
    protected DocumentUser lockedBy;
    protected DocumentUser lockedByUser;
    /**
     * Defaults to NOT_LOCKED, so isLocked() is false until setLockingMode says otherwise.
     */
    protected DocumentLockingMode lockMode = DocumentLockingMode.NOT_LOCKED;
    protected Date lockDate;

    protected DocumentUser printedBy;
    protected Date printDate;

    /**
     * Starts as UNKNOWN, so an unset value reads neither as versioned nor as unversioned.
     */
    protected Versioning useVersions = Versioning.UNKNOWN;

    protected int sgnCount;

    private String mMetaState;
    private String mMetaAssignee;

    public DocumentHeader(long documentId) {
        this.documentId = documentId;
    }

    public long getDocumentId() {
        return documentId;
    }

    public DocumentType getDocumentType() {
        return type;
    }

    public void setDocumentType(DocumentType type) {
        this.type = type;
    }

    /**
     * Both DOCUMENT and TONIC_DOCUMENT count as documents. A header with no type yet is neither a
     * document nor a model.
     */
    public boolean isDocument() {
        if (type == null) return false;
        return type == DocumentType.DOCUMENT || type == DocumentType.TONIC_DOCUMENT;
    }

    public boolean isModel() {
        if (type == null) return false;
        return type == DocumentType.MODEL;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public long getProjectId() {
        return mProjectId;
    }

    public void setProjectId(long projectId) {
        mProjectId = projectId;
    }

    public DocumentName getDocumentName() {
        return name;
    }

    public void setDocumentName(DocumentName name) {
        this.name = name;
    }

    public DocumentVersion getActiveVersion() {
        return activeVersion;
    }

    /**
     * Gives -1 when no active version is set, the same sentinel as the other unset numbers here;
     * otherwise it gives the version's own number.
     */
    public long getActiveVersionNumber() {
        return activeVersion == null ? -1 : activeVersion.getVersion();
    }

    public void setActiveVersion(DocumentVersion version) {
        activeVersion = version;
    }

    public long getLastVersionNumber() {
        return lastVersionNumber;
    }

    public void setLastVersionNumber(long versionNum) {
        lastVersionNumber = versionNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public DocumentUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(DocumentUser user) {
        this.createdBy = user;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date date) {
        this.creationDate = date;
    }

    public DocumentUser getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(DocumentUser user) {
        lockedBy = user;
    }

    public DocumentUser getLockedByUser() {
        return lockedByUser;
    }

    public void setLockedByUser(DocumentUser user) {
        lockedByUser = user;
    }

    public Date getLockDate() {
        return lockDate;
    }

    public void setLockDate(Date date) {
        lockDate = date;
    }

    public DocumentLockingMode getLockingMode() {
        return lockMode;
    }

    public void setLockingMode(DocumentLockingMode mode) {
        lockMode = mode;
    }

    /**
     * Any mode other than NOT_LOCKED counts as locked. A null mode set through setLockingMode also
     * counts, since it differs from NOT_LOCKED.
     */
    public boolean isLocked() {
        return lockMode != DocumentLockingMode.NOT_LOCKED;
    }

    public DocumentUser getPrintedBy() {
        return printedBy;
    }

    public void setPrintedBy(DocumentUser user) {
        printedBy = user;
    }

    public Date getPrintDate() {
        return printDate;
    }

    public void setPrintDate(Date date) {
        printDate = date;
    }

    public enum Versioning {
        FALSE, UNKNOWN, TRUE;

        /**
         * Maps a stored index to a constant by declaration order: 0 is FALSE, 1 is UNKNOWN, 2 is
         * TRUE. Any index outside 0..2, such as -1 or 3, falls back to UNKNOWN instead of
         * throwing, and reordering the constants would change how stored numbers are read.
         */
        public static Versioning valueOf(int index) {
            if (index < 0 || index >= values().length) {
                return UNKNOWN;
            }
            return values()[index];
        }
    }

    public Versioning getUseVersions() {
        return useVersions;
    }

    public void setUseVersions(Versioning value) {
        useVersions = value;
    }

    public int getSgnCount() {
        return sgnCount;
    }

    public void setSgnCount(int cnt) {
        sgnCount = cnt;
    }

    public String toString() {
        return "DocumentHeader(" + documentId + ", " + name + ")";
    }

    public DocumentVersion.DocumentState getState() {
        return mState;
    }

    public void setState(DocumentVersion.DocumentState state) {
        mState = state;
    }

    /**
     * Converts the number through DocumentState.getDocumentState. If that throws
     * InvalidArgumentException, the assignment never runs and mState keeps its previous value.
     */
    public void setState(int state) throws InvalidArgumentException {
        mState = DocumentVersion.DocumentState.getDocumentState(state);
    }

    public String getMetaState() {
        return mMetaState;
    }

    public void setMetaState(String metaState) {
        mMetaState = metaState;
    }

    public String getMetaAssignee() {
        return mMetaAssignee;
    }

    public void setMetaAssignee(String metaAssignee) {
        mMetaAssignee = metaAssignee;
    }
}
