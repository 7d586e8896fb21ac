package de.dorrevia.mtext.clientserver;

/**
 * Task data for getting a list of deployed packages
 */

public class TaskGetPackageNamesData extends MTextTaskData
{
    /**
     * Creates an instance
     */
    public TaskGetPackageNamesData()
    {
        super(66);
    }

    /**
     * Stream id for this class; this task adds no fields of its own.
     */
    public int getStreamParseableId()
    {
        return 1041;
    }
}
