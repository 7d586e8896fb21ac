package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards.TonicModelExtractionWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * Action to extract subtrees into a new model file.
 */
public class TreeExtractModelAction extends TreeExtractResourceAction
{
    /** The ID for the extract-model-action */
    private static final String EXTRACT_MODEL_ACTION_ID = "extractModel"; //$NON-NLS-1$

    /** The constant defining the extract-model-action-id*/
    private static final String EXTRACT_MODEL_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.extractModel";

    /** Key for message to get the text for the extract model action */
    private static final String EXTRACT_MODEL_TEXT_MSG_KEY = "ContentDesignerPage.ExtractModelAction"; //$NON-NLS-1$

    /**
     * Creates an instance.
     * 
     * @param treeViewer the tree viewer.
     * @param contentDesigner the content designer.
     * @param controller the tonic-controller
     */
    public TreeExtractModelAction(TreeViewer treeViewer, ContentDesigner contentDesigner,
            ContentDesignerController controller)
    {
        // The controller is passed in explicitly, and the superclass stores it through
        // setController.
        super(treeViewer, contentDesigner, controller);
        setActionDefinitionId(EXTRACT_MODEL_ACTION_DEFINITION_ID);
        setText(Messages.getString(EXTRACT_MODEL_TEXT_MSG_KEY));
        setId(EXTRACT_MODEL_ACTION_ID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SimpleNewFileWizard getWizard(List<AbstractObject> selectedObjects)
    {
        // run casts the result to TonicResourceExtractionWizard, so this must return an instance
        // of that type. The selection is handed over as given.
        return new TonicModelExtractionWizard(selectedObjects, getContentDesigner(),
                getController());
    }
}
