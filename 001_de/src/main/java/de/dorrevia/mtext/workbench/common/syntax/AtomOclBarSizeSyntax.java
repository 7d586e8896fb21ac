/*
 * Holds the single size value of an OCL BAR SIZE line and renders it as one line of MText source.
 * The setter changes the field only when the value differs. It then calls modified,
 * updateSnippet(true) and firePropertyChangeEvent with the name size. The property-source methods
 * reach the same getter and setter through the name string size.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomOclBarSizeSyntax
    extends AtomMTextSyntax
{

    // xml values
    private int mSize;

    public AtomOclBarSizeSyntax(ISyntaxElement parent, ISourceSnippet snippet,
        int size)
    {
        // The tag identifier is the class name followed by whatever uniqueTagIdent() returns.
        // Insertion point and sort order are set after super() returns.
        super(
            parent,
            snippet,
            MTextCommand.OCL,
            "AtomOclBarSizeSyntax" + uniqueTagIdent());
        mSize = size;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    String generateLine()
    {
        // An empty atom yields null. Otherwise a size of 12 gives .OCL BAR SIZE=12.
        if (!isEmpty())
        {
            StringBuffer result = new StringBuffer();
            result.append(".OCL BAR SIZE=");
            result.append(mSize);
            return result.toString();
        }
        else
            return null;
    }

    // xml related methods

    public int getSize()
    {
        return mSize;
    }

    public boolean isSizeChanged(int size)
    {
        if (mSize != size)
            return true;
        else
            return false;
    }

    public void setSize(int size)
    {
        if (isSizeChanged(size))
        {
            mSize = size;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "size");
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
        if ("size".equals(propertyName))
            return toObject(getSize());
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        // Names other than size are ignored, and passing the current value makes the call do
        // nothing.
        if ("size".equals(propertyName))
            setSize(intValue(value));
    }

    private static final String[] PROPERTY_NAMES = new String[] { "size" };

    private static final String[] PROPERTY_CATEGORIES = new String[] { null };

    private static final Class[] PROPERTY_CLASSES = new Class[] { Integer.TYPE };

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into it changes
     * the names seen by every instance.
     */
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
