/*
 * Immutable inclusive range of page numbers, where from is at least 1 and to is at least from.
 * toString prints a single page as "3" and a span as "2-5". A to of Integer.MAX_VALUE prints as
 * "2-*", marking a range without an upper end. Equality and hashing use both bounds.
 */
package de.dorrevia.mtext.api.editor.attachment;

/**
 * A page range implementation holding a from/to value as one range.
 */
public class PageRange
{
	private final int mFrom;
	private final int mTo;

	public PageRange(int from, int to)
	{
		// Rejects 0 and negative values; for example, PageRange(0, 4) throws.
		if (from < 1)
		{
			throw new IllegalArgumentException("The \"from\" parameter in PageRange constructor call must be greater than zero. Actual value " + from);
		}
		// Equal bounds are allowed, so PageRange(3, 3) describes the single page 3.
		if (from > to)
		{
			throw new IllegalArgumentException("The \"to\" parameter must be greater or equal \"from\" in PageRange constructor call." + " Actual from=" + from + ", to=" + to);
		}
		
		mFrom = from;
		mTo = to;
	}

	public int getFrom()
	{
		return mFrom;
	}

	public int getTo()
	{
		return mTo;
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append(mFrom);
		if (mFrom != mTo)
		{
			result.append("-");
			// Integer.MAX_VALUE is printed as "*", so PageRange(2, Integer.MAX_VALUE) becomes
			// "2-*".
			if (mTo < Integer.MAX_VALUE)
			{
				result.append(mTo);
			}
			else
			{
				result.append("*");
			}
		}
		return result.toString();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + mFrom;
		result = prime * result + mTo;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageRange other = (PageRange) obj;
		if (mFrom != other.mFrom)
			return false;
		if (mTo != other.mTo)
			return false;
		return true;
	}
}
