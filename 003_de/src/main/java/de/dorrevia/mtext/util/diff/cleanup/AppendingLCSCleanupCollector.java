package de.dorrevia.mtext.util.diff.cleanup;

import de.dorrevia.mtext.util.diff.core.IDiffComparator;
import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;
import de.dorrevia.mtext.util.diff.core.IDiffString;
import de.dorrevia.mtext.util.diff.core.SimpleDiffComparator;

/**
 * An LCS cleanup collector which also appends a match to the current common string
 * when the elements at the expected and the actual positions are equal according to the comparator.
 * Without a comparator the SimpleDiffComparator is used.
 * <pre>
 *   oldString:  aa aa aa aa  aa aa aa
 *   newString   bb bb bb bb
 * </pre>
 *
 * @param <E>
 */
public class AppendingLCSCleanupCollector<E> extends LCSCleanupCollector {

    private final IDiffString<E> mStrA;
    private final IDiffString<E> mStrB;
    private final IDiffComparator<E> mComparator;

    public AppendingLCSCleanupCollector(
            IDiffLCSCollector collector,
            int minCSWeight,
            IDiffString<E> a,
            IDiffString<E> b,
            IDiffComparator<E> comparator
    ) {
        super(collector, minCSWeight);
        mStrA = a;
        mStrB = b;
        // A null comparator is replaced, so mComparator is never null.
        mComparator = ( comparator != null ? comparator : new SimpleDiffComparator<E>());
    }

    public IDiffString<E> getStrA() {
        return mStrA;
    }

    public IDiffString<E> getStrB() {
        return mStrB;
    }

    /**
     * These fields keep the last elements read and hand them back to elementAt on the next call.
     */
    private E mElementA = null;
    private E mElementA2 = null;
    private E mElementB = null;
    private E mElementB2 = null;

    /**
     * Lets a match that is not contiguous extend the current run. It does so only when, in both
     * strings, the element at the run's expected next position equals the element at the actual
     * match position.
     */
    @Override
    protected boolean canAppend( int posA, int posB, int posA2, int posB2) {
        // Positions arrive absolute, as GreedySES reports them, while elementAt takes positions
        // relative to the view.
        mElementA = mStrA.elementAt( posA - mStrA.getBeginIndex(), mElementA );
        mElementA2 = mStrA.elementAt( posA2 - mStrA.getBeginIndex(), mElementA2 );
        mElementB = mStrB.elementAt( posB - mStrB.getBeginIndex(), mElementB );
        mElementB2 = mStrB.elementAt( posB2 - mStrB.getBeginIndex(), mElementB2 );
        // Check if merging the lines is only with not modified text.
        if (mComparator.areElementsEqual( mElementA, mElementA2 ) && mComparator.areElementsEqual( mElementB, mElementB2 )) {
            return true;
        }
        return false;
    }
}
