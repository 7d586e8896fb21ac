package de.dorrevia.mtext.unpaintable;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Objects;

/**
 * The class to handle several geometry-related operations because {@link UnpaintableEvaluatingGraphics2D} and
 * {@link OcclusionCullingGraphics2D} have identical demands in this point.
 */
final class UnpaintableGeometryHelper {
  // Within this distance rectangular shapes aren't considered nonrectangular
  private static final double TOLERANCE_CLIPPING_IN_PIXELS = 0.25;
  // The default font used when no font has been set
  private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

  // The four compass directions as defined by a "direction pill box".
  private static final int DIRECTION_RIGHT = 1,
          DIRECTION_LEFT = 2,
          DIRECTION_DOWN = 4,
          DIRECTION_UP = 8,
          DIRECTION_FORBIDDEN = 16,
          DIRECTIONS_HORIZONTAL = DIRECTION_LEFT + DIRECTION_RIGHT,
          DIRECTIONS_VERTICAL = DIRECTION_UP + DIRECTION_DOWN,
          DIRECTIONS_ALL = DIRECTIONS_HORIZONTAL + DIRECTIONS_VERTICAL + DIRECTION_FORBIDDEN;

  /**
   * The current transform.
   */
  private final AffineTransform mTransform;

  /**
   * The current stroke.
   */
  private Stroke mStroke;

  /**
   * The simplified stroke used for the {@link #hit(Rectangle, Shape, boolean)} stuff.
   */
  private Stroke mSimplifiedStroke;

  /**
   * The current font.
   */
  private Font mFont;

  /**
   * The current clip in device space.
   */
  private Area mClip;

  /**
   * Creates a new instance where the initial transformation is the identity, the initial stroke is a default
   * {@link BasicStroke}, the initial font is {@code null} which by default means {@code Dialog} and the initial
   * clip is {@code null} which means that there is no clip at all.
   */
  public UnpaintableGeometryHelper() {
    this(new AffineTransform(), new BasicStroke(), null, null);
  }

  /**
   * Creates a new instance by using the given initial values. The given transformation is not copied but used and
   * modified directly by this instance.
   *
   * @param transform
   *         The initial transformation. This transformation cannot be {@code null}. The constructor will not clone
   *         this transformation.
   * @param stroke
   *         The initial stroke. This stroke cannot be {@code null}.
   * @param font
   *         The initial font which may be {@code null} to indicate that no font has been explicitly set. In that
   *         case {@link #getFont()} returns the default font.
   * @param clip
   *         The initial clipping shape in user space which may be {@code null}. The given shape is transformed with
   *         the initial transform to handle the clip always in device space.
   */
  public UnpaintableGeometryHelper(AffineTransform transform, Stroke stroke, Font font, Shape clip) {
    // Kept by reference, so the setters and concatenation methods change the caller's transform in
    // place.
    mTransform = Objects.requireNonNull(transform);
    mStroke = Objects.requireNonNull(stroke);
    mSimplifiedStroke = simplifyStroke(mStroke);
    mFont = font;
    // The clip is transformed once with the initial transform and kept in device space, so later
    // changes of mTransform do not move it. getClip maps it back through whatever transform is
    // current at that time.
    mClip = clip != null ? new Area(mTransform.createTransformedShape(clip)) : null;
  }

  /**
   * Creates a new instance by using another given instance as the initial state. The transformation and the clip
   * are copied, the stroke and the font are shared.
   *
   * @param original
   *         The instance to use as the initial state.
   */
  public UnpaintableGeometryHelper(UnpaintableGeometryHelper original) {
    // Transform and clip are copied because this class changes both in place (concatenate,
    // translate, Area.intersect). Sharing them would let one instance alter the other. Stroke and
    // font are only ever replaced here, never modified, so sharing them is enough.
    mTransform = new AffineTransform(original.mTransform);
    mStroke = original.mStroke;
    mSimplifiedStroke = original.mSimplifiedStroke;
    mFont = original.mFont;
    mClip = original.mClip != null ? new Area(original.mClip) : null;
  }

  /**
   * Returns a copy of the current transformation. The returned transformation is not tied to this instance and
   * modifying it has no effect at all.
   *
   * @return The copied transformation.
   */
  public AffineTransform getTransform() {
    return new AffineTransform(mTransform);
  }

  /**
   * Replaces the current transformation by the given transformation.
   *
   * @param transform
   *         The new transformation.
   */
  public void setTransform(AffineTransform transform) {
    mTransform.setTransform(transform);
  }

  /**
   * Concatenates the current transformation with the given transformation.
   *
   * @param transform
   *         The transformation to concatenate.
   */
  public void transform(AffineTransform transform) {
    mTransform.concatenate(transform);
  }

  /**
   * Concatenates the current transformation with a translation.
   *
   * @param tx
   *         The x translation.
   * @param ty
   *         The y translation.
   */
  public void translate(double tx, double ty) {
    mTransform.translate(tx, ty);
  }

  /**
   * Concatenates the current transformation with a rotation transformation.
   *
   * @param theta
   *         The rotation angle in radians.
   */
  public void rotate(double theta) {
    mTransform.rotate(theta);
  }

  /**
   * Concatenates the current transformation with a transformation that rotates around a pivot point.
   *
   * @param theta
   *         The rotation angle in radians.
   * @param x
   *         The x coordinate of the pivot point.
   * @param y
   *         The Y coordinate of the pivot point.
   */
  public void rotate(double theta, double x, double y) {
    mTransform.rotate(theta, x, y);
  }

  /**
   * Concatenates the current transformation with a scaling transformation.
   *
   * @param sx
   *         The scale factor in the x axis direction.
   * @param sy
   *         The scale factor in the y axis direction.
   */
  public void scale(double sx, double sy) {
    mTransform.scale(sx, sy);
  }

  /**
   * Concatenates the current transformation with a shearing transformation.
   *
   * @param shx
   *         The multiplier by which coordinates are shifted in the direction of the positive x axis as a factor of
   *         their y coordinates.
   * @param shy
   *         The multiplier by which coordinates are shifted in the direction of the positive y axis as a factor of
   *         their x coordinates.
   */
  public void shear(double shx, double shy) {
    mTransform.shear(shx, shy);
  }

  /**
   * Returns the current stroke.
   *
   * @return The current stroke.
   */
  public Stroke getStroke() {
    return mStroke;
  }

  /**
   * Sets the given stroke as the current stroke.
   *
   * @param stroke
   *         The new current stroke.
   */
  public void setStroke(Stroke stroke) {
    mStroke = stroke;
    // Recomputed on every change so hit() and createSimplifiedStrokedShape() follow the current
    // stroke.
    mSimplifiedStroke = simplifyStroke(mStroke);
  }

  /**
   * Creates a copy of the given {@link BasicStroke} without its dash pattern. Other strokes are returned
   * unchanged.
   *
   * @param stroke
   *         The original stroke to be "simplified".
   *
   * @return The simplified {@link Stroke}.
   */
  private Stroke simplifyStroke(Stroke stroke) {
    // Only the dash pattern and phase are dropped; width, caps, joins and miter limit stay. The
    // stroked outline of a dashed line then also covers the gaps, so hit tests see the whole line
    // rather than just the dashes. Other Stroke types cannot be rebuilt generically and are used
    // as they are.
    if (stroke instanceof BasicStroke) {
      BasicStroke basicStroke = (BasicStroke) stroke;
      return new BasicStroke(basicStroke.getLineWidth(), basicStroke.getEndCap(), basicStroke.getLineJoin(),
              basicStroke.getMiterLimit());
    }
    return stroke;
  }

  /**
   * Returns the current font.
   *
   * @return The current font. If the font was not explicitly set, the default font is returned.
   */
  public Font getFont() {
    return mFont != null ? mFont : DEFAULT_FONT;
  }

  /**
   * Sets the given font as the current font.
   *
   * @param font
   *         The new current font which may be {@code null}.
   */
  public void setFont(Font font) {
    mFont = font;
  }

  /**
   * Returns the current clipping area.
   *
   * @return The current clipping area in user space which may be {@code null}.
   */
  public Shape getClip() {
    // Mapped back through the inverse of the current transform. This yields null both without a
    // clip and when the current transform is not invertible.
    return deviceToUser(mClip);
  }

  /**
   * Returns the current clipping area.
   *
   * @return The current clipping area in device space which may be {@code null}.
   */
  public Shape getClipInDevice() {
    // Returns a copy, since mClip is intersected in place by clip().
    return mClip != null ? new Area(mClip) : null;
  }

  /**
   * Returns the bounds of the current clipping area.
   *
   * @return The bounds or {@code null} when no clip is set.
   */
  public Rectangle getClipBounds() {
    Shape userClip = getClip();
    // Shape.getBounds rounds outward to integers, so the result may be slightly larger than the
    // clip.
    return userClip != null ? userClip.getBounds() : null;
  }

  /**
   * Sets the given rectangle to be the bounds of the current clipping area.
   *
   * @param rectangle
   *         The rectangle to change to the bounds.
   *
   * @return The given rectangle that represents the bounds if any. If the current clipping area is {@code null} then
   * the given rectangle is returned as it has simply been passed.
   */
  public Rectangle getClipBounds(Rectangle rectangle) {
    Rectangle bounds = getClipBounds();
    if (bounds != null) {
      // Without a clip the given rectangle is returned untouched, not emptied.
      rectangle.setBounds(bounds);
    }
    return rectangle;
  }

  /**
   * Intersects the current clipping area with the given rectangle in user space.
   *
   * @param x
   *         The x coordinate of the clipping rectangle.
   * @param y
   *         The y coordinate of the clipping rectangle.
   * @param width
   *         The width of the rectangle.
   * @param height
   *         The height of the rectangle.
   */
  public void clipRect(int x, int y, int width, int height) {
    clip(new Rectangle(x, y, width, height));
  }

  /**
   * Intersects the current clipping area in device space with the specified shape transformed into device space.
   *
   * @param clip
   *         The new clipping area in user space which may be {@code null} to remove any previous clipping.
   */
  public void clip(Shape clip) {
    if (clip != null) {
      // The new shape is mapped with the current transform. The existing clip keeps the transform
      // that was current when it was set; both meet in device space.
      Area deviceClip = new Area(userToDevice(clip));
      if (mClip != null) {
        mClip.intersect(deviceClip);
      } else {
        mClip = new Area(deviceClip);
      }
    } else {
      // Null removes the clip entirely instead of intersecting with nothing.
      mClip = null;
    }
  }

  /**
   * Replaces the current clipping area by the given rectangle in user space.
   *
   * @param x
   *         The x coordinate of the clipping rectangle in user space.
   * @param y
   *         The y coordinate of the clipping rectangle in user space.
   * @param width
   *         The width of the clipping rectangle in user space.
   * @param height
   *         The height of the clipping rectangle in user space.
   */
  public void setClip(int x, int y, int width, int height) {
    setClip(new Rectangle(x, y, width, height));
  }

  /**
   * Replaces the current clipping area by the given shape transformed into device space.
   *
   * @param clip
   *         The new clipping area in user space which may be {@code null} to remove any previous clipping.
   */
  public void setClip(Shape clip) {
    if (clip != null) {
      mClip = new Area(userToDevice(clip));
    } else {
      mClip = null;
    }
  }

  /**
   * Calculates the bounds of the given glyph vector by calling {@link GlyphVector#getVisualBounds()} and translates
   * them by the given coordinate. The method does not take into account the current transformation. The resulting
   * bounds are in user space.
   *
   * @param glyphVector
   *         The glyph vector to calculate the bounds of.
   * @param x
   *         The x coordinate of the glyph vector translation
   * @param y
   *         The y coordinate of the glyph vector translation
   */
  public Rectangle2D calculateGlyphVectorBoundsInUser(GlyphVector glyphVector, float x, float y) {
    // Consider the glyph vector translation as some sort of offset
    Rectangle2D bounds = glyphVector.getVisualBounds();
    // The visual bounds are relative to the vector's origin; x, y is where that origin is drawn.
    translateRectangle(bounds, x, y);
    return bounds;
  }

  /**
   * Calculates the bounds of the given string with respect to the current font by creating a {@link TextLayout}
   * instance and translating the bounds of that by the given coordinate. The method does not take into account the
   * current transformation. The resulting bounds are in user space.
   *
   * @param str
   *         The string for which to calculate the bounds.
   * @param x
   *         The x translation coordinate.
   * @param y
   *         The y translation coordinate.
   * @param fontRenderContext
   *         The font render context to apply.
   */
  public Rectangle2D calculateStringBoundsInUser(String str, float x, float y, FontRenderContext fontRenderContext) {
    AttributedString attributedString = new AttributedString(str);
    // Uses getFont(), so an unset font falls back to Dialog, plain, 12.
    attributedString.addAttribute(TextAttribute.FONT, getFont());
    return calculateStringBoundsInUser(attributedString.getIterator(), x, y, fontRenderContext);
  }

  /**
   * Calculates the bounds of the given styled text according to the specified font attributes and translates them by
   * the given coordinate. The method does not take into account the current transformation. The resulting bounds are
   * in user space.
   *
   * @param attributedCharIterator
   *         An iterator bearing the styled text to get calculated bounds for.
   * @param x
   *         The x coordinate of the layout translation.
   * @param y
   *         The y coordinate of the layout translation.
   * @param fontRenderContext
   *         The font render context to apply.
   */
  public Rectangle2D calculateStringBoundsInUser(AttributedCharacterIterator attributedCharIterator, float x,
          float y, FontRenderContext fontRenderContext) {
    // TextLayout rejects empty text with IllegalArgumentException, so at least one character is
    // needed. Its bounds are relative to the baseline origin, hence the shift by x, y afterwards.
    TextLayout textLayout = new TextLayout(attributedCharIterator, fontRenderContext);
    Rectangle2D bounds = textLayout.getBounds();
    translateRectangle(bounds, x, y);
    return bounds;
  }

  /**
   * Translates the given rectangle by {@code x} in the x direction and by {@code y} in the y direction.
   *
   * @param rectangle
   *         The rectangle to translate.
   * @param x
   *         The x coordinate to shift.
   * @param y
   *         The y coordinate to shift.
   */
  private static void translateRectangle(Rectangle2D rectangle, double x, double y) {
    rectangle.setRect(rectangle.getX() + x, rectangle.getY() + y, rectangle.getWidth(), rectangle.getHeight());
  }

  /**
   * Check if a rectangle in device space intersects with the given shape in user space.
   *
   * @param rectangleInDevice
   *         Rectangle in device space to be checked.
   * @param shape
   *         Shape in user space to be checked.
   * @param onStroke
   *         {@code true} to check the outline of the shape stroked with the simplified stroke instead of its
   *         interior
   */
  public boolean hit(Rectangle rectangleInDevice, Shape shape, boolean onStroke) {
    if (shape == null) {
      return false;
    }
    if (onStroke) {
      // Stroking happens in user space before the transform, so the line width scales with the
      // transform as it does when drawing.
      shape = mSimplifiedStroke.createStrokedShape(shape);
    }

    Shape shapeInDevice = userToDevice(shape);
    return shapeInDevice.intersects(rectangleInDevice);
  }

  /**
   * Returns the area filled by this instance's simplified stroke, given a shape.
   *
   * @param shape
   *         The shape to be stroked.
   *
   * @return The stroked filling shape in user space.
   */
  public Shape createSimplifiedStrokedShape(Shape shape) {
    return mSimplifiedStroke.createStrokedShape(shape);
  }

  /**
   * Checks whether drawing geometry will be nonrectangularly clipped against the given rectangular area. This is an
   * intersection test that sets two requirements affirming that the given rectangular area intersects with and is
   * not contained in the clipping area.
   * <p/>
   * If there is no clip, the result is {@code false}. If the clip is an axis-aligned rectangle in the relative
   * coordinate system, the result is {@code false} as well. If the clipping area does not intersect with the given
   * area or completely contains it, the result is again {@code false}.
   *
   * @param rectangle
   *         The rectangular area to be tested.
   * @param relativeTransform
   *         The transformation in which to express the clipping area and check whether the given geometry will be
   *         nonrectangularly clipped by that clipping area in that new relative coordinate system. This transform is
   *         applied on top of this instance's current internal transform and has only effect when not {@code
   *         null}.
   *
   * @return {@code true} if and only if the given area intersects with and is not contained in the clip.
   */
  public boolean isRectangleNonrectangularlyClipped(Rectangle2D rectangle, AffineTransform relativeTransform) {
    if (mClip == null) {
      return false;
    }

    // The relative transform is applied first, then mTransform, i.e. mTransform × relative. Its
    // inverse maps device space into the relative space. A copy is taken because preConcatenate
    // and invert change the instance in place.
    AffineTransform invertedTransform =
            relativeTransform != null ? new AffineTransform(relativeTransform) : new AffineTransform();

    // We actually want to know whether the clip would be rectangular if we were to transform all the others into
    // the clip coordinate system first so we actually wanna transform the clip and keep the others in the device
    // coordinate system.

    // Combine with the current transform
    invertedTransform.preConcatenate(mTransform);

    // Make the clip transform from device space to clip space.
    try {
      // A singular transform collapses the clip, so no nonrectangular clipping is reported.
      invertedTransform.invert();
    } catch (NoninvertibleTransformException e) {
      return false;
    }

    // Transform the clip into the relative clip space.
    Shape relativeClip = invertedTransform.createTransformedShape(mClip);

    // If there is a rectangular clip after the transformation then all the others are going to be clipped in that
    // rectangular fashion so we would have to call those "rectangularly clipped" instead of "nonrectangularly
    // clipped".
    if (isShapeAARectangle(relativeClip)) {
      return false;
    }

    // Now shrink the given rectangle by the tolerance & check for clipping:
    Rectangle2D adjustedRectangle = new Rectangle2D.Double(rectangle.getX() + TOLERANCE_CLIPPING_IN_PIXELS,
            rectangle.getY() + TOLERANCE_CLIPPING_IN_PIXELS, rectangle.getWidth() - 2 * TOLERANCE_CLIPPING_IN_PIXELS,
            rectangle.getHeight() - 2 * TOLERANCE_CLIPPING_IN_PIXELS);
    // The rectangle is compared with the clip in the relative space, shrunk by 0.25 on every side.
    // Clip edges lying within that margin then count neither as intersecting nor as cutting.
    // Example: (0,0,10,10) is tested as (0.25,0.25,9.5,9.5).
    if (!relativeClip.intersects(adjustedRectangle) || relativeClip.contains(adjustedRectangle))
      return false;

    return true;
  }

  /**
   * States whether the given shape is an axis-aligned rectangle.
   *
   * @param shape
   *         The shape to be tested.
   *
   * @return {@code true} if the shape is axis-aligned rectangle, the result is {@code false} otherwise.
   */
  public static boolean isShapeAARectangle(Shape shape) {
    // The number of segments.
    int numSegments = 0;

    // Bit mask of the directions taken so far. It starts with the forbidden bit set so that a forbidden segment is
    // rejected right away. A rectangle takes each of the four directions exactly once, which results in
    // DIRECTIONS_ALL.
    int directionsTakenCode = DIRECTION_FORBIDDEN;

    // Direction of the previous segment. Used to reject two consecutive segments going back and forth on the same
    // axis.
    int lastDirectionTaken = 0;

    // Direction of the current segment to be processed.
    int currentDirectionCode;

    // We need to remember the current point and the path start.
    // [0] -> x value, [1] -> y value.
    double[] currentPoint = new double[2];
    double[] moveToPoint = new double[2];

    // Segment coordinate buffer.
    double[] segment = new double[6];

    // Walks the path in the shape's own coordinates (null transform). Only one subpath of straight
    // lines is accepted. Curves fall to the default branch, and a second SEG_MOVETO after any line
    // returns false. Each line must take one of the four axis directions exactly once. A square
    // traced in either winding passes; a triangle or an L-shaped hexagon does not.
    for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
      switch (it.currentSegment(segment)) {
        case PathIterator.SEG_MOVETO:
          if (numSegments > 0) {
            return false;
          }

          // Remember where the path started (we need that later when closing the shape).
          moveToPoint[0] = segment[0];
          moveToPoint[1] = segment[1];

          // Move to the starting point and continue from there.
          currentPoint[0] = segment[0];
          currentPoint[1] = segment[1];
          break;
        case PathIterator.SEG_LINETO:
          // Check whether the line that is about to be drawn is not forbidden and its direction has not been taken
          // yet. The currentPoint and this segment are going to make up the path.
          currentDirectionCode = makeDirectionCode(currentPoint[0], currentPoint[1], segment[0], segment[1]);
          // Rejects a diagonal line, because DIRECTION_FORBIDDEN is set from the start. Also
          // rejects any direction already used, for example a second RIGHT in a path going right,
          // down, right.
          if ((directionsTakenCode & currentDirectionCode) != 0) {
            return false;
          }

          // Reject going back and forth on the same axis with two consecutive segments.
          int currentTwoDirectionsCode = currentDirectionCode | lastDirectionTaken;
          // Example: RIGHT then LEFT gives 3, which matches DIRECTIONS_HORIZONTAL. Such a pair
          // passes the check above because the two directions differ, yet it doubles back along
          // one line.
          if ((currentTwoDirectionsCode & DIRECTIONS_HORIZONTAL) == DIRECTIONS_HORIZONTAL
                  || (currentTwoDirectionsCode & DIRECTIONS_VERTICAL) == DIRECTIONS_VERTICAL) {
            return false;
          }

          // Now it is a new segment and let's remember the type of line.
          lastDirectionTaken = currentDirectionCode;

          // Mark that direction as taken & move on.
          directionsTakenCode ^= currentDirectionCode;
          currentPoint[0] = segment[0];
          currentPoint[1] = segment[1];
          numSegments++;

          // Four distinct directions use up every bit, so a fifth line is already rejected by the
          // mask check and never gets here.
          if (numSegments > 4) {
            throw new IllegalStateException("This should never happen!!!");
          }

          break;
        case PathIterator.SEG_CLOSE:
          // With four explicit lines the close adds no edge. The end only has to lie within 0.25
          // of the start on each axis, and SEG_CLOSE must be the final segment.
          if (numSegments == 4) {
            if (Math.abs(currentPoint[0] - moveToPoint[0]) > TOLERANCE_CLIPPING_IN_PIXELS
                    || Math.abs(currentPoint[1] - moveToPoint[1]) > TOLERANCE_CLIPPING_IN_PIXELS) {
              return false;
            } else {
              it.next();
              return it.isDone() && directionsTakenCode == DIRECTIONS_ALL;
            }
          }

          // Account for the implicit closing line back to the start point of the path.
          currentDirectionCode = makeDirectionCode(currentPoint[0], currentPoint[1], moveToPoint[0], moveToPoint[1]);
          directionsTakenCode ^= currentDirectionCode;

          // The close must be the last segment.
          it.next();
          return it.isDone() && directionsTakenCode == DIRECTIONS_ALL;
        default:
          return false;
      }
    }

    // A path without SEG_CLOSE counts only with all four lines present and its end strictly within
    // the tolerance of its start.
    return directionsTakenCode == DIRECTIONS_ALL
            && Math.abs(currentPoint[0] - moveToPoint[0]) < TOLERANCE_CLIPPING_IN_PIXELS
            && Math.abs(currentPoint[1] - moveToPoint[1]) < TOLERANCE_CLIPPING_IN_PIXELS;
  }

  /**
   * Calculates the direction for a given vector (x0|y0)..(x1|y1). It will try to refer to all directions as if it
   * were a "Pill-Box" and return it if the deviation from the axis is within the tolerance.
   *
   * @param x0
   *         The X ordinate of the starting point.
   * @param y0
   *         The Y ordinate of the starting point.
   * @param x1
   *         The X ordinate of the ending point.
   * @param y1
   *         The Y ordinate of the ending point.
   *
   * @return {@link #DIRECTION_LEFT}, {@link #DIRECTION_RIGHT},
   * {@link #DIRECTION_DOWN}, {@link #DIRECTION_UP} or
   * {@link #DIRECTION_FORBIDDEN} depending on the direction.
   */
  private static int makeDirectionCode(double x0, double y0, double x1, double y1) {
    // Example with tolerance 0.25: (0,0) to (10,0.2) gives RIGHT, (0,0) to (10,1) gives FORBIDDEN,
    // and (5,5) to (5.1,0) gives UP. A zero-length line has diffX == diffY == 0 and is reported as
    // UP.
    double diffX = Math.abs(x1 - x0);
    double diffY = Math.abs(y1 - y0);

    // Ties go to the vertical branch, so a 45-degree line longer than the tolerance is FORBIDDEN.
    if (diffX > diffY) {
      // X component is greater, the direction approximates left or right
      if (diffY > TOLERANCE_CLIPPING_IN_PIXELS) {
        // Direction is too far away from the "center" of the axis
        return DIRECTION_FORBIDDEN;
      }

      // In here diffY <= TOLERANCE
      if (x0 < x1) {
        // x0 < x1, left -> right
        return DIRECTION_RIGHT;
      }

      // In here x0 >= x1. right -> left
      return DIRECTION_LEFT;
    }

    // In here diffY >= diffX
    if (diffX > TOLERANCE_CLIPPING_IN_PIXELS) {
      // Direction is too far away from the "center" of the axis
      return DIRECTION_FORBIDDEN;
    }

    // In here diffX <= tol
    if (y0 < y1) {
      // y0 < y1. This means, that it is going downwards
      return DIRECTION_DOWN;
    }

    // In here diffX <= tol and y0 >= y1
    // -> up
    return DIRECTION_UP;
  }

  /**
   * Transforms a given shape from device space into user space using the inverse of the current transformation.
   *
   * @param shape
   *         The shape to transform which may be {@code null}.
   *
   * @return A new shape describing the given shape in user space, or {@code null} if the given shape is {@code null}
   * or the current transformation is not invertible.
   */
  public Shape deviceToUser(Shape shape) {
    if (shape == null) {
      return null;
    }
    try {
      // The inverse is computed on every call, so it always reflects the latest transform.
      return mTransform.createInverse().createTransformedShape(shape);
    } catch (NoninvertibleTransformException e) {
      // Nothing can be seen with a degenerate transformation :)
      return null;
    }
  }

  /**
   * Transforms a given shape from user space into device space with respect to the current transform.
   *
   * @param shape
   *         The shape or {@code null} to return {@code null}.
   *
   * @return A new shape describing the given shape transformed with respect to the current transform.
   */
  public Shape userToDevice(Shape shape) {
    return mTransform.createTransformedShape(shape);
  }
}
