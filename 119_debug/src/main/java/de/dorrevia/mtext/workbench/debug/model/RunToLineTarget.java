/*
 * Provides run-to-line for M/Text stack frames. The frame must be an MTextStackFrame, the active
 * part must adapt to a workspace file of type MODEL or TEMPLATE, and the selection must be text.
 * The selected start line and the file's M/Text path then become a ResourceLocation that the frame
 * runs to. canRunToLine applies the same checks through the static isRunToLineSupported; in any
 * other case nothing happens and false is returned.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.editor.model.ResourceLocation;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.ui.actions.IRunToLineTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class RunToLineTarget implements IRunToLineTarget
{

    /**
     * Runs the suspended stack frame to the selected line of the model or template.
     * 
     * @see org.eclipse.debug.ui.actions.IRunToLineTarget#runToLine(org.eclipse.ui.IWorkbenchPart,
     *      org.eclipse.jface.viewers.ISelection,
     *      org.eclipse.debug.core.model.ISuspendResume)
     */
    public void runToLine(IWorkbenchPart part, ISelection selection, ISuspendResume target) throws CoreException
    {
        if (target instanceof MTextStackFrame)
        {
            // getAdapter can return null; the instanceof checks below then fail and the request is
            // ignored.
            IResource resource = (IResource) part.getAdapter(IResource.class);
            WorkbenchResourceType resourceType = resource instanceof IFile ? WorkbenchResourceType
                    .getResourceType((IFile) resource) : null;
            if (resource instanceof IFile
                && (WorkbenchResourceType.MODEL.equals(resourceType) || WorkbenchResourceType
                        .TEMPLATE.equals(resourceType))
                && selection instanceof ITextSelection)
            {
                ITextSelection textSelection = (ITextSelection) selection;

                int lineNr = textSelection.getStartLine();
                // The file's full workspace path is turned into an M/Text path and then a
                // DocumentName whose reference identifies the target resource.
                String resourceName = PathUtil.toMTextPath(((IFile) resource).getFullPath(), true);
                DocumentName dn = DocumentName.fromPath(resourceName);
                ((MTextStackFrame) target).runTo(new ResourceLocation(dn.toReference(), "", lineNr + 1));
            }
        }
    }

    public boolean canRunToLine(IWorkbenchPart part, ISelection selection, ISuspendResume target)
    {
        if (target instanceof MTextStackFrame)
        {
            IResource resource = (IResource) part.getAdapter(IResource.class);
            if (isRunToLineSupported(resource) && selection instanceof ITextSelection)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Static so callers can test a resource without an instance; null, a non-file resource or a
     * file of another type gives false.
     */
    public static boolean isRunToLineSupported(IResource resource)
    {
        if (resource != null)
        {
            WorkbenchResourceType resourceType = resource instanceof IFile ? WorkbenchResourceType
                    .getResourceType((IFile) resource) : null;
            if (resource instanceof IFile
                && (WorkbenchResourceType.MODEL.equals(resourceType) || WorkbenchResourceType
                        .TEMPLATE.equals(resourceType)))
            {
                return true;
            }
        }
        return false;
    }
}
