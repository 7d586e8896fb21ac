package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Atom referring to a <code>.GRF .TCW</code> command.
 */
public final class AtomGrfTcwSyntax extends AbstractGrfTextPositionSyntax {
   // ----- implementation ----------------------------------------

    private Point              mPosition;
    private Point              mSize;
    private int                mRotation;
    private String             mId;

    
    /** 
     * Constructor.
     */
    public AtomGrfTcwSyntax(ISyntaxElement parent, ISourceSnippet snippet, Point position, Point size, int rotation, String id) {
        // The tag is the class name plus uniqueTagIdent() and never changes with the fields.
        super(parent, snippet, MGrafCommand.TCW, "AtomGrfTcwSyntax" + uniqueTagIdent());
        this.mPosition = position;
        this.mSize = size;
        this.mRotation = rotation;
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
        // Form: ".GRF .TCW <position>[/rotation] <size>[ Id=id]". Rotation 90 appends "/90"
        // directly after the position. Rotation 0 writes nothing, so an explicit 0 and an omitted
        // rotation give the same line.
        result.append(".GRF ");
        // --- text position ---
        result.append(".TCW ");
        // Position data
        result.append(formatPoint(mPosition));
        // Rotation (ignored if 0)
        result.append(mRotation != 0 ? "/" + mRotation : "");
        // Text Extent (width/height)
        result.append(" ");
        // The size is always written, as the text extent (width/height).
        result.append(formatPoint(mSize));
        // Id (ignored if not set)
        result.append(isSet(mId) ? " Id=" + mId : "");
        
        return result.toString();
    }

    /**
     * Returns the text position.
     */
    @Override
    public Point getPosition() {
        return mPosition;
    }

    /**
     * Returns true if the position is changed (comparing to a new one).
     */
    public boolean isPositionChanged(Point position) {
        // Null-safe comparison; equal but distinct points count as unchanged.
        return (this.mPosition == null && position != null) ||
               (this.mPosition != null && !this.mPosition.equals(position));
    }

    /**
     * Sets the text position.
     */
    @Override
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
     * Returns the text size.
     */
    @Override
    public Point getSize() {
        return mSize;
    }

    /**
     * Returns true if the size is changed (comparing to a new one).
     */
    public boolean isSizeChanged(Point size) {
        return (this.mSize == null && size != null) ||
               (this.mSize != null && !this.mSize.equals(size));
    }

    /**
     * Sets the text size.
     */
    @Override
    public void setSize(Point size) {
        if (isSizeChanged(size)) {
            // Change the value
            this.mSize = size;
            // Update everything related
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "size");
        }
    }

    /**
     * Returns the text rotation.
     */
    @Override
    public int getRotation() {
        return mRotation;
    }

    /**
     * Returns true if the text rotation is changed (comparing to a new one).
     */
    public boolean isRotationChanged(int rotation) {
        // This is a plain int comparison, so there is no null case.
        return this.mRotation != rotation;
    }

    /**
     * Sets the text rotation.
     */
    @Override
    public void setRotation(int rotation) {
        if (isRotationChanged(rotation)) {
            // Change the value
            this.mRotation = rotation;
            // Update everything related
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "rotation");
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
        // Text positions are per-element values, not global settings.
        return false;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#getPropertyValue(java.lang.String)
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        if ("position".equals(propertyName)) {
            return toObject(getPosition());
        }
        if ("size".equals(propertyName)) {
            return toObject(getSize());
        }
        if ("rotation".equals(propertyName)) {
            return toObject(getRotation());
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
        if ("position".equals(propertyName)) {
            setPosition((Point) value);
        }
        if ("size".equals(propertyName)) {
            setSize((Point) value);
        }
        if ("rotation".equals(propertyName)) {
            // The value is converted through intValue, unlike the object-typed properties, which
            // are cast.
            setRotation(intValue(value));
        }
        if ("id".equals(propertyName)) {
            setId((String) value);
        }
    }

    /**
     * Names, classes and categories are matched by index and must stay in the same order.
     */
    private static final String[] PROPERTY_NAMES = new String[] {
        "position"
      , "size"
      , "rotation"
      , "id"
    };

    /**
     * Four null entries, one per property name.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[4];

    private static final Class[] PROPERTY_CLASSES = new Class[] {
          Point.class             // position
        , Point.class             // size
        , int.class               // rotation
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

}
