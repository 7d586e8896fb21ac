/*
 * Base result for document operations, holding the parent folder id, the document id and the
 * document's full name. The stream parser methods add these three fields, in that order, after the
 * fields common to all task results. Subclasses such as TaskResultDocument and
 * TaskResultExecuteDocument call these methods first and then add their own fields. The ids stay
 * at -1 and the name at null until they are set.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

//=============================================================================
/**
 * Task result class for document operations.
 * 
 */
public class TaskResultDocumentOp extends TaskResult
{   
    // Identifiers of parent folder and document to be processed:
    protected long mFolderId = -1;
    // Identifiers of parent folder and document to be processed:
    protected long mDocumentId = -1;
    // Use full name here to avoid querying.
    protected String mDocumentName = null;

    // Fields written by Java serialization.
    private static final ObjectStreamField[] serialPersistentFields = {
        new ObjectStreamField( "mFolderId", long.class ),
        new ObjectStreamField( "mDocumentId", long.class ),
        new ObjectStreamField( "mDocumentName", String.class ) };

    //-------------------------------------------------------------------------
    public TaskResultDocumentOp( String sTaskId )
    {
        super( sTaskId );
    }
    
    //-------------------------------------------------------------------------
    public long getDocumentId()
    {
        return mDocumentId;
    }
    
    //-------------------------------------------------------------------------
    public void setDocumentId( long val )
    {
        mDocumentId = val;
    }
    
    //-------------------------------------------------------------------------
    public long getFolderId()
    {
        return mFolderId;
    }
    
    //-------------------------------------------------------------------------
    public void setFolderId( long val )
    {
        mFolderId = val;
    }
    
    //-------------------------------------------------------------------------
    public String getDocumentName()
    {
        return mDocumentName;
    }
    
    //-------------------------------------------------------------------------
    public void setDocumentName( String val )
    {
        mDocumentName = val;
    }
    
    //-------------------------------------------------------------------------
    public void readFromStreamParser( StreamParser parser )
        throws StreamParserException
    {
        // Read task result information common to all task results:
        super.readFromStreamParser( parser );
        
        // The read order (folder id, document id, name) must stay the same as in
        // writeToStreamParser, or every later field, including those of subclasses, is read from
        // the wrong position.
        mFolderId = parser.readLongData();
        mDocumentId = parser.readLongData();
        mDocumentName = parser.readStringData();
    }
    
    //-------------------------------------------------------------------------
    public void writeToStreamParser( StreamParser parser )
        throws StreamParserException
    {
        // Write task result information common to all task results:
        super.writeToStreamParser( parser );
        
        // Unset ids are written as -1, so a reader sees -1 for any id that was never assigned.
        parser.writeLongData( mFolderId );
        parser.writeLongData( mDocumentId );
        parser.writeStringData( mDocumentName );
    }
    
    //-------------------------------------------------------------------------
    public int getStreamParseableId()
    {
        // TaskResultDocument and TaskResultExecuteDocument override this with 3006 and 3060.
        return 3003;
    }
};
