package de.dorrevia.mtext.util.diff.core;

/**
 * Interface for collectors of LCS information.
 */
public interface IDiffLCSCollector {

	/**
	 * Called for every element in common sequence (LCS) with index of element in first and second given IDiffString.
	 *
	 * @param posA index of next element common in LCS of diffed StrA,StrB
	 * @param posB index of next element common in LCS of diffed StrA,StrB
	 */
	void processMatch(int posA, int posB);

	/**
	 * Signals end of processing to this collector.
	 */
	void finish();
}
