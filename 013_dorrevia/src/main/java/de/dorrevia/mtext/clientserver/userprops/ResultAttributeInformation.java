/*
 * Pairs a value with a flag telling whether it may be overwritten, and compares, hashes, copies
 * and streams the two together.
 */
package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

public class ResultAttributeInformation implements StreamParseable
{
	public ResultAttributeInformation()
	{
		this(false, null);
	}
	public ResultAttributeInformation(boolean canBeOverWritten, Object value)
	{
		mCanBeOverWritten	= canBeOverWritten;
		mValue				= value;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the hash codes Boolean gives true and false, so equal pairs hash
		// alike.
		result = prime * result + (mCanBeOverWritten ? 1231 : 1237);
		result = prime * result + (mValue == null ? 0 : mValue.hashCode());
		return result;
	}

	/**
	 * Equal only when both values are null or equal and the flags match; any other type falls back
	 * to Object identity, which is false.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ResultAttributeInformation)
		{
			if(((mValue == null && ((ResultAttributeInformation)obj).getValue() == null) || 
			   (mValue != null && mValue.equals(((ResultAttributeInformation)obj).mValue))) &&
			   ((ResultAttributeInformation)obj).mCanBeOverWritten == mCanBeOverWritten)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return super.equals(obj);
		}
	}
	
	public boolean getCanBeOverWritten()
	{
		return mCanBeOverWritten;
	}
	
	public int getStreamParseableId()
	{
		return 3053;
	}
	
	public Object getValue()
	{
		return mValue;
	}
	
	/**
	 * Reads the flag before the value, the same order writeToStreamParser writes them; changing
	 * one side alone breaks round trips.
	 */
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		mCanBeOverWritten	= parser.readBooleanData();
		mValue				= parser.readObjectData();
	}
	
	public void setCanBeOverWritten(boolean canBeOverWritten)
	{
		mCanBeOverWritten = canBeOverWritten;
	}
	public void setValue(Object value)
	{
		mValue = value;
	}
	
	/**
	 * Shallow copy: the new instance holds the same value reference.
	 */
	@Override
	public ResultAttributeInformation clone()
	{
		return new ResultAttributeInformation(mCanBeOverWritten, mValue);
	}
	
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		parser.writeBooleanData(mCanBeOverWritten);
		parser.writeObjectData(mValue);
	}
	
	protected boolean	mCanBeOverWritten;
	protected Object	mValue;
}
