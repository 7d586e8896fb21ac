package de.dorrevia.mtext.tonic.format.action;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;

import java.util.Stack;

/**
 * Interface for a delayed action. A delayed action is put onto a stack of delayed actions
 * and run later by a formatter.
 */
public interface DelayedAction {
	/**
	 * The given stack holds the actions still pending. An implementation may pop from it to
	 * discard later actions or to run them itself.
	 */
	public void run(TonicFormatter targetFormatter, BreakContainerOptions breakContainerOptions,
				Stack<DelayedAction> actionStack) throws DOMVisitorException;

	/** returns the element the action acts upon (if any), e.g. the container to re-format. */
	public Element getTargetElement();
}
