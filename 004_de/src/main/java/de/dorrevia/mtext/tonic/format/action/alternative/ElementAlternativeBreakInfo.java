/*
 * Queues the re-layout of a single element after a break. perform clears the element's content and
 * pushes one wrapped action, which later revisits the element through the current formatter's DOM
 * visitor. Keep-with-previous, keep-with-next and keep-together all come from the element's
 * content-flow formatter.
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
 * AlternativeBreakInfo for a single element.
 */
public class ElementAlternativeBreakInfo extends AbstractAlternativeBreakInfo<AbstractContentFlowPartialFormatter> {
    public ElementAlternativeBreakInfo(AbstractElement element, AbstractContentFlowPartialFormatter formatter) {
        super(element, formatter);
    }

    @Override
    public void perform(final TonicFormatter currentFormatter, final ViewFactory viewFactory, final Stack<DelayedAction> targetActions) {
        // Content is cleared before queueing, because the deferred action rebuilds it by visiting
        // the element again.
        clearContent();

        targetActions.push(wrap(
                new PropertyAwareDelayedAction() {
                    @Override
                    public void run(final TonicFormatter currentFormatter,  final BreakContainerOptions containerOptions, final Stack<DelayedAction> targetActions) throws DOMVisitorException {
                        // Visited with null formatter data, unlike the row reformat, which passes
                        // converted container options.
                        getElement().accept(currentFormatter.getDomVisitor(), null);

                        if (containerOptions != null) {
                            // After the element is laid out, the spacing before the next content
                            // is no longer omitted. This is skipped when no container options are
                            // given.
                            containerOptions.setShouldOmitSpacingBefore(false);
                        }
                    }

                    @Override
                    public boolean hasBreakRestriction() {
                        return ElementAlternativeBreakInfo.this.hasBreakRestriction();
                    }

                    @Override
                    public Element getTargetElement() {
                        return getElement();
                    }
                }
        ));
    }

    @Override
    public int getAvailableItemsAmount() {
        // An element counts as exactly one item, whatever its content.
        return 1;
    }

    @Override
    public boolean isKeepWithPrevious() {
        return mFormatter.isKeepWithPrevious();
    }

    @Override
    public boolean hasBreakRestriction() {
        // Restricted whenever the base class reports a restriction, or the formatter keeps this
        // element with the next one or keeps it together.
        return super.hasBreakRestriction() || mFormatter.isKeepWithNext() || mFormatter.isKeepTogether();
    }
}
