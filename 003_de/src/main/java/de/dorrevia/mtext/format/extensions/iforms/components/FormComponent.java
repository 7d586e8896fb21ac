package de.dorrevia.mtext.format.extensions.iforms.components;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Dimension;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlgraphics.util.QName;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Abstract base for positioned form widgets that write themselves as SAX events. Subclasses supply
 * the size. Identity comes from the id and the counter, plus the editor value in equals.
 */
public abstract class FormComponent implements XMLizable
{

    /** default background color for components */
    public static final Color DEFAULT_BACKGROUND_COLOR = Color.WHITE;

    /** default foreground color for components */
    public static final Color DEFAULT_FOREGROUND_COLOR = Color.BLACK;
    
    public static final Boolean DEFAULT_PRINTABLE = Boolean.TRUE;
    
    public static final Boolean DEFAULT_HIDDEN = Boolean.FALSE;
    
    public static final Boolean DEFAULT_READONLY = Boolean.FALSE;
    
    /** x position in MuText coordinate system (Twips) */
    protected double mX;

    /** y position in MuText coordinate system (Twips) */
    protected double mY;

    private String mId;

    protected String mAlternateName = null;

    private HashMap<EEventType, JsEvent> mEvents;
    
	/** border color */
	protected Color mBorderColor = DEFAULT_FOREGROUND_COLOR;

	/** background color */
	protected Color mBackgroundColor = DEFAULT_BACKGROUND_COLOR;

	/** text color */
	protected Color mColor = DEFAULT_FOREGROUND_COLOR;

    /** flag indicating if the field value is printable on a printer or not */
    protected boolean mPrintable = DEFAULT_PRINTABLE;

    /** flag indicating if the field is hidden or visible */
    protected boolean mHidden = DEFAULT_HIDDEN;

    /** flag indicating wether the content of the field is allowed to be edited or not */
    protected boolean mReadOnly = DEFAULT_READONLY;
    
    /** flag indicating wether the content of the field is required or not */
    protected boolean mRequired = DEFAULT_READONLY;
    
    /** current Editor Value of the field */
    protected String mEditorValue;
    
    /** option that indicates whether the editor value should be applied on save or instantly */
    private ApplyChangesOption mApplyChangesOption = ApplyChangesOption.ON_SAVE;
    
    /** flag indicating if the editor value should be used */
    private transient boolean mUseEditorValue;

    /**
     * counter needed to identify same components within one iForm. It is used in the hashCode() and equals() methods
     */
    private final transient int mCounter;
    
    /** rotation */
    private int mRotation;
    
    private String mPtr;

    /**
     * creates a new form component
     * @param x the x position
     * @param y the y position 
     * @param id the id
     * @param counter the counter of the instance. For every form widget 1 should be incremented.
     */
    public FormComponent( double x, double y, String id, int counter )
    {
        super();
        
        // This check runs before setId so that a blank id such as "  " is rejected.
        // isValidFieldName only refuses null, empty, or ids containing '.', so it would accept
        // whitespace.
        if( id == null || id.trim().isEmpty() ) 
        {
            throw new InvalidParameterException( "'name' should not be null or empty." );
        }

        setX( x );
        setY( y );
        setId( id );
        
        // The counter is final and only set here. hashCode and equals depend on it, so it never
        // changes for an instance.
        mCounter = counter;
        
        // The event map is always created here, so getJsEvent and serializeScripts never see a
        // null map.
        mEvents = new HashMap<EEventType, JsEvent>();
    }

    /**
     * returns the field name
     * @return the field name
     */
    public String getId()
    {
        return mId;
    }    

    /**
     * sets the field name. A fieldname must not be empty and must not contain '.'
     * @param id the name to set. Passing null leads to InvalidParameterException
     */
    public void setId( String id )
    {
        // Only null, the empty string and names containing '.' are refused. Any other character is
        // accepted, whatever the exception text says.
        if( !isValidFieldName( id ) )
        {
            throw new InvalidParameterException( "'name' is not valid. (It should start with a letter and it should contain only letters, digits, '_', '.' and '-')" );    
        }
        mId = id;
    }
    
    @Override
    public int hashCode()
    {
        // fall back to the identity hash code when important attributes are missing
        if ( mId == null || mCounter < 0 ) 
        {
            return super.hashCode();
        }
        final int prime = 31;
        // Worked example: for id hash h and counter 3 the result is h + 93. Two widgets with the
        // same id differ through the counter. Changing the id alters the hash, so do not call
        // setId while the component sits in a hashed collection.
        return mId.hashCode() + prime * mCounter;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        // A component without an editor value is never equal to another one, even with the same id
        // and counter. Only the identity check above can still return true for it.
        if ( mId == null || mEditorValue == null || mCounter < 0 ) // we need that attributes to compare
        {
            return false;
        }
        if ( !( obj instanceof FormComponent ) )
        {
            return false;
        }
        FormComponent other = (FormComponent) obj;
        // All three values must match. The editor value is not part of hashCode, so equal
        // components still always share a hash.
        if( mId.equals( other.mId ) && mEditorValue.equals( other.mEditorValue ) && ( mCounter == other.mCounter ) )
        {
           return true;
        }
        return false;
    }
    
    /**
     * returns the x position of the component in MuText coordinate system (Twips)
     * @return x the x position
     */
    public double getX()
    {
        return mX;
    }

    /**
     * sets the x position of the component in MuText coordinate system (Twips)
     * @param x the x position to set
     */
    public void setX( double x )
    {
        mX = x;
    }

    /**
     * returns the y position of the component in MuText coordinate system (Twips)
     * @return y the y position 
     */
    public double getY()
    {
        return mY;
    }

    /**
     * sets the y position of the component in MuText coordinate system (Twips)
     * @param y the y position to set
     */
    public void setY( double y )
    {
        mY = y;
    }
    
    /**
     * returns the background color
     * @return the background color
     */
    public Color getBackgroundColor()
    {
        return mBackgroundColor;
    }
    
    /**
     * returns the text color
     * @return the text color
     */
    public Color getColor()
    {
        return mColor;
    }
    
    /**
     * returns the border color
     * @return the border color
     */
    public Color getBorderColor()
    {
        return mBorderColor;
    }
    
    /**
     * sets the border color. Setting null results in default foreground color. 
     * @param borderColor the border color. Set to Color.NONE for no border.
     */
    public void setBorderColor( Color borderColor )
    {
        // Null falls back to the default foreground color, so getBorderColor never returns null
        // after this call.
        if( borderColor == null ) 
        {
            mBorderColor = DEFAULT_FOREGROUND_COLOR;
            return;
        }
        mBorderColor = borderColor;
    }

    /**
     * sets the text color
     * @param color the text color. Setting null results in default foreground color.
     */
    public void setColor( Color color )
    {
        if( color == null ) 
        {
            mColor = DEFAULT_FOREGROUND_COLOR;
            return;
        }
        mColor = color;
    }
    
    /**
     * sets the background color
     * @param backgroundColor the background color 
     */
    public void setBackgroundColor( Color backgroundColor )
    {
        // Null is stored as is. The textfield renderer then skips the background fill.
        mBackgroundColor = backgroundColor;
    }

    /**
     * returns the current Editor Value of the Form Component
     * @return the editor value
     */
    public String getEditorValue()
    {
        return mEditorValue;
    }
    
    /**
     * sets the editor value of the Form Component
     * @param editorValue the value of the component
     */
    public void setEditorValue( String editorValue )
    {
        mEditorValue = editorValue;
    }

    /**
     * gets the ApplyChangesOption of the component
     * @return the apply changes option
     */
    public ApplyChangesOption getApplyChangesOption()
    {
        return mApplyChangesOption;
    }

    /**
     * sets the ApplyChangesOption for the component
     * @param option the option to set
     */
    public void setApplyChangesOption( ApplyChangesOption option )
    {
        mApplyChangesOption = option;
    }
    
    /**
     * returns size of the form component
     * @return size
     */
    abstract public Dimension getSize();
    
    @Override
    public String toString() 
    {
        // The width and height come from the subclass through getSize, which is called once for
        // each value.
        return String.format( "%s x=%f y=%f w=%f h=%f", getClass().getSimpleName(), mX, mY, getSize().getWidth(), getSize().getHeight() );
    }
    
    /**
     * returns AlternateName of this field
     * @return AlternateName
     */
    public String getAlternateName() 
    {
        return mAlternateName;
    }
        
    /**
     * returns the java script event for the given event type.
     * @param eventType field event type
     * @return the java script event that is to be executed, or null if none has been set.
     */
    public JsEvent getJsEvent( EEventType eventType )
    {
        final JsEvent event = mEvents.get( eventType );
        return event;
    }
    
    /**
     * returns the java script source code for the given event type. 
     * @param eventType field event type
     * @return the java script source code that is to be executed on the event, or an empty string if none has been set.
     * @throws ProviderException Thrown when we can not retrieve the js eventstring.
     */
    public String getJsEventString( EEventType eventType ) throws ProviderException
    {
        final JsEvent event = getJsEvent( eventType );
        if( event == null )
        {
            return "";
        }
        
        return event.getJsContent();
    }
    
    /**
     * returns the source of the java script for the given event type.
     * @param eventType field event type
     * @return the source of the java script, or null if none has been set.
     */
    public String getJsEventSource( EEventType eventType )
    {
        final JsEvent event = getJsEvent( eventType );
        return event == null ? null : event.getJsSource();
    }
    
    /**
     * Writes one iform:event element per event whose script is non-empty. If loading a script
     * fails, the error is reported, the content stays "" and that event is left out. CDATA markers
     * are only sent when the handler is also a LexicalHandler; otherwise the script goes out as
     * plain character data.
     */
    protected void serializeScripts( ContentHandler handler ) throws SAXException
    {
        for( Map.Entry<EEventType, JsEvent> event : getEvents().entrySet() )
        {
            String content = "";
            try
            {
                content = getJsEventString( event.getKey() );
            }
            catch( ProviderException e )
            {
                Debug.reportException( "Can not retrieve js event.", e );
            }
            if( !content.isEmpty() )
            {
                final AttributesImpl attributes = new AttributesImpl();
                // The event type is written through its string form.
                addAttribute( attributes, "eventType", "" + event.getKey() );
                
                final QName q = new QName( "urn:de:dorrevia:iforms", "iform", "event" );
                handler.startElement( q.getNamespaceURI(), q.getLocalName(), q.getQName(), attributes );
                
                if( handler instanceof LexicalHandler )
                {
                    ( (LexicalHandler) handler ).startCDATA();
                }
                handler.characters( content.toCharArray(), 0, content.length() );
                if( handler instanceof LexicalHandler )
                {
                    ( (LexicalHandler) handler ).endCDATA();
                }
                
                handler.endElement( q.getNamespaceURI(), q.getLocalName(), q.getQName() );
            }
        }
    }
    
    public boolean isPrintable()
    {
        return mPrintable;
    }

    public void setPrintable( boolean printable )
    {
        mPrintable = printable;
    }
    
    /**
     * sets the hidden flag for the field
     * @param hidden true if the field is hidden, false if the field is visible
     */
    public void setHidden( boolean hidden )
    {
        mHidden = hidden;
    }

    /**
     * returns true if the field/component is hidden, false otherwise
     * @return mHidden true if field/component is hidden, false otherwise
     */
    public boolean isHidden()
    {
        return mHidden;
    }

    /**
     * returns true if the field is readonly and therefore not allowed to be edited, false otherwise
     * @return mReadOnly true if the field is readonly, false otherwise
     */
    public boolean isReadOnly()
    {
        return mReadOnly;
    }

    /**
     * sets the readonly attribute for the field
     * @param readOnly true if the field is readonly, false otherwise
     */
    public void setReadOnly( boolean readOnly )
    {
        mReadOnly = readOnly;
    }

    public void setAlternateName( String alternateName )
    {
        mAlternateName = alternateName;
    }

    /**
     * Returns the live map, not a copy. Entries added or removed by callers change what
     * serializeScripts writes.
     */
    public HashMap<EEventType, JsEvent> getEvents()
    {
        return mEvents;
    }

    /**
     * A null value leaves the attribute out entirely. Any other value is written through string
     * concatenation, so enums appear by their toString.
     */
    public static void addAttribute( AttributesImpl attrs, String name, Object value )
    {
        if ( value == null ) 
        { 
            return; 
        }
        final QName q = new QName( "urn:de:dorrevia:iforms", "iform", name );
        attrs.addAttribute( q.getNamespaceURI(), q.getLocalName(), q.getQName(), "CDATA", "" + value );
    }

    static public boolean isValidFieldName( String name )
    {
        if ( name == null || name.isEmpty() ) { return false; }
        
        if( name.indexOf( '.' ) >= 0 ) {
            return false; 
        }
        return true;
    }
    public boolean isUseEditorValue()
    {
        return mUseEditorValue;
    }

    public void setUseEditorValue( boolean useEditorValue )
    {
        mUseEditorValue = useEditorValue;
    }

    public int getRotation()
    {
        return mRotation;
    }

    public void setRotation( int rotation )
    {
        mRotation = rotation;
    }

    public String getPtr()
    {
        return mPtr;
    }

    public void setPtr( String ptr )
    {
        mPtr = ptr;
    }

    public boolean isRequired()
    {
        return mRequired;
    }

    public void setRequired( boolean required )
    {
        mRequired = required;
    }
}
