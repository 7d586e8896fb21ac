/*
 * Uses the cascades-view command and state ids with AbstractToggleStateHandler. It accepts any
 * workbench part that implements ILinkableView and passes the toggled boolean to
 * setLinkWithEditor.
 */
package de.dorrevia.mtext.workbench.stackdesigner.handler;

import de.dorrevia.mtext.workbench.common.handlers.AbstractToggleStateHandler;
import de.dorrevia.mtext.workbench.stackdesigner.ILinkableView;
import de.dorrevia.mtext.workbench.stackdesigner.StackDesignerPlugin;

import org.eclipse.ui.IWorkbenchPart;

public class LinkWithSelectionHandlerSCV extends AbstractToggleStateHandler {

	public LinkWithSelectionHandlerSCV() {
		super(StackDesignerPlugin.COMMAND_LINK_WITH_SELECTION_CASCADES_VIEW,
				StackDesignerPlugin.COMMANDSTATE_LINK_WITH_SELECTION_CASCADES_VIEW);
	}

	@Override
	protected boolean checkActivePart(final IWorkbenchPart activePart) {
		// The check tests for the interface rather than a concrete view class, so any view
		// implementing ILinkableView can take this toggle.
		return activePart instanceof ILinkableView;
	}

	@Override
	protected void setValue(IWorkbenchPart activePart, boolean value) {
		ILinkableView stackView = (ILinkableView) activePart;
		stackView.setLinkWithEditor(value);
	}

}
