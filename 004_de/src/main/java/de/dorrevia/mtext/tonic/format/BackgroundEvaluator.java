/*
 * Computes the background rectangles that extend a view's background colour into its spacing
 * before and after, as set by the background-through-spacing property. The instance keeps state
 * from one call to the next, so colored views must be passed in layout order from top to bottom.
 * With ALWAYS, both spacing rectangles are returned at once. With AUTO, the after rectangle is
 * held back and is only returned, as the previous rectangle, when the next colored view starts
 * exactly where this one's spacing ends. All rectangles are relative to the view passed in.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.BackgroundRect;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * A class helping to evaluate backgrounds.
 */
public class BackgroundEvaluator
{
    /**
     * Page-relative y where the spacing after the last colored view ends; -1 until a colored view
     * has been seen.
     */
    private int mLastMarginY = -1;
    /**
     * AUTO after-rectangle of the previous view, relative to that view, waiting to learn whether
     * the next view abuts it.
     */
    private BackgroundRect mLastAutoAfterRect = null;
    /**
     * Page-relative y of the view that produced mLastAutoAfterRect, used to shift that rectangle
     * onto the next view.
     */
    private int mLastAutoPosY = 0;
	private Color mLastAutoColor;

    public BackgroundEvaluator()
	{
	}

	/**
	 * Result holder; any of its fields may be null when that area has no rectangle.
	 */
	public static class SpacingBackground
	{
		public BackgroundRect mBeforeRect;
		public BackgroundRect mAfterRect;

		/// for AUTO background : a changed rect of a spacing after area of a preceding paragraph which also should be changed
		public BackgroundRect mPreviousAfterRect;
		/// for AUTO background : a background color for a preceding paragraph
		public Color mPreviousColor;
	}

	/**
	 * Returns null when the view has no background colour or nothing needs drawing.
	 */
	public SpacingBackground computeSpacingBackground(ParentedView view)
	{
		SpacingBackground result = null;
		Color bgColor = view.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
		if (bgColor != null)
		{
			Point size = view.getSize();
			Point position = view.getPosition();
			int posY = position.getY();
			ParentedView parent = view.getParent();
			// Adds the y of each ancestor below the PageView, so posY is relative to the page.
			while (!(parent instanceof PageView))
			{
				Point parentPos = parent.getPosition();
				posY += parentPos.getY();
				parent = parent.getParent();
			}

			BackgroundThroughSpacing bgTSProperty = view.getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
			// Spacing counts only when the property is set and is not NEVER.
			int before = (bgTSProperty != null && bgTSProperty != BackgroundThroughSpacing.NEVER) ?
					ViewPropertiesHandler.getSpaceBeforeDistance(view) : 0;

			int after = (bgTSProperty != null && bgTSProperty != BackgroundThroughSpacing.NEVER) ?
					ViewPropertiesHandler.getSpaceAfterDistance(view) : 0;

			if (before != 0)
			{
				// A view at the very top of its parent draws no before-spacing.
				if (view.getPosition().getY() == 0)
				{
					before = 0;
				}
			}


			// Example: the previous view at y 200, height 80, after 20 gives mLastMarginY 300;
			// this view at y 310 with before 10 matches, and the stored rect at (0,80) shifts by
			// -(310-200) to (0,-30), the same page y 280 seen from this view.
			if (mLastMarginY == posY - before && mLastAutoAfterRect != null)
			{
				Point newPosition = mLastAutoAfterRect.getPosition().translate(0, -(posY - mLastAutoPosY));
				// we need a new instance!!!
				mLastAutoAfterRect = new BackgroundRect(newPosition, mLastAutoAfterRect.getSize());
				result = new SpacingBackground();
				result.mPreviousAfterRect = mLastAutoAfterRect;
				result.mPreviousColor = mLastAutoColor;
			}

			// Cleared on every colored view, so a held rectangle is offered only to the next
			// colored view.
			mLastAutoAfterRect = null;
			mLastAutoColor = null;

			// Example: parent height 500 and view bottom 490 with after 20 give 10.
			int croppedAfter = cropAfter(view, after);

			//
			// Set the new rect
			//
			if (bgTSProperty == BackgroundThroughSpacing.ALWAYS)
			{
				// createBackgroundRect returns null for a zero size, so only one of the two rects
				// may be set.
				if (before > 0 || croppedAfter > 0)
				{
					if (result == null)
					{
						result = new SpacingBackground();
					}
					result.mBeforeRect = createBackgroundRect(0, -before, size.getX(), before);
					result.mAfterRect = createBackgroundRect(0, size.getY(), size.getX(), croppedAfter);
				}
			}
			else if (bgTSProperty == BackgroundThroughSpacing.AUTO)
			{
				// create a space before only if also a preceding element has a background
				if (mLastMarginY == posY - before && before > 0)
				{
					if (result == null)
					{
						result = new SpacingBackground();
					}
					result.mBeforeRect = createBackgroundRect(0, -before, size.getX(), before);
				}
				// Stored rather than returned; it is returned on the next call only if that view
				// abuts this one.
				mLastAutoAfterRect = createBackgroundRect(0, size.getY(), size.getX(), croppedAfter);
				mLastAutoColor = bgColor;
				mLastAutoPosY = posY;
			}
			// Uses the uncropped after, so the abutment check matches the full spacing distance.
			mLastMarginY = posY + size.getY() + after;
		}
		return result;
	}

	private BackgroundRect createBackgroundRect(int posX, int posY, int sizeX, int sizeY)
	{
		// A zero width or height yields null instead of an empty rectangle.
		if (sizeX != 0 && sizeY != 0)
		{
			return new BackgroundRect(Point.valueOf(posX, posY), Point.valueOf(sizeX, sizeY));
		}
		return null;
	}

    private int cropAfter(ParentedView element, int after)
	{
		// Room left below the view inside its parent, which caps the after-spacing.
		int maxY = element.getParent().getSize().getY();
		int currentY = element.getPosition().getY() + element.getSize().getY();
		return Math.min(maxY - currentY, after);
	}
}
