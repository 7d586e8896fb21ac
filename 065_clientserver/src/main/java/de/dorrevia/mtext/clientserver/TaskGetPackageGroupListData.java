/*
 * Carries a single name value for a task that lists deployed package groups. The name is written
 * to the stream after the MTextTaskData fields and read back from the same position.
 */
package de.dorrevia.mtext.clientserver;

/**
 * Task data for getting a list of deployed package groups
 * 
 */

public class TaskGetPackageGroupListData extends MTextTaskData
{

    private String mName;
    
    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    /**
     * Creates an instance
     */
    public TaskGetPackageGroupListData()
    {
        super(67);
    }

    public int getStreamParseableId()
    {
        return 1042;
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        // The name follows the superclass data, so readFromStreamParser must read it at exactly
        // this point.
        parser.writeStringData(mName);
    }

    
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mName = parser.readStringData();
    }

}
