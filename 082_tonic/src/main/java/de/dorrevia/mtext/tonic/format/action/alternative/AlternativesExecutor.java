/*
 * Works through a stack of break alternatives from the top, performing each one and pushing the
 * resulting delayed actions onto a shared target stack. getAlternativeContentSize replays the same
 * decisions without popping to estimate the moved size. That size is summed for vertical flow and
 * is the maximum for horizontal flow. Subclasses steer both loops through four hooks.
 * AlternativesConditionalExecutor skips null or empty entries and stops at the first inactive one.
 */
package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Stack;

public class AlternativesExecutor
{
    protected final AbstractPartialFormatter mPartialFormatter;
    /**
     * Shared with the caller and popped in place, so performed alternatives are gone from the
     * caller's stack too.
     */
    private final Stack<AlternativeBreakInfo> mAlternatives;
    private final TonicFormatter mFormatter;
    private final Stack<DelayedAction> mTargetActions;
    private final ViewFactory mFactory;
    private final boolean mVertical;
    
    public AlternativesExecutor(AbstractPartialFormatter partialFormatter, Stack<AlternativeBreakInfo> alternatives, 
            Stack<DelayedAction> actions, boolean vertical)
    {
        mPartialFormatter = partialFormatter;
        mAlternatives = alternatives;
        mTargetActions = actions;
        mFormatter = mPartialFormatter.getFormatter();
        mFactory = mFormatter.getViewFactory();
        mVertical = vertical;
    }

    public void performAlternatives()
    {
        // Each round pops one entry. A skipped entry is dropped, and a failed execution condition
        // ends the loop. After performing, a failed consistency check also ends it.
        while (loopCondition())
        {
            AlternativeBreakInfo breakInfo = mAlternatives.pop();
            // the order is important
            if (isNextIterationPreferred(breakInfo))
                continue;
            if (!executionCondition(breakInfo))
                break;
            perform(breakInfo);
            // the order is important
            if (!consistencyCheck(breakInfo))
                break;
        }
    }

    public int getAlternativeContentSize()
    {
        int size = 0;
        // Walks from the top of the stack downwards by index, leaving the stack unchanged.
        int alternativesIndex = mAlternatives.size() - 1;
        // the order of the conditions MUST be kept as defined in the AlternativesConditionalExecutor subclass
        while (alternativesIndex > -1 && loopCondition())
        {
            AlternativeBreakInfo breakInfo = mAlternatives.get(alternativesIndex);
            --alternativesIndex;
            if (isNextIterationPreferred(breakInfo))
                continue;
            if (!executionCondition(breakInfo))
                break;

            // Example: contents of 10 and 20 give 30 in vertical flow and 20 in horizontal flow.
            if (mVertical)
                size += breakInfo.getContentSize();
            else
                size = Math.max(size, breakInfo.getContentSize());
            if (!consistencyCheck(breakInfo))
                break;
        }
        return size;
    }

    /**
     * If the parent formatter is no longer consistent, the remaining alternatives are performed
     * without further checks.
     * @param breakInfo the break to be checked
     * @return true if the break has to be continued
     */
    protected boolean consistencyCheck(AlternativeBreakInfo breakInfo)
    {
        AbstractPartialFormatter formatter = breakInfo.getFormatter();
        if (formatter == null)
            return true;
        // The break's formatter must have a parent formatter. On inconsistency, a nested executor
        // over the same stacks performs every remaining entry with the base hooks, so none is
        // skipped or stopped as inactive. This returns false to end the caller's loop, and it can
        // also happen during getAlternativeContentSize when target actions are set.
        boolean consistent = formatter.getParentFormatter().consistencyCheck();
        if (!consistent && mTargetActions != null)
        {
            AlternativesExecutor executor = new AlternativesExecutor(formatter, mAlternatives, mTargetActions, mVertical)
            {
                @Override
                protected boolean consistencyCheck(AlternativeBreakInfo breakInfo)
                {
                    return true;
                }
            };
            executor.performAlternatives();
        }
        return consistent;
    }

    public boolean isNextIterationPreferred(AlternativeBreakInfo breakInfo)
    {
        return false;
    }

    public void perform(AlternativeBreakInfo breakInfo)
    {
        // The actions go onto the target stack given to the constructor.
        breakInfo.perform(mFormatter, mFactory, mTargetActions);
    }

    public boolean executionCondition(AlternativeBreakInfo breakInfo)
    {
        // continue until decision is made
        return true;
    }

    public boolean loopCondition()
    {
        return Utils.isNotEmpty(mAlternatives);
    }

    public static class AlternativesConditionalExecutor extends AlternativesExecutor
    {
        public AlternativesConditionalExecutor(AbstractPartialFormatter partialFormatter, Stack<AlternativeBreakInfo> alternatives,
                                               Stack<DelayedAction> actions, boolean vertical)
        {
            super(partialFormatter, alternatives, actions, vertical);
        }

        @Override
        public boolean isNextIterationPreferred(AlternativeBreakInfo breakInfo)
        {
            // Null entries and the shared EMPTY entry are skipped.
            return breakInfo == null || AlternativeBreakInfo.EMPTY.equals(breakInfo);
        }

        @Override
        public boolean executionCondition(AlternativeBreakInfo breakInfo)
        {
            // The loop stops at the first inactive alternative; the entries below it stay on the
            // stack.
            return breakInfo.isActive();
        }
    }
}
