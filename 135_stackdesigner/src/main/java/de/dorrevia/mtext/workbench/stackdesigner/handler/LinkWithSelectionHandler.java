/*
 * Ties the link-with-selection command and its toggle state ids to AbstractToggleStateHandler. The
 * handler accepts only StackView parts and passes the toggled boolean to that view's
 * setLinkWithEditor.
 */
package de.dorrevia.mtext.workbench.stackdesigner.handler;

import de.dorrevia.mtext.workbench.common.handlers.AbstractToggleStateHandler;
import de.dorrevia.mtext.workbench.stackdesigner.StackDesignerPlugin;
import de.dorrevia.mtext.workbench.stackdesigner.views.StackView;

import org.eclipse.ui.IWorkbenchPart;

public class LinkWithSelectionHandler extends AbstractToggleStateHandler {

	public LinkWithSelectionHandler() {
		super(StackDesignerPlugin.COMMAND_LINK_WITH_SELECTION, StackDesignerPlugin.COMMANDSTATE_LINK_WITH_SELECTION);
	}

	@Override
	protected boolean checkActivePart(final IWorkbenchPart activePart) {
		return activePart instanceof StackView;
	}

	@Override
	protected void setValue(IWorkbenchPart activePart, boolean value) {
		// The cast holds only for parts that checkActivePart accepts; any other part type would
		// raise ClassCastException here.
		StackView stackView = (StackView) activePart;
		stackView.setLinkWithEditor(value);
	}

}
