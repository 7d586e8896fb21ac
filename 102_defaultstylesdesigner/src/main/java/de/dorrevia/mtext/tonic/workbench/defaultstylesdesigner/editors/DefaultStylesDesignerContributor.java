/*
 * Editor contributor that resolves action IDs against the active editor: a
 * DefaultStylesDesignerPage answers from its own actions, and any other editor goes to the base
 * class. buildActions adds the undo and redo keys after the base keys, so those actions are looked
 * up too.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors;

import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Contributor class of the DefaultStylesDesigner editor.
 */

public class DefaultStylesDesignerContributor extends AbstractMultipageEditorContributor
{
	@Override
	protected IAction getAction(IEditorPart editor, String actionID)
	{
		if (editor instanceof DefaultStylesDesignerPage)
		{
			return ((DefaultStylesDesignerPage)editor).getAction(actionID);
		}
		else
		{
			return super.getAction(editor, actionID);
		}
	}

	@Override
	protected void buildActions()
	{
		super.buildActions();
		this.addActionKey(ActionFactory.UNDO.getId());
		this.addActionKey(ActionFactory.REDO.getId());

	}

	public IAction getAction(String id)
	{
		return this.getAction(this.getActiveEditorPart(), id);
	}
}
