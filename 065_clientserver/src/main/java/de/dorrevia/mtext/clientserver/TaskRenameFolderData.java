/*
 * Folder task carrying the new name for a folder. The name is a single string appended after
 * TaskFolderOpData's stream fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskRenameFolderData extends TaskFolderOpData
{
    /**
     * Package-private and null until setNewFolderName or readFromStreamParser assigns it.
     */
    String mNewFolderName;
    private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mNewFolderName",
            String.class)};

    public TaskRenameFolderData()
    {
        super(86);
    }

    public String getNewFolderName()
    {
        return mNewFolderName;
    }

    public void setNewFolderName(String value)
    {
        mNewFolderName = value;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // Read straight after the parent's fields, the same place writeToStreamParser puts it.
        mNewFolderName = parser.readStringData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeStringData(mNewFolderName);
    }

    public int getStreamParseableId()
    {
        return 1032;
    }
}
