package de.dorrevia.mtext.util.misc;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This is a simple object cache which caches object instances
 * in order to increase the speed of object accesses if the
 * object is frequently requested. The cache works on a LRU (
 * least recently used) basis to allow simple handling of this
 * kind of object requests.
 */
public class ObjectCache
{
    protected Map mCache = null;
    protected ObjectCacheLink mHead;
    protected int mMaxSize;
    int mModCount = 0;
    protected int mSize = 0;

    /**
     * Creates a new object cache with the specified maximum size.
     * The maximum size restricts the number of objects which can be
     * stored within this cache.
     * @param maxSize the new maximum size of this cache.
     */
    public ObjectCache(int maxSize)
    {
        mMaxSize = maxSize;
        mCache = new HashMap(maxSize + 1, .75F);
        mHead = new ObjectCacheLink(null, null);
    }

    protected void removeLRU()
    {
        ObjectCacheLink lruItem = mHead.mNext;
        
        if(lruItem != mHead) 
        {
            mCache.remove(lruItem.getKey());
            lruItem.removeFromCache();
            mSize--;
        }
    }


    protected synchronized void put(ObjectCacheKey key, Object value)
    {
        if(mHead == null)
        {
            mCache.put(key, value);
        }
        else
        {
            ObjectCacheLink link = new ObjectCacheLink(key, value);

            ObjectCacheLink previous = (ObjectCacheLink)mCache.put(key, link);
            if (previous != null)
            {
                // the key was already cached: drop its old link
                previous.removeFromCache();
                mSize--;
            }
            link.addToCache(this);
            mSize++;
            mModCount++;
    
            if(mCache.size() > mMaxSize)
            {
                removeLRU();
            }
        }
    }

    protected synchronized Object remove(ObjectCacheKey key)
    {
        if(mHead == null) 
        {
            return mCache.remove(key);
        }
        else
        { 
            ObjectCacheLink link = (ObjectCacheLink)mCache.remove(key);
        
            mModCount++;
        
            if(link != null)
            {
                link.removeFromCache();
                mSize--;
                return link.getValue();
            }
        
            return null;
        }
    }

    protected synchronized Object get(ObjectCacheKey key)
    {
        if(mHead == null) 
        {
            return mCache.get(key);
        }
        else
        {
            ObjectCacheLink link = (ObjectCacheLink)mCache.get(key);
        
            if (link != null)
            {
                Object result = link.getValue();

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
        if(mHead == null) 
        {
            mCache.clear();
        } 
        else
        {
            mCache.clear();
            mHead.mNext = mHead;
            mHead.mPrev = mHead;
            mSize = 0;
            mModCount++;
        }
    }


    private class ObjectCacheListItr implements Iterator, ListIterator
    {
        private ObjectCacheLink mLastReturned = mHead;
        private ObjectCacheLink mNext;
        private int mNextIndex;
        private int mExpectedModCount = mModCount;

        ObjectCacheListItr(int index)
        {
            if (index < 0 || index > mSize)
            {
                throw new IndexOutOfBoundsException("Index: "+index+
                                        ", Size: "+mSize);
            }

            if (index < (mSize >> 1))
            {
                mNext = mHead.mNext;
                
                for (mNextIndex=0; mNextIndex<index; mNextIndex++)
                {
                    mNext = mNext.mNext;
                }
            }
            else
            {
                mNext = mHead;
            
                for (mNextIndex=mSize; mNextIndex>index; mNextIndex--)
                {
                    mNext = mNext.mPrev;
                }
            }
        }


        public boolean hasNext()
        {
            return mNextIndex != mSize;
        }

        /**
         * Get the next element of the list.
         * 
         * @return the next cached object.
         *
         * @exception java.util.NoSuchElementException if there is no next element.
         * @exception java.util.ConcurrentModificationException if the cache was modified.
         */
        public Object next()
        {
            checkForComodification();
        
            if (mNextIndex == mSize)
            {
                throw new NoSuchElementException();
            }

            mLastReturned = mNext;
            mNext = mNext.mNext;
            mNextIndex++;

            return mLastReturned.getValue();
        }

        /**
         * Is there a previous element on the list.
         *
         * @return true if there is a previous element.
         */
        public boolean hasPrevious()
        {
            return mNextIndex != 0;
        }


        /**
         * Get the previous element of the list.
         *
         * @return the previous cached object.
         *
         * @exception java.util.NoSuchElementException if there is no previous element.
         * @exception java.util.ConcurrentModificationException if the cache was modified.
         */
        public Object previous()
        {
            if (mNextIndex == 0)
            {
                throw new NoSuchElementException();
            }
        
            mLastReturned=mNext=mNext.mPrev;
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
            {
                throw new ConcurrentModificationException();
            }
        }
    }  
}
