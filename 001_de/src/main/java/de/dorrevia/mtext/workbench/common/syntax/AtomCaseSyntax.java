/*
 * Models a .CASE command line that holds a StringValues list and rebuilds its text from that list.
 * setValues, called directly or through setPropertyValue("values", ...), stores a changed list,
 * then calls modified() and updateSnippet(true) and fires a "values" property change. An equal
 * list is ignored.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomCaseSyntax extends AtomMTextSyntax
{
    private StringValues mValues;

    public AtomCaseSyntax(ISyntaxElement parent, ISourceSnippet snippet, StringValues values)
    {
        super(parent, snippet, MTextCommand.CASE, "AtomCaseSyntax" + uniqueTagIdent());

        mValues = values;
    }

    @Override
    String generateLine()
    {
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();
        result.append(".CASE ");
        // When isSet rejects the values, the line is just ".CASE " with its trailing space.
        // Otherwise the list text from toString(false) follows.
        result.append(isSet(mValues) ? mValues.toString(false) : "");
        return result.toString();
    }

    public StringValues getValues()
    {
        return mValues;
    }

    public boolean isValuesChanged(StringValues values)
    {
        // Equality goes through StringValues.equals, so a different object with equal content
        // counts as unchanged and triggers no update.
        if ((mValues == null && values != null) ||
            (mValues != null && !mValues.equals(values)))
            return true;
        return false;
    }

    public void setValues(StringValues values)
    {
        if (isValuesChanged(values))
        {
            mValues = values;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "values");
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
        if ("values".equals(name))
            return toObject(getValues());

        return null;
    }

    @Override
    public void setPropertyValue(String name, Object value)
    {
        // A value that is not a StringValues throws ClassCastException at the cast. A null value
        // passes the cast and clears the list if one was set.
        if ("values".equals(name))
            setValues((StringValues)value);
    }

    private static final String[] PROPERTY_NAMES = new String[] { "values" };

    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class<?>[] PROPERTY_CLASSES = new Class[] { StringValues.class };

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
