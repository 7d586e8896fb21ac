/*
 * Carries two sets of document lines, one for inserting and one for appending, plus a flag to
 * close the document, as data for a document task. The StreamParser methods write these after the
 * superclass fields in the order insert, append, flag, and read them back in that same order.
 * serialPersistentFields limits Java's default serialization of this class to the same three
 * fields.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.ObjectStreamField;

public class TaskWritePartDocumentData extends TaskDocumentOpData
{
    /**
     * Both line sets start non-null, so the getters and writeDebugTraceInfo work before any read;
     * readFromStreamParser replaces them with whatever objects the parser returns.
     */
    protected DocumentLinesData mInsertLines = new DocumentLinesData();
    protected DocumentLinesData mAppendLines = new DocumentLinesData();
    protected boolean mCloseDoc = false;
	/**
	 * Java serialization writes only these named fields of this class; a renamed or added field
	 * must be listed here as well.
	 */
	private static final ObjectStreamField[] serialPersistentFields = {
		new ObjectStreamField("mInsertLines",DocumentLinesData.class),
		new ObjectStreamField("mAppendLines",DocumentLinesData.class),
		new ObjectStreamField("mCloseDoc", boolean.class) };

    public TaskWritePartDocumentData()
    {
        super(9);
    }

    public boolean getCloseDoc()
    {
        return mCloseDoc;
    }

    public void setCloseDoc(boolean value)
    {
        mCloseDoc = value;
    }

    public DocumentLinesData getInsertLines()
    {
        // Returns the live object, not a copy; there is no setter, so callers fill the lines
        // through this reference.
        return mInsertLines;
    }

    public DocumentLinesData getAppendLines()
    {
        return mAppendLines;
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // The cast throws ClassCastException if the stream holds another object type at this
        // position.
        mInsertLines = (DocumentLinesData)parser.readObjectData();
        mAppendLines = (DocumentLinesData)parser.readObjectData();
        mCloseDoc = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeObjectData(mInsertLines, 1000 );
        parser.writeObjectData(mAppendLines, 1000 );
        parser.writeBooleanData(mCloseDoc);
    }

    @Override
    public int getStreamParseableId()
    {
        return 1021;
    }

    @Override
    public void writeDebugTraceInfo()
    {
        super.writeDebugTraceInfo();
        // Each label is logged at level 5 right before the dump of the matching line set, so the
        // two dumps can be told apart.
        Debug.message("Insert lines", 5);
        mInsertLines.writeDebugTraceInfo();
        Debug.message("Append lines", 5);
        mAppendLines.writeDebugTraceInfo();
    }
}
