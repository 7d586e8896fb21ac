/*
 * Base for designer actions that creates one ActionHandler wrapping the action on first request
 * and hands back that same handler on every later call.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;

public abstract class AbstractDefaultStylesDesignerAction extends Action
{
	private ActionHandler mHandler;
	
	public ActionHandler getActionHandler()
	{
		if (mHandler == null)
			mHandler = new ActionHandler(this);
		return mHandler;
	}
}
