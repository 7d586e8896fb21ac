/*
 * A TableViewer subclass that maps selections to row indexes by looking elements up in the content
 * provider's element array instead of searching the table widget. setSelectionToWidget and
 * getSelectionFromWidget translate between element lists and indexes, and preservingSelection
 * restores the previous selection after an update by the same index mapping.
 */
package de.dorrevia.mtext.workbench.muser.views;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * Extensions to be able to combine Lists as selection.
 * Allows to set selection, without full refresh because it won't be
 * reset each time.
 * 
 */
public class UserTableViewer extends TableViewer
{

    public UserTableViewer(Composite parent, int style) 
    {
		super(parent, style);
	}
	
	public UserTableViewer(Table table) 
	{
		super(table);
	}

	@Override
	protected void setSelectionToWidget(List v, boolean reveal)
	{
        // Clears any previous selection first, so a null list leaves the table with nothing
        // selected.
        doDeselectAll();
        
        if (v == null) return;
        
        int size = v.size();
        int[] selection = new int[size];
        Arrays.fill(selection, -1);
        // The provider is cast to both the lazy and the structured interfaces, so it must
        // implement both.
        ILazyContentProvider cp = (ILazyContentProvider) getContentProvider();
        if (cp != null) 
        {
            Object[] elements = ((IStructuredContentProvider) cp).getElements(getInput());
            int cnt = 0;
            for (Object object : elements)
            {
                // Each found element's row goes into the slot at that element's list position;
                // not-found elements stay -1. For example, v=[b,a] and elements=[a,b,c] give
                // selection [1,0]. With duplicates, indexOf returns the first slot, so later
                // copies keep -1.
                if (v.contains(object))
                {
                    int indexOf = v.indexOf(object);
                    selection[indexOf] = cnt;
                }
                cnt++;
            }
        }
        doSelect(selection);
	}
	
    @Override
	protected List getSelectionFromWidget()
	{
		List<Object> result = new ArrayList<Object>();
		int[] ixAfter = doGetSelectionIndices();
		
		for (int j = 0; j < ixAfter.length; j++)
		{
			int ix= ixAfter[j];
			// Skips indexes beyond the item count and rows whose data is still null, as lazily
			// filled rows can be.
			if (ix < doGetItemCount()) 
			{
				Object e = doGetItem(ix).getData();
				if (e != null) 
				{
					result.add(e);
				}
			}
		}
		return result;
	}
    @Override  
    protected void preservingSelection(Runnable updateCode) 
    {
        // Without a content provider, updateCode is not run at all.
        IStructuredContentProvider contentP = (IStructuredContentProvider) getContentProvider();
        if (contentP == null)
            return;

        Object[] elements = contentP.getElements(getInput());  

        ISelection oldSelection = null;
        try 
        {  
            oldSelection = getSelection(); 
            updateCode.run();  
        } 
        finally 
        {  
            // The item count is restored from the element array that was read before the update
            // ran.
            setItemCount(elements.length);  
            setSelectionToWidget(oldSelection, false);  
            ISelection newSelection = getSelection();  
            if (!newSelection.equals(oldSelection))
                handleInvalidSelection(oldSelection, newSelection);  
        }  
    }  
}
