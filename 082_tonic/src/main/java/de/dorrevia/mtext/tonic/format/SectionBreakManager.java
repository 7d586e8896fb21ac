/*
 * Breaks at page-section level: each break increments the section's page counter while updating
 * the options. It also pushes a START action for the page element, carrying named break user data,
 * on top of the actions prepared by the base class.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;

import java.util.Stack;

public class SectionBreakManager extends DefaultBreakManager<PartialFormatterPage> {

	@Override
	protected void updateBreakOptions(BreakContainerOptions options) {
		super.updateBreakOptions(options);
		getPartialFormatter().getSectionDetails().incrementSectionPageCounter();
	}

	@Override
	protected void prepareElementAction(Stack<DelayedAction> actions, BreakContainerOptions options) {
		super.prepareElementAction(actions, options);
		actions.push(getPartialFormatter().wrap(new SimpleDelayedAction(
				getPartialFormatter().getElement(), createNamedBreakUserData(options), SimpleDelayedAction.VisitType.START))
				);
	}

}
