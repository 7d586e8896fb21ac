/*
 * Keeps elements in a TreeSet so they stay in their compareTo order; elements that compare equal
 * are stored only once, so adding a duplicate changes nothing. asList returns a new ArrayList
 * snapshot, while iterator walks the live set.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * List with objects sorted by implementation of comparable.
 * 
 * @param <E>
 *            type of contained objects.
 */
class SortedObjectList<E extends Comparable> {
    private final SortedSet<E> mList = new TreeSet<E>();

    void add(E p) {
        mList.add(p);
    }

    void remove(E p) {
        mList.remove(p);
    }

    void clear() {
        mList.clear();
    }

    boolean isEmpty() {
        return mList.isEmpty();
    }

    List<E> asList() {
        ArrayList<E> result = new ArrayList<E>();
        result.addAll(mList);
        return result;
    }

    Iterator<E> iterator() {
        return mList.iterator();
    }
}
