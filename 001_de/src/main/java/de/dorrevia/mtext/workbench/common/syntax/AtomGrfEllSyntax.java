/*
 * Holds the bounding rectangle, start and arc angles and optional identifier of one ellipse
 * graphics command, and turns them back into a ".GRF .ELL" source line through generateLine. Each
 * setter first asks its matching isXxxChanged check. Only on a real change does it store the
 * value, mark the element modified, refresh the snippet and fire a property change event named
 * after the property. getPropertyValue and setPropertyValue route by property name to those
 * getters and setters, and the three static arrays describe the same four properties in the same
 * order. Unlike the global-setting commands, isGlobalValue reports false here.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * The class {@link AtomGrfEllSyntax} represents a GRF.ELL ("graphics ellipse") 
 * definition.
 */
final public class AtomGrfEllSyntax
    extends AbstractGrfSyntax
{
    private Rectangle mBounds;
    private int mStartAngle;
    private int mArcAngle;
    private String mId;
    
    /**
     * Creates a GRF ellipse definition.
     * 
     * @param parent the syntax element which represents the element which contains this
     *      (nested) element
     * @param snippet the snippet which represents the source text
     * @param bounds the bounding rectangle
     * @param startAngle the start angle
     * @param arcAngle the arc angle
     * @param id the (optional) identifying text
     */
    public AtomGrfEllSyntax(ISyntaxElement parent, ISourceSnippet snippet, Rectangle bounds,
        int startAngle, int arcAngle, String id)
    {
        // The suffix from uniqueTagIdent() is appended to the tag, so each ellipse gets its own
        // tag, whereas the global-setting commands pass a fixed tag string.
        super(parent, snippet, MGrafCommand.ELL, "AtomGrfEllSyntax" + uniqueTagIdent());
        mBounds = bounds;
        mStartAngle = startAngle;
        mArcAngle = arcAngle;
        mId = id;
    }
    
    /**
     * Generates the source line based on the attributes.
     * 
     * Following line is generated:
     * <br>.GRF .ELL «CENTER» «RADIUS» «ANGLE/ANGLE» Id=«IDENT»
     */
    @Override
    String generateLine()
    {
        // if nothing to generate, indicate nothing via null
        if (isEmpty())
            return null;
        StringBuffer result = new StringBuffer();
        result.append(".GRF .ELL ");
        // The centre is derived from the bounds with integer division, e.g. left 10, width 41, top
        // 5, height 20 gives 10+20=30 and 5+10=15, so the point is (30,15).
        result.append(formatPoint(mBounds.getLeft() + mBounds.getWidth()/2,
            mBounds.getTop() + mBounds.getHeight()/2));
        result.append(" ");
        // The radii are half the width and height, truncated. A width of 41 gives 20, so an odd
        // size does not survive a round trip through centre and radius exactly.
        result.append(formatPoint(mBounds.getWidth()/2, mBounds.getHeight()/2));
        // The angle pair is written only when at least one angle is non-zero. Start 0 with arc 90
        // gives " 0/90", and 0/0 writes nothing.
        result.append(mStartAngle == 0 && mArcAngle == 0 ? "" : " " + mStartAngle + "/" + 
            mArcAngle);
        // The Id part is added only when isSet accepts mId.
        result.append(isSet(mId) ? " Id=" + mId : "");
        return result.toString();
    }

    /** The bounding rectangle */
    public Rectangle getBounds()
    {
        return mBounds;
    }

    public boolean isBoundsChanged(Rectangle bounds)
    {
        // Null-safe inequality: null to non-null counts as a change, non-null to a different value
        // or to null counts as a change, and null to null does not.
        if (mBounds == null && bounds != null ||
            mBounds != null && !mBounds.equals(bounds))
        {
            return true;
        }
        return false;
    }
    
    public void setBounds(Rectangle bounds)
    {
        if (isBoundsChanged(bounds))
        {
            // The field must be stored before updateSnippet, because the regenerated line reads
            // the fields. Listeners are notified only after the snippet already reflects the new
            // value.
            mBounds = bounds;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "bounds");
        }
    }

    /** The start angle */
    public int getStartAngle()
    {
        return mStartAngle;
    }

    public boolean isStartAngleChanged(int startAngle)
    {
        if (mStartAngle != startAngle)
            return true;
        return false;
    }
    
    public void setStartAngle(int startAngle)
    {
        if (isStartAngleChanged(startAngle))
        {
            mStartAngle = startAngle;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "startAngle");
        }
    }

    /** The arc angle */
    public int getArcAngle()
    {
        return mArcAngle;
    }

    public boolean isArcAngleChanged(int arcAngle)
    {
        if (mArcAngle != arcAngle)
            return true;
        return false;
    }
    
    public void setArcAngle(int arcAngle)
    {
        if (isArcAngleChanged(arcAngle))
        {
            mArcAngle = arcAngle;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "arcAngle");
        }
    }

    /** The (optional) identifying text */
    public String getId()
    {
        return mId;
    }

    public boolean isIdChanged(String id)
    {
        if (mId == null && id != null ||
            mId != null && !mId.equals(id))
        {
            return true;
        }
        return false;
    }
    
    public void setId(String id)
    {
        if (isIdChanged(id))
        {
            mId = id;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "id");
        }
    }

    /** {@inheritDoc} */
    @Override
    boolean isGlobalValue()
    {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Object getPropertyValue(String propertyName)
    {
        if ("bounds".equals(propertyName))
            return toObject(getBounds());
        else if ("startAngle".equals(propertyName))
            return toObject(getStartAngle());
        else if ("arcAngle".equals(propertyName))
            return toObject(getArcAngle());
        else if ("id".equals(propertyName))
            return toObject(getId());
        else
            return null;
    }

    /**
     * The tests are independent ifs, so an unknown name changes nothing. A value of the wrong type
     * for bounds or id throws ClassCastException from the cast.
     */
    @Override
    public void setPropertyValue(String propertyName, Object value)
    {
        if ("bounds".equals(propertyName))
            setBounds((Rectangle) value);
        if ("startAngle".equals(propertyName))
            setStartAngle(intValue(value));
        if ("arcAngle".equals(propertyName))
            setArcAngle(intValue(value));
        if ("id".equals(propertyName))
            setId((String) value);
    }

    /**
     * Index i of PROPERTY_NAMES, PROPERTY_CLASSES and PROPERTY_CATEGORIES describes the same
     * property, so all three arrays must be reordered together. The getters return these arrays
     * themselves, shared by all callers.
     */
    private static final String[] PROPERTY_NAMES = 
    { 
        "bounds",
        "startAngle",
        "arcAngle",
        "id"
    };
    /**
     * Four null entries, one per property name.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[4]; // empty -> uncategorised
    private static final Class[] PROPERTY_CLASSES = 
    {
        Rectangle.class,
        int.class,
        int.class,
        String.class
    };
    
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
