package de.dorrevia.mtext.clientserver;

/**
 * Stream representation of a task to retrieve a global list of MUser data 
 * objects from the server side database
 */
public class TaskGetGlobalMUserListData extends MTextTaskData
{
	/**
	 * Constant to retrieve list of users
	 */
	public static final int LIST_USERS = 0;
	
	/**
	 * Constant to retrieve list of roles
	 */
	public static final int LIST_ROLES = 1;
	
	/**
	 * Constant to retrieve list of companies
	 */
	public static final int LIST_COMPANIES = 2;
	
	/**
	 * Constant to retrieve list of role dictionaries
	 */
	public static final int LIST_ROLE_DICTS = 3;
	
	/**
	 * Constant to retrieve list of attribute dictionaries
	 */
	public static final int LIST_ATTR_DICTS = 4;
	
	/**
	 * Constant to retrieve list of attribute definitions
	 */
	public static final int LIST_ATTR_DEFS = 5;
	
	/**
	 * Type of the list to access
	 */
	private int mListType = LIST_USERS;

	/**
	 * Initializes a new object
	 */
	public TaskGetGlobalMUserListData()
	{
		// The task id goes to the superclass; only the list type is added after its fields.
		super(69);
	}

	/**
	 * @return the stream parseable id of this class
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
	 */
	public int getStreamParseableId()
	{
		return 1044;
	}
	
	/**
	 * @return {@link #mListType}
	 */
	public int getListType()
	{
		return mListType;
	}

	/**
	 * @param listType {@link #mListType}
	 */
	public void setListType(int listType)
	{
		// The value is not checked against the LIST_* constants (0 to 5), so any int is stored and
		// sent as given.
		mListType = listType;
	}

	/**
	 * Serializes this object
	 * @param parser stream parser to use
	 * @throws StreamParserException thrown if an error occurs while writing
	 */
	public void writeToStreamParser(StreamParser parser)
					throws StreamParserException
	{
		super.writeToStreamParser(parser);
		
		// This is the only field of this class on the stream, so reading and writing simply mirror
		// each other.
		parser.writeIntData(mListType);
	}
	
	/**
	 * Deserializes this object
	 * @param parser stream parser to use
	 * @throws StreamParserException thrown if an error occurs while reading
	 */
	public void readFromStreamParser(StreamParser parser)
					throws StreamParserException
	{
		super.readFromStreamParser(parser);
		
		mListType = parser.readIntData(); 		
	}
}
