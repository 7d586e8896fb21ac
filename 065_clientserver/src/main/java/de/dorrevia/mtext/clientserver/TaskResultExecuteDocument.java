package de.dorrevia.mtext.clientserver;

/**
 * Task result containing the result of a document execution.
 * The execution result itself is conatained in a TaskResultContent instance.
 */
public class TaskResultExecuteDocument extends TaskResultDocumentOp
{
    // Result of the document execution. 
    private TaskResultContent mContent;

    // Noteworthy events during document execution.
    private PrintErrorResultSet mErrors;
    
    public TaskResultExecuteDocument(String ident)
    {
        super(ident);
    }

    public TaskResultContent getContent()
    {
        return mContent;
    }

    public void setContent(TaskResultContent content)
    {
        mContent = content;
    }

    /**
     * @return the errors
     */
    public PrintErrorResultSet getErrorSet()
    {
        return mErrors;
    }

    /**
     * @param errors the errors to set
     */
    public void setErrorSet(PrintErrorResultSet errors)
    {
        mErrors = errors;
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        // Write task result information common to all task results:
        super.writeToStreamParser(parser);
        
        // Type ids 3001 and 3026 are written with each object; readFromStreamParser reads both
        // back in the same order.
        parser.writeObjectData(mContent, 3001);
        parser.writeObjectData(mErrors, 3026);
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        
        mContent = (TaskResultContent) parser.readObjectData();
        mErrors = (PrintErrorResultSet) parser.readObjectData();
    }
    
    public TaskResultContent getContent(int iIdx)
    {
        // The index is ignored, since there is only ever one content.
        return getContent();
    }

    public int getContentCount()
    {
        return 1;
    }

    public boolean isEmptyContent()
    {
        // Empty means no content was set or read; unlike TaskResultDocument, no separate flag is
        // kept.
        return mContent == null;
    }
    
    public int getStreamParseableId()
    {
        return 3060;
    }
}
