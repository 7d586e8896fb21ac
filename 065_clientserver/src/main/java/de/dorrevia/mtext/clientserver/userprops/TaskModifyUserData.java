package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

/**
 * Object which capsules the information which is transferred from client to server to modify a user.
 *
 */
public class TaskModifyUserData extends TaskUserData 
{
	/** the value for modifying an existing user */
	public static final int ACTION_MODIFY_PROPERTY = 1;
	
	/** the value for adding a new user */
	public static final int ACTION_ADD = 2;
	
	/** the guid of the master user */
	public static final String MASTER_GUID = "000-000-000";
	
	/**
	 * The manner in which the user has to be modified.
	 */
	private int mActionType = ACTION_MODIFY_PROPERTY;

	/** the properties which have to be written into the database */
	private UserProperties mChangedProps; 
	
	/** the id of the user which has to be modified */
	private Object mUserId;

	
	/**
	 * the manner in which the user has to be modified.
	 * 
	 * @return the actionType
	 */
	public int getActionType() 
	{
		return mActionType;
	}


	/**
	 * the manner, in which the user has to be modified.
	 * 
	 * @param actionType the actionType to set
	 */
	public void setActionType(int actionType) 
	{
		mActionType = actionType;
	}

	/**
	 * Get the properties, which should be changed in the database.
	 * 
	 * @return the changedProps
	 */
	public UserProperties getChangedProps() 
	{
		return mChangedProps;
	}


	/**
	 * Set the properties, which should be changed in the database.
	 * 
	 * @param changedProps the changedProps to set
	 */
	public void setChangedProps(UserProperties changedProps) 
	{
		mChangedProps = changedProps;
	}


	/**
	 * Get the Id of the user, which has to be modified.
	 * 
	 * @return the mUserId
	 */
	public Object getUserId()
	{
		return mUserId;
	}


	/**
	 * Set the Id of the user, which has to be modified.
	 * 
	 * @param userGuid the Id to set
	 */
	public void setUserId(Object userGuid) 
	{
		mUserId = userGuid;
	}


	/**
	 * Constructor
	 * 
	 */
	public TaskModifyUserData(int actionType, UserProperties changedProps, String userGuid) 
	{
		super(83);
		mActionType= actionType;
		mChangedProps = changedProps;
		mUserId = userGuid;
	}
	
	/**
	 * Constructor
	 * 
	 */
	public TaskModifyUserData()
	{
		// The action type stays ACTION_MODIFY_PROPERTY and the properties stay null until they are
		// set or read.
		super(83);
	}

	@Override
	public int getStreamParseableId()
	{
		return 1048;
	}

	public void setListType(int listType) 
	{
		this.mActionType = listType;
	}

	@Override
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);
		
		// Write order: user ID, action type, then a presence flag followed by the properties.
		// readFromStreamParser must mirror this order exactly.
		parser.writeObjectData(mUserId);
		parser.writeIntData(mActionType);	
		
		// The flag lets null properties round-trip without writing a body.
		if(mChangedProps != null)
		{
			parser.writeBooleanData(true);
			
			mChangedProps.writeToStreamParser(parser);
		}
		else
		{
			parser.writeBooleanData(false);
		}
	}

	@Override
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);

		mUserId = parser.readObjectData();
		mActionType = parser.readIntData();

		if(parser.readBooleanData() == true)
		{
			// An existing instance is reused and filled in place. Otherwise one is created for the
			// object type that super just read, which is why super must run first.
			if(mChangedProps == null)
			{
				mChangedProps = UserProperties.createProperties(getObjectType());
			}
			mChangedProps.readFromStreamParser(parser);
		}
		else
		{
			// A false flag clears any properties held before the read.
			mChangedProps = null;
		}
	}
}
