/*
 * Base for control-center views that show server data in a tree with configurable columns.
 * createPartControl starts listening to workbench selection. The control and viewer must be set
 * before the column and tree helpers run, and makeActions must run before updateUI or the column
 * menu, because both index into the action array. Width and visibility come from the
 * AbstractViewColumns model: a hidden column is kept at width zero rather than removed, and each
 * visibility toggle writes the settings back. Tree helpers re-expand saved paths and restore a
 * selection by matching old objects against fresh ones with a class-aware comparer.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractActiveServerColumnsView
        extends AbstractActiveServerView
        implements IRefreshableView {

    protected AbstractViewColumns mColumns;
    protected ColumnViewer mViewer;
    private Composite mControl;
    protected Listener mColumnsListener;
    protected Messages mMessages = new Messages();
    /**
     * Static, so one registry is shared by every instance of every subclass.
     */
    protected static ImageRegistry mImageRegistry = new ImageRegistry();
    protected Action[] mActionSetVisibleColumn;
    protected IElementComparer mComparer;

    /**
     * Forwards workbench selection events to the abstract selectionChanged; it is kept in a field
     * so the same instance can be removed in dispose.
     */
    private ISelectionListener mSelectionListener = new ISelectionListener() {
        public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) {
            AbstractActiveServerColumnsView.this.selectionChanged(sourcepart, selection);
        }
    };

    @Override
    public void dispose() {
        // super.dispose first detaches from the descriptor registry and the activation server;
        // only then is the selection listener removed and the widgets dropped. After this,
        // refreshColumns returns early.
        super.dispose();
        stopListening();
        mViewer = null;
        mControl = null;
    }

    protected static ImageRegistry getImageRegistry() {
        return mImageRegistry;
    }

    private void stopListening() {
        getSite().getWorkbenchWindow()
                .getSelectionService()
                .removeSelectionListener(mSelectionListener);
    }

    protected void startListening() {
        getSite().getWorkbenchWindow()
                .getSelectionService()
                .addSelectionListener(mSelectionListener);
    }

    @Override
    public void createPartControl(Composite parent) {
        // Only starts the selection listener; building the control and viewer is left to the
        // overriding method.
        startListening();
    }

    public abstract void selectionChanged(IWorkbenchPart sourcePart, ISelection selection);

    protected abstract AbstractViewColumns getColumns();

    protected void initColumn(String[] columnNames, Image[] columnImages, Integer[] columnWidths, int index) {
        // Requires the control to be a Tree. Each column is inserted at the given index, so
        // calling in ascending order, as initColumns does, keeps the model's order.
        TreeColumn column = new TreeColumn((Tree) mControl, SWT.CENTER, index);
        column.setImage(columnImages[index]);
        column.setText(columnNames[index]);
        int width = columnWidths[index];
        column.setWidth(width);
        // A column whose stored width is 0 cannot be dragged to a new position.
        column.setMoveable(width > 0);
        column.setAlignment(SWT.LEFT);
        column.addListener(SWT.Selection, mColumnsListener);
        // The same listener object handles selection and resize events, so mColumnsListener must
        // also implement ControlListener or this cast fails.
        column.addControlListener((ControlListener) mColumnsListener);
    }

    protected void initColumns() {
        String[] columnNames = getColumns().getColumnNames();
        Image[] columnImages = getColumns().getColumnImages();
        Integer[] columnWidths = getColumns().getColumnWidths();

        for (int i = 0; i < columnNames.length; i++) {
            initColumn(columnNames, columnImages, columnWidths, i);
        }
    }

    protected void setColumnWidth(int idx, int width) {
        TreeColumn col = ((Tree) mControl).getColumn(idx);
        col.setWidth(width);
    }

    protected void refreshColumns() {
        if (mControl == null)
            return;

        Integer[] columnWidths = getColumns().getColumnWidths();
        Boolean[] columnVisibilities = getColumns().getColumnVisibilities();

        for (int i=0; i<columnVisibilities.length; i++) {
            // Multiplying by 0 or 1 hides or shows a column. For example, a stored width of 120
            // becomes 0 when invisible and stays 120 when visible. The model keeps 120, so showing
            // the column again restores it.
            setColumnWidth(i, columnWidths[i].intValue() * (columnVisibilities[i].booleanValue() ? 1 : 0));
        }
    }

    protected void saveSettings() {
        // Uses the mColumns field, while the other helpers go through getColumns().
        mColumns.saveSettings();
    }

    protected void loadSettings() {
        // The order matters: the model is loaded first, then the menu check marks follow it, then
        // the widths are applied to the tree.
        mColumns.loadSettings();
        updateUI();
        refreshColumns();
    }

    protected MenuManager getColumnSetupMenuManager() {
        MenuManager manager = new MenuManager(Messages
                .getString("AbstractActiveServerTableView.menu_column_setup_text"));
        String[] columnNames = getColumns().getColumnNames();

        for (int i = 0; i < columnNames.length; i++) {
            // Requires makeActions to have run with the same column count; otherwise
            // mActionSetVisibleColumn is null or too short.
            Action columnItem = mActionSetVisibleColumn[i];
            manager.add(columnItem);
        }
        manager.add(new Separator("additions"));
        return manager;
    }

    protected void makeActions() {
        if (getColumns()==null)
            return;
        String[] columnNames = getColumns().getColumnNames();

        mActionSetVisibleColumn = new Action[columnNames.length];

        for (int i = 0; i < columnNames.length; i++) {
            // Each action is an anonymous subclass of the column model's inner ColumnAction, bound
            // to column i. run stores the checked state in the model, applies the resulting width
            // to that single column, and saves the settings.
            mActionSetVisibleColumn[i] = getColumns().new ColumnAction(i, columnNames[i], 32) {
                @Override
                public void run() {
                    int idx = getColumnIndex();
                    getColumns().setColumnVisible(idx, isChecked());
                    Integer[] columnWidths = getColumns().getColumnWidths();
                    Boolean[] columnVisibilities = getColumns().getColumnVisibilities();
                    setColumnWidth(idx, columnWidths[idx].intValue() * (columnVisibilities[idx].booleanValue() ? 1 : 0));
                    saveSettings();
                }
            };
            // Every column starts checked; updateUI later replaces these marks with the stored
            // visibilities.
            mActionSetVisibleColumn[i].setChecked(true);
        }
    }

    protected void updateUI() {
        AbstractViewColumns columns = getColumns();
        if (columns == null) {
            return;
        }

        Boolean[] columnVisibilities = columns.getColumnVisibilities();
        for (int i = 0; i < columnVisibilities.length; i++) {
            // Assumes the visibility array is no longer than the action array built by
            // makeActions.
            mActionSetVisibleColumn[i].setChecked(columnVisibilities[i]);
        }
    }

    @Override
    protected Messages getMessages() {
        return mMessages;
    }

    @Override
    protected ImageDescriptor getImageDescriptor(String key) {
        return getMessages().getImageDescriptor(Messages.getString(key));
    }

    @Override
    public void setFocus() {
        mViewer.getControl().setFocus();
    }

    @Override
    protected abstract void activeDescriptorChangedInternal(IServerDescriptor serverDescriptor);

    @Override
    protected abstract void activeDescriptorUpdatedInternal(IServerDescriptor serverDescriptor);

    protected IElementComparer getComparer() {
        return new IElementComparer() {
            // Elements are equal only when both have exactly the same class and equals agrees, so
            // a subclass instance never matches a superclass instance. Two nulls are equal through
            // the identity check.
            public boolean equals(Object e1, Object e2) {
                if (e1 == e2)
                    return true;
                if (e1 == null || e2 == null)
                    return false;
                if (e1.getClass() != e2.getClass())
                    return false;
                return e1.equals(e2);
            }

            public int hashCode(Object element) {
                if (element == null)
                    return 0;
                return element.hashCode();
            }
        };
    }

    protected void expandTreePaths(TreePath[] paths) {
        ITreeContentProvider provider = (ITreeContentProvider) mViewer.getContentProvider();
        for (TreePath treePath : paths) {
            expandNextLevel((TreeViewer) mViewer, provider, treePath, 0, getComparer(), mViewer.getInput());
        }
    }
    protected static void expandNextLevel(TreeViewer viewer, ITreeContentProvider provider, TreePath path, int i, IElementComparer comparer, Object currElement) {
        // Handles one path segment per call. Among the children of currElement it finds the one
        // matching segment i, expands it and recurses with i + 1. For a path [A, B] it expands A
        // under the input, then B under A. It stops at the end of the path, when no child matches,
        // or when the provider returns null.
        if (path == null || i >= path.getSegmentCount())
            return;
        Object[] children = provider.getChildren(currElement);
        Object selectedElement = path.getSegment(i);
        if (children == null)
            return;
        for (int j = 0; j < children.length; j++) {
            if (comparer.equals(selectedElement, children[j])) {
                viewer.setExpandedState(children[j], true);
                expandNextLevel(viewer, provider, path, i + 1, comparer, children[j]);
                return;
            }
        }
    }

    protected void setControl(Composite control) {
        mControl = control;
    }

    protected Tree getTree() {
        return (Tree) mControl;
    }

    protected TreeViewer getTreeViewer() {
        return mViewer instanceof TreeViewer ? (TreeViewer) mViewer : null;
    }

    protected void restoreTreeSelection(ISelection selection) {
        ITreeContentProvider provider = (ITreeContentProvider) mViewer.getContentProvider();
        restoreTreeSelection((TreeViewer) mViewer, provider, getComparer(), selection);
    }

    protected static void restoreTreeSelection(TreeViewer viewer,
                                               ITreeContentProvider provider,
                                               IElementComparer comparer,
                                               ISelection selection) {
        ISelection sel = selection;

        // The selection must be an IStructuredSelection, or this cast fails.
        IStructuredSelection structuredSelection = (IStructuredSelection) sel;
        // Only the top-level elements of the input are searched, so selected items nested deeper
        // are not restored.
        Object[] children = provider.getElements(viewer.getInput());
        if (children == null)
            return;

        Iterator it = structuredSelection.iterator();
        ArrayList newSelection = new ArrayList<Object>();
        while (it.hasNext()) {
            Object selected = it.next();
            for (int j = 0; j < children.length; j++) {
                // Each previously selected object is replaced by the matching fresh element; if
                // several top-level elements match, all of them are selected.
                if (comparer.equals(selected, children[j])) {
                    newSelection.add(children[j]);
                }
            }
        }
        viewer.setSelection(new StructuredSelection(newSelection));
    }

    protected Object getItemData(int idx) {
        // An index at or above the item count returns null instead of throwing.
        if (((Tree) mControl).getItemCount() > idx)
            return ((Tree) mControl).getItem(idx).getData();
        return null;
    }

    protected Table getTable() {
        // Casts the same control to Table, so this helper works only when a Table was set, unlike
        // the Tree-based helpers.
        return (Table) mControl;
    }
}
