/*
 * Runs alternative breaks until the available items reach the requested count. Each performed
 * break adds its item amount to the running total and is first told how many items were still
 * missing. After the base loop finishes, the partial formatter activates its related border box.
 */
package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;

import java.util.Stack;

/**
 * Conditional execution which executes actions till the requested items threshold is reached.
 *
 */
public class RequestedAlternativesExecutor extends AlternativesExecutor.AlternativesConditionalExecutor {
    private final int mRequestedActions;
    private int mAvailableItems;

    public RequestedAlternativesExecutor(AbstractPartialFormatter partialFormatter,
                                         Stack<AlternativeBreakInfo> alternatives,
                                         Stack<DelayedAction> actions, boolean vertical,
                                         int requestedActions,
                                         int availableItems) {
        super(partialFormatter, alternatives, actions, vertical);
        mRequestedActions = requestedActions;
        mAvailableItems = availableItems;
    }

    public boolean loopCondition() {
        // With 3 requested and 1 available, two single-item breaks raise the total to 3, and the
        // loop stops.
        return super.loopCondition() && mAvailableItems < mRequestedActions;
    }

    public void perform(AlternativeBreakInfo breakInfo) {
        // The shortfall is read before this break's items are added: with 3 requested and 1
        // available, the break is told 2.
        int requestedItems = getRequestedItems();
        mAvailableItems += breakInfo.getAvailableItemsAmount();
        breakInfo.setRequestedItemsAmount(requestedItems);
        super.perform(breakInfo);
    }

    public int getRequestedItems() {
        return mRequestedActions - mAvailableItems;
    }

    public boolean executionCondition(AlternativeBreakInfo info) {
        // Every alternative is executed; only the loop condition limits how many are taken.
        return true;
    }

    public int getAvailableItems() {
        return mAvailableItems;
    }

    @Override
    public void performAlternatives() {
        super.performAlternatives();
        mPartialFormatter.activateRelatedBorderBox();
    }
}
