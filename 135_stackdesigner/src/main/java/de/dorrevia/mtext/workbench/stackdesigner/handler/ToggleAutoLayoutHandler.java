/*
 * Connects the auto-layout command and its toggle state ids to AbstractToggleStateHandler. The
 * handler acts only when the active part is a StackCascadesView, and it sends the toggled boolean
 * to that view's setAutoLayout.
 */
package de.dorrevia.mtext.workbench.stackdesigner.handler;

import de.dorrevia.mtext.workbench.common.handlers.AbstractToggleStateHandler;
import de.dorrevia.mtext.workbench.stackdesigner.StackDesignerPlugin;
import de.dorrevia.mtext.workbench.stackdesigner.views.cascades.StackCascadesView;

import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.IWorkbenchPart;

public class ToggleAutoLayoutHandler extends AbstractToggleStateHandler implements IHandler {

	public ToggleAutoLayoutHandler() {
		super(StackDesignerPlugin.COMMAND_TOGGLE_AUTOLAYOUT, StackDesignerPlugin.COMMANDSTATE_TOGGLE_AUTOLAYOUT);
	}

	@Override
	protected boolean checkActivePart(final IWorkbenchPart activePart) {
		return activePart instanceof StackCascadesView;
	}

	@Override
	protected void setValue(IWorkbenchPart activePart, boolean value) {
		StackCascadesView stackView = (StackCascadesView) activePart;
		// The cast depends on checkActivePart having matched StackCascadesView; other part types
		// would raise ClassCastException.
		stackView.setAutoLayout(value);
	}

}
