package de.dorrevia.mtext.tonic.data.hasher;

/**
 * Interface for hash computation algorithms.<br/>
 * Subtypes may expect different kinds of hash computation functions:
 * <li>faster hashing (maybe that individual values have a quite low hash collision rate) or
 * <li>rather slow but better hashing (low risk of hash collisions)<br/>
 * {@link Hasher} instances may be obtained from a {@link HasherFactory} instance using the {@link #createFastHasher()} or
 * {@link #createSlowHasher()} methods depending on which kind of hashing should be used.
 *
 */
public interface HasherFactory
{
	/**
	 * Get a hasher for fast hashing.
	 * 
	 */
	public Hasher createFastHasher();

	/**
	 * Get a hasher for slow but good hashing.
	 * 
	 */
	public Hasher createSlowHasher();
}
