package de.dorrevia.mtext.format.util;

import de.dorrevia.mtext.format.render.IFPainterFeatureInfo;
import de.dorrevia.mtext.util.math.Geometry;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

/**
 * Utility class to uniform the painting of a rectangular picture using different methods
 * regarding aspect ratio and rotation.
 */
public class DrawImageUtil {

  private DrawImageUtil() {}

  /**
   * Result of a drawImage operation. The caller may need additional information
   * about the execution, e.g. to handle the case if rotation is not supported. This class
   * provides these additional informations.
   */
  public static class DrawImageResult {

    /** flag indicating that rotation was not possible, so the image has been drawn unrotated */
    private final boolean mUnsupportedRotation;

    /** transform object if rotation was required */
    private final AffineTransform mTransformRotation;

    /**
     * Create a new instance for accessing information about an executed drawImage call.
     *
     * @param unsupportedRotation Flag indicating that rotation was not possible, the image has been drawn unrotated
     * @param transformRotation Transform object for rotation, may be null in some cases, then it is not needed.
     */
    public DrawImageResult(boolean unsupportedRotation, AffineTransform transformRotation) {
      mUnsupportedRotation = unsupportedRotation;
      mTransformRotation = transformRotation;
    }

    /**
     * Query method for accessing the field @see #mUnsupportedRotation.
     *
     * @return the mUnsupportedRotation
     */
    public boolean isUnsupportedRotation() {
      return mUnsupportedRotation;
    }

    /**
     * Query method for accessing the field @see #mTransformRotation, the transform will be null
     * if no rotation was executed (not required or not possible).
     *
     * @return the mTransformRotation
     */
    public AffineTransform getTransformRotation() {
      return mTransformRotation;
    }

  }

  /**
   * @see org.apache.fop.render.intermediate.IFPainter#drawImage(String, Rectangle)
   *
   * @param paint The IF painter instance
   * @param image The image, either an URI string or an image object
   * @param rect The rectangle to draw in, maintaining aspect ratio for rotated images is done even if keepRatio is false
   * @param rotationAngle The image rotation angle in whole degrees
   * @param keepRatio true, if aspect ratio should be kept
   * @param moveOrigin true, if the origin shall be moved when placing image with kept ratio
   * @param originalWidth Original with of the image to draw
   * @param originalHeight Original height of the image to draw
   * @return Object containing additional information about the execution of this method
   * @throws IFException if any problems occur
   */
  public static DrawImageResult drawImage(IFPainter paint, Object image, Rectangle rect, int rotationAngle,
                                          boolean keepRatio, boolean moveOrigin, int originalWidth, int originalHeight)
      throws IFException {

    boolean unsupportedRotation = false;
    AffineTransform transformRotation = null;

    // Painters without feature info are treated as supporting every rotation.
    if (paint instanceof IFPainterFeatureInfo) {
      IFPainterFeatureInfo featureInfo = (IFPainterFeatureInfo)paint;

      // Rotation counts as unsupported only when arbitrary angles are unsupported and either
      // quarter turns are unsupported too or the angle is not a multiple of 90. Example: on a
      // painter with quarter turns only, 180 is supported and 45 is not.
      unsupportedRotation = featureInfo.isUnsupportedFeature(IFPainterFeatureInfo.Feature.IMAGE_ROTATION_ANY) &&
          (featureInfo.isUnsupportedFeature(IFPainterFeatureInfo.Feature.IMAGE_ROTATION_90) || ((rotationAngle % 90) != 0));

      if (rotationAngle != 0) {
        // For a non-zero angle the painter may still reject this particular image.
        unsupportedRotation = unsupportedRotation
            || featureInfo.isUnsupportedFeature(IFPainterFeatureInfo.Feature.IMAGE_ROTATION_ANY, image);
      }
    }

    /* if height or width are not set, use the dimensions of the picture itself */
    if (rect.width <= 0) rect.width = originalWidth;
    // Both fallbacks write into the caller's Rectangle, so the caller sees the substituted size.
    if (rect.height <= 0) rect.height = originalHeight;

    if ((rotationAngle != 0) && !unsupportedRotation) { // rotation is required
      // With keepRatio the ratio comes from the image itself, otherwise from the target area.
      int w = keepRatio ? originalWidth : rect.width;  // original picture dimensions for ratio calculations
      int h = keepRatio ? originalHeight : rect.height;

      // Java's remainder keeps the sign, so this matches 90 and 270 but not -90.
      if (!keepRatio && ((rotationAngle % 180) == 90)) {  // if alignment to short side, rotate picture by view box
        int tmp = w;
        w = h;
        h = tmp;
      }

      // Height over width, e.g. 200 wide and 100 high gives 0.5.
      double ratio = (double)h/(double)w;   // aspect ratio to use
      rect = Geometry.getInnerRectangleSize(rect, rotationAngle, ratio, !keepRatio || moveOrigin);

      // The rounded centre of the adjusted rectangle is the pivot, so (10, 20, 100, 50) turns
      // about (60, 45). The angle is negated before conversion to radians.
      transformRotation = AffineTransform.getRotateInstance((-rotationAngle * Math.PI/180), Math.round(rect.x + rect.width/2.0),
          Math.round(rect.y + rect.height/2.0));
      // Opened only under the same condition that closes it after drawing, so groups stay
      // balanced.
      paint.startGroup(transformRotation);

    } else if (keepRatio) { // no rotation, only maintain ratio
      rect = DrawImageUtil.maintainRatio(rect.x, rect.y, rect.width, rect.height, moveOrigin,
          originalWidth, originalHeight);
    }
    // A String is handed to the URI overload, anything else to the object overload.
    if (image instanceof String) {
      paint.drawImage((String)image, rect);
    } else {
      paint.drawImage(image, rect);
    }

    if ((rotationAngle != 0) && !unsupportedRotation) {
      paint.endGroup();
    }

    // The transform stays null whenever no rotated group was opened.
    return new DrawImageResult(unsupportedRotation, transformRotation);
  }

  /**
   * Helper method to adapt a rectangle dimension to fit a real height/width ratio of a given
   * figure keeping it inside the given rectangle.
   *
   * @param x Start x
   * @param y Start y
   * @param width Target width
   * @param height Target height
   * @param moveOrigin true, if startX and startY should be moved to fill the box of the image.
   * @param originalWidth Real width of the graphics object aligned in the rectangle
   * @param originalHeight Real height of the graphics object aligned in the rectangle
   *
   * @return The moved/scaled rectangle depending on the given parameters
   */
  public static Rectangle maintainRatio(int x, int y, int width, int height, boolean moveOrigin, int originalWidth, int originalHeight) {

    // avoid an empty target area
    if (width <= 0) width = 1;
    if (height <= 0) height = 1;

    double oriW = originalWidth;
    double oriH = originalHeight;

    /* ratio from area width to original image width */
    double wr = width / oriW;

    /* ratio from area height to original image height */
    double hr = height / oriH;

    // The smaller ratio decides the scale. Example: an area of 200 x 100 and an image of 400 x 100
    // give wr 0.5 and hr 1.0, so the height becomes 50 and, with moveOrigin, y moves down by 25.
    // Equal ratios take the else branch and recompute the height to about the same value.
    if (wr > hr) { // height limits the scaling, shrink the width accordingly

      // The cast truncates, so the result may be one unit short of the exact scaled size.
      int newWidth = (int)(hr * oriW);

      if (moveOrigin) { // move to final starting column of cutted picture
        // Centres the image horizontally. With an odd difference the extra unit ends up on the
        // right.
        x += ((width - newWidth) / 2);
      }

      width = newWidth;

    } else { // width limits the scaling, shrink the height accordingly

      int newHeight = (int)(wr * oriH);

      if (moveOrigin) { // move to final starting row of cutted picture
        y += ((height - newHeight) / 2);
      }

      height = newHeight;
    }

    return new Rectangle(x, y, width, height);
  }
}
