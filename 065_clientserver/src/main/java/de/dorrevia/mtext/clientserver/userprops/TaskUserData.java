package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.MTextTaskData;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

/**
 * abstract base class for requests which segment the users.
 *
 */
public abstract class TaskUserData extends MTextTaskData
{

	private ObjectType mObjectType;

	@Override
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);
		// The int is an ObjectType ordinal. A value outside the enum range throws
		// ArrayIndexOutOfBoundsException.
		mObjectType = ObjectType.values()[parser.readIntData()];
	}
	
	@Override
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);
		// The object type must be set before writing; a null one throws NullPointerException.
		parser.writeIntData(mObjectType.ordinal());
	}
	
	/**
	 * Constructor
	 * 
	 * @param execId
	 */
	public TaskUserData(int execId) 
	{
		super(execId);
	}
	
	/**
	 * gets the id (guid or name) from which the target element is specified.
	 * 
	 * @return 1 for name based, 2 for guid based, 0 otherwise
	 */
	int getKeyId()
	{
		// Throws NullPointerException when the object type is unset. All current constants are
		// listed, so 0 comes only from a constant not listed here.
		switch(mObjectType)
		{
		case DEPARTMENT:
		case COMPANY:
		case ROLE_DICTIONARY:
		case ATTR_DICTIONARY:
		case ATTRIBUTE_DEF:
		case ROLE: return 1;
		case PARTICIPANT: return 2;
		}
		return 0;
	}
	
	/**
	 * get the component this user data belongs to.
	 * 
	 * @return
	 */
	public ObjectType getObjectType() 
	{
		return mObjectType;
	}

	/**
	 * Set the component which the data relates to.
	 * 
	 * @param objectType the objectType to set
	 */
	public void setObjectType(ObjectType objectType) 
	{
		this.mObjectType = objectType;
	}


}
