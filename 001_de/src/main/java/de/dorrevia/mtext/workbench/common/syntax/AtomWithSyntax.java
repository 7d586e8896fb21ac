/*
 * Models a .WITH command that names a provider variable and an optional loop variable. It renders
 * as ".WITH provider" or ".WITH provider AS loop", using each VariableName's original name.
 * Provider and loop variable are two independent properties. Each has a change test and a setter
 * that stores only a differing value, then calls modified() and updateSnippet(true) and fires an
 * event named after the property. The generic property methods map the names "provider" and
 * "loopVariable" onto those getters and setters.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Diese Klasse repraesentiert <i>.with &lt;Variablenklasse&gt;</i>.
 */
public final class AtomWithSyntax
    extends AtomMTextSyntax
{
    /** Der Schluessel, der bestimmt, von wo die Variablendaten extrahiert werden. */
    private VariableName mProvider;
    /**
     * Der Name der Variablen, die vom Iterator angesprochen wird.
     */
    private VariableName mLoopVariable;

    public AtomWithSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName provider, VariableName loopVariable)
    {
        super(parent, snippet, MTextCommand.WITH,
            "AtomWithSyntax" + uniqueTagIdent());

        mProvider = provider;
        mLoopVariable = loopVariable;
    }

    /** @see AtomMTextSyntax#generateLine() */
    String generateLine()
    {
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();
        result.append(".WITH ");
        // getOriginalName is called without a null check, so a non-empty atom needs a non-null
        // provider here.
        result.append(mProvider.getOriginalName());
        // The " AS" part appears only when isSet(mLoopVariable) holds. With original names kunde
        // and k, the result is ".WITH kunde AS k"; without a loop variable it is ".WITH kunde".
        result.append(isSet(mLoopVariable) ? " AS " + mLoopVariable.getOriginalName() : "");

        return result.toString();
    }

    /** Liefert die Variablenreferenz */
    public VariableName getProvider()
    {
        return mProvider;
    }

    /** Liefert true, falls der Provider sich veraendert hat. */
    public boolean isProviderChanged(VariableName provider)
    {
        // A null-to-non-null change counts, two nulls do not, and otherwise equals decides.
        if (mProvider == null && provider != null
            || mProvider != null && !mProvider.equals(provider))
        {
            return true;
        }
        return false;
    }

    /** Vergibt den Inhalt. */
    public void setProvider(VariableName provider)
    {
        if (isProviderChanged(provider))
        {
            mProvider = provider;
            // The field is stored first, then modified() and updateSnippet(true) run, and the
            // event is fired last.
            modified();
            updateSnippet(true);

            firePropertyChangeEvent(this, this, "provider");
        }
    }

    /** Liefert die Schleifenvariable. */
    public VariableName getLoopVariable()
    {
        return mLoopVariable;
    }

    /** Liefert true, falls die Schleifenvariable sich veraendert hat. */
    public boolean isLoopVariableChanged(VariableName loopVariable)
    {
        // This is the same null-aware comparison as for the provider.
        if (mLoopVariable == null && loopVariable != null
            || mLoopVariable != null && !mLoopVariable.equals(loopVariable))
        {
            return true;
        }
        return false;
    }

    /** Vergibt den Inhalt. */
    public void setLoopVariable(VariableName loopVariable)
    {
        if (isLoopVariableChanged(loopVariable))
        {
            mLoopVariable = loopVariable;
            modified();
            updateSnippet(true);

            // The event name matches the PROPERTY_NAMES entry, so generic listeners can map it
            // back to the property.
            firePropertyChangeEvent(this, this, "loopVariable");
        }
    }

    /** @see AtomMTextSyntax#isGlobalValue() */
    boolean isGlobalValue()
    { return false; }

    /**
     * These names line up index by index with PROPERTY_CLASSES, and both properties are
     * VariableName.
     */
    private static final String[] PROPERTY_NAMES = new String[]
    { "provider", "loopVariable", };

    /**
     * This holds one null category per property, two in all.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[PROPERTY_NAMES.length];

    private static final Class[] PROPERTY_CLASSES = new Class[]
    { VariableName.class, VariableName.class, };

    public Object getPropertyValue(String propertyName)
    {
        if ("provider".equals(propertyName))
            return toObject(getProvider());
        if ("loopVariable".equals(propertyName))
            return toObject(getLoopVariable());
        // Unknown names return null.
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        // The two tests are separate ifs, but the names differ, so at most one setter runs per
        // call. A value that is not a VariableName throws ClassCastException.
        if ("provider".equals(propertyName))
            setProvider((VariableName) value);
        if ("loopVariable".equals(propertyName))
            setLoopVariable((VariableName) value);
    }

    public String[] getPropertyNames()
    { return PROPERTY_NAMES; }

    public Class[] getPropertyClasses()
    { return PROPERTY_CLASSES; }

    public String[] getPropertyCategories()
    { return PROPERTY_CATEGORIES; }
}
