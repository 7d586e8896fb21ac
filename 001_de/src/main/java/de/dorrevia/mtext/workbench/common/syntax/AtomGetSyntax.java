/*
 * Represents the parameterless .GET command: its line is the literal ".GET" unless isEmpty()
 * reports the element empty, in which case generateLine returns null.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomGetSyntax extends AtomMTextSyntax {

    public AtomGetSyntax(ISyntaxElement parent,
                         ISourceSnippet snippet) {
        super(parent, snippet, MTextCommand.GET, "AtomGetSyntax" + uniqueTagIdent());
    }

    @Override
    String generateLine() {
        if (isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        result.append(".GET");
        return result.toString();
    }

    @Override
    boolean isGlobalValue() {
        return false;
    }

    /**
     * No properties exist, so reads return null for any name and writes are ignored.
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        return null;
    }

    @Override
    public void setPropertyValue(String propertyName, Object value) {
    }

    /**
     * Empty arrays keep the three property descriptors consistent at length zero.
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
