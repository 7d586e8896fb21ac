package de.dorrevia.mtext.tonic.ui.common;

/**
 * Represents the column of a document list UI which can be used by the MTextTonicClient to open a document selection
 * dialog.
 */
public class DocumentListColumn {

    private final DocumentListColumnType mType;

    public DocumentListColumn(DocumentListColumnType type) {
        // The type is stored as given, with no null check.
        mType = type;
    }

    /**
     * Returns the type of the list column.
     *
     * @return the column type
     */
    public DocumentListColumnType getType() {
        return mType;
    }
}
