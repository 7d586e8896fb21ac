/*
 * Merges items bottom-up, always taking the pair with the highest gain next. Each added item is
 * scored against every item already held, and each pair goes into a priority queue that puts the
 * largest gain first. A merge removes both items, asks the calculator for a combined item and adds
 * it back through addItem, so the new item is scored against the items that remain. Queue entries
 * that name an item already merged stay queued; they are skipped when polled, or dropped by
 * cleanupQueue.
 */
package de.dorrevia.mtext.unpaintable.internal.clustering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

public final class AGNESAlgorithm<I>
{
    /**
     * Supplies the score for joining two items and the item that joining them yields; the
     * algorithm compares items only through the set's equals and hashCode.
     */
    public interface MergeCalculator<I>
    {
        public double getMergeGain(I a, I b);
        public I merge(I a, I b);
    }

    private static class MergeQueueElement<I> implements Comparable<MergeQueueElement<I>>
    {
        public final I mItemA;
        public final I mItemB;
        public final double mGain;

        public MergeQueueElement(I itemA, I itemB, double gain)
        {
            mItemA = itemA;
            mItemB = itemB;
            mGain = gain;
        }

        @Override
        public int compareTo(MergeQueueElement<I> other)
        {
            // The operands are swapped so that a larger gain sorts first, which makes the queue's
            // head the best merge.
            return Double.compare(other.mGain, mGain);
        }
    }

    private final MergeCalculator<I> mMergeCalculator;

    private final Set<I> mItems; 
    /**
     * May hold stale entries whose items are no longer in mItems.
     */
    final PriorityQueue<MergeQueueElement<I>> mMergeQueue; 

    public AGNESAlgorithm(MergeCalculator<I> mergeCalculator)
    {
        mItems = new LinkedHashSet<>();
        mMergeQueue = new PriorityQueue<>();

        mMergeCalculator = mergeCalculator;
    }

    public void addItems(Collection<I> items)
    {
        for (I item : items)
        {
            addItem(item);
        }
    }

    public void addItem(I item)
    {
        // Pairs are queued before the item joins the set, so an item is never paired with itself;
        // with n items held, n new entries are queued.
        for (I oldItem : mItems)
        {
            double gain = mMergeCalculator.getMergeGain(item, oldItem);
            mMergeQueue.add(new MergeQueueElement<I>(item, oldItem, gain));
        }

        mItems.add(item);
    }

    public int getNumItems()
    {
        return mItems.size();
    }

    public void agglomerateUntilNoPositiveGain()
    {
        while (true)
        {
            MergeQueueElement<I> queueElement = mMergeQueue.poll();
            if (queueElement == null)
            {
                break;
            }

            // Only a positive gain merges. A gain of zero or less stops the loop.
            if (queueElement.mGain <= 0)
            {
                break;
            }

            mergeItemsIfStillAlive(queueElement.mItemA, queueElement.mItemB);
        }
    }

    public void agglomerateUntilAtMost(int count)
    {
        // A polled stale entry merges nothing, so one real merge can take several polls; with 4
        // items and count 2, two real merges happen.
        while (mItems.size() > count)
        {
            MergeQueueElement<I> queueElement = mMergeQueue.poll();
            mergeItemsIfStillAlive(queueElement.mItemA, queueElement.mItemB);
        }
    }

    private void mergeItemsIfStillAlive(I itemA, I itemB)
    {
        // After A and B merge into D, an older entry pairing A with C fails this check and is
        // dropped.
        if (!mItems.contains(itemA) || !mItems.contains(itemB))
        {
            return;
        }

        mItems.remove(itemA);
        mItems.remove(itemB);

        I mergedItem = mMergeCalculator.merge(itemA, itemB);
        // Re-adding scores the merged item against every item still held, so later merges can pick
        // it.
        addItem(mergedItem);
    }

    /**
     * Only shrinks the queue; polling gives the same merges without it, since stale entries are
     * skipped anyway.
     */
    public void cleanupQueue()
    {
        Iterator<MergeQueueElement<I>> it = mMergeQueue.iterator();
        while (it.hasNext())
        {
            MergeQueueElement<I> queueElement = it.next();
            if (!mItems.contains(queueElement.mItemA) || !mItems.contains(queueElement.mItemB))
            {
                it.remove();
            }
        }
    }

    public List<I> getItems()
    {
        // Copy in insertion order, with each merged item after the items that were still held when
        // it was added.
        return new ArrayList<I>(mItems);
    }
}
