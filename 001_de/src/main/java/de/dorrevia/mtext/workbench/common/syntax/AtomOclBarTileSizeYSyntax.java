/*
 * Holds the single y value of an OCL BAR TILESIZEY line and renders it as one line of MText
 * source. The setter changes mY only when the value differs. It then calls modified,
 * updateSnippet(true) and firePropertyChangeEvent with the name y. The property-source methods
 * reach the same getter and setter through the name string y.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomOclBarTileSizeYSyntax
    extends AtomMTextSyntax
{

    // xml values
    private int mY;

    public AtomOclBarTileSizeYSyntax(
        ISyntaxElement parent, ISourceSnippet snippet, int y)
    {
        // The tag identifier is the class name followed by whatever uniqueTagIdent() returns.
        // Insertion point and sort order are set after super() returns.
        super(
            parent,
            snippet,
            MTextCommand.OCL,
            "AtomOclBarTileSizeYSyntax" + uniqueTagIdent());
        mY = y;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    String generateLine()
    {
        // An empty atom yields null. Otherwise y=40 gives .OCL BAR TILESIZEY=40.
        if (!isEmpty())
        {
            StringBuffer result = new StringBuffer();
            result.append(".OCL BAR TILESIZEY=");
            result.append(mY);
            return result.toString();
        }
        else
            return null;
    }

    // xml related methods

    public int getY()
    {
        return mY;
    }

    public boolean isYChanged(int y)
    {
        if (mY != y)
            return true;
        else
            return false;
    }

    public void setY(int y)
    {
        // Equal values skip the block, so repeated sets with the same number fire no event.
        if (isYChanged(y))
        {
            mY = y;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "y");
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
        if ("y".equals(propertyName))
            return toObject(getY());
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        if ("y".equals(propertyName))
            setY(intValue(value));
    }

    private static final String[] PROPERTY_NAMES = new String[] { "y" };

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
