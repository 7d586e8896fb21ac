/*
 * Document operation data that adds no fields. Both stream methods just delegate to
 * TaskDocumentOpData, so its stream form is that of the superclass.
 */
package de.dorrevia.mtext.clientserver;

/**
 * Task data class for getting information about a variable in a template document.
 */
public class TaskModelVarInfoData extends TaskDocumentOpData
{
    private final static java.io.ObjectStreamField serialPersistentFields[] =
    {

        };

    public TaskModelVarInfoData()
    {
        super(46);
        // Only this public constructor runs init(); the protected one leaves it out.
        init();
    }

    protected TaskModelVarInfoData(int taskId)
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
        return 1030;
    }
}
