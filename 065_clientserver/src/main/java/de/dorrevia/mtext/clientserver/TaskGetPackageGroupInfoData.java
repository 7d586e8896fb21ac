package de.dorrevia.mtext.clientserver;

/**
 * Helper definition to serialize the request for the package group info
 */
public class TaskGetPackageGroupInfoData extends MTextTaskData
{

    private long mPackageGroup;

    public TaskGetPackageGroupInfoData()
    {
        // The task id goes to the superclass; the package group id is the only added field.
        super(65);
    }
    
    /**
     * @return the stream parseable id of this class
     * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
     */
    public int getStreamParseableId()
    {
        return 1040;
    }

    public long getPackageGroup()
    {
        return mPackageGroup;
    }

    public void setPackageGroup(long packageGroup)
    {
        mPackageGroup = packageGroup;
    }

    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.writeToStreamParser(parser);
        // This is the only field of this class on the stream; the reader takes it right after the
        // superclass fields.
        parser.writeLongData(mPackageGroup);
    }

    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mPackageGroup = parser.readLongData();
    }
}
