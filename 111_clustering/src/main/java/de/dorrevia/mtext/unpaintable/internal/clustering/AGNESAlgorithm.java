package de.dorrevia.mtext.unpaintable.internal.clustering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Basic implementation of the AGNES agglomerative clustering algorithm.
 * The implementation is <strong>not</strong> thread-safe.
 */
public final class AGNESAlgorithm<I> {

    /**
     * Abstraction to calculate a merge gain and to merge two items into a new one.
     */
    public static interface MergeCalculator<I> {

        /**
         * Merges the given items and returns a newly created one.
         */
        I merge(I itemA, I itemB);

        /**
         * Returns the gain of merging the items into a new element instead of keeping them separate.
         * A higher gain means that it is more likely that they are merged than elements with a lower gain.
         */
        double getMergeGain(I itemA, I itemB);
    }

    /**
     * Gain calculation and merging are delegated so the algorithm stays independent of the item
     * type.
     */
    private final MergeCalculator<I> mMergeCalculator;

    /**
     * Only live items, kept in insertion order, so merged items come last in getItems().
     */
    private final Set<I> mItems = new LinkedHashSet<>();

    /**
     * Holds every pair ever scored, including pairs whose items were since merged; those are
     * skipped when polled.
     */
    final PriorityQueue<MergeQueueElement<I>> mMergeQueue = new PriorityQueue<>();

    public AGNESAlgorithm(MergeCalculator<I> mergeCalculator) {
        mMergeCalculator = mergeCalculator;
    }

    public void addItems(Collection<I> items) {
        for(I item: items) {
            addItem(item);
        }
    }

    public void addItem(I item) {
        // Add to merge queue
        for (I oldItem : mItems) {
            double gain = mMergeCalculator.getMergeGain(item, oldItem);
            mMergeQueue.add(new MergeQueueElement<>(item, oldItem, gain));
        }

        // Add as item
        mItems.add(item);
    }

    public int getNumItems() {
        return mItems.size();
    }

    public void agglomerateUntilNoPositiveGain() {
        for (;;) {
            // If no elements in the queue
            MergeQueueElement<I> queueElement = mMergeQueue.poll();
            if (queueElement == null) {
                return;
            }

            // If there is no positive gain
            if (queueElement.mGain <= 0) {
                return;
            }

            // Merge items
            mergeItemsIfStillAlive(queueElement.mItemA, queueElement.mItemB);
        }
    }

    public void agglomerateUntilAtMost(int count) {
        // Only real merges shrink mItems; stale pairs are polled and skipped without changing the
        // count.
        while (mItems.size() > count) {
            MergeQueueElement<I> queueElement = mMergeQueue.poll();
            mergeItemsIfStillAlive(queueElement.mItemA, queueElement.mItemB);
        }
    }

    private void mergeItemsIfStillAlive(I itemA, I itemB) {
        // If we need to merge an element that is already destroyed
        if (!mItems.contains(itemA) || !mItems.contains(itemB)) {
            return;
        }

        // Merge the elements
        mItems.remove(itemA);
        mItems.remove(itemB);
        I mergedItem = mMergeCalculator.merge(itemA, itemB);

        addItem(mergedItem);
    }

    public void cleanupQueue() {
        // Only shrinks the queue; polling skips the same stale pairs anyway.
        for (Iterator<MergeQueueElement<I>> it = mMergeQueue.iterator(); it.hasNext();) {
            MergeQueueElement<I> queueElement = it.next();

            // Remove deleted elements
            if (!mItems.contains(queueElement.mItemA) || !mItems.contains(queueElement.mItemB)) {
                it.remove();
            }
        }
    }

    public List<I> getItems() {
        return new ArrayList<>(mItems);
    }

    private static class MergeQueueElement<I> implements Comparable<MergeQueueElement<I>> {

        public final I mItemA;

        public final I mItemB;

        public final double mGain;

        public MergeQueueElement(I itemA, I itemB, double gain) {
            this.mItemA = itemA;
            this.mItemB = itemB;
            this.mGain = gain;
        }

        @Override
        public int compareTo(MergeQueueElement<I> o) {
            // Arguments are reversed so the queue polls the highest gain first.
            return Double.compare(o.mGain, this.mGain);
        }
    }
}
