/*
 * Resolves global action ids against whichever page of the multi-page editor is active: text
 * editors, the graphical editor's page and the metadata editor are asked directly, and any other
 * editor falls back to the base class. buildActions adds undo, redo and refresh to the base
 * class's action keys.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.texteditor.ITextEditor;

public class ContentDesignerEditorContributor extends AbstractMultipageEditorContributor
{
  protected IAction getAction(IEditorPart editor, String actionID)
  {
    if (editor instanceof ITextEditor)
    {
      return ((ITextEditor) editor).getAction(actionID);
    }
    else if (editor instanceof ContentDesignerGraphicalEditor)
    {
      return ((ContentDesignerGraphicalEditor) editor).getPage().getAction(actionID);
    }
    else if (editor instanceof MetadataEditor)
    {
      return ((MetadataEditor)editor).getAction(actionID);
    }
    return super.getAction(editor, actionID);
  }

  protected void buildActions()
  {
    super.buildActions();
    addActionKey(ActionFactory.UNDO.getId());
    addActionKey(ActionFactory.REDO.getId());
    addActionKey(ActionFactory.REFRESH.getId());
  }

  public IAction getAction(String id)
  {
    // Uses the currently active page, so the returned action changes whenever the user switches
    // pages.
    return getAction(getActiveEditorPart(), id);
  }
}
