/*
 * Carries a group id filter for listing project templates on top of the TaskFolderOpData fields,
 * and appends it to the stream after them.
 */
package de.dorrevia.mtext.clientserver;

/**
 * Task data for getting a list of project templates.
 */
public class TaskGetProjectListData extends TaskFolderOpData
{
    /** filter criteria */
    private long mGroupId = -1;

    public TaskGetProjectListData()
    {
        super(63);
    }

    /**
     * Lets a caller supply its own value to TaskFolderOpData instead of the fixed 63 that the
     * default constructor uses.
     */
    public TaskGetProjectListData(int taskId)
    {
        super(taskId);
    }

    public int getStreamParseableId()
    {
        return 1038;
    }

    public long getGroupId()
    {
        return mGroupId;
    }

    public void setGroupId(long value)
    {
        mGroupId = value;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mGroupId = parser.readLongData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeLongData(mGroupId);
    }
}
