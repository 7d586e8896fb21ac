/*
 * Links a toggle command and its stored state to the variable view: the handler applies only while
 * the variable view is the active part, and it passes the toggled value to that view's
 * show-all-projects setting.
 */
package de.dorrevia.mtext.workbench.datadictionary.handler;

import de.dorrevia.mtext.workbench.common.handlers.AbstractToggleStateHandler;
import de.dorrevia.mtext.workbench.datadictionary.views.VariableView;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Toggles whether the variable view shows the variables of all projects.
 * 
 *
 */
public class ShowAllProjectsHandler extends AbstractToggleStateHandler
	{
	//---------------------------------------------------------------------------------------
	public ShowAllProjectsHandler()
		{
		super("de.dorrevia.mtext.workbench.datadictionary.classic.commands.showAllProjects", "de.dorrevia.mtext.workbench.datadictionary.classic.showAllProjectsState");
		}
	//---------------------------------------------------------------------------------------
	@Override
	protected boolean checkActivePart(IWorkbenchPart activePart)
		{
		// Any other part, including null, is rejected, because instanceof is false for null.
		return activePart instanceof VariableView;
		}
	//---------------------------------------------------------------------------------------
	@Override
	protected void setValue(IWorkbenchPart activePart, boolean value)
		{
		VariableView variableView = (VariableView)activePart;
		variableView.setShowAllProjects(value);
		}
	//---------------------------------------------------------------------------------------
	}
