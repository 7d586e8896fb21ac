package de.dorrevia.mtext.clientserver;

/** Task data class for getting a list of MText document statistics.*/
public class TaskGetStatisticsListData extends MTextTaskData
{
    public TaskGetStatisticsListData()
    {
        super(114);
    }

    /**
     * Stream id; the request carries only the MTextTaskData fields.
     */
    public int getStreamParseableId()
    {
        return 2063;
    }
}
