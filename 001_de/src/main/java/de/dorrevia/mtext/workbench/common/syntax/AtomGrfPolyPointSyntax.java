package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Atom referring to polygon creating commands (<code>.GRF .POLn</code>).
 */
public final class AtomGrfPolyPointSyntax extends AbstractGrfSyntax {
   // ----- implementation ----------------------------------------

    private PolyPointType      mType;
    private Point              mPosition;
    private boolean            mRelative;
    private String             mId;

    
    /** 
     * Constructor.
     */
    public AtomGrfPolyPointSyntax(ISyntaxElement parent, ISourceSnippet snippet, PolyPointType type, Point position, boolean relative, String id) {
        // The tag is the class name plus uniqueTagIdent(). Unlike the color atoms, it does not
        // depend on any field, so changing a field never changes this atom's tag.
        super(parent, snippet, MGrafCommand.SDA, "AtomGrfPolyPointSyntax" + uniqueTagIdent());
        this.mType = type;
        this.mPosition = position;
        this.mRelative = relative;
        this.mId = id;
    }
    
    /** 
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#generateLine()
     */
    @Override
    String generateLine() {
        // Is anything set?
        if (isEmpty()) return null;
        // Compose the command
        StringBuffer result = new StringBuffer();
        // Parts are written in a fixed order: type keyword, position, then either RE or Id=. RE
        // requires POLY_NEXT and Id requires any other type, so a line never carries both.
        result.append(".GRF ");
        // --- point data ---
        result.append(mType.toMTextString());
        result.append(" ");
        // Position (absolute or relative)
        result.append(formatPoint(mPosition));
        // RE flag (only for next points)
        result.append((mType == PolyPointType.POLY_NEXT) && mRelative ? " RE" : "");
        // ID (not for next points, ignored if not set)
        result.append((mType != PolyPointType.POLY_NEXT) && isSet(mId) ? " Id=" + mId : "");
        
        return result.toString();
    }
    
    /**
     * Returns the point type.
     */
    public PolyPointType getType() {
        return mType;
    }

    /**
     * Returns true if the type is changed (comparing to a new one).
     */
    public boolean isTypeChanged(PolyPointType type) {
        // This is a null-safe comparison. Null against null counts as unchanged, and non-null
        // values are compared with equals, so an equal but distinct object triggers no update.
        return (this.mType == null && type != null) ||
               (this.mType != null && !this.mType.equals(type));
    }

    /**
     * Sets the point type.
     */
    public void setType(PolyPointType type) {
        // The update chain runs only on a real change. The event is fired last, so listeners see
        // the regenerated snippet.
        if (isTypeChanged(type)) {
            // Change the value
            this.mType = type;
            // Update everything related
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "type");
        }
    }

    /**
     * Returns the point position.
     */
    public Point getPosition() {
        return mPosition;
    }

    /**
     * Returns true if the position is changed (comparing to a new one).
     */
    public boolean isPositionChanged(Point position) {
        return (this.mPosition == null && position != null) ||
               (this.mPosition != null && !this.mPosition.equals(position));
    }

    /**
     * Sets the point position.
     */
    public void setPosition(Point position) {
        if (isPositionChanged(position)) {
            // Change the value
            this.mPosition = position;
            // Update everything related
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "position");
        }
    }

    /**
     * Returns whether the position is relative to the previous point.
     */
    public boolean isRelative() {
        return mRelative;
    }

    /**
     * Returns true if the relative flag is changed (comparing to a new one).
     */
    public boolean isRelativeChanged(boolean relative) {
        // XOR of two booleans is true exactly when they differ.
        return this.mRelative ^ relative;
    }

    /**
     * Sets whether the position is relative to the previous point.
     */
    public void setRelative(boolean relative) {
        if (isRelativeChanged(relative)) {
            // Change the value
            this.mRelative = relative;
            // Update everything related
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "relative");
        }
    }

    /**
     * Returns the element id (or null).
     */
    public String getId() {
        return mId;
    }

    /**
     * Returns true if the element id is changed (comparing to a new one).
     */
    public boolean isIdChanged(String id) {
        return (this.mId == null && id != null) ||
               (this.mId != null && !this.mId.equals(id));
    }

    /**
     * Sets the element id.
     */
    public void setId(String id) {
        if (isIdChanged(id)) {
            // Change the value
            this.mId = id;
            // Update everything related
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "id");
        }
    }

    
    // ----- property support ---------------------------------------

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#isGlobalValue()
     */
    @Override
    boolean isGlobalValue() {
        // Points are per-element values, while the color atoms return true here.
        return false;
    }
    
    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#getPropertyValue(java.lang.String)
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        // Property names not listed below yield null.
        if ("type".equals(propertyName)) {
            return toObject(getType());
        }
        if ("position".equals(propertyName)) {
            return toObject(getPosition());
        }
        if ("relative".equals(propertyName)) {
            return toObject(isRelative());
        }
        if ("id".equals(propertyName)) {
            return toObject(getId());
        }
        return null;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#setPropertyValue(java.lang.String, java.lang.Object)
     */
    @Override
    public void setPropertyValue(String propertyName, Object value) {
        // Each name is tested on its own. The value is cast without a check, so a value of the
        // wrong type throws ClassCastException.
        if ("type".equals(propertyName)) {
            setType((PolyPointType) value);
        }
        if ("position".equals(propertyName)) {
            setPosition((Point) value);
        }
        if ("relative".equals(propertyName)) {
            setRelative(booleanValue(value));
        }
        if ("id".equals(propertyName)) {
            setId((String) value);
        }
    }

    /**
     * PROPERTY_NAMES, PROPERTY_CLASSES and PROPERTY_CATEGORIES are matched by index, so their
     * order and length must stay in step. The getters return these shared static arrays
     * themselves.
     */
    private static final String[] PROPERTY_NAMES = new String[] {
        "type"
      , "position"
      , "relative"
      , "id"
    };

    /**
     * Four null entries, one per property name.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[4];

    private static final Class[] PROPERTY_CLASSES = new Class[] {
          PolyPointType.class     // type
        , Point.class             // position
        , boolean.class           // relative
        , String.class            // id
    };
    
    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#getPropertyNames()
     */
    @Override
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#getPropertyClasses()
     */
    @Override
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }
    
    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#getPropertyCategories()
     */
    @Override
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }

    // ----- public methods -----------------------------------------------

    /** 
     * Returns the absolute position respecting whether the point is relative.
     */
    public Point getPosition(Point prevPosition) {
        // The offset is applied only to a relative POLY_NEXT point with a known predecessor. In
        // every other case the stored position is returned unchanged, even when mRelative is set.
        // Example: relative (5, -2) after (10, 10) gives (15, 8).
        if ((mType == PolyPointType.POLY_NEXT) && mRelative && (prevPosition != null)) {
            // Adjust position to be relative to previous position
            return new Point(mPosition.getX() + prevPosition.getX(), mPosition.getY() + prevPosition.getY());
        } else {
            return mPosition;
        }
    }

}
