/*
 * A view over a window of a Java String that hands out its chars as MutableChar holders. elementAt
 * writes into the holder the caller passes in and creates one only when given null. The loops in
 * toString, hashCode and equals therefore allocate a single holder each, passing the returned
 * object back on every step. Substrings share the same String and keep absolute begin and end
 * positions.
 */
package de.dorrevia.mtext.util.diff.string;

import de.dorrevia.mtext.util.diff.core.IDiffString;

import java.util.Objects;

/**
 * <code>IDiffString</code> implementation for Java String objects.
 * 
 *
 */
public class SimpleString implements IDiffString<MutableChar>
{
	
	private final String mStr;
	private final int mBeginIndex;
	private final int mEndIndex;
	
	public SimpleString(String str)
	{
		mStr = str;
		mBeginIndex = 0;
		mEndIndex = mStr.length();
	}
	
	private SimpleString(String str, int beginIndex, int endIndex)
	{
		mStr = str;
		mBeginIndex = beginIndex;
		mEndIndex = endIndex;
	}
	
	@Override
	public int length()
	{
		return mEndIndex - mBeginIndex;
	}

	@Override
	public MutableChar elementAt(int i, MutableChar result)
	{
		// The position is relative to the window. A holder passed in is overwritten, so a caller
		// that keeps an earlier result sees the new char in it.
		char c = mStr.charAt(mBeginIndex + i);
		
		if (result == null) {
			result = new MutableChar();
		}
		
		result.setValue(c);
		
		return result;
	}

	@Override
	public SimpleString substring(int beginIndex, int endIndex)
	{
		// Offsets are relative to this view, so they are shifted by mBeginIndex into absolute
		// positions in the same String.
		return new SimpleString(mStr, mBeginIndex + beginIndex, mBeginIndex + endIndex);
	}
	
	@Override
	public String toString()
	{
		int length = length();
		char[] result = new char[length];
		MutableChar c = null;
		
		for (int i = 0; i < length; i++) {
			c = elementAt(i, c);
			result[i] = c.getValue();

		}
		
		return new String(result);
	}

	@Override
	public int getBeginIndex()
	{
		return mBeginIndex;
	}

	@Override
	public int getEndIndex()
	{
		return mEndIndex;
	}
	
	@Override
	public int hashCode()
	{
		int prime = 31;
		int hash = 1;
		
		int length = length();
		MutableChar element = null;
		
		for (int i = 0; i < length; i++) {
			element = elementAt(i, element);
			// MutableChar hashes to its char value, so "ab" gives 1*31+97 = 128, then 128*31+98 =
			// 4066.
			hash = hash * prime + Objects.hashCode(element);
		}
		
		return hash;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof SimpleString)) {
			return false;
		}

		SimpleString objAsSimpleString = (SimpleString)obj;

		int length = length();
		
		if (length != objAsSimpleString.length()) {
			return false;
		}
		
		MutableChar elementA = null;
		MutableChar elementB = null;
		
		for (int i = 0; i < length; i++) {
			elementA = elementAt(i, elementA);
			elementB = objAsSimpleString.elementAt(i, elementB);
			
			// Char values are compared because elementA and elementB are separate reused holders.
			if (elementA.getValue() != elementB.getValue()) {
				return false;
			}
		}
		
		return true;
	}

}
