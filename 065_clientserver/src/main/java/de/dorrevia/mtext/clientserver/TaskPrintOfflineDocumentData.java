/*
 * Extends the print task with an already printed document. The printed bytes and the
 * extension-context bytes live in one PrintedDocumentData held in mData, and a separate timestamp
 * sits beside them. Both travel on the stream after all inherited print fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;
import java.util.Date;

public class TaskPrintOfflineDocumentData extends TaskPrintDocumentData
{
    PrintedDocumentData mData;
    Date mTimestamp;
    /**
     * Java serialization of the fields declared in this class covers only mData and mTimestamp.
     */
    private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mData",
            PrintedDocumentData.class), new ObjectStreamField("mTimestamp", Date.class)};

    public TaskPrintOfflineDocumentData()
    {
        super(81);
        // mData is created here and no shown code replaces it, so the byte accessors delegate to
        // it without a null check.
        mData = new PrintedDocumentData();
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        mTimestamp = timestamp;
    }

    public byte[] getPrintedDocumentData()
    {
        return mData.getPrintedDocumentData();
    }

    public void setPrintedDocumentData(byte[] value)
    {
        mData.setPrintedDocumentData(value);
    }

    public byte[] getExtensionContextData()
    {
        return mData.getExtensionContextData();
    }

    public void setExtensionContextData(byte[] value)
    {
        mData.setExtensionContextData(value);
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // mData reads its own layout at this point, between the print fields and the timestamp, in
        // the same order the writer uses.
        mData.readFromStreamParser(parser);
        mTimestamp = (Date) parser.readObjectData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        mData.writeToStreamParser(parser);
        // The timestamp is written as an object with the extra argument 23, and
        // readFromStreamParser casts it back to Date.
        parser.writeObjectData(mTimestamp, 23);
    }

    public int getStreamParseableId()
    {
        return 2037;
    }
}
