/*
 * Mutable holder for one stored item's header data: its id, type, name, folder and project,
 * version pointers, descriptive texts, creator, lock, print and signature details, and workflow
 * meta fields. Setters store what they are given without checks, and ids start at -1 while object
 * fields start at null until a loader or caller fills them. The few derived answers each come from
 * one field: isDocument and isModel test the type, isLocked tests the locking mode, and
 * getActiveVersionNumber reads the active version. The int overload of setState converts its code
 * through DocumentVersion.DocumentState and can throw InvalidArgumentException.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;
import de.dorrevia.mtext.resource.DocumentName;

import java.util.Date;

public class DocumentHeader {
    /**
     * Declaration order fixes the int codes that valueOf decodes: FALSE is 0, UNKNOWN is 1 and
     * TRUE is 2, so reordering the constants changes how stored ints are read.
     */
    public enum Versioning {
        /**
         * No versions exist for this document header.
         */
        FALSE,
        /**
         * Value not initialised.
         */
        UNKNOWN,
        /**
         * At least one version exists for this document header.
         */
        TRUE;

        public static Versioning valueOf(int value) {
            // Any code outside 0..2 decodes to UNKNOWN instead of throwing, so -1 and 3 both give
            // UNKNOWN.
            if (value < 0 || value >= Versioning.values().length) {
                return UNKNOWN;
            }
            return Versioning.values()[value];
        }
    }

    /**
     * Sentinel for a header whose document id is not known; the constructor replaces it with the
     * id it is given.
     */
    public static final long DOCUMENT_ID_UNKNOWN = -1L;

    private DocumentType type;

    private long documentId = DOCUMENT_ID_UNKNOWN;
    private DocumentName name;
    private long folderId = -1L;
    private long mProjectId = -1L;

    /**
     * May be null, and getActiveVersionNumber then reports -1.
     */
    private DocumentVersion activeVersion;
    /**
     * Kept apart from activeVersion and never derived from it, so the two can differ; it stays -1
     * until set.
     */
    private long lastVersionNumber = -1L;
    private String description;
    private String mTitle;

    /**
     * Set directly or decoded from an int code by the second setState overload.
     */
    private DocumentVersion.DocumentState mState;
    protected DocumentUser createdBy;
    protected Date creationDate;
    /**
     * Held separately from lockedByUser; the two are set and read independently and nothing here
     * keeps them in step.
     */
    protected DocumentUser lockedBy;
    protected DocumentUser lockedByUser;
    protected DocumentLockingMode lockMode = DocumentLockingMode.NOT_LOCKED;
    protected Date lockDate;
    protected DocumentUser printedBy;
    protected Date printDate;
    /**
     * Starts as UNKNOWN rather than FALSE, so callers can tell a header whose versions were never
     * checked from one known to have none.
     */
    protected Versioning useVersions = Versioning.UNKNOWN;
    protected int sgnCount;

    private String mMetaState;
    private String mMetaAssignee;

    /**
     * Only the id is set here; every other field keeps its default: -1 ids, NOT_LOCKED, UNKNOWN
     * versioning, a zero signature count and nulls.
     */
    public DocumentHeader(long docId) {
        documentId = docId;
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
     * Indicates whether or not this object represents a document.
     */
    public boolean isDocument() {
        // A header whose type was never set counts as neither a document nor a model; only
        // DOCUMENT and TONIC_DOCUMENT count as documents.
        if (type == null) {
            return false;
        }
        if (type == DocumentType.DOCUMENT || type == DocumentType.TONIC_DOCUMENT) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether or not this object represents a MTEXT model.
     */
    public boolean isModel() {
        if (type == null) {
            return false;
        }
        // Only MODEL qualifies, so a header typed TONIC_MODEL or DATA_MODEL returns false.
        if (type == DocumentType.MODEL) {
            return true;
        }
        return false;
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

    public long getActiveVersionNumber() {
        // -1 stands for a header with no active version, matching the default of
        // lastVersionNumber.
        return activeVersion == null ? -1L : activeVersion.getVersion();
    }

    public void setActiveVersion(DocumentVersion version) {
        this.activeVersion = version;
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
        createdBy = user;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date date) {
        this.creationDate = date;
    }

    /**
     * Return the user who locked this header
     */
    public DocumentUser getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(DocumentUser user) {
        lockedBy = user;
    }

    /**
     * Return the user stored as locking user of this header.
     *
     * @return null if no user
     */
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
        this.lockDate = date;
    }

    public DocumentLockingMode getLockingMode() {
        return lockMode;
    }

    public void setLockingMode(DocumentLockingMode mode) {
        lockMode = mode;
    }

    /**
     * Indicates whether or not this object is locked
     */
    public boolean isLocked() {
        // Any mode other than NOT_LOCKED counts as locked; a null mode set through setLockingMode
        // also counts as locked, since null is not NOT_LOCKED.
        if (lockMode != DocumentLockingMode.NOT_LOCKED) {
            return true;
        } else
            return false;
    }

    /**
     * Return the user who printed this header
     */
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
        this.printDate = date;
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
        // Builds the text from the id and the name's own toString, so a header with no name prints
        // as, for example, DocumentHeader(17, null).
        return "DocumentHeader(" + documentId + ", " + name + ")";
    }

    public DocumentVersion.DocumentState getState() {
        return mState;
    }

    public void setState(DocumentVersion.DocumentState state) {
        mState = state;
    }

    public void setState(int state) throws InvalidArgumentException {
        // If the conversion throws InvalidArgumentException the assignment does not happen, so
        // mState keeps its previous value.
        mState = DocumentVersion.DocumentState.getDocumentState(state);
    }

    public String getMetaState() {
        return mMetaState;
    }

    public void setMetaState(String metaState) {
        this.mMetaState = metaState;
    }

    public String getMetaAssignee() {
        return mMetaAssignee;
    }

    public void setMetaAssignee(String metaAssignee) {
        this.mMetaAssignee = metaAssignee;
    }
}
