/*
 * Carries a byte array of user data and a clean-database flag for an import task. Both are
 * serialized after the MTextTaskData fields, the flag first and the bytes second.
 */
package de.dorrevia.mtext.clientserver;

/**
 * Task data class for importing users (including roles) into the MText database.
 *
 */

public class TaskImportMUserData extends MTextTaskData
{
    private boolean mCleanDB;
    /**
     * Held by reference: setData and getData pass the same array, so changes a caller makes after
     * setting it show up in what is written.
     */
    private byte[] mData;

    /**
     * Default constructor
     */
    public TaskImportMUserData()
    {
        super(77);
    }

    public int getStreamParseableId()
    {
        return 2034;
    }

    public byte[] getData()
    {
        return mData;
    }

    public void setData(byte[] value)
    {
        mData = value;
    }

    public boolean isCleanDB()
    {
        return mCleanDB;
    }

    public void setCleanDB(boolean clean)
    {
        mCleanDB = clean;
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeBooleanData(mCleanDB);
        parser.writeBytesData(mData);
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mCleanDB = parser.readBooleanData();
        mData = parser.readBytesData();
    }

}
