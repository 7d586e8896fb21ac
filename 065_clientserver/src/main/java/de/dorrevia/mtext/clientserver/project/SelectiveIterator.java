package de.dorrevia.mtext.clientserver.project;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over only those elements of the source list that are instances of
 * the given class.
 */
public class SelectiveIterator implements Iterator
{

	private int mCursor;
	/** Index into mSource of the element last returned by next. */
	private int mLast;
	private final List mSource;
	private Class mClazz;

	/**
	 * The list is not copied, so changes to it show up during iteration.
	 */
	SelectiveIterator(List source, Class clazz)
	{
		mSource = source;
		mClazz = clazz;

		mCursor = 0;
	}

	public boolean hasNext()
	{
		return hasNextInternal();
	}

	/** Moves the cursor forward to the next matching element, if any. */
	private boolean hasNextInternal()
	{
		Object item = null,
		result = null;

		if (mCursor >= mSource.size())
		{
			return false;
		}

		// The cursor stops on a match without advancing; next moves past it. For [A, x, B] with A
		// and B matching: next returns A (cursor 1), then skips x and returns B (cursor 3).
		do
		{
			item = mSource.get(mCursor);
			if (mClazz.isInstance(item))
			{
				result = mClazz.cast(item);
			}
			else
			{
				mCursor++;
			}
		}
		while (result == null && mCursor < mSource.size());

		return result != null;
	}

	public Object next()
	{
		if (hasNextInternal())
		{
			Object result = mSource.get(mCursor);
			mLast = mCursor;
			mCursor++;
			return result;
		}
		return null;
	}

	public void remove()
	{
		mSource.remove(mLast);
		if (mLast < mCursor)
		{
			mCursor--;
		}
		hasNextInternal();
	}
}
