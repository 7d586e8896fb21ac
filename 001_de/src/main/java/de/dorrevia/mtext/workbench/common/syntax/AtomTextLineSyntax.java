package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax model class for a text line - is used
 * to handle unknown content line.
 */
public final class AtomTextLineSyntax extends AtomMTextSyntax
{
    // construction --------------------------------------------------------------------------------

    /**
     * Constructor for unknown content line.
     *
     * @param parent    the parent element
     * @param snippet   the source snippet
     * @param lineText  the line text
     */
    public AtomTextLineSyntax( ISyntaxElement parent, ISourceSnippet snippet, String lineText )
    {
        // This element holds a content line that matched no known command. It is tagged
        // MTextCommand.UNKNOWN and its text is kept as given.
        super( parent, snippet, MTextCommand.UNKNOWN, "AtomTextLineSyntax" + uniqueTagIdent() );
        mLineText = lineText;
    }

    // source line generation ----------------------------------------------------------------------

    String generateLine()
    {
        // An empty element produces no source line, so callers must handle a null return.
        if ( isEmpty() )
        {
            return null;
        }
        
        StringBuffer result = new StringBuffer();
        // The text is written verbatim with no command prefix or added spacing. If mLineText is
        // null, StringBuffer appends the four characters "null".
        result.append( mLineText );

        return result.toString();
    }

    // property lineText ---------------------------------------------------------------------------

    public String getLineText()
    {
        return mLineText;
    }

    /**
     * True for null becoming text, text changing, and text becoming null. Null to null is not a
     * change.
     */
    public boolean isLineTextChanged( String lineText )
    {
        return    ( mLineText == null && lineText != null )  // set new value
               || ( mLineText != null && ! mLineText.equals( lineText ) ); // modify old value
    }

    /**
     * The field is assigned before modified() and updateSnippet(), so the regenerated line already
     * holds the new text when the event fires.
     */
    public void setLineText( String lineText )
    {
        if ( isLineTextChanged( lineText ) )
        {
            mLineText = lineText;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "lineText" );
        }
    }

    private String mLineText;

    // property sheet support ----------------------------------------------------------------------
    // these elements should *NOT* be used as container for a global value

    boolean isGlobalValue()
    {
        return false;
    }

    // property access -----------------------------------------------------------------------------

    public Object getPropertyValue( String propertyName )
    {
        if ( "lineText".equals( propertyName ) )
        {
            return toObject( getLineText() );
        }
        return null;
    }

    /**
     * A non-String value throws ClassCastException. Any name other than "lineText" is ignored.
     */
    public void setPropertyValue( String propertyName, Object value )
    {
        if ( "lineText".equals( propertyName ) )
        {
            setLineText( (java.lang.String)value );
        }
    }

    // property descriptors ------------------------------------------------------------------------

    private static final String[] PROPERTY_NAMES =
    {
        "lineText"
    };
    private static final String[] PROPERTY_CATEGORIES =
    {
        null
    };
    private static final Class[] PROPERTY_CLASSES =
    {
        java.lang.String.class
    };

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
