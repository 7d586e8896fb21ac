/*
 * Adds a last-changed timestamp and an ignore-changes flag to the document operation data used for
 * locking. Both follow the TaskDocumentOpData fields on the stream, the timestamp as a generic
 * object and the flag as a boolean. The protected constructor lets subclasses supply their own
 * superclass value instead of 59.
 */
package de.dorrevia.mtext.clientserver;

import java.util.Date;

/**
 * Task data class for locking a MText document.
 */
public class TaskLockDocumentData extends TaskDocumentOpData
{
    /**
     * Last changed timestamp of the document the lock is intended for.
     */
    protected Date mChangedTimestamp;
    
    /**
     * Whether changes of the document are ignored.
     */
    protected boolean mIgnoreChanges;

    /**
     * For Java serialization, limits this class's persisted fields to the two declared here.
     */
    private final static java.io.ObjectStreamField serialPersistentFields[] =
    {
        new java.io.ObjectStreamField("mChangedTimestamp", Date.class),
        new java.io.ObjectStreamField("mIgnoreChanges", boolean.class),
        };

    public TaskLockDocumentData()
    {
        super(59);
    }

    protected TaskLockDocumentData(int id)
    {
        super(id);
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);

        // Cast to Date, so a stream holding another object type at this position fails with a
        // ClassCastException.
        mChangedTimestamp = (Date) parser.readObjectData();
        mIgnoreChanges = parser.readBooleanData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);

        parser.writeObjectData(mChangedTimestamp, 23);
        parser.writeBooleanData(mIgnoreChanges);
    }

    public int getStreamParseableId()
    {
        return 2024;
    }

    public void setChangedTimestamp(Date value)
    {
        mChangedTimestamp = value;
    }

    public Date getChangedTimestamp()
    {
        return mChangedTimestamp;
    }

    public void setIgnoreChanges(boolean value)
    {
        mIgnoreChanges = value;
    }

    public boolean isIgnoreChanges()
    {
        return mIgnoreChanges;
    }
}
