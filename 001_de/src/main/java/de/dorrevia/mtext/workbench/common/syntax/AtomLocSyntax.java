/*
 * Models one .LOC command line holding an optional variable name, which property editors see as
 * the single property "variableName". Changing the name through setVariableName or
 * setPropertyValue clears the cached line, rewrites it in the snippet and fires a property change
 * event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomLocSyntax extends AtomMTextSyntax
{
	private VariableName mVariableName;

    public AtomLocSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName variableName)
    {
        super(parent, snippet, MTextCommand.LOC, "AtomLocSyntax" + uniqueTagIdent());
        mVariableName = variableName;
        // New .LOC lines go to the top of the snippet instead of the base default, the bottom.
        setInsertAt(InsertionPoint.SNIPPET_TOP);
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax#generateLine()
     */
    String generateLine()
    {
        if (isEmpty()) return null;

        StringBuffer result = new StringBuffer();

        result.append(".LOC ");
        // A null name yields just ".LOC " with its trailing blank.
        result.append(ifSet(mVariableName));

        return result.toString();
    }

    public VariableName getVariableName()
    {
        return mVariableName;
    }


    public boolean isVariableNameChanged(VariableName variableName)
    {
        // True when exactly one side is null or the names differ by equals; two nulls count as
        // unchanged, so the setter then does nothing.
        if ((mVariableName == null && variableName != null)
                || (mVariableName != null && !mVariableName.equals(variableName)))
            return true;
        else
            return false;
    }

    public void setVariableName(VariableName variableName)
    {
        if (isVariableNameChanged(variableName))
        {
            mVariableName = variableName;
            // The cached text must be cleared first, otherwise updateSnippet would write the old
            // line back.
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "variableName");
        }
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax#isGlobalValue()
     */    
    boolean isGlobalValue()
    {
        return false;
    }

    public Object getPropertyValue(String propertyName)
    {
    	if ("variableName".equals(propertyName))
    		return toObject(getVariableName());

    	return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
    	// Other property names are ignored; a value that is not a VariableName fails the cast with
    	// a ClassCastException.
    	if ("variableName".equals(propertyName))
    		setVariableName((VariableName)value);
    }

    /**
     * Names, categories and classes are parallel arrays: entry i of each describes the same
     * property, and comparePreviousValue walks the names.
     */
    private static final String[] PROPERTY_NAMES = new String[]
                 {"variableName"};

    private static final String[] PROPERTY_CATEGORIES = new String[]
                 {null};
    private static final Class[] PROPERTY_CLASSES = new Class[]
					          {VariableName.class};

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
