/*
 * Export task variant that also carries the document's line collections (document, insert and
 * append) and a per-parts flag, as TaskWithDirtyContentData requires. These are serialized after
 * all export fields, in a fixed order on both read and write. configure ignores any configuration
 * that is not an export configuration, and handleResult defers to the parent's byte and structure
 * handling.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.Configuration;

import java.io.ObjectStreamField;

public class TaskExportTempDocumentData
    extends TaskExportDocumentData
    implements TaskWithDirtyContentData
{
    public TaskExportTempDocumentData()
    {
        // Uses 54 as the task id; the protected constructor lets subclasses supply their own.
        super(54);
    }

    protected TaskExportTempDocumentData(int taskId)
    {
        super(taskId);
    }

    @Override
    public void configure(Configuration config)
    {
        // Unlike the parent, a configuration that is not an export configuration leaves this task
        // untouched, including the common options the parent would still apply.
        if (config instanceof IExportDocumentConfiguration)
        {
            super.configure(config);
        }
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
        // The line objects and the flag follow the export fields, in the same order as
        // writeToStreamParser; a stream object of another type fails the cast.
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
        return 1035;
    }

    @Override
    public int handleResult()
    {
        return super.handleResult();
    }

    /**
     * If Java serialization is applied to this class, only these four fields are saved from it,
     * under exactly these names and types. A renamed field must be renamed here too.
     */
    private static final ObjectStreamField[] serialPersistentFields =
        {
            new ObjectStreamField(
                "mDocumentLines",
                DocumentLinesData.class),
            new ObjectStreamField(
                "mInsertLines",
                DocumentLinesData.class),
            new ObjectStreamField(
                "mAppendLines",
                DocumentLinesData.class),
            new ObjectStreamField(
                "mPerPartes",
                Boolean.TYPE)
        };

    /**
     * Protected so that subclasses can reach and replace them; each collection starts empty rather
     * than null.
     */
    protected DocumentLinesData mDocumentLines =
        new DocumentLinesData();
    protected DocumentLinesData mInsertLines =
        new DocumentLinesData();
    protected DocumentLinesData mAppendLines =
        new DocumentLinesData();
    protected boolean mPerPartes = false;
}
