package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthConverter;

/**
 * Contains properties of the <em>TableColumn</em> group.
 */

public interface TableColumnProperties {

    /** ID for the property group; to be used for overriding etc..*/
    String ID = "TableColumnPropertyGroup";

    /** Column width strategy for tables grid. */
    Property<ColumnWidth, TableColumnPropertyGroup> COLUMN_WIDTH = new Property(
        ID,
        "TableColumn.COLUMN_WIDTH",
        ColumnWidth.class,
        ColumnWidth.AUTO,
        "ColumnWidth",
        new ColumnWidthConverter(),
        126);

    /** Array with all properties for registering in property manager. */
    Property[] ALL = {COLUMN_WIDTH};
}
