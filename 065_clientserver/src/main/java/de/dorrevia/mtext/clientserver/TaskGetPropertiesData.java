/*
 * Adds no data of its own to TaskDocumentOpData. Both stream methods only delegate, and the empty
 * serialPersistentFields gives Java serialization nothing from this class, so the stream form is
 * exactly the superclass's.
 */
package de.dorrevia.mtext.clientserver;

public class TaskGetPropertiesData extends TaskDocumentOpData
{
    private final static java.io.ObjectStreamField serialPersistentFields[] =
    {

        };

    public TaskGetPropertiesData()
    {
        super(13);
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
        return 1012;
    }
}
