/*
 * Stand-in for the JSDT UI entry class (org.eclipse.wst.jsdt.ui, which no registry serves): finds
 * the script element that an editor input shows.
 */
package org.eclipse.wst.jsdt.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.wst.jsdt.core.IJavaScriptElement;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.internal.ui.JavaScriptPlugin;

public final class JavaScriptUI
{
    private JavaScriptUI()
    {
    }

    /**
     * @return the working copy of the input, else the script element of its file, else null
     */
    public static IJavaScriptElement getEditorInputJavaElement(IEditorInput editorInput)
    {
        if (editorInput == null)
        {
            return null;
        }
        IJavaScriptElement workingCopy = JavaScriptPlugin.getDefault().getWorkingCopyManager().getWorkingCopy(editorInput, true);
        if (workingCopy != null)
        {
            return workingCopy;
        }
        IJavaScriptElement element = editorInput.getAdapter(IJavaScriptElement.class);
        if (element != null)
        {
            return element;
        }
        IFile file = editorInput.getAdapter(IFile.class);
        return file == null ? null : JavaScriptCore.create(file);
    }
}
