/*
 * Holds a free-form parameter string for an OCL BAR line and renders it after the fixed prefix
 * .OCL BAR. Unlike the other OCL BAR atoms in this package, the constructor sets no insertion
 * point or sort order. The setter uses a null-aware comparison. Only on a change does it call
 * modified, updateSnippet(true) and firePropertyChangeEvent with the name parameters.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomOclBarSyntax
    extends AtomMTextSyntax
{

    // xml values
    private String mParameters;

    public AtomOclBarSyntax(
        ISyntaxElement parent, ISourceSnippet snippet, String parameters)
    {
        super(
            parent,
            snippet,
            MTextCommand.OCL,
            "AtomOclBarSyntax" + uniqueTagIdent());
        mParameters = parameters;
    }

    String generateLine()
    {
        if (!isEmpty())
        {
            StringBuffer result = new StringBuffer();
            // The prefix ends in a space and the parameters follow unchanged, so parameters
            // SIZE=12 give .OCL BAR SIZE=12.
            result.append(".OCL BAR ");
            result.append(mParameters);
            return result.toString();
        }
        else
            return null;
    }

    // xml related methods

    public String getParameters()
    {
        return mParameters;
    }

    public boolean isParametersChanged(String parameters)
    {
        // The comparison is null-aware. Null against null is no change. Null against any string,
        // or any string against null, counts as a change. Two strings are compared with equals.
        if ((mParameters == null && parameters != null)
            || (mParameters != null && !mParameters.equals(parameters)))
            return true;
        else
            return false;
    }

    public void setParameters(String parameters)
    {
        if (isParametersChanged(parameters))
        {
            mParameters = parameters;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "parameters");
        }
    }

    // end of xml related methods

    // IPropertySource information
    boolean isGlobalValue()
    {
        return false;
    }

    public Object getPropertyValue(String propertyName)
    {
        if ("parameters".equals(propertyName))
            return toObject(getParameters());
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        if ("parameters".equals(propertyName))
            setParameters((String)value);
    }

    private static final String[] PROPERTY_NAMES = new String[] { "parameters" };

    private static final String[] PROPERTY_CATEGORIES = new String[] { null };

    private static final Class[] PROPERTY_CLASSES = new Class[] { String.class };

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
