package de.dorrevia.mtext.clientserver;

/** Task for returning user based on the given profile attribute and value. */
public class TaskGetUsersByAttributeValueData extends TaskGetByAttributeValueData
{
    public TaskGetUsersByAttributeValueData(String attributeName, Object attributeValue)
    {
        // Chains to the no-argument constructor first so the task id is set before the attributes.
        this();
        setAttributeName(attributeName);
        setAttributeValue(attributeValue);
    }

    public TaskGetUsersByAttributeValueData()
    {
        super(117);
    }

    public int getStreamParseableId()
    {
        return 1054;
    }
}
