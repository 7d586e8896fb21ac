/*
 * Keeps an integer data-column count for the OCL command and emits it as one ".OCL BAR
 * DATACOLUMNS=" line. Direct calls to setDataColumns and name-based calls through setPropertyValue
 * take the same path, so the change check, modified(), the snippet refresh and the event happen
 * only for a differing value.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * OCL BAR DATACOLUMNS=#1=<br>
 */
public final class AtomOclBarDataColumnsSyntax extends AtomMTextSyntax {

    private int mDataColumns;

    public AtomOclBarDataColumnsSyntax(final ISyntaxElement parent, final ISourceSnippet source,
                                       final int dataColumns) {
        super(parent, source, MTextCommand.OCL, "AtomOclBarDataColumnsSyntax" + uniqueTagIdent());
        mDataColumns = dataColumns;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    /**
     * Yields null whenever isEmpty() is true; otherwise a count of 12 gives ".OCL BAR
     * DATACOLUMNS=12".
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".OCL BAR DATACOLUMNS=");
        result.append(mDataColumns);
        return result.toString();
    }

    public int getDataColumns() {
        return mDataColumns;
    }

    public boolean isDataColumnsChanged(final int dataColumns) {
        if (mDataColumns != dataColumns) {
            return true;
        }
        return false;
    }

    /**
     * The new count is stored first, then the element is marked modified, its snippet refreshed
     * and listeners told under "dataColumns", the same key the property accessors use.
     */
    public void setDataColumns(final int dataColumns) {
        if (isDataColumnsChanged(dataColumns)) {
            mDataColumns = dataColumns;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "dataColumns");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    /**
     * Name matching is exact and case-sensitive, so "datacolumns" returns null like any unknown
     * key.
     */
    public Object getPropertyValue(String propertyName) {
        if ("dataColumns".equals(propertyName)) {
            return toObject(getDataColumns());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, final Object value) {
        if ("dataColumns".equals(propertyName)) {
            setDataColumns(intValue(value));
        }
    }

    private final static String[] PROPERTY_NAMES = new String[] {"dataColumns"};

    /**
     * A single null element, parallel to PROPERTY_NAMES and PROPERTY_CLASSES, gives the one
     * property no category.
     */
    private final static String[] PROPERTY_CATEGORIES = new String[1];

    private final static Class[] PROPERTY_CLASSES = new Class[] {int.class};

    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }
}
