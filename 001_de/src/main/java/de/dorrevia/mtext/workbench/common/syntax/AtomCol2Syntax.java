/*
 * Models a .COL 2 line that carries one integer column indent and regenerates the line from it.
 * setColumnIndent, called directly or through setPropertyValue("columnIndent", ...), stores only a
 * value that differs. It then calls modified() and updateSnippet(true) and fires a "columnIndent"
 * change.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomCol2Syntax extends AtomMTextSyntax
{
    /**
     * Held as the int that Constants.twipsToMTextX accepts, and converted only when the line is
     * generated.
     */
    private int mColumnIndent;

    public AtomCol2Syntax(ISyntaxElement parent, ISourceSnippet snippet, int columnIndent)
    {
        super(parent, snippet, MTextCommand.COL, "AtomCol2Syntax" + uniqueTagIdent());

        mColumnIndent = columnIndent;
    }

    @Override
    String generateLine()
    {
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();
        // The column number 2 is fixed text; only the indent after it varies.
        result.append(".COL 2 ");
        // The stored int is not written as it is. It goes through twipsToMTextX with true as the
        // second argument, so a change to that conversion changes the generated line.
        result.append(Constants.twipsToMTextX(mColumnIndent, true));
        return result.toString();
    }

    public int getColumnIndent()
    {
        return mColumnIndent;
    }

    public boolean isColumnIndentChanged(int columnIndent)
    {
        // A plain int comparison, so repeating the current indent causes no update and no event.
        if (mColumnIndent != columnIndent)
            return true;
        return false;
    }

    public void setColumnIndent(int columnIndent)
    {
        if (isColumnIndentChanged(columnIndent))
        {
            mColumnIndent = columnIndent;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "columnIndent");
        }
    }

    @Override
    boolean isGlobalValue()
    {
        return false;
    }

    @Override
    public Object getPropertyValue(String name)
    {
        if ("columnIndent".equals(name))
            return toObject(getColumnIndent());

        return null;
    }

    @Override
    public void setPropertyValue(String name, Object value)
    {
        if ("columnIndent".equals(name))
            setColumnIndent(intValue(value));
    }

    private static final String[] PROPERTY_NAMES = new String[] { "columnIndent" };

    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class<?>[] PROPERTY_CLASSES = new Class[] { int.class };

    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    @Override
    public Class<?>[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
}
