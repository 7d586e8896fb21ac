/*
 * Holds the y, x and inline values of an OCL BAR POSITION line and renders them as one line of
 * MText source. generateLine builds the text from the current fields. Each setter changes its
 * field only when the new value differs, then calls modified, updateSnippet(true) and
 * firePropertyChangeEvent with the field's name, in that order. The property-source methods
 * dispatch on name strings that must match PROPERTY_NAMES, whose index order lines up with
 * PROPERTY_CLASSES and PROPERTY_CATEGORIES.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomOclBarPositionSyntax
    extends AtomMTextSyntax
{

    // xml values
    private int mY;
    private int mX;
    private boolean mInline;

    public AtomOclBarPositionSyntax(
        ISyntaxElement parent, ISourceSnippet snippet, int y, int x,
        boolean inline)
    {
        // The tag identifier is the class name followed by whatever uniqueTagIdent() returns, and
        // the command is OCL.
        super(
            parent,
            snippet,
            MTextCommand.OCL,
            "AtomOclBarPositionSyntax" + uniqueTagIdent());
        mY = y;
        mX = x;
        mInline = inline;
        // Insertion point and sort order are set after super() returns, so they take effect after
        // anything the superclass constructor set.
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    String generateLine()
    {
        // Returns null instead of a line when isEmpty() reports the atom empty.
        if (!isEmpty())
        {
            StringBuffer result = new StringBuffer();
            result.append(".OCL BAR POSITION=");
            // Inline takes precedence over the coordinates: with inline true the line is .OCL BAR
            // POSITION=INLINE whatever y and x hold. Otherwise y comes first, so y=20 and x=10
            // give .OCL BAR POSITION=20,10.
            result.append(mInline ? "INLINE" : mY + "," + mX);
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
        // An equal value skips the whole block, so setting the same y twice triggers no
        // modification, snippet update or event.
        if (isYChanged(y))
        {
            mY = y;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "y");
        }
    }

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
        if (isXChanged(x))
        {
            mX = x;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "x");
        }
    }

    public boolean isInline()
    {
        return mInline;
    }

    public boolean isInlineChanged(boolean inline)
    {
        // XOR is true exactly when the two flags differ: true ^ false gives true, and true ^ true
        // gives false.
        return mInline ^ inline;
    }

    public void setInline(boolean inline)
    {
        if (isInlineChanged(inline))
        {
            mInline = inline;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "inline");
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
        if ("x".equals(propertyName))
            return toObject(getX());
        if ("inline".equals(propertyName))
            return toObject(isInline());
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        if ("y".equals(propertyName))
            setY(intValue(value));
        if ("x".equals(propertyName))
            setX(intValue(value));
        if ("inline".equals(propertyName))
            setInline(booleanValue(value));
    }

    private static final String[] PROPERTY_NAMES = new String[] {
        "y", "x", "inline" };

    private static final String[] PROPERTY_CATEGORIES = new String[] {
            null, null, null };

    private static final Class[] PROPERTY_CLASSES = new Class[] { Integer.TYPE,
            Integer.TYPE, Boolean.TYPE };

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
