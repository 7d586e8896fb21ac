package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.AbstractContentElementPartialFormatter;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Stack;

/**
 * Interface for an alternative break info.
 * It stores how an element can be removed and formatted again after a break.
 */
public interface AlternativeBreakInfo {

    /**
     * A single shared instance: calling setActive on it changes the flag for every user.
     */
    public static final AlternativeBreakInfo EMPTY = new EmptyAlternativeBreakInfo();

    /**
     * Performs the alternative, pushing the needed delayed actions onto the given stack.
     */
    public void perform(TonicFormatter formatter, ViewFactory factory, Stack<DelayedAction> actionStack);

    public boolean isKeepWithPrevious();

    public boolean isActive();

    public void setActive(boolean active);

    public AbstractElement getElement();

    public long getElementGeneratedId();

    public PartInstancePath.Backup getBreakInstancePath();

    /**
     * If the break info corresponds to the same element and the break data matches.
     *
     * @param value an alternative break info to compare to
     * @return whether the break data of both infos is equal.
     */
    public boolean equalsBreakData(AlternativeBreakInfo value);

    /**
     * @return the amount of items that can be re-added.
     */
    public int getAvailableItemsAmount();

    public void setRequestedItemsAmount(int amount);

    /**
     * Removes the element's content from the current formatter.
     */
    public void clearContent();

    /**
     * Checks whether this alternative will prevent content from being split.
     *
     * @return whether this alternative will prevent content from being split
     */
    public boolean checkWillKeepTogether();

    public int getContentSize();

    public AbstractPartialFormatter getFormatter();

    /**
     * Placeholder info without element and formatter.
     */
    class EmptyAlternativeBreakInfo extends AbstractAlternativeBreakInfo<AbstractContentElementPartialFormatter> {
        private EmptyAlternativeBreakInfo() {
            // Has no element, formatter or instance path, so equalsBreakData never matches it and
            // getContentSize is zero.
            super(null, null, null);
        }
        @Override
        public void perform(TonicFormatter formatter, ViewFactory factory, Stack<DelayedAction> actionStack) {
        }

        @Override
        public boolean isKeepWithPrevious() {
            // Always keeps with its predecessor, so it never opens a break point.
            return true;
        }

        @Override
        public int getAvailableItemsAmount() {
            // Offers no items to re-add.
            return 0;
        }

        @Override
        public AbstractContentElementPartialFormatter getFormatter() {
            return null;
        }
    }

}
