/*
 * Routes the workbench undo, redo and refresh actions to the page of the template designer that is
 * active. buildActions registers the three action ids. getAction resolves an id by the type of the
 * active page, checking text editors first, then the overview editor, then the metadata editor,
 * and returns null for any other page.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor;

import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;
import de.dorrevia.mtext.workbench.templatedesigner.editor.components.OverviewEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Contributes interesting Actions from the template designer editor pages
 * to the Workbench Action Bars.
 */
public class TemplateDesignerEditorContributor extends AbstractMultipageEditorContributor
{
	protected IAction getAction(IEditorPart editor, String id)
	{
		if(editor instanceof ITextEditor)
		{
			ITextEditor textEditor = (ITextEditor)editor;
			return textEditor.getAction(id);
		}
		
		if (editor instanceof OverviewEditor)
		{
			OverviewEditor overview = (OverviewEditor)editor;
			return overview.getAction(id);
		}

		if (editor instanceof MetadataEditor)
		{
			MetadataEditor metaData = (MetadataEditor)editor;
			return metaData.getAction(id);
		}

		return null;
	}
	
	protected void buildActions()
	{
		addActionKey(ActionFactory.UNDO.getId());
		addActionKey(ActionFactory.REDO.getId());
		addActionKey(ActionFactory.REFRESH.getId());
	}
}
