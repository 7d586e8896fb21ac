package de.dorrevia.mtext.clientserver;

/**
 * Implementation of the socket-based communication class for tasks requesting
 * an exported user
 */
public class TaskGetExportedMUserData extends MTextTaskData
{

	/**
	 * user guid to be exported
	 */
	private String mGuid;

	/**
	 * <code>true</code> if the system configuration should be included in the export
	 */
	private boolean mIncludeSystemConfiguration;

	/**
	 * Initializes a new object
	 */
	public TaskGetExportedMUserData()
	{
		// The task id goes to the superclass; the guid and the flag are appended after its fields.
		super(76);
	}

	/**
	 * @return the stream parseable id of this class
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
	 */
	public int getStreamParseableId()
	{
		return 2033;
	}

	/**
	 * @return the guid
	 */
	public String getGuid()
	{
		return mGuid;
	}

	/**
	 * @param guid
	 *            the guid to set
	 */
	public void setGuid(String guid)
	{
		mGuid = guid;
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
		// The guid is written before the flag, and readFromStreamParser reads them in the same
		// order.
		super.writeToStreamParser(parser);

		parser.writeStringData(mGuid);
		parser.writeBooleanData(mIncludeSystemConfiguration);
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

		mGuid = parser.readStringData();

		// The flag is read last because it was written last.
		mIncludeSystemConfiguration = parser.readBooleanData();
	}

	public boolean isIncludeSystemConfiguration()
	{
		return mIncludeSystemConfiguration;
	}

	public void setIncludeSystemConfiguration(boolean includeSystemConfiguration)
	{
		mIncludeSystemConfiguration = includeSystemConfiguration;
	}
}
