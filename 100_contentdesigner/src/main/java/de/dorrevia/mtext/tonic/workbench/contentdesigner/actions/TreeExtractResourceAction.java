package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.IReferenceObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards.TonicResourceExtractionWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Action to extract subtrees into a new resource.
 */
public abstract class TreeExtractResourceAction extends AbstractTreeAction
{
    /** The icon file for the extract actions */
    private static final String EXTRACT_ICON_FILE_DESCRIPTOR = "icons/extract.gif"; //$NON-NLS-1$

    /** The name of the last container used by the extract-wizard */
    private String mLastContainerName;

    /**
     * Creates an instance.
     * 
     * @param treeViewer the tree viewer.
     * @param contentDesigner the content designer.
     * @param controller the tonic-controller.
     */
    public TreeExtractResourceAction(TreeViewer treeViewer, ContentDesigner contentDesigner,
            ContentDesignerController controller)
    {
        super(treeViewer, contentDesigner);
        // An explicitly supplied controller is set here, so getController() returns it when the
        // subclass builds its wizard.
        setController(controller);
        setImageDescriptor(ContentDesignerPlugin.getImageDescriptor(EXTRACT_ICON_FILE_DESCRIPTOR));
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void run()
    {
        final List<AbstractObject> selectedObjects = getSelectedObjects();
        // The list must not be null. An empty selection does nothing and opens no wizard.
        if (selectedObjects.isEmpty())
        {
            return;
        }
        // Only the first object's parent decides the target resource. The others are not checked.
        final AbstractObject parent = selectedObjects.get(0).getParent();
        final DocumentName name = getTargetResource(parent);

        // The wizard resolves names against this base, which is the project folder of the target
        // document. The entry is popped in finally so the registry stays balanced if the wizard
        // throws.
        ContextRegistry.getInstance().push(BaseContext.class, new BaseContext()
        {
            protected FolderName getBase()
            {
                // getBase reads the captured name each time it is called.
                return name.getFolderName().getProjectFolder();
            }
        });
        try
        {

            Shell shell = getContentDesigner().getEditorSite().getShell();
            TonicResourceExtractionWizard wizard = (TonicResourceExtractionWizard) getWizard(selectedObjects);
            // The last container is remembered per action instance across runs. It is updated only
            // when the dialog ends with OK, so a cancel keeps the previous value.
            wizard.setLastContainerName(mLastContainerName);

            WizardDialog dialog = new WizardDialog(shell, wizard);
            if (dialog.open() == Window.OK)
            {
                mLastContainerName = wizard.getLastContainerName();
            }
        }
        finally
        {
            ContextRegistry.getInstance().pop(BaseContext.class);
        }
    }

    /**
     * Returns the wizard used for the extraction.
     * 
     * @param selectedObjects the selected objects.
     * @return the wizard used for the extraction.
     */
    protected abstract SimpleNewFileWizard getWizard(List<AbstractObject> selectedObjects);

    /**
     * Returns the target resource for the given parent.
     * 
     * @param parent the parent
     * @return the target resource for the given parent. If the parent is null or the parent has no
     *         target, the resource of the content designer root node is returned.
     */
    private DocumentName getTargetResource(AbstractObject parent)
    {
        // A null parent, or a parent outside any referenced document, falls back to the document
        // currently open in the content designer.
        IReferenceObject referencedRoot = parent == null ? null : parent.getReferencedRoot();

        if (referencedRoot != null)
        {
            // Objects inside a referenced document are extracted relative to that referenced
            // document.
            return referencedRoot.getReferencedDocumentName();
        }
        return getContentDesigner().getCurrentDocumentName();
    }
}
