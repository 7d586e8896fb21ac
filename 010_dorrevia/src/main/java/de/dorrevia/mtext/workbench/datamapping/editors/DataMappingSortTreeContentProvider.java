/*
 * Implements JFace's ITreeContentProvider, but each of its six methods throws
 * UnsupportedOperationException with the same message. A viewer using it therefore fails on its
 * first request for elements, children or a parent, and also on dispose or an input change. It
 * holds no state.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DataMappingSortTreeContentProvider implements ITreeContentProvider
{

    public void dispose()
    {

        throw new UnsupportedOperationException("Not yet implemented method");
    }


    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {

        throw new UnsupportedOperationException("Not yet implemented method");
    }


    public Object[] getElements(Object inputElement)
    {

        throw new UnsupportedOperationException("Not yet implemented method");
    }


    @Override
    public Object[] getChildren(Object parentElement)
    {

        throw new UnsupportedOperationException("Not yet implemented method");
    }


    @Override
    public Object getParent(Object element)
    {

        throw new UnsupportedOperationException("Not yet implemented method");
    }


    public boolean hasChildren(Object element)
    {

        throw new UnsupportedOperationException("Not yet implemented method");
    }
}
