package de.dorrevia.mtext.tonic.dom.element;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * The sorted element list creates a list of entries that are automatically sorted with the given comparator.
 * <p>
 * Immutable children must not be added requiring an re-sorting!
 */
public class SortedElementList<E extends Element> extends DefaultElementList<E> {

    private final Comparator<E> mComparator;

    public SortedElementList(Comparator<E> comparator) {
        mComparator = comparator;
    }

    /**
     * With a null comparator, elements stay in insertion order.
     */
    private void sort() {
        if (mComparator!=null) {
            Collections.sort(mList, mComparator);
        }
    }

    @Override
    public void add(int index, E o) {
        // The requested index is only a starting point, because sorting then decides the final
        // position. Collections.sort is stable, so equal elements keep their insertion order.
        super.add(index, o);
        sort();
    }

    @Override
    public void add(E o) {
        super.add(o);
        sort();
    }

    @Override
    public void addAll(Collection<E> source) {
        super.addAll(source);
        sort();
    }

    @Override
    public void addAll(ItemList<E> source) {
        super.addAll(source);
        sort();
    }
}
