/*
 * Finds, without painting anything, the device-space bounds of every drawing call that the
 * UnpaintableAcceptor says it cannot reproduce. Each draw, fill, text and image call asks the
 * acceptor whether the current shape, stroke, paint, composite or image is supported. When it is
 * not, the user-space area goes to reportUnpaintableAreaInUser, which maps it through the helper's
 * transform, cuts its bounding box to the clip and appends it to a result list. Transform, clip,
 * stroke and font live in UnpaintableGeometryHelper, while colors, paint, composite and hints live
 * here. Copies made by create() share the result list, and each hint change is pushed to the
 * acceptor at once.
 */
package de.dorrevia.mtext.unpaintable;

import java.awt.AlphaComposite;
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
import java.util.List;
import java.util.Map;

/**
 * A Graphics2D that paints nothing but collects, in device space, the areas an UnpaintableAcceptor cannot paint.
 */
public final class UnpaintableEvaluatingGraphics2D extends Graphics2D {
	//// The names of all methods should match those of Graphics2D exactly

	final UnpaintableAcceptor mUnpaintableAcceptor;

	/** the GraphicsConfiguration as returned by getDeviceConfiguration() */
	final GraphicsConfiguration mGraphicsConfiguration;

	/**
	 * Device-space bounding boxes in report order, with no merging of overlaps or duplicates; the
	 * same list object is shared with every copy made by create(), so reports from a copy appear
	 * here too.
	 */
	private final List<Rectangle2D> mResult;

	/**
	 * Owns transform, clip, stroke and font; every user-to-device mapping, clip test and stroke or
	 * text bound goes through it.
	 */
	private UnpaintableGeometryHelper mGeometryHelper;

	// colors
	private Color mForegroundColor;
	private Color mBackgroundColor;
	/**
	 * setColor sets both this and the foreground color, while setPaint with a non-Color paint
	 * changes only this, so getColor keeps returning the last Color set.
	 */
	private Paint mPaint;

	/**
	 * Passed to every support check of the acceptor; setComposite rejects null, so after
	 * construction it is never null.
	 */
	private Composite mComposite;

	/**
	 * The same map object is handed to the acceptor after each change; getRenderingHints returns a
	 * clone so callers cannot edit it without going through the setters.
	 */
	private RenderingHints mRenderingHints = new RenderingHints(null);

	/**
	 * A 1x1 image whose Graphics2D is used only to compute FontMetrics under the current
	 * transform; each instance, including each copy, builds its own.
	 */
	private final Graphics2D mHelperGraphics2D = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

	//// Constructor and private constructor for create() (which must return a copy state but not alter the original)

	UnpaintableEvaluatingGraphics2D(UnpaintableAcceptor unpaintableAcceptor,
									GraphicsConfiguration graphicsConfiguration) {
		super();
		mUnpaintableAcceptor = unpaintableAcceptor;
		mGraphicsConfiguration = graphicsConfiguration;
		mResult = new ArrayList<>();
		mGeometryHelper = new UnpaintableGeometryHelper();
		// Defaults for a fresh context: black foreground and paint, white background, SrcOver
		// composite.
		mForegroundColor = Color.BLACK;
		mBackgroundColor = Color.WHITE;
		mPaint = Color.BLACK;
		mComposite = AlphaComposite.SrcOver;
	}

	private UnpaintableEvaluatingGraphics2D(UnpaintableEvaluatingGraphics2D original) {
		super();
		mUnpaintableAcceptor = original.mUnpaintableAcceptor;
		mGraphicsConfiguration = original.mGraphicsConfiguration;
		// The result list is shared rather than copied, so the copy and the original report into
		// one list.
		mResult = original.mResult;
		// A separate helper is built from the original's, so the copy does not hold the original's
		// helper instance.
		mGeometryHelper = new UnpaintableGeometryHelper(original.mGeometryHelper);
		mForegroundColor = original.mForegroundColor;
		mBackgroundColor = original.mBackgroundColor;
		mPaint = original.mPaint;
		mComposite = original.mComposite;
		mRenderingHints.clear();
		// Entries are copied into this object's own map, so later hint changes on one object do
		// not alter the other's map; the acceptor is not notified here.
		mRenderingHints.putAll(original.mRenderingHints);
	}


	/**
	 * Returns the live list, not a copy; later drawing on this object or any copy keeps adding to
	 * it.
	 */
	public List<Rectangle2D> getResult() {
		return mResult;
	}

	/**
	 * To be called by every graphics operation that has no 100% support by the UnpaintableAcceptor.
	 * In contrast to the graphics operations, the shape is given in user space (not in device space).
	 */
	public void reportUnpaintableAreaInUser(Shape unpaintableShapeInUser) {
		// The shape arrives in user space and is mapped with the transform current at the moment
		// of the draw call.
		Shape unpaintableShapeInDevice = mGeometryHelper.userToDevice(unpaintableShapeInUser);
		// Only the axis-aligned bounding box is kept, so a 10x10 square rotated by 45 degrees is
		// reported as a box of about 14.14 by 14.14.
		Rectangle2D bounds = unpaintableShapeInDevice.getBounds2D();

		// limit the bounds to the clip
		Shape clip = mGeometryHelper.getClipInDevice();
		// A null clip means no clipping, and the whole bounds are added.
		if (clip != null) {
			// intersect writes into bounds itself; for disjoint boxes, say x 0..10 against a clip
			// x 20..30, it yields width 10 - 20 = -10, so the area is dropped, while boxes that
			// only touch give width 0 and are still added.
			Rectangle2D.intersect(bounds, clip.getBounds2D(), bounds);
			if (bounds.getWidth() < 0 || bounds.getHeight() < 0) return;
		}
		mResult.add(bounds);
	}

	//// Graphics2D methods ********************************************************************************************

	@Override
	public Graphics create() {
		// The copy shares the result list but gets its own helper, colors, composite and hints.
		return new UnpaintableEvaluatingGraphics2D(this);
	}

	@Override
	public void dispose() {
	}

	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
		return mGraphicsConfiguration;
	}

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return mRenderingHints.get(hintKey);
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		mRenderingHints.put(hintKey, hintValue);
		// The whole map is pushed after each change so the acceptor's later support answers can
		// depend on the hints.
		mUnpaintableAcceptor.setRenderingHints(mRenderingHints);
	}

	@Override
	public RenderingHints getRenderingHints() {
		return (RenderingHints) mRenderingHints.clone();
	}

	@Override
	public void addRenderingHints(Map<?, ?> hints) {
		mRenderingHints.putAll(hints);
		mUnpaintableAcceptor.setRenderingHints(mRenderingHints);
	}

	@Override
	public void setRenderingHints(Map<?, ?> hints) {
		// Unlike addRenderingHints, keys missing from the given map are removed.
		mRenderingHints.clear();
		mRenderingHints.putAll(hints);
		mUnpaintableAcceptor.setRenderingHints(mRenderingHints);
	}

	@Override
	public AffineTransform getTransform() {
		// Transform changes only affect areas reported by later calls; rectangles already in the
		// result stay as they were.
		return mGeometryHelper.getTransform();
	}

	@Override
	public void setTransform(AffineTransform transform) {
		mGeometryHelper.setTransform(transform);
	}

	@Override
	public void transform(AffineTransform transform) {
		mGeometryHelper.transform(transform);
	}

	@Override
	public void translate(double tx, double ty) {
		mGeometryHelper.translate(tx, ty);
	}

	@Override
	public void translate(int x, int y) {
		mGeometryHelper.translate(x, y);
	}

	@Override
	public void rotate(double theta) {
		mGeometryHelper.rotate(theta);
	}

	@Override
	public void rotate(double theta, double x, double y) {
		mGeometryHelper.rotate(theta, x, y);
	}

	@Override
	public void scale(double sx, double sy) {
		mGeometryHelper.scale(sx, sy);
	}

	@Override
	public void shear(double shx, double shy) {
		mGeometryHelper.shear(shx, shy);
	}

	@Override
	public Color getColor() {
		return mForegroundColor;
	}

	@Override
	public void setColor(Color color) {
		mForegroundColor = color;
		// Keeps paint in step with the color so a following fill or draw is checked with this
		// color.
		mPaint = color;
	}

	@Override
	public Color getBackground() {
		return mBackgroundColor;
	}

	@Override
	public void setBackground(Color backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	@Override
	public Paint getPaint() {
		return mPaint;
	}

	@Override
	public void setPaint(Paint paint) {
		// Color paints go through setColor so getColor stays in step; other paints leave the
		// foreground color unchanged.
		if (paint instanceof Color) {
			setColor((Color) paint);
		} else {
			mPaint = paint;
		}
	}

	@Override
	public Stroke getStroke() {
		return mGeometryHelper.getStroke();
	}

	@Override
	public void setStroke(Stroke stroke) {
		mGeometryHelper.setStroke(stroke);
	}

	@Override
	public Composite getComposite() {
		return mComposite;
	}

	@Override
	public void setComposite(Composite composite) {
		// Rejecting null keeps every acceptor check supplied with a composite.
		if (composite == null) throw new IllegalArgumentException("Composite must not be null.");
		mComposite = composite;
	}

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

	@Override
	public void clipRect(int x, int y, int width, int height) {
		mGeometryHelper.clipRect(x, y, width, height);
	}

	@Override
	public void clip(Shape clip) {
		mGeometryHelper.clip(clip);
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
		mGeometryHelper.setClip(x, y, width, height);
	}

	@Override
	public void setClip(Shape clip) {
		mGeometryHelper.setClip(clip);
	}

	@Override
	public void setPaintMode() {
		// Paint mode is expressed as the SrcOver composite, the same as the constructor's default.
		setComposite(AlphaComposite.SrcOver);
	}

	@Override
	public void setXORMode(Color color) {
		// XOR mode has no unpaintable evaluation and throws instead of reporting an area.
		throw new UnsupportedOperationException("Unpaintables do not support setXORMode().");
	}

	//// clearRect

	@Override
	public void clearRect(int x, int y, int width, int height) {
		// clearRect fills with the background color, so that color rather than the current paint
		// is checked, and the full rectangle is reported.
		if (!mUnpaintableAcceptor.isPaintSupported(mBackgroundColor, mComposite)) {
			reportUnpaintableAreaInUser(new Rectangle(x, y, width, height));
		}
	}

	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		// Copying pixels cannot be evaluated without painted content, so the call throws.
		throw new UnsupportedOperationException("Unpaintables do not support copyArea().");
	}

	@Override
	public boolean hit(Rectangle rectangleInDevice, Shape shape, boolean onstroke) {
		// Hit testing is delegated to the helper and never reports an area.
		return mGeometryHelper.hit(rectangleInDevice, shape, onstroke);
	}

	//// All Draw methods ***********************************************************************************************

	@Override
	public void draw(Shape shape) {
		// The shape is checked together with the current stroke, then the stroke with the paint
		// and composite; either failing reports the area.
		Stroke stroke = mGeometryHelper.getStroke();
		if (!mUnpaintableAcceptor.isShapeSupported(shape, stroke) || !mUnpaintableAcceptor.isStrokeSupported(stroke, mPaint, mComposite)) {
			// report the area covered by the stroke, not only the outline
			Shape unpaintableAreaInUser = mGeometryHelper.createSimplifiedStrokedShape(shape);
			reportUnpaintableAreaInUser(unpaintableAreaInUser);
		}
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// An OPEN arc draws only the curve, without chords to the center.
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
		// Polygon closes the outline, so the stroke of the closing edge is part of the reported
		// area.
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	@Override
	public void drawPolygon(Polygon polygon) {
		draw(polygon);
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int numPoints) {
		// A zero or negative count draws and reports nothing; a single point gives a path of one
		// moveTo.
		if (numPoints > 0) {
			Path2D path = new Path2D.Double();
			path.moveTo(xPoints[0], yPoints[0]);
			for (int i = 1; i < numPoints; ++i) {
				path.lineTo(xPoints[i], yPoints[i]);
			}
			draw(path);
		}
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
	}

	//// Fill methods ***************************************************************************************************

	@Override
	public void fill(Shape shape) {
		// A fill has no stroke, so null is passed as the stroke and the shape itself is the
		// reported area.
		if (!mUnpaintableAcceptor.isShapeSupported(shape, null) || !mUnpaintableAcceptor.isPaintSupported(mPaint, mComposite)) {
			reportUnpaintableAreaInUser(shape);
		}
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// A PIE arc fills the wedge up to the center, matching how fillArc covers the area.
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

	//// Text rendering methods *****************************************************************************************

	@Override
	public Font getFont() {
		return mGeometryHelper.getFont();
	}

	@Override
	public void setFont(Font font) {
		mGeometryHelper.setFont(font);
	}

	@Override
	public FontRenderContext getFontRenderContext() {
		// Missing hints default to OFF, so text bounds are measured the same way whether or not
		// the hint was ever set.
		Object antialiasing = mRenderingHints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
		if (antialiasing == null) antialiasing = RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;

		Object fractionalMetrics = mRenderingHints.get(RenderingHints.KEY_FRACTIONALMETRICS);
		if (fractionalMetrics == null) fractionalMetrics = RenderingHints.VALUE_FRACTIONALMETRICS_OFF;

		// The current transform is part of the context, so string bounds reflect the scale in
		// effect at the draw call.
		return new FontRenderContext(mGeometryHelper.getTransform(), antialiasing, fractionalMetrics);
	}

	@Override
	public FontMetrics getFontMetrics(Font font) {
		Object fractionalMetrics = mRenderingHints.get(RenderingHints.KEY_FRACTIONALMETRICS);
		// Only the transform and the fractional metrics hint are copied to the helper graphics
		// before asking for metrics.
		mHelperGraphics2D.setTransform(mGeometryHelper.getTransform());
		mHelperGraphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, fractionalMetrics != null ? fractionalMetrics : RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		return mHelperGraphics2D.getFontMetrics(font);
	}

	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		// Only paint and composite are checked for glyph vectors; the glyph outlines are never
		// passed to isShapeSupported.
		if (!mUnpaintableAcceptor.isPaintSupported(mPaint, mComposite)) {
			Rectangle2D unpaintableAreaInUser = mGeometryHelper.calculateGlyphVectorBoundsInUser(g, x, y);
			reportUnpaintableAreaInUser(unpaintableAreaInUser);
		}
	}

	@Override
	public void drawString(String str, int x, int y) {
		// Integer coordinates are widened to float and handled by the float overload.
		drawString(str, (float) x, (float) y);
	}

	@Override
	public void drawString(String str, float x, float y) {
		// The font render context is built only when an area must be measured.
		if (!mUnpaintableAcceptor.isPaintSupported(mPaint, mComposite)) {
			FontRenderContext frc = getFontRenderContext();
			Rectangle2D unpaintableAreaInUser = mGeometryHelper.calculateStringBoundsInUser(str, x, y, frc);
			reportUnpaintableAreaInUser(unpaintableAreaInUser);
		}
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		this.drawString(iterator, (float) x, (float) y);
	}

	@Override
	public void drawString(AttributedCharacterIterator it, float x, float y) {
		if (!mUnpaintableAcceptor.isPaintSupported(mPaint, mComposite)) {
			FontRenderContext frc = getFontRenderContext();
			Rectangle2D unpaintableAreaInUser = mGeometryHelper.calculateStringBoundsInUser(it, x, y, frc);
			reportUnpaintableAreaInUser(unpaintableAreaInUser);
		}
	}

	//// image methods **************************************************************************************************

	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		BufferedImage unfilteredImage = img;
		// With a null destination the filter creates a new image, which is then checked at its
		// natural size at (x, y).
		BufferedImage filteredImage = op.filter(unfilteredImage, null);
		drawImage(filteredImage, x, y, null);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		// The natural size comes from getWidth(null) and getHeight(null); an unknown width of -1
		// makes the check return false without reporting.
		return doDrawImageTargetRectangle(img, x, y, img.getWidth(null), img.getHeight(null));
	}

	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return doDrawImageTargetRectangle(img, x, y, img.getWidth(null), img.getHeight(null));
	}


	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return doDrawImageTargetRectangle(img, x, y, width, height);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		return doDrawImageTargetRectangle(img, x, y, width, height);
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		// The target rectangle comes from the destination corners only. The source corners never
		// affect the reported area. Flipped corners are taken as a rectangle of positive size.
		return doDrawImageTargetRectangle(img, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
		return doDrawImageTargetRectangle(img, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
	}

	/**
	 * A negative width returns false with no report; otherwise the call reports when the acceptor
	 * cannot draw the image under the full transform, or cannot clip it while the clip is
	 * non-rectangular over the image.
	 */
	private boolean doDrawImageTargetRectangle(Image img, int x, int y, int width, int height) {
		// ignore negativ rectangles
		if (width < 0) return false;

		// Example: a 100x50 image drawn into 200x100 at (10, 20) gives the placement transform
		// scale (2, 2) with translation (10, 20).
		Rectangle shape = new Rectangle(x, y, width, height);
		// scaling and offset of the image to the target rectangle
		AffineTransform transform = new AffineTransform((float) width / img.getWidth(null), 0.0F, 0.0F,
				(float) height / img.getHeight(null), x, y);

		// The current transform is passed together with the offset and scaling of the image to
		// the target rectangle.
		if (!mUnpaintableAcceptor.isImageSupported(img, getImageTransform(transform), mComposite)) {
			reportUnpaintableAreaInUser(shape);
		} else if (!mUnpaintableAcceptor.isImageClippingSupported(img)
				&& mGeometryHelper.isRectangleNonrectangularlyClipped(new Rectangle(img.getWidth(null), img.getHeight(null)), transform)) {
			reportUnpaintableAreaInUser(shape);
		}
		// True is returned whether or not an area was reported.
		return true;
	}

	private Shape transformedShape(Shape shape, AffineTransform transform) {
		// A null transform means the shape is used as is.
		return transform == null ? shape : transform.createTransformedShape(shape);
	}

	/** the current transform, concatenated with the given image transform if there is one */
	private AffineTransform getImageTransform(AffineTransform transform) {
		// The image transform is concatenated, so it is applied before the current transform: with
		// a current scale of 2 and an image translation of (5, 0), the point (0, 0) maps to (5, 0)
		// and then to (10, 0).
		AffineTransform result = getTransform();
		if (transform != null) {
			result.concatenate(transform);
		}
		return result;
	}

	@Override
	public boolean drawImage(Image img, AffineTransform transform, ImageObserver obs) {
		// An unknown width of -1 returns false without a report.
		int width = img.getWidth(null);
		int height = img.getHeight(null);
		if (width < 0) return false;

		// The image rectangle starts at the origin and is mapped by the given transform before
		// reporting, which then applies the current transform.
		Rectangle shape = new Rectangle(width, height);
		if (!mUnpaintableAcceptor.isImageSupported(img, getImageTransform(transform), mComposite)) {
			reportUnpaintableAreaInUser(transformedShape(shape, transform));
		} else if (!mUnpaintableAcceptor.isImageClippingSupported(img)
				&& mGeometryHelper.isRectangleNonrectangularlyClipped(shape, transform)) {
			reportUnpaintableAreaInUser(transformedShape(shape, transform));
		}
		return true;
	}

	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform transform) {
		// The rectangle starts at the origin; the image's own minimum coordinates are not used
		// here.
		Rectangle shape = new Rectangle(img.getWidth(), img.getHeight());
		if (!mUnpaintableAcceptor.isRenderedImageSupported(img, getImageTransform(transform), mComposite)) {
			reportUnpaintableAreaInUser(transformedShape(shape, transform));
		} else if (!mUnpaintableAcceptor.isRenderedImageClippingSupported(img)
				&& mGeometryHelper.isRectangleNonrectangularlyClipped(shape, transform)) {
			reportUnpaintableAreaInUser(transformedShape(shape, transform));
		}
	}

	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform transform) {
		// Unlike the rendered case, the bounds start at the image's minimum coordinates and use
		// its float size.
		Rectangle2D bounds = new Rectangle2D.Double(img.getMinX(), img.getMinY(), img.getWidth(), img.getHeight());
		if (!mUnpaintableAcceptor.isRenderableImageSupported(img, getImageTransform(transform), mComposite)) {
			reportUnpaintableAreaInUser(transformedShape(bounds, transform));
		} else if (!mUnpaintableAcceptor.isRenderableImageClippingSupported(img)
				&& mGeometryHelper.isRectangleNonrectangularlyClipped(bounds, transform)) {
			reportUnpaintableAreaInUser(transformedShape(bounds, transform));
		}
	}

}
