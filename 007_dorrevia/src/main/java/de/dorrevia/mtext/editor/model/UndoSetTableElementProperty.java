/*
 * Sets one named property on a table, table row or table cell at a document position. mClass
 * chooses the element kind and the lookup used to find it. Redo writes mNewColor and undo writes
 * mOriginalColor. Any Object value passes through setPropertyValue unchanged.
 */
package de.dorrevia.mtext.editor.model;

public class UndoSetTableElementProperty
        extends AbstractUndoOperation {
    private final int mPosition;
    private final String mProperty;
    private final Object mOriginalColor;
    private final Object mNewColor;
    private final Class mClass;

    public UndoSetTableElementProperty(boolean inverse, int position, String property, Class componentClass,
                                       Object originalColor, Object newColor) {
        super(inverse);
        mPosition = position;
        mProperty = property;
        mClass = componentClass;
        mOriginalColor = originalColor;
        mNewColor = newColor;
    }

    public void executeRedo(Document document) {
        // Classes are compared with equals, so only Table, TableRow or TableCell itself selects a
        // branch. For any other class nothing happens. For example, TableRow.class leads to
        // getTableRowAtPosition.
        if (Table.class.equals(mClass)) {
            Table table = document.getTableAtPosition(mPosition);
            // If no element of that kind is found at the position, the step is skipped silently.
            if (table != null) {
                table.setPropertyValue(mProperty, mNewColor, false);
            }
        } else if (TableRow.class.equals(mClass)) {
            TableRow row = document.getTableRowAtPosition(mPosition);
            if (row != null) {
                row.setPropertyValue(mProperty, mNewColor, false);
            }
        } else if (TableCell.class.equals(mClass)) {
            TableCell cell = document.getTableCellAtPosition(mPosition);
            if (cell != null) {
                cell.setPropertyValue(mProperty, mNewColor, false);
            }
        }
    }

    public void executeUndo(Document document) {
        // Mirrors the branches of executeRedo. A change to one method's branches has to be made in
        // the other as well.
        if (Table.class.equals(mClass)) {
            Table table = document.getTableAtPosition(mPosition);
            if (table != null) {
                table.setPropertyValue(mProperty, mOriginalColor, false);
            }
        } else if (TableRow.class.equals(mClass)) {
            TableRow row = document.getTableRowAtPosition(mPosition);
            if (row != null) {
                row.setPropertyValue(mProperty, mOriginalColor, false);
            }
        } else if (TableCell.class.equals(mClass)) {
            TableCell cell = document.getTableCellAtPosition(mPosition);
            if (cell != null) {
                cell.setPropertyValue(mProperty, mOriginalColor, false);
            }
        }
    }

    public int internalGetUndoGroup() {
        return 10;
    }
}
