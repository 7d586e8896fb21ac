/*
 * Represents a ".PAG" command line with an integer page size and an optional break type.
 * generateLine starts from ".PAG", adds the size part through ifGreaterZero, and ends with "
 * BREAK" only for the forced break type. Each setter acts only on a real change; it then stores
 * the value, marks the element modified, refreshes the snippet and fires an event named after the
 * property. The generic property methods send "pageSize" and "pageBreakType" to those same
 * methods.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * "Set page size (PAG)" syntax.
 *
 */
public final class AtomPagSyntax extends AtomMTextSyntax {
    /**
     * Rendered only through ifGreaterZero, with a single space as the prefix.
     */
    private int mPageSize;
    /**
     * May be null; only BreakType.PAGE_BREAK_FORCED affects the output.
     */
    private BreakType mPageBreakType;

    public AtomPagSyntax(ISyntaxElement parent, ISourceSnippet snippet, int pageSize, BreakType pageBreakType) {
        super(parent, snippet, MTextCommand.PAG, "AtomPagSyntax" + uniqueTagIdent());

        mPageSize = pageSize;
        mPageBreakType = pageBreakType;
    }

    /**
     * Null for an empty element; otherwise ".PAG", then the size part, then " BREAK" when the
     * break type is forced.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".PAG");
        result.append(ifGreaterZero(mPageSize, " "));
        // The constant is on the left of equals, so a null break type simply leaves out " BREAK"
        // instead of throwing; every other break type also leaves it out.
        result.append(BreakType.PAGE_BREAK_FORCED.equals(mPageBreakType) ? " BREAK" : "");

        return result.toString();
    }

    /* -----------------------------------------------------------------------
     * Specific page methods
     * -----------------------------------------------------------------------
     */

    public int getPageSize() {
        return mPageSize;
    }

    /**
     * Plain int comparison; setting 60 while 60 is stored reports no change.
     */
    public boolean isPageSizeChanged(int pageSize) {
        if (mPageSize != pageSize) {
            return true;
        }
        return false;
    }

    public void setPageSize(int pageSize) {
        // The field is updated before modified, updateSnippet and the "pageSize" event, so all of
        // them see the new size.
        if (isPageSizeChanged(pageSize)) {
            mPageSize = pageSize;
            modified();

            updateSnippet(true);
            firePropertyChangeEvent(this, this, "pageSize");
        }
    }

    public BreakType getPageBreakType() {
        return mPageBreakType;
    }

    /**
     * Null-aware: null against null is unchanged, and null against a value, in either order, is
     * changed; otherwise BreakType.equals decides.
     */
    public boolean isPageBreakTypeChanged(BreakType pageBreakType) {
        if ((mPageBreakType == null && pageBreakType != null) ||
            (mPageBreakType != null && !mPageBreakType.equals(pageBreakType))) {
            return true;
        }
        return false;
    }

    public void setPageBreakType(BreakType pageBreakType) {
        // The same store, modify, refresh and notify order as setPageSize, under the event name
        // "pageBreakType".
        if (isPageBreakTypeChanged(pageBreakType)) {
            mPageBreakType = pageBreakType;
            modified();

            updateSnippet(true);
            firePropertyChangeEvent(this, this, "pageBreakType");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    /* -----------------------------------------------------------------------
     * Property accessor methods
     * -----------------------------------------------------------------------
     */

    public Object getPropertyValue(String propertyName) {
        if ("pageSize".equals(propertyName)) {
            return toObject(getPageSize());
        }
        if ("pageBreakType".equals(propertyName)) {
            return toObject(getPageBreakType());
        }
        return null;
    }

    /**
     * The checks are independent ifs, but the two names differ, so at most one setter runs per
     * call; an unknown name does nothing.
     */
    public void setPropertyValue(String propertyName, Object value) {
        if ("pageSize".equals(propertyName)) {
            this.setPageSize(intValue(value));
        }
        if ("pageBreakType".equals(propertyName)) {
            // The value must be a BreakType or null, or the cast throws ClassCastException.
            this.setPageBreakType((BreakType)value);
        }
    }

    /**
     * Index-aligned with the class array: pageSize is int.class and pageBreakType is
     * BreakType.class; each name matches its setter's event name.
     */
    private static final String[] PROPERTY_NAMES = {"pageSize", "pageBreakType"};
    /**
     * Two null category slots, one for each property name.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[2];
    private static final Class[] PROPERTY_CLASSES = {int.class, BreakType.class};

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
