package de.dorrevia.mtext.clientserver;

/** Task for returning roles based on the given profile attribute and value. */
public class TaskGetRolesByAttributeValueData extends TaskGetByAttributeValueData
{
    public TaskGetRolesByAttributeValueData(String attributeName, Object attributeValue)
    {
        // Chains to the no-argument constructor first so the task id is set before the attributes.
        this();
        setAttributeName(attributeName);
        setAttributeValue(attributeValue);
    }

    public TaskGetRolesByAttributeValueData()
    {
        super(118);
    }

    public int getStreamParseableId()
    {
        return 1055;
    }
}
