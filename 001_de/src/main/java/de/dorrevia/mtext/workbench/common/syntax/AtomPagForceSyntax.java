/*
 * Represents the fixed ".PAG FORCE" command line, which has no editable values. generateLine
 * returns the constant text unless the element is empty. The property methods show an element with
 * no properties: lookups return null, writes are ignored and the name, category and class arrays
 * are all empty.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * "Force page generation (PAG FORCE)" syntax.
 *
 */
public final class AtomPagForceSyntax extends AtomMTextSyntax {
    public AtomPagForceSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
        super(parent, snippet, MTextCommand.PAG, "AtomPagForceSyntax" + uniqueTagIdent());
    }

    /**
     * The output never varies: ".PAG FORCE" for a non-empty element, null otherwise.
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".PAG FORCE");

        return result.toString();
    }

    boolean isGlobalValue() {
        return false;
    }

    /* -----------------------------------------------------------------------
     * Property accessor methods
     * -----------------------------------------------------------------------
     */

    public Object getPropertyValue(String propertyName) {
        // Returns null for every name, because there are no properties.
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
        // ignore
    }

    /**
     * All three arrays are empty, so a property editor finds nothing to list or edit.
     */
    private static final String[] PROPERTY_NAMES = {};
    private static final String[] PROPERTY_CATEGORIES = {};
    private static final Class[] PROPERTY_CLASSES = {};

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
