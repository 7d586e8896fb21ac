package de.dorrevia.mtext.clientserver.project;

import java.util.Iterator;
import java.util.List;

/**
 * Selective iterator iterates over a list of elements. The client should create
 * an instance of this class giving the list and the class of elements the client
 * wants to iterated over. The iterator will hide all other elements. So modifying
 * the list will effect the original list.
 *
 */
public class SelectiveIterator implements Iterator
{
  /**
   * Index into mSource. After hasNext returns true, it points at the next element of mClazz.
   */
  private int mCursor;

  /**
   * Index into mSource of the element last returned by next.
   */
  private int mLast;

  private final List mSource;

  private Class mClazz;

  SelectiveIterator( List source, Class clazz )
  {
    mSource = source;
    mClazz = clazz;
    mCursor = 0;
  }

  /**
   * hasNext returns true if we have a valid next element or false if not
   */
  public boolean hasNext()
  {
    return hasNextInternal();
  }

  /**
   * Moves mCursor past elements that are not of mClazz, but never past a matching one. Calling
   * hasNext therefore changes the cursor. Null elements never match and are skipped.
   */
  private boolean hasNextInternal()
  {
    Object next = null;
    Object result = null;
    if (mCursor >= mSource.size())
      return false;
    do
    {
      next = mSource.get(mCursor);
      if (mClazz.isInstance(next))
        result = mClazz.cast(next);
      else
        mCursor++;
    }
    while (result == null && mCursor < mSource.size());
    if (result != null)
      return true;
    return false;
  }
  /**
   * next returns a valid element. The client has to use hasNext to detect
   * if the underlying source has more elements.
   */
  public Object next()
  {
    // Returns null rather than throwing when no matching element is left.
    if (hasNextInternal())
    {
      Object result = mSource.get(mCursor);
      mLast = mCursor;
      mCursor++;
      return result;
    }
    return null;
  }
  /**
   * remove removes the last element returned by the iterator
   */
  public void remove()
  {
    // the cursor points behind the element returned by next, possibly further on after hasNext
    mSource.remove(mLast);
    if (mLast < mCursor)
      mCursor--;
    // Moves the cursor on to the next matching element after the removal.
    hasNextInternal();
  }

}
