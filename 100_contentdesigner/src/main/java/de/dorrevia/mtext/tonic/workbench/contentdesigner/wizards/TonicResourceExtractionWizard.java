package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.IReferenceObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;

/**
 * Base of the wizards that extract the selected objects of the content designer's structure tree
 * into a new resource. The subclasses let the controller write the new file on finish; this class
 * holds the selection, the designer and its controller, and the container chosen in the last run.
 */
public abstract class TonicResourceExtractionWizard extends SimpleNewFileWizard
{
    protected List<AbstractObject> mSelectedObjects;

    private ContentDesigner mDesigner;

    private ContentDesignerController mController;

    private String mLastContainerName;

    public TonicResourceExtractionWizard(List<AbstractObject> selectedObjects, ContentDesigner designer,
            ContentDesignerController controller)
    {
        mSelectedObjects = selectedObjects;
        mDesigner = designer;
        mController = controller;
    }

    /**
     * The controller writes the file on finish, so no content stream is provided.
     */
    @Override
    protected InputStream openContentStream(IContainer container, IFile file) throws IOException
    {
        return null;
    }

    @Override
    protected String getPluginId()
    {
        return ContentDesignerPlugin.PLUGIN_ID;
    }

    protected ContentDesignerController getController()
    {
        return mController;
    }

    protected AbstractObject getFirstSelectedObject()
    {
        return mSelectedObjects.get(0);
    }

    /**
     * The file of the document that holds the given object: the referenced document when the
     * object's parent lies inside one, otherwise the file open in the content designer.
     */
    protected IFile getParentFile(AbstractObject object)
    {
        AbstractObject parent = object == null ? null : object.getParent();
        IReferenceObject referencedRoot = parent == null ? null : parent.getReferencedRoot();
        if (referencedRoot != null && referencedRoot.getReferencedFile() != null)
        {
            return referencedRoot.getReferencedFile();
        }
        return mDesigner.getCurrentFile();
    }

    public String getLastContainerName()
    {
        return mLastContainerName;
    }

    public void setLastContainerName(String lastContainerName)
    {
        mLastContainerName = lastContainerName;
    }
}
