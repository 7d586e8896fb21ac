package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The contributor of the layout bundle designer (plugin.xml). The pages' own menus and tool bar
 * come from LayoutDesignerGraphicalEditorContributor through its contribution factory; this class
 * binds the global edit actions to the actions of the active page.
 */
public class LayoutBundleDesignerContributor extends AbstractMultipageEditorContributor
{
	@Override
	protected IAction getAction(IEditorPart editor, String actionID)
	{
		// Designer pages supply their own actions by ID; other pages (the source page) fall back
		// to the base contributor's lookup.
		if (editor instanceof LayoutDesignerGraphicalEditor)
		{
			return ((LayoutDesignerGraphicalEditor) editor).getAction(actionID);
		}
		return super.getAction(editor, actionID);
	}

	@Override
	protected void buildActions()
	{
		super.buildActions();
		addActionKey(ActionFactory.UNDO.getId());
		addActionKey(ActionFactory.REDO.getId());
		addActionKey(ActionFactory.DELETE.getId());
		addActionKey(ActionFactory.COPY.getId());
		addActionKey(ActionFactory.CUT.getId());
		addActionKey(ActionFactory.PASTE.getId());
	}
}
