package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Task to write a document.
 */
public class TaskWriteDocumentData extends TaskCreateNewDocumentData {

    protected DocumentLinesData mDocumentLines;

    protected boolean mCloseDoc;
    protected boolean mCreateNewDoc;
    protected DeleteOldVersions mDeleteOldVersions;
    protected boolean mAutoOpen = false;
    protected boolean mAutoCreateFolder = false;
    protected boolean mForceLock = false;

    /**
     * enum type for document versions deletion.
     *
     */
    public enum DeleteOldVersions {
        all,
        last,
        none
    }

    /**
     * Constructor for document write.
     */
    public TaskWriteDocumentData() {
        super(5);
    }

    /**
     * Constructor passing task type info.
     *
     * @param execId task info enumeration
     */
    protected TaskWriteDocumentData(int execId) {
        super(execId);
    }

    /**
     * Resets the defaults: an empty lines object, delete all old versions, no close, no new
     * document, no forced lock and no XML info. mAutoOpen and mAutoCreateFolder are not reset
     * here.
     */
    @Override
    protected void init() {
        super.init();

        mDocumentLines = new DocumentLinesData();
        mCloseDoc = false;
        mCreateNewDoc = false;
        mDeleteOldVersions = DeleteOldVersions.all;
        mForceLock = false;

        mXmlInfo = null;
    }

    /**
     * Get the object representing the lines of the document content.
     *
     * @return the lines object
     */
    public DocumentLinesData getDocumentLines() {
        return mDocumentLines;
    }

    /**
     * Check if automatic locking of the document shall be enabled.
     *
     * @return true to force locking, false otherwise
     */
    public boolean getForceLock() {
        return mForceLock;
    }

    /**
     * Set if automatic locking of the document shall be enabled.
     *
     * @param value true to force locking, false otherwise
     */
    public void setForceLock(boolean value) {
        mForceLock = value;
    }

    /**
     * flag for close existing document before document write.
     *
     * @return the close document flag
     */
    public boolean getCloseDoc() {
        return mCloseDoc;
    }

    /**
     * Set flag for close existing document before document write.
     *
     * @param value true: close existing document before document write, false: not
     */
    public void setCloseDoc(boolean value) {
        mCloseDoc = value;
    }

    /**
     * Set flag if a new document shall be written, even if a document with the passed name already
     * exists.
     *
     * @param value true: a new document shall be create, false: a new document shall only be
     *        created if no document with the passed document name already exists
     */
    public void setCreateNewDoc(boolean value) {
        mCreateNewDoc = value;
    }

    /**
     * flag for create new document.
     *
     * @return the creat new document flag
     */
    public boolean getCreateNewDoc() {
        return mCreateNewDoc;
    }

    /**
     * flag for deleting old versions of document.
     *
     * @return the delete old versions flag
     */
    public DeleteOldVersions getDeleteOldVersions() {
        return mDeleteOldVersions;
    }

    public boolean isDeleteOldVersions() {
        // True for all and last, and false only for none. A null value also yields true.
        return !DeleteOldVersions.none.equals(mDeleteOldVersions);
    }

    /**
     * Set flag for deleting old versions of document.
     *
     * @param value the mapped deleteOldVersions enum value
     */
    public void setDeleteOldVersions(DeleteOldVersions value) {
        // null is accepted here, but it makes writeToStreamParser fail when it calls ordinal().
        mDeleteOldVersions = value;
        // Also sets versioning: all gives setVersioning(false), while last and none give
        // setVersioning(true).
        setVersioning(!DeleteOldVersions.all.equals(value));
    }

    /**
     * Maps true to {@link DeleteOldVersions#all} and false to {@link DeleteOldVersions#none}.
     *
     * @param value boolean value to map
     */
    public void setDeleteOldVersions(boolean value) {
        setDeleteOldVersions(value ? DeleteOldVersions.all : DeleteOldVersions.none);
    }

    public boolean getAutoOpen() {
        return mAutoOpen;
    }

    public void setAutoOpen(boolean value) {
        mAutoOpen = value;
    }

    public boolean getAutoCreateFolder() {
        return mAutoCreateFolder;
    }

    public void setAutoCreateFolder(boolean value) {
        mAutoCreateFolder = value;
    }

    private DocumentLinesData mXmlInfo;

    /**
     * gets the parsed information on an XML file.
     *
     * @return the XML file information
     */
    public DocumentLinesData getXmlInfo() {
        return mXmlInfo;
    }

    /**
     * sets the parsed information on an XML file.
     *
     * @param data the parsed information
     */
    public void setXmlInfo(DocumentLinesData data) {
        mXmlInfo = data;
    }

    /**
     * Reads in the same order writeToStreamParser writes. Every new field must be added at the
     * same position on both sides.
     */
    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException {
        super.readFromStreamParser(streamParser);

        mDocumentLines = (DocumentLinesData) streamParser.readObjectData();
        mCloseDoc = streamParser.readBooleanData();
        mCreateNewDoc = streamParser.readBooleanData();
        int deleteOldVersions = streamParser.readIntData();
        // An ordinal outside 0..2 leaves mDeleteOldVersions at its current value instead of
        // failing.
        if (deleteOldVersions >= 0 && deleteOldVersions < DeleteOldVersions.values().length) {
            mDeleteOldVersions = DeleteOldVersions.values()[deleteOldVersions];
        }
        mAutoOpen = streamParser.readBooleanData();
        mAutoCreateFolder = streamParser.readBooleanData();
        mForceLock = streamParser.readBooleanData();
        mXmlInfo = (DocumentLinesData) streamParser.readObjectData();
        mLockUserCheckOnlyGuid = streamParser.readBooleanData();
        mSystemMetadata = (SystemMetadata) streamParser.readObjectData();

        int resourceType = streamParser.readIntData();
        // -1 stands for no resource type. An out-of-range ordinal also keeps the current value.
        if (resourceType > -1 && resourceType < ResourceType.values().length) {
            mResourceType = ResourceType.values()[resourceType];
        }

        int state = streamParser.readIntData();
        // -1 stands for no state. An unknown code throws InvalidArgumentException, which is
        // swallowed, so mState keeps its value.
        if (state > -1) {
            try {
                mState = DocumentVersion.DocumentState.getDocumentState(state);
            } catch (InvalidArgumentException e) {
                // ignore invalid values
            }
        }
        int printoutCount = streamParser.readIntData();
        // A count of 0 or less leaves mPrintouts as it was. A sender with no printouts therefore
        // does not clear it here.
        if (printoutCount > 0) {
            List<PrintoutInfo> printouts = new ArrayList<>();
            for (int i = 0; i < printoutCount; i++) {
                long documentId = streamParser.readLongData();
                String dest = streamParser.readStringData();
                String userGuid = streamParser.readStringData();
                Date timestamp = (Date) streamParser.readObjectData();
                PrintoutInfo p = new PrintoutInfo(documentId, dest, userGuid, timestamp);
                printouts.add(p);
                // Each printout is followed by its own count of key/value pairs.
                int keyCount = streamParser.readIntData();
                for (int j = 0; j < keyCount; j++) {
                    String key = streamParser.readStringData();
                    String value = streamParser.readStringData();
                    p.add(new PrintoutInfo.KeyValue(key, value));
                }
            }
            mPrintouts = printouts.toArray(new PrintoutInfo[0]);
        }
    }

    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException {
        super.writeToStreamParser(streamParser);

        streamParser.writeObjectData(mDocumentLines, 1000);
        streamParser.writeBooleanData(mCloseDoc);
        streamParser.writeBooleanData(mCreateNewDoc);
        // The ordinal is the value sent on the wire, so mDeleteOldVersions must not be null here.
        streamParser.writeIntData(mDeleteOldVersions.ordinal());
        streamParser.writeBooleanData(mAutoOpen);
        streamParser.writeBooleanData(mAutoCreateFolder);
        streamParser.writeBooleanData(mForceLock);
        streamParser.writeObjectData(mXmlInfo, 1000);

        streamParser.writeBooleanData(mLockUserCheckOnlyGuid);

        streamParser.writeObjectData(mSystemMetadata, 34);
        // null goes out as -1, which matches the check on read.
        if (mResourceType == null) {
            streamParser.writeIntData(-1);
        } else {
            streamParser.writeIntData(mResourceType.ordinal());
        }

        if (mState == null) {
            streamParser.writeIntData(-1);
        } else {
            // Sends the state's own int code, not its ordinal. On read, getDocumentState maps the
            // code back.
            streamParser.writeIntData(mState.getIntState());
        }

        // null and an empty array both go out as count 0.
        if (mPrintouts == null) {
            streamParser.writeIntData(0);
        } else {
            streamParser.writeIntData(mPrintouts.length);
            for (PrintoutInfo p : mPrintouts) {
                streamParser.writeLongData(p.getDocumentId());
                streamParser.writeStringData(p.getDestination());
                streamParser.writeStringData(p.getUserGuid());
                streamParser.writeObjectData(p.getTimestamp());
                // count() must equal the number of pairs getKeys() yields, because the reader
                // loops exactly that many times.
                streamParser.writeIntData(p.count());
                for (PrintoutInfo.KeyValue key : p.getKeys()) {
                    streamParser.writeStringData(key.getKey());
                    streamParser.writeStringData(key.getValue());
                }
            }
        }
    }

    @Override
    public int getStreamParseableId() {
        return 1019;
    }

    @Override
    public void writeDebugTraceInfo() {
        super.writeDebugTraceInfo();
        // Requires mDocumentLines to be non-null.
        mDocumentLines.writeDebugTraceInfo();
    }

    private ResourceType mResourceType;

    @Override
    public ResourceType getResourceType() {
        return mResourceType;
    }

    @Override
    public void setResourceType(ResourceType resourceType) {
        mResourceType = resourceType;
    }

    private PrintoutInfo[] mPrintouts;

    public PrintoutInfo[] getPrintouts() {
        return mPrintouts;
    }

    public void setPrintouts(PrintoutInfo[] printouts) {
        this.mPrintouts = printouts;
    }

    private DocumentVersion.DocumentState mState;

    public DocumentVersion.DocumentState getState() {
        return mState;
    }

    public void setState(DocumentVersion.DocumentState state) {
        mState = state;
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

    public SystemMetadata getSystemMetadata() {
        return mSystemMetadata;
    }

    public void setSystemMetadata(SystemMetadata systemMetadata) {
        this.mSystemMetadata = systemMetadata;
    }
}
