package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * The TaskResultPackSet class using split data packs.
 */
public class TaskResultPackSetSplitData
	extends TaskResultPackSet
{
	/**
	 * The serialization fields.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
	{
	};

	public TaskResultPackSetSplitData(String sTaskId)
	{
		super(sTaskId);
	}

	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);
	}

	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);
	}

	public int getStreamParseableId() 
	{
		return 3032;
	}

	/**
	 * Advances every pack for the next delivery round. Each pack must be a
	 * TaskResultPackSplitData, or the cast throws ClassCastException.
	 */
	public void prepareNextDelivery()
	{
		for (int i=0;i<getCount();i++)
		{
			TaskResultPackSplitData pack = (TaskResultPackSplitData)getPack(i);
			pack.prepareNextDelivery();
		}
	}
	
	/**
	 * Searches in the list of packs for data packs and moves the data packs
	 * to the top of the list.
	 */
	public void sort()
	{
		// lastData counts the packs with data moved to the front so far; the next one found is
		// inserted at that index.
		int lastData=0;
		for (int i=0;i<getCount();i++)
		{
			TaskResultPack p = getPack(i);
			if (p.getPack() != null)
			{
				if (i != lastData)
				{
					remove(i);
					mPackList.add(lastData, p);
				}
				lastData++;
			}
		}
	}
}
