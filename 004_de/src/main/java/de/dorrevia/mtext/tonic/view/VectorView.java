package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.view.propgroup.VectorProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Segments;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Line color, line type, orientation and segments live in fields of this view rather than in the
 * property map; every other property goes to the superclass.
 */
public abstract class VectorView extends ParentedView
{
    public static enum VectorType
    {
        LINE
    }

    private Color mLineColor;

    private LineType mLineType;

    private Orientation mOrientation;

    private Segments mSegments;

    /**
     * Protected constructor
     * 
     * @param parent the optional parent of this view.
     */
    protected VectorView(ParentedView parent)
    {
        super(parent);
    }

    /**
     * Visits this view with the specified {@link ViewVisitor}.
     * 
     * @param handler the {@link ViewVisitor} to visit this view.
     * @param userData the optional user data that will be passed to the {@link ViewVisitor}.
     * @return {@link ViewVisitorResult}
     */
    @Override
    protected ViewVisitorResult startVisit(ViewVisitor handler, Map userData)
    {
        return handler.visitVectorStart(this, userData);
    }

    @Override
    protected ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult)
    {
        return handler.visitVectorEnd(this, currentResult);
    }

    /**
     * Lets visitors tell vector kinds apart without instanceof checks; LINE is the only kind so
     * far.
     */
    public abstract VectorType getType();

    /**
     * Sets a property to this node.
     * 
     * @param property the property.
     * @param value the new property value.
     * @param <T> the Java type of the property.
     * @param <X> the property group, the property belongs to.
     */
    @Override
    public <T, X extends PropertyGroup> void setProperty(Property<T, X> property, T value)
    {
        // Properties are matched by identity against the VectorProperties constants. Unlike
        // View.setProperty, a null value here is stored and so clears the field.
        if (property == VectorProperties.LINE_COLOR)
        {
            mLineColor = (Color) value;
        }
        else if (property == VectorProperties.LINE_TYPE)
        {
            mLineType = (LineType) value;
        }
        else if (property == VectorProperties.ORIENTATION)
        {
            mOrientation = (Orientation) value;
        }
        else if (property == VectorProperties.SEGMENTS)
        {
            mSegments = (Segments) value;
        }
        else
        {
            super.setProperty(property, value);
        }
    }

    /**
     * Gets a style property from this node.
     * 
     * @param property the property.
     * @param <T> the Java type of the property.
     * @param <X> the property group, the property belongs to.
     * @return the styling property.
     */
    @Override
    public <T, X extends PropertyGroup> T getProperty(Property<T, X> property)
    {
        if (property == VectorProperties.LINE_COLOR)
        {
            return (T) mLineColor;
        }
        else if (property == VectorProperties.LINE_TYPE)
        {
            return (T) mLineType;
        }
        else if (property == VectorProperties.ORIENTATION)
        {
            return (T) mOrientation;
        }
        else if (property == VectorProperties.SEGMENTS)
        {
            return (T) mSegments;
        }
        else
        {
            return super.getProperty(property);
        }
    }

    /**
     * Gets all property names that are defined for this view. This method does not return parent properties - to get
     * these properties, the view's parent must be ask first.
     * 
     * @return all property names that are set on this view.
     */
    @Override
    public Iterator<Property> getPropertyNames()
    {
        // The result lists parent (map) properties first, then the vector properties in
        // VectorProperties.ALL order.
        Iterator<Property> parent = super.getPropertyNames();
        ArrayList<Property> result = new ArrayList<Property>();
        // Ensure parents' properties are added first
        if (parent.hasNext())
        {
            while (parent.hasNext())
            {
                result.add(parent.next());
            }
        }
        for (Property property : VectorProperties.ALL)
        {
            // An unset vector property is left out, so the list holds only properties with a
            // value.
            if (getProperty(property) != null)
            {
                result.add(property);
            }
        }
        return result.iterator();
    }

    /**
     * Allows to completly share the properties of this non root node with another node.
     * 
     * @param view the view to load the properties from.
     */
    protected void shareProperties(View view)
    {
        // After this call the map is the one taken from the given view. The non-null vector fields
        // are then pushed into that view; null fields never clear the other view's values.
        super.shareProperties(view);
        if (mLineColor != null)
        {
            view.setProperty(VectorProperties.LINE_COLOR, mLineColor);
        }
        if (mLineType != null)
        {
            view.setProperty(VectorProperties.LINE_TYPE, mLineType);
        }
        if (mOrientation != null)
        {
            view.setProperty(VectorProperties.ORIENTATION, mOrientation);
        }
        if (mSegments != null)
        {
            view.setProperty(VectorProperties.SEGMENTS, mSegments);
        }
    }
}
