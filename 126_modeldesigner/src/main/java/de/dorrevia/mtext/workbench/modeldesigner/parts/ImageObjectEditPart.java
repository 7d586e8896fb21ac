/*
 * Keeps an image model object's figure in step with changes to the image file in the workspace. On
 * activation it registers one workspace resource change listener, and on deactivation it removes
 * that listener and clears the field, so a later activation registers a new one. When a changed
 * resource's name ends the image element's file name, the listener queues, through
 * CommonPlugin.asyncExec, a bounds event and a property event on the model, which the inherited
 * modelChanged turns into refreshes.
 */
package de.dorrevia.mtext.workbench.modeldesigner.parts;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.CommonResourceChangeListener;
import de.dorrevia.mtext.workbench.common.syntax.ImageFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ImageObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.SetBoundsEvent;

import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;

public class ImageObjectEditPart extends ModelObjectEditPart {

    private IResourceChangeListener mResourceListener;

    /**
     * Constructor for ImageObjectEditPart.
     * 
     * @param modelObject is the associated model object.
     */
    public ImageObjectEditPart(AbstractModelObject modelObject, ModelDialogFactoryProvider dialogFactoryProvider) {
        super(modelObject, dialogFactoryProvider);
    }

    @Override
    public void activate() {
        super.activate();
        // The null check stops repeated activate calls from registering a second listener.
        if (mResourceListener == null) {
            mResourceListener = createResourceChangeListener();
            ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceListener);
        }
    }

    @Override
    public void deactivate() {
        // The model listener is removed by super.deactivate before the workspace listener goes.
        super.deactivate();
        if (mResourceListener != null) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceListener);
        }
        // Clearing the field lets the next activate create and register a fresh listener.
        mResourceListener = null;
    }

    private IResourceChangeListener createResourceChangeListener() {

        return new CommonResourceChangeListener() {
            @Override
            protected void resourceChanged(final DocumentName resource) {
                // The casts assume the factory's pairing of this part with ImageObject, whose
                // element is an ImageFieldSyntax.
                final ImageObject bitmap = (ImageObject) getModel();
                if (bitmap != null) {
                    // check if changed bitmap is used by this element
                    final ImageFieldSyntax image = (ImageFieldSyntax) bitmap.getElement();
                    if (image != null) {
                        String fileName = image.getFileName();
                        if (resource != null && fileName != null) {
                            String changed = resource.getName();
                            // An empty name is skipped because every file name ends with it;
                            // otherwise a suffix match such as "logo.png" against "img/logo.png"
                            // triggers the refresh.
                            if (changed != null && changed.length() > 0) {
                                // in the following we ignore the package
                                if (fileName.endsWith(changed)) {
                                    // reset bounds of bitmap model object, to initialize size
                                    CommonPlugin.asyncExec(new Runnable() {

                                        public void run() {
                                            // The bounds event goes first, so refreshBounds
                                            // re-renders and resizes before the property event
                                            // repaints again.
                                            bitmap.fireModelEvent(new SetBoundsEvent(bitmap));
                                            bitmap.fireModelEvent(new PropertyChangeEvent(bitmap));
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

            }
        };
    }

}
