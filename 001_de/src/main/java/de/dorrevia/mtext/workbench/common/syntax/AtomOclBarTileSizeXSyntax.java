/*
 * Holds the single x value of an OCL BAR TILESIZEX line and renders it as one line of MText
 * source. The setter changes mX only when the value differs. It then calls modified,
 * updateSnippet(true) and firePropertyChangeEvent with the name x. The property-source methods
 * reach the same getter and setter through the name string x.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomOclBarTileSizeXSyntax
    extends AtomMTextSyntax
{

    // xml values
    private int mX;

    public AtomOclBarTileSizeXSyntax(
        ISyntaxElement parent, ISourceSnippet snippet, int x)
    {
        // The tag identifier is the class name followed by whatever uniqueTagIdent() returns.
        // Insertion point and sort order are set after super() returns.
        super(
            parent,
            snippet,
            MTextCommand.OCL,
            "AtomOclBarTileSizeXSyntax" + uniqueTagIdent());
        mX = x;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    String generateLine()
    {
        // An empty atom yields null. Otherwise x=40 gives .OCL BAR TILESIZEX=40.
        if (!isEmpty())
        {
            StringBuffer result = new StringBuffer();
            result.append(".OCL BAR TILESIZEX=");
            result.append(mX);
            return result.toString();
        }
        else
            return null;
    }

    // xml related methods

    public int getX()
    {
        return mX;
    }

    public boolean isXChanged(int x)
    {
        if (mX != x)
            return true;
        else
            return false;
    }

    public void setX(int x)
    {
        // Equal values skip the block, so repeated sets with the same number fire no event.
        if (isXChanged(x))
        {
            mX = x;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "x");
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
        if ("x".equals(propertyName))
            return toObject(getX());
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        if ("x".equals(propertyName))
            setX(intValue(value));
    }

    private static final String[] PROPERTY_NAMES = new String[] { "x" };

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
