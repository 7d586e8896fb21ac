package de.dorrevia.mtext.clientserver;

import java.util.ArrayList;

/**
 * Retrieves a folder and its direct subfolders
 */
public class TaskGetFolderData extends MTextTaskData {
    /**
     * Specifies that the id of the requested folder is unavailable
     */
    public static final long FLDRID_UNKNOWN = -1;
    /**
     * ID of the requested folder
     */
    protected long mFolderId = FLDRID_UNKNOWN;
    /**
     * The subfolders
     */
    protected ArrayList mSubfolders = new ArrayList();
    /**
     * Should the not existing folder be created
     */
    protected boolean mAutoCreate = false;
    
    /**
     * This flag is not written to or read from the stream, so it only affects the side that set
     * it. A received task always has it false.
     */
    private boolean mIgnoreMissingFolderErrors;

    /**
     * Initializes a new task
     */
    public TaskGetFolderData() {
        // The task id goes to the superclass. Subclasses pass their own id through the protected
        // constructor instead.
        super(27);
    }

    /**
     * Used by subclasses to initialize the task with a special task id
     * @param taskID the task id
     */
    protected TaskGetFolderData(int taskID) {
        super(taskID);
    }

    /**
     * Defines the id of the folder to request
     * @param folderId the id to set
     */
    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    /**
     * @return The id of the requested folder
     */
    public long getFolderId() {
        return mFolderId;
    }

    /**
     * @return The retrieved subfolders
     */
    public ArrayList getSubfolders() {
        return mSubfolders;
    }

    /**
     * @param autoCreate Defines if the folder should automatically be created if it is not
     *            existing
     */
    public void setAutoCreate(boolean autoCreate) {
        mAutoCreate = autoCreate;
    }

    /**
     * @return true if not existing folder should automatically be created
     */
    public boolean isAutoCreate() {
        return mAutoCreate;
    }

    /**
     * @param parser {@link StreamParser} used while reading
     * @see MTextTaskData#readFromStreamParser(StreamParser)
     */
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);

        // The field order must match writeToStreamParser: id, subfolders, auto-create.
        mFolderId = parser.readLongData();
        // The received list replaces the initial empty list instead of being merged into it.
        mSubfolders = parser.readArrayListData();
        mAutoCreate = parser.readBooleanData();
    }

    /**
     * @param parser {@link StreamParser}
     * @see MTextTaskData#writeToStreamParser(StreamParser)
     */
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);

        // Still FLDRID_UNKNOWN (-1) if setFolderId was never called.
        parser.writeLongData(mFolderId);
        // The reader does not take the extra argument, so only the writer passes it.
        parser.writeArrayListData(mSubfolders, 2);
        parser.writeBooleanData(mAutoCreate);
    }

    /**
     * @return the stream parseable id of this class
     * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
     */
    public int getStreamParseableId() {
        return 1009;
    }

    public boolean isIgnoreMissingFolderErrors() {
        return mIgnoreMissingFolderErrors;
    }

    public void setIgnoreMissingFolderErrors(boolean value) {
        mIgnoreMissingFolderErrors = value;
    }
}
