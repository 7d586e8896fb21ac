package de.dorrevia.mtext.clientserver;

/**
 * Task data class for getting simple user information.
 */
public class TaskGetUserInfoData extends MTextTaskData
{
    /* user name or guid */
    private String mId = "";
    /* true = interpret id as GUID, false = interpret id as user name */
    private boolean mGuid;

    public TaskGetUserInfoData()
    {
        super(79);
    }

    /**
     * Lets subclasses reuse the id and GUID flag under another task id.
     */
    protected TaskGetUserInfoData(int id)
    {
        super(id);
    }

    /**
     * Sets the user id, either the user name or a GUID
     * @param id id of the user
     */
    public void setId(String id)
    {
        mId = id;
    }

    /**
     * Returns the user id.
     * @return either the user name or a GUID (see isGuid())
     */
    public String getId()
    {
        return mId;
    }

    /**
     * Returns whether the user id is a GUID or not
     * @return true if the user id is a GUID
     */
    public boolean isGuid()
    {
        return mGuid;
    }

    /**
     * Sets the internal GUID flag.
     * @param guid true if the user id is a GUID
     */
    public void setGuid(boolean guid)
    {
        // Only this flag tells the server how to interpret mId; setId does not change it.
        mGuid = guid;
    }

    
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // The id must be read before the GUID flag, matching writeToStreamParser; swapping them
        // misaligns the stream.
        mId = parser.readStringData();
        mGuid = parser.readBooleanData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeStringData(mId);
        parser.writeBooleanData(mGuid);
    }

    public int getStreamParseableId()
    {
        return 1031;
    }
}
