/*
 * Shows a tree of ICommandValueProvider nodes in three columns: name, value and localized
 * encoding. The constructor builds the columns and installs two providers. The content provider
 * walks getChildren and getParentValueProvider, and the label provider picks an icon for each
 * node. The input itself is not shown; its children become the top-level rows.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class CommandValuesTreeViewer extends TreeViewer
{

  public CommandValuesTreeViewer(Composite parent, int style)
  {
    // A vertical scroll bar is always added to the caller's style.
    super(parent, style | SWT.V_SCROLL);

    Tree tree = getTree();
    tree.setHeaderVisible(true);
    tree.setLinesVisible(true);
    TreeColumn tc = new TreeColumn(tree, SWT.NONE);
    tc.setText(Messages.getString("CommandValuesTreeViewer.columnName"));
    tc.setWidth(250);
    tc = new TreeColumn(tree, SWT.NONE);
    tc.setText(Messages.getString("CommandValuesTreeViewer.columnValue"));
    tc.setWidth(100);
    tc = new TreeColumn(tree, SWT.NONE);
    tc.setText(Messages.getString("CommandValuesTreeViewer.columnValueType"));
    tc.setWidth(80);

    setContentProvider(new CommandValuesContentProvider());
    setLabelProvider(new CommandValuesLabelProvider());
  }

  private class CommandValuesContentProvider implements ITreeContentProvider
  {

    @Override
    public void dispose()
    {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }

    @Override
    public Object[] getElements(Object inputElement)
    {
      // The top-level rows are the input's children, so the input itself is never a row.
      return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement)
    {
      if (parentElement instanceof ICommandValueProvider)
      {
        return ((ICommandValueProvider) parentElement).getChildren().toArray();
      }
      // Anything that is not a provider has no children; hasChildren treats this null as empty.
      return null;
    }

    @Override
    public Object getParent(Object element)
    {
      if (element instanceof ICommandValueProvider)
      {
        return ((ICommandValueProvider) element).getParentValueProvider();
      }
      return null;
    }

    @Override
    public boolean hasChildren(Object element)
    {
      // Derived from getChildren, so a provider that returns an empty list shows no expand arrow.
      Object[] children = getChildren(element);
      if (children != null && children.length > 0)
      {
        return true;
      }
      return false;
    }

  }

  private class CommandValuesLabelProvider implements ITableLabelProvider
  {
    /**
     * The three icons are created once per label provider and freed in dispose, which JFace calls
     * when the viewer is disposed.
     */
    private Image mLocked = MarkingDesignerPlugin.getImageDescriptor("icons/value_locked.gif").createImage();
    private Image mValue = MarkingDesignerPlugin.getImageDescriptor("icons/value.gif").createImage();
    private Image mContainer = MarkingDesignerPlugin.getImageDescriptor("icons/value_container.gif").createImage();

    @Override
    public void addListener(ILabelProviderListener listener)
    {
    }

    @Override
    public void dispose()
    {
      mLocked.dispose();
      mValue.dispose();
      mContainer.dispose();
    }

    @Override
    public boolean isLabelProperty(Object element, String property)
    {
      return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener)
    {
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex)
    {
      if (columnIndex == 0 && element instanceof ICommandValueProvider)
      {
        ICommandValueProvider value = (ICommandValueProvider) element;
        List<ICommandValueProvider> children = value.getChildren();
        // A node with children gets the container icon even when it is locked. Leaves show the
        // locked icon or the plain one.
        if (children != null && children.size() > 0)
        {
          return mContainer;
        }
        else if (value.isLocked())
        {
          return mLocked;
        }
        else
        {
          return mValue;
        }
      }

      return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex)
    {
      if (element instanceof ICommandValueProvider)
      {
        ICommandValueProvider value = (ICommandValueProvider) element;
        switch (columnIndex)
        {
          case 0:
            return value.getName();
          case 1:
            return value.getValue();
          case 2:
            // A missing encoding shows as an empty cell. Otherwise the name is looked up under the
            // key Encoding.<NAME>, as in CommandValueDialog.
            return value.getValueType() == null ? "" : Messages.getString("Encoding." + value.getValueType().name());
          default:
        }
      }
      // Non-provider elements, and column indexes above 2, fall back to toString.
      return element.toString();

    }

  }
}
