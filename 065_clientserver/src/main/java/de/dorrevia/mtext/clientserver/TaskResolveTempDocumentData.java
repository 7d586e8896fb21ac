/*
 * Resolve task with document lines of its own: main, insert and append lines in DocumentLinesData
 * containers, plus a per-partes flag. On the stream they follow the inherited resolve fields in
 * the same layout TaskPrintTempDocumentData uses.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResolveTempDocumentData extends TaskResolveDocumentData implements TaskWithDirtyContentData
{
    protected DocumentLinesData mDocumentLines;
    protected DocumentLinesData mInsertLines;
    protected DocumentLinesData mAppendLines;
    protected boolean mPerPartes;

    public TaskResolveTempDocumentData()
    {
        // Passes 56 to the protected TaskResolveDocumentData constructor, which, unlike that
        // class's public one, does not call setTransferContent(true).
        super(56);
        mDocumentLines = new DocumentLinesData();
        mInsertLines = new DocumentLinesData();
        mAppendLines = new DocumentLinesData();
        mPerPartes = false;
    }

    protected TaskResolveTempDocumentData(int execId)
    {
        super(execId);
        mDocumentLines = new DocumentLinesData();
        mInsertLines = new DocumentLinesData();
        mAppendLines = new DocumentLinesData();
        mPerPartes = false;
    }

    public DocumentLinesData getLines()
    {
        return mDocumentLines;
    }

    public DocumentLinesData getInsertLines()
    {
        return mInsertLines;
    }

    public DocumentLinesData getAppendLines()
    {
        return mAppendLines;
    }

    public boolean isPerPartes()
    {
        return mPerPartes;
    }

    public void setPerPartes(boolean val)
    {
        mPerPartes = val;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // Replaces the containers made in the constructor with those read, in the order
        // writeToStreamParser writes them.
        mDocumentLines = (DocumentLinesData)parser.readObjectData();
        mInsertLines = (DocumentLinesData)parser.readObjectData();
        mAppendLines = (DocumentLinesData)parser.readObjectData();
        mPerPartes = parser.readBooleanData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        // Each container goes through writeObjectData with the extra argument 1000; the flag comes
        // last.
        parser.writeObjectData(mDocumentLines, 1000);
        parser.writeObjectData(mInsertLines, 1000);
        parser.writeObjectData(mAppendLines, 1000);
        parser.writeBooleanData(mPerPartes);
    }

    public int getStreamParseableId()
    {
        return 1037;
    }
}
