/*
 * Toggles line breakpoints by resolving the part to a text editor and the editor's input to a
 * workspace resource. It turns the selection's start line into a line number, then deletes a
 * matching breakpoint or else registers a new one with the breakpoint manager.
 * canToggleLineBreakpoints uses the same editor lookup plus a text-selection check. Method
 * breakpoints and watchpoints are not offered.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.debug.model.MTextLineBreakpoint;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Toggles mtext line breakpoints in the text editors of models and templates.
 */
public class LineBreakpointAdapter implements IToggleBreakpointsTarget
{
    /**
     * Only breakpoints registered under this model id are searched when toggling.
     */
    private static final String MODEL_ID = "de.dorrevia.mtext.workbench.debug";

    public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException
    {
        ITextEditor editor = getEditor(part);
        if (editor == null)
        {
            return;
        }
        // Inputs that do not adapt to a workspace resource get no breakpoint.
        IResource resource = (IResource) editor.getEditorInput().getAdapter(IResource.class);
        if (resource == null)
        {
            return;
        }
        int lineNumber = ((ITextSelection) selection).getStartLine() + 1;
        IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
        for (IBreakpoint breakpoint : manager.getBreakpoints(MODEL_ID))
        {
            // Same resource and same line decide the match. The first match is deleted and the
            // method returns, so a second toggle on a line removes what the first one added.
            if (breakpoint instanceof ILineBreakpoint && resource.equals(breakpoint.getMarker().getResource())
                    && ((ILineBreakpoint) breakpoint).getLineNumber() == lineNumber)
            {
                breakpoint.delete();
                return;
            }
        }
        // Reached only when no breakpoint under the model id exists on that line of that resource.
        manager.addBreakpoint(new MTextLineBreakpoint(resource, lineNumber));
    }

    public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection)
    {
        return getEditor(part) != null && selection instanceof ITextSelection;
    }

    public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException
    {
    }

    public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection)
    {
        return false;
    }

    public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) throws CoreException
    {
    }

    public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection)
    {
        return false;
    }

    private ITextEditor getEditor(IWorkbenchPart part)
    {
        // A text editor whose input has no resource is not taken as it stands; the part's adapter
        // is asked instead, as for any other part.
        if (part instanceof ITextEditor editor && editor.getEditorInput().getAdapter(IResource.class) != null)
        {
            return editor;
        }
        // A null part gives null, which disables toggling.
        return part == null ? null : part.getAdapter(ITextEditor.class);
    }
}
