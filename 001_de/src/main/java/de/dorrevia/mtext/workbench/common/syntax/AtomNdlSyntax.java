package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Represents a .NDL command.
 */
public final class AtomNdlSyntax extends AtomMTextSyntax {

    /**
     * Creates the AtomNdlSyntax instance.
     * 
     * @param parent Parent element
     * @param snippet Snippet that refers to this syntax element
     */
    public AtomNdlSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
        // Unlike the other elements, no uniqueTagIdent() suffix is added, so every .NDL instance
        // shares one tag.
        super(parent, snippet, MTextCommand.NDL, "AtomNdlSyntax");
        // .NDL is inserted at the top of its snippet instead of the default position.
        setInsertAt(InsertionPoint.SNIPPET_TOP);
    }

    /**
     * Returns the M-Text line that represents this syntax element.
     * 
     * @return M-Text line for this syntax element
     */
    String generateLine() {
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(".NDL");

        return result.toString();
    }

    boolean isGlobalValue() {
        // This element alone among these returns true here.
        return true;
    }

    /**
     * This has no properties, so every name returns null and the setter ignores all input.
     */
    public Object getPropertyValue(final String propertyName) {
        return null;
    }

    public void setPropertyValue(final String propertyName, final Object value) {
    }

    // Static property information
    private static final String[] PROPERTY_NAMES = { };

    private static final String[] PROPERTY_CATEGORIES = { };

    private static final Class[] PROPERTY_CLASSES = { };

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
