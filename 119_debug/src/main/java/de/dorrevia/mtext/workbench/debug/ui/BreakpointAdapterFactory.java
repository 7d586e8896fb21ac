/*
 * Supplies debug adapters for text editors only. It returns a LineBreakpointAdapter as
 * toggle-breakpoints target when the editor input is a model or template file, and a
 * RunToLineTarget when that class reports the editor's resource as supported. Every other object
 * or adapter type yields null.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.debug.model.RunToLineTarget;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.IRunToLineTarget;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Adapter factory for M-Text breakpoint and run to line adapters.
 *
 */
public class BreakpointAdapterFactory implements IAdapterFactory {

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object,
     * java.lang.Class)
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Object getAdapter(Object adaptableObject, Class adapterType) {
        if (adaptableObject instanceof ITextEditor editorPart) {
            if (IToggleBreakpointsTarget.class.equals(adapterType)) {
                // The breakpoint check adapts the editor input to a resource, and non-file
                // resources get no adapter.
                IResource resource = (IResource) editorPart.getEditorInput().getAdapter(IResource.class);
                if (resource instanceof IFile) {
                    WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType((IFile) resource);
                    if (WorkbenchResourceType.MODEL.equals(resourceType) || WorkbenchResourceType
                            .TEMPLATE
                            .equals(resourceType)) {
                        return new LineBreakpointAdapter();
                    }
                }
            } else if (IRunToLineTarget.class.equals(adapterType)) {
                // Here the resource comes from adapting the editor part itself, and the support
                // decision is left to RunToLineTarget.isRunToLineSupported.
                IResource resource = (IResource) editorPart.getAdapter(IResource.class);
                if (RunToLineTarget.isRunToLineSupported(resource)) {
                    return new RunToLineTarget();
                }
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Class[] getAdapterList() {
        // Advertises the toggle-breakpoints adapter type to the platform.
        return new Class[]{IToggleBreakpointsTarget.class};
    }
}
