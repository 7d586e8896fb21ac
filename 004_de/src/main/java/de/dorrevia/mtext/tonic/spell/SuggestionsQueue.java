/*
 * Holds weighed suggestions in a heap with reversed order, so its head is the worst entry: the
 * highest weigh, and on a tie the entry whose case differs. When the heap is full, a better word
 * is added and the head is polled, which brings the size back to count. asList sorts the entries
 * best first.
 */
package de.dorrevia.mtext.tonic.spell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Keeps the given number of suggestions with the lowest weigh.
 */
class SuggestionsQueue {
    private static class Entry implements Comparable<Entry> {
        private String mWord; 
        private int mWeigh;
        private boolean mSameCase;
        
        @Override
        public int compareTo(Entry o) {
            int compare = Integer.compare(mWeigh, o.mWeigh);
            if (compare == 0) {
                return (mSameCase == o.mSameCase) ? 0 : (mSameCase ? -1 : 1);
            } else {
                return compare;
            }
        }
    }

    private final int mCount;
    private final PriorityQueue<Entry> mQueue;
    /**
     * Largest weigh added so far; it only rises, even after the entry holding it is polled.
     */
    private int mMax = Integer.MIN_VALUE;
    
    SuggestionsQueue(int count) {
        mCount = count;
        mQueue = new PriorityQueue<Entry>(count, Collections.reverseOrder());
    }
    
    void offer(String word, int weigh, boolean sameCase) {
        if (mQueue.size() == mCount) {
            // With count 2 and weighs 3 and 1 stored, weigh 2 is accepted and 3 is polled, while a
            // weigh equal to mMax is ignored.
            if (weigh < mMax) {
                add(word, weigh, sameCase);
                mQueue.poll();
            }
        } else {
            add(word, weigh, sameCase);
        }

    }
    
    private void add(String word, int weigh, boolean sameCase) {
        Entry entry = new Entry();
        entry.mWord = word;
        entry.mWeigh = weigh;
        entry.mSameCase = sameCase;
        mQueue.offer(entry);
        
        mMax = Math.max(mMax, weigh);
    }
    
    List<String> asList() {
        ArrayList<Entry> entries = new ArrayList<>(mCount);
        entries.addAll(mQueue);
        Collections.sort(entries);
        
        int size = Math.min(mCount, entries.size());
        ArrayList<String> out = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            out.add(entries.get(i).mWord);
        }
        
        return out;
    }
}
