package de.dorrevia.mtext.clientserver;

/**
 * Implementation of the socket-based communication class for tasks requesting
 * the last activation
 */
public class TaskGetLastActivationData extends MTextTaskData
{

	/**
	 * Initializes a new object
	 */
	public TaskGetLastActivationData()
	{
		// This class adds no fields; the request consists of the superclass data and this class's
		// stream id.
		super(92);
	}

	/**
	 * @return the stream parseable id of this class
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
	 */
	public int getStreamParseableId()
	{
		return 2045;
	}
}
