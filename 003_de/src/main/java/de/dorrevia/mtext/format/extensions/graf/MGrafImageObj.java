package de.dorrevia.mtext.format.extensions.graf;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.ImageInfo;
import de.dorrevia.mtext.editor.model.VectorImageData;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.editor.view.VectorImageContentView;
import de.dorrevia.mtext.editor.view.graf.GrafObjectViewFactory;

import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFContext;
import org.apache.xmlgraphics.util.ObjWithUuid;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * MGraf object.
 */
public class MGrafImageObj extends ObjWithUuid implements XMLizable {

	private final VectorImageData mImageData;
	private VectorImageContentView mView;
	// final dimensions of image
	private Rectangle mBounds;
	/**
	 * Three states: null means not decided yet, and only then does setNeedCompatibleSize take a
	 * value. The content-view constructor sets FALSE, which fixes it for that case.
	 */
	private Boolean mNeedCompatibleSize;
	/**
	 * -1 means not set. getView passes these to the view only when both are set.
	 */
	public int mOriginalWidth = -1; // preserve already calculated Size for reuse in
	// code
	public int mOriginalHeight = -1; // preserve already calculated Size for reuse
	// in code.
	private final boolean mFromContentView;
	private IFContext mContext = null; // IF rendering context
	public GrafObjectViewFactory mViewFactory;

	public IFContext getContext() {
		return mContext;
	}

	public void setContext(IFContext ctx) {
		mContext = ctx;
	}

	public MGrafImageObj(VectorImageContentView view) {
		mView = view;
		mFromContentView = true;
		mImageData = (VectorImageData) mView.getImageInfo().getImageData();
		mNeedCompatibleSize = Boolean.FALSE;
	}

	public MGrafImageObj(VectorImageData imageData) {
		mView = null;
		mFromContentView = false;
		mImageData = imageData;
	}

	public Rectangle getBounds() {
		// A width or height of -1 in the bounds means "use the original size for that side". For
		// example, bounds of 100 x -1 with an original height of 50 give (0, 0, 100, 50). The
		// fallback always starts at 0,0.
		if (mBounds != null && mBounds.width != -1 && mBounds.height != -1) {
			return mBounds;
		} else {
			int w, h;
			w = (mBounds != null && mBounds.width != -1) ? mBounds.width : getOriginalWidth();
			h = (mBounds != null && mBounds.height != -1) ? mBounds.height : getOriginalHeight();
			return new Rectangle(0, 0, w, h);
		}
	}

	public void setBounds(Rectangle bounds) {
		mBounds = bounds;
	}

	/**
	 * Serialize Object to <code>MGraf</code> SVG-Graphics.
	 */
	@Override
	public void toSAX(ContentHandler handler) throws SAXException {
		MGrafImageObjSerializer s = new MGrafImageObjSerializer();
		s.serialize(this, handler);
	}

	/**
	 * Returns the width of the MGraf object.
	 * 
	 * @return the width in points.
	 */
	public int getWidth() {
		return getView().getWidth();
	}

	/** Returns the width with which the object was originally created. */
	public int getOriginalWidth() {
		// Only an explicit TRUE selects the compatibility size; an undecided flag counts as false.
		return isNeedCompatibleSize() ? mImageData.getWidthCompatibility() : mImageData.getWidth();
	}

	/**
	 * Returns the height of the MGraf object.
	 * 
	 * @return the height in points.
	 */
	public int getHeight() {
		return getView().getHeight();
	}

	/** Returns the height with which the object was originally created. */
	public int getOriginalHeight() {
		return isNeedCompatibleSize() ? mImageData.getHeightCompatibility() : mImageData.getHeight();
	}

	/**
	 * Returns the view for the MGraf image.
	 * 
	 * @return the image view.
	 */
	public VectorImageContentView getView() {
		// The view is built lazily when the object was made from image data. setFontManager clears
		// it again in that case.
		if (mView == null) {
			ImageInfo imageInfo = new ImageInfo() {
				private boolean mRenderingError;

				@Override
				public ImageData getImageData() {
					return mImageData;
				}

				@Override
				public int getImageDataType() {
					// vector image data
					return 2;
				}

				@Override
				public Point getImageSize() {
					int w, h;
					// The size is read on every call, so bounds set after the view was built are
					// still seen through this info.
					w = (mBounds != null && mBounds.width != -1) ? mBounds.width : getOriginalWidth();
					h = (mBounds != null && mBounds.height != -1) ? mBounds.height : getOriginalHeight();

					return new Point(w, h);
				}

				@Override
				public int getRotation() {
					return 0;
				}

				@Override
				public boolean isBordered() {
					return false;
				}

				@Override
				public boolean isRenderingError() {
					return mRenderingError;
				}

				@Override
				public void setRenderingError(boolean renderingError) {
					mRenderingError = renderingError;
				}

				@Override
				public boolean isProtected() {
					return false;
				}

				@Override
				public int getStartOffset() {
					return 0;
				}
			};
			// The compatibility decision is applied when the view is built. Changing the flag
			// afterwards does not resize an existing view.
			mView = new VectorImageContentView(imageInfo, getOriginalWidth(), getOriginalHeight(), mViewFactory);
			// The preserved sizes override the view's originals only when both are set.
			if (mOriginalWidth != -1 && mOriginalHeight != -1) {
				mView.setOriginalHeight(mOriginalHeight);
				mView.setOriginalWidth(mOriginalWidth);
			}
			mView.transform(Geometry.Matrix2DHfloat.IdentityMatrix);
		}
		return mView;
	}

	/**
	 * @return the viewFactory
	 */
	public GrafObjectViewFactory getViewFactory() {
		return mViewFactory;
	}

	/**
	 * @param viewFactory
	 *            the viewFactory to set
	 */
	public void setViewFactory(GrafObjectViewFactory viewFactory) {
		mViewFactory = viewFactory;
	}

	/**
	 * Returns the MGraf image data for the MGraf image.
	 * 
	 * @return the image data.
	 */
	public VectorImageData getImageData() {
		return mImageData;
	}

	/**
	 * Returns {@code true}, if the object is to be output use width and height
	 * values of the compatibility grf files.
	 * 
	 * @return {@code true}, if the compatibility size sould be used.
	 */
	public boolean isNeedCompatibleSize() {
		// Autoboxing in the setter uses Boolean.valueOf, which returns the shared Boolean.TRUE, so
		// comparing by identity holds here.
		if (mNeedCompatibleSize == Boolean.TRUE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Signals whether the image is required to use its compatibility size when
	 * no compatibility grf file is provided.
	 * <p>
	 * This setting may be changed <b>only</b> as long as no current value had
	 * been set yet.
	 * 
	 * @param needCompatibleSize
	 *            {@code true}, if the image to be output is to use the
	 *            compatibility size.
	 */
	public void setNeedCompatibleSize(boolean needCompatibleSize) {
		// The first value wins and later calls are ignored.
		if (mNeedCompatibleSize == null) {
			mNeedCompatibleSize = needCompatibleSize;
		}
	}

	/** Set orignal Width to be reused in SVG */
	public void setOriginalWidth(int originalWidth) {
		mOriginalWidth = originalWidth;
	}

	/** Set orignal Height to be reused in SVG */
	public void setOriginalHeight(int originalHeight) {
		mOriginalHeight = originalHeight;
	}

	public void setFontManager(FontManager fontManager) {
		mImageData.setFontManager(fontManager);
		// A view that came with the content view is kept. Only a view built here is dropped, so
		// getView rebuilds it with the new fonts.
		if (!mFromContentView) {
			// Font data might have changed, view is not cached, so delete it.
			mView = null;
		}
	}

	/**
	 * Returns the uuid of the MGraf object's image data.
	 * 
	 * @return the UUID.
	 */
	@Override
	public String getUuid() {
		// The UUID is computed once, and only while the view's current size equals its original
		// size (the int casts truncate the originals). Otherwise the current value is returned,
		// possibly null, and the computation is tried again on a later call. getWidth may build
		// the view as a side effect.
		if (mUuid == null // requires a calculation on grf lines. So compute on demand.
				&& getWidth() == (int) getView().getOriginalWidth() && getHeight() == (int) getView().getOriginalHeight()) {
			mUuid = computeUuid(mImageData.getGrfLines());
		}
		return mUuid;
	}
}
