/*
 * Feeds a tree viewer with the occurrences of a VariableSearchResult, arranged under their file,
 * its folders and its project, with the search result as the root input. On each input change it
 * empties the tree, moves its listener from the old result to the new one and inserts all
 * occurrences already found. Afterwards each change event inserts only the new occurrences it
 * carries and schedules a viewer refresh on the display thread. resolveParent gives each element's
 * parent, so the chain runs result, project, folders, file, occurrence.
 */
package de.dorrevia.mtext.workbench.datadictionary.searchresult;

import de.dorrevia.mtext.workbench.common.views.AbstractTreeContentProvider;
import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableOccurrence;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Der Content-Provider betrachtet seinen Input als Instanz einer
 * {@link VariableSearchResult} und wird als Listener für dieses Suchergebnis
 * registriert. Nach jeder Suche wird der Tree-Viewer kff. über den
 * Display-Thread aktualisiert.
 */
public class TreeResultContentProvider extends AbstractTreeContentProvider implements
      ISearchResultListener
{
  private ISearchResult mInput;

  public TreeResultContentProvider(AbstractTreeViewer treeViewer)
  {
    super(treeViewer);
  }

  /**
   * @see IContentProvider#inputChanged(Viewer, Object, Object)
   */
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
  {
    // beginUpdate and endUpdate are paired through finally so the update bracket is closed even if
    // reading the new input throws.
    beginUpdate();
    
    try
    {
      clear();
  
      // The listener is removed from any search result, but added only to a VariableSearchResult;
      // any other input leaves the tree empty and mInput null.
      if (oldInput instanceof ISearchResult)
      {
        ((ISearchResult) oldInput).removeListener(this);
      }
  
      if (newInput instanceof VariableSearchResult)
      {
        VariableSearchResult input = (VariableSearchResult) newInput;
        mInput = input;
        
        input.addListener(this);
  
        VariableOccurrence[] data = input.getResults();
        appendResults(data);
      }
      else
      {
        mInput = null;
      }
    }
    finally
    {
      endUpdate();
    }
  }

  private void appendResults(VariableOccurrence[] data)
  {
    for ( int i=0; i<data.length; i++ )
    {
      insert(data[i]);
    }
  }

  /**
   * @see ISearchResultListener#searchResultChanged(SearchResultEvent)
   */
  public void searchResultChanged(SearchResultEvent e)
  {
    VariableSearchResultEvent evt = (VariableSearchResultEvent) e;

    // Occurrences are inserted on the calling thread, which can be the search job; only the
    // refresh is posted to the display thread. A clear event carries an empty array and so inserts
    // nothing.
    appendResults(evt.getNewOccurences());
    
    Display.getDefault().asyncExec(new Runnable()
    {
      public void run()
      {
        refreshViewer();
      }
    });
  }

  /**
   * Liefert den Elternknoten des übergebenen Elements im Baum.
   */
  protected Object resolveParent( Object child )
  {
    // Projects are tested before general resources because a project is also a resource; returning
    // the current search result makes projects the top level below the input.
    if ( child instanceof VariableOccurrence )
    {
      VariableOccurrence variable = (VariableOccurrence) child;
      return variable.getFile();
    }
    else if ( child instanceof IProject )
    {
      return mInput;
    }
    else if ( child instanceof IResource )
    {
      return ((IResource) child).getParent();
    }

    return null;
  }
}
