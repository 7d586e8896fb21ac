package de.dorrevia.mtext.util.diff.cleanup;

import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;

/**
 * LCS collector that removes short matches.
 */
public class LCSCleanupCollector implements IDiffLCSCollector {

	private final IDiffLCSCollector mCollector;

	private final int mMinCSWeight;
	/**
	 * The current run: start in each string, element count and summed weight. The first match at
	 * (0,0) extends this empty run directly.
	 */
	int csBeginA = 0;
	int csBeginB = 0;
	int csLength = 0;
	int csWeight = 0;

	/**
	 * Creates a new instance.
	 *
	 * @param collector   this collector collects the results from this collector
	 * @param minCSWeight the weight (size / number of elements) of a common sequence which is required to not be
	 *                    removed, only common sequences with at least this weight are passed to collector
	 */
	public LCSCleanupCollector(IDiffLCSCollector collector, int minCSWeight) {
		mCollector = collector;
		mMinCSWeight = minCSWeight;
	}

	/**
	 * With the default weight of 1, a run's weight equals its length.
	 */
	protected int getElementWeight(int posA, int posB) {
		return 1;
	}

	/**
	 * Decides whether a match that does not directly follow the current common sequence may still extend it.
	 * <p>
	 * Result should be {@code false} if the match cannot be appended.
	 *
	 * @param posA position (index) of the first element in {@code StrA} that is after end of the current sequence
	 * @param posB position (index) of the first element in {@code StrB} that is after end of the current sequence
	 * @param posA2 position (index) of the new match in {@code StrA}
	 * @param posB2 position (index) of the new match in {@code StrB}
	 * @return {@code true} if current sequence can be extended, {@code false} if it would be better to end and start a new sequence
	 */
	protected boolean canAppend(int posA, int posB, int posA2, int posB2) {
		return false;
	}

	@Override
	public void processMatch(int posA, int posB) {
		// A match extends the run if it directly follows the run in both strings, or if canAppend
		// allows the gap. In the second case the flush still reports contiguous positions from
		// csBegin, not posA/posB.
		if (csBeginA + csLength == posA && csBeginB + csLength == posB ||
				canAppend(csBeginA + csLength, csBeginB + csLength, posA, posB)) {
			csLength++;
			csWeight += getElementWeight(posA, posB);
		} else {
			flushCommonString();
			csBeginA = posA;
			csBeginB = posB;
			csLength = 1;
			csWeight = getElementWeight(posA, posB);
		}
	}

	@Override
	public void finish() {
		// The last run must be flushed before finishing the wrapped collector, or it would be
		// lost.
		flushCommonString();
		mCollector.finish();
	}

	private final void flushCommonString() {
		// Lighter runs are dropped entirely. For example, with minCSWeight 3, a run of two
		// weight-1 elements reports nothing. An empty run has csLength 0, so it never reports
		// anything.
		if (csWeight >= mMinCSWeight) {
			// flush common string to collector
			for (int i = 0; i < csLength; i++) {
				mCollector.processMatch(csBeginA + i, csBeginB + i);
			}
		}
	}
}
