package de.dorrevia.mtext.tonic.ui.common;

import java.util.Collections;
import java.util.List;

/**
 * Represents the columns of a document list UI which can be used by the MTextTonicClient to open a document selection
 * dialog.
 */
public class DocumentList {

    private final List<DocumentListColumn> mColumns;

    public DocumentList(List<DocumentListColumn> columns) {
        // A null list becomes an empty list. A non-null list is kept by reference, so later
        // changes by the caller show through.
        mColumns = columns == null ? Collections.<DocumentListColumn>emptyList() : columns;
    }

    /**
     * Returns the columns to be shown in the document selection UI.
     *
     * @return read only list of columns
     */
    public List<DocumentListColumn> getColumns() {
        // Returns a read-only view, which still reflects changes made to the underlying list.
        return Collections.unmodifiableList(mColumns);
    }

    /**
     * Returns <code>true</code> if at least one column is present.
     *
     * @return <code>true</code> if at least one column is present
     */
    public boolean hasColumns() {
        // Returns false when the list was constructed from null or an empty list.
        return !mColumns.isEmpty();
    }
}
