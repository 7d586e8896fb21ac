/*
 * Models a .CLM line that holds an IntegerValues list of column values and regenerates its text
 * from that list. setColumns, called directly or through setPropertyValue("columns", ...), stores
 * only a list that differs by equals. It then calls modified() and updateSnippet(true) and fires a
 * "columns" change.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomClmSyntax extends AtomMTextSyntax
{
    private IntegerValues mColumns;

    public AtomClmSyntax(ISyntaxElement parent, ISourceSnippet snippet, IntegerValues columns)
    {
        super(parent, snippet, MTextCommand.CLM, "AtomClmSyntax" + uniqueTagIdent());

        mColumns = columns;
    }

    @Override
    String generateLine()
    {
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();
        // A generated line starts with .CLM 1. A non-empty list follows after one more space,
        // rendered by toMTextString with a space argument. With an empty list the line is exactly
        // .CLM 1, with no trailing space.
        result.append(".CLM 1");
        result.append(mColumns.isEmpty() ? "" : " " + mColumns.toMTextString(" "));
        return result.toString();
    }

    public IntegerValues getColumns()
    {
        return mColumns;
    }

    public boolean isColumnsChanged(IntegerValues columns)
    {
        // Null-aware comparison: null against null is unchanged, while null against a list, or a
        // list against an unequal list, is changed.
        if ((mColumns == null && columns != null) ||
            (mColumns != null && !mColumns.equals(columns)))
            return true;
        return false;
    }

    public void setColumns(IntegerValues columns)
    {
        if (isColumnsChanged(columns))
        {
            mColumns = columns;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "columns");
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
        if ("columns".equals(name))
            return toObject(getColumns());

        return null;
    }

    @Override
    public void setPropertyValue(String name, Object value)
    {
        // A value of any other type throws ClassCastException at the cast.
        if ("columns".equals(name))
            setColumns((IntegerValues)value);
    }

    private static final String[] PROPERTY_NAMES = new String[] { "columns" };

    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class<?>[] PROPERTY_CLASSES = new Class[] { IntegerValues.class };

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
