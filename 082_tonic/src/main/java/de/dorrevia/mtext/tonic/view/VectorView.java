/*
 * Holds four vector-specific properties (line color, line type, orientation, segments) in
 * dedicated fields rather than in the inherited property storage. setProperty and getProperty
 * route exactly these four keys to the fields and pass every other key to the superclass, so
 * callers use one property API for both kinds. getPropertyNames and shareProperties merge the two
 * sources, listing or copying only the vector fields that are non-null. The visitor hooks report
 * the view through the vector-specific callbacks, and subclasses name their concrete shape through
 * getType.
 */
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

public abstract class VectorView extends ParentedView
{
	/**
	 * A null field means the property is unset; getPropertyNames omits it and shareProperties does
	 * not copy it.
	 */
	private Color mLineColor;
	private LineType mLineType;
	private Orientation mOrientation;
	private Segments mSegments;
	
	protected VectorView(ParentedView parent)
	{
		super(parent);
	}

	/**
	 * View.accept calls this first, then visits children only on CONTINUE, and calls endVisit from
	 * its finally block.
	 */
	protected ViewVisitorResult startVisit(ViewVisitor handler, Map userData)
	{
		return handler.visitVectorStart(this, userData);
	}

	protected ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult)
	{
		return handler.visitVectorEnd(this, currentResult);
	}

	public abstract VectorType getType();
	
	public enum VectorType
	{
		LINE
	}
	
	@SuppressWarnings("unchecked")
	public <T, X extends PropertyGroup> void setProperty(Property<T, X> property, T value)
	{
		// Keys are matched by reference identity, so only the VectorProperties constants reach the
		// fields; unlike View.setProperty, a null value is stored here and so clears the field.
		if (property == VectorProperties.LINE_COLOR)
			mLineColor = (Color) value;
		else if (property == VectorProperties.LINE_TYPE)
			mLineType = (LineType) value;
		else if (property == VectorProperties.ORIENTATION)
			mOrientation = (Orientation) value;
		else if (property == VectorProperties.SEGMENTS)
			mSegments = (Segments) value;
		else
			super.setProperty(property, value);
	}
	
	@SuppressWarnings("unchecked")
	public <T, X extends PropertyGroup> T getProperty(Property<T, X> property)
	{
		if (property == VectorProperties.LINE_COLOR)
			return (T)mLineColor;
		else if (property == VectorProperties.LINE_TYPE)
			return (T)mLineType;
		else if (property == VectorProperties.ORIENTATION)
			return (T)mOrientation;
		else if (property == VectorProperties.SEGMENTS)
			return (T)mSegments;
		else
			return super.getProperty(property);
	}
	
	public Iterator<Property> getPropertyNames()
	{
		// The result is a new list holding the superclass names first, then each
		// VectorProperties.ALL entry whose getProperty value is non-null.
		Iterator<Property> parent = super.getPropertyNames();
		
		ArrayList<Property> result = new ArrayList<Property>();
				
		if (parent.hasNext())
		{
			while(parent.hasNext())
				result.add(parent.next());
		}

		for (Property p : VectorProperties.ALL)
		{
			if (getProperty(p) != null)
				result.add(p);
		}
		
		return result.iterator();
	}
	
	protected void shareProperties(View view)
	{
		// The superclass handling runs first; afterwards each non-null vector field is set on the
		// given view, so unset fields leave the view's own values unchanged.
		super.shareProperties(view);

		if (mLineColor != null)
			view.setProperty(VectorProperties.LINE_COLOR, mLineColor);
		
		if (mLineType != null)
			view.setProperty(VectorProperties.LINE_TYPE, mLineType);

		if (mOrientation != null)
			view.setProperty(VectorProperties.ORIENTATION, mOrientation);

		if (mSegments != null)
			view.setProperty(VectorProperties.SEGMENTS, mSegments);
	}
}
