/*
 * Holds a project name and a group id for a task that fetches a package's content. Both are
 * serialized after the MTextTaskData part, the string first and then the long, and
 * readFromStreamParser repeats that order.
 */
package de.dorrevia.mtext.clientserver;

/**
 * Task data for getting the content of a package
 */
public class TaskGetPackageInfoData extends MTextTaskData
{
    private String mProjectName;

    /**
     * Starts at -1, so a caller that never calls setGroupId still sends -1 on the stream.
     */
    private long mGroupId = -1;

    public TaskGetPackageInfoData()
    {
        super(64);
    }

    public int getStreamParseableId()
    {
        return 1039;
    }

    public String getProjectName()
    {
        return mProjectName;
    }

    public void setProjectName(String value)
    {
        mProjectName = value;
    }

    public long getGroupId()
    {
        return mGroupId;
    }

    public void setGroupId(long value)
    {
        mGroupId = value;
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeStringData(mProjectName);
        parser.writeLongData(mGroupId);
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mProjectName = parser.readStringData();
        mGroupId = parser.readLongData();
    }
}
