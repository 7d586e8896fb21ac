/*
 * Represents a .FWD command with no settings: generateLine yields the fixed text ".FWD ON" unless
 * isEmpty() reports the element empty, and the property methods expose nothing.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomFwdSyntax extends AtomMTextSyntax {

    public AtomFwdSyntax(ISyntaxElement parent,
                         ISourceSnippet snippet) {
        super(parent, snippet, MTextCommand.FWD, "AtomFwdSyntax" + uniqueTagIdent());
    }

    @Override
    String generateLine() {
        // The line carries no parameters, so a non-empty element always produces the same text.
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".FWD ON");
        return result.toString();
    }

    @Override
    boolean isGlobalValue() {
        return false;
    }

    /**
     * With no properties, every name reads as null and every write is silently dropped.
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        return null;
    }

    @Override
    public void setPropertyValue(String propertyName, Object value) {
    }

    /**
     * Zero-length arrays tell property editors that this element has no editable properties.
     */
    private static final String[] PROPERTY_NAMES = new String[0];
    private static final String[] PROPERTY_CATEGORIES = new String[0];
    private static final Class[] PROPERTY_CLASSES = new Class[0];

    @Override
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    @Override
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }

}
