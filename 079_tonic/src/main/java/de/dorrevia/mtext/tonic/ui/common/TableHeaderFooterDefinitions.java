/*
 * Collects the header and footer definitions of one table. Each add call wraps a row count, an
 * element and an occurrence into a TableHeaderFooterDefinition and appends it, so the definitions
 * keep their insertion order. Two instances are equal when their table and both lists match.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderFooterOccurrence;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class containing the header and footer definitions of a table.
 */
public class TableHeaderFooterDefinitions {

    private Table mTable;

    /**
     * Starts empty. The getters return this same list, so changes made through them change this
     * object.
     */
    private List<TableHeaderFooterDefinition> mHeaders = new ArrayList<>();

    private List<TableHeaderFooterDefinition> mFooters = new ArrayList<>();

    public TableHeaderFooterDefinitions(Table table) {
        mTable = table;
    }

    public void addHeader(int rows, TableHeaderFooterOccurrence position, TableElement headerFooter) {
        // The definition takes rows, element and position in a different order from this method's
        // parameters.
        mHeaders.add(new TableHeaderFooterDefinition(rows, headerFooter, position));
    }

    public void addFooter(int rows, TableHeaderFooterOccurrence position, TableElement headerFooter) {
        mFooters.add(new TableHeaderFooterDefinition(rows, headerFooter, position));
    }

    public Table getTable() {
        return mTable;
    }

    public List<TableHeaderFooterDefinition> getHeaders() {
        return mHeaders;
    }

    public List<TableHeaderFooterDefinition> getFooters() {
        return mFooters;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof TableHeaderFooterDefinitions) {
            TableHeaderFooterDefinitions thfd = (TableHeaderFooterDefinitions) obj;
            // Lists are compared element by element and in order, so the same definitions added in
            // another order are not equal.
            if (thfd.getTable().equals(mTable) && thfd.getHeaders().equals(mHeaders) && thfd.getFooters().equals(mFooters)) {
                return true;
            }
        }

        // The superclass is Object, whose equals tests identity. Identity was already checked
        // above, so this returns false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses the same three fields as equals, so equal instances get equal hashes. Null
        // fields add 0.
        result = prime * result + ((mFooters == null) ? 0 : mFooters.hashCode());
        result = prime * result + ((mHeaders == null) ? 0 : mHeaders.hashCode());
        result = prime * result + ((mTable == null) ? 0 : mTable.hashCode());
        return result;
    }
}
