/*
 * Task without fields of its own: both stream methods only delegate to SystemTaskData. The empty
 * serialPersistentFields keeps Java serialization from writing any field declared in this class.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskRefreshPackHeaderCacheData extends SystemTaskData
{
    private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

    public TaskRefreshPackHeaderCacheData()
    {
        super(45);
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
        return 2015;
    }
}
