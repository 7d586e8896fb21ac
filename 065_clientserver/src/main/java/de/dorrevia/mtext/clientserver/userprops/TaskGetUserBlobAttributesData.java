/*
 * Task data that carries a user id and a list of integer attribute ids, placed on the stream after
 * the base task fields and the object type. The constructor fixes the execution id at 85. Both
 * fields stay null until a setter or readFromStreamParser fills them.
 */
package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.util.List;

/**
 * Loader for user blob attributes
 *
 */
public class TaskGetUserBlobAttributesData extends TaskUserData 
{
	private Object mUserID;
	private List<Integer> mRequiredAttrs;

	/**
	 * @param userGUID the userGUID to set
	 */
	public void setUserGUID(Object  userGUID) {
		mUserID = userGUID;
	}

	/**
	 * @param requiredAttrs the requiredAttrs to set
	 */
	public void setRequiredAttrs(List<Integer> requiredAttrs) {
		this.mRequiredAttrs = requiredAttrs;
	}
	
	@Override
	public void readFromStreamParser(StreamParser parser) throws StreamParserException 
	{
		super.readFromStreamParser(parser);
		
		// Fields are read in the same order writeToStreamParser emits them: the user id first,
		// then the attribute list.
		mUserID = parser.readObjectData();
		mRequiredAttrs = parser.readArrayListData();
	}

	@Override
	public void writeToStreamParser(StreamParser parser) throws StreamParserException 
	{
		super.writeToStreamParser(parser);
		
		parser.writeObjectData(mUserID);
		parser.writeArrayListData(mRequiredAttrs);
	}

	/**
	 * Constructor 
	 */
	public TaskGetUserBlobAttributesData() 
	{
		super(85);
	}

	/**
	 * @return the userGUID
	 */
	public Object getUserID() 
	{
		return mUserID;
	}

	/**
	 * @return the requiredAttrs
	 */
	public List<Integer> getRequiredAttrs() 
	{
		return mRequiredAttrs;
	}

	@Override
	public int getStreamParseableId() 
	{
		return 2040;
	}

}
