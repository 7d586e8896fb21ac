/*
 * Models a .CHK line that applies a VariableValueCheckings set to one variable. It writes the line
 * as .CHK, the variable's original text, a comma, and the checkings text. The constructor sets the
 * insertion point to BEFORE_SOURCE_TAG, using AtomEckSyntax's simple class name as the tag. The
 * variable and checkings setters follow the shared pattern: compare, store, call modified() and
 * updateSnippet(true), then fire a change event. isEmpty is overridden here, and getCheckTypes
 * merges this line's check types and allowed values into lists that the caller accumulates.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.util.List;

public final class AtomChkSyntax extends AtomMTextSyntax
{
    /**
     * The variable whose value(s) are to be checked.
     */
    private VariableName mVariable;

    /**
     * The checkings to be performed for the variable's value(s).
     */
    private VariableValueCheckings mCheckings;

    public AtomChkSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName variable, VariableValueCheckings checkings)
    {
        super(parent, snippet, MTextCommand.CHK, "AtomChkSyntax" + uniqueTagIdent());

        mVariable = variable;
        mCheckings = checkings;

        setInsertAt(InsertionPoint.BEFORE_SOURCE_TAG);
        setInsertionTag(AtomEckSyntax.class.getSimpleName());
    }

    @Override
    String generateLine()
    {
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();
        result.append(".CHK ");
        // This runs only when isEmpty() is false, which requires mVariable to be non-null.
        result.append(mVariable.toOriginalMTextString());
        result.append(",");
        result.append(mCheckings.toMTextString());
        return result.toString();
    }

    public VariableName getVariable()
    {
        return mVariable;
    }

    public boolean isVariableChanged(VariableName variable)
    {
        if ((mVariable == null && variable != null) ||
            (mVariable != null && !mVariable.equals(variable)))
            return true;
        return false;
    }

    public void setVariable(VariableName variable)
    {
        if (isVariableChanged(variable))
        {
            mVariable = variable;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "variable");
        }
    }

    public VariableValueCheckings getCheckings()
    {
        return mCheckings;
    }

    public boolean isCheckingsChanged(VariableValueCheckings checkings)
    {
        // Uses VariableValueCheckings.equals, so checkings with equal content count as unchanged.
        if ((mCheckings == null && checkings != null) ||
            (mCheckings != null && !mCheckings.equals(checkings)))
            return true;
        return false;
    }

    public void setCheckings(VariableValueCheckings checkings)
    {
        if (isCheckingsChanged(checkings))
        {
            mCheckings = checkings;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "checkings");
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
        if ("variable".equals(name))
            return toObject(getVariable());

        if ("checkings".equals(name))
            return toObject(getCheckings());

        return null;
    }

    @Override
    public void setPropertyValue(String name, Object value)
    {
        if ("variable".equals(name))
            setVariable((VariableName)value);

        if ("checkings".equals(name))
            setCheckings((VariableValueCheckings)value);
    }

    private static final String[] PROPERTY_NAMES = new String[] { "variable", "checkings" };

    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class<?>[] PROPERTY_CLASSES = new Class[] { VariableName.class, VariableValueCheckings.class };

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

    @Override
    public boolean isEmpty()
    {
        // A line with no variable or with no checkings counts as empty, so generateLine returns
        // null for it.
        if (mVariable == null || mCheckings.isEmpty())
            return true;
        return false;
    }

    /**
     * Appends each check type from mCheckings that result does not yet contain. When VALUE_ERROR
     * is newly added, all of this line's allowed values are appended to allowedValues. For
     * example, if result already holds VALUE_ERROR, this line's allowed values are skipped, while
     * a fresh result gets both the type and the values. The return value is
     * mCheckings.getMaxLength(), whatever happens to the lists.
     */
    public int getCheckTypes(List<ModelErrorType> result, List<String> allowedValues)
    {
        for (ModelErrorType checking : mCheckings.getCheckings())
        {
            // Duplicate check types across several lines are suppressed here, but allowedValues
            // itself is not deduplicated.
            if (!result.contains(checking))
            {
                result.add(checking);

                if (ModelErrorType.VALUE_ERROR.equals(checking))
                {
                    for (String string : mCheckings.getAlowedValues())
                        allowedValues.add(string);
                }
            }
        }
        
        return mCheckings.getMaxLength();
    }
}
