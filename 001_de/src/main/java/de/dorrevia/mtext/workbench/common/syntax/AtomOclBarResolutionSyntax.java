/*
 * Holds the single resolution value of an OCL BAR RESOLUTION line and renders it as one line of
 * MText source. The setter changes the field only when the value differs. It then calls modified,
 * updateSnippet(true) and firePropertyChangeEvent with the name resolution, in that order. The
 * property-source methods reach the same getter and setter through the name string resolution.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomOclBarResolutionSyntax
    extends AtomMTextSyntax
{

    // xml values
    private int mResolution;

    public AtomOclBarResolutionSyntax(
        ISyntaxElement parent, ISourceSnippet snippet, int resolution)
    {
        // The tag identifier is the class name followed by whatever uniqueTagIdent() returns.
        // Insertion point and sort order are set after super() returns.
        super(
            parent,
            snippet,
            MTextCommand.OCL,
            "AtomOclBarResolutionSyntax" + uniqueTagIdent());
        mResolution = resolution;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    String generateLine()
    {
        // An empty atom yields null. Otherwise the number is appended as decimal text, so a
        // resolution of 300 gives .OCL BAR RESOLUTION=300.
        if (!isEmpty())
        {
            StringBuffer result = new StringBuffer();
            result.append(".OCL BAR RESOLUTION=");
            result.append(mResolution);
            return result.toString();
        }
        else
            return null;
    }

    // xml related methods

    public int getResolution()
    {
        return mResolution;
    }

    public boolean isResolutionChanged(int resolution)
    {
        if (mResolution != resolution)
            return true;
        else
            return false;
    }

    public void setResolution(int resolution)
    {
        if (isResolutionChanged(resolution))
        {
            mResolution = resolution;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "resolution");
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
        if ("resolution".equals(propertyName))
            return toObject(getResolution());
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        // Names other than resolution are ignored, and passing the current value makes the call do
        // nothing.
        if ("resolution".equals(propertyName))
            setResolution(intValue(value));
    }

    private static final String[] PROPERTY_NAMES = new String[] { "resolution" };

    private static final String[] PROPERTY_CATEGORIES = new String[] { null };

    private static final Class[] PROPERTY_CLASSES = new Class[] { Integer.TYPE };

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
