/*
 * Keeps a layout region's position as four edge anchors and mirrors its size in separate WIDTH and
 * HEIGHT values, measured in MPT. getBounds turns the anchors into a rectangle relative to a
 * parent's width and height through getRelativePosition. setBounds and updateAnchor turn a
 * rectangle back into anchors while keeping each anchor's side. The overridden set keeps anchors
 * and size in step after a property that already held a value changes, clamping the result inside
 * the root's bounds. Internal writes go through super.set so they do not re-enter that logic.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.draw2d.geometry.PrecisionRectangle;

public class RegionModel extends AbstractBoundsModel
{
	public static final int REGION_NEW_SIZE = 72000;
	/**
	 * Default smallest width and height a region is clamped to, used by the two-argument setBounds
	 * and by every clamp in set.
	 */
	private static final int REGION_MIN_SIZE = 1000;

	/**
	 * Only supplies the additional property names that getPropertyNames appends to the base list.
	 */
	RegionAdditionalProperties mAdditionalProperties = new RegionAdditionalProperties();
	
    public RegionModel()
    {
        super(new RegionProperties());
    }
	
    /**
     * Builds the region rectangle from its anchors; only the parent's width and height enter, so
     * the result starts at the parent's origin. Example: parent width 100000, left SAME 10000 and
     * right SAME 20000 give x 10000 and width 100000 - 20000 - 10000 = 70000.
     */
    public PrecisionRectangle getBounds(AbstractBoundsModel parent)
	{
		RegionAnchor left = (RegionAnchor) get(RegionProperties.LEFT);
		RegionAnchor top = (RegionAnchor) get(RegionProperties.TOP);
		RegionAnchor right = (RegionAnchor) get(RegionProperties.RIGHT);
		RegionAnchor bottom = (RegionAnchor) get(RegionProperties.BOTTOM);

		PrecisionRectangle parentBounds = parent.getBounds(null);
		int l = getRelativePosition(left, parentBounds.width, false);
		int t = getRelativePosition(top, parentBounds.height, false);
		int r = getRelativePosition(right, parentBounds.width, true);
		int b = getRelativePosition(bottom, parentBounds.height, true);
		return new PrecisionRectangle(l, t, r - l, b - t);
	}

	/**
	 * Clamps bounds in place, so the caller's rectangle is changed, then writes all four anchors
	 * and both sizes and fires a single change event. The values are written with super.set so the
	 * reconciling logic in set does not run on each partial update.
	 */
	public void setBounds(AbstractBoundsModel parent, PrecisionRectangle bounds, int minSize)
	{
		PrecisionRectangle parentBounds = parent.getBounds(null);
		checkBoundsInsideParent(bounds, parentBounds, minSize);
		
		// Each anchor keeps its existing side; a missing anchor becomes a SAME anchor.
		super.set(RegionProperties.LEFT, updateAnchor(bounds.x, (RegionAnchor) get(RegionProperties.LEFT), parentBounds.width, false));
		super.set(RegionProperties.TOP, updateAnchor(bounds.y, (RegionAnchor) get(RegionProperties.TOP), parentBounds.height, false));
		super.set(RegionProperties.RIGHT, updateAnchor(bounds.x + bounds.width, (RegionAnchor) get(RegionProperties.RIGHT), parentBounds.width, true));
		super.set(RegionProperties.BOTTOM, updateAnchor(bounds.y + bounds.height, (RegionAnchor) get(RegionProperties.BOTTOM), parentBounds.height, true));
		
		super.set(RegionAdditionalProperties.HEIGHT, UnitValue.valueOf(bounds.height(), Unit.MPT));
		super.set(RegionAdditionalProperties.WIDTH, UnitValue.valueOf(bounds.width(), Unit.MPT));
		
		firePropertiesChanged(true);
	}
	
	public void setBounds(AbstractBoundsModel parent, PrecisionRectangle bounds)
	{
		setBounds(parent, bounds, REGION_MIN_SIZE);
	}

	private void checkBoundsInsideParent(PrecisionRectangle bounds, PrecisionRectangle parent, int minSize)
	{
		checkHorizontalLimits(bounds, parent, minSize);
		checkVerticalLimits(bounds, parent, minSize);
	}
	
	private boolean checkMinWidth(PrecisionRectangle bounds, int minSize)
	{
		if (bounds.width < minSize)
		{
			bounds.setWidth(minSize);
			return false;
		}
		return true;
	}
	
	private boolean checkMinHeight(PrecisionRectangle bounds, int minSize)
	{
		if (bounds.height < minSize)
		{
			bounds.setHeight(minSize);
			return false;
		}
		return true;
	}
	
	/**
	 * Shrinks or moves bounds so it fits horizontally inside parent, and returns false if anything
	 * changed. Example: parent x 0 and width 100000 with bounds x -5000 and width 30000 give x 0
	 * and width 25000; bounds x 120000 gives x 99000 and width 1000 when minSize is 1000.
	 */
	private boolean checkHorizontalLimits(PrecisionRectangle bounds, PrecisionRectangle parent, int minSize)
	{
		boolean result = checkMinWidth(bounds, minSize);

		int dX = parent.x - bounds.x;
		int xMax = parent.x + parent.width;
		
		if (dX > 0)
		{
			bounds.setX(parent.x);
			bounds.setWidth(bounds.width - dX);
			result = false;
		}
		if (bounds.x > xMax)
		{
			bounds.setX(xMax - minSize);
			bounds.setWidth(minSize);
			result = false;
		}
		// Cuts a region that overruns the right edge back so it ends at the parent's width.
		if (bounds.width + bounds.x > xMax)
		{
			bounds.setWidth(parent.width - bounds.x);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Vertical counterpart of checkHorizontalLimits, with the same steps in the same order and the
	 * same return rule.
	 */
	private boolean checkVerticalLimits(PrecisionRectangle bounds, PrecisionRectangle parent, int minSize)
	{
		boolean result = checkMinHeight(bounds, minSize);

		int dY = parent.y - bounds.y;
		int yMax = parent.y + parent.height;

		if (dY > 0)
		{
			bounds.setHeight(bounds.height - dY);
			bounds.setY(parent.y);
			result = false;
		}
		if (bounds.y > yMax)
		{
			bounds.setY(yMax - minSize);
			bounds.setHeight(minSize);
			result = false;
		}
		if (bounds.height + bounds.y > yMax)
		{
			bounds.setHeight(parent.height - bounds.y);
			result = false;
		}		
		return result;
	}

    /**
     * Callers cast anchor values to RegionAnchor, so a String stored for such a property comes
     * back as null and is read as the parent edge instead of failing the cast.
     */
    public <T> T get(Property<T> property)
    {
    	// Ignore String values of properties which are not of type String
        T t = super.get(property);
        if (t instanceof String && !property.getType().equals(String.class))
        	t = null;
        return t;
    }
	
	/**
	 * A property that was null before, or held a filtered String, is simply stored, so initial
	 * loading does no reconciling. Otherwise width, height and anchors are brought back into
	 * agreement against the root's bounds. A change event fires in both cases.
	 */
	public <T> void set(Property<T> property, T value)
	{
		boolean propertyNotNull = get(property) != null;
		
		super.set(property, value);
		
		if (propertyNotNull)
		{
			// Both the parent limits and the region rectangle are taken from the root, and
			// regionBounds already reflects the newly stored value.
			PrecisionRectangle parentBounds = ((AbstractBoundsModel) getRoot()).getBounds(null);
			PrecisionRectangle regionBounds = getBounds((AbstractBoundsModel) getRoot());
			
			if (property.equals(RegionAdditionalProperties.WIDTH))
			{
				// Example: a region at x 10000 with width 50000 and a new WIDTH of 60000 gives a
				// difference of 10000, so the right edge moves to 70000 while the left edge stays
				// put.
				int widthDifference = ((UnitValue)value).getMpt() - regionBounds.width();
				// If width value is updated, update right anchor
				if (widthDifference != 0)
					super.set(RegionProperties.RIGHT, updateAnchor(regionBounds.x +  regionBounds.width + widthDifference, (RegionAnchor) get(RegionProperties.RIGHT), parentBounds.width, true));
				// Check new bounds
				regionBounds = getBounds((AbstractBoundsModel) getRoot());
				// If the resized region no longer fits, regionBounds has been clamped in place,
				// and its width and right edge are written back.
				if (!checkHorizontalLimits(regionBounds, parentBounds, REGION_MIN_SIZE))
				{
					super.set(RegionAdditionalProperties.WIDTH, UnitValue.valueOf(regionBounds.width(), Unit.MPT));
					super.set(RegionProperties.RIGHT, updateAnchor(regionBounds.x + regionBounds.width, (RegionAnchor) get(RegionProperties.RIGHT), parentBounds.width, true));
				}
			}
			if (property.equals(RegionAdditionalProperties.HEIGHT))
			{
				int heightDifference = ((UnitValue)value).getMpt() - regionBounds.height();
				// If height value is updated, update bottom anchor
				if (heightDifference != 0)
					super.set(RegionProperties.BOTTOM, updateAnchor(regionBounds.y +  regionBounds.height + heightDifference, (RegionAnchor) get(RegionProperties.BOTTOM), parentBounds.height, true));
				// Check new bounds
				regionBounds = getBounds((AbstractBoundsModel) getRoot());
				if (!checkVerticalLimits(regionBounds, parentBounds, REGION_MIN_SIZE))
				{
					super.set(RegionAdditionalProperties.HEIGHT, UnitValue.valueOf(regionBounds.height(), Unit.MPT));
					super.set(RegionProperties.BOTTOM, updateAnchor(regionBounds.y + regionBounds.height, (RegionAnchor) get(RegionProperties.BOTTOM), parentBounds.height, true));
				}
			}
			// Only anchor values reach this branch, so it never overlaps the WIDTH or HEIGHT
			// branches above.
			if (value instanceof RegionAnchor)
			{
				// When an anchor is updated let the opposing anchor side stay in distance and update width or height value
				if (property.equals(RegionProperties.TOP) || property.equals(RegionProperties.BOTTOM))
				{
					super.set(RegionAdditionalProperties.HEIGHT, UnitValue.valueOf(regionBounds.height(), Unit.MPT));
					regionBounds = getBounds((AbstractBoundsModel) getRoot());
					// A clamp here may also have moved the top, so both anchors and the height are
					// rewritten.
					if (!checkVerticalLimits(regionBounds, parentBounds, REGION_MIN_SIZE))
					{
						super.set(RegionProperties.TOP, updateAnchor(regionBounds.y, (RegionAnchor) get(RegionProperties.TOP), parentBounds.height, false));
						super.set(RegionProperties.BOTTOM, updateAnchor(regionBounds.y + regionBounds.height, (RegionAnchor) get(RegionProperties.BOTTOM), parentBounds.height, true));
						super.set(RegionAdditionalProperties.HEIGHT, UnitValue.valueOf(regionBounds.height(), Unit.MPT));
					}
				}
				else
				{
					// If left or right is set update the width value
					super.set(RegionAdditionalProperties.WIDTH, UnitValue.valueOf(regionBounds.width(), Unit.MPT));
					regionBounds = getBounds((AbstractBoundsModel) getRoot());
					if (!checkHorizontalLimits(regionBounds, parentBounds, REGION_MIN_SIZE))
					{
						super.set(RegionProperties.LEFT, updateAnchor(regionBounds.x, (RegionAnchor) get(RegionProperties.LEFT), parentBounds.width, false));
						super.set(RegionProperties.RIGHT, updateAnchor(regionBounds.x + regionBounds.width, (RegionAnchor) get(RegionProperties.RIGHT), parentBounds.width, true));
						super.set(RegionAdditionalProperties.WIDTH, UnitValue.valueOf(regionBounds.width(), Unit.MPT));
					}
				}
			}
		}
		
		firePropertiesChanged(true);
	}
	
	/**
	 * Reverses getRelativePosition by turning an absolute position into a distance from the
	 * anchor's side; OPPOSITE anchors stay OPPOSITE and missing ones become SAME. Example: a right
	 * (inverse) SAME anchor at position 75000 in width 100000 gets distance 25000.
	 */
	private RegionAnchor updateAnchor(int newPosition, RegionAnchor anchor, int parentWidth, boolean inverse)
	{
		if (anchor == null || AnchorSide.SAME.equals(anchor.getAnchorSide()))
			return new RegionAnchor(UnitValue.valueOf(inverse ? parentWidth - newPosition : newPosition, Unit.MPT), AnchorSide.SAME);
		else
			return new RegionAnchor(UnitValue.valueOf(inverse ? newPosition : parentWidth - newPosition, Unit.MPT), AnchorSide.OPPOSITE);
	}

	/**
	 * Turns an anchor into a position from the parent's start; inverse marks right and bottom,
	 * whose SAME distance counts from the far edge. A missing anchor lies on the parent edge on
	 * its own side: 0 for left or top, and the full width for right or bottom.
	 */
	private int getRelativePosition(RegionAnchor anchor, int parentWidth, boolean inverse)
	{
		if (anchor == null)
			return inverse ? parentWidth : 0;
		else
		{
			int mpt = anchor.getDistance().getMpt();
			if (AnchorSide.OPPOSITE.equals(anchor.getAnchorSide()))
				return inverse ? mpt : parentWidth - mpt;
			else
				return inverse ? parentWidth - mpt : mpt;
		}
	}
	
	/**
	 * Builds a new array on each call, with the base names first and the additional names after
	 * them.
	 */
	public Property[] getPropertyNames()
	{
		ArrayList<Property> arrayList = new ArrayList<Property>();
		arrayList.addAll(Arrays.asList(super.getPropertyNames()));
		arrayList.addAll(Arrays.asList(mAdditionalProperties.getPropertyNames()));
        Property[] propertyNames = arrayList.toArray(new Property[arrayList.size()]);
        return propertyNames;
	}

	/**
	 * Recomputes WIDTH and HEIGHT from the current anchors against the given parent, without
	 * clamping and without firing a change event.
	 */
	public void updateAdditionalProperties(AbstractBoundsModel parent)
	{
		PrecisionRectangle bounds = getBounds(parent);
		super.set(RegionAdditionalProperties.HEIGHT, UnitValue.valueOf(bounds.height(), Unit.MPT));
		super.set(RegionAdditionalProperties.WIDTH, UnitValue.valueOf(bounds.width(), Unit.MPT));
	}
}
