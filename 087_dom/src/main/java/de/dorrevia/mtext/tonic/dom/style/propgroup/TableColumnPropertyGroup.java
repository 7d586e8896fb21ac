package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;

/**
 * Contains properties of the <em>TableColumn</em> group.
 */

public interface TableColumnPropertyGroup extends PropertyGroup {

    /**
     * Gets the column width definition.
     */
    public ColumnWidth getColumnWidth();
    
}
