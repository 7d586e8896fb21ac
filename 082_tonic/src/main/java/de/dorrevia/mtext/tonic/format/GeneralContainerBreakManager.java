package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.Stack;

/**
 * Manager for general container.
 *
 */
public class GeneralContainerBreakManager<F extends AbstractPartialFormatterContainer>
    extends ContentElementBreakManager<F> {

    /**
     * Package-private, so instances can only be created inside this package.
     */
    GeneralContainerBreakManager() {
    }

    /**
     * Collect some data about a formatter broken at the given position
     * @param options the break options
     * @return the collected property values
     */
    @Override
    protected PropertyValues collectFormatterBreakData(BreakContainerOptions options) {
        PropertyValues breakData = super.collectFormatterBreakData(options);
        // Only breaks caused by partial formatting get the flag; other breaks keep exactly what
        // the superclass collected.
        if (options.isPartialFormattingBreak()) {
            breakData.put(FormattingProcessProperties.SKIP_REFORMAT_DIMENSIONS, true);
        }
        return breakData;
    }

    /**
     * Perform a break with the properties set before
     * @param actions Interim data collected during the update.
     * @param options the break options
     * @return the visitor result
     * @throws DOMVisitorException if the break fails
     */
    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions,
                                           BreakContainerOptions options) throws DOMVisitorException {
        ((AbstractPartialFormatterContainer) getPartialFormatter()).removeViewIfEmpty();
        // Runs after the empty partial view has been removed, so the inherited break never sees
        // that empty view.
        return super.breakContainer(actions, options);
    }
}
