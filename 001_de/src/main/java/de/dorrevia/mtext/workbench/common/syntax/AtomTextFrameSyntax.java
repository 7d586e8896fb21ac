/*
 * Holds the attributes of one .TEXTFRAME command line and writes them back to source text in
 * generateLine. The attributes are position, size, anchors, vertical alignment, paragraph style,
 * role, id, four borders, background color and two overflow modes. Every property follows one
 * pattern: a getter, an isXChanged test, and a setter. On a real change the setter stores the
 * value, calls modified(), calls updateSnippet(true) and fires a property change event named after
 * the property. getPropertyValue and setPropertyValue route string-keyed access to those getters
 * and setters, and three static arrays describe the same seventeen properties in one shared order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax model class for mtext command "TextFrame".
 */
public final class AtomTextFrameSyntax extends AtomMTextSyntax
{
    // construction --------------------------------------------------------------------------------

    /**
     * Constructor for command "TextFrame".
     *
     * @param parent     the parent element
     * @param snippet    the source snippet
     * @param left       the frame left position
     * @param top        the frame top position
     * @param width      the frame width
     * @param height     the frame height
     * @param anchorX    the horizontal anchor
     * @param anchorY    the vertical anchor
     * @param vAlign     the vertical alignment
     * @param parStyle   the paragraph format
     * @param role       the element role type
     * @param id         the element id
     */
    public AtomTextFrameSyntax( ISyntaxElement parent, ISourceSnippet snippet,
                                UnitValue left,
                                UnitValue top,
                                UnitValue width,
                                UnitValue height,
                                Anchor.Horizontal anchorX,
                                Anchor.Vertical anchorY,
                                VerticalAlignment vAlign,
                                String parStyle,
                                ElementRoleType role,
                                String id,
                                Border frameTop,
                                Border frameBottom,
                                Border frameLeft,
                                Border frameRight,
                                Color frameBackgroundColor,
                                OverflowType verticalOverflow,
                                OverflowType horizontalOverflow )
    {
        // The command is fixed to TEXTFRAME, and the tag handed up is the class name followed by
        // the result of uniqueTagIdent(). No argument is checked here, so any of the seventeen
        // attribute values may arrive as null.
        super( parent, snippet, MTextCommand.TEXTFRAME, "AtomTextFrameSyntax" + uniqueTagIdent() );

        // Fields are assigned directly rather than through the setters, so construction raises no
        // modified() call, no snippet update and no change event.
        mLeft       = left;
        mTop        = top;
        mWidth      = width;
        mHeight     = height;    
        mAnchorX     = anchorX;
        mAnchorY     = anchorY;
        mVAlign     = vAlign;
        mParStyle   = parStyle;
        mRole       = role;
        mId         = id;
        mFrameTop   = frameTop;
        mFrameBottom= frameBottom;
        mFrameLeft  = frameLeft;
        mFrameRight = frameRight;
        mFrameBackgroundColor = frameBackgroundColor;
        mVerticalOverflow = verticalOverflow;
        mHorizontalOverflow = horizontalOverflow;

        // The insertion point is set once here and no setter in this class changes it afterward.
        setInsertAt( InsertionPoint.SNIPPET_TOP );
        // Integer.MIN_VALUE is the lowest int, so no other element can be given a smaller sort
        // order than this frame; another element with the same value would tie with it.
        setSortOrder( Integer.MIN_VALUE );
    }

    // source line generation ----------------------------------------------------------------------

    String generateLine()
    {
        // An empty element yields null instead of a bare ".TEXTFRAME" line; the inherited
        // isEmpty() decides what counts as empty.
        if ( isEmpty() )
        {
            return null;
        }

        // Keys are appended in a fixed order, each with a leading space: Left, Top, AnchorX,
        // AnchorY, Width, Height, valign, then the appendProperty keys. This order differs from
        // both the constructor and PROPERTY_NAMES, and changing it changes the generated source
        // text.
        StringBuffer result = new StringBuffer();
        result.append( ".TEXTFRAME" );
        // Each isSet test drops the whole key when the value is not set. A frame with only Top set
        // therefore renders as ".TEXTFRAME Top=" followed by mTop.toString().
        result.append( isSet( mLeft ) ? " Left=" + mLeft.toString() : "" );
        result.append( isSet( mTop ) ? " Top=" + mTop.toString() : "" );
        result.append( isSet( mAnchorX ) ? " AnchorX=" + mAnchorX.toString() : "" );
        result.append( isSet( mAnchorY ) ? " AnchorY=" + mAnchorY.toString() : "" );
        // Width is the only attribute with a direct null test and three outcomes. When mWidth is
        // null, nothing is written. An internal value of exactly -1.0 writes Width=AUTO. Otherwise
        // a set value writes its toString and an unset one writes Width=parent. The -1.0 test runs
        // first, so it wins even if isSet would report that value as set; for example, such a
        // width contributes " Width=AUTO" and never its toString.
        result.append( mWidth != null ? " Width=" + (
                  mWidth.getValue( UnitValue.INTERNAL) == -1.0
                ? "AUTO"
                : isSet( mWidth ) ? mWidth.toString() : "parent" )
            : "" );
        // Height has no AUTO or parent spelling, unlike Width; it is either written with toString
        // or left out.
        result.append( isSet( mHeight ) ? " Height=" + mHeight.toString() : "" );
        // The key is spelled valign in lower case, unlike the capitalised keys before it, so the
        // emitted text depends on keeping that exact spelling.
        result.append( isSet( mVAlign ) ? " valign=" + mVAlign.toString() : "" );
        // parStyle and every key after it except Role and id go through appendProperty. It
        // receives the key name and the value and decides whether and how they appear.
        appendProperty( result, "parStyle", mParStyle );
        // Role is rendered with getAsString rather than toString, so its text can differ from the
        // enum-style name the other attributes use.
        result.append( isSet( mRole ) ? " Role=" + mRole.getAsString() : "" );
        // The id string is appended exactly as stored, with no quoting or escaping added here.
        result.append( isSet( mId ) ? " id=" + mId : "" );
        // The four borders are written in the order top, bottom, left, right, the same order as
        // the constructor parameters and PROPERTY_NAMES.
        appendProperty( result, "frameTop", mFrameTop );
        appendProperty( result, "frameBottom", mFrameBottom );
        appendProperty( result, "frameLeft", mFrameLeft );
        appendProperty( result, "frameRight", mFrameRight );
        appendProperty( result, "frameBackgroundColor", mFrameBackgroundColor );
        appendProperty( result, "verticalOverflow", mVerticalOverflow );
        appendProperty( result, "horizontalOverflow", mHorizontalOverflow );

        // The buffer always starts with ".TEXTFRAME", so any non-null result begins with the
        // command name even when no attribute is set.
        return result.toString();
    }

    // property left -------------------------------------------------------------------------------

    public UnitValue getLeft()
    {
        return mLeft;
    }

    /**
     * Returns true when a value is newly set (old null, new non-null) or when the old non-null
     * value is not equal to the new one, which under the equals contract includes replacing it
     * with null. Null to null and equal values both give false, so the setter then does nothing.
     * Two distinct UnitValue objects that compare equal count as no change.
     */
    public boolean isLeftChanged( UnitValue left )
    {
        return    ( mLeft == null && left != null )  // set new value
               || ( mLeft != null && ! mLeft.equals( left ) ); // modify old value
    }

    /**
     * The field is written before modified(), updateSnippet(true) and the "left" event, so those
     * calls and any listener reading getLeft already see the new value. When isLeftChanged is
     * false nothing runs at all, so setting an equal value twice raises no second event.
     */
    public void setLeft( UnitValue left )
    {
        if ( isLeftChanged( left ) )
        {
            mLeft = left;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "left" );
        }
    }

    /**
     * Null or unset leaves the Left key out of the generated line.
     */
    private UnitValue mLeft;

    // property top --------------------------------------------------------------------------------

    public UnitValue getTop()
    {
        return mTop;
    }

    public boolean isTopChanged( UnitValue top )
    {
        // Same rule as isLeftChanged: only a move from null to a value or a change by equals
        // counts.
        return    ( mTop == null && top != null )  // set new value
               || ( mTop != null && ! mTop.equals( top ) ); // modify old value
    }

    public void setTop( UnitValue top )
    {
        // Same sequence as setLeft; the event name "top" equals this property's key in
        // PROPERTY_NAMES and getPropertyValue.
        if ( isTopChanged( top ) )
        {
            mTop = top;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "top" );
        }
    }

    private UnitValue mTop;

    // property width ------------------------------------------------------------------------------

    public UnitValue getWidth()
    {
        return mWidth;
    }

    public boolean isWidthChanged( UnitValue width )
    {
        // A width whose internal value is -1.0 and another equal one count as unchanged, so
        // switching between two AUTO widths fires nothing.
        return    ( mWidth == null && width != null )  // set new value
               || ( mWidth != null && ! mWidth.equals( width ) ); // modify old value
    }

    public void setWidth( UnitValue width )
    {
        if ( isWidthChanged( width ) )
        {
            // Storing a width with internal value -1.0 turns the generated key into Width=AUTO on
            // the next line generation.
            mWidth = width;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "width" );
        }
    }

    /**
     * Null means no Width key; a non-null value renders as AUTO, as its own text, or as parent, as
     * traced in generateLine.
     */
    private UnitValue mWidth;

    // property height -----------------------------------------------------------------------------

    public UnitValue getHeight()
    {
        return mHeight;
    }

    public boolean isHeightChanged( UnitValue height )
    {
        return    ( mHeight == null && height != null )  // set new value
               || ( mHeight != null && ! mHeight.equals( height ) ); // modify old value
    }

    public void setHeight( UnitValue height )
    {
        if ( isHeightChanged( height ) )
        {
            // Same ordering as the other setters: store, modified(), updateSnippet(true), then the
            // "height" event.
            mHeight = height;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "height" );
        }
    }

    private UnitValue mHeight;

    // property anchorX ----------------------------------------------------------------------------

    public Anchor.Horizontal getAnchorX()
    {
        return mAnchorX;
    }

    public boolean isAnchorXChanged( Anchor.Horizontal anchorX )
    {
        return    ( mAnchorX == null && anchorX != null )  // set new value
               || ( mAnchorX != null && ! mAnchorX.equals( anchorX ) ); // modify old value
    }

    public void setAnchorX( Anchor.Horizontal anchorX )
    {
        if ( isAnchorXChanged( anchorX ) )
        {
            // Written as AnchorX= with the value's toString when set.
            mAnchorX = anchorX;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "anchorX" );
        }
    }

    private Anchor.Horizontal mAnchorX;

    // property anchorY ----------------------------------------------------------------------------

    public Anchor.Vertical getAnchorY()
    {
        return mAnchorY;
    }

    public boolean isAnchorYChanged( Anchor.Vertical anchorY )
    {
        return    ( mAnchorY == null && anchorY != null )  // set new value
               || ( mAnchorY != null && ! mAnchorY.equals( anchorY ) ); // modify old value
    }

    public void setAnchorY( Anchor.Vertical anchorY )
    {
        if ( isAnchorYChanged( anchorY ) )
        {
            // Written as AnchorY= with the value's toString when set.
            mAnchorY = anchorY;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "anchorY" );
        }
    }

    private Anchor.Vertical mAnchorY;

    // property vAlign ------------------------------------------------------------------------------

    public VerticalAlignment getVAlign()
    {
        return mVAlign;
    }

    public boolean isVAlignChanged( VerticalAlignment vAlign )
    {
        return    ( mVAlign == null && vAlign != null )  // set new value
               || ( mVAlign != null && ! mVAlign.equals( vAlign ) ); // modify old value
    }

    public void setVAlign( VerticalAlignment vAlign )
    {
        if ( isVAlignChanged( vAlign ) )
        {
            // The event name is "vAlign" while the generated key is valign, so event names and
            // source keys are not the same strings.
            mVAlign = vAlign;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "vAlign" );
        }
    }

    private VerticalAlignment mVAlign;

    // property parStyle ----------------------------------------------------------------------------

    public String getParStyle()
    {
        return mParStyle;
    }

    public boolean isParStyleChanged( String parStyle )
    {
        return    ( mParStyle == null && parStyle != null )  // set new value
               || ( mParStyle != null && ! mParStyle.equals( parStyle ) ); // modify old value
    }

    public void setParStyle( String parStyle )
    {
        if ( isParStyleChanged( parStyle ) )
        {
            // An empty string and null are different here: null to "" counts as a change, and ""
            // to null counts as one as well.
            mParStyle = parStyle;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "parStyle" );
        }
    }

    private String mParStyle;

    // property role -------------------------------------------------------------------------------

    public ElementRoleType getRole()
    {
        return mRole;
    }

    public boolean isRoleChanged( ElementRoleType role )
    {
        // The cast to Object makes the call resolve to equals(Object), so an overload of equals
        // taking another parameter type on ElementRoleType would not be chosen.
        return    ( mRole == null && role != null )  // set new value
               || ( mRole != null && ! ( (Object)mRole ).equals( role ) ); // modify old value
    }

    public void setRole( ElementRoleType role )
    {
        if ( isRoleChanged( role ) )
        {
            // After this, generateLine writes the role through getAsString.
            mRole = role;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "role" );
        }
    }

    private ElementRoleType mRole;

    // property id ---------------------------------------------------------------------------------

    public String getId()
    {
        return mId;
    }

    public boolean isIdChanged( String id )
    {
        // As with parStyle, an empty id and a null id are treated as different values.
        return    ( mId == null && id != null )  // set new value
               || ( mId != null && ! mId.equals( id ) ); // modify old value
    }

    public void setId( String id )
    {
        if ( isIdChanged( id ) )
        {
            mId = id;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "id" );
        }
    }

    private String mId;

    // property frameTop ---------------------------------------------------------------------------------

    public Border getFrameTop()
    {
        return mFrameTop;
    }

    public boolean isFrameTopChanged( Border frameTop )
    {
        // Border changes are detected only through Border.equals; a caller that alters a stored
        // Border in place and passes the same object back sees false here.
        return    ( mFrameTop == null && frameTop != null )  // set new value
               || ( mFrameTop != null && ! mFrameTop.equals( frameTop ) ); // modify old value
    }

    public void setFrameTop( Border frameTop )
    {
        if ( isFrameTopChanged( frameTop ) )
        {
            // The same store-then-notify order applies to all four borders, each with its own
            // event name.
            mFrameTop = frameTop;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "frameTop" );
        }
    }

    private Border mFrameTop;

    // property frameBottom ---------------------------------------------------------------------------------

    public Border getFrameBottom()
    {
        return mFrameBottom;
    }

    public boolean isFrameBottomChanged( Border frameBottom )
    {
        return    ( mFrameBottom == null && frameBottom != null )  // set new value
               || ( mFrameBottom != null && ! mFrameBottom.equals( frameBottom ) ); // modify old value
    }

    public void setFrameBottom( Border frameBottom )
    {
        if ( isFrameBottomChanged( frameBottom ) )
        {
            // Event name "frameBottom" equals the property key.
            mFrameBottom = frameBottom;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "frameBottom" );
        }
    }

    private Border mFrameBottom;

    // property frameLeft ---------------------------------------------------------------------------------

    public Border getFrameLeft()
    {
        return mFrameLeft;
    }

    public boolean isFrameLeftChanged( Border frameLeft )
    {
        return    ( mFrameLeft == null && frameLeft != null )  // set new value
               || ( mFrameLeft != null && ! mFrameLeft.equals( frameLeft ) ); // modify old value
    }

    public void setFrameLeft( Border frameLeft )
    {
        if ( isFrameLeftChanged( frameLeft ) )
        {
            // Event name "frameLeft" equals the property key.
            mFrameLeft = frameLeft;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "frameLeft" );
        }
    }

    private Border mFrameLeft;

    // property frameRight ---------------------------------------------------------------------------------

    public Border getFrameRight()
    {
        return mFrameRight;
    }

    public boolean isFrameRightChanged( Border frameRight )
    {
        return    ( mFrameRight == null && frameRight != null )  // set new value
               || ( mFrameRight != null && ! mFrameRight.equals( frameRight ) ); // modify old value
    }

    public void setFrameRight( Border frameRight )
    {
        if ( isFrameRightChanged( frameRight ) )
        {
            // Event name "frameRight" equals the property key.
            mFrameRight = frameRight;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "frameRight" );
        }
    }

    private Border mFrameRight;

    // property frameBackgroundColor ---------------------------------------------------------------------------------

    public Color getFrameBackgroundColor()
    {
        return mFrameBackgroundColor;
    }

    public boolean isFrameBackgroundColorChanged( Color frameBackgroundColor )
    {
        // Compares Color values by equals, so an equal color passed as a new object is not a
        // change.
        return    ( mFrameBackgroundColor == null && frameBackgroundColor != null )  // set new value
               || ( mFrameBackgroundColor != null && ! mFrameBackgroundColor.equals( frameBackgroundColor ) ); // modify old value
    }

    public void setFrameBackgroundColor( Color frameBackgroundColor )
    {
        if ( isFrameBackgroundColorChanged( frameBackgroundColor ) )
        {
            // Written through appendProperty under the key frameBackgroundColor.
            mFrameBackgroundColor = frameBackgroundColor;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "frameBackgroundColor" );
        }
    }

    private Color mFrameBackgroundColor;

    // property verticalOverflow ---------------------------------------------------------------------------------

    public OverflowType getVerticalOverflow()
    {
        return mVerticalOverflow;
    }

    public boolean isVerticalOverflowChanged( OverflowType verticalOverflow )
    {
        // Same null and equals rules as the other change tests.
        return    ( mVerticalOverflow == null && verticalOverflow != null )  // set new value
               || ( mVerticalOverflow != null && ! mVerticalOverflow.equals( verticalOverflow ) ); // modify old value
    }

    public void setVerticalOverflow( OverflowType verticalOverflow )
    {
        if ( isVerticalOverflowChanged( verticalOverflow ) )
        {
            // Written through appendProperty under the key verticalOverflow.
            mVerticalOverflow = verticalOverflow;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "verticalOverflow" );
        }
    }

    private OverflowType mVerticalOverflow;

    // property horizontalOverflow ---------------------------------------------------------------------------------

    public OverflowType getHorizontalOverflow()
    {
        return mHorizontalOverflow;
    }

    public boolean isHorizontalOverflowChanged( OverflowType horizontalOverflow )
    {
        return    ( mHorizontalOverflow == null && horizontalOverflow != null )  // set new value
               || ( mHorizontalOverflow != null && ! mHorizontalOverflow.equals( horizontalOverflow ) ); // modify old value
    }

    public void setHorizontalOverflow( OverflowType horizontalOverflow )
    {
        if ( isHorizontalOverflowChanged( horizontalOverflow ) )
        {
            // Written through appendProperty under the key horizontalOverflow.
            mHorizontalOverflow = horizontalOverflow;
            modified();
            updateSnippet( true );
            firePropertyChangeEvent( this, this, "horizontalOverflow" );
        }
    }

    private OverflowType mHorizontalOverflow;

    // property sheet support ----------------------------------------------------------------------
    // these elements should *NOT* be used as container for a global value

    boolean isGlobalValue()
    {
        // Unconditionally false, for every instance.
        return false;  // TextFrame *MUST NOT* be used as global!
    }

    // property access -----------------------------------------------------------------------------

    public Object getPropertyValue( String propertyName )
    {
        // Matches propertyName by exact, case-sensitive equality against the seventeen keys and
        // returns the matching getter's value passed through toObject. Calling equals on the
        // literal means a null name falls through without throwing.
        if ( "left".equals( propertyName ) )
        {
            return toObject( getLeft() );
        }
        if ( "top".equals( propertyName ) )
        {
            return toObject( getTop() );
        }
        if ( "width".equals( propertyName ) )
        {
            return toObject( getWidth() );
        }
        if ( "height".equals( propertyName ) )
        {
            return toObject( getHeight() );
        }
        if ( "anchorX".equals( propertyName ) )
        {
            return toObject( getAnchorX() );
        }
        if ( "anchorY".equals( propertyName ) )
        {
            return toObject( getAnchorY() );
        }
        if ( "vAlign".equals( propertyName ) )
        {
            return toObject( getVAlign() );
        }
        if ( "parStyle".equals( propertyName ) )
        {
            return toObject( getParStyle() );
        }
        if ( "role".equals( propertyName ) )
        {
            return toObject( getRole() );
        }
        if ( "id".equals( propertyName ) )
        {
            return toObject( getId() );
        }
        if ( "frameTop".equals( propertyName ) )
        {
            return toObject( getFrameTop() );
        }
        if ( "frameBottom".equals( propertyName ) )
        {
            return toObject( getFrameBottom() );
        }
        if ( "frameLeft".equals( propertyName ) )
        {
            return toObject( getFrameLeft() );
        }
        if ( "frameRight".equals( propertyName ) )
        {
            return toObject( getFrameRight() );
        }
        if ( "frameBackgroundColor".equals( propertyName ) )
        {
            return toObject( getFrameBackgroundColor() );
        }
        if ( "verticalOverflow".equals( propertyName ) )
        {
            return toObject( getVerticalOverflow() );
        }
        if ( "horizontalOverflow".equals( propertyName ) )
        {
            return toObject( getHorizontalOverflow() );
        }
        // Reached for any name not listed above, including null.
        return null;
    }

    public void setPropertyValue( String propertyName, Object value )
    {
        // Each branch casts value to the property's class before calling its setter, so a value of
        // the wrong type throws ClassCastException and a null passes the cast to the setter.
        // Unknown names are ignored without error. The tests are separate ifs rather than else-if,
        // but since the keys are distinct, at most one branch runs per call.
        if ( "left".equals( propertyName ) )
        {
            // The cast class for each key is the same as its entry in PROPERTY_CLASSES.
            setLeft( (de.dorrevia.mtext.editor.model.UnitValue)value );
        }
        if ( "top".equals( propertyName ) )
        {
            setTop( (de.dorrevia.mtext.editor.model.UnitValue)value );
        }
        if ( "width".equals( propertyName ) )
        {
            setWidth( (de.dorrevia.mtext.editor.model.UnitValue)value );
        }
        if ( "height".equals( propertyName ) )
        {
            setHeight( (de.dorrevia.mtext.editor.model.UnitValue)value );
        }
        if ( "anchorX".equals( propertyName ) )
        {
            setAnchorX( (de.dorrevia.mtext.editor.model.Anchor.Horizontal)value );
        }
        if ( "anchorY".equals( propertyName ) )
        {
            setAnchorY( (de.dorrevia.mtext.editor.model.Anchor.Vertical)value );
        }
        if ( "vAlign".equals( propertyName ) )
        {
            setVAlign( (de.dorrevia.mtext.editor.model.VerticalAlignment)value );
        }
        if ( "parStyle".equals( propertyName ) )
        {
            setParStyle( (java.lang.String)value );
        }
        if ( "role".equals( propertyName ) )
        {
            // A null role reaches setRole, and isRoleChanged treats dropping a set role as a
            // change.
            setRole( (de.dorrevia.mtext.editor.model.ElementRoleType)value );
        }
        if ( "id".equals( propertyName ) )
        {
            setId( (java.lang.String)value );
        }
        if ( "frameTop".equals( propertyName ) )
        {
            setFrameTop( (de.dorrevia.mtext.editor.model.Border)value );
        }
        if ( "frameBottom".equals( propertyName ) )
        {
            setFrameBottom( (de.dorrevia.mtext.editor.model.Border)value );
        }
        if ( "frameLeft".equals( propertyName ) )
        {
            setFrameLeft( (de.dorrevia.mtext.editor.model.Border)value );
        }
        if ( "frameRight".equals( propertyName ) )
        {
            setFrameRight( (de.dorrevia.mtext.editor.model.Border)value );
        }
        if ( "frameBackgroundColor".equals( propertyName ) )
        {
            // frameBackgroundColor is the only property whose class comes from the device package,
            // here and in PROPERTY_CLASSES.
            setFrameBackgroundColor( (de.dorrevia.mtext.editor.device.Color)value );
        }
        if ( "verticalOverflow".equals( propertyName ) )
        {
            setVerticalOverflow( (de.dorrevia.mtext.editor.model.OverflowType)value );
        }
        if ( "horizontalOverflow".equals( propertyName ) )
        {
            // Reaching setHorizontalOverflow still goes through its change test, so an equal value
            // fires no event.
            setHorizontalOverflow( (de.dorrevia.mtext.editor.model.OverflowType)value );
        }
    }

    // property descriptors ------------------------------------------------------------------------

    private static final String[] PROPERTY_NAMES =
    {
        "left", "top", "width", "height", "anchorX", "anchorY", "vAlign", "parStyle", "role", "id", "frameTop", "frameBottom", "frameLeft", "frameRight", "frameBackgroundColor", "verticalOverflow", "horizontalOverflow"
    };
    /**
     * Parallel to PROPERTY_NAMES: index i in all three arrays describes the same property, so
     * adding, removing or reordering a property means editing all three in the same
     * seventeen-entry order. The seven position and size keys map to "position", the four borders
     * and background color to "frame", and parStyle, role, id and both overflow modes have a null
     * category.
     */
    private static final String[] PROPERTY_CATEGORIES =
    {
        "position", "position", "position", "position", "position", "position", "position", null, null, null, "frame", "frame", "frame", "frame", "frame", null, null
    };
    /**
     * Each class matches the getter return type and the setPropertyValue cast for the same key;
     * for example, index 14, frameBackgroundColor, is Color.
     */
    private static final Class[] PROPERTY_CLASSES =
    {
        de.dorrevia.mtext.editor.model.UnitValue.class, de.dorrevia.mtext.editor.model.UnitValue.class, de.dorrevia.mtext.editor.model.UnitValue.class, de.dorrevia.mtext.editor.model.UnitValue.class, de.dorrevia.mtext.editor.model.Anchor.Horizontal.class, de.dorrevia.mtext.editor.model.Anchor.Vertical.class, de.dorrevia.mtext.editor.model.VerticalAlignment.class, java.lang.String.class, de.dorrevia.mtext.editor.model.ElementRoleType.class, java.lang.String.class, de.dorrevia.mtext.editor.model.Border.class, de.dorrevia.mtext.editor.model.Border.class, de.dorrevia.mtext.editor.model.Border.class, de.dorrevia.mtext.editor.model.Border.class, de.dorrevia.mtext.editor.device.Color.class, de.dorrevia.mtext.editor.model.OverflowType.class, de.dorrevia.mtext.editor.model.OverflowType.class
    };

    /**
     * Returns the same static array on every call and for every frame.
     */
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    /**
     * Same shared array each call, indexed like getPropertyNames.
     */
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    public String[] getPropertyCategories()
    {
        // Same shared array each call; null entries mark properties with no category.
        return PROPERTY_CATEGORIES;
    }

}
