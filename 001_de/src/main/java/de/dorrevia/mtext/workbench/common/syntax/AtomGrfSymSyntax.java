package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.graf.SymbolType;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Atom referring to a <code>.GRF .SYM</code> command.
 */
public final class AtomGrfSymSyntax extends AbstractGrfSyntax {
   // ----- implementation ----------------------------------------

    private SymbolType         mType;
    private Point              mCenter;
    private Point              mAxis;

    
    /** 
     * Constructor.
     */
    public AtomGrfSymSyntax(ISyntaxElement parent, ISourceSnippet snippet, SymbolType type, Point center, Point axis) {
        // The tag is the class name plus uniqueTagIdent() and never changes with the fields.
        super(parent, snippet, MGrafCommand.SYM, "AtomGrfSymSyntax" + uniqueTagIdent());
        this.mType = type;
        this.mCenter = center;
        this.mAxis = axis;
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
        // Form: ".GRF .SYM <type name> <center> <axis>", with parts separated by single spaces.
        result.append(".GRF ");
        result.append(".SYM ");
        result.append(mType.getName());
        result.append(" ");
        // Center coordinates
        result.append(formatPoint(mCenter));
        result.append(" ");
        // Axis coordinates
        result.append(formatPoint(mAxis));
        return result.toString();
    }
    
    /**
     * Returns the symbol type.
     */
    public SymbolType getType() {
        return mType;
    }

    /**
     * Returns true if the type is changed (comparing to a new one).
     */
    public boolean isTypeChanged(SymbolType type) {
        return (this.mType == null && type != null) ||
               (this.mType != null && !this.mType.equals(type));
    }

    /**
     * Sets the symbol type.
     */
    public void setType(SymbolType type) {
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
     * Returns the center position.
     */
    public Point getCenter() {
        return mCenter;
    }
    
    /**
     * Returns true if the center position is changed (comparing to a new one).
     */
    public boolean isCenterChanged(Point center) {
        // Null-safe comparison; equal but distinct points count as unchanged.
        return (this.mCenter == null && center != null) ||
               (this.mCenter != null && !this.mCenter.equals(center));
    }

    /**
     * Sets the center position.
     */
    public void setCenter(Point center) {
        // Going through updateSnippet also clears the cached bounds.
        if (isCenterChanged(center)) {
            // Change the value
            this.mCenter = center;
            // Update everything related
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "center");
        }
    }

    /**
     * Returns the axis.
     */
    public Point getAxis() {
        return mAxis;
    }
    
    /**
     * Returns true if the axis is changed (comparing to a new one).
     */
    public boolean isAxisChanged(Point axis) {
        return (this.mAxis == null && axis != null) ||
               (this.mAxis != null && !this.mAxis.equals(axis));
    }

    /**
     * Sets the axis.
     */
    public void setAxis(Point axis) {
        if (isAxisChanged(axis)) {
            // Change the value
            this.mAxis = axis;
            // Update everything related
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "axis");
        }
    }
    
    
    // ----- property support ---------------------------------------

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#isGlobalValue()
     */
    @Override
    boolean isGlobalValue() {
        // Symbols are per-element values, not global settings.
        return false;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#getPropertyValue(java.lang.String)
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        if ("type".equals(propertyName)) {
            return toObject(getType());
        }
        if ("center".equals(propertyName)) {
            return toObject(getCenter());
        }
        if ("axis".equals(propertyName)) {
            return toObject(getAxis());
        }
        return null;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#setPropertyValue(java.lang.String, java.lang.Object)
     */
    @Override
    public void setPropertyValue(String propertyName, Object value) {
        if ("type".equals(propertyName)) {
            setType((SymbolType) value);
        }
        if ("center".equals(propertyName)) {
            setCenter((Point) value);
        }
        if ("axis".equals(propertyName)) {
            setAxis((Point) value);
        }
    }

    /**
     * Names, classes and categories are matched by index and must stay in the same order.
     */
    private static final String[] PROPERTY_NAMES = new String[] {
        "type"
      , "center"
      , "axis"
    };

    private static final String[] PROPERTY_CATEGORIES = new String[3];

    private static final Class[] PROPERTY_CLASSES = new Class[] {
          SymbolType.class    // type
        , Point.class         // center
        , Point.class         // axis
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

    /** The bounds */
    private Rectangle          mBounds = null;

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AbstractGrfSyntax#updateSnippet(boolean)
     */
    @Override
    boolean updateSnippet(boolean fullUpdateAllowed) {
        // Every setter reaches this method, so a changed center or axis always forces getBounds to
        // recompute.
        mBounds = null; // Bounds have to be recalculated after an update
        return super.updateSnippet(fullUpdateAllowed);
    }

    /** 
     * Returns the rectangular outer bounds of the symbol.
     */
    public Rectangle getBounds() {
        // Bounds are computed lazily and cached; the axis acts as half width and half height.
        // Example: center (10, 20) with axis (3, 4) gives 7, 16, 6, 8 as the four constructor
        // arguments.
        if (mBounds == null) {
            // Calculate the bounds
            mBounds = new Rectangle(mCenter.getX() - mAxis.getX(), mCenter.getY() - mAxis.getY(), 2 * mAxis.getX(), 2 * mAxis.getY());
        }
        return mBounds;
    }
}
