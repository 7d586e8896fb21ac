package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * The class {@link AtomGrfFtnSyntax} represents a GRF.FTN ("graphics font name") 
 * definition.
 */
final public class AtomGrfFtnSyntax
    extends AbstractGrfGlobalSettingSyntax
{
    private String mFontName;
    
    /**
     * Creates a GRF.FTN definition.
     * 
     * @param parent the syntax element which represents the element which contains this
     *      (nested) element
     * @param snippet the snippet which represents the source text
     * @param fontName the font name
     */
    public AtomGrfFtnSyntax(ISyntaxElement parent, ISourceSnippet snippet, String fontName)
    {
        // A fixed tag is used, without uniqueTagIdent(), unlike the ellipse.
        super(parent, snippet, MGrafCommand.FTN, "AtomGrfFtnSyntax");
        mFontName = fontName;
        // As a global setting, a newly generated line is placed at the top of the snippet.
        setInsertAt(InsertionPoint.SNIPPET_TOP);
    }
    
    /**
     * Generates the source line based on the attributes.
     * 
     * Following line is generated:
     * <br>.GRF .FTN «FONT NAME»
     */
    @Override
    String generateLine()
    {
        // if nothing to generate, indicate nothing via null
        if (isEmpty())
            return null;
        StringBuffer result = new StringBuffer();
        result.append(".GRF .FTN ");
        // The ".GRF .FTN " prefix is written even when the font name is unset; ifSet handles the
        // missing value.
        result.append(ifSet(mFontName));
        return result.toString();
    }

    /** The font name */
    public String getFontName()
    {
        return mFontName;
    }

    /**
     * Null-safe comparison: changing from or to null counts as a change, and null to null does
     * not.
     */
    public boolean isFontNameChanged(String fontName)
    {
        if (mFontName == null && fontName != null ||
            mFontName != null && !mFontName.equals(fontName))
        {
            return true;
        }
        return false;
    }
    
    public void setFontName(String fontName)
    {
        // An unchanged name causes no snippet update and no event.
        if (isFontNameChanged(fontName))
        {
            mFontName = fontName;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "fontName");
        }
    }

    /** {@inheritDoc} */
    @Override
    boolean isGlobalValue()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Object getPropertyValue(String propertyName)
    {
        if ("fontName".equals(propertyName))
            return toObject(getFontName());
        else
            return null;
    }

    @Override
    public void setPropertyValue(String propertyName, Object value)
    {
        if ("fontName".equals(propertyName))
            setFontName((String) value);
    }

    /**
     * Names, categories and classes are parallel arrays of length one.
     */
    private static final String[] PROPERTY_NAMES = { "fontName" };
    private static final String[] PROPERTY_CATEGORIES = new String[1]; // empty -> uncategorised
    private static final Class[] PROPERTY_CLASSES = { String.class };
    
    @Override
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    @Override
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
}
