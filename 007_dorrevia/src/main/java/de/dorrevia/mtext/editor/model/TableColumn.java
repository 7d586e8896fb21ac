/*
 * Stores one column's width for a TableHeader. setWidth notifies the header only when the value
 * changes, but mColumnWidth is package-visible and direct writes skip that notification.
 */
package de.dorrevia.mtext.editor.model;

public class TableColumn {
    int mColumnWidth;
    private final TableHeader mHeader;

    TableColumn(TableHeader header, int width) {
        mHeader = header;
        mColumnWidth = width;
    }

    public int getWidth() {
        return mColumnWidth;
    }

    void setWidth(int value) {
        if (value != mColumnWidth) {
            mColumnWidth = value;
            mHeader.fireColumnsChanged();
        }
    }
}
