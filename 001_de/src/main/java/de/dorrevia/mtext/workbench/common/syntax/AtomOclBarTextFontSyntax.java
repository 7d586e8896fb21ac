/*
 * Holds the font name and font size of an OCL BAR TEXTFONT line and renders both as one line of
 * MText source. Each of the two setters checks its own field for a change. Only then does it call
 * modified, updateSnippet(true) and firePropertyChangeEvent with fontName or fontSize. The
 * property-source methods dispatch on those two names. Their order in PROPERTY_NAMES matches
 * String.class and Integer.TYPE in PROPERTY_CLASSES.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomOclBarTextFontSyntax
    extends AtomMTextSyntax
{

    // xml values
    private String mFontName;
    private int mFontSize;

    public AtomOclBarTextFontSyntax(
        ISyntaxElement parent, ISourceSnippet snippet, String fontName,
        int fontSize)
    {
        // The tag identifier is the class name followed by whatever uniqueTagIdent() returns.
        // Insertion point and sort order are set after super() returns.
        super(
            parent,
            snippet,
            MTextCommand.OCL,
            "AtomOclBarTextFontSyntax" + uniqueTagIdent());
        mFontName = fontName;
        mFontSize = fontSize;
        setInsertAt(InsertionPoint.BEFORE_TAG);
        setSortOrder(1);
    }

    String generateLine()
    {
        // Returns null for an empty atom. Otherwise name and size are joined with a comma, so
        // fontName Mono and fontSize 10 give .OCL BAR TEXTFONT=Mono,10.
        if (!isEmpty())
        {
            StringBuffer result = new StringBuffer();
            result.append(".OCL BAR TEXTFONT=");
            result.append(mFontName);
            result.append(",");
            result.append(mFontSize);
            return result.toString();
        }
        else
            return null;
    }

    // xml related methods

    public String getFontName()
    {
        return mFontName;
    }

    public boolean isFontNameChanged(String fontName)
    {
        // The comparison is null-aware: null against null is no change, a switch between null and
        // a string is a change, and two strings are compared with equals.
        if ((mFontName == null && fontName != null)
            || (mFontName != null && !mFontName.equals(fontName)))
            return true;
        else
            return false;
    }

    public void setFontName(String fontName)
    {
        if (isFontNameChanged(fontName))
        {
            mFontName = fontName;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "fontName");
        }
    }

    public int getFontSize()
    {
        return mFontSize;
    }

    public boolean isFontSizeChanged(int fontSize)
    {
        if (mFontSize != fontSize)
            return true;
        else
            return false;
    }

    public void setFontSize(int fontSize)
    {
        if (isFontSizeChanged(fontSize))
        {
            mFontSize = fontSize;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "fontSize");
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
        if ("fontName".equals(propertyName))
            return toObject(getFontName());
        if ("fontSize".equals(propertyName))
            return toObject(getFontSize());
        return null;
    }

    public void setPropertyValue(String propertyName, Object value)
    {
        if ("fontName".equals(propertyName))
            setFontName((String)value);
        if ("fontSize".equals(propertyName))
            setFontSize(intValue(value));
    }

    private static final String[] PROPERTY_NAMES = new String[] { "fontName",
            "fontSize" };

    private static final String[] PROPERTY_CATEGORIES = new String[] { null,
            null };

    /**
     * The index order must stay aligned with PROPERTY_NAMES: String.class for fontName and
     * Integer.TYPE for fontSize.
     */
    private static final Class[] PROPERTY_CLASSES = new Class[] { String.class,
            Integer.TYPE };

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
