/*
 * Resolves a table cell's style properties from three sources in turn: the cell's own style, then
 * the style of the column the cell sits in, then the inherited lookup of AbstractStyle. The static
 * getColumn also serves AbstractColumnStyle when it matches cells to column styles.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

public abstract class AbstractCellStyle extends AbstractStyle<Cell> {

    public <T, X extends PropertyGroup> T getProperty(Property<T, X> property) {
        T result = null;

        result = getLocalProperty(property);
        // A null local value counts as unset, so the column is consulted; a non-null column value
        // beats the base-class lookup.
        if (result == null) {
            result = getColumnStyleProperty(property);
        }

        if (result != null) {
            return result;
        }
        return super.getProperty(property);
    }

    private Column getColumn() {
        return getColumn(mElement);
    }

    public static Column getColumn(Cell cell) {
        if (cell != null) {
            Table table = cell.getParentTable();
            ElementList<Column> columns = table.getColumns();

            int cellIndex = cell.getComputedIndex();
            if (columns != null && cellIndex < columns.size()) {
                return columns.get(cellIndex);
            }
            // When the table has fewer columns than the cell's index, a new Column with that index
            // is built instead of returning null; for example, index 3 in a two-column table.
            return Column.builder(table, false).setIndex(cellIndex).build();
        }
        return null;
    }

    private ColumnStyle getColumnStyle() {
        Column column = getColumn();
        return column == null ? null : column.getStyle();
    }


    private <T, X extends PropertyGroup> T getColumnStyleProperty(Property<T, X> property) {
        // Property groups that ColumnStyle does not support skip the column lookup.
        if (!ColumnStyle.supportsPropertyGroup(property.getGroup())) {
            return null;
        }

        ColumnStyle columnStyle = getColumnStyle();
        if (columnStyle != null) {
            return columnStyle.getColumnPropertyValue(property);
        }
        return null;
    }

}
