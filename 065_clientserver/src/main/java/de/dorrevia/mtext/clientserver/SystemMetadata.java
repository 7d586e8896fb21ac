/*
 * Carries two workflow metadata values of a single resource, the state and the assignee, and moves
 * them between three forms: plain fields, a MultiProperties map keyed "METADATA.STATE" and
 * "METADATA.ASSIGNEE", and a StreamParser stream. updateFromProperties pulls values in and reports
 * whether anything changed. updateProperties pushes non-null values out. The stream methods write
 * and read the pair in a fixed order.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.MultiProperties;

/**
 * Holds system meta data for a single MText resource.
 *
 */
public class SystemMetadata implements StreamParseable, Cloneable
{
	private String mMetaState;
	private String mMetaAssignee;
	
	public SystemMetadata()
	{
		
	}
	
	public SystemMetadata(String aMetaState, String aMetaAssignee)
	{
		mMetaState = aMetaState;
		mMetaAssignee = aMetaAssignee;
	}
	
	public String getMetaState()
	{
		return mMetaState;
	}
	
	public String getMetaAssignee()
	{
		return mMetaAssignee;
	}
	
	/**
	 * Returns null for any key other than the two metadata keys, while a null key makes the String
	 * switch throw NullPointerException.
	 */
	public String getValue(String aSystemAttribute)
	{
		String retVal = null;
		
		switch (aSystemAttribute)
		{
		case "METADATA.ASSIGNEE":
			retVal = mMetaAssignee;
			break;
		case "METADATA.STATE":
			retVal = mMetaState;
			break;
		}
		
		return retVal;
	}
	
	public void setMetaState(String aMetaState)
	{
		mMetaState = aMetaState;
	}
	
	public void setMetaAssignee(String aMetaAssignee)
	{
		mMetaAssignee = aMetaAssignee;
	}
	
	/**
	 * Each key is compared with Objects.equals, so a null on either side is handled and a
	 * differing value, null included, overwrites the field; e.g. assignee "a" with property "b"
	 * and an unchanged state returns true and changes only the assignee.
	 */
	public boolean updateFromProperties(MultiProperties aProperties)
	{
		boolean isModified = false;
		String tmpString;
		
		tmpString = aProperties.getProperty("METADATA.ASSIGNEE");
		if (!java.util.Objects.equals(tmpString, mMetaAssignee))
		{
			this.mMetaAssignee = tmpString;
			isModified = true;
		}
		
		tmpString = aProperties.getProperty("METADATA.STATE");
		if (!java.util.Objects.equals(tmpString, mMetaState))
		{
			this.mMetaState = tmpString;
			isModified = true;
		}
		
		return isModified;
	}
	
	/**
	 * State is read before assignee, matching writeToStreamParser; changing the order on one side
	 * only swaps the two values.
	 */
	public void readFromStreamParser(StreamParser aParser) throws StreamParserException
	{
		mMetaState = aParser.readStringData();
		mMetaAssignee = aParser.readStringData();
	}
	public void writeToStreamParser(StreamParser aParser) throws StreamParserException
	{
		aParser.writeStringData(mMetaState);
		aParser.writeStringData(mMetaAssignee);
	}
	
	public int getStreamParseableId()
	{
		return 34;
	}
	/**
	 * Writes all non-null attributes to given {@link MultiProperties} using the corresponding system attribute keys.
	 * <div><b>Hash-Key: METADATA.ASSIGNEE</b></div>
	 * <div><b>Hash-Key: METADATA.STATE</b></div>
	 * 
	 * @param aProperties the properties to update
	 */
	public void updateProperties(MultiProperties aProperties)
	{
		// Null fields are skipped, so an existing entry in the target properties is kept rather
		// than cleared.
		if (mMetaAssignee != null)
		{
			aProperties.setProperty("METADATA.ASSIGNEE", mMetaAssignee, true);
		}
		if (mMetaState != null)
		{
			aProperties.setProperty("METADATA.STATE", mMetaState, true);
		}
	}
	
	/**
	 * A shallow Object.clone copy, which is enough because both fields are immutable Strings; the
	 * catch only wraps the checked exception the signature would otherwise require.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalArgumentException("Clone not supported", e);
		}
	}
}
