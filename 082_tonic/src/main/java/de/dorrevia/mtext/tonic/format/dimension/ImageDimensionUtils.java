/*
 * Static helpers that turn a target area and an aspect ratio (width divided by height) into an
 * image size, and check one size against a limit. calculateImageSize picks a fit strategy
 * depending on which target sides are positive, and delegates to calculateDimensions,
 * calculateHeight and calculateWidth.
 */
package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Stores helper methods for image dimension calculation.
 *
 */
public class ImageDimensionUtils {

    /**
     * Returned when the height is 0, so no ratio can be formed.
     */
    public static final double INVALID_ASPECT_RATIO = 0.0;

    /**
     * With both sides positive, the image is fitted inside the box and maxSize is not consulted.
     * With only the width positive, the height follows from the ratio; if it exceeds maxSize, the
     * height is capped and the width recomputed. The height-only case mirrors this. With neither
     * side positive, the inputs are returned unchanged, and a null maxSize disables the capping.
     */
    public static Point calculateImageSize(int xSize, int ySize, double originalAspectRatio, Point maxSize) {
        if (ySize > 0 && xSize > 0) {
            Point newDimensions = calculateDimensions(xSize, ySize, originalAspectRatio);
            xSize = newDimensions.getX();
            ySize = newDimensions.getY();
        } else if (xSize > 0) {
            ySize = calculateHeight(xSize, originalAspectRatio);

            if (maxSize != null && ySize > maxSize.getY()) {
                // limit the height derived from the width to the maximum size
                ySize = maxSize.getY();
                xSize = calculateWidth(ySize, originalAspectRatio);
            }
        } else if (ySize > 0) {
            xSize = calculateWidth(ySize, originalAspectRatio);

            if (maxSize != null && xSize > maxSize.getX()) {
                xSize = maxSize.getX();
                ySize = calculateHeight(xSize, originalAspectRatio);
            }
        }
        return Point.valueOf(xSize, ySize);
    }

    public static Point calculateDimensions(int width, int height, double originalAspectRatio) {
        int usedWidth;
        int usedHeight;

        double givenRatio = calculateAspectRatio(width, height);

        // A target wider than the image ratio keeps the full height and narrows the width, so 4000
        // x 2000 (ratio 2.0) at ratio 1.5 gives 3000 x 2000; otherwise the width is kept, so 3000
        // x 3000 gives 3000 x 2000.
        if (givenRatio > originalAspectRatio) { // calculate new width
            usedHeight = height;
            usedWidth = calculateWidth(usedHeight, originalAspectRatio);
        } else { // calculate new height
            usedWidth = width;
            usedHeight = calculateHeight(usedWidth, originalAspectRatio);
        }
        return Point.valueOf(usedWidth, usedHeight);
    }

    public static int calculateHeight(int requiredWidth, double originalAspectRatio) {
        // Truncates toward zero; with a ratio of 0.0 the division yields infinity, which the int
        // cast turns into Integer.MAX_VALUE.
        return (int)(requiredWidth / originalAspectRatio);
    }

    public static int calculateWidth(int height, double originalAspectRatio) {
        return (int)(height * originalAspectRatio);
    }

    public static double calculateAspectRatio(UnitValue width, UnitValue height) {
        // The fallback 0 passed here means a missing height leads to INVALID_ASPECT_RATIO.
        int widthValue = FormatterUtils.getUnitMptValue(width, 0);
        int heightValue = FormatterUtils.getUnitMptValue(height, 0);
        return calculateAspectRatio(widthValue, heightValue);
    }

    public static double calculateAspectRatio(int width, int height) {
        if (height != 0) {
            return (double)width / (double)height;
        }
        return INVALID_ASPECT_RATIO;
    }

    /**
     * True only when both sizes are given and the validated size fits within the limit on both
     * axes; equal sizes count as valid, and a null argument gives false.
     */
    public static boolean isValidSize(Point limitSize, Point validatedSize) {
        if (limitSize != null && validatedSize != null) {
            boolean isInvalidSize = limitSize.getX() < validatedSize.getX();
            isInvalidSize = isInvalidSize || limitSize.getY() < validatedSize.getY();
            return !isInvalidSize;
        } else {
            return false;
        }
    }
}
