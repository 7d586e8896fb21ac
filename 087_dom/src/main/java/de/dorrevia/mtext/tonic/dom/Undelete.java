package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;

/**
 * A snapshot of cached data of an element that has been marked to be deleted.
 */
public interface Undelete<T> {

    /**
     * Builds a fresh element from the snapshot. The caller inserts it into the tree.
     */
    T create(Element rootElement);

    default void update(T element) {
        // nothing to update.
    }

}
