/*
 * Models the .IMG LISTEND command that closes a list. It has no fields or properties, so
 * generateLine emits a fixed line unless isEmpty reports no data. The constructor places it at the
 * snippet bottom with sort order 1000.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * .IMG-Kommando fuer den Abschluss einer Liste.
 */
public final class AtomImgListEndSyntax extends AbstractImgSyntax
{
    /**
     * Konstruktor.
     */
    public AtomImgListEndSyntax(ISyntaxElement parent, ISourceSnippet snippet)
    {
        super(parent, snippet, MTextCommand.IMG, "AtomImgListEndSyntax" + uniqueTagIdent());
        // Bottom insertion together with the sort order of 1000, which this code marks as the end,
        // places the terminator last.
        setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
        setSortOrder(1000); // am Ende
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractImgSyntax#generateLine()
     */
    String generateLine()
    {
        if (isEmpty())
        {
            return null; // keine Daten -> keine Zeile bauen
        }

        StringBuffer result = new StringBuffer();
        result.append(".IMG LISTEND");
        return result.toString();
    }

    boolean isGlobalValue()
    {
        return false; // nein
    }

    /**
     * There are no properties, so every name yields null and setPropertyValue ignores every call.
     */
    public Object getPropertyValue(String propertyName)
    {
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
    }

    /**
     * All three arrays are empty, matching the getters and setters that do nothing.
     */
    private static final String[] PROPERTY_NAMES = new String[] {};

    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class[] PROPERTY_CLASSES = new Class[] {};

    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
}
