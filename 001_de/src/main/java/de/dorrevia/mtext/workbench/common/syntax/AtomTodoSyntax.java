package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax model class for mtext command "TODO".
 */
public final class AtomTodoSyntax extends AtomMTextSyntax
{
    // construction --------------------------------------------------------------------------------

    /**
     * Constructor for command "TODO".
     *
     * @param parent    the parent element
     * @param snippet   the source snippet
     * @param message   the todo message
     */
    public AtomTodoSyntax( ISyntaxElement parent, ISourceSnippet snippet, String message )
    {
        super( parent, snippet, MTextCommand.TODO, "AtomTodoSyntax" + uniqueTagIdent() );
        mMessage = message;
    }

    // source line generation ----------------------------------------------------------------------

    String generateLine()
    {
        if ( isEmpty() )
        {
            return null;
        }
        
        StringBuffer result = new StringBuffer();
        result.append( ".TODO" );
        // The message part comes from ifSet, given the message and a single space.
        result.append( ifSet( mMessage, " " ) );

        return result.toString();
    }

    // property message ----------------------------------------------------------------------------

    public String getMessage()
    {
        return mMessage;
    }

    public boolean isMessageChanged( String message )
    {
        // Null to null or an equal string gives false; replacing a message with null gives true.
        return    ( mMessage == null && message != null )  // set new value
               || ( mMessage != null && ! mMessage.equals( message ) ); // modify old value
    }

    public void setMessage( String message )
    {
        if ( isMessageChanged( message ) )
        {
            // The field is stored before the notifications, so listeners reading getMessage see
            // the new text.
            mMessage = message;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "message" );
        }
    }

    private String mMessage;

    // property sheet support ----------------------------------------------------------------------
    // these elements should *NOT* be used as container for a global value

    boolean isGlobalValue()
    {
        // Unconditionally false for every instance.
        return false;
    }

    // property access -----------------------------------------------------------------------------

    public Object getPropertyValue( String propertyName )
    {
        // Only the exact key "message" matches; anything else, including null, returns null.
        if ( "message".equals( propertyName ) )
        {
            return toObject( getMessage() );
        }
        return null;
    }

    public void setPropertyValue( String propertyName, Object value )
    {
        if ( "message".equals( propertyName ) )
        {
            // A non-String value throws ClassCastException at the cast, while null is passed
            // through to setMessage.
            setMessage( (java.lang.String)value );
        }
    }

    // property descriptors ------------------------------------------------------------------------

    private static final String[] PROPERTY_NAMES =
    {
        "message"
    };
    /**
     * One entry, parallel to PROPERTY_NAMES; the message has no category.
     */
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
