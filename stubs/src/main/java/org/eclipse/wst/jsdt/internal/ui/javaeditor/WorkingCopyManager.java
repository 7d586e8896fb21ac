/*
 * Stand-in for the working copy manager of JSDT UI (org.eclipse.wst.jsdt.ui, which no registry
 * serves): keeps one JSDT core working copy per editor input of a workspace script file, made of
 * the file's own script unit, whose buffer is the document of the file's text file buffer.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.wst.jsdt.core.IBuffer;
import org.eclipse.wst.jsdt.core.IJavaScriptElement;
import org.eclipse.wst.jsdt.core.IJavaScriptUnit;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.core.WorkingCopyOwner;

public class WorkingCopyManager
{
    private final Map<IEditorInput, IJavaScriptUnit> fWorkingCopies = new HashMap<IEditorInput, IJavaScriptUnit>();
    private final Map<IEditorInput, Integer> fConnections = new HashMap<IEditorInput, Integer>();

    static
    {
        WorkingCopyOwner.setPrimaryBufferProvider(new WorkingCopyOwner()
        {
            @Override
            public IBuffer createBuffer(IJavaScriptUnit workingCopy)
            {
                try
                {
                    return new DocumentAdapter(workingCopy, (IFile) workingCopy.getResource());
                }
                catch (CoreException e)
                {
                    return super.createBuffer(workingCopy);
                }
            }
        });
    }

    /**
     * Creates the working copy of the input's script file, or counts one more connection to it.
     * An input without a script file of a JavaScript project gets none.
     */
    public synchronized void connect(IEditorInput input) throws CoreException
    {
        Integer count = fConnections.get(input);
        fConnections.put(input, count == null ? 1 : count + 1);
        if (count != null)
        {
            return;
        }
        IFile file = input == null ? null : input.getAdapter(IFile.class);
        if (file == null)
        {
            return;
        }
        IJavaScriptElement element = JavaScriptCore.create(file);
        if (element instanceof IJavaScriptUnit)
        {
            ((IJavaScriptUnit) element).becomeWorkingCopy(null);
            fWorkingCopies.put(input, (IJavaScriptUnit) element);
        }
    }

    /**
     * Discards the input's working copy once its last connection is gone.
     */
    public synchronized void disconnect(IEditorInput input)
    {
        Integer count = fConnections.get(input);
        if (count == null)
        {
            return;
        }
        if (count > 1)
        {
            fConnections.put(input, count - 1);
            return;
        }
        fConnections.remove(input);
        IJavaScriptUnit workingCopy = fWorkingCopies.remove(input);
        if (workingCopy != null)
        {
            try
            {
                workingCopy.discardWorkingCopy();
            }
            catch (CoreException e)
            {
                // the working copy is gone either way
            }
        }
    }

    /**
     * @param input an editor input
     * @param primaryOnly true to return only a working copy the manager holds itself
     * @return the working copy of the input, or null
     */
    public synchronized IJavaScriptUnit getWorkingCopy(IEditorInput input, boolean primaryOnly)
    {
        IJavaScriptUnit workingCopy = fWorkingCopies.get(input);
        if (workingCopy != null || primaryOnly)
        {
            return workingCopy;
        }
        // An equal input (the same file) shares the working copy.
        for (Map.Entry<IEditorInput, IJavaScriptUnit> entry : fWorkingCopies.entrySet())
        {
            if (entry.getKey().equals(input))
            {
                return entry.getValue();
            }
        }
        return null;
    }
}
