/*
 * Models one .MAX command line naming an optional variable. It works like the .LOC element but
 * keeps the default bottom insertion point and sets a sort order of -2. After each update it
 * publishes its source line in the shared context under the MAX command key, so other elements
 * handling the same context can look it up.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.HashMap;

public final class AtomMaxSyntax extends AtomMTextSyntax
{
	private VariableName mMaxVariable;

    public AtomMaxSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName maxVariable)
    {
        super(parent, snippet, MTextCommand.MAX, "AtomMaxSyntax" + uniqueTagIdent());
        mMaxVariable = maxVariable;
        // Sets sort order -2 on this element instead of keeping the inherited value.
        setSortOrder(-2);
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax#generateLine()
     */
    String generateLine()
    {
        if (isEmpty()) return null;

        StringBuffer result = new StringBuffer();

        result.append(".MAX ");
        result.append(ifSet(mMaxVariable));

        return result.toString();
	}

	public VariableName getMaxVariable()
    {
        return mMaxVariable;
    }

    public boolean isMaxVariableChanged(VariableName maxVariable)
    {
        // A null-safe inequality: two nulls count as unchanged, while one null or unequal names
        // count as changed.
        if ((mMaxVariable == null && maxVariable != null) ||
                (mMaxVariable != null && !mMaxVariable.equals(maxVariable)))

            return true;
        else
            return false;
    }

    public void setMaxVariable(VariableName maxVariable)
    {
        if (isMaxVariableChanged(maxVariable))
        {
            mMaxVariable = maxVariable;
            // The cache must be cleared before updateSnippet, or the old .MAX text would be
            // reused.
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "maxVariable");
        }
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax#isGlobalValue()
     */    
    boolean isGlobalValue()
    {
        // Not global, so the base update always rewrites the line instead of dropping it as a
        // repeat, and never records the element in the context under its own tag.
        return false;
    }

    public Object getPropertyValue(String propertyName)
    {
    	if ("maxVariable".equals(propertyName))
    		return toObject(getMaxVariable());

    	return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
    	if ("maxVariable".equals(propertyName))
    		setMaxVariable((VariableName)value);
    }

    private static final String[] PROPERTY_NAMES = new String[]
                 {"maxVariable"};

    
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

    public void update(HashMap context)
    {
		super.update(context);

		ISourceSnippet snippet = getSnippet();
		// Whatever find returns for this tag, null included, is stored under MAX and replaces any
		// earlier entry in the context.
		ISourceCodeLine line = snippet.find(getTag());

		context.put(MTextCommand.MAX, line);
    }
}
