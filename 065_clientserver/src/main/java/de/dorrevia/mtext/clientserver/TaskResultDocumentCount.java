/*
 * Carries the number of documents counted in a folder as one int, written after the common task
 * result fields and read back in the same order.
 */
package de.dorrevia.mtext.clientserver;

/**
 * Task result for the folder document count task.
 * 
 */
public class TaskResultDocumentCount extends TaskResult
{
    private int mDocumentCount;
    
    public TaskResultDocumentCount(String sIdent)
    {
        super(sIdent);
    }

    /**
     * Returns the document count.
     */
    public int getDocumentCount()
    {
        return mDocumentCount;
    }
    
    /**
     * Sets the document count.
     */
    public void setDocumentCount(int documentCount)
    {
        mDocumentCount = documentCount;
    }

    public void readFromStreamParser(StreamParser parser)
        throws StreamParserException
    {
        super.readFromStreamParser(parser);
        
        // Read after the base fields, matching writeToStreamParser; a count that was never set is
        // written as 0.
        mDocumentCount = parser.readIntData();
    }

    public void writeToStreamParser(StreamParser parser)
        throws StreamParserException
    {
        super.writeToStreamParser(parser);

        parser.writeIntData(mDocumentCount);
    }

    public int getStreamParseableId()
    {
        return 3064;
    }
}
