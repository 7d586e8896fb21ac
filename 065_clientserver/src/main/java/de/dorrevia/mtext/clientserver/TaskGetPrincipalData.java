/*
 * Carries one GUID string for a principal lookup task, writing it after the MTextTaskData fields
 * and reading it back in that order. The protected constructor lets subclasses pass their own
 * value to the superclass instead of 28.
 */
package de.dorrevia.mtext.clientserver;

public class TaskGetPrincipalData extends MTextTaskData
{
    protected String mGuid = null;

    /**
     * For Java serialization, names mGuid as the only field this class contributes.
     */
    private final static java.io.ObjectStreamField serialPersistentFields[] =
    {
        new java.io.ObjectStreamField("mGuid", String.class)
    };

    public TaskGetPrincipalData()
    {
        super(28);
    }

    protected TaskGetPrincipalData(int taskExecutorId)
    {
        super(taskExecutorId);
    }

    public void setGuid(String guid)
    {
        mGuid = guid;
    }

    public String getGuid()
    {
        return mGuid;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);

        mGuid = parser.readStringData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);

        parser.writeStringData(mGuid);
    }

    public int getStreamParseableId()
    {
        return 1023;
    }
}
