package de.dorrevia.mtext.workbench.controlcenter.views;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Listener that will be notified upon changes to the column model (asides
 * of the column order).
 */
public class TableColumnsListener implements ControlListener, Listener {
    /**
     * Sorts table rows on header clicks and stores column widths on resize.
     */
    private TableViewer mTableViewer;
    private Table mTable;
    private AbstractViewColumns mColumns;

    public TableColumnsListener(TableViewer treeViewer,
            AbstractViewColumns columns) {
        mTableViewer = treeViewer;
        mTable = treeViewer.getTable();
        mColumns = columns;
    }

    /**
     * Returns -1 when the column does not belong to this table.
     */
    public int getCurrentSortColumnIndex(TableColumn currentColumn) {

        for (int i = 0; i < mTable.getColumnCount(); ++i) {
            if (currentColumn == mTable.getColumn(i)) {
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
        TableColumn sortColumn = mTable.getSortColumn();
        TableColumn currentColumn = (TableColumn)e.widget;
        int dir = mTable.getSortDirection();

        // A repeated click on the sort column flips the direction; a new column always starts
        // ascending. Example: A gives UP, A again gives DOWN, then B gives UP.
        if (sortColumn == currentColumn) {
            dir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
        } else {
            mTable.setSortColumn(currentColumn);
            dir = SWT.UP;
        }

        int columnIndex = getCurrentSortColumnIndex(currentColumn);
        // Used when the column is not found in the table.
        ViewerSorter sorter = TypeViewerSorter.SORT_DEFAULT;

        if (columnIndex != -1) {
            sorter = mColumns.getColumnSorter(columnIndex);
        }

        // The direction is set before the sorter is installed or refreshed, so the new order
        // applies immediately.
        if (sorter instanceof IDirectionalSorter) {
            ((IDirectionalSorter)sorter).setDirection(dir);
        }

        // Subclasses hook in here; the call comes before the table shows the new direction.
        setSortingCallback(columnIndex, dir);

        mTable.setSortDirection(dir);

        if (sorter != mTableViewer.getSorter()) {
            mTableViewer.setSorter(sorter);
        } else {
            // have to refresh on the viewer (otherwise it
            // won't re-sort, since the sorter is the same..)
            mTableViewer.refresh();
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
    @SuppressWarnings("nls")
    public void controlResized(ControlEvent e) {
        TableColumn currentColumn = (TableColumn)e.widget;

        for (int i = 0; i < mTable.getColumnCount(); ++i) {

            // Visibility flags are indexed by the table column position.
            if (currentColumn == mTable.getColumn(i)) {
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
