package de.dorrevia.mtext.workbench.modeldesigner.parts;

import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ImageObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Edit part factory to create model design edit parts.
 */
public class ModelDesignerEditPartFactory implements EditPartFactory {

    /** Dialog factory provider. */
    private ModelDialogFactoryProvider mDialogFactoryProvider;

    /** Background change listener to inform about global changed background image. */
    private BackgroundChangeListener mBgChangeListener;

    /** Model object request listener. */
    private FormsDesignerGraphicalEditor.IModelRequestListener mModelRequestListener;

    /** Editor input. */
    private IEditorInput mEditorInput = null;

    /**
     * Construct model designer edit part factory. Does receive the requested services for the edit parts. Is
     * responsible to create the different <code>EditPart</code> instances of different type depending to the
     * semantical model object type.
     * 
     * @param dialogFactoryProvider
     * @param bgChangeListener
     * @param modelRequestListener
     */
    public ModelDesignerEditPartFactory(ModelDialogFactoryProvider dialogFactoryProvider,
        BackgroundChangeListener bgChangeListener,
        FormsDesignerGraphicalEditor.IModelRequestListener modelRequestListener) {
        mDialogFactoryProvider = dialogFactoryProvider;
        mBgChangeListener = bgChangeListener;
        mModelRequestListener = modelRequestListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.EditPartFactory#createEditPart(org.eclipse.gef.EditPart, java.lang.Object)
     */
    @Override
    public EditPart createEditPart(EditPart parent, Object modelElement) {
        // Model types not matched below leave this null, so the factory returns null for them. For
        // every other type, the read-only flag comes from the editor input that is current at
        // creation time.
        AbstractModelObjectEditPart part = null;

        // create requested object
        if (modelElement instanceof ModelDialogContainerObject) {
            // The container and image checks come before the general AbstractModelObject branch.
            // If that branch came first, images would get a plain ModelObjectEditPart.
            part = new RootModelContainerEditPart((ModelDialogContainerObject) modelElement, mDialogFactoryProvider,
                mBgChangeListener);
        } else if (modelElement instanceof ImageObject) {
            part = new ImageObjectEditPart((AbstractModelObject) modelElement, mDialogFactoryProvider);
        } else if (modelElement instanceof AbstractModelObject) {
            part = new ModelObjectEditPart((AbstractModelObject) modelElement, mDialogFactoryProvider);
        }

        // install model request listener, if model object edit part
        if (part instanceof ModelObjectEditPart) {
            ((ModelObjectEditPart) part).setModelRequestListener(mModelRequestListener);
        }

        // set read-only flag for abstract model object edit parts
        if (part != null && part instanceof AbstractModelObjectEditPart) {
            ((AbstractModelObjectEditPart) part).setReadOnly(isEditorInputReadOnly());
        }
        return part;
    }

    /**
     * Set editor input used for the graphical designer. This input is used to detect a read-only edit context.
     * 
     * @param editorInput is the editor input.
     */
    public void setEditorInput(IEditorInput editorInput) {
        // Parts created after this call take their read-only flag from the new input. Parts that
        // already exist keep theirs.
        mEditorInput = editorInput;
    }

    /*
     * Is true if current edit context is read-only.
     */
    private boolean isEditorInputReadOnly() {
        // Only storage-backed inputs can be read-only. Any other input, a null storage or a
        // CoreException counts as editable.
        if (mEditorInput != null && mEditorInput instanceof IStorageEditorInput) {
            try {
                IStorage storage = ((IStorageEditorInput) mEditorInput).getStorage();
                if (storage != null) {
                    return storage.isReadOnly();
                }
            } catch (CoreException e) {
                // ignored
            }
        }
        return false;
    }
}
