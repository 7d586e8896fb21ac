/*
 * Represents the AtomGRF PFR command as a global setting with no editable properties; unless the
 * element is empty, it emits ".GRF .PFR" at the top of its snippet.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax for a PFR command of the AtomGRF engine.
 */
public final class AtomGrfPfrSyntax extends AbstractGrfGlobalSettingSyntax {

    public AtomGrfPfrSyntax(ISyntaxElement parent, ISourceSnippet snippet)
    {
        super(parent, snippet, MGrafCommand.PFR, "AtomGrfPfrSyntax");

        // insert this element at the top of the snippet
        this.setInsertAt(InsertionPoint.SNIPPET_TOP);
    }

    @Override
    String generateLine() {

        // An empty element produces null instead of the line.
        if ( isEmpty() )
            return null;

        StringBuffer result = new StringBuffer();
        result.append(".GRF .PFR");
        return result.toString();
    }

    @Override
    boolean isGlobalValue() {
        return true;
    }

    /**
     * With no properties, every read returns null and every write is ignored.
     */
    public Object getPropertyValue(String propertyName) {
        return null;
    }

    public void setPropertyValue(String propertyName, Object value) {
    }

    /**
     * Empty arrays keep the property sheet empty for this element.
     */
    private static final String[] PROPERTY_NAMES = new String[] {
    };
    private static final String[] PROPERTY_CATEGORIES = new String[] {
    };
    private static final Class[] PROPERTY_CLASSES = new Class[] {
    };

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
