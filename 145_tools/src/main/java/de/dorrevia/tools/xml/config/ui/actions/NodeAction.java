package de.dorrevia.tools.xml.config.ui.actions;

import org.eclipse.jface.action.Action;

/**
 * This is the base class for actions of configuration editor that work on an underlying configuration file.
 */
public abstract class NodeAction extends Action
{
	/**
	 * This method returns the undo description.
	 * 
	 * @return the undo description.
	 */
	public abstract String getUndoDescription();

}
