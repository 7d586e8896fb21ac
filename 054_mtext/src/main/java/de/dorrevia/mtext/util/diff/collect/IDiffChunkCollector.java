package de.dorrevia.mtext.util.diff.collect;

/**
 * Interface for collectors of diff chunks.
 */
public interface IDiffChunkCollector {

	/**
	 * posA and posB are where the chunk starts in each string. For add, posA is the insertion
	 * point in A.
	 */
	void add(int posA, int posB, int length);

	void remove(int posA, int posB, int length);

	void leaveUnchanged(int posA, int posB, int length);
}
