/*
 * Models the argument-free .XPL command. It renders the fixed text ".XPL", or null when the atom
 * is empty. It reports itself as a global value, unlike the .WHILE and .WITH atoms, and it exposes
 * no properties.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Diese Klasse implementiert das .XPL Kommando.
 */
public final class AtomXplSyntax
    extends AtomMTextSyntax
{
    public AtomXplSyntax(ISyntaxElement parent, ISourceSnippet snippet)
    {
        // The tag is the plain class name without uniqueTagIdent(), so every .XPL instance shares
        // the same tag.
        super(parent, snippet, MTextCommand.XPL,
            "AtomXplSyntax");
    }

    /** @see AtomMTextSyntax#generateLine() */
    String generateLine()
    {
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();
        result.append(".XPL");

        return result.toString();
    }

    /** @see AtomMTextSyntax#isGlobalValue() */
    boolean isGlobalValue()
    { return true; }

    /**
     * With all three arrays empty, getPropertyValue always returns null and setPropertyValue does
     * nothing.
     */
    private static final String[] PROPERTY_NAMES = new String[]
    {  };

    private static final String[] PROPERTY_CATEGORIES = new String[0];

    private static final Class[] PROPERTY_CLASSES = new Class[]
    {  };

    public Object getPropertyValue(String propertyName)
    {
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
    }

    public String[] getPropertyNames()
    { return PROPERTY_NAMES; }

    public Class[] getPropertyClasses()
    { return PROPERTY_CLASSES; }

    public String[] getPropertyCategories()
    { return PROPERTY_CATEGORIES; }
}
