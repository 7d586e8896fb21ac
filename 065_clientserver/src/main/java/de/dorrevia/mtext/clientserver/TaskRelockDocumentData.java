/*
 * Lock task that also carries the GUID of the lock currently held and the GUID to take its place.
 * Both are strings appended after the inherited lock fields on the stream.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskRelockDocumentData extends TaskLockDocumentData {
    protected String mCurrentLockGUID;
    protected String mNewLockGUID;
    private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mCurrentLockGUID",
            String.class), new ObjectStreamField("mNewLockGUID", String.class)};

    public TaskRelockDocumentData()
    {
        // Passes 61 to the TaskLockDocumentData constructor that takes a number.
        super(61);
    }
    /**
     * The current GUID is read first and the new one second, as the writer sends them; swapping
     * the order on one side only would exchange the two values.
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        mCurrentLockGUID = parser.readStringData();
        mNewLockGUID = parser.readStringData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        parser.writeStringData(mCurrentLockGUID);
        parser.writeStringData(mNewLockGUID);
    }

    public int getStreamParseableId() {
        return 2026;
    }

    public void setCurrentLockGUID(String lockGUID) {
        mCurrentLockGUID = lockGUID;
    }

    public String getCurrentLockGUID() {
        return mCurrentLockGUID;
    }

    public void setNewLockGUID(String lockGUID) {
        mNewLockGUID = lockGUID;
    }

    public String getNewLockGUID() {
        return mNewLockGUID;
    }
}
