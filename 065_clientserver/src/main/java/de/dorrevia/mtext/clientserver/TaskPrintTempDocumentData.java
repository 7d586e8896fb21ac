/*
 * Print task that carries document content of its own. The main lines, the lines to insert and the
 * lines to append each live in a DocumentLinesData container, alongside a per-partes flag. The
 * containers exist from construction, so callers fill them through the getters rather than setting
 * new ones. Streaming appends these four values after all inherited print fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * <p>
 * Print document task (with temporary content provided)
 * </p>
 */

public class TaskPrintTempDocumentData extends TaskPrintDocumentData implements TaskWithDirtyContentData
{
    protected DocumentLinesData mDocumentLines;
    protected DocumentLinesData mInsertLines;
    protected DocumentLinesData mAppendLines;
    protected boolean mPerPartes;
    /**
     * Limits Java serialization of this class's own fields to the three line containers and the
     * flag.
     */
    private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mDocumentLines",
            DocumentLinesData.class), new ObjectStreamField("mInsertLines", DocumentLinesData.class),
            new ObjectStreamField("mAppendLines", DocumentLinesData.class),
            new ObjectStreamField("mPerPartes", boolean.class)};

    /**
     * Passes 7 up the chain, while subclasses pass their own number through the protected
     * constructor below.
     */
    public TaskPrintTempDocumentData()
    {
        super(7);
        mDocumentLines = new DocumentLinesData();
        mInsertLines = new DocumentLinesData();
        mAppendLines = new DocumentLinesData();
        mPerPartes = false;
    }

    protected TaskPrintTempDocumentData(int execId)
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
        // Replaces the containers made in the constructor with those read from the stream, in the
        // order writeToStreamParser writes them.
        mDocumentLines = (DocumentLinesData)parser.readObjectData();
        mInsertLines = (DocumentLinesData)parser.readObjectData();
        mAppendLines = (DocumentLinesData)parser.readObjectData();
        mPerPartes = parser.readBooleanData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        // Each container is written as an object with the extra argument 1000; the per-partes flag
        // comes last.
        parser.writeObjectData(mDocumentLines, 1000);
        parser.writeObjectData(mInsertLines, 1000);
        parser.writeObjectData(mAppendLines, 1000);
        parser.writeBooleanData(mPerPartes);
    }

    public int getStreamParseableId()
    {
        return 1017;
    }
}
