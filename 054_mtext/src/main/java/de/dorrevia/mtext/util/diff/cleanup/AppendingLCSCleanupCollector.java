package de.dorrevia.mtext.util.diff.cleanup;

import de.dorrevia.mtext.util.diff.core.IDiffComparator;
import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;
import de.dorrevia.mtext.util.diff.core.IDiffString;
import de.dorrevia.mtext.util.diff.core.SimpleDiffComparator;

/**
 * {@link LCSCleanupCollector} that uses a {@link IDiffString} and an optional {@link IDiffComparator} for determining if
 * the next element can be appended.
 */
public class AppendingLCSCleanupCollector<E> extends LCSCleanupCollector {
	private final IDiffString<E> mStrA;
	private final IDiffString<E> mStrB;
	private final IDiffComparator<E> mComparator;

	public AppendingLCSCleanupCollector(IDiffLCSCollector collector, int minCSWeight, IDiffString<E> a,
			IDiffString<E> b, IDiffComparator<E> comparator) {
		super(collector, minCSWeight);
		mStrA = a;
		mStrB = b;
		// A null comparator falls back to SimpleDiffComparator, so elements are then compared with
		// equals.
		mComparator = comparator != null ? comparator : new SimpleDiffComparator<>();
	}

	public IDiffString<E> getStrA() {
		return mStrA;
	}

	public IDiffString<E> getStrB() {
		return mStrB;
	}

	/**
	 * Holders passed back to elementAt, so an implementation may refill them instead of creating a
	 * new element on every call.
	 */
	private E mElementA = null;
	private E mElementA2 = null;
	private E mElementB = null;
	private E mElementB2 = null;

	@Override
	protected boolean canAppend(int posA, int posB, int posA2, int posB2) {
		// The gap is bridged only if, in both strings, the element right after the current run
		// equals the element at the new match. Positions arrive absolute, as GreedySES reports them,
		// while elementAt takes positions relative to the view.
		mElementA = mStrA.elementAt(posA - mStrA.getBeginIndex(), mElementA);
		mElementA2 = mStrA.elementAt(posA2 - mStrA.getBeginIndex(), mElementA2);
		mElementB = mStrB.elementAt(posB - mStrB.getBeginIndex(), mElementB);
		mElementB2 = mStrB.elementAt(posB2 - mStrB.getBeginIndex(), mElementB2);
		return mComparator.areElementsEqual(mElementA, mElementA2) && mComparator.areElementsEqual(mElementB, mElementB2);
	}
}
