/*
 * Document task that adds no data of its own: the stream methods only delegate to
 * TaskDocumentOpData. The empty serialPersistentFields leaves Java serialization no field of this
 * class to write.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskResourceVersionListData extends TaskDocumentOpData
{
    private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

    public TaskResourceVersionListData()
    {
        super(87);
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
        return 2041;
    }
}
