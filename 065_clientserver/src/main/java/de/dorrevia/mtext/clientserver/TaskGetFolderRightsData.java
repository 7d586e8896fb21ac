package de.dorrevia.mtext.clientserver;

/**
 * Stream representation of a task to retrieve folder rights
 * 
 */
public class TaskGetFolderRightsData extends MTextTaskData
{
	/**
	 * Constant to check for the current user's rights
	 */
	public static final int RIGHTS_ACTIVE_USER = 0;

	/**
	 * Constant to check for the rights of all users in the system
	 */
	public static final int RIGHTS_ALL_USERS = 1;

	/**
	 * Constant to check for the rights of all roles in the system
	 */
	public static final int RIGHTS_ALL_ROLES = 2;

	/**
	 * ID of the folder
	 */
	private long mFolderId;

	/**
	 * Check content hub rights on the folder
	 */
	private boolean checkContentHubRights = false;
	
	/**
	 * Entity to check rights for
	 */
	private int mRightsFor = RIGHTS_ACTIVE_USER;

	/**
	 * Initializes a new object
	 */
	public TaskGetFolderRightsData()
	{
		// The task id goes to the superclass; the folder id, target and content hub flag follow.
		super(68);
	}

	/**
	 * @return the stream parseable id of this class
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
	 */
	public int getStreamParseableId()
	{
		return 1043;
	}

	/**
	 * @return Returns the mFolderId.
	 */
	public long getFolderId()
	{
		return mFolderId;
	}

	/**
	 * @param folderId
	 *            The mFolderId to set.
	 */
	public void setFolderId(long folderId)
	{
		mFolderId = folderId;
	}
	
	/**
	 * @return {@link #checkContentHubRights}
	 */
	public boolean getCheckContentHubRights()
	{
		return checkContentHubRights;
	}

	/**
	 * @param value {@link #checkContentHubRights}
	 */
	public void setCheckContentHubRights( boolean value )
	{
		checkContentHubRights = value;
	}

	/**
	 * Serializes this object
	 * 
	 * @param parser
	 *            stream parser to use
	 * @throws StreamParserException
	 *             thrown if an error occurs while writing
	 */
	public void writeToStreamParser(StreamParser parser)
			throws StreamParserException
	{
		super.writeToStreamParser(parser);
		// The field order must match readFromStreamParser: folder id, rights target, content hub
		// flag.
		parser.writeLongData(mFolderId);
		parser.writeIntData(mRightsFor);
		parser.writeBooleanData(this.checkContentHubRights);
	}

	/**
	 * Deserializes this object
	 * 
	 * @param parser
	 *            stream parser to use
	 * @throws StreamParserException
	 *             thrown if an error occurs while reading
	 */
	public void readFromStreamParser(StreamParser parser)
			throws StreamParserException
	{
		super.readFromStreamParser(parser);
		mFolderId = parser.readLongData();
		// The value is taken as sent and is not checked against the RIGHTS_* constants.
		mRightsFor = parser.readIntData();
		this.checkContentHubRights = parser.readBooleanData();
	}

	/**
	 * @return {@link #mRightsFor}
	 */
	public int getRightsFor()
	{
		return mRightsFor;
	}

	/**
	 * @param rightsFor
	 *            the {@link #mRightsFor} to set
	 */
	public void setRightsFor(int rightsFor)
	{
		// Any int is accepted, but the RIGHTS_* constants (0 to 2) are the values this class
		// defines.
		mRightsFor = rightsFor;
	}

}
