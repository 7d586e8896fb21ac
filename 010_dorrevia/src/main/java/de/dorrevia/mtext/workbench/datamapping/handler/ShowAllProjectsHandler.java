/*
 * Toggle command handler for showing all projects: the base class gets the command and state ids,
 * this subclass accepts only DataModelView parts and passes the toggled boolean to
 * setShowAllProjects.
 */
package de.dorrevia.mtext.workbench.datamapping.handler;

import de.dorrevia.mtext.workbench.common.handlers.AbstractToggleStateHandler;
import de.dorrevia.mtext.workbench.datamapping.views.DataModelView;

import org.eclipse.ui.IWorkbenchPart;

public class ShowAllProjectsHandler extends AbstractToggleStateHandler
{
	
	public ShowAllProjectsHandler()
	{
		super("de.dorrevia.mtext.workbench.datamapping.commands.showAllProjects", 
				"de.dorrevia.mtext.workbench.datamapping.showAllProjectsState");
	}

	@Override
	protected boolean checkActivePart(IWorkbenchPart activePart) 
	{
		return (activePart instanceof DataModelView);
	}

	@Override
	protected void setValue(IWorkbenchPart activePart, boolean value) {
		DataModelView variableView = (DataModelView) activePart;
		variableView.setShowAllProjects(value);
	}
	
}
