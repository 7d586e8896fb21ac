package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.workbench.common.editor.AbstractGraphicalEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.TranslatableValuesEditorContributor;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Manages the installation/deinstallation of global actions for multi-page
 * editors. Responsible for the redirection of global actions to the active
 * editor. Multi-page contributor replaces the contributors for the individual
 * editors in the multi-page editor.
 */
public class ModelDesignerEditorContributor extends AbstractMultipageEditorContributor
{
    /** Constructor. */
    public ModelDesignerEditorContributor()
    {
        // Delegates are added in this order: translatable values first, then graphical editor
        // support.
        addContributorDelegate(new TranslatableValuesEditorContributor());
        addContributorDelegate(new AbstractGraphicalEditorContributor());
    }

    /**
     * Provides access to the specified action. Is overwritten to search also
     * for metadata actions.
     * 
     * @param editor
     *            the editor
     * @param actionID
     *            the action id.
     * 
     * @return the action or <code>null</code>.
     */
    @Override
    protected IAction getAction(IEditorPart editor, String actionID)
    {
        // Graphical pages and metadata editors use their own action lookup. Any other editor falls
        // back to the inherited lookup.
        if (editor instanceof GraphicalEditorBase)
        {
            return ((GraphicalEditorBase) editor).getAction(actionID);
        }
        else if (editor instanceof MetadataEditor)
        {
            MetadataEditor metadataEditor = (MetadataEditor) editor;
            return metadataEditor.getAction(actionID);
        }
        return super.getAction(editor, actionID);
    }


    /**
     * {@inheritDoc}
     * 
     * @see de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor#buildActions()
     */
    @Override
    protected void buildActions()
    {
        super.buildActions();

        // Undo, redo and refresh are added as global action keys after the inherited ones.
        addActionKey(ActionFactory.UNDO.getId());
        addActionKey(ActionFactory.REDO.getId());
        addActionKey(ActionFactory.REFRESH.getId());
    }
}
