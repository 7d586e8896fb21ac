/*
 * Shows a modal dialog with a filterable two-column tree (name and value) of data node dialog
 * objects and returns the path of the chosen node as a string. createTreeViewer builds the tree
 * and hands it to getPreparedViewer, which sets the input and preselects a node; subclasses
 * override it to change both. Each selection change or double-click goes through
 * onChangeSelection, which stores the node's path in mResult and then refreshes the status line,
 * so OK stays disabled while no path is held. Double-clicking a node accepts it when OK is enabled
 * and otherwise opens it one level.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataNodeDialogObjectNameLabelProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectContentProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataNodeDialogObjectValueLabelProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.TreePatternFilter;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * This dialog allows the user to select a data node.
 */
public class DataNodeDialogObjectSelectionDialog extends SelectionStatusDialog implements IResultDialog
{
  /**
   * Path of the last selected node; null until a node is selected, and returned as the dialog
   * result.
   */
  private String mResult;

  /**
   * Object being edited; when set, the expression of its Data element picks the node to preselect.
   */
  private AbstractObject         mActiveObject;
  /**
   * Language handed to both column label providers; it must be set before the dialog area is
   * created, because createTreeViewer reads it then.
   */
  protected Language             mLanguage;
  protected DataNodeDialogObjectContainer mTreeInput;

  /**
   * Takes the language from the editor of the given object, so neither the object nor its editor
   * may be null.
   */
  public DataNodeDialogObjectSelectionDialog(Shell parent, AbstractObject object, DataNodeDialogObjectContainer input)
  {
    super(parent);
    mActiveObject = object;
    mTreeInput = input;
    mLanguage = object.getEditor().getLanguage();
  }

  /**
   * Leaves the active object and the language unset, so no node is preselected; subclasses using
   * this constructor assign mLanguage themselves.
   */
  protected DataNodeDialogObjectSelectionDialog(Shell parent, DataNodeDialogObjectContainer input)
  {
    super(parent);
    mTreeInput = input;
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite composite = (Composite)super.createDialogArea(parent);

    final TreeViewer treeViewer = createTreeViewer(composite);

    // Hints of 60 characters by 18 lines give the tree a starting size that follows the dialog
    // font.
    GridData data = new GridData(GridData.FILL_BOTH);
    data.widthHint = convertWidthInCharsToPixels(60);
    data.heightHint = convertHeightInCharsToPixels(18);

    Tree treeWidget = treeViewer.getTree();
    treeWidget.setLayoutData(data);
    treeWidget.setFont(parent.getFont());

    applyDialogFont(composite);

    // Sets the status before any selection exists, which is the error status because mResult is
    // still null.
    updateOKStatus();

    return composite;
  }

  private TreeViewer createTreeViewer(Composite parent)
  {
    Label label = new Label(parent, SWT.LEFT);
    label.setText(Messages.getString("DataNodeSelectionDialog_Caption"));

    FilteredTree filteredTree = new FilteredTree(parent, SWT.FULL_SELECTION | SWT.BORDER,
      new TreePatternFilter(), true)
    {
      // Re-expands the filtered tree's own viewer to two levels each time its toolbar is updated.
      @Override
      protected void updateToolbar(boolean visible)
      {
        super.updateToolbar(visible);
        // Expand tree to two levels
        treeViewer.expandToLevel(2);
      }
    };

    TreeViewer viewer = filteredTree.getViewer();

    Tree tree = viewer.getTree();
    tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    viewer.setContentProvider(new DataNodeDialogObjectContentProvider(null));

    // set the tree and layout
    tree.setHeaderVisible(true);
    tree.setLinesVisible(true);
    // Fixes every row at 20 pixels high.
    tree.addListener(SWT.MeasureItem, new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        event.height = 20;
      }
    });

    // set the table layout
    TableLayout tableLayout = new TableLayout();
    // Two equal weights split the width evenly between the name and value columns, and both
    // columns can be resized.
    tableLayout.addColumnData(new ColumnWeightData(1, true));
    tableLayout.addColumnData(new ColumnWeightData(1, true));
    tree.setLayout(tableLayout);

    // add columns to the viewer
    // name column
    TreeViewerColumn nameColumn = new TreeViewerColumn(viewer, SWT.NONE);
    nameColumn.getColumn().setText(de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("DataView.Name"));
    DataNodeDialogObjectNameLabelProvider nameLabelProvider = new DataNodeDialogObjectNameLabelProvider();
    nameLabelProvider.setLanguage(mLanguage);
    nameColumn.setLabelProvider(nameLabelProvider);

    // value column
    TreeViewerColumn valueColumn = new TreeViewerColumn(viewer, SWT.NONE);
    valueColumn.getColumn().setText(de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("DataView.Value"));
    DataNodeDialogObjectValueLabelProvider valueLabelProvider = new DataNodeDialogObjectValueLabelProvider();
    valueLabelProvider.setLanguage(mLanguage);
    valueColumn.setLabelProvider(valueLabelProvider);

    viewer.addSelectionChangedListener(new ISelectionChangedListener()
    {
      @Override
      public void selectionChanged(SelectionChangedEvent event)
      {
        onChangeSelection(viewer);
      }
    });
    // Runs the same selection handling first, so the OK state reflects the clicked node before
    // deciding whether to accept it or open it.
    viewer.addDoubleClickListener(new IDoubleClickListener()
    {
      @Override
      public void doubleClick(DoubleClickEvent event)
      {
        onChangeSelection(viewer);
        if (getOkButton().isEnabled())
        {
          buttonPressed(IDialogConstants.OK_ID);
        }
        else
        {
          // When the clicked node gave no usable path, it is opened one level if it is collapsed.
          ISelection selection = event.getSelection();
          if (selection instanceof IStructuredSelection)
          {
            Object item = ((IStructuredSelection)selection).getFirstElement();
            if (!viewer.getExpandedState(item))
            {
              viewer.expandToLevel(item, 1);
            }
          }
        }
      }
    });

    // Input and preselection are left to getPreparedViewer so subclasses can replace them.
    return getPreparedViewer(viewer);
  }

  protected TreeViewer getPreparedViewer(TreeViewer viewer)
  {
    viewer.setInput(mTreeInput);
    viewer.expandToLevel(2);

    // Without an active object there is nothing to preselect.
    if (mActiveObject == null)
    {
      return viewer;
    }

    // The active object's element must be a Data element; its expression is matched against the
    // tree, and with no match the tree stays unselected.
    Data element = (Data)mActiveObject.getElement();
    String expression = element.getExpression();
    AbstractDataNodeDialogObject dataNodeObjectToSelect = DataNodeDialogObjectUtils.findDataNodeDialogObjectByExpression(mTreeInput,
      expression);

    if (dataNodeObjectToSelect != null)
    {
      SWTUtils.setSelectionNode(dataNodeObjectToSelect, viewer);
    }

    return viewer;
  }

  /**
   * Remember the path of the selected node and update the dialog status.
   */
  private void onChangeSelection(TreeViewer viewer)
  {
    // An empty selection leaves the previous path in mResult, so the last chosen node stays the
    // result.
    if (!viewer.getSelection()
      .isEmpty())
    {
      TreeSelection sel = (TreeSelection)viewer.getSelection();
      // Only the first selected element counts; the cast requires every tree element to be an
      // AbstractDataNodeDialogObject.
      AbstractDataNodeDialogObject selectedObject = (AbstractDataNodeDialogObject)sel.getFirstElement();
      String expression = selectedObject.getPath();
      mResult = expression;
    }

    updateOKStatus();
  }

  private void updateOKStatus()
  {
    // Null and empty paths both count as no selection and give an error status, which disables OK;
    // otherwise the path itself becomes the status message.
    if (mResult == null || mResult.isEmpty())
    {
      updateStatus(new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.common", Messages.getString("DataNodeSelectionDialog.ERROR_STATUS")));
    }
    else
    {
      updateStatus(new Status(IStatus.OK, "de.dorrevia.mtext.tonic.workbench.common", mResult));
    }
  }

  protected void computeResult()
  {
  }

  /**
   * Returns the stored path string, or null when no node was ever selected.
   */
  public Object getDialogResult()
  {
    return mResult;
  }

}
