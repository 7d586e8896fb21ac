package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.docstore.model.PrintoutInfo;

//=============================================================================
/**
 * Task result class for document execution task.
 * 
 */
public class TaskResultDocument extends TaskResultDocumentOp
{
    // Empty documents will be returned when a document name is not defined for a spooler
    // printout definition. In this case the tasks spool headers and standard message
    // headers are to be applied by the client. A document name is not defined typically
    // for text fax and text mail printouts which receive the header data from the client.
    private TaskResultContent mContent=null;
    private TaskResultDocHeader mHeader;
    /**
     * Starts true and is cleared only by setContent or a stream read; getContent never clears it.
     */
    private boolean mEmptyContent=true;

    /**
     * Null until setPrintout or a stream read; getPrintout turns null into an empty array.
     */
    private TaskResultPrintoutInfo mPrintout;

    //-------------------------------------------------------------------------
    public TaskResultDocument( String sTaskId )
    {
        super( sTaskId );
        // The header is never null after construction, though readFromStreamParser replaces it
        // with whatever the stream holds.
        mHeader = new TaskResultDocHeader();
    }
    
    //-------------------------------------------------------------------------
    public void addLine( String s )
    {
        // Expects mContent to be set first, through getContent or setContent.
        mContent.addMainTextContentLine( s );
    }
    
    //-------------------------------------------------------------------------
    public int getContentCount()
    {
        // There is always exactly one content, and getContent ignores its index.
        return 1;
    }
    
    //-------------------------------------------------------------------------
    public TaskResultContent getContent( int iIdx )
    {
        if ( mContent == null )
        {
            // Creates an empty content on first access, which keeps the result flagged as empty.
            mContent = new TaskResultContent();
            mEmptyContent=true;
        }
        return mContent;
    }
    
    //-------------------------------------------------------------------------
    public void setContent( TaskResultContent val )
    {
        mContent = val;
        // Any call marks the content as present, even when val is null.
        mEmptyContent = false;
    }
    
    //-------------------------------------------------------------------------
    public TaskResultDocHeader getDocHeader()
    {
        return mHeader;
    }
    
    //-------------------------------------------------------------------------
    public boolean isEmptyContent()
    {
        return mEmptyContent;
    }
    
    //-------------------------------------------------------------------------
    public void readFromStreamParser( StreamParser parser )
        throws StreamParserException
    {
        // Read task result information common to all task results:
        super.readFromStreamParser( parser );
        // Read task execution result:
        mContent = (TaskResultContent) parser.readObjectData();
        mHeader = (TaskResultDocHeader) parser.readObjectData();
        // The flag is sent explicitly, not derived from mContent on the reading side.
        mEmptyContent = parser.readBooleanData();
        mPrintout = (TaskResultPrintoutInfo) parser.readObjectData();
    }
    
    //-------------------------------------------------------------------------
    public void writeToStreamParser( StreamParser parser )
        throws StreamParserException
    {
        // Write task result information common to all task results:
        super.writeToStreamParser( parser );
        // Write task execution result:
        parser.writeObjectData( mContent, 3001 );
        // Order and ids must match readFromStreamParser: content 3001, header 3004, then the flag,
        // then printout 3063.
        parser.writeObjectData( mHeader, 3004 );
        parser.writeBooleanData( mEmptyContent );
        parser.writeObjectData( mPrintout, 3063);
    }
    
    //-------------------------------------------------------------------------
    public int getStreamParseableId()
    {
        return 3006;
    }

    /**
     * Returns the defined printout or an empty array if not defined.
     */
    public PrintoutInfo[] getPrintout()
    {
        // Each call returns a new zero-length array when no printout was set.
        return mPrintout == null ? new PrintoutInfo[0] : mPrintout.getPrintout();
    }

    /**
     * Sets the printout information.
     * @see #getPrintout()
     */
    public void setPrintout(PrintoutInfo[] value)
    {
        // Each call replaces the wrapper, tagged with this result's task id.
        mPrintout = new TaskResultPrintoutInfo( getTaskId() );
        mPrintout.setPrintout(value);
    }
    
};
