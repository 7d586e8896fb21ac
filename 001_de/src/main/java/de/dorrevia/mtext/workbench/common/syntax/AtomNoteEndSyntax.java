/*
 * Models the closing .NOTE END tag as a syntax element with no properties. generateLine yields the
 * fixed text ".NOTE END" unless the element is empty, isGlobalValue reports false, and the
 * property arrays are empty, so the property getter and setter do nothing.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Atom .NOTE END syntax element.
 */
public final class AtomNoteEndSyntax extends AtomMTextSyntax {

    /**
     * Constructor with source snippet.
     */
    public AtomNoteEndSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
        // Uses the same MTextCommand.NOTE as the start tag, and appends uniqueTagIdent() to its
        // name, unlike the fixed name of the .NGT element.
        super(parent, snippet, MTextCommand.NOTE, "AtomNoteEndSyntax" + uniqueTagIdent());
    }

    /**
     * Generate .NOTE END tag.
     */
    @Override
    String generateLine() {
        // An empty element yields null, so no line is produced.
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        result.append(".NOTE END");
        return result.toString();
    }

    /**
     * Return FALSE.
     */
    @Override
    boolean isGlobalValue() {
        // Not global, so this tag belongs only to its own position.
        return false;
    }

    /**
     * Return internal properties for property sheets.
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        return null;
    }

    /**
     * Default processing of set property calls.
     */
    @Override
    public void setPropertyValue(String propertyName, Object value) {
    }

    /**
     * All three arrays stay empty and parallel, since this tag has nothing to edit.
     */
    private static final String[] PROPERTY_NAMES = {};
    private static final String[] PROPERTY_CATEGORIES = {};
    private static final Class[] PROPERTY_CLASSES = {};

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
