package de.dorrevia.mtext.clientserver;

/** This task returns a list of running activations */
public class TaskGetRunningActivationsData extends MTextTaskData
{
    public TaskGetRunningActivationsData()
    {
        super(102);
    }


    /**
     * Stream id for this class; no fields beyond those of MTextTaskData.
     */
    public int getStreamParseableId()
    {
        return 2055;
    }

}
