/*
 * Shows the occurrences of a VariableSearchResult as a flat table with one row per occurrence and
 * four columns: variable name, project, project-relative path and line number. The nested content
 * provider registers itself as a listener on whatever search result becomes the viewer input. It
 * re-reads the full result list on each refresh, which it schedules on the display thread whenever
 * the result fires a change. The nested comparator keeps rows grouped by file and ordered by line.
 * The label provider turns each occurrence into the column texts and puts the variable icon in the
 * first column. Column titles are localized once, when the class loads.
 */
package de.dorrevia.mtext.workbench.datadictionary.searchresult;

import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.Localizator;
import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableOccurrence;

import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Ein Table-Viewer, welcher das Ergebnis einer {@link VariableSearchResult}
 * darstellt.
 * 
 */
public class FlatResultViewer extends TableViewer
{
  /**
   * Keys that the static initializer replaces in place by their localized texts; the array index
   * is also the column index that the table and the label provider use.
   */
  private static final String[] COLUMN_TITLES =
  { "VARIABLE_COLUMN", "PROJECT_COLUMN", "PATH_COLUMN", "LOCATION_COLUMN" };

  /**
   * Initial pixel width per column, read by the same index as COLUMN_TITLES, so both arrays must
   * keep the same length.
   */
  private static final int[] COLUMN_WIDTHS =
  { 120, 120, 120, 120 };

  /**
   * Runs once when the class is loaded, so the data dictionary's default instance and its
   * localizator must already be available at that point.
   */
  static
  {
    Localizator loc = DataDictionary.getDefault().getLocalizator();

    for ( int i = 0; i < COLUMN_TITLES.length; i++ )
    {
      COLUMN_TITLES[i] = loc.getString( COLUMN_TITLES[i] );
    }
  }

  public FlatResultViewer(Composite parent)
  {
    // Multi-selection with full-row highlighting and both scroll bars.
    super(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);

    setContentProvider(new TableViewContentProvider());
    setLabelProvider(new TableColumnLabelProvider());
    setComparator(new TableViewComparator());

    Table table = getTable();

    // Columns are created in array order, which fixes the column index that getColumnText and
    // getColumnImage switch on.
    for ( int i = 0; i < COLUMN_TITLES.length; i++ )
    {
      TableColumn column = new TableColumn(table, SWT.NONE);
      column.setText(COLUMN_TITLES[i]);
      column.setWidth(COLUMN_WIDTHS[i]);
    }

    table.setHeaderVisible(true);
  }

  private static class TableViewComparator extends ViewerComparator
  {
    public int compare(Viewer viewer, Object e1, Object e2)
    {
      if ( e1 instanceof VariableOccurrence && e2 instanceof VariableOccurrence )
      {
        VariableOccurrence v1 = (VariableOccurrence) e1;
        VariableOccurrence v2 = (VariableOccurrence) e2;
        String s1 = v1.getFile().toString();
        String s2 = v2.getFile().toString();
        int res = s1.compareToIgnoreCase(s2);

        if ( res != 0 )
        {
          return res;
        }

        int line1 = v1.getLineNumber();
        int line2 = v2.getLineNumber();

        if ( line1 > line2 )
        {
          return 1;
        }
        else if ( line1 < line2 )
        {
          return -1;
        }

        return 0;
      }

      // Mixed or non-occurrence elements fall back to the base comparator's label-based order.
      return super.compare(viewer, e1, e2);
    }
  }

  /**
   * Der Content-Provider betrachtet seinen Input als Instanz einer
   * {@link VariableSearchResult} und wird als Listener für dieses Suchergebnis
   * registriert. Nach jeder Suche wird der Table-Viewer kff. über den
   * Display-Thread aktualisiert.
   */
  private class TableViewContentProvider implements IStructuredContentProvider,
      ISearchResultListener
  {
    public Object[] getElements(Object inputElement)
    {
      VariableSearchResult input = (VariableSearchResult) inputElement;

      // A null input yields an empty table; otherwise each call returns a new array copied from
      // the result, so every refresh shows the complete current list.
      return input == null ? new Object[0] : input.getResults();
    }

    public void dispose()
    {
    }

    /**
     * @see IContentProvider#inputChanged(Viewer, Object, Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
      // Moves the listener registration from the old input to the new one, so only the current
      // input's change events trigger refreshes.
      if ( oldInput instanceof VariableSearchResult )
      {
        ((ISearchResult) oldInput).removeListener(this);
      }

      if ( newInput instanceof VariableSearchResult )
      {
        ((ISearchResult) newInput).addListener(this);
      }
    }

    /**
     * @see ISearchResultListener#searchResultChanged(SearchResultEvent)
     */
    public void searchResultChanged(SearchResultEvent e)
    {
      // Change events arrive on the thread that runs the search, so the refresh is posted to the
      // display thread; the clear event and every later batch each cause one full table refresh.
      Display.getDefault().asyncExec(new Runnable()
      {
        public void run()
        {
          refresh();
        }
      });
    }
  }

  /**
   * Der Label-Provider stellt Zeichenketten und Bilder für die einzelnen
   * Spalten der Tabelle zur Verfügung.
   */
  private class TableColumnLabelProvider implements ITableLabelProvider,
      ILabelProvider
  {
    private final HashMap<ImageDescriptor, Image> mImages = new HashMap<ImageDescriptor, Image>();

    public Image getColumnImage(Object element, int columnIndex)
    {
      // Only the variable column carries an icon, and it is the same for every row.
      if ( columnIndex == 0 )
      {
        return DataDictionary.getDefault().getSmallIcon("VARIABLE_NODE_ICON");
      }

      return null;
    }

    public String getColumnText(Object element, int columnIndex)
    {
      // Column indexes 0 to 3 map to variable name, project name, project-relative path in the
      // platform's separator form, and line number.
      if ( element instanceof VariableOccurrence )
      {
        VariableOccurrence var = (VariableOccurrence) element;

        switch ( columnIndex )
        {
        case 0:
          return var.getVariableName();
        case 1:
          return var.getFile().getProject().getName();
        case 2:
          return var.getFile().getProjectRelativePath().toOSString();
        case 3:
          return Integer.toString(var.getLineNumber());
        }
      }

      // Elements that are not occurrences show the localized title of the column as their text.
      return COLUMN_TITLES[columnIndex];
    }

    public void addListener(ILabelProviderListener listener)
    {
    }

    /**
     * Disposes every image held in the cache map and then empties it, so a second call disposes
     * nothing.
     */
    public void dispose()
    {
      for ( Image img : mImages.values() )
      {
        img.dispose();
      }

      mImages.clear();
    }

    public boolean isLabelProperty(Object element, String property)
    {
      return false;
    }

    public void removeListener(ILabelProviderListener listener)
    {
    }

    /**
     * @see ILabelProvider#getImage(Object)
     */
    public Image getImage(Object element)
    {
      return null;
    }

    /**
     * @see ILabelProvider#getText(Object)
     */
    public String getText(Object element)
    {
      if ( element instanceof VariableOccurrence )
      {
        StringBuffer result = new StringBuffer();
        VariableOccurrence var = (VariableOccurrence) element;

        result.append(var.getVariableName()).append("\t");
        result.append(var.getFile().getProject().getName()).append("\t");
        result.append(var.getFile().getProjectRelativePath().toOSString())
            .append("\t");
        result.append(Integer.toString(var.getLineNumber()));

        return result.toString();
      }

      return "";
    }
  }
}
