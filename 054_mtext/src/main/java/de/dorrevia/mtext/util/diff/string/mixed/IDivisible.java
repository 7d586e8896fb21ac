package de.dorrevia.mtext.util.diff.string.mixed;

/**
 * Interface for objects that can be devided into smaller pieces.
 *
 * @param <E> The type of elements of the sub parts of an object.
 *
 */
public interface IDivisible<E> {
	/**
	 * Get the number of parts the object is devidable in.
	 *
	 * @return Number of parts.
	 */
	public int length();

	/**
	 * Get the element at the given position.
	 *
	 * @param index The index.
	 * @param oldSubElement An old element passed for performance
	 *    reasons to reuse the object. May be <tt>null</tt>.
	 * @return Element at given index.
	 */
	public E elementAt(int index, Object oldSubElement);
}
