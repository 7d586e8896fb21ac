/*
 * Holds an attribute name and a value of any type for tasks that select objects by attribute,
 * streaming the name first and then the value after the base fields. Because the value is written
 * as a generic object, it must be of a type the StreamParser can write and read back.
 */
package de.dorrevia.mtext.clientserver;

/**
 * Base task for selecting objects by an attribute value.
 */
public abstract class TaskGetByAttributeValueData
        extends MTextTaskData
{
    public TaskGetByAttributeValueData(int taskId)
    {
        super(taskId);
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.readFromStreamParser(parser);

        mAttributeName = parser.readStringData();
        // The value comes back as a plain Object, so callers must cast it to the type they expect.
        mAttributeValue = parser.readObjectData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.writeToStreamParser(parser);

        parser.writeStringData(mAttributeName);
        parser.writeObjectData(mAttributeValue);
    }

    public String getAttributeName()
    {
        return mAttributeName;
    }

    public void setAttributeName(
            String attributeName)
    {
        mAttributeName = attributeName;
    }

    public Object getAttributeValue()
    {
        return mAttributeValue;
    }

    public void setAttributeValue(
            Object attributeValue)
    {
        mAttributeValue = attributeValue;
    }

    private String mAttributeName;
    private Object mAttributeValue;
}
