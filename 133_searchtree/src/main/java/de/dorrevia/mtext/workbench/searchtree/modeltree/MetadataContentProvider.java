package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.editor.ui.dialog.PropertiesNode;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content provider for the metadata viewer used by {@link SearchTreeResultPanel}: the input is
 * the root {@link PropertiesNode} of a template's metadata, whose children are the top-level items.
 */
public class MetadataContentProvider implements ITreeContentProvider
{
    private static final Object[] NO_CHILDREN = new Object[0];

    /**
     * {@inheritDoc}
     */
    public void dispose()
    {

    }

    /**
     * {@inheritDoc}
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {

    }

    /**
     * {@inheritDoc}
     */
    public Object[] getElements(Object inputElement)
    {
        return getChildren(inputElement);
    }

    /**
     * {@inheritDoc}
     */
    public Object[] getChildren(Object parentElement)
    {
        if (parentElement instanceof PropertiesNode)
        {
            return ((PropertiesNode)parentElement).getChildren();
        }
        return NO_CHILDREN;
    }

    /**
     * {@inheritDoc}
     */
    public Object getParent(Object element)
    {
        if (element instanceof PropertiesNode)
        {
            return ((PropertiesNode)element).getParent();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasChildren(Object element)
    {
        return element instanceof PropertiesNode && ((PropertiesNode)element).getChildCount() > 0;
    }
}
