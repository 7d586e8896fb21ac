package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Table content provider for the template viewer used by {@link SearchTreeResultPanel}: the
 * elements are the resources (templates) of the folder given as input.
 */
public class SearchTreeResultTableContentProvider implements IStructuredContentProvider
{
    private static final Object[] NO_ELEMENTS = new Object[0];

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
        if (inputElement instanceof SearchTreeFolderBase)
        {
            try
            {
                return ((SearchTreeFolderBase)inputElement).getResourcesAsList().toArray();
            }
            catch (IOException e)
            {
                Debug.reportException(e.getLocalizedMessage(), e);
            }
        }
        return NO_ELEMENTS;
    }
}
