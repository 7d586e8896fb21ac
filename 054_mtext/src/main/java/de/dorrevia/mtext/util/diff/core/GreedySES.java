package de.dorrevia.mtext.util.diff.core;

/**
 * This class implements the O(ND) length shortest edit script (SES) algorithm (greedy version with linear space)
 * as described in the article "An O(ND) Difference Algorithm and Its Variations".
 *
 * It can be used to find the Longest Common Sequence (LCS) of two given IDiffStrings.
 *
 */
public class GreedySES<E> {
	/**
	 * MAX_D is lengthA + lengthB, the largest possible edit distance. ZERO_OFFSET shifts diagonal
	 * k so that it is a non-negative array index.
	 */
	private final int MAX_D;
	private final int ZERO_OFFSET;
	private final IDiffLCSCollector mOut;
	private final IDiffComparator mComparator;

	private E mElementA;
	private E mElementB;

	private int[] mForwardV;
	private int[] mReverseV;
	
	/**
	 * Iterates over two strings and reports the elements common to both.
	 * <p>
	 *  @param a The first string containing the elements
	 *  @param b The second string containing the elements
	 *  @param out Collector of the common elements, i.e. the longest common sequence
	 *  @param comparator Comparator for the elements, {@code null} for {@link SimpleDiffComparator}
	 */
	public static <E> void findLCS(final IDiffString<E> a, final IDiffString<E> b, IDiffLCSCollector out, final IDiffComparator<E> comparator) {
		GreedySES<E> instance = new GreedySES<>(a.length() + b.length(), out, comparator);
		instance.internalFindLCS(a, b);
		// finish is called once, after the whole recursion has reported its matches.
		out.finish();
	}

	public static <E> void findLCS(final IDiffString<E> a, final IDiffString<E> b, IDiffLCSCollector out) {
		findLCS(a, b, out, null);
	}

	private GreedySES(int MAX_D, IDiffLCSCollector out, IDiffComparator<E> comparator) {
		mOut = out;
		mComparator = comparator != null ? comparator : new SimpleDiffComparator<>();
		this.MAX_D = MAX_D;
		ZERO_OFFSET = MAX_D;
		this.mElementA = null;
		this.mElementB = null;
		// Both arrays cover diagonals -MAX_D..MAX_D. For lengths 3 and 2 that is 11 entries. The
		// arrays are reused by the recursion, whose substrings are never longer.
		this.mForwardV = new int[ZERO_OFFSET + MAX_D + 1];
		this.mReverseV = new int[ZERO_OFFSET + MAX_D + 1];
	}

	private void internalFindLCS(final IDiffString<E> a, final IDiffString<E> b) {
		final int lengthA = a.length();
		final int lengthB = b.length();
		final int beginA = a.getBeginIndex();
		final int beginB = b.getBeginIndex();
		// check whether strings are not empty
		if (lengthA > 0 && lengthB > 0) {
			int[] snake = findMiddleSnake(a, b);

			// if no middle snake was found within the maximum number of differences
			// drop the entire matching task
			if (snake != null) {
				// snake[3] is D. The order is: recurse before the snake, report the snake, then
				// recurse after it. This keeps positions ascending, which the collectors rely on.
				if (snake[3] > 1) {
					// Found a middle snake: Recurse on the strings before and after it
					internalFindLCS(a.substring(0, snake[0]), b.substring(0, snake[1]));
					for (int i = 0; i < snake[2]; i++) {
						final int posA = snake[0] + i;
						final int posB = snake[1] + i;
						// Absolute positions are reported by adding the begin index.
						mOut.processMatch(beginA + posA, beginB + posB);
					}
					int beginSubB = snake[1] + snake[2];
					int beginSubA = snake[0] + snake[2];
					internalFindLCS(a.substring(beginSubA, lengthA), b.substring(beginSubB, lengthB));
				} else if (lengthA < lengthB) {
					int posA = 0, posB = 0;
					while (posA < lengthA) {
						mElementA = a.elementAt(posA, mElementA);
						mElementB = b.elementAt(posB, mElementB);
						while (!mComparator.areElementsEqual(mElementA, mElementB)) {
							posB++;
							mElementB = b.elementAt(posB, mElementB);
						}
						mOut.processMatch(beginA + posA, beginB + posB);
						posA++;
						posB++;
					}
				} else {
					int posA = 0, posB = 0;
					while (posB < lengthB) {
						mElementA = a.elementAt(posA, mElementA);
						mElementB = b.elementAt(posB, mElementB);
						while (!mComparator.areElementsEqual(mElementA, mElementB)) {
							posA++;
							mElementA = a.elementAt(posA, mElementA);
						}
						mOut.processMatch(beginA + posA, beginB + posB);
						posA++;
						posB++;
					}
				}
			}
		}
	}

	/**
	 * Finds a "middle" snake of the minimal difference edit script.
	 *
	 * @param a The first string
	 * @param b The second string
	 * @return The coordinates of the snake, stored in array [ xU, yU, length, D ]
	 */
	private int[] findMiddleSnake(final IDiffString<E> a, final IDiffString<E> b) {
		final int lengthA = a.length();
		final int lengthB = b.length();
		final int delta = lengthA - lengthB;
		// The overlap is checked in the forward pass only when delta is odd, and in the reverse
		// pass only when it is even. For example, lengths 5 and 2 give delta 3, so the overlap is
		// checked forward.
		final boolean isDeltaOdd = delta % 2 != 0;

		// Initialize the starting point of the forward search
		mForwardV[ZERO_OFFSET + 1] = 0;
		// similarly initialize the backward search
		mReverseV[ZERO_OFFSET + delta - 1] = lengthA;

		int[] snake = new int[4];

		for (int d = 0; d < MAX_D; d++) {
			// Look for solutions with forward D search limited to D diff.
			for (int k = -d; k <= d; k += 2) {
				// Attempt to extend a d-path
				int forwardIndex = ZERO_OFFSET + k;
				int x;
				// Taking from diagonal k-1 advances in A (deletion); taking from diagonal k+1
				// advances in B (insertion). The further-reaching path is chosen.
				if (k != -d && (k == d || mForwardV[forwardIndex - 1] >= mForwardV[forwardIndex + 1])) {
					// Choose the path from the diagonal above
					x = mForwardV[forwardIndex - 1] + 1;
					// ensure that x does not cross array boundary while lookup is still guaranteed to be correct for a prefix
					if (x > lengthA) {
						x = lengthA;
					}
				} else {
					// Choose the path from the diagonal below
					x = mForwardV[forwardIndex + 1];
				}

				int y = x - k;
				// The start is recorded before walking, so snake[0..1] holds the start of the
				// forward snake.
				snake[0] = x;
				snake[1] = y;
				snake[2] = 0;

				// Follow the "snake" -- walk diagonally to peer at neighboring lines while they're equal
				while (x < lengthA && y < lengthB) {
					mElementA = a.elementAt(x, mElementA);
					mElementB = b.elementAt(y, mElementB);
					if (!mComparator.areElementsEqual(mElementA, mElementB)) {
						break;
					}

					x++;
					y++;
					snake[2]++;
				}

				mForwardV[forwardIndex] = x;

				// Check for a middle snake (meet in the middle).
				// Criteria: there is a -D <= k <= D where kd is inside the D range, k has parity d+delta, x >= xd
				if (isDeltaOdd
					&& k >= delta - (d - 1)
					&& k <= delta + (d - 1)
					&& x >= mReverseV[forwardIndex]) {
					// A forward overlap means the edit distance is 2d-1.
					snake[3] = 2 * d - 1;
					return snake;
				}
			}

			// Limiting k keeps reverseIndex-1 >= 0 and reverseIndex+1 <= 2*ZERO_OFFSET, so both
			// stay inside the arrays.
			final int mind = Math.max(-d, -ZERO_OFFSET - delta + 1);
			final int maxd = Math.min(d, ZERO_OFFSET - delta - 1);
			// Look for solutions with backward D search limited to D diff.
			for (int k = mind; k <= maxd; k += 2) {
				int reverseIndex = ZERO_OFFSET + k + delta;
				int x;
				if (k != d && (k == -d || mReverseV[reverseIndex - 1] >= mReverseV[reverseIndex + 1])) {
					x = mReverseV[reverseIndex + 1] - 1;
					if (x < 0) {
						x = 0;
					}
				} else {
					x = mReverseV[reverseIndex - 1];
				}

				// Reverse diagonals are counted relative to delta, so the real diagonal is
				// k+delta.
				int y = x - (k + delta);
				snake[2] = 0;
				while (x > 0 && y > 0) {
					mElementA = a.elementAt(x - 1, mElementA);
					mElementB = b.elementAt(y - 1, mElementB);
					if (!mComparator.areElementsEqual(mElementA, mElementB)) {
						break;
					}
					x--;
					y--;
					snake[2]++;
				}

				// After walking back, (x,y) is the start of the reverse snake, giving the same
				// layout as the forward one.
				snake[0] = x;
				snake[1] = y;
				mReverseV[reverseIndex] = x;

				// Check for a middle snake (meet in the middle).
				// Criteria: there is a -D <= k <= D where kd is inside the D range, k has parity d+delta, x ≤ yd
				if (!isDeltaOdd
					&& k + delta >= -d
					&& k + delta <= d
					&& x <= mForwardV[reverseIndex]) {
					// Found a middle snake
					snake[3] = 2 * d;
					return snake;
				}
			}
		}

		return null;
	}

	/**
	 * The number of reported matches, i.e. the LCS length.
	 */
	public static <E> int findLCSLength(IDiffString<E> a, IDiffString<E> b) {
		LCSLengthCollector lengthCollector = new LCSLengthCollector();
		findLCS(a, b, lengthCollector);
		return lengthCollector.getResult();
	}

	private static final class LCSLengthCollector implements IDiffLCSCollector {

		private int mResult = 0;

		@Override
		public void processMatch(int posA, int posB) {
			mResult++;
		}

		@Override
		public void finish() {
		}

		public int getResult() {
			return mResult;
		}
	}
}
