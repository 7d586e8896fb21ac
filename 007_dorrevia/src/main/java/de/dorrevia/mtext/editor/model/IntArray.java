/*
 * Growable int array that grows by a fixed step instead of doubling; buildTreePath uses it to
 * record the child indices from a document part up to the document.
 */
package de.dorrevia.mtext.editor.model;

public class IntArray
{
	private int[] mValues;
	private int mSize;
	private int mGrowBy;
	
	public IntArray()
	{
		// Starts with room for 8 values and grows by 4.
		this(8, 4);
	}
	
	public IntArray(int initialCapacity)
	{
		// The step is half the capacity but at least 4: a capacity of 20 grows by 10, a capacity
		// of 6 by 4.
		this(initialCapacity, Math.max(initialCapacity / 2, 4));
	}
	
	public IntArray(int initialSize, int growBy)
	{
		mValues = new int[initialSize];
		mSize = 0;
		mGrowBy = growBy;
	}
	
	static IntArray buildTreePath(AbstractDocumentPart target)
	{
		IntArray result = new IntArray();
		AbstractDocumentPart child = target;
		AbstractDocumentPart parent;
		// Indices are added from the target upward, so index 0 is the target's index in its parent
		// and the last entry is the top-level part's index in the document.
		while((parent = child.getParent()) != null)
		{
			result.add(parent.getChildIndex(child));
			child = parent;
		}
		result.add(target.getDocument().getChildIndex(child));
		return result;
	}
	
	public int get(int index) throws IndexOutOfBoundsException
	{
		if (index >= mValues.length || index < 0)
			throw new IndexOutOfBoundsException("Index out of bounds " + index + " IntArray("
				+ mSize + ")");
		return mValues[index];
	}
	
	public void set(int index, int value) throws IndexOutOfBoundsException
	{
		if (index >= mValues.length || index < 0)
			throw new IndexOutOfBoundsException("Index out of bounds " + index + " IntArray("
				+ mSize + ")");
		mValues[index] = value;
	}
	
	public void add(int value)
	{
		// When full, the array grows by one fixed step, so a capacity of 8 with step 4 becomes 12.
		if (mSize >= mValues.length)
			grow();
		
		mValues[mSize] = value;
		mSize++;
	}
	
	private void grow()
	{
		int[] newValues = new int[mValues.length + mGrowBy];
		for (int i = 0; i < mValues.length; ++i)
			newValues[i] = mValues[i];
		mValues = newValues;
	}
	
	public int size()
	{
		return mSize;
	}
	
	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer("[");
		final int cnt = size();
		// Prints only the first size() values, not the unused capacity.
		for (int i = 0; i < cnt; i++)
		{
			if (i > 0)
				result.append(",");
			result.append(get(i));
		}
		result.append("]");
		return result.toString();
	}
}
