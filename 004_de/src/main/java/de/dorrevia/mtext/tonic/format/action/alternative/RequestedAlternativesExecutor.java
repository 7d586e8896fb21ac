package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;

import java.util.Stack;

/**
 * AlternativesConditionalExecutor which performs alternatives until the requested amount of items is available.
 *
 * Each performed AlternativeBreakInfo receives the amount of items still missing, and its available items amount
 * is added to the available items.
 */
public class RequestedAlternativesExecutor extends AlternativesExecutor.AlternativesConditionalExecutor {
    private final int mRequestedActions;
    private int mAvailableItems;

    public RequestedAlternativesExecutor(AbstractPartialFormatter partialFormatter, Stack<AlternativeBreakInfo> alternatives, Stack<DelayedAction> targetActions, boolean vertical, int requestedActions, int availableItems) {
        super(partialFormatter, alternatives, targetActions, vertical);

        mRequestedActions = requestedActions;
        mAvailableItems = availableItems;
    }

    @Override
    public boolean loopCondition() {
        // Stops once enough items are available: requested 3 and available 1 allow performing
        // until the count reaches 3.
        return super.loopCondition() && mAvailableItems < mRequestedActions;
    }

    @Override
    public void perform(AlternativeBreakInfo breakInfo) {
        // Taken before this info's items are counted, so it receives the full gap. With requested
        // 3 and available 1 it gets 2, and available becomes 2 if it provides one item.
        int missingActions = getRequestedItems();
        mAvailableItems += breakInfo.getAvailableItemsAmount();

        breakInfo.setRequestedItemsAmount(missingActions);
        super.perform(breakInfo);
    }

    public int getRequestedItems() {
        return mRequestedActions - mAvailableItems;
    }

    @Override
    public boolean executionCondition(AlternativeBreakInfo breakInfo) {
        // Unlike the parent, inactive alternatives are performed too; null and EMPTY entries are
        // still skipped.
        return true;
    }

    public int getAvailableItems() {
        return mAvailableItems;
    }

    @Override
    public void performAlternatives() {
        // The border box is activated however the loop ended, including when nothing was
        // performed.
        super.performAlternatives();

        // border box consolidation required
        mPartialFormatter.activateRelatedBorderBox();
    }
}
