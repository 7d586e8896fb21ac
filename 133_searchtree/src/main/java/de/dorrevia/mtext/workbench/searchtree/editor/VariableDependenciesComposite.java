/*
 * Shows a sorted, three-column table of dictionary variables (name, description and
 * project-relative definition path) and opens a variable's definition file on double-click. The
 * constructor builds the SWT table and its columns, then wraps it in a TableViewer wired to the
 * nested content and label providers. Callers feed rows through setInput. The label provider owns
 * the icon images it creates and releases them in its own dispose.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariableBase;
import de.dorrevia.mtext.workbench.searchtree.Messages;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class VariableDependenciesComposite extends Composite
{
  /**
   * Column headings, indexed in step with COLUMN_WIDTHS and with the column numbers handled in
   * getColumnText; all three must keep the same length and order.
   */
  private static final String COLUMN_TITLES [] = {Messages.getString("ModelDesignerEditor.Overview.Variable"), Messages
      .getString("ModelDesignerEditor.Overview.Description"), Messages.getString("ModelDesignerEditor.Overview.Path")};
  /**
   * Pixel widths for the columns named in COLUMN_TITLES, matched by index.
   */
  private static final int   COLUMN_WIDTHS [] = {120, 160, 220};

  private TableViewer mVariableDependenciesViewer;

  /**
   * Turns the viewer input into rows. The input is cast to a List of dictionary variables, so
   * setInput expects such a list or null; null yields an empty table.
   */
  class VariableDepandenciesContentProvider implements IStructuredContentProvider
  {

    @Override
    public Object[] getElements(Object inputElement)
    {
      @SuppressWarnings("unchecked")
      List<DictionaryVariableBase> input = (List<DictionaryVariableBase>) inputElement;

      return input == null ? new Object[0] : input.toArray();
    }

    @Override
    public void dispose()
    {}

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {}
  }

  private class VariableDepandenciesLabelProvider implements ITableLabelProvider
  {
    /**
     * Caches one Image per descriptor so repeated column-0 requests reuse the same image instead
     * of creating one per row; the images are freed in dispose.
     */
    private final HashMap<ImageDescriptor, Image> mImages = new HashMap<>();

    @Override
    public Image getColumnImage(Object element, int columnIndex)
    {
      // Only the first column carries the variable icon; the other columns get no image.
      if (columnIndex == 0)
      {
        ImageDescriptor imgDesc = Messages.getImageDescriptor(Messages.getString("ModelDesignerEditor.Overview.VariableIcon"));
        Image result = mImages.get(imgDesc);
        if (result == null)
        {
          result = imgDesc.createImage();
          mImages.put(imgDesc, result);
        }
        return result;
      }
      return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex)
    {
      if (element instanceof DictionaryVariableBase)
      {
        DictionaryVariableBase var = (DictionaryVariableBase) element;
        switch (columnIndex)
        {
        case 0:
          return var.getName().toViewString();
        case 1:
          return var.getDescription();
        case 2:
          return var.getDefinitionFile().getProjectRelativePath().toOSString();
        }
      }
      // Reached for elements that are not dictionary variables, or for a column index outside
      // 0..2. It falls back to the heading of that column, so an index of 3 or more would exceed
      // the array.
      return COLUMN_TITLES[columnIndex];
    }

    @Override
    public void addListener(ILabelProviderListener listener)
    {}

    @Override
    public void dispose()
    {
      // SWT images hold system resources that are not freed otherwise; clearing the map lets a
      // later call rebuild them.
      for (Image img : mImages.values())
        img.dispose();

      mImages.clear();
    }

    @Override
    public boolean isLabelProperty(Object element, String property)
    {
      return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener)
    {}
  }

  public VariableDependenciesComposite(Composite parent, FormToolkit formToolkit)
  {
    super(parent, SWT.NONE);
    formToolkit.adapt(this);

    Table varDependenciesTable = formToolkit.createTable(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    for (int i = 0; i < COLUMN_TITLES.length; i++)
    {
      TableColumn column = new TableColumn(varDependenciesTable, SWT.NONE);
      column.setText(COLUMN_TITLES[i]);
      column.setWidth(COLUMN_WIDTHS[i]);
    }
    varDependenciesTable.setHeaderVisible(true);

    mVariableDependenciesViewer = new TableViewer(varDependenciesTable);
    mVariableDependenciesViewer.setContentProvider(new VariableDepandenciesContentProvider());
    mVariableDependenciesViewer.setLabelProvider(new VariableDepandenciesLabelProvider());

    mVariableDependenciesViewer.addDoubleClickListener(new IDoubleClickListener()
    {
      @Override
      public void doubleClick(DoubleClickEvent event)
      {
        ISelection selection = mVariableDependenciesViewer.getSelection();
        // The table is created without SWT.MULTI, so at most one row is selected and the first
        // element is that row.
        Object obj = ((IStructuredSelection) selection).getFirstElement();
        if (obj instanceof DictionaryVariableBase)
        {
          WorkspaceResourceUtils.openFileInDefaultEditor(((DictionaryVariableBase) obj).getDefinitionFile());
        }
      }
    });

    // Rows are ordered by comparing strings in natural order. Because the label provider is not a
    // plain ILabelProvider, the strings compared are each element's toString result.
    mVariableDependenciesViewer.setComparator(new ViewerComparator(new Comparator()
    {

      @Override
      public int compare(Object o1, Object o2)
      {
        return o1.toString().compareTo(o2.toString());
      }
    }));
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Size hints of 110 by 500 pixels set the preferred table size, while FILL with grab lets the
    // table expand into spare space.
    layoutData.heightHint = 110;
    layoutData.widthHint = 500;
    varDependenciesTable.setLayoutData(layoutData);
  }

  public void setInput(Object input)
  {
    mVariableDependenciesViewer.setInput(input);
  }

  @Override
  public void dispose()
  {
    // After dispose the viewer reference is gone, so setInput must not be called on a disposed
    // composite.
    mVariableDependenciesViewer = null;
    super.dispose();
  }
}
