/*
 * Folder deletion task that sends EXID_FLDRDELETE with only the inherited folder-operation fields
 * and adds nothing to the stream.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * Folder deletion task data.
 */
public class TaskDeleteFolderData extends TaskFolderOpData
{

    /**
     * The empty array means default Java serialization writes no fields declared in this class.
     */
    private static final ObjectStreamField[] serialPersistentFields = {};

    public TaskDeleteFolderData()
    {
        super(EXID_FLDRDELETE);
    }

    @Override
    public void readFromStreamParser( StreamParser parser ) throws StreamParserException
    {
        super.readFromStreamParser( parser );
    }

    @Override
    public void writeToStreamParser( StreamParser parser ) throws StreamParserException
    {
        super.writeToStreamParser( parser );
    }

    @Override
    public int getStreamParseableId()
    {
        return 1006;
    }
}
