/*
 * Models the parameterless .NGT tag as a syntax element. The constructor places it at the top of
 * its snippet, generateLine yields the fixed text ".NGT" unless the element is empty, and
 * isGlobalValue reports it as global. It has no editable properties, so the name, class and
 * category arrays are empty and the property getter and setter do nothing.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Atom .NGT element.
 */
public final class AtomNgtSyntax extends AtomMTextSyntax {

    /**
     * Constructor with source snippet.
     */
    public AtomNgtSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
        super(parent, snippet, MTextCommand.NGT, "AtomNgtSyntax");
        // Set once at construction, so every .NGT element goes at the snippet top.
        setInsertAt(InsertionPoint.SNIPPET_TOP);
    }

    /**
     * Generate .NGT tag.
     */
    @Override
    String generateLine() {
        // An empty element yields null instead of the tag text.
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        result.append(".NGT");
        return result.toString();
    }

    /**
     * Return always TRUE.
     */
    @Override
    boolean isGlobalValue() {
        return true;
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
     * The three arrays are parallel and all empty, so a property sheet lists nothing for this tag.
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
