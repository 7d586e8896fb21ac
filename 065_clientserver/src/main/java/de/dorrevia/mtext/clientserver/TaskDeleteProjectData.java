/*
 * Project deletion task built on the folder-operation data. It adds one flag, mUpdateFolderHashes,
 * which is appended after the inherited fields on the stream.
 */
package de.dorrevia.mtext.clientserver;

/**
 * Project deletion task data.
 */
public class TaskDeleteProjectData extends TaskFolderOpData
{

    /**
     * Package-private and false by default; it is set through setUpdateFolderHashes and read
     * through updateFolderHashes.
     */
    boolean mUpdateFolderHashes;

    public TaskDeleteProjectData()
    {
        super( EXID_PROJECTDELETE );
    }

    @Override
    public void readFromStreamParser( StreamParser parser ) throws StreamParserException
    {
        super.readFromStreamParser( parser );
        mUpdateFolderHashes = parser.readBooleanData();
    }


    @Override
    public void writeToStreamParser( StreamParser parser ) throws StreamParserException
    {
        super.writeToStreamParser( parser );
        parser.writeBooleanData( mUpdateFolderHashes );
    }


    @Override
    public int getStreamParseableId()
    {
        return 1049;
    }


    public boolean updateFolderHashes()
    {
        return mUpdateFolderHashes;
    }


    public void setUpdateFolderHashes( boolean value )
    {
        mUpdateFolderHashes = value;
    }
}
