/*
 * Finds matching bracket pairs in text split across a list of content views, scanning only the
 * spans that the given text runs cover. Positions are absolute offsets into the concatenated view
 * texts. The current view index, its start offset and the bracket stack persist between runs, so
 * runs must arrive in ascending order and a bracket opened in one run can close in a later one.
 * The collected pairs are returned sorted by opening position.
 */
package de.dorrevia.mtext.tonic.format.bidi;

import de.dorrevia.mtext.bidi.BracketPairs;
import de.dorrevia.mtext.tonic.view.ContentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

class BracketSearch {

    private final List<ContentView> mContent;
    private int mCurrent;
    private int mOffset;

    /**
     * Ordering uses only the opening offset, while equality and hashing use both offsets.
     */
    static class BracketPairPosition implements Comparable<BracketPairPosition> {
        private final int mOpening;
        private final int mClosing;

        public BracketPairPosition(int opening, int closing) {
            super();
            mOpening = opening;
            mClosing = closing;
        }

        @Override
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
            BracketPairPosition other = (BracketPairPosition) obj;
            return mClosing == other.mClosing && mOpening == other.mOpening;
        }
    }

    /**
     * The bracket stack positions.
     */
    private final int[] mBracketPositions = new int[63];
    /**
     * The bracket stack, containing the end brackets which would close that
     * bracket.
     */
    private final char[] mBracketChars = new char[63];
    /**
     * Number of open brackets currently on the stack, at most 63.
     */
    private int mStackSize;
    private final List<BracketPairPosition> mBrackets = new ArrayList<>();

    BracketSearch(List<ContentView> content) {
        super();
        mContent = content;
    }

    List<BracketPairPosition> findBrackets(List<BidiResolver.TextRuns.TextRun> runs) {

        for (BidiResolver.TextRuns.TextRun run : runs) {
            continueSearch(run);
        }

        Collections.sort(mBrackets);

        return mBrackets;
    }

    /**
     * Resumes from the stored view and offset. A view that ends inside the run is fully consumed
     * and the next one starts at its offset. If the run ends inside a view, the method returns
     * without advancing, so the next run can continue in that same view.
     */
    private void continueSearch(BidiResolver.TextRuns.TextRun run) {
        int start = run.mStart;
        int end = run.mEnd;

        while (mCurrent < mContent.size()) {
            String text = mContent.get(mCurrent).getValue(false);
            int textLen = text.length();

            // validate the offsets
            if (mOffset >= end) {
                // outside the range currently
                return;
            } else if (mOffset + textLen < start) {
                // before the range currently
                mOffset += textLen;
                ++mCurrent;
                continue;
            }

            // Clips the run to this view. For example, with offset 10, length 5 and run 12 to 14,
            // it scans local indices 2 and 3, which are absolute positions 12 and 13.
            int charStart = Math.max(0, start - mOffset);
            int charEnd = Math.min(end - mOffset, textLen);
            for (int i = charStart; i < charEnd; ++i) {
                char c = text.charAt(i);
                char closing;
                if (0 != (closing = BracketPairs.findClosingBracket(c))) {
                    // found an opening bracket
                    try {
                        mBracketPositions[mStackSize] = i + mOffset;
                        mBracketChars[mStackSize] = closing;
                        ++mStackSize;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // stack exceeded
                        mCurrent = mContent.size();
                        // Overflow of the 63 slots moves the index past the last view, which stops
                        // this and every later search.
                        return;
                    }
                } else if (BracketPairs.isClosingBracket(c)) {
                    // found a closing bracket
                    for (int stackPosition = mStackSize - 1; stackPosition >= 0; --stackPosition) {
                        // Searches from the top of the stack for an opener expecting this
                        // character. Setting the stack size to the matched slot drops any
                        // unmatched openers inside it. In "a(b]c)", the ']' matches nothing and is
                        // ignored, and ')' then pairs with '(' as (1,5).
                        if (mBracketChars[stackPosition] == c) {
                            // found an opening bracket -> closing bracket pair
                            mBrackets.add(new BracketPairPosition(mBracketPositions[stackPosition], i + mOffset));

                            // just like popping the stack if we do not handle nested brackets
                            mStackSize = stackPosition;
                            break;
                        }
                    }
                }
            }

            // Keeps the current view when the run ends before the view's last character.
            if (end < mOffset + textLen) {
                // end is within the current text so we are done
                return;
            }

            mOffset += textLen;
            start = mOffset;
            ++mCurrent;
        }
    }

}
