/*
 * The break handling that a partial formatter delegates to. setPartialFormatter binds it to its
 * formatter, breakContainer works on a stack of delayed actions with break options, named-break
 * user data is built from a property token or from options, and the break-container event can be
 * reset and queried.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;

import java.util.Map;
import java.util.Stack;

public interface BreakManager<F extends AbstractPartialFormatter> {
    void setPartialFormatter(final F formatter);
    Map createNamedBreakUserData(final PropertyValues valuesToken);
    Map createNamedBreakUserData(final BreakContainerOptions options);
    DOMVisitorResult breakContainer(final Stack<DelayedAction> actions, final BreakContainerOptions options)
            throws DOMVisitorException;
    void initBreakContainerEvent();
    boolean isBreakContainerEvent();
    boolean checkCanBreakContainer(final boolean hasColumnBreakSpace, final boolean keepWithNextAllowed);
}
