/*
 * Node of the circular doubly linked list that ObjectCache keeps behind a sentinel head; nodes
 * inserted before the head become most recently used, and removeLRU evicts the head's successor.
 */
package de.dorrevia.mtext.util.misc;

public class ObjectCacheLink
{
    ObjectCacheLink mPrev = this;
    ObjectCacheLink mNext = this;
    private CacheWeakReference mValue;
    
    private ObjectCacheKey mKey;

    ObjectCacheLink(ObjectCacheKey key, Object value)
    {
        mValue = new CacheWeakReference(value);

        mKey = key;
    }

    /**
     * Splices this node in just before the head, at the most recently used end.
     */
    void addToCache(ObjectCache cache)
    {
        mNext = cache.mHead;
        mPrev = mNext.mPrev;
        mNext.mPrev = this;
        mPrev.mNext = this;
    }

    /**
     * Self-linking afterwards makes a second removal leave the list unchanged.
     */
    void removeFromCache()
    {
        mPrev.mNext = mNext;
        mNext.mPrev = mPrev;
        mNext = mPrev = this;
    }

    public ObjectCacheKey getKey()
    {
        return mKey;
    }

    public Object getValue()
    {
        return mValue.get();
    }

    public ObjectCacheLink getNext()
    {
        return mNext;
    }
}
