/*
 * Wraps a target Graphics2D and drops drawing calls that could not change any visible pixel. A
 * geometry helper mirrors the target's transform, stroke, font and clip. For each draw, fill,
 * clear, text or image call, the code builds a shape or bounds in user space, and
 * clipAndOcclusionTestInUser maps it to device space and trims it to the clip bounds. Only calls
 * whose trimmed bounds are non-empty and not inside an occluder reach the target. Colour, paint,
 * composite and hints go straight to the target, and create() makes children that share the
 * occluder list but own a copy of the target.
 */
package de.dorrevia.mtext.unpaintable;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Filters out drawing calls to a Graphics2D whose shape lies outside the current clip
 * or is completely covered by one of the occluder rectangles given at construction
 * (in device coordinates).
 */
final class OcclusionCullingGraphics2D extends Graphics2D {
  /**
   * Orders occluders largest area first, so a hit in the culling loop tends to come early and end
   * it; negating the compare reverses the order, e.g. areas 10 and 40 compare as -1, negated to 1,
   * so 40 sorts first.
   */
  private static final Comparator<? super Rectangle2D> COMPARATOR_AREA_DESCENDING =
      (o1, o2) -> -Double.compare(rectangleArea(o1), rectangleArea(o2));
  
  private final Graphics2D mTargetG2D;
  /**
   * Device-space rectangles, sorted once in the public constructor and never modified afterwards,
   * which is why children can share the same list.
   */
  private final List<Rectangle2D> mOccluders;
  /**
   * Holds the geometry state that culling needs; every setter that changes transform, stroke, font
   * or clip must update it along with the target, or culling decisions would use stale geometry.
   */
  private final UnpaintableGeometryHelper mGeometryHelper;
  /**
   * False for the wrapper built by the public constructor, because the caller owns that target;
   * true for children from create(), which own the target copy they made.
   */
  private final boolean mDelegateDispose;
  
  
  public OcclusionCullingGraphics2D(Graphics2D targetG2D, List<Rectangle2D> occluders) {
    mTargetG2D = targetG2D;
    // Copied so that sorting does not reorder the caller's list and later changes by the caller do
    // not alter culling.
    mOccluders = new ArrayList<>(occluders);
    Collections.sort(mOccluders, COMPARATOR_AREA_DESCENDING);
    // Takes a snapshot of the target's state; after this, only calls made through this wrapper
    // keep the helper current, so changes made directly on the target are not seen by culling.
    mGeometryHelper = new UnpaintableGeometryHelper(mTargetG2D.getTransform(),
        mTargetG2D.getStroke(), mTargetG2D.getFont(), mTargetG2D.getClip());
    mDelegateDispose = false;
  }
  
  
  private OcclusionCullingGraphics2D(OcclusionCullingGraphics2D original) {
    // Child gets its own target copy so its state changes stay out of the parent's target, and a
    // new helper built from the parent's helper so both start from the same geometry.
    mTargetG2D = (Graphics2D) original.mTargetG2D.create();
    // Sharing is possible because nothing changes the list after the public constructor sorts it.
    mOccluders = original.mOccluders;
    mGeometryHelper = new UnpaintableGeometryHelper(original.mGeometryHelper);
    mDelegateDispose = true;
  }
  
  
  @Override
  public Graphics create() {
    return new OcclusionCullingGraphics2D(this);
  }


  @Override
  public void dispose() {
    // Only releases a target this wrapper created; the target passed to the public constructor is
    // left for its owner to dispose.
    if (mDelegateDispose) {
      mTargetG2D.dispose();
    }
  }


  @Override
  public GraphicsConfiguration getDeviceConfiguration() {
    return mTargetG2D.getDeviceConfiguration();
  }
  

  @Override
  public Object getRenderingHint(RenderingHints.Key hintKey) {
    return mTargetG2D.getRenderingHint(hintKey);
  }

  
  @Override
  public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
    mTargetG2D.setRenderingHint(hintKey, hintValue);
  }

  
  @Override
  public RenderingHints getRenderingHints() {
    return mTargetG2D.getRenderingHints();
  }

  
  @Override
  public void addRenderingHints(Map<?, ?> hints) {
    mTargetG2D.addRenderingHints(hints);
  }

  
  @Override
  public void setRenderingHints(Map<?, ?> hints) {
    mTargetG2D.setRenderingHints(hints);
  }


  /**
   * Answered from the helper, which sees every transform change made through this wrapper.
   */
  @Override
  public AffineTransform getTransform() {
    return mGeometryHelper.getTransform();
  }


  @Override
  public void setTransform(AffineTransform transform) {
    // Each transform mutator applies the same operation to target and helper: the target uses its
    // copy to render, the helper uses its copy to decide culling, so the two must stay in step.
    mTargetG2D.setTransform(transform);
    mGeometryHelper.setTransform(transform);
  }


  @Override
  public void transform(AffineTransform transform) {
    mTargetG2D.transform(transform);
    mGeometryHelper.transform(transform);
  }


  @Override
  public void translate(double tx, double ty) {
    mTargetG2D.translate(tx, ty);
    mGeometryHelper.translate(tx, ty);
  }


  @Override
  public void translate(int x, int y) {
    mTargetG2D.translate(x, y);
    mGeometryHelper.translate(x, y);
  }


  @Override
  public void rotate(double theta) {
    mTargetG2D.rotate(theta);
    mGeometryHelper.rotate(theta);
  }


  @Override
  public void rotate(double theta, double x, double y) {
    mTargetG2D.rotate(theta, x, y);
    mGeometryHelper.rotate(theta, x, y);
  }


  @Override
  public void scale(double sx, double sy) {
    mTargetG2D.scale(sx, sy);
    mGeometryHelper.scale(sx, sy);
  }


  @Override
  public void shear(double shx, double shy) {
    mTargetG2D.shear(shx, shy);
    mGeometryHelper.shear(shx, shy);
  }

  
  @Override
  public Color getColor() {
    return mTargetG2D.getColor();
  }


  @Override
  public void setColor(Color color) {
    mTargetG2D.setColor(color);
  }


  @Override
  public Color getBackground() {
    return mTargetG2D.getBackground();
  }


  @Override
  public void setBackground(Color backgroundColor) {
    mTargetG2D.setBackground(backgroundColor);
  }


  @Override
  public Paint getPaint() {
    return mTargetG2D.getPaint();
  }


  @Override
  public void setPaint(Paint paint) {
    mTargetG2D.setPaint(paint);
  }


  /**
   * Stroke is tracked in the helper because draw() culls on the stroked outline.
   */
  @Override
  public Stroke getStroke() {
    return mGeometryHelper.getStroke();
  }


  @Override
  public void setStroke(Stroke stroke) {
    mTargetG2D.setStroke(stroke);
    mGeometryHelper.setStroke(stroke);
  }


  @Override
  public Composite getComposite() {
    return mTargetG2D.getComposite();
  }

  
  @Override
  public void setComposite(Composite composite) {
    mTargetG2D.setComposite(composite);
  }


  /**
   * Clip queries come from the helper, which is kept in step by the four clip mutators below.
   */
  @Override
  public Shape getClip() {
    return mGeometryHelper.getClip();
  }


  @Override
  public Rectangle getClipBounds() {
    return mGeometryHelper.getClipBounds();
  }


  @Override
  public Rectangle getClipBounds(Rectangle rectangle) {
    return mGeometryHelper.getClipBounds(rectangle);
  }


  /**
   * Each clip change goes to both target and helper so later culling intersects with the same clip
   * the target will apply.
   */
  @Override
  public void clipRect(int x, int y, int width, int height) {
    mTargetG2D.clipRect(x, y, width, height);
    mGeometryHelper.clipRect(x, y, width, height);
  }


  @Override
  public void clip(Shape clip) {
    mTargetG2D.clip(clip);
    mGeometryHelper.clip(clip);
  }


  @Override
  public void setClip(int x, int y, int width, int height) {
    mTargetG2D.setClip(x, y, width, height);
    mGeometryHelper.setClip(x, y, width, height);
  }


  @Override
  public void setClip(Shape clip) {
    mTargetG2D.setClip(clip);
    mGeometryHelper.setClip(clip);
  }


  @Override
  public void setPaintMode() {
    mTargetG2D.setPaintMode();
  }


  @Override
  public void setXORMode(Color color) {
    throw new UnsupportedOperationException("Unpaintables do not support setXORMode().");
  }


  @Override
  public void clearRect(int x, int y, int width, int height) {
    // Treated like a fill of the cleared rectangle: skipped when outside the clip or hidden by an
    // occluder.
    var rectangle = new Rectangle(x, y, width, height);
    if (!clipAndOcclusionTestInUser(rectangle)) {
      return;
    }
    mTargetG2D.clearRect(x, y, width, height);
  }


  @Override
  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    throw new UnsupportedOperationException("Unpaintables do not support copyArea().");
  }


  /**
   * Answered by the helper from its mirrored geometry rather than by the target.
   */
  @Override
  public boolean hit(Rectangle rectangleInDevice, Shape shape, boolean onStroke) {
    return mGeometryHelper.hit(rectangleInDevice, shape, onStroke);
  }


  @Override
  public void draw(Shape shape) {
    // Culls on the stroked outline because the stroke widens the painted area; a horizontal line
    // has zero-height bounds, which would be empty and culled, but a 2-unit stroke gives it height
    // 2. The target still receives the original shape and applies its own stroke.
    Shape strokedShape = mGeometryHelper.createSimplifiedStrokedShape(shape);
    if (!clipAndOcclusionTestInUser(strokedShape)) {
      return;
    }
    mTargetG2D.draw(shape);
  }


  @Override
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    // The int-based draw and fill variants build a Shape and route through draw() or fill(), so
    // culling lives in one place.
    draw(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
  }


  @Override
  public void drawLine(int x1, int y1, int x2, int y2) {
    draw(new Line2D.Double(x1, y1, x2, y2));
  }


  @Override
  public void drawOval(int x, int y, int width, int height) {
    draw(new Ellipse2D.Double(x, y, width, height));
  }


  @Override
  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    draw(new Polygon(xPoints, yPoints, nPoints));
  }


  @Override
  public void drawPolygon(Polygon polygon) {
    draw(polygon);
  }


  @Override
  public void drawPolyline(int[] xPoints, int[] yPoints, int numPoints) {
    // Zero points draws nothing; a single point yields a path holding only a moveTo, which is
    // still passed to draw().
    if (numPoints > 0) {
      var path = new Path2D.Double();
      path.moveTo(xPoints[0], yPoints[0]);
      for (int i = 1; i < numPoints; i++) {
        path.lineTo(xPoints[i], yPoints[i]);
      }
      draw(path);
    }
  }


  @Override
  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
  }


  @Override
  public void fill(Shape shape) {
    // Fills are tested on the shape itself, since no stroke extends a fill.
    if (!clipAndOcclusionTestInUser(shape)) {
      return;
    }
    mTargetG2D.fill(shape);
  }


  @Override
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    // PIE closure makes the shape the wedge out to the centre, which is the area fillArc paints.
    fill(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
  }


  @Override
  public void fillOval(int x, int y, int width, int height) {
    fill(new Ellipse2D.Double(x, y, width, height));
  }


  @Override
  public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    fill(new Polygon(xPoints, yPoints, nPoints));
  }


  @Override
  public void fillPolygon(Polygon polygon) {
    fill(polygon);
  }


  @Override
  public void fillRect(int x, int y, int width, int height) {
    fill(new Rectangle(x, y, width, height));
  }


  @Override
  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    fill(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
  }


  @Override
  public Font getFont() {
    return mGeometryHelper.getFont();
  }


  @Override
  public void setFont(Font font) {
    mTargetG2D.setFont(font);
    mGeometryHelper.setFont(font);
  }


  @Override
  public FontRenderContext getFontRenderContext() {
    return mTargetG2D.getFontRenderContext();
  }


  @Override
  public FontMetrics getFontMetrics(Font font) {
    return mTargetG2D.getFontMetrics(font);
  }


  @Override
  public void drawGlyphVector(GlyphVector g, float x, float y) {
    // The helper computes the glyph vector's bounds in user space at the given baseline position.
    Rectangle2D bounds = mGeometryHelper.calculateGlyphVectorBoundsInUser(g, x, y);
    if (!clipAndOcclusionTestInUser(bounds)) {
      return;
    }
    mTargetG2D.drawGlyphVector(g, x, y);
  }

  
  @Override
  public void drawString(String str, int x, int y) {
    // Uses the target's FontRenderContext, through getFontRenderContext(), so the measured bounds
    // follow the context the target lays text out with.
    Rectangle2D bounds = mGeometryHelper.calculateStringBoundsInUser(str, x, y, getFontRenderContext());
    if (!clipAndOcclusionTestInUser(bounds)) {
      return;
    }
    mTargetG2D.drawString(str, x, y);
  }


  @Override
  public void drawString(String str, float x, float y) {
    Rectangle2D bounds = mGeometryHelper.calculateStringBoundsInUser(str, x, y, getFontRenderContext());
    if (!clipAndOcclusionTestInUser(bounds)) {
      return;
    }
    mTargetG2D.drawString(str, x, y);
  }


  @Override
  public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    Rectangle2D bounds = mGeometryHelper.calculateStringBoundsInUser(iterator, x, y, getFontRenderContext());
    if (!clipAndOcclusionTestInUser(bounds)) {
      return;
    }
    mTargetG2D.drawString(iterator, x, y);
  }


  @Override
  public void drawString(AttributedCharacterIterator iterator, float x, float y) {
    Rectangle2D bounds = mGeometryHelper.calculateStringBoundsInUser(iterator, x, y, getFontRenderContext());
    if (!clipAndOcclusionTestInUser(bounds)) {
      return;
    }
    mTargetG2D.drawString(iterator, x, y);
  }


  @Override
  public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
    // The image occupies a rectangle at (x, y) of its own pixel size in user space.
    Shape imageShape = new Rectangle(x, y, img.getWidth(null), img.getHeight(null));
    if (!clipAndOcclusionTestInUser(imageShape)) {
      return;
    }
    mTargetG2D.drawImage(img, op, x, y);
  }


  @Override
  public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
    Shape imageShape = new Rectangle(x, y, img.getWidth(null), img.getHeight(null));
    if (!clipAndOcclusionTestInUser(imageShape)) {
      // A culled image is reported as complete, since nothing remains to be drawn for it.
      return true;
    }
    return mTargetG2D.drawImage(img, x, y, observer);
  }
  

  @Override
  public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
    Shape imageShape = new Rectangle(x, y, img.getWidth(null), img.getHeight(null));
    if (!clipAndOcclusionTestInUser(imageShape)) {
      return true;
    }
    return mTargetG2D.drawImage(img, x, y, bgcolor, observer);
  }


  @Override
  public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
    // Corners are normalised so a negative size still gives a valid rectangle, e.g. x=10, width=-4
    // gives corners 10 and 6, and a rectangle at x=6 with width 4.
    Shape imageShape = makeRectangleFromCorners(x, y, x + width, y + height);
    if (!clipAndOcclusionTestInUser(imageShape)) {
      return true;
    }
    return mTargetG2D.drawImage(img, x, y, width, height, observer);
  }


  @Override
  public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
    Shape imageShape = makeRectangleFromCorners(x, y, x + width, y + height);
    if (!clipAndOcclusionTestInUser(imageShape)) {
      return true;
    }
    return mTargetG2D.drawImage(img, x, y, width, height, bgcolor, observer);
  }


  @Override
  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
      ImageObserver observer) {
    // Destination corners may come in either order to flip the image; dx1=50 and dx2=20 give a
    // rectangle at x=20 with width 30.
    Shape imageShape = makeRectangleFromCorners(dx1, dy1, dx2, dy2);
    if (!clipAndOcclusionTestInUser(imageShape)) {
      return true;
    }
    return mTargetG2D.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
  }

  
  @Override
  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
      Color bgcolor, ImageObserver observer) {
    Shape imageShape = makeRectangleFromCorners(dx1, dy1, dx2, dy2);
    if (!clipAndOcclusionTestInUser(imageShape)) {
      return true;
    }
    return mTargetG2D.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
  }


  @Override
  public boolean drawImage(Image img, AffineTransform transform, ImageObserver obs) {
    // The image rectangle at the origin is mapped by the image's own transform to find where it
    // lands in user space; the helper then maps that to device space.
    Shape imageShape = new Rectangle(img.getWidth(null), img.getHeight(null));
    imageShape = transform.createTransformedShape(imageShape);
    if (!clipAndOcclusionTestInUser(imageShape)) {
      return true;
    }
    return mTargetG2D.drawImage(img, transform, obs);
  }


  @Override
  public void drawRenderedImage(RenderedImage img, AffineTransform transform) {
    Shape imageShape = new Rectangle(img.getWidth(), img.getHeight());
    imageShape = transform.createTransformedShape(imageShape);
    if (!clipAndOcclusionTestInUser(imageShape)) {
      return;
    }
    mTargetG2D.drawRenderedImage(img, transform);
  }


  @Override
  public void drawRenderableImage(RenderableImage img, AffineTransform transform) {
    // Rectangle2D.Double keeps the renderable image's float size without rounding.
    Shape imageShape = new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight());
    imageShape = transform.createTransformedShape(imageShape);
    if (!clipAndOcclusionTestInUser(imageShape)) {
      return;
    }
    mTargetG2D.drawRenderableImage(img, transform);
  }


  /**
   * Returns true when the call should reach the target. It works on the device-space bounding box,
   * not the exact shape, so a shape is drawn unless its whole box, after clipping, lies inside one
   * occluder. Example: bounds (0,0,100,20) with clip bounds (0,0,50,50) become (0,0,50,20), which
   * occluder (0,0,60,60) contains, so the call is dropped even though the unclipped shape extends
   * past the occluder.
   */
  private boolean clipAndOcclusionTestInUser(Shape shape) {
    Shape shapeInDevice = mGeometryHelper.userToDevice(shape);
    Rectangle2D boundsInDevice = shapeInDevice.getBounds2D();

    var clipInDevice = mGeometryHelper.getClipInDevice();
    // A null clip means drawing is unclipped, so only occluders are tested.
    if (clipInDevice != null) {
      // Writes the intersection back into boundsInDevice, so the occluder loop below tests only
      // the part inside the clip.
      Rectangle2D.intersect(boundsInDevice, clipInDevice.getBounds2D(), boundsInDevice);
      // Empty means width or height is not positive, which includes a shape that meets the clip
      // only along an edge.
      if (boundsInDevice.isEmpty()) {
        return false;
      }
    }
    
    for (var occluder : mOccluders) {
      // contains requires full containment and is false for empty bounds, so an empty shape with
      // no clip is never culled here.
      if (occluder.contains(boundsInDevice)) {
        return false;
      }
    }
    return true;
  }


  private static Shape makeRectangleFromCorners(int dx1, int dy1, int dx2, int dy2) {
    int minX = Math.min(dx1, dx2);
    int maxX = Math.max(dx1, dx2);
    int minY = Math.min(dy1, dy2);
    int maxY = Math.max(dy1, dy2);
    // Example: corners (30,40) and (10,5) give a rectangle at (10,5) with width 20 and height 35.
    return new Rectangle(minX, minY, maxX - minX, maxY - minY);
  }


  private static double rectangleArea(Rectangle2D rectangle) {
    // Used only to order the occluders.
    return rectangle.getWidth() * rectangle.getHeight();
  }
}
