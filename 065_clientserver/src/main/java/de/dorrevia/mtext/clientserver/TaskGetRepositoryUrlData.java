package de.dorrevia.mtext.clientserver;

/**
 * Task data class for getting the repository URL
 */
public class TaskGetRepositoryUrlData extends MTextTaskData
{
    /**
     * Empty: this class contributes no fields to default Java serialization.
     */
    private final static java.io.ObjectStreamField serialPersistentFields[] =
    {

        };

    public TaskGetRepositoryUrlData()
    {
        super(98);
    }

    public int getStreamParseableId()
    {
        return 2051;
    }
}
