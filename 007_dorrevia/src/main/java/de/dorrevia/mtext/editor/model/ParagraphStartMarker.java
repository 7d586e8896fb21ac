/*
 * Marks the start of a paragraph in the letter sequence: a Letter with a fixed marker character
 * and a font that also carries the paragraph's alignment, an optional style, its own property map
 * and optional per-line extra indents. Indent and spacing queries resolve each setting from the
 * marker's own map first, then the style, then the ParagraphPropertiesMap defaults, and the
 * per-line variants let the extra indents adjust the result. One equality method compares the
 * marker against loose values, another compares two markers and matches hashCode. Undo operations
 * are built from the same fields.
 */
package de.dorrevia.mtext.editor.model;

public class ParagraphStartMarker extends Letter
{
    /**
     * Never null after construction: the first constructor creates an empty map and the second
     * creates or builds a new one; the indent setters change its contents even though the field is
     * final.
     */
    private final ParagraphPropertiesMap mProperties;

    /**
     * Second layer of the property lookup; the first constructor leaves it null, so lookups there
     * go straight from the own map to the defaults.
     */
    private final ParagraphStyle mStyle;

    private final ParagraphAlign mAlign;

    /**
     * May be null; the per-line indent methods then fall back to the plain left and right indents.
     */
    private final ParagraphExtraIndents mExtraIndents;

    public ParagraphStartMarker( FontData font, ParagraphAlign align, int leftIndent, int rightIndent, int firstLineIndent,
        ParagraphExtraIndents extraIndents )
    {
        super( '\uf023', font );
        mProperties = new ParagraphPropertiesMap();
        mAlign = align;
        mExtraIndents = extraIndents;
        // Zero indents are not stored, so they resolve through the fallback: with leftIndent 0 and
        // no style, getLeftIndent returns the ParagraphPropertiesMap default for INDENT_LEFT,
        // while leftIndent 5 is stored and returned as 5.
        if( leftIndent != 0 )
        {
            mProperties.setLeftIndent( leftIndent );
        }
        if( rightIndent != 0 )
        {
            mProperties.setRightIndent( rightIndent );
        }
        if( firstLineIndent != 0 )
        {
            mProperties.setFirstIndent( firstLineIndent );
        }
        mStyle = null;
    }

    public ParagraphStartMarker( FontData font, ParagraphAlign align, ParagraphStyle style, ParagraphPropertiesMap properties,
        ParagraphExtraIndents extra )
    {
        super( '\uf023', font );
        mStyle = style;
        // A null map yields an empty one; otherwise a new map object is built from the caller's
        // toHashMap result instead of keeping the caller's object.
        mProperties = properties == null ? new ParagraphPropertiesMap() : new ParagraphPropertiesMap( properties.toHashMap() );
        mAlign = align;
        mExtraIndents = extra;
    }

    /**
     * Indent setters write into this marker's own map, which overrides any style value and the
     * default; because hashCode and equals include the map, a marker's hash changes after these
     * calls.
     */
    public void setFirstIndent( int firstLineIndent )
    {
        mProperties.setFirstIndent( firstLineIndent );
    }

    public void setLeftIndent( int leftLineIndent )
    {
        mProperties.setLeftIndent( leftLineIndent );
    }

    public void setRightIndent( int rightLineIndent )
    {
        mProperties.setRightIndent( rightLineIndent );
    }

    /**
     * This returns true only if font, alignment, extra indents, style and properties all match. A
     * null argument matches only a null field; a null property map counts as an empty one.
     */
    public boolean equals( FontData font, ParagraphAlign align, ParagraphStyle style, ParagraphPropertiesMap properties,
        ParagraphExtraIndents extra )
    {
        if( !compareFont( font ) )
        {
            return false;
        }
        if( !compareAlign( align ) )
        {
            return false;
        }
        if( !compareExtraIndents( extra ) )
        {
            return false;
        }
        if( !compareStyle( style ) )
        {
            return false;
        }
        if( !compareProperties( properties ) )
        {
            return false;
        }
        return true;
    }

    private boolean compareProperties( ParagraphPropertiesMap props )
    {
        if( props == null )
        {
            props = new ParagraphPropertiesMap();
        }
        if( mProperties != null )
        {
            return mProperties.equals( props );
        }
        return( props == null );
    }

    private boolean compareStyle( ParagraphStyle style )
    {
        if( mStyle != null )
        {
            return mStyle.equals( style );
        }
        return( style == null );
    }

    private boolean compareExtraIndents( ParagraphExtraIndents extra )
    {
        if( mExtraIndents != null )
        {
            return mExtraIndents.equals( extra );
        }
        return( extra == null );
    }

    private boolean compareAlign( ParagraphAlign align )
    {
        if( mAlign != null )
        {
            return mAlign.equals( align );
        }
        return( align == null );
    }

    private boolean compareFont( FontData font )
    {
        FontData thisFont = getFont();
        if( thisFont != null )
        {
            return thisFont.equals( font );
        }
        return( font == null );
    }

    public ParagraphAlign getAlign()
    {
        return mAlign;
    }

    /**
     * Resolves a key in three steps: own map, then style if present, then the
     * ParagraphPropertiesMap default; a stored value hides the style, so with INDENT_LEFT 10
     * stored and 20 in the style the result is 10, and with nothing stored it is 20.
     */
    private Object getPropertyValue( String propertyName )
    {
        Object result = mProperties.getPropertyValue( propertyName );
        if( result == null )
        {
            if( mStyle != null )
            {
                result = mStyle.getPropertyValue( propertyName );
            }
            if( result == null )
            {
                result = ParagraphPropertiesMap.getDefaultValue( propertyName );
            }
        }
        return result;
    }

    /**
     * The int getters cast the looked-up value to Integer and unbox it, so they need the key to
     * resolve to a non-null Integer at some layer.
     */
    public int getLeftIndent()
    {
        Integer result = (Integer) getPropertyValue( ParagraphProperties.INDENT_LEFT_PROPERTY );
        return result.intValue();
    }

    public int getRightIndent()
    {
        Integer result = (Integer) getPropertyValue( ParagraphProperties.INDENT_RIGHT_PROPERTY );
        return result.intValue();
    }

    public int getFirstLineIndent()
    {
        Integer result = (Integer) getPropertyValue( ParagraphProperties.INDENT_FIRST_PROPERTY );
        return result.intValue();
    }

    public ParagraphExtraIndents getExtraIndents()
    {
        return mExtraIndents;
    }

    public int getLeftIndent( int line )
    {
        if( line == 0 )
        {
            return getFirstLineIndent();
        }
        if( mExtraIndents == null )
        {
            return getLeftIndent();
        }
        return mExtraIndents.getLeftIndent( line, getLeftIndent() );
    }

    public int getSpaceAfter()
    {
        Integer result = (Integer) getPropertyValue( ParagraphProperties.SPACE_AFTER_PROPERTY );
        return result.intValue();
    }

    public int getRightIndent( int line )
    {
        return mExtraIndents == null ? getRightIndent() : mExtraIndents.getRightIndent( line, getRightIndent() );
    }

    @Override
    public String toString()
    {
        return "<ps>";
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation( int position )
    {
        // The two undo factories differ only in the leading flag, true here and false in
        // newUndoInsertOperation, and both hand over this marker's font, alignment, style,
        // property map object and extra indents.
        return new UndoInsertParagraphStartMarker( true, position, getFont(), mAlign, mStyle, mProperties, mExtraIndents );
    }

    public UndoRedoOperation newUndoInsertOperation( int position )
    {
        return new UndoInsertParagraphStartMarker( false, position, getFont(), mAlign, mStyle, mProperties, mExtraIndents );
    }

    @Override
    public boolean isMarker()
    {
        return true;
    }

    @Override
    public int hashCode()
    {
        // Mixes the inherited hash with the same four fields that equals(Object) compares, keeping
        // the two methods consistent for this class's fields.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ( ( mAlign == null ) ? 0 : mAlign.hashCode() );
        result = prime * result + ( ( mExtraIndents == null ) ? 0 : mExtraIndents.hashCode() );
        result = prime * result + ( ( mProperties == null ) ? 0 : mProperties.hashCode() );
        result = prime * result + ( ( mStyle == null ) ? 0 : mStyle.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !super.equals( obj ) )
        {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a
        // ParagraphStartMarker even when all fields match.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ParagraphStartMarker other = (ParagraphStartMarker) obj;
        if( mAlign == null )
        {
            if( other.mAlign != null )
            {
                return false;
            }
        }
        else if( !mAlign.equals( other.mAlign ) )
        {
            return false;
        }
        if( mExtraIndents == null )
        {
            if( other.mExtraIndents != null )
            {
                return false;
            }
        }
        else if( !mExtraIndents.equals( other.mExtraIndents ) )
        {
            return false;
        }
        if( mProperties == null )
        {
            if( other.mProperties != null )
            {
                return false;
            }
        }
        else if( !mProperties.equals( other.mProperties ) )
        {
            return false;
        }
        if( mStyle == null )
        {
            if( other.mStyle != null )
            {
                return false;
            }
        }
        else if( !mStyle.equals( other.mStyle ) )
        {
            return false;
        }
        return true;
    }
}
