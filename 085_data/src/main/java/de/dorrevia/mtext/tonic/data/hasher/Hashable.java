package de.dorrevia.mtext.tonic.data.hasher;

/**
 * Implemented by values that feed their own fields into a Hasher.
 */
public interface Hashable
{
	/**
	 * Add the objects values to the given hash computation.
	 * 
	 * @param hasher
	 *            The hash computation.
	 */
	void add(Hasher hasher);
}
