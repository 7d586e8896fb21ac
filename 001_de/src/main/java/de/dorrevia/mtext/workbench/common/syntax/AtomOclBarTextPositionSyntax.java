/*
 * Holds the single textPosition value of an OCL BAR TEXTPOSITION line and renders it as one line
 * of MText source. The setter changes the field only when the value differs. It then calls
 * modified, updateSnippet(true) and firePropertyChangeEvent with the name textPosition, in that
 * order. The property-source methods reach the same getter and setter through that name string.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomOclBarTextPositionSyntax
    extends AtomMTextSyntax
{

    // xml values
    private int mTextPosition;

    public AtomOclBarTextPositionSyntax(
        ISyntaxElement parent, ISourceSnippet snippet, int textPosition)
    {
        // The tag identifier is the class name followed by whatever uniqueTagIdent() returns.
        // Insertion point and sort order are set after super() returns.
        super(
            parent,
            snippet,
            MTextCommand.OCL,
            "AtomOclBarTextPositionSyntax" + uniqueTagIdent());
        mTextPosition = textPosition;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    String generateLine()
    {
        // An empty atom yields null. Otherwise a textPosition of 5 gives .OCL BAR TEXTPOSITION=5.
        if (!isEmpty())
        {
            StringBuffer result = new StringBuffer();
            result.append(".OCL BAR TEXTPOSITION=");
            result.append(mTextPosition);
            return result.toString();
        }
        else
            return null;
    }

    // xml related methods

    public int getTextPosition()
    {
        return mTextPosition;
    }

    public boolean isTextPositionChanged(int textPosition)
    {
        if (mTextPosition != textPosition)
            return true;
        else
            return false;
    }

    public void setTextPosition(int textPosition)
    {
        // Equal values skip the block, so repeated sets with the same number fire no event.
        if (isTextPositionChanged(textPosition))
        {
            mTextPosition = textPosition;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "textPosition");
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
        if ("textPosition".equals(propertyName))
            return toObject(getTextPosition());
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        // Names other than textPosition are ignored.
        if ("textPosition".equals(propertyName))
            setTextPosition(intValue(value));
    }

    private static final String[] PROPERTY_NAMES = new String[] { "textPosition" };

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
