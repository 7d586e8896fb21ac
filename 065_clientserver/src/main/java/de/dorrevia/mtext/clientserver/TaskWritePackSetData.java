/*
 * Holds a byte payload, a long install value and two flags as the data of one task, and moves them
 * to and from a StreamParser. readFromStream is a separate way to fill the payload from a raw
 * InputStream. readFromStreamParser and writeToStreamParser must keep one field order: the
 * superclass fields, then bytes, long, boolean, boolean.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TaskWritePackSetData extends MTextTaskData
{
    /**
     * Chunk size for each read in readFromStream; it changes only how many read calls are made,
     * not the bytes collected.
     */
    protected final static int BUFFER_SIZE = 1024;

    protected byte[] mData = null;
    protected long mInstallDate = 0;

    /**
     * Flag to ignore dependencies.
     */
    private boolean mIgnoreDependencies;

    /**
     * Flag to specify that the package is created by repository sync.
     */
    private boolean mCreatedByRepoSync;

    public TaskWritePackSetData()
    {
        super(24);
    }

    public byte[] getData()
    {
        return mData;
    }

    public void setData(byte[] value)
    {
        mData = value;
    }

    public void readFromStream(InputStream input)
        throws IOException
    {
        // Collects the whole stream in memory; the input is not closed here, so the caller keeps
        // ownership of it.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];

        int size;
        // read returns -1 at end of stream, which ends the loop; a 2500-byte input is read as
        // 1024, 1024 and 452 bytes, then -1.
        while ((size = input.read(buffer)) > 0)
            stream.write(buffer, 0, size);
        // Replaces any earlier payload; an empty stream gives an empty array, not null.
        mData = stream.toByteArray();
    }

    public long getInstallDate()
    {
        return mInstallDate;
    }

    public void setInstallDate(long value)
    {
        mInstallDate = value;
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        // The read order must mirror writeToStreamParser exactly, or every later field is taken
        // from the wrong bytes.
        super.readFromStreamParser(parser);
        mData = parser.readBytesData();
        mInstallDate = parser.readLongData();
        mIgnoreDependencies = parser.readBooleanData();
        mCreatedByRepoSync = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        // Written in the same order readFromStreamParser reads: payload, install value, ignore
        // flag, repository sync flag.
        parser.writeBytesData(mData);
        parser.writeLongData(mInstallDate);
        parser.writeBooleanData(mIgnoreDependencies);
        parser.writeBooleanData(mCreatedByRepoSync);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStreamParseableId()
    {
        return 1020;
    }

    public boolean isIgnoreDependencies()
    {
        return mIgnoreDependencies;
    }

    public void setIgnoreDependencies(boolean ignoreDependencies)
    {
        mIgnoreDependencies = ignoreDependencies;
    }

    /**
     * @param createdByRepoSync The flag to specify that the package is created
     *                          by repository sync.
     */
    public void setCreatedByRepoSync(boolean createdByRepoSync)
    {
        mCreatedByRepoSync = createdByRepoSync;
    }

    /**
     * @return The flag to specify that the package is created by repository sync.
     */
    public boolean isCreatedByRepoSync()
    {
        return mCreatedByRepoSync;
    }
}
