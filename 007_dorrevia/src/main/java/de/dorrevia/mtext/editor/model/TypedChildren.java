/*
 * Views the children of an owner element that are instances of one class, subclasses included, as
 * a dense list indexed from zero. It counts the matching children. From the first non-matching
 * child added, it also keeps, for every owner position p, the number of non-matching children at
 * positions 0 to p. mapIndex uses these counts to turn a typed index into an owner index.
 * childAdded and childRemoved must be called as the owner's children change, and childRemoved
 * while the child is still there, since it reads the child back.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.List;

public class TypedChildren<T>
{
  private final AbstractDocumentElement mOwner;
  private Class<? extends T> mChildClass;
  private int mCount;
  /**
   * Null while every child has matched; a typed index then equals the owner index.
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

  void childAdded(int index, Element child)
  {
    boolean matches = matches(child);
    int offset;
    if (matches)
    {
      ++mCount;
      offset = 0;
    }
    else if (mIndexOffsets == null)
    {
      // All children so far have matched, so zeros are correct for them.
      int childCount = mOwner.getChildCount();
      mIndexOffsets = new ArrayList<Integer>(childCount);
      for (int i = 0; i < childCount; ++i)
        mIndexOffsets.add(0);

      offset = 1;
    }
    else
      offset = 1;

    if (mIndexOffsets != null)
    {
      int add = offset;
      if (index > 0)
        add += mIndexOffsets.get(index - 1);
      // Example: adding a non-matching child at 2 after entries 0 and 1 inserts 1+1=2, and the
      // entries after it then rise by one.
      mIndexOffsets.add(index, add);
      shiftOffsets(index, offset);
    }
  }

  private void shiftOffsets(int index, int offset)
  {
    if (offset != 0)
    {
      for (int i = index + 1; i < mIndexOffsets.size(); ++i)
        mIndexOffsets.set(i, mIndexOffsets.get(i) + offset);
    }
  }

  void childRemoved(int index)
  {
    Element child;
    try
    {
      child = mOwner.getChild(index);
    }
    catch (IndexOutOfBoundsException e)
    {
      return;
    }
    boolean matches = matches(child);
    if (matches)
      --mCount;

    if (mIndexOffsets != null)
    {
      mIndexOffsets.remove(index);
      // Starting the shift at index-1 makes it touch the entries from index on, which are those
      // that followed the removed child.
      if (!matches)
        shiftOffsets(index - 1, -1);
    }
  }

  int getChildCount()
  {
    return mCount;
  }

  T getChild(int index)
  {
    index = mapIndex(index);
    return (T)mOwner.getChild(index);
  }

  int mapIndex(int index)
  {
    if (mIndexOffsets != null && index >= 0)
    {
      int offset = 0;
      int lastOffset = -1;
      int size = mIndexOffsets.size();
      // Steps forward by the growth in skipped non-matching children until that count stops
      // growing. Example: children X, A, X, B, where only A and B match, give counts 1,1,2,2;
      // typed index 1 moves from 1 to 2 to 3, where the count stays 2, giving B.
      while (index < size && lastOffset != offset)
      {
        lastOffset = offset;
        offset = mIndexOffsets.get(index);
        index += offset - lastOffset;
      }
    }
    return index;
  }

  int getChildIndex(T child)
  {
    int childCount = getChildCount();
    int last = childCount - 1;
    // The last two entries are checked first, then the rest from the front, comparing by identity;
    // the result is -1 when the child is not found.
    if (last >= 0 && getChild(last) == child)
      return last;

    --last;
    if (last >= 0 && getChild(last) == child)
      return last;

    for (int i = 0; i < last; ++i)
    {
      if (getChild(i) == child)
        return i;
    }
    return -1;
  }
}
