/*
 * Sets up an alternative break for a single element: performing it clears the held content and
 * pushes a wrapped delayed action that, when run, visits the element again with the formatter's
 * DOM visitor. The action then sets the break options so spacing before is not omitted. Break
 * restrictions and keep-with-previous come from the element's content-flow partial formatter, and
 * the element always counts as one item.
 */
package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.AbstractContentFlowPartialFormatter;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.PropertyAwareDelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Stack;

/**
 * Alternative break info for a single element which is visited again when performed.
 *
 */
public class ElementAlternativeBreakInfo extends AbstractAlternativeBreakInfo<AbstractContentFlowPartialFormatter> {

    public ElementAlternativeBreakInfo(AbstractElement element, AbstractContentFlowPartialFormatter formatter) {
        super(element, formatter);
    }

    @Override
    public void perform(TonicFormatter formatter, ViewFactory factory, Stack<DelayedAction> actions) {
        clearContent();
        actions.push(wrap(new PropertyAwareDelayedAction() {
            @Override
            public void run(TonicFormatter formatter, BreakContainerOptions breakOptions, Stack<DelayedAction> actions) throws DOMVisitorException {
                // The element is visited with null user data, so it is formatted again from its
                // own DOM state.
                getElement().accept(formatter.getDomVisitor(), null);

                // Break options may be null; spacing is only re-enabled when they are present.
                if (breakOptions != null) {
                    breakOptions.setShouldOmitSpacingBefore(false);
                }
            }

            @Override
            public boolean hasBreakRestriction() {
                return ElementAlternativeBreakInfo.this.hasBreakRestriction();
            }

            public Element getTargetElement() {
                return ElementAlternativeBreakInfo.this.getElement();
            }
        }));
    }

    @Override
    public boolean isKeepWithPrevious() {
        return mFormatter.isKeepWithPrevious();
    }

    @Override
    public boolean hasBreakRestriction() {
        // A restriction also exists when the partial formatter keeps the element with the next one
        // or keeps it together.
        return super.hasBreakRestriction() ||
                mFormatter.isKeepWithNext() || mFormatter.isKeepTogether();
    }

    @Override
    public int getAvailableItemsAmount() {
        // Each break covers exactly one element, so a requested-items executor counts it as one
        // available item.
        return 1;
    }
}
