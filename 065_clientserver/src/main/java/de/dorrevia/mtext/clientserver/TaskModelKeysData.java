/*
 * Document operation data with no fields of its own; the stream methods only delegate to
 * TaskDocumentOpData.
 */
package de.dorrevia.mtext.clientserver;

/**
 * Task data class for getting the key variables of a template document.
 */
public class TaskModelKeysData extends TaskDocumentOpData
{
    private final static java.io.ObjectStreamField serialPersistentFields[] =
    {

    };

    public TaskModelKeysData()
    {
        super(44);
        // Only the public constructor calls init(); subclasses using the protected constructor do
        // not get this call from here.
        init();
    }

    protected TaskModelKeysData(int taskId)
    {
        super(taskId);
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
        return 1029;
    }
}
