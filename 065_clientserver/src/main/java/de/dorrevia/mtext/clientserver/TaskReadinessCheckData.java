/*
 * Task with no fields of its own, passing 119 up the chain and reporting stream id 2066.
 */
package de.dorrevia.mtext.clientserver;

public class TaskReadinessCheckData extends MTextTaskData
{
    public TaskReadinessCheckData()
    {
        super(119);
    }

    public int getStreamParseableId()
    {
        return 2066;
    }
}
