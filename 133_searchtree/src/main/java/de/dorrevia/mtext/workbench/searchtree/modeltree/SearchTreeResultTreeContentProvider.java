/*
 * Supplies the folder tree with SearchTreeFolderBase nodes only. The top level is built the same
 * way as any folder's children, so the input object is not shown as a row itself. An IOException
 * while listing or checking subfolders is reported through Debug and treated as no children: null
 * from getChildren, false from hasChildren. Any element that is not a folder gets null children, a
 * null parent and no expand marker.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content provider for the folder viewer used by {@link SearchTreeResultPanel}.
 */
public class SearchTreeResultTreeContentProvider implements ITreeContentProvider
{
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
        // The viewer input is treated as a folder; its subfolders become the top-level rows.
        return getChildren(inputElement);
    }

    /**
     * {@inheritDoc}
     */
    public Object[] getChildren(Object parentElement)
    {
        if (parentElement instanceof SearchTreeFolderBase)
        {
            try
            {
                SearchTreeFolderBase treeFolder = (SearchTreeFolderBase)parentElement;
                // The iterator is typed as Object, so each element is cast to SearchTreeFolderBase
                // as it is copied into the list.
                Iterator<Object> children = treeFolder.getSubFolderIterator();
                List<SearchTreeFolderBase> childList = new ArrayList<SearchTreeFolderBase>();
                while (children.hasNext())
                {
                    childList.add((SearchTreeFolderBase)children.next());
                }
                return childList.toArray();
            }
            catch (IOException e)
            {
                Debug.reportException(e.getLocalizedMessage(), e);
            }
        }
        // Reached for any input that is not a folder and after an IOException.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Object getParent(Object element)
    {
        if (element instanceof SearchTreeFolderBase)
        {
            SearchTreeFolderBase treeFolder = (SearchTreeFolderBase)element;
            // Parent lookup lets the viewer reveal and expand a node's ancestors.
            return treeFolder._getParent();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasChildren(Object element)
    {
        if (element instanceof SearchTreeFolderBase)
        {
            try
            {
                SearchTreeFolderBase treeFolder = (SearchTreeFolderBase)element;
                // The expand marker comes from the folder's own answer rather than from listing
                // its subfolders here.
                return treeFolder.hasChildren();
            }
            catch (IOException e)
            {
                Debug.reportException(e.getLocalizedMessage(), e);
            }
        }
        // False both for elements that are not folders and after an IOException.
        return false;
    }

}
