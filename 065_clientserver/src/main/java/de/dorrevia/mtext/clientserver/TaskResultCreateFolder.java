/*
 * Result of a create-folder task that holds the new folder's id, written as a long after the base
 * fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * result of a create folder task (folder ID is created and directly stored into result)
 *
 */
public class TaskResultCreateFolder extends TaskResult {
    /**
     * Default serialization of this class covers only mFolderId.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("mFolderId", long.class)
    };

    protected long mFolderId;

    public TaskResultCreateFolder(String sTaskId) {
        super(sTaskId);
        // The id stays -1 as long as neither setFolderId nor readFromStreamParser has stored a
        // value.
        mFolderId = -1;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long value) {
        mFolderId = value;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
          super.readFromStreamParser(parser);
          mFolderId = parser.readLongData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        parser.writeLongData(mFolderId);
    }

    public int getStreamParseableId() {
        return 3002;
    }
}
