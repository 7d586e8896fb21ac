package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a closing .MOV command.
 */
public final class AtomMovEndSyntax extends AtomMTextSyntax {

    /**
     * Creates the AtomMovEndSyntax instance.
     * 
     * @param parent Parent element
     * @param snippet Snippet that refers to this syntax element
     */
    public AtomMovEndSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
        // This uses the same MOV command as AtomMovSyntax, so only the class tells a closing .MOV
        // from an opening one.
        super(parent, snippet, MTextCommand.MOV, "AtomMovEndSyntax" + uniqueTagIdent());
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
        // The closing form is the bare keyword, with no positions or Id.
        result.append(".MOV");

        return result.toString();
    }

    boolean isGlobalValue() {
        return false;
    }

    /**
     * This has no properties, so every name returns null.
     */
    public Object getPropertyValue(final String propertyName) {
        return null;
    }

    /**
     * Every property name is ignored, because nothing here is editable.
     */
    public void setPropertyValue(final String propertyName, final Object value) {
    }

    // Static property information
    private static final String[] PROPERTY_NAMES = { };

    /**
     * The arrays are empty, so no properties are offered at all.
     */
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
