/*
 * Task naming one activation package group by its long id. The id is written after the inherited
 * task fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * <p>
 * Task for removing an activation package
 * </p>
 */

public class TaskRemoveActivationPackageData extends MTextTaskData
{
    /**
     * Stays 0 until setPackageGroupId or readFromStreamParser sets it, since Java starts long
     * fields at 0.
     */
    protected long mPackageGroupId;
    /**
     * Java serialization of this class's own fields covers only the group id.
     */
    private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mPackageGroupId",
            long.class)};

    public TaskRemoveActivationPackageData()
    {
        super(71);
    }

    public long getPackageGroupId()
    {
        return mPackageGroupId;
    }

    public void setPackageGroupId(long value)
    {
        mPackageGroupId = value;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // Must be read at the same position where writeToStreamParser writes it, right after the
        // parent's fields.
        mPackageGroupId = parser.readLongData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeLongData(mPackageGroupId);
    }

    public int getStreamParseableId()
    {
        return 2029;
    }
}
