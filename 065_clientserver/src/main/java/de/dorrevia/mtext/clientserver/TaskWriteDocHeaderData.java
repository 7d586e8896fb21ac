package de.dorrevia.mtext.clientserver;

/**
 * Task for changing a document header.
 * 
 * <p>
 * The task data is used for the following purposes
 * </p>
 * 
 * <p>
 * <br/>
 * - Assign a document to a folder.
 * </p>
 * 
 * <p>
 * The document is identified by the document guid of the super class.
 * </p>
 */
public class TaskWriteDocHeaderData extends TaskDocumentOpData {

    /**
     * Constructor for document header operation.
     */
    public TaskWriteDocHeaderData() {
        super(22);
    }

    private String mDocumentName;

    /**
     * Set the document name property.
     * 
     * @param val document name
     */
    public void setDocumentName(String val) {
        mDocumentName = val;
    }

    /**
     * Get the document name property.
     * 
     * @return the document name
     */
    public String getDocumentName() {
        return mDocumentName;
    }

    private String mFolderName;

    /**
     * Set the folder name property.
     * 
     * @param val folder name
     */
    public void setFolderName(String val) {
        mFolderName = val;
    }

    /**
     * Get the folder name property.
     * 
     * @return the folder name
     */
    public String getFolderName() {
        return mFolderName;
    }

    /**
     * The order after the parent data is name, folder, overwrite flag, versioning,
     * delete-old-versions flag, lock check flag, then system metadata. writeToStreamParser keeps
     * the same order.
     */
    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException {
        super.readFromStreamParser(streamParser);

        mDocumentName = streamParser.readStringData();

        mFolderName = streamParser.readStringData();

        mOverwriteEnabled = streamParser.readBooleanData();

        // Read as an object so that null survives the round trip. A primitive boolean could not
        // carry the unset state.
        mVersioning = (Boolean) streamParser.readObjectData();

        mDeleteOldVersions = streamParser.readBooleanData();

        mLockUserCheckOnlyGuid = streamParser.readBooleanData();

        // The cast requires the stream to hold a SystemMetadata or null at this position.
        mSystemMetadata = (SystemMetadata) streamParser.readObjectData();
    }

    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException {
        super.writeToStreamParser(streamParser);

        streamParser.writeStringData(mDocumentName);

        streamParser.writeStringData(mFolderName);

        streamParser.writeBooleanData(mOverwriteEnabled);

        // Written as an object, unlike the other flags, to keep the three states true, false and
        // null.
        streamParser.writeObjectData(mVersioning);

        streamParser.writeBooleanData(mDeleteOldVersions);

        streamParser.writeBooleanData(mLockUserCheckOnlyGuid);

        streamParser.writeObjectData(mSystemMetadata, 34);
    }

    @Override
    public int getStreamParseableId() {
        return 1018;
    }

    private boolean mOverwriteEnabled;

    /**
     * Set this flag if overwriting the document is allowed if it already exists. If not set,
     * overwriting is not allowed.
     * 
     * @param overwriteEnabled true when overwriting an existing document is allowed, false
     *        otherwise.
     */
    public void setOverwriteEnabled(boolean overwriteEnabled) {
        mOverwriteEnabled = overwriteEnabled;
    }

    /**
     * Check whether overwriting an existing document is allowed.
     * 
     * @return true when overwriting an existing document is allowed, false otherwise.
     */
    public boolean isOverwriteEnabled() {
        return mOverwriteEnabled;
    }

    /**
     * null means not set, as the getter states. Both read and write preserve it.
     */
    private Boolean mVersioning;

    /**
     * 
     * @return the versioning flag, or null if not set.
     */
    public Boolean getVersioning() {
        return mVersioning;
    }

    public void setVersioning(Boolean versioning) {
        mVersioning = versioning;
    }

    private boolean mDeleteOldVersions;

    public boolean isDeleteOldVersions() {
        return mDeleteOldVersions;
    }

    public void setDeleteOldVersions(boolean value) {
        mDeleteOldVersions = value;
    }

    private boolean mLockUserCheckOnlyGuid;

    /**
     * Set whether to express automatic document locks by the user guid only, so all locks for the
     * user will be interpreted to belong to that user.
     *
     * @param lockUserCheckOnlyGuid true for treating all document locks as belonging to the locking
     *        user.
     */
    public void setLockUserCheckOnlyGuid(boolean lockUserCheckOnlyGuid) {
        mLockUserCheckOnlyGuid = lockUserCheckOnlyGuid;
    }

    /**
     * Check whether the automatic document locks are to be express by the user guid only, so all
     * locks for the user will be interpreted to belong to that user.
     *
     * @return the lockUserCheckOnlyGuid
     */
    public boolean isLockUserCheckOnlyGuid() {
        return mLockUserCheckOnlyGuid;
    }

    private SystemMetadata mSystemMetadata;

    /**
     * 
     * @return the system metadata
     */
    public SystemMetadata getSystemMetadata() {
        return mSystemMetadata;
    }

    public void setSystemMetadata(SystemMetadata systemMetadata) {
        mSystemMetadata = systemMetadata;
    }
}
