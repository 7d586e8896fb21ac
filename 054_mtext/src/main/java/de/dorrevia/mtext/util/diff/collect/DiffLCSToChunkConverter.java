/*
 * Turns matched position pairs into unchanged, removed and added chunks. processMatch grows a run
 * of consecutive matches; a match off that run makes flushTo emit the run, then the skipped A
 * elements, then the skipped B elements. finish flushes to both lengths, so it must follow the
 * last match.
 */
package de.dorrevia.mtext.util.diff.collect;

import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;

/**
 * Converts LCS information to chunk information.
 */
public class DiffLCSToChunkConverter implements IDiffLCSCollector {
	private final int mLengthA;
	private final int mLengthB;
	private final IDiffChunkCollector mChunkCollector;

	private int mSnakeLength;
	private int mSnakePosA;
	private int mSnakePosB;

	public DiffLCSToChunkConverter(int lengthA, int lengthB, IDiffChunkCollector chunkCollector) {
		mLengthA = lengthA;
		mLengthB = lengthB;
		mChunkCollector = chunkCollector;
	}

	//-- helper methods follow --

	/**
	 * Flushes internal state to given position.
	 */
	private void flushTo(int posA, int posB) {
		if (mSnakeLength > 0) {
			mChunkCollector.leaveUnchanged(mSnakePosA, mSnakePosB, mSnakeLength);
			mSnakePosA += mSnakeLength;
			mSnakePosB += mSnakeLength;
			mSnakeLength = 0;
		}

		if (mSnakePosA < posA) {
			mChunkCollector.remove(mSnakePosA, mSnakePosB, posA - mSnakePosA);
			mSnakePosA = posA;
		}
		if (mSnakePosB < posB) {
			mChunkCollector.add(mSnakePosA, mSnakePosB, posB - mSnakePosB);
			mSnakePosB = posB;
		}
	}


	//-- interface methods follow --

	@Override
	public void processMatch(int posA, int posB) {
		// Example: a run at (2,2) of length 3 and a match at (7,5) give unchanged(2,2,3) and
		// removed(5,5,2), then a new run at (7,5).
		if (mSnakePosA + mSnakeLength < posA || mSnakePosB + mSnakeLength < posB) {
			flushTo(posA, posB);
		}
		mSnakeLength++;
	}

	@Override
	public void finish() {
		flushTo(mLengthA, mLengthB);
	}
}
