package de.dorrevia.mtext.util.diff.multilevel;

import de.dorrevia.mtext.util.diff.core.GreedySES;
import de.dorrevia.mtext.util.diff.core.IDiffComparator;
import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;
import de.dorrevia.mtext.util.diff.core.IDiffString;
import de.dorrevia.mtext.util.diff.string.mixed.MixedString;

/**
 * Finds most specific matches (hopefully longest common subsequences, or at least long substrings) between two strings by stepwise
 * comparison on different levels.
 */
public class MultiLevelDiff<E>
{
	private final IDiffString<E> mA;
	private final IDiffString<E> mB;
	private final IDiffLCSCollector mOut;

	private final DiffLevel<MixedString.CondensedObjectString<E>> mTopLevel;

	/**
	 * Shared by all levels: the positions in mA and mB up to which matches and gaps have been
	 * handled. Every level reads and advances the same pair.
	 */
	private int mCurrentExpandedPosA;
	private int mCurrentExpandedPosB;

	/**
	 * Represents a single level of a multi level LCS calculation, specific to a certain {@link IDiffStringCondenser}.
	 *
	 * @param <CondensedS> the type of the condensed strings on this level
	 */
	private class DiffLevel<CondensedS extends IDiffString<E>>
	{
		private final IDiffStringCondenser<E, IDiffString<E>, CondensedS> mCondenser;

		private final CondensedS mCondensedA;
		private final CondensedS mCondensedB;

		private final MultiLevelOutputCollector mLevelOut;

		private final DiffLevel<?> mNextLowerLevel;

		/**
		 * 
		 * @param condenser condenser to use in this level of processing
		 * @param nextLowerLevel if <code>null</code> this is the last level which implies that the <code>IDiffLCSCollector</code> gets the final
		 * 		output
		 */
		public DiffLevel(IDiffStringCondenser<E, IDiffString<E>, CondensedS> condenser, DiffLevel<?> nextLowerLevel)
		{
			mCondenser = condenser;
			mLevelOut = new MultiLevelOutputCollector();

			// Pre-calculate the condensed full strings, they are used to expand the indexes of every match
			mCondensedA = mCondenser.getCondensedString(mA);
			mCondensedB = mCondenser.getCondensedString(mB);

			mNextLowerLevel = nextLowerLevel;
		}

		/**
		 * Find the common subsequences (LCS) between the two given sub strings by using the given strategy (defined in the condenser).
		 * 
		 * @param mixedA first expanded string to process, this string is condensed on level of this <code>DiffLevel</code>
		 * @param mixedB second expanded string to process, this string is condensed on level of this <code>DiffLevel</code>
		 */
		public void findMultiLevelLCS(IDiffString<E> mixedA, IDiffString<E> mixedB)
		{
			// These condensed substrings are what GreedySES compares, but processMatch expands the
			// reported positions against the full mCondensedA and mCondensedB.
			CondensedS condensedA = mCondenser.getCondensedString(mixedA);
			CondensedS condensedB = mCondenser.getCondensedString(mixedB);

			IDiffComparator<E> comparator = mCondenser.getComparator();

			// At this level, everything has to be condensed - otherwise, the condensed string may be too long for finding the LCS/SES
			// efficiently...
			GreedySES.findLCS(condensedA, condensedB, mLevelOut, comparator);
		}

		/**
		 * Ensure that all pending diffs are sent to the internal or external collector.
		 */
		public void finishMultiLevel()
		{
			// Handles the gap between the shared positions and the end of both strings on every
			// lower level, then lets each lower level do the same.
			multiLevelFlushTo(mA.getEndIndex(), mB.getEndIndex());

			if (mNextLowerLevel != null) {
				mNextLowerLevel.finishMultiLevel();
			}
		}

		/**
		 * Finds the common subsequences of the lower levels between {@link #mA} and {@link #mB} from the current expanded positions
		 * up to <code>expandedPosA</code> and <code>expandedPosB</code>.
		 * 
		 * @param expandedPosA position in {@link #mA} which is not yet completely compared among the variable named <code>A</code> in {@link GreedySES}
		 * @param expandedPosB position in {@link #mB} which is not yet completely compared among the variable named <code>B</code> in {@link GreedySES}
		 */
		private void multiLevelFlushTo(int expandedPosA, int expandedPosB)
		{
			// Recurses only if a lower level exists and a gap remains in A or B. On the last level
			// the gap is skipped without output, because mOut only receives matches.
			if (mNextLowerLevel != null && (mCurrentExpandedPosA < expandedPosA || mCurrentExpandedPosB < expandedPosB)) {
				IDiffString<E> unmatchedA = mA.substring(mCurrentExpandedPosA, expandedPosA);
				IDiffString<E> unmatchedB = mB.substring(mCurrentExpandedPosB, expandedPosB);

				// Find the LCS or at least long common substrings on the next (lower) level
				mNextLowerLevel.findMultiLevelLCS(unmatchedA, unmatchedB);
				// The lower level's matches have moved the shared positions. Whatever remains of
				// the gap is passed one level further down.
				mNextLowerLevel.multiLevelFlushTo(expandedPosA, expandedPosB);
			} else {
				mCurrentExpandedPosA = expandedPosA;
				mCurrentExpandedPosB = expandedPosB;
			}
		}

		private class MultiLevelOutputCollector implements IDiffLCSCollector
		{
			@Override
			public void processMatch(int posA, int posB)
			{
				// If a new match is notified, there may be parts in the input string on a lower
				// level of the hierarchy (on which no diff action had been performed yet).
				// This is because the lower levels specialised more for harder problems but lost the overview.
				// Thus they were not correctly notified about matches found on higher levels.
				// To get this information, their input strings must be "flushed" whenever a new match is notified.

				// Calculate only when a new match has been found
				int expandedPosA = mCondenser.expandIndex(mCondensedA, posA);
				int expandedPosB = mCondenser.expandIndex(mCondensedB, posB);

				// The string which is not matched on the current condenser level consists of two parts:
				// 1. Parts that were already compared but not matched on a higher level
				//	  For this parts only the first level can produce a (more specific) LCS
				// 2. Parts that match on the current condenser level.
				//    For this parts a lower level may find more specific matches.
				//
				// This is what we are doing in the following:

				// 1. On every lower level, process the unmatched (because the current match is new),
				// so beforehand unprocessed part of each input string
				multiLevelFlushTo(expandedPosA, expandedPosB);

				// 2. Expand the match so that it works for parts in the input string on a lower level of the hierarchy....
				int expandedPosAEnd = mCondenser.expandIndex(mCondensedA, posA + 1);
				// The run length comes from A alone and is reused for B, so one condensed match
				// must cover runs of equal expanded length. Example: if expandIndex gives 7 for
				// posA and 10 for posA + 1, three matches are sent: (7, b), (8, b+1) and (9, b+2).
				int length = expandedPosAEnd - expandedPosA;

				for (int i = 0; i < length; i++) {
					mOut.processMatch(expandedPosA + i, expandedPosB + i);
				}

				// Move current position after the current match
				mCurrentExpandedPosA = expandedPosA + length;
				mCurrentExpandedPosB = expandedPosB + length;
			}

			@Override
			public void finish()
			{
				// Nothing to do - the finish() call is sent to the specified out parameter in MultiLevelDiff#findMultiLevelLCS
			}
		}
	}

	private MultiLevelDiff(IDiffString<E> a, IDiffString<E> b, IDiffLCSCollector out, IDiffStringCondenser[] condensers)
	{
		mA = a;
		mB = b;

		mCurrentExpandedPosA = mA.getBeginIndex();
		mCurrentExpandedPosB = mB.getBeginIndex();

		mOut = out;

		// Build a hierarchy from the last condenser to the first
		DiffLevel currentLevel = null;

		// The hierarchy is built from last to first, so condensers[0] becomes the top level and
		// each level links to the next one. An empty array leaves mTopLevel null.
		for (int i = condensers.length - 1; i >= 0; i--) {
			currentLevel = new DiffLevel<>(condensers[i], currentLevel);
		}

		mTopLevel = currentLevel;
	}

	/**
	 * Finds the LCS (or the long common substrings) between the given strings step by step, using each level of
	 * the passed <code>MixedString</code>.
	 */
	public static <E> void findMultiLevelLCS(MixedString<E> a, MixedString<E> b, IDiffLCSCollector out)
	{
		// ObjectCondenser forms the top level and IdentityCondenser the lowest.
		IDiffStringCondenser[] condensers = {new MixedString.ObjectCondenser<E>(), new MixedString.IdentityCondenser<E>()};
		findMultiLevelLCS(a, b, out, condensers);
	}

	public static <E> void findMultiLevelLCS(IDiffString<E> a, IDiffString<E> b, IDiffLCSCollector out, IDiffStringCondenser[] condensers)
	{
		MultiLevelDiff<E> diff = new MultiLevelDiff<>(a, b, out, condensers);
		diff.findMultiLevelLCS();
	}

	/**
	 * Finds the LCS or at least long common substrings of the two strings by using a divide and conquer strategy combined with the
	 * Myers difference algorithm.
	 * 
	 * @see de.dorrevia.mtext.util.diff.core.GreedySES#findLCS(IDiffString, IDiffString, IDiffLCSCollector, IDiffComparator)
	 */
	private void findMultiLevelLCS()
	{
		mTopLevel.findMultiLevelLCS(mA, mB);
		mTopLevel.finishMultiLevel();
		// finish() is called only here, once all levels have flushed; the per-level collectors
		// ignore it.
		mOut.finish();
	}

}
