package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;

import java.util.Stack;

/**
 * Default implementation of break manager without any side
 * effects.
 *
 *  @param <F> The  AbstractPartialFormatter-type the manager is for
 */
public class DefaultBreakManager<F extends AbstractPartialFormatter> extends AbstractBreakManager<F> {

		// on default nothing to do
		@Override
		protected void prepareChildAction(Stack<DelayedAction> actions, BreakContainerOptions options) {
		}

		// on default nothing to do
		@Override
		protected void prepareElementAction(Stack<DelayedAction> actions,
																		   BreakContainerOptions options) {
		}

		// on default nothing to do
		@Override
		protected void updateBreakOptions(BreakContainerOptions options) {
		}

		// on default nothing to do
		@Override
		protected void validateBreakProcess() throws DOMVisitorException {
		}

		/**
		 * The only default cleanup resets 'element action provided', so the flag does not reach
		 * the parent's break.
		 */
		@Override
		protected void cleanOptionsBeforeParentBreak(BreakContainerOptions options) {
			// on default nothing to do, but cleanup of 'element action provided'
			if(options.isElementActionProvided()) {
				options.setIsElementActionProvided(false);
			}
		}

}
