/*
 * Produces the closing ".OCL BAR END" line for the OCL command, holding no value and exposing no
 * properties. Its line goes to the snippet bottom with sort order 2, one above the 1 that the
 * other bar atoms here use.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * OCL BAR END<br>
 * (inserted at bottom of snippet)
 */
public final class AtomOclBarEndSyntax extends AtomMTextSyntax {

    public AtomOclBarEndSyntax(final ISyntaxElement parent, final ISourceSnippet source) {
        super(parent, source, MTextCommand.OCL, "AtomOclBarEndSyntax" + uniqueTagIdent());
        setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
        setSortOrder(2);
    }

    /**
     * Returns null when isEmpty() is true, else the fixed text with no value part.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".OCL BAR END");
        return result.toString();
    }

    boolean isGlobalValue() {
        return false;
    }

    /**
     * With no properties, every name yields null and every set request is ignored.
     */
    public Object getPropertyValue(String propertyName) {
        return null;
    }

    public void setPropertyValue(String propertyName, final Object value) {
    }

    /**
     * All three arrays are empty, so property enumeration reports nothing for this atom.
     */
    private final static String[] PROPERTY_NAMES = new String[] {};

    private final static String[] PROPERTY_CATEGORIES = new String[0];

    private final static Class[] PROPERTY_CLASSES = new Class[0];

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
