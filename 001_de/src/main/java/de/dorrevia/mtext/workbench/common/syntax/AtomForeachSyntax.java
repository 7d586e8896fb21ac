/*
 * Holds the provider and optional loop variable of a FOREACH command node and renders them as a
 * ".FOREACH provider [AS variable]" line. Each setter first runs its null-aware change check and,
 * only on a real change, stores the value, marks the node modified, regenerates the snippet and
 * fires a property event named after the field. A generic property interface maps the names
 * "provider" and "loopVariable" onto these getters and setters, described by parallel name, class
 * and category arrays.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomForeachSyntax extends AtomMTextSyntax
{
    private VariableName mProvider;
    private VariableName mLoopVariable;

    public AtomForeachSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName provider, VariableName loopVariable)
    {
        super(parent, snippet, MTextCommand.FOREACH, "AtomForeachSyntax"+uniqueTagIdent());
        mProvider = provider;
        mLoopVariable = loopVariable;
    }

    @Override
    String generateLine()
    {
        // An empty node yields null instead of line text.
        if(isEmpty()) return null;

        StringBuffer result = new StringBuffer();
        result.append(".FOREACH ");
        result.append(mProvider);
        // The AS clause is added only when isSet accepts the loop variable; a provider printing as
        // items and a variable printing as x give ".FOREACH items AS x".
        result.append(isSet(mLoopVariable) ? " AS "+mLoopVariable : "");
        return result.toString();
    }

    public VariableName getProvider()
    {
        return mProvider;
    }

    public boolean isProviderChanged(VariableName provider)
    {
        // True when exactly one side is null or equals reports a difference; two nulls count as
        // unchanged.
        if(mProvider == null && provider != null  ||  mProvider != null && !mProvider.equals(provider)) return true;
        return false;
    }

    public void setProvider(VariableName provider)
    {
        // Unchanged values return early, so no-op sets neither mark the node modified nor fire
        // events.
        if(isProviderChanged(provider))
        {
            mProvider = provider;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "provider");
        }
    }

    public VariableName getLoopVariable()
    {
        return mLoopVariable;
    }

    public boolean isLoopVariableChanged(VariableName loopVariable)
    {
        if(mLoopVariable == null && loopVariable != null  ||  mLoopVariable != null && !mLoopVariable.equals(loopVariable)) return true;
        return false;
    }

    public void setLoopVariable(VariableName loopVariable)
    {
        if(isLoopVariableChanged(loopVariable))
        {
            mLoopVariable = loopVariable;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "loopVariable");
        }
    }

    @Override
    boolean isGlobalValue()
    {
        return false;
    }

    @Override
    public Object getPropertyValue(String propertyName)
    {
        if("provider".equals(propertyName)) return toObject(getProvider());
        if("loopVariable".equals(propertyName)) return toObject(getLoopVariable());
        return null;
    }

    @Override
    public void setPropertyValue(String propertyName, Object value)
    {
        // The value is cast to VariableName, so another type throws ClassCastException; unknown
        // names are ignored.
        if("provider".equals(propertyName)) setProvider((VariableName)value);
        if("loopVariable".equals(propertyName)) setLoopVariable((VariableName)value);
    }

    /**
     * These arrays are parallel by index and returned directly, so every caller shares the same
     * instances.
     */
    private static final String[] PROPERTY_NAMES = {"provider", "loopVariable"};
    /**
     * Holds two null entries, one per property in PROPERTY_NAMES order.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[2];
    private static final Class[] PROPERTY_CLASSES = {VariableName.class, VariableName.class};

    @Override
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    @Override
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
}
