/*
 * Models a .WHILE command that holds one Condition. It renders as ".WHILE " followed by the
 * condition's string form, or as null when isEmpty() reports the atom empty. The condition is
 * exposed as the single generic property "condition". Writes through setPropertyValue go to
 * setCondition, which acts only when the value really differs.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomWhileSyntax
    extends AtomMTextSyntax
{
    private Condition mCondition;

    public AtomWhileSyntax(ISyntaxElement parent, ISourceSnippet snippet, Condition condition)
    {
        // The superclass gets the class name plus uniqueTagIdent() as its tag, so each instance
        // carries its own tag string.
        super(parent, snippet, MTextCommand.WHILE,
            "AtomWhileSyntax" + uniqueTagIdent());

        mCondition = condition;
    }

    /** @see AtomMTextSyntax#generateLine() */
    String generateLine()
    {
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();
        result.append(".WHILE ");
        // StringBuffer.append(Object) uses String.valueOf, so a null condition renders as ".WHILE
        // null".
        result.append(mCondition);

        return result.toString();
    }

    /** Liefert die while-Bedingung */
    public Condition getCondition()
    {
        return mCondition;
    }

    /** Liefert true, falls die Bedingung sich veraendert hat. */
    public boolean isConditionChanged(Condition condition)
    {
        // Going from null to non-null counts as a change, two nulls do not, and a non-null current
        // value is compared with equals. For example, current X and new null gives
        // !X.equals(null), which is normally true.
        if (mCondition == null && condition != null
            || mCondition != null && !mCondition.equals(condition))
        {
            return true;
        }
        return false;
    }

    /** Vergibt den Inhalt. */
    public void setCondition(Condition condition)
    {
        if (isConditionChanged(condition))
        {
            mCondition = condition;
            // The field is assigned before modified(), updateSnippet(true) and the event, so
            // listeners already see the new condition.
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "condition");
        }
    }

    /** @see AtomMTextSyntax#isGlobalValue() */
    boolean isGlobalValue()
    { return false; }

    private static final String[] PROPERTY_NAMES = new String[]
    { "condition", };

    /**
     * This holds PROPERTY_NAMES.length null entries, giving exactly one null category per
     * property.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class[] PROPERTY_CLASSES = new Class[]
    { Condition.class, };

    public Object getPropertyValue(String propertyName)
    {
        if ("condition".equals(propertyName))
            return toObject(getCondition());
        // Any name other than "condition" yields null.
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        // The cast throws ClassCastException for a non-Condition value. Other property names are
        // silently ignored.
        if ("condition".equals(propertyName))
            setCondition((Condition) value);
    }

    public String[] getPropertyNames()
    { return PROPERTY_NAMES; }

    public Class[] getPropertyClasses()
    { return PROPERTY_CLASSES; }

    public String[] getPropertyCategories()
    { return PROPERTY_CATEGORIES; }
}
