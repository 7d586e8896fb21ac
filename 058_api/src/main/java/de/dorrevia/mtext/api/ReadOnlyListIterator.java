package de.dorrevia.mtext.api;

import java.util.ListIterator;

/**
 * Marker interface for a {@link ListIterator} that does not support
 * modification operations.
 * <p>
 * Attempts to invoke <code>remove</code>, <code>set</code>, or <code>add</code> operations
 * will result in an {@link UnsupportedOperationException}.
 *
 * @param <E> element type
 */
public interface ReadOnlyListIterator<E> extends ListIterator<E> {
   /**
    * These overrides only declare UnsupportedOperationException. The read-only behaviour is up to
    * each implementation.
    */
   @Override
   public void remove() throws UnsupportedOperationException;
   @Override
   public void set(E o) throws UnsupportedOperationException;
   @Override
   public void add(E o) throws UnsupportedOperationException;
}
