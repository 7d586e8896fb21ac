package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The class offers convenient methods for managing children of a certain type.
 * It stores an index mapping if some children are of another type so mapping
 * the indices of the typed children to indices of the real children can be
 * performed efficiently.
 *
 * <p>
 * This class is intended to be used as field by classes implementing {@link de.dorrevia.mtext.editor.model.Element}.
 * </p>
 *
 * @param <T> The class extending {@link Element} of which only children are handled.
 */
public class TypedChildren<T>
{
	private final AbstractDocumentElement mOwner;
	private Class<? extends T> mChildClass;
	private int mCount;
	/**
	 * Null while every child matches, and then mapIndex is identity. Otherwise it holds one entry
	 * per child: the count of non-matching children up to that position. Children [C, X, C] give
	 * [0, 1, 1].
	 */
	private List<Integer> mIndexOffsets;

	public TypedChildren(AbstractDocumentElement owner, Class<T> childClass)
	{
		mOwner = owner;
		mChildClass = childClass;
	}

	private boolean matches(Element child)
	{
		return mChildClass.isAssignableFrom(child.getClass());
	}

	/**
	 * The method must be invoked each time when the {@link AbstractDocumentElement#addChild(int, Element)}
	 * method is called.
	 * @param index the index of the added child
	 * @param child the added child
	 */
	void childAdded(int index, Element child)
	{
		final int offset;
		if (matches(child))
		{
			mCount++;
			offset = 0;
		}
		else
		{
			// Created lazily on the first non-matching child; earlier children all matched, so
			// they get 0.
			if (mIndexOffsets == null)
			{
				// initialize index offsets:
				final int childCount = mOwner.getChildCount();
				mIndexOffsets = new ArrayList<Integer>(childCount);
				for (int i = 0; i < childCount; i++)
				{
					mIndexOffsets.add(Integer.valueOf(0));
				}
			}
			offset = 1;
		}
		if (mIndexOffsets != null)
		{
			int add = offset;
			if (index > 0)
			{
				// The count is cumulative: the previous entry plus this child's own 0 or 1.
				add += mIndexOffsets.get(index - 1);
			}
			mIndexOffsets.add(index, Integer.valueOf(add));
			// Entries after a non-matching child rise by one.
			shiftOffsets(index, offset);
		}
	}
	
	private void shiftOffsets(int index, int offset)
	{
		//
		// shift all indices by the offset after this child
		//
		if (offset != 0)
		{
			for (int i = index + 1; i < mIndexOffsets.size(); i++)
			{
				mIndexOffsets.set(i, mIndexOffsets.get(i) + offset);
			}
		}
	}

	/**
	 * The method must be invoked each time when the {@link AbstractDocumentElement#removeChild(int)}
	 * method is called.
	 * @param index the index of the child to be removed
	 */
	void childRemoved(int index)
	{
		final Element child;
		try
		{
			// An out-of-range index is ignored. This must run before the owner removes the child,
			// because it reads that child.
			child = mOwner.getChild(index);
		}
		catch (IndexOutOfBoundsException e)
		{
			return;
		}
		final boolean matches = matches(child);
		if (matches)
		{
			mCount--;
		}
		if (mIndexOffsets != null)
		{
			mIndexOffsets.remove(index);
			if (!matches)
			{
				// Starting at index - 1 makes the shift begin at index, which after removal holds
				// the former next entry.
				shiftOffsets(index - 1, -1);
			}
		}
	}
	
	int getChildCount()
	{
		return mCount;
	}
	
	T getChild(int index)
	{
		index = mapIndex(index);
		@SuppressWarnings("unchecked")
		final
		T result = (T) mOwner.getChild(index);
		return result;
	}

	/**
	 * Maps the index of the typed children to the index of real children. So the index
	 * may be used directly in {@link AbstractDocumentElement#getChild(int)}.
	 * @param i the index among the typed children
	 * @return the index among all children
	 */
	int mapIndex(int i)
	{
		// Negative indices pass through unchanged.
		if (mIndexOffsets == null|| i < 0)
		{
			return i;
		}
		int offset = 0;
		int prevOffset = -1;
		final int size = mIndexOffsets.size(); 
		// Adds skipped non-matching children until stable: for [0, 1, 1], typed index 1 reads 1
		// and moves to 2, then reads 1 again and stops at 2.
		while (i < size
		&& prevOffset != offset)
		{
			prevOffset = offset;
			offset = mIndexOffsets.get(i);
			i += offset - prevOffset;
		}
		return i;
	}

	/**
	 * Returns the index of the specified element in this list.
	 * First, the last child is checked, afterwards, second last,
	 * then the whole list is iterated.
	 * @param child the expected child
	 * @return index of the element or -1 if not found in this list
	 */
	int getChildIndex(T child)
	{
		// Checks the last child, then the second last, then the rest; returns -1 if the child is
		// not found.
		int found = getChildCount() - 1;
		if (found >= 0 && getChild(found) == child)
		{
			return found;
		}
		if (--found >= 0
		&&	getChild(found) == child)
		{
			return found;
		}
		for (int i = 0; i < found; i++)
		{
			if (getChild(i) == child)
			{
				return i;
			}
		}
		return -1;
	}
}
