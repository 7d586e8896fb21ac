/*
 * Holds the single rotationCompatibility value of an OCL BAR ROTATIONCOMPATIBILITY line and
 * renders it as one line of MText source. The setter changes the field only when the value
 * differs. It then calls modified, updateSnippet(true) and firePropertyChangeEvent with the name
 * rotationCompatibility, in that order. The property-source methods reach the same getter and
 * setter through that name string.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomOclBarRotationCompatibilitySyntax
    extends AtomMTextSyntax
{

    // xml values
    private int mRotationCompatibility;

    public AtomOclBarRotationCompatibilitySyntax(
        ISyntaxElement parent, ISourceSnippet snippet,
        int rotationCompatibility)
    {
        // The tag identifier is the class name followed by whatever uniqueTagIdent() returns.
        // Insertion point and sort order are set after super() returns.
        super(
            parent,
            snippet,
            MTextCommand.OCL,
            "AtomOclBarRotationCompatibilitySyntax" + uniqueTagIdent());
        mRotationCompatibility = rotationCompatibility;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    String generateLine()
    {
        // Returns null for an empty atom. Otherwise the stored number is appended as decimal text,
        // so a value of 2 gives .OCL BAR ROTATIONCOMPATIBILITY=2.
        if (!isEmpty())
        {
            StringBuffer result = new StringBuffer();
            result.append(".OCL BAR ROTATIONCOMPATIBILITY=");
            result.append(mRotationCompatibility);
            return result.toString();
        }
        else
            return null;
    }

    // xml related methods

    public int getRotationCompatibility()
    {
        return mRotationCompatibility;
    }

    public boolean isRotationCompatibilityChanged(int rotationCompatibility)
    {
        if (mRotationCompatibility != rotationCompatibility)
            return true;
        else
            return false;
    }

    public void setRotationCompatibility(int rotationCompatibility)
    {
        // Equal values skip the block, so repeated sets with the same number fire no event and do
        // not touch the snippet.
        if (isRotationCompatibilityChanged(rotationCompatibility))
        {
            mRotationCompatibility = rotationCompatibility;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "rotationCompatibility");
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
        if ("rotationCompatibility".equals(propertyName))
            return toObject(getRotationCompatibility());
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        if ("rotationCompatibility".equals(propertyName))
            setRotationCompatibility(intValue(value));
    }

    /**
     * This array is parallel to PROPERTY_CATEGORIES and PROPERTY_CLASSES: index 0 of each
     * describes rotationCompatibility. The name must match the string tested in getPropertyValue
     * and setPropertyValue.
     */
    private static final String[] PROPERTY_NAMES = new String[] {
        "rotationCompatibility" };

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
