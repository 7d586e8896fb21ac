package de.dorrevia.mtext.tonic.dom;

/**
 * An element that can create an undelete snapshot of itself, used to restore it after a deletion.
 *
 * @param <T> The undelete type.
 */
public interface Undeletable<T> {

    /**
     * Creates a delete copy.
     *
     * @return Undelete instance.
     */
    Undelete<T> createUndelete();

}
