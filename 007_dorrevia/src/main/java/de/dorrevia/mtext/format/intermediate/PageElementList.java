/*
 * Sorts page elements into four lists by their layer index. It iterates them layer by layer from 0
 * to 3, each layer in insertion order, through one CompoundIterator.
 */
package de.dorrevia.mtext.format.intermediate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PageElementList<E extends PageElement> implements Iterable<E>
{
    private final List<E>[] mPageElements;

    @SuppressWarnings("unchecked")
    public PageElementList()
    {
        int layerCount = 4;
        mPageElements = new List[layerCount];
        for(int layerIndex = 0; layerIndex < layerCount; layerIndex++)
        {
            mPageElements[layerIndex] = new ArrayList<>();
        }
    }

    public void add(E pageElement)
    {
        int zValue = pageElement.getLayer();
        // The layer is used as the array index, so a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        mPageElements[zValue].add(pageElement);
    }
    
    public void clear()
    {
        for(int layerIndex = 0; layerIndex < mPageElements.length; layerIndex++)
        {
            mPageElements[layerIndex].clear();
        }
    }
    
    public int size()
    {
        int result = 0;
        for(int layerIndex = 0; layerIndex < mPageElements.length; layerIndex++)
        {
            result += mPageElements[layerIndex].size();
        }
        return result;
    }
    
    public Iterator<E> iterator()
    {
        CompoundIterator<E> iterator = new CompoundIterator<>();
        for(int i=0;i<mPageElements.length;i++)
        {
            List<E> list = mPageElements[i];
            iterator.addIterator(list.iterator());
        }
        return iterator;
    }
    
    public Iterable<E> layer(int i)
    {
        // Hands out the backing list for layer i, not a copy.
        return mPageElements[i];
    }
}
