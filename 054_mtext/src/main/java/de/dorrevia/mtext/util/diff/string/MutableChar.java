package de.dorrevia.mtext.util.diff.string;

/**
 * Mutable version of a char primitive. This can be used as a string char for exhaustive comparisons using the 
 * Greedy SES or Myers algorithm.
 *
 */
public class MutableChar
{

	/**
	 * SimpleString.elementAt reuses one instance, so a held reference changes when the next
	 * element is read.
	 */
	private char mValue;

	public char getValue()
	{
		return mValue;
	}

	public void setValue(char value)
	{
		mValue = value;
	}

	@Override
	public int hashCode()
	{
		return (int)mValue;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof MutableChar && getValue() == ((MutableChar)obj).getValue();
	}
	
	@Override
	public String toString()
	{
		return "" + mValue;
	}
	
}
