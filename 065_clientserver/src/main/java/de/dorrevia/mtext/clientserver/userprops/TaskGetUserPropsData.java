/*
 * Task data that requests selected properties for a list of user ids, with the execution id fixed
 * at 82. Serialisation writes the base fields, then the id list, then the property list, and
 * reading consumes them in that same order.
 */
package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.List;

public class TaskGetUserPropsData extends TaskUserData 
{
	private List<UserProperty<?>> mRequiredProps;
	private List<Object> mUserIDs;

	/**
	 * @return the mRequiredProps
	 */
	public List<UserProperty<?>> getRequiredProps() 
	{
		return(mRequiredProps);
	}
	
	/**
	 * @param requiredProps the required props
	 */
	public void setRequiredProps(List<UserProperty<?>> requiredProps) 
	{
		mRequiredProps = requiredProps;
	}

	/**
	 * get the list of user IDs.
	 * 
	 * @return the user IDs
	 */
	public List<Object> getUserIDs() 
	{
		return mUserIDs;
	}


	/**
	 * @param userIDs the userID to set
	 */
	public void setUserIDs(List<Object> userIDs) 
	{
		mUserIDs = userIDs;
	}

	/**
	 * An empty serialPersistentFields array tells Java serialization to write no default fields
	 * for this class.
	 */
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

	/**
	 * Constructor
	 * 
	 */
	public TaskGetUserPropsData() 
	{
		super(82);
	}	

	@Override
	public int getStreamParseableId()
	{
		return 2039;
	}
	
	@Override
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);
		// setUserIDs must have received an ArrayList, because this cast throws ClassCastException
		// otherwise. getKeyId passes 1 for name-keyed object types and 2 for PARTICIPANT.
		parser.writeArrayListData((ArrayList<Object>) mUserIDs, getKeyId());
		parser.writeArrayListData(mRequiredProps);
	}
	
	@Override
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);
		mUserIDs = parser.readArrayListData();
		mRequiredProps = parser.readArrayListData();
	}
}
