/*
 * Finds matched bracket pairs in the concatenated text of a list of content views, looking only
 * inside the given text runs, and returns them sorted by opening offset. mOffset is the global
 * offset where view mCurrent starts; both persist across runs, so the runs are processed in
 * ascending order. Open brackets go on a fixed stack of 63 entries, and once it is full the whole
 * search ends with the pairs found so far.
 */
package de.dorrevia.mtext.tonic.format.bidi;

import de.dorrevia.mtext.bidi.BracketPairs;
import de.dorrevia.mtext.tonic.view.ContentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The class is responsible to search for brackets and returning them
 * in ascending order by opening bracket offset.
 */
class BracketSearch {

	private final List<ContentView> mContent;
	private final int[] mBracketPositions = new int[63];
	private final char[] mBracketChars = new char[63];
	private int mStackSize;
	private final List<BracketPairPosition> mBrackets = new ArrayList<BracketPairPosition>();
	private int mCurrent;
	private int mOffset;
	
	BracketSearch(List<ContentView> content) {
		mContent = content;
	}
	
	/**
	 * mBrackets accumulates over calls, so a second call returns the earlier pairs as well.
	 */
	List<BracketPairPosition> findBrackets(List<BidiResolver.TextRuns.TextRun> runs) {
		for (BidiResolver.TextRuns.TextRun run : runs) {
			continueSearch(run);
		}
		Collections.sort(mBrackets);
		return mBrackets;
	}
	
	private void continueSearch(BidiResolver.TextRuns.TextRun run) {
		int start = run.mStart;
		int end = run.mEnd;
		while (mCurrent<mContent.size()) {
			String text = mContent.get(mCurrent).getValue(false);
			int textLen = text.length();
			if (mOffset>=end)
				return;
			if (mOffset+textLen<start) {
				mOffset +=textLen;
				++mCurrent;
				continue;
			}
			// The loop is clipped to the run within this view. Example: for a view at offset 10
			// with length 5 and the run 12..20, i goes from 2 to 4, which covers global positions
			// 12 to 14.
			for (int i=Math.max(0,start-mOffset);i<Math.min(end-mOffset,textLen);i++) {
				char c = text.charAt(i);
				char BD16cc = BracketPairs.findClosingBracket(c);
				if (BD16cc!=0) {
					// A 64th open bracket ends the search for this run and all later runs.
					if (mStackSize>=mBracketPositions.length) {
						mCurrent = mContent.size(); // finish search
						return;
					}
					mBracketPositions[mStackSize] = i+mOffset;
					mBracketChars[mStackSize] = BD16cc;
					mStackSize++;
				}
				else if (BracketPairs.isClosingBracket(c)) {
					// The stack is searched from the top for an open bracket expecting this
					// closing char, and unmatched closers are ignored. Example: in "( [ )", the
					// pair (0,4) is added and the '[' is popped with it.
					int candidate = mStackSize-1;
					while (candidate>=0) {
						if (mBracketChars[candidate]==c) {
							int opening = mBracketPositions[candidate];
							int closing = i+mOffset; 
							mBrackets.add(new BracketPairPosition(opening,closing));
							mStackSize = candidate; // pop until candidate (inclusive)
							break;
						}
						--candidate;
					}
				}
			}
			// If the run ends inside this view, the view is kept for the next run.
			if (end<mOffset+textLen)
				return;
			mOffset += textLen;
			start = mOffset;
			++mCurrent;
		}
	}
	
	/**
	 * Ordering uses only the opening offset, while equality uses both offsets.
	 */
	static class BracketPairPosition implements Comparable<BracketPairPosition> {
		
		private final int mOpening,mClosing;

		public BracketPairPosition(int opening, int closing) {
			mOpening = opening;
			mClosing = closing;
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(BracketPairPosition o) {
			return Integer.compare(mOpening, o.mOpening);
		}

		public int getOpening() {
			return mOpening;
		}

		public int getClosing() {
			return mClosing;
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(mClosing, mOpening);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BracketPairPosition other = (BracketPairPosition)obj;
			return (mClosing == other.mClosing && mOpening == other.mOpening);
		}
	}
}
