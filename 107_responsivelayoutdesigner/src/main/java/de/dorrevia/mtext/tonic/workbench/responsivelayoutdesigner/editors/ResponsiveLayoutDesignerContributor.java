/*
 * Contributes actions for the designer's pages. Delete, undo and redo ids are registered as action
 * keys. For graphical designer pages each action is looked up from that page itself; any other
 * editor uses the base class lookup.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * This class is the contributor for the responsive layout designer.
 */
public class ResponsiveLayoutDesignerContributor extends AbstractMultipageEditorContributor
{
	protected IAction getAction(IEditorPart editor, String actionID)
	{
		if (editor instanceof ResponsiveLayoutDesignerGraphicalEditor)
		{
			ResponsiveLayoutDesignerGraphicalEditor graphicalEditor = (ResponsiveLayoutDesignerGraphicalEditor)editor;
			return graphicalEditor.getAction(actionID);
		}
		else
		{
			return super.getAction(editor, actionID);
		}
	}

	@Override
	protected void buildActions()
	{
		addActionKey(ActionFactory.DELETE.getId());
		addActionKey(ActionFactory.UNDO.getId());
		addActionKey(ActionFactory.REDO.getId());
	}
}
