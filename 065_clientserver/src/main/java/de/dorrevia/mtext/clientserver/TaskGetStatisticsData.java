/*
 * Adds nothing to SystemTaskData except a fixed superclass value and its own stream id. The read
 * and write overrides only delegate, so the stream content is exactly the superclass's.
 */
package de.dorrevia.mtext.clientserver;

/** Task data class for getting MText document statistics. */
public class TaskGetStatisticsData extends SystemTaskData
{
    private final static java.io.ObjectStreamField serialPersistentFields[] =
    {
    };

    public TaskGetStatisticsData()
    {
        super(19);
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
    }

    public int getStreamParseableId()
    {
        return 1013;
    }
}
