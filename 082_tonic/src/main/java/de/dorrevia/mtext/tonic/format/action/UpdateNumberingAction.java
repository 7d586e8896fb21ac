package de.dorrevia.mtext.tonic.format.action;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DelegatingDOMVisitor;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatterContainer;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.numbering.NumberingRegister;

import java.util.Stack;

/**
 * A delayed action which is used to update the current numbering state of the current
 * container formatter.
 * <p>
 * Encapsulates a {@link NumberingRegister} object and updates the numbering of the
 * container formatter behind the target's DOM visitor with it.
 */
public class UpdateNumberingAction implements DelayedAction {

    private final NumberingRegister mNumberingRegister;

    /**
     * @param numberingRegister the register to apply.
     */
    public UpdateNumberingAction(NumberingRegister numberingRegister) {
        mNumberingRegister = numberingRegister;
    }

    @Override
    public void run(TonicFormatter targetFormatter, BreakContainerOptions breakContainerOptions, Stack<DelayedAction> actionStack)
            throws DOMVisitorException {
        DOMVisitor visitor = targetFormatter.getDomVisitor();
        // Unwraps every delegating visitor, however deep the nesting, so that the innermost
        // visitor is checked.
        while (visitor instanceof DelegatingDOMVisitor) {
            visitor = ((DelegatingDOMVisitor) visitor).getDelegate();
        }
        // If the innermost visitor is not a container formatter, the action does nothing.
        if (visitor instanceof AbstractPartialFormatterContainer) {
            ((AbstractPartialFormatterContainer) visitor).updateNumbering(mNumberingRegister);
        }
    }

    @Override
    public Element getTargetElement() {
        // There is no target element; the action works on the formatter behind the visitor.
        return null;
    }
}
