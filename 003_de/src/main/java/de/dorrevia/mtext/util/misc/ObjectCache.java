/*
 * Keeps a bounded number of values under ObjectCacheKey keys and evicts the least recently used
 * one when a put goes over the limit. A HashMap maps each key to its ObjectCacheLink, and the
 * links also form a ring that starts and ends at the sentinel mHead; put and a hit in get re-add a
 * link to the ring, and removeLRU evicts the link just after mHead. mSize counts links in the ring
 * and mModCount counts structural changes, which lets the list iterator walk the ring by index and
 * fail fast. put, get, remove and clear are synchronized on the cache; the iterator is not.
 */
package de.dorrevia.mtext.util.misc;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Size-limited cache which removes the least recently used entry when the
 * maximum size is exceeded.
 * Keys must implement interface {@link ObjectCacheKey}.
 */
public class ObjectCache
{
    protected Map                  mCache = null;
    protected ObjectCacheLink      mHead;
    protected int                  mMaxSize;

    /**
     * Raised by put, remove and clear but not by get, so a lookup during iteration does not make
     * the iterator throw, even though a hit moves the link.
     */
    int mModCount = 0;
    protected int mSize = 0;

    protected void removeLRU()
    {
        // The sentinel's next link is the eviction end; when the ring holds only mHead, nothing is
        // removed.
        ObjectCacheLink lruItem = mHead.mNext;
        if (lruItem != mHead)
        {
            mCache.remove(lruItem.getKey());
            lruItem.removeFromCache();
            --mSize;
        }
    }


    public ObjectCache(int maxSize)
    {
        mMaxSize = maxSize;
        mCache = new HashMap(maxSize + 1, 0.75f);
        mHead = new ObjectCacheLink(null, null);
    }

    protected synchronized void put(ObjectCacheKey key, Object value)
    {
        if (mHead == null)
            mCache.put(key, value);
        else
        {
            ObjectCacheLink link = new ObjectCacheLink(key, value);
            // Replacing a key returns its previous link, which is unlinked and uncounted first so
            // the ring and mSize never hold two links for one key.
            ObjectCacheLink old = (ObjectCacheLink) mCache.put(key, link);
            if (old != null)
            {
                old.removeFromCache();
                --mSize;
            }
            link.addToCache(this);

            ++mSize;
            ++mModCount;

            // The check uses the map's size after the insert: with mMaxSize 2, a third distinct
            // key makes it 3 and evicts one entry, while re-putting an existing key leaves it at 2
            // and evicts nothing.
            if (mCache.size() > mMaxSize)
                removeLRU();
        }
    }

    protected synchronized Object remove(ObjectCacheKey key)
    {
        if (mHead == null)
        {
            return mCache.remove(key);
        }
        else
        {
            // mModCount rises even when the key was absent, so an open iterator throws at its next
            // check either way.
            ObjectCacheLink link = (ObjectCacheLink) mCache.remove(key);
            ++mModCount;


            if (link != null)
            {
                link.removeFromCache();
                --mSize;
                return link.getValue();
            }

            return null;
        }
    }

    protected synchronized Object get(ObjectCacheKey key)
    {
        if (mHead == null)
        {
            return mCache.get(key);
        }
        else
        {
            ObjectCacheLink link = (ObjectCacheLink) mCache.get(key);
            if (link != null)
            {
                Object result = link.getValue();
                // A hit with a non-null value is unlinked and re-added, which moves it away from the eviction end.

                if (result != null)
                {
                    link.removeFromCache();
                    link.addToCache(this);
                }
                return result;
            }
            return null;
        }
    }

    public Iterator iterator()
    {
        return new ObjectCacheListItr(0);
    }

    public synchronized void clear()
    {
        if (mHead == null)
        {
            mCache.clear();
        } else
        {
            mCache.clear();
            // Pointing the sentinel at itself empties the ring in one step, matching the cleared
            // map.
            mHead.mNext = mHead;
            mHead.mPrev = mHead;
            mSize = 0;
            ++mModCount;
        }
    }


    private class ObjectCacheListItr implements Iterator, ListIterator
    {
        private ObjectCacheLink mLastReturned;
        private ObjectCacheLink mNext;
        private int mNextIndex;
        private int mExpectedModCount;

        ObjectCacheListItr(int index)
        {
            mLastReturned = mHead;
            mExpectedModCount = mModCount;
            if (index < 0 || index > mSize)
                throw new IndexOutOfBoundsException("Index: "+index+
                                                    ", Size: "+mSize);
            // Starts from the nearer end of the ring: with mSize 5 and index 3, 3 is not below 2,
            // so the walk begins at mHead with mNextIndex 5 and steps back twice.
            if (index < (mSize >> 1))
            {
                mNext = mHead.mNext;
                for (mNextIndex=0; mNextIndex<index; mNextIndex++)
                    mNext = mNext.mNext;
            }
            else
            {
                mNext = mHead;
                for (mNextIndex=mSize; mNextIndex>index; mNextIndex--)
                    mNext = mNext.mPrev;
            }
        }

        public boolean hasNext()
        {
            // The end is found by comparing with mSize, not by reaching mHead again.
            return (mNextIndex != mSize);
        }

        public Object next()
        {
            checkForComodification();
            if (mNextIndex == mSize)
                throw new NoSuchElementException();

            mLastReturned = mNext;
            mNext = mNext.mNext;
            mNextIndex++;
            return mLastReturned.getValue();
        }

        public boolean hasPrevious()
        {
            return (mNextIndex != 0);
        }

        public Object previous()
        {
            if (mNextIndex == 0)
            throw new NoSuchElementException();

            // The cursor moves onto the returned link, so mNext and mLastReturned become the same
            // link; remove relies on that to tell which direction was last taken.
            mLastReturned = mNext = mNext.mPrev;
            mNextIndex--;
            checkForComodification();
            return mLastReturned.getValue();
        }

        public int nextIndex()
        {
            return mNextIndex;
        }

        public int previousIndex()
        {
            return mNextIndex-1;
        }

        /**
         * The outer remove raises mModCount by one, and raising mExpectedModCount by the same
         * amount keeps this iterator usable. After next the removed link sat before the cursor, so
         * mNextIndex drops; after previous it was the cursor, so mNext moves past it. Resetting
         * mLastReturned to mHead marks that no element is current.
         */
        public void remove()
        {
            checkForComodification();
            try
            {
                ObjectCache.this.remove(mLastReturned.getKey());
            }
            catch (NoSuchElementException e)
            {
                throw new IllegalStateException();
            }
            if (mNext==mLastReturned)
            {
                mNext = mLastReturned.mNext;
            }
            else
            {
                mNextIndex--;
            }
            mLastReturned = mHead;
            mExpectedModCount++;
        }

        public void set(Object o)
        {
            throw new UnsupportedOperationException();
        }

        public void add(Object o)
        {
            throw new UnsupportedOperationException();
        }

        final void checkForComodification()
        {
            if (mModCount != mExpectedModCount)
                throw new ConcurrentModificationException();
        }
    }
}
