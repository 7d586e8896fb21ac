package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.AbstractContentElementPartialFormatter;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatterColumnAwareContainer;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.PropertyAwareDelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Map;
import java.util.Stack;

/**
 * Alternative break info for a container that is either kept together and formatted again as a whole,
 * or consists of multiple inner alternatives of which the trailing ones are formatted again.
 */
public abstract class AbstractAlternativeBreakInfoContainer extends AbstractAlternativeBreakInfo<AbstractContentElementPartialFormatter> {

    protected final boolean mKeepTogether;
    protected final boolean mKeepWithPrevious;
    /** stores the inner alternatives. */
    private Stack<AlternativeBreakInfo> mInnerAlternativeBreak = new Stack<>();

    /**
     * Only used by inheriting classes.
     *
     * @param container for which the alternative belongs.
     * @param keepTogether whether the elements of the container must stay together.
     * @param keepWithPrevious whether the container must stay with its predecessor.
     * @param formatter formatter of the container.
     */
    AbstractAlternativeBreakInfoContainer(AbstractElement container, boolean keepTogether,
                                                 boolean keepWithPrevious, AbstractContentElementPartialFormatter formatter) {
        super(container, formatter);
        this.mKeepTogether = keepTogether;
        this.mKeepWithPrevious = keepWithPrevious;
    }

    @Override
    public boolean isKeepWithPrevious() {
        // Keeps with the predecessor only if flagged so and nothing can be split off. That means
        // either the whole container stays together or every inner item is formatted again. With
        // inner alternatives present, the first one decides, since it adjoins the predecessor.
        boolean result = mKeepWithPrevious && (isKeepTogether() ||
                getInnerElementsAmount() == getAvailableItemsAmount());
        if (result && mInnerAlternativeBreak.size() > 0) {
            return mInnerAlternativeBreak.get(0).checkWillKeepTogether();
        }
        return result;
    }

    /**
     * Returns the content size if the inner nested alternatives were executed.
     *
     * @return the height needed for this alternative content.
     */
    @Override
    public int getContentSize() {
        // A container that stays together is formatted again as a whole, so its current size
        // applies.
        if (isKeepTogether() || checkWillKeepTogether()) {
            return getFormatter().getContentSize();
        }
        // simulate the execution of the inner alternatives that would be formatted again
        if (mInnerAlternativeBreak.isEmpty()) {
            return 0;
        }
        final int reformattedElementsAmount = getInnerElementsAmount();
        // No action stack is passed, because this only computes a size.
        AlternativesExecutor alternativesExecutor = new AlternativesExecutor(mFormatter, mInnerAlternativeBreak,
                null, isVerticalFlowDirection()) {
            private int mIndex = 0;

            @Override
            public boolean loopCondition() {
                // Post-increment: the loop runs exactly reformattedElementsAmount times, e.g. 3
                // passes for an amount of 3.
                return mIndex++ < reformattedElementsAmount;
            }
        };
        return alternativesExecutor.getAlternativeContentSize();
    }

    /**
     * Determines whether the container lays out its elements vertically.
     *
     * @return whether the formatter is laying out the elements of a container vertically.
     */
    protected boolean isVerticalFlowDirection() {
        return true;
    }

    /**
     * Performing the main re-format operations.
     * Either clears the content and pushes an action accepting the whole element again, or pushes
     * the END action, the actions of the inner alternatives and the START action of the element.
     *
     * @param formatter the formatter.
     * @param factory the view factory.
     * @param actionStack the stack that holds the delayed actions.
     */
    @Override
    public void perform(TonicFormatter formatter, ViewFactory factory, Stack<DelayedAction> actionStack) {
        // Kept together: the whole content is removed and the element is accepted again in a
        // single action.
        if (isKeepTogether()) {
            clearContent();

            actionStack.push(wrap(new PropertyAwareDelayedAction() {
                @Override
                public void run(TonicFormatter targetFormatter, BreakContainerOptions breakContainerOptions, Stack<DelayedAction> actionStack)
                        throws DOMVisitorException {
                    getElement().accept(targetFormatter.getDomVisitor(),
                            BreakContainerOptions.toFormatterData(null, breakContainerOptions));
                }

                @Override
                public boolean hasBreakRestriction() {
                    return isKeepWithPrevious() || isKeepTogether();
                }

                @Override
                public Element getTargetElement() {
                    return getElement();
                }
            }));
            return;
        }

        if (mInnerAlternativeBreak.isEmpty()) {
            // no inner alternatives: only restart and end the element
            actionStack.push(new SimpleDelayedAction<AbstractElement>(getElement(), null,
                    SimpleDelayedAction.VisitType.END, getBreakInstancePath()));
            Map breakData = createElementBreakUserData();
            // START is pushed last so it is popped first: it runs before END.
            actionStack.push(new SimpleDelayedAction<AbstractElement>(getElement(), breakData,
                    SimpleDelayedAction.VisitType.START, getBreakInstancePath()));
            return;
        }

        // push the END action first, then the inner alternatives and finally the START action
        actionStack.push(new SimpleDelayedAction<AbstractElement>(getElement(), null,
                SimpleDelayedAction.VisitType.END, getBreakInstancePath()));
        final int reformattedElementsAmount = getInnerElementsAmount();
        AlternativesExecutor alternativesExecutor = new AlternativesExecutor(mFormatter, mInnerAlternativeBreak,
                actionStack, isVerticalFlowDirection()) {
            private int mIndex = 0;

            @Override
            public boolean loopCondition() {
                // Stops after the requested count, or earlier when the executor's own condition
                // fails.
                return mIndex++ < reformattedElementsAmount && super.loopCondition();
            }
            @Override
            public boolean executionCondition(AlternativeBreakInfo breakInfo) {
                // Decrementing the counter lets an empty placeholder pass without using up one of
                // the counted slots.
                if (breakInfo instanceof AlternativeBreakInfo.EmptyAlternativeBreakInfo) {
                    // empty infos are not counted
                    mIndex--;
                }
                return super.executionCondition(breakInfo);
            }
        };
        // The inner alternatives push their actions between END and START, so they run after the
        // element restarts and before it ends.
        alternativesExecutor.performAlternatives();

        Map breakData = createElementBreakUserData();
        // for column-aware containers, possibly add actions for adjusting the numbering
        if (mFormatter instanceof AbstractPartialFormatterColumnAwareContainer) {
            ((AbstractPartialFormatterColumnAwareContainer) mFormatter).includeNumberingActionsIfAvailable(actionStack);
        }
        // START goes on top after any numbering actions, so it runs before them.
        actionStack.push(new SimpleDelayedAction<AbstractElement>(getElement(), breakData,
                SimpleDelayedAction.VisitType.START, getBreakInstancePath()));
        // The view and sizes are updated right away. The queued actions only run later.
        mFormatter.updateBottomBorderAfterPageBreak();
        updateFormatterViewBasedOnBoxContentSize();
        // Takes back the size increment if the view is now empty, and removes a leftover empty box
        // when the target is another container.
        postRemovalFormatterUpdate();
    }

    /**
     * Creates the break user data for the START action of the element.
     *
     * @return the named break user data.
     */
    protected Map createElementBreakUserData() {

        BreakContainerOptions breakOptions = createElementBreakOptions();
        return mFormatter.getBreakManager().createNamedBreakUserData(breakOptions);
    }

    protected BreakContainerOptions createElementBreakOptions() {
        BreakContainerOptions breakOptions = new BreakContainerOptions();
        // no spacing before the continued element
        breakOptions.setShouldOmitSpacingBefore(true);
        // Marks this element as continued by its generated id.
        breakOptions.addContinuedElement(getElementGeneratedId());
        return breakOptions;
    }

    /**
     * Each element in the stack corresponds to one item for the re-adding operation.
     * @return the amount of contained elements in this alternative info.
     */
    @Override
    public int getAvailableItemsAmount() {
        // Always counts every inner info, while subclasses may reduce getInnerElementsAmount.
        return mInnerAlternativeBreak.size();
    }

    /**
     * @return the amount of inner elements to format again.
     */
    protected int getInnerElementsAmount() {
        return mInnerAlternativeBreak.size();
    }

    /**
     * Removes the top element of the inner stack.
     *
     * @return the removed element.
     */
    protected AlternativeBreakInfo popInnerElement() {
        // Throws EmptyStackException when there are no inner infos.
        return mInnerAlternativeBreak.pop();
    }

    /**
     * Returns the top element of the inner stack without removing it.
     *
     * @return the top element.
     */
    protected AlternativeBreakInfo peekInnerElement() {
        // Throws EmptyStackException when there are no inner infos.
        return mInnerAlternativeBreak.peek();
    }

    /**
     * Returns an inner alternative without modifying the state.
     *
     * @param index the index inside the inner stack.
     * @return information about how to re-format the element.
     */
    protected AlternativeBreakInfo getAlternativeElementAt(int index) {
        // Index 0 is the bottom of the stack, i.e. the first info pushed.
        return mInnerAlternativeBreak.elementAt(index);
    }

    /**
     * @return whether the elements of the container must stay together.
     */
    boolean isKeepTogether() {
        return mKeepTogether;
    }

    public void setInnerAlternativeBreakInfo(Stack<AlternativeBreakInfo> value) {
        // Stores a shallow copy, so later pushes or pops on the caller's stack do not affect this
        // info. The inner infos themselves are shared.
        this.mInnerAlternativeBreak = (Stack<AlternativeBreakInfo>) value.clone();
    }

    @Override
    public boolean checkWillKeepTogether() {
        if (mKeepTogether) {
            return true;
        }

        // start iterating at the end of the inner elements
        int size = mInnerAlternativeBreak.size();
        // An empty inner stack counts as kept together.
        for (int i = size - 1; i >= 0; --i) {
            // check if all elements from the end will be kept together and each
            // element from the end is kept together with its predecessor
            AlternativeBreakInfo inner = mInnerAlternativeBreak.get(i);
            if (!inner.checkWillKeepTogether()) {
                return false;
            }
            // The keep-with-previous flag of the first inner info is ignored, as it has no sibling
            // before it.
            if (i > 0 && !inner.isKeepWithPrevious()) {
                return false;
            }
        }

        // all elements are kept together and kept with their predecessor
        return true;
    }

}
