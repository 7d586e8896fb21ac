/*
 * Keeps the ordered column widths of one table. Every add, remove or width change calls
 * fireColumnsChanged, which notifies the table and marks the widths as explicit. Reads outside the
 * column range return the default width of 60000 instead of failing. Writes outside the range are
 * ignored, and a bad removal only logs a debug message.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Iterator;

public class TableHeader {
    ArrayList<TableColumn> mColumns = new ArrayList<TableColumn>();
    private final Table mTable;
    private boolean mExplicitColumnWidths;

    public TableHeader(Table table) {
        mTable = table;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("(");
        for (Iterator iterator = mColumns.iterator(); iterator.hasNext();) {
            TableColumn col = (TableColumn) iterator.next();
            // The length passes 1 only after the first width, so commas go between entries, as in
            // "(60000,45000)".
            if (result.length() > 1)
                result.append(",");
            result.append(col.getWidth());
        }
        result.append(")");
        return result.toString();
    }

    public int getColumnCount() {
        return mColumns.size();
    }

    public TableColumn getColumn(int index) {
        return mColumns.get(index);
    }

    TableColumn addColumn(int index) {
        return addColumn(index, getDefaultColumnWidth());
    }

    public TableColumn addColumn(int index, int width) {
        TableColumn result = new TableColumn(this, width);
        // Appends when the index equals the size and otherwise inserts, shifting later columns. An
        // index beyond the size makes ArrayList throw.
        if (index == mColumns.size()) {
            mColumns.add(result);
        }
        else {
            mColumns.add(index, result);
        }
        fireColumnsChanged();
        return result;
    }

    public TableColumn addColumn() {
        return addColumn(mColumns.size());
    }

    void fireColumnsChanged() {
        if (mTable != null)
            mTable.fireHeaderChanged();
        // Set after any column change, including adding a column at the default width; only
        // setExplicitColumnWidths clears it.
        mExplicitColumnWidths = true;
    }

    int getDefaultColumnWidth() {
        return 60000;
    }

    public int getColumnWidth(int idx) {
        if (idx < 0 || idx >= getColumnCount()) {
            return getDefaultColumnWidth();
        }
        return getColumn(idx).getWidth();
    }

    public int[] getColumnWidths() {
        int colCount = getColumnCount();
        int i;
        int colWidths[] = new int[colCount];
        for (i = 0; i < colCount; i++) {
            colWidths[i] = getColumnWidth(i);
        }
        return colWidths;
    }

    void setColumnWidth(int idx, int value) {
        if (idx < 0 || idx >= getColumnCount()) {
            return;
        }
        // A zero or negative width is ignored, so a column cannot be set to 0 through this method.
        if (value <= 0) {
            return;
        }
        getColumn(idx).setWidth(value);
    }

    void removeColumn(int colIdx) {
        if (colIdx < 0 || colIdx >= getColumnCount()) {
            Debug.message("Bad index!!!", 4);
        }
        else {
            mColumns.remove(colIdx);
            fireColumnsChanged();
        }
    }

    public int getTotalWidth() {
        // An empty header gives 0.
        int width = 0;
        for (int i = 0; i < getColumnCount(); i++) {
            width += getColumnWidth(i);
        }
        return width;
    }

    public boolean isExplicitColumnWidths() {
        return mExplicitColumnWidths;
    }

    public void setExplicitColumnWidths(boolean explicitColumnWidths) {
        mExplicitColumnWidths = explicitColumnWidths;
    }
}
