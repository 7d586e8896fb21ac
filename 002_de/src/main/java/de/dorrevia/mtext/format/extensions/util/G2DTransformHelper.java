package de.dorrevia.mtext.format.extensions.util;

import de.dorrevia.mtext.afpbox.color.awt.BinaryColorModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * Keeps track of the user, reference, device and pixel transforms of a {@link Graphics2D} and of its clip
 * rectangle, and switches the {@link Graphics2D} between painting in user space and painting in pixel space.
 */
public class G2DTransformHelper {
	private static final AffineTransform IDENTITY = new AffineTransform();

	/**
	 * The transform modes of {@link #mG2D}.
	 */
	public enum G2DTransformMode {
		/**
		 * The G2D transform maps user space to device space.
		 */
		USER,

		/**
		 * The G2D transform maps pixel coordinates to device space.
		 */
		PIXELS
	}

	/**
	 * The target graphics; its transform is set according to the current {@link G2DTransformMode}.
	 */
	public final Graphics2D mG2D;

	/**
	 * In reference coordinates. The final clip rectangle never extends beyond it.
	 */
	public final Rectangle2D mGlobalClipRectInReference;
	final AffineTransform mReferenceToDeviceTransform;

	/**
	 * Size of one pixel in device units.
	 */
	final double mPixelSizeInDevice;

	final AffineTransform mPixelsToDeviceTransform;

	final AffineTransform mDeviceToPixelsTransform;

	public AffineTransform mUserToReferenceTransform;

	AffineTransform mUserToDeviceTransform;
	AffineTransform mReferenceToUserTransform;
	public AffineTransform mUserToPixelsTransform;

	/**
	 * The clip rectangle in reference coordinates, always within {@link #mGlobalClipRectInReference}.
	 */
	Rectangle2D mFinalClipRectInReference;
	/**
	 * The clip rectangle in user coordinates; null until it is calculated by {@link #needFinalClipRectInUser()}.
	 */
	Rectangle2D mFinalClipRectInUser;

	G2DTransformMode mG2DTransformMode = G2DTransformMode.USER;

	public G2DTransformHelper(Graphics2D g2d, Rectangle2D globalClipRectInReference, AffineTransform referenceToDeviceTransform, double pixelSizeInDevice) {
		mG2D = g2d;
		mGlobalClipRectInReference = globalClipRectInReference;
		mReferenceToDeviceTransform = referenceToDeviceTransform;

		mFinalClipRectInReference = globalClipRectInReference;

		mPixelSizeInDevice = pixelSizeInDevice;
		// Scales by the pixel size. With 2.5, pixel (4,0) maps to device (10,0) and the inverse
		// scales by 0.4. A pixel size of zero makes the inverse infinite.
		mPixelsToDeviceTransform = new AffineTransform(mPixelSizeInDevice, 0, 0,
				mPixelSizeInDevice, 0, 0);

		mDeviceToPixelsTransform = new AffineTransform(1.0 / mPixelSizeInDevice, 0, 0, 1.0 / mPixelSizeInDevice,
				0, 0);

		// Starts with user space equal to reference space.
		setTransform(IDENTITY);
	}

	/**
	 * The transform maps user space to reference space and must be invertible, otherwise an
	 * IllegalArgumentException is thrown. The G2D is always switched to USER here, even if it is
	 * already in that mode, so the new matrix reaches it.
	 */
	public void setTransform(AffineTransform transform) {
		// Initialize our transform
		mUserToReferenceTransform = new AffineTransform(transform);
		try {
			mReferenceToUserTransform = mUserToReferenceTransform.createInverse();
		} catch (NoninvertibleTransformException ex) {
			throw new IllegalArgumentException("Non-invertible transform.", ex);
		}

		// User to device: the user transform followed by the reference-to-device transform
		mUserToDeviceTransform = new AffineTransform(transform);
		// preConcatenate makes the user transform apply first, followed by reference to device.
		mUserToDeviceTransform.preConcatenate(mReferenceToDeviceTransform);

		// User to pixels: the user-to-device transform followed by the device-to-pixels transform
		mUserToPixelsTransform = new AffineTransform(mUserToDeviceTransform);
		mUserToPixelsTransform.preConcatenate(mDeviceToPixelsTransform);

		// We always set the G2D to user space mode when doing transforms
		updateG2DTransform(G2DTransformMode.USER);

		// The clip rectangle in user space has to be recalculated
		mFinalClipRectInUser = null;
	}

	/**
	 * @param clipRect the final clipping rectangle in <em>user space</em> or null if no further clipping needs to be
	 *                 applied in addition to the global clipping rectangle.
	 */
	public void setClipRect(Rectangle2D clipRect) throws IOException {

		// Intersect with the global clipping rectangle
		if (clipRect != null) {
			// Uses the axis-aligned bounds, so a rotated clip grows to its bounding box. If there
			// is no overlap with the global rectangle, the intersection has negative size and
			// nothing counts as visible.
			mFinalClipRectInReference = mUserToReferenceTransform.createTransformedShape(clipRect).getBounds2D();
			Rectangle2D.intersect(mFinalClipRectInReference, mGlobalClipRectInReference, mFinalClipRectInReference);
		} else {
			// A copy of the global rectangle rather than the object itself.
			mFinalClipRectInReference = new Rectangle2D.Double();
			mFinalClipRectInReference.setRect(mGlobalClipRectInReference);
		}

		// Recalculate that final clipping as seen again from user space
		mFinalClipRectInUser = null;
		mFinalClipRectInUser = needFinalClipRectInUser();

		// The rectangle is in user coordinates, so the G2D must be in USER mode before the clip is
		// set.
		setG2DTransformMode(G2DTransformMode.USER);
		mG2D.setClip(mFinalClipRectInUser);
	}

	/**
	 * Fills the shape by painting it into a temporary image in pixel space and drawing that image.
	 */
	public void fillViaImageFallback(Shape shape, Color color, G2DDrawImageHandler drawImageHandler) {
		// Skip shapes outside the clip rectangle
		if (!isFillPotentiallyVisible(shape)) {
			return;
		}

		// Bounds of the shape in pixel space
		Shape transformedShape = mUserToPixelsTransform.createTransformedShape(shape);
		// Whole pixels enclosing the shape. For example, x from 3.2 to 7.6 gives x 3 and width 5.
		Rectangle integerBounds = getIntegerBounds(transformedShape);

		// Paint the shape into an image covering these bounds
		BufferedImage tmpImage = convertShapeToImage(transformedShape, color, integerBounds);

		// Paint that image directly onto the G2D using pixel grid
		setG2DTransformMode(G2DTransformMode.PIXELS);

		// In PIXELS mode this puts the image's top-left corner on its integer pixel origin. The
		// G2D stays in PIXELS mode after this method returns.
		AffineTransform imageTransform = AffineTransform.getTranslateInstance(integerBounds.x, integerBounds.y);
		drawImageHandler.drawImage(mG2D, tmpImage, imageTransform);
	}

	/**
	 * Returns whether the stroked path may intersect the clip rectangle.
	 */
	public boolean isStrokePotentiallyVisible(Shape path, BasicStroke stroke) {
		// Path bounds enlarged by the stroke
		Rectangle2D bounds = getSafeStrokeBounds2D(path, stroke);
		return (bounds.intersects(needFinalClipRectInUser()));
	}

	/**
	 * Returns whether the filled path may intersect the clip rectangle.
	 */
	public boolean isFillPotentiallyVisible(Shape path) {
		// Shape.intersects may answer true conservatively, so true means only "potentially
		// visible".
		return (path.intersects(needFinalClipRectInUser()));
	}

	/**
	 * Computed once and cached. setTransform and setClipRect clear the cache.
	 */
	public Rectangle2D needFinalClipRectInUser() {
		if (mFinalClipRectInUser == null) {
			// Transform the clip rectangle from reference space into user space
			mFinalClipRectInUser = mFinalClipRectInReference;
			mFinalClipRectInUser = mReferenceToUserTransform.createTransformedShape(mFinalClipRectInReference)
					.getBounds2D();
		}
		return mFinalClipRectInUser;
	}

	public void setG2DTransformMode(G2DTransformMode mode) {
		// Avoids redundant setTransform calls on the G2D.
		if (mode != mG2DTransformMode) {
			updateG2DTransform(mode);
		}
	}

	private void updateG2DTransform(G2DTransformMode mode) {
		mG2DTransformMode = mode;
		switch (mG2DTransformMode) {
			case USER:
				mG2D.setTransform(mUserToDeviceTransform);
				break;

			case PIXELS:
				mG2D.setTransform(mPixelsToDeviceTransform);
				break;

			default:
				throw new IllegalStateException("Corrupted code.");
		}
	}

	/**
	 * @return the bounds of the path enlarged on every side by the line width, or by miter limit times line width
	 * for miter joins.
	 */
	private static Rectangle2D getSafeStrokeBounds2D(Shape path, BasicStroke stroke) {
		// The border is a full line width on each side, more than the half width a stroke actually
		// needs. For example, width 2 with miter limit 10 gives a border of 20.
		float safeBorder = (stroke.getLineJoin() == BasicStroke.JOIN_MITER)
				? stroke.getMiterLimit() * stroke.getLineWidth()
				: stroke.getLineWidth();

		Rectangle2D bounds = path.getBounds2D();
		return new Rectangle2D.Double(bounds.getX() - safeBorder, bounds.getY() - safeBorder,
				bounds.getWidth() + 2 * safeBorder, bounds.getHeight() + 2 * safeBorder);
	}

	private static Rectangle getIntegerBounds(Shape shape) {
		Rectangle2D bounds = shape.getBounds2D();
		Rectangle integerBounds = makeIntegerRect(bounds);
		return integerBounds;
	}

	private static Rectangle makeIntegerRect(Rectangle2D bounds) {
		// Rounds outward: minimums floored, maximums ceiled.
		int minX = (int) Math.floor(bounds.getMinX());
		int minY = (int) Math.floor(bounds.getMinY());
		int maxX = (int) Math.ceil(bounds.getMaxX());
		int maxY = (int) Math.ceil(bounds.getMaxY());
		return new Rectangle(minX, minY, maxX - minX, maxY - minY);
	}

	private static BufferedImage convertShapeToImage(Shape shape, Color color, Rectangle intBounds) {
		// Binary image covering the bounds
		ColorModel colorModel = new BinaryColorModel(color);
		WritableRaster raster = colorModel.createCompatibleWritableRaster(intBounds.width, intBounds.height);
		BufferedImage image = new BufferedImage(colorModel, raster, false, null);

		// Paint
		Graphics2D g2d = image.createGraphics();
		try {
			// Moves the bounds' origin to image pixel (0,0).
			g2d.translate(-intBounds.x, -intBounds.y);
			g2d.setColor(color);
			g2d.fill(shape);
		} finally {
			g2d.dispose();
		}

		return image;
	}

	/**
	 * Draws an image onto a {@link Graphics2D}.
	 */
	@FunctionalInterface
	public interface G2DDrawImageHandler {

		/**
		 * Draws the image with the given transform.
		 */
		void drawImage(Graphics2D g2d, BufferedImage image, AffineTransform imageTransform);

		/**
		 * Draws the image via {@link Graphics2D#drawRenderedImage}.
		 */
		G2DDrawImageHandler DEFAULT = new G2DDrawImageHandler() {
			@Override
			public void drawImage(Graphics2D g2d, BufferedImage image, AffineTransform imageTransform) {
				g2d.drawRenderedImage(image, imageTransform);
			}
		};
	}

}
