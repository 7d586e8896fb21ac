package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Stack;

/**
 * The AlternativesExecutor class offers means to iterate over stored AlternativeBreakInfo objects stored in a Stack
 * and optionally perform their breaking operation ({@link AlternativeBreakInfo#perform(de.dorrevia.mtext.tonic.format.TonicFormatter, de.dorrevia.mtext.tonic.view.ViewFactory, java.util.Stack)}).
 *
 * Subclasses may skip alternatives, stop the execution on a condition or limit the loop.
 */
public class AlternativesExecutor {
    /**
     * The partial formatter the alternatives belong to.
     */
    protected final AbstractPartialFormatter mPartialFormatter;

    /**
     * Alternatives stack.
     */
    private final Stack<AlternativeBreakInfo> mAlternatives;

    /**
     * @see AbstractPartialFormatter#getFormatter()
     */
    private final TonicFormatter mFormatter;

    private final Stack<DelayedAction> mTargetActions;

    /**
     * ViewFactory of the formatter.
     */
    private final ViewFactory mFactory;

    public AlternativesExecutor(AbstractPartialFormatter partialFormatter, Stack<AlternativeBreakInfo> alternatives, Stack<DelayedAction> targetActions, boolean vertical) {
        mPartialFormatter = partialFormatter;
        mAlternatives = alternatives;
        mTargetActions = targetActions;
        mFormatter = mPartialFormatter.getFormatter();
        mFactory = mFormatter.getViewFactory();
        mVertical = vertical;
    }

    /**
     * Alternatives are popped from the shared stack. Skipped ones are dropped without being
     * performed, and one that fails executionCondition is popped but neither performed nor put
     * back.
     */
    public void performAlternatives() {
        final Stack<AlternativeBreakInfo> stack = mAlternatives;

        while (loopCondition()) {
            final AlternativeBreakInfo breakInfo = stack.pop();

            if (!isNextIterationPreferred(breakInfo)) {

                if (executionCondition(breakInfo)) {
                    perform(breakInfo);
                } else {
                    break;
                }

                // A failed check has already performed the remaining alternatives, so the loop
                // stops here.
                if (!consistencyCheck(breakInfo)) {
                    break;
                }
            }
        }
    }

    /**
     * true adds up the content sizes of the alternatives, false takes the largest (sizes 10 and 20
     * give 30 or 20).
     */
    private final boolean mVertical;

    /**
     * Walks the stack from the top with the same skip and stop rules as performAlternatives(), but
     * reads instead of popping. A failing consistencyCheck() still performs and pops the remaining
     * alternatives.
     */
    public int getAlternativeContentSize() {
        int alternativeContentSize = 0;

        int nextIndex = mAlternatives.size() - 1;

        while ((nextIndex > -1) && loopCondition()) {
            AlternativeBreakInfo breakInfo = mAlternatives.get(nextIndex--);

            if (!isNextIterationPreferred(breakInfo)) {
                if (executionCondition(breakInfo)) {
                    if (mVertical) {
                        alternativeContentSize += breakInfo.getContentSize();
                    } else {
                        alternativeContentSize = Math.max(alternativeContentSize, breakInfo.getContentSize());
                    }
                } else {
                    break;
                }

                if (!(consistencyCheck(breakInfo))) {
                    break;
                }
            }
        }

        return alternativeContentSize;
    }

    /**
     * Calls consistencyCheck() on the parent formatter of the formatter of the AlternativeBreakInfo.
     *
     * If the check fails, the remaining alternatives are performed without further checks.
     */
    protected boolean consistencyCheck(AlternativeBreakInfo breakInfo) {
        AbstractPartialFormatter partialFormatter = breakInfo.getFormatter();

        if (partialFormatter == null) {
            // no formatter there -> no check possible
            return true;
        }

        // The formatter of a break info must have a parent formatter.
        boolean ok = partialFormatter.getParentFormatter().consistencyCheck();

        if (!ok) {
            Stack<DelayedAction> actions = mTargetActions;

            if (actions != null) {
                // The nested executor shares the stack and target actions, so it performs
                // everything still left. Its checks are disabled to avoid recursion. As a plain
                // AlternativesExecutor, no alternative is skipped or held back by a condition.
                AlternativesExecutor executor = new AlternativesExecutor(partialFormatter, mAlternatives, mTargetActions, mVertical) {
                    @Override
                    protected boolean consistencyCheck(AlternativeBreakInfo alternativeBreakInfo) {
                        return true;
                    }
                };

                executor.performAlternatives();
            }
        }

        return ok;
    }

    /**
     * Used by {@link #performAlternatives()} to determine if the given AlternativeBreakInfo is skipped
     * in favour of the next one in queue.
     */
    public boolean isNextIterationPreferred(AlternativeBreakInfo breakInfo) {
        return false;
    }

    /**
     * Performs the break of the given AlternativeBreakInfo into the target actions.
     */
    public void perform(AlternativeBreakInfo breakInfo) {
        breakInfo.perform(mFormatter, mFactory, mTargetActions);
    }

    public boolean executionCondition(AlternativeBreakInfo breakInfo) {
        return true;
    }

    public boolean loopCondition() {
        return Utils.isNotEmpty(mAlternatives);
    }

    public static class AlternativesConditionalExecutor extends AlternativesExecutor {

        public AlternativesConditionalExecutor(AbstractPartialFormatter partialFormatter, Stack<AlternativeBreakInfo> alternatives, Stack<DelayedAction> targetActions, boolean vertical) {
            super(partialFormatter, alternatives, targetActions, vertical);
        }

        @Override
        public boolean isNextIterationPreferred(AlternativeBreakInfo breakInfo) {
            // Null and EMPTY entries are dropped and the loop moves on to the next one.
            return (breakInfo != null && !AlternativeBreakInfo.EMPTY.equals(breakInfo)) ? false : true;
        }

        @Override
        public boolean executionCondition(AlternativeBreakInfo breakInfo) {
            // The first inactive alternative ends the whole loop.
            return breakInfo.isActive();
        }
    }
}
