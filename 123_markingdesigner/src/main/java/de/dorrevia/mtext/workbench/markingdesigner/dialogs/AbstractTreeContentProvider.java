// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content provider whose elements are the children of the input.
 */
public abstract class AbstractTreeContentProvider implements ITreeContentProvider
{
    @Override
    public abstract Object[] getChildren(Object parentElement);

    @Override
    public abstract Object getParent(Object element);

    @Override
    public Object[] getElements(Object inputElement)
    {
        // The viewer's top-level elements are the input's children, and a null result becomes an
        // empty array, since viewers expect an array.
        Object[] children = getChildren(inputElement);
        return children == null ? new Object[0] : children;
    }

    @Override
    public boolean hasChildren(Object element)
    {
        // Computes the full child array just to test it, so a subclass's getChildren cost is paid
        // here too; null and empty both give false.
        Object[] children = getChildren(element);
        return children != null && children.length > 0;
    }

    /**
     * Holds no resources and keeps no reference to the input, so dispose and inputChanged need no
     * work.
     */
    @Override
    public void dispose()
    {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }
}
