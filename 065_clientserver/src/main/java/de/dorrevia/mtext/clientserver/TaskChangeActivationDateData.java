/*
 * Task data for changing an activation date, holding a package group id and a date as two longs,
 * created with exec id 72. Both longs are streamed after the parent MTextTaskData fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskChangeActivationDateData
	extends MTextTaskData
{
	protected long mPackageGroupId;
	protected long mActivationDate;

	/**
	 * Lists the two long fields as this class's serializable state for Java serialization.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
	{
		new ObjectStreamField("mPackageGroupId", long.class),
		new ObjectStreamField("mActivationDate", long.class)
	};

	public TaskChangeActivationDateData() 
	{ 
		super(72); 
	}
	
	public long getPackageGroupId()
	{
		return mPackageGroupId;
	}
	
	public void setPackageGroupId(long aGroupId)
	{
		mPackageGroupId = aGroupId;
	}
	
	public long getActivationDate()
	{
		return mActivationDate;
	}
	
	public void setActivationDate(long aDate)
	{
		mActivationDate = aDate;
	}
	
	/**
	 * Group id comes before the date on the stream, mirroring writeToStreamParser; both sides must
	 * change together.
	 */
	public void readFromStreamParser(StreamParser aParser) 
		throws StreamParserException
	{
		super.readFromStreamParser(aParser);
		mPackageGroupId = aParser.readLongData();
		mActivationDate = aParser.readLongData();
	}
	
	public void writeToStreamParser(StreamParser aParser) 
		throws StreamParserException
	{
		super.writeToStreamParser(aParser);
		aParser.writeLongData(mPackageGroupId);
		aParser.writeLongData(mActivationDate);
	}
	
	public int getStreamParseableId() { return 2030; }
	
}
