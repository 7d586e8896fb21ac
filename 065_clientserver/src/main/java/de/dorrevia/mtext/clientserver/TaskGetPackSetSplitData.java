package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * Extended task representation to request a pack set for a specified folder
 * which will be delivered in parts.
 */
public class TaskGetPackSetSplitData extends TaskGetPackSetData
{
	/**
	 * Constant to define that no maximum binary file size is specified
	 */
	public static final int NO_SPLIT = -1;
	
	/**
	 * Constant to retrieve a maximum binary file size of 256 KByte
	 */
	public static final int SPLIT_256KB = 256 * 1024;
	
	/**
	 * maximum size of a single binary file. <code>-1</code> defines that the
	 * pack set should by retrieved as whole.
	 */
	protected long mMaxBinSize;
	
	/**
	 * Result of the previous pack set delivery
	 */
	protected TaskResultPackSetSplitData mPrevResultPackSet;

	/**
	 * This lists only the fields this subclass adds. The inherited fields come from the superclass
	 * list.
	 */
	private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mMaxBinSize", long.class),
			new ObjectStreamField("mPrevResultPackSet", TaskResultPackSetSplitData.class)};
	
	/**
	 * Initializes a new task instance
	 */
	public TaskGetPackSetSplitData()
	{
		// This passes its own task id through the protected superclass constructor. The superclass
		// payload stays the same.
		super(62);
	}
	
	/**
	 * Specifies the maximum size of a single delivered binary file.
	 * @param val maximum size to deliver in binary files
	 */
	public void setMaxBinarySize(long val)
	{
		// NO_SPLIT (-1) means no size limit. SPLIT_256KB is 256 * 1024 = 262144 bytes.
		mMaxBinSize = val;
	}
	
	/**
	 * @return binary size to split binary files to
	 */
	public long getMaxBinarySize()
	{
		return mMaxBinSize;
	}
	
	/**
	 * Specifies the {@link TaskResultPackSetSplitData} result resulting from the
	 * last delivery of the splitted pack set. This result is used to access the
	 * interim state of the last delivery (last invalidated packages, recreated pack
	 * versions after a package has been committed,...).
	 * 
	 * @param val {@link TaskResultPackSetSplitData} of the previous task result
	 */
	public void setPreviousTaskResultPackSetSplitData(TaskResultPackSetSplitData val)
	{
		// Null is accepted and means there was no previous delivery.
		mPrevResultPackSet = val;
		if (mPrevResultPackSet != null)
		{
			// This changes the object passed in, so the caller's result is prepared for the next
			// delivery by this call.
			mPrevResultPackSet.prepareNextDelivery();
		}
	}
	
	/**
	 * @return {@link TaskResultPackSetSplitData} result resulting from the
	 *         last delivery of the splitted pack set. This result is used to access the
	 *         interim state of the last delivery (last invalidated packages, recreated pack
	 *         versions after a package has been committed,...)
	 */
	public TaskResultPackSetSplitData getPreviousTaskResultPackSetSplitData()
	{
		return mPrevResultPackSet; 
	}

    /**
     * @param parser {@link StreamParser} used while reading
     * @see MTextTaskData#readFromStreamParser(StreamParser)
     */
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);
		// The superclass fields come first, then the size, then the previous result. This mirrors
		// writeToStreamParser.
		mMaxBinSize = parser.readLongData();
		// The cast fails if the stream holds a different object type in this slot. Null passes the
		// cast.
		mPrevResultPackSet = (TaskResultPackSetSplitData)parser.readObjectData();
	}

    /**
     * @param parser {@link StreamParser}
     * @see MTextTaskData#writeToStreamParser(StreamParser)
     */
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);
		parser.writeLongData(mMaxBinSize);
		// The extra argument is given only on the write side; the reader does not take it.
		parser.writeObjectData(mPrevResultPackSet,
		        3032);
	}

    /**
     * @return the stream parseable id of this class
     * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
     */
    public int getStreamParseableId()
    {
        return 2027;
    }

	/**
	 * @return string representation of this object
	 * @see de.dorrevia.mtext.clientserver.TaskGetPackSetData#toString()
	 */
	public String toString()
	{
		// Extends the superclass text with the size limit and the previous result.
		return super.toString() + " " + mMaxBinSize + " " + mPrevResultPackSet;
	}
}
