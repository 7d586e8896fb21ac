/*
 * Task with no fields of its own, sent under task id 107 and stream id 2058.
 */
package de.dorrevia.mtext.clientserver;

public class TaskGetActivationStatsData
    extends	MTextTaskData
{
    public TaskGetActivationStatsData()
    {
        super(107);
    }

    @Override
    public int getStreamParseableId()
    {
        return 2058;
    }
}
