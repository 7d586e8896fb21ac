package de.dorrevia.mtext.clientserver;

import java.util.List;

/**
 * Implementation of the socket-based communication class for tasks requesting
 * exported users
 */
public class TaskGetExportedUsersData extends MTextTaskData
{
	/**
	 * Ignored on the stream when mExportAll is true.
	 */
	private List<String> mGuidList;

	private boolean mExportAll;

	/**
	 * @return <code>true</code> if all users are exported
	 */
	public synchronized boolean isExportAll()
	{
		return mExportAll;
	}

	/**
	 * @param exportAll
	 *            <code>true</code> to export all users
	 */
	public synchronized void setExportAll(boolean exportAll)
	{
		mExportAll = exportAll;
	}

	/**
	 * Initializes a new object
	 */
	public TaskGetExportedUsersData()
	{
		// The task id goes to the superclass; this class adds the export-all flag and, optionally,
		// the guid list.
		super(88);
	}

	/**
	 * @return the stream parseable id of this class
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
	 */
	public int getStreamParseableId()
	{
		return 2042;
	}

	/**
	 * @return the GUIDs
	 */
	public List<String> getGuids()
	{
		return mGuidList;
	}

	/**
	 * @param list
	 *            List with GUIDs to set
	 */
	public void setGuids(List<String> list)
	{
		mGuidList = list;
	}

	/**
	 * Serializes this object
	 * 
	 * @param parser
	 *            stream parser to use
	 * @throws StreamParserException
	 *             thrown if an error occurs while writing
	 */
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);
		// The flag is written first because the reader uses it to decide whether a list follows.
		parser.writeBooleanData(mExportAll);
		if (!mExportAll)
		{
			// The list is sent only for a selective export. With export-all set, nothing follows
			// the flag.
			parser.writeArrayListData(mGuidList);
		}
	}

	/**
	 * Deserializes this object
	 * 
	 * @param parser
	 *            stream parser to use
	 * @throws StreamParserException
	 *             thrown if an error occurs while reading
	 */
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);

		mExportAll = parser.readBooleanData();
		if (!mExportAll)
		{
			mGuidList = parser.readArrayListData();
		}
		else
		{
			// For export-all no list was sent, so any earlier list is cleared instead of being
			// kept.
			mGuidList = null;
		}
	}
}
