package de.dorrevia.mtext.workbench.controlcenter.views;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Listener that will be notified upon changes to the column model (asides
 * of the column order).
 */
public class TreeColumnsListener implements ControlListener, Listener {
    /**
     * Sorts tree rows on header clicks and stores column widths on resize.
     */
    private TreeViewer mTreeViewer;
    private Tree mTree;
    private AbstractViewColumns mColumns;

    public TreeColumnsListener(TreeViewer treeViewer,
            AbstractViewColumns columns) {
        mTreeViewer = treeViewer;
        mTree = treeViewer.getTree();
        mColumns = columns;
    }

    /**
     * Returns -1 when the column does not belong to this tree.
     */
    public int getCurrentSortColumnIndex(TreeColumn currentColumn) {

        for (int i = 0; i < mTree.getColumnCount(); ++i) {
            if (currentColumn == mTree.getColumn(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Sorts a column. Note that sorter refreshes the view.
     *
     * @param e event containing the column data
     */
    public void handleEvent(Event e) {
        TreeColumn sortColumn = mTree.getSortColumn();
        TreeColumn currentColumn = (TreeColumn)e.widget;
        int dir = mTree.getSortDirection();

        // A repeated click on the sort column flips the direction; a new column always starts
        // ascending. Example: A gives UP, A again gives DOWN, then B gives UP.
        if (sortColumn == currentColumn) {
            dir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
        } else {
            mTree.setSortColumn(currentColumn);
            dir = SWT.UP;
        }

        int columnIndex = getCurrentSortColumnIndex(currentColumn);
        // Used when the column is not found in the tree.
        ViewerSorter sorter = TypeViewerSorter.SORT_DEFAULT;

        if (columnIndex != -1) {
            sorter = mColumns.getColumnSorter(columnIndex);
        }

        // The direction is set before the sorter is installed or refreshed, so the new order
        // applies immediately.
        if (sorter instanceof IDirectionalSorter) {
            ((IDirectionalSorter)sorter).setDirection(dir);
        }

        // Subclasses hook in here; the call comes before the tree shows the new direction.
        setSortingCallback(columnIndex, dir);

        mTree.setSortDirection(dir);

        if (sorter != mTreeViewer.getSorter()) {
            mTreeViewer.setSorter(sorter);
        } else {
            // have to refresh on the viewer (otherwise it
            // won't re-sort, since the sorter is the same..)
            mTreeViewer.refresh();
        }

    }

    /**
     * Callback that will be called when a column is sorted.
     *
     * @param columnIndex index of the column (visible indexes)
     * @param dir one of SWT.UP or SWT.DOWN
     */
    public void setSortingCallback(int columnIndex, int dir) {
        // NO OP
    }

    /**
     * Receives notification that one or more controls have
     * been moved.  In this implementation, we do nothing.
     */
    public void controlMoved(ControlEvent e) {
        // NO OP
    }

    /**
     * Receives notification that one or more controls have
     * been resized.  In this implementation, we save column
     * widths, specifically the width for the model column
     * associated with the resized controls.
     *
     * @param e an event containing information about
     *    the resize.
     */
    public void controlResized(ControlEvent e) {
        TreeColumn currentColumn = (TreeColumn)e.widget;

        for (int i = 0; i < mTree.getColumnCount(); ++i) {

            // Visibility flags are indexed by the tree column position.
            if (currentColumn == mTree.getColumn(i)) {
                // only the width of a visible column is stored

                if (mColumns.getColumnVisibilities()[i]) {
                    mColumns.setColumnWidth(i, currentColumn.getWidth());
                }

                break;
            }

        }

        // Settings are saved on every resize event, even when no width changed.
        mColumns.saveSettings();
    }

}
