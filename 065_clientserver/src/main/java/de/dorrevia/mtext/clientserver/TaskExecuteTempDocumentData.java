/*
 * Adds three line collections (document, insert and append) and a per-parts flag to the
 * document-execution task, as TaskWithDirtyContentData requires. They are serialized after all
 * inherited fields, and read and write handle them in the same fixed order.
 */
package de.dorrevia.mtext.clientserver;

public class TaskExecuteTempDocumentData
    extends TaskExecuteDocumentData
    implements TaskWithDirtyContentData 
{
    public TaskExecuteTempDocumentData()
    {
        // Hands 91 to the base constructor as this task's id.
        super(91);
    }    
    
    @Override
    public DocumentLinesData getLines()
    {
        return mDocumentLines;
    }

    @Override
    public DocumentLinesData getInsertLines()
    {
        return mInsertLines;
    }

    @Override
    public DocumentLinesData getAppendLines()
    {
        return mAppendLines;
    }

    @Override
    public boolean isPerPartes()
    {
        return mPerPartes;
    }

    @Override
    public void setPerPartes(boolean value)
    {
        mPerPartes = value;
    }
    
    @Override
    public void readFromStreamParser(StreamParser parser)
        throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // The three line objects and then the flag are read in the order writeToStreamParser
        // writes them. A stream holding another object type here fails the cast with
        // ClassCastException.
        mDocumentLines = (DocumentLinesData)parser.readObjectData();
        mInsertLines = (DocumentLinesData)parser.readObjectData();
        mAppendLines = (DocumentLinesData)parser.readObjectData();
        mPerPartes = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
        throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeObjectData(
            mDocumentLines,
            1000);
        parser.writeObjectData(
            mInsertLines,
            1000);
        parser.writeObjectData(
            mAppendLines,
            1000);
        parser.writeBooleanData(mPerPartes);
    }

    @Override
    public int getStreamParseableId()
    {
        return 2044;
    }
    
    /**
     * The line collections start as empty objects, not null, so the getters return something
     * usable before any read; a read replaces them with whatever the stream holds.
     */
    private DocumentLinesData mDocumentLines =
        new DocumentLinesData();
    private DocumentLinesData mInsertLines =
        new DocumentLinesData();
    private DocumentLinesData mAppendLines =
        new DocumentLinesData();
    private boolean mPerPartes = false;
}
