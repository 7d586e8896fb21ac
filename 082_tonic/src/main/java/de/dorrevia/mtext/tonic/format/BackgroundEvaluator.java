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
 * Encapsulates the creation of background elements in regard of the property thrSpace.
 */
public class BackgroundEvaluator {

    /**
     * These fields carry state between calls, so views must be passed in layout order.
     * mLastMarginY is the absolute Y where the previous element's spacing after ended; it is -1
     * before the first call.
     */
    private int mLastMarginY = -1;
    private BackgroundRect mLastAutoAfterRect = null;
    private int mLastAutoPosY = 0;
    private Color mLastAutoColor;

    /**
     * Computes for the given view the background elements for the area before and after.
     */
    public SpacingBackground computeSpacingBackground(ParentedView view) {
        SpacingBackground result = null;
        Color bgColor = view.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
        if (bgColor != null) {

            // calculate the absolute position of the bounding box and the spacing distances
            Point size = view.getSize();
            Point position = view.getPosition();
            int posY = position.getY();
            ParentedView parent = view.getParent();
            // Sums parent offsets to get the absolute Y; the view needs a PageView ancestor.
            while (!(parent instanceof PageView)) {
                Point parentPos = parent.getPosition();
                posY += parentPos.getY();
                parent = parent.getParent();
            }
            BackgroundThroughSpacing bgTSProperty = view.getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
            // spaceBefore and spaceAfter are only applied when thrSpace is set and not NEVER
            int before = bgTSProperty != null && bgTSProperty != BackgroundThroughSpacing.NEVER ? ViewPropertiesHandler.getSpaceBeforeDistance(view) : 0;
            int after = bgTSProperty != null && bgTSProperty != BackgroundThroughSpacing.NEVER ? ViewPropertiesHandler.getSpaceAfterDistance(view) : 0;

            // Tests the view's own relative Y, not the absolute posY.
            if (before != 0 && view.getPosition().getY() == 0) {
                // we have probably a new page or column, so do not apply spaceBefore
                before = 0;
            }
            // check for AFTER rect
            if (mLastMarginY == (posY - before) && mLastAutoAfterRect != null) {
                // the last after rect directly adjoins this element -> move it relative to this element
                Point newPosition = mLastAutoAfterRect.getPosition().translate(0, -(posY - mLastAutoPosY));
                mLastAutoAfterRect = new BackgroundRect(newPosition, mLastAutoAfterRect.getSize());
                // set the result only now to avoid initialization when never used
                result = new SpacingBackground();
                result.mPreviousAfterRect = mLastAutoAfterRect;
                result.mPreviousColor = mLastAutoColor;

            }
            // A pending after rect is offered to the next element only, whether or not that
            // element adjoins it.
            mLastAutoAfterRect = null;
            mLastAutoColor = null;

            // Limits the spacing after to the room left in the parent, e.g. parent height 500,
            // element ending at 480 and after 30 give 20.
            int croppedAfter = cropAfter(view, after);
            // check kind of mode
            if (bgTSProperty == BackgroundThroughSpacing.ALWAYS) {
                if (before > 0 || croppedAfter > 0) {
                    if (result == null)
                        result = new SpacingBackground();
                    result.mBeforeRect = createBackgroundRect(0, -before, size.getX(), before);
                    result.mAfterRect = createBackgroundRect(0, size.getY(), size.getX(), croppedAfter);
                }

            } else if (bgTSProperty == BackgroundThroughSpacing.AUTO) {
                // add before if there is no margin between this and the last element
                if (mLastMarginY == (posY - before) && before > 0) {
                    if (result == null)
                        result = new SpacingBackground();
                    result.mBeforeRect = createBackgroundRect(0, -before, size.getX(), before);
                }
                // afterwards set the last after
                mLastAutoAfterRect = createBackgroundRect(0, size.getY(), size.getX(), croppedAfter);
                mLastAutoColor = bgColor;
                mLastAutoPosY = posY;
            }

            // Uses the uncropped after, so the next adjoining check compares against the full
            // spacing.
            mLastMarginY = posY + size.getY() + after;
        }
        return result;
    }

    private BackgroundRect createBackgroundRect(int posX, int posY, int sizeX, int sizeY) {
        BackgroundRect result;
        // Returns null for zero width or height, so any SpacingBackground field may be null.
        if (sizeX == 0 || sizeY == 0)
            result = null;
        else
            result = new BackgroundRect(Point.valueOf(posX, posY), Point.valueOf(sizeX, sizeY));
        return result;
    }

    private int cropAfter(ParentedView element, int after) {
        int maxY = element.getParent().getSize().getY();
        int currentY = element.getPosition().getY() + element.getSize().getY();
        return Math.min(maxY - currentY, after);
    }

    /**
     * A SpacingBackground defines two background elements, which could lie in the
     * area before and behind the related element of the spacing background representation.
     */
    public static class SpacingBackground {
        public BackgroundRect mBeforeRect;
        public BackgroundRect mAfterRect;
        public BackgroundRect mPreviousAfterRect;
        public Color mPreviousColor;
    }

}
