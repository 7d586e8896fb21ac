/*
 * Pairs a value with a flag saying whether it may be overwritten, and sends both through a
 * StreamParser as a boolean followed by an object. Equality and hashing use both fields, so two
 * holders match only when the flags are equal and the values are both null or equal.
 */
package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

/** class containing the additional information of the result attribute
 * entries
 *
 */
public class ResultAttributeInformation implements StreamParseable
{
	protected boolean mCanBeOverWritten;
	protected Object mValue;
	
	public ResultAttributeInformation()
	{
		// The default is a holder that may not be overwritten and has no value.
		this(false,null);
	}
	
	public ResultAttributeInformation(boolean canBeOverWritten, Object value)
	{
		mCanBeOverWritten = canBeOverWritten;
		mValue = value;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The numbers 1231 and 1237 are the values Boolean.hashCode gives for true and false, so
		// the flag hashes the way a Boolean would.
		result = prime * result + (mCanBeOverWritten ? 1231 : 1237);
		result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
		return(result);
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ResultAttributeInformation)
		{
			// Both the value and the flag must match.
			if((mValue == null && ((ResultAttributeInformation)obj).getValue()==null ||
				mValue != null && mValue.equals(((ResultAttributeInformation)obj).mValue)) && ((ResultAttributeInformation)obj).mCanBeOverWritten==mCanBeOverWritten)
			{
				return(true);
			}
			return(false);
		}
		else
		{
			// Any other type falls back to Object's identity comparison.
			return(super.equals(obj));
		}
	}

	public boolean getCanBeOverWritten()
	{
		return(mCanBeOverWritten);
	}
	
	@Override
	public int getStreamParseableId()
	{
		return(3053);
	}
	
	public Object getValue()
	{
		return mValue;
	}

	@Override
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		// The read order must mirror writeToStreamParser: the flag first, then the value.
		mCanBeOverWritten = parser.readBooleanData();
		mValue = parser.readObjectData();
	}
	
	public void setCanBeOverWritten(boolean canBeOverWritten)
	{
		mCanBeOverWritten = canBeOverWritten;
	}
	
	public void setValue(Object value)
	{
		mValue = value;
	}

	@Override
	public ResultAttributeInformation clone()
	{
		// The value is not duplicated, so both holders refer to the same object.
		return(new ResultAttributeInformation(mCanBeOverWritten,mValue));
	}
	
	@Override
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		parser.writeBooleanData(mCanBeOverWritten);
		parser.writeObjectData(mValue);
	}
}
