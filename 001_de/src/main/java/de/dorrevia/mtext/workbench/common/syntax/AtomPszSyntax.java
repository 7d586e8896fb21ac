/*
 * Represents a ".PSZ" command holding one page size value. generateLine writes that value after
 * the prefix, and isValid accepts it only when it is present and its MText value lies between 1
 * and 200. The value is a VerticalTwipsValue object, so changes are detected with its equals
 * method. On a change, setPageSize stores it, calls modified(), updates the snippet and fires a
 * "pageSize" event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomPszSyntax extends AtomMTextSyntax {

    private VerticalTwipsValue mPageSize;

    public AtomPszSyntax(ISyntaxElement parent, ISourceSnippet snippet, VerticalTwipsValue pageSize) {
        super(parent, snippet, MTextCommand.PSZ, "AtomPszSyntax" + uniqueTagIdent());
        mPageSize = pageSize;
    }

    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".PSZ ");
        // StringBuffer.append(Object) uses String.valueOf, so the written text is the value's
        // toString result.
        result.append(mPageSize);
        return result.toString();
    }

    /**
     * The bounds are inclusive: an MText value of 1 or 200 is valid, while 0 or 201 is not. A null
     * page size is rejected before getMTextValue is called, which avoids a NullPointerException.
     */
    boolean isValid() {
        if (mPageSize == null) {
            return false;
        }
        if (mPageSize.getMTextValue() < 1) {
            return false;
        }
        if (mPageSize.getMTextValue() > 200) {
            return false;
        }
        return true;
    }

    public VerticalTwipsValue getPageSize() {
        return mPageSize;
    }

    public boolean isPageSizeChanged(VerticalTwipsValue pageSize) {
        // True when exactly one side is null, or when VerticalTwipsValue.equals reports a
        // difference; two nulls count as unchanged.
        if (mPageSize == null && pageSize != null || mPageSize != null && !mPageSize.equals(pageSize)) {
            return true;
        }
        return false;
    }

    public void setPageSize(VerticalTwipsValue pageSize) {
        if (isPageSizeChanged(pageSize)) {
            mPageSize = pageSize;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "pageSize");
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(String propertyName) {
        if ("pageSize".equals(propertyName)) {
            return toObject(getPageSize());
        }
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
        if ("pageSize".equals(propertyName)) {
            // A non-VerticalTwipsValue argument fails at this cast with ClassCastException.
            setPageSize((VerticalTwipsValue) value);
        }
    }

    /**
     * One property, typed VerticalTwipsValue, with a null category.
     */
    private static final String[] PROPERTY_NAMES = {"pageSize"};
    private static final String[] PROPERTY_CATEGORIES = new String[1];
    private static final Class[] PROPERTY_CLASSES = {VerticalTwipsValue.class};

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
