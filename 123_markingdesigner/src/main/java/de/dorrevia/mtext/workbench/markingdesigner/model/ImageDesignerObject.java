package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DrawImageDynamicMetadata;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicPageOperationLocation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.SetBoundsEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractMomsConfigurationObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ImageConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsObjectFactory;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.ImagePropertySource;
import de.dorrevia.mtext.workbench.markingdesigner.utils.ImageExtensionPainter;
import de.dorrevia.mtext.workbench.markingdesigner.utils.UnitConverter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Represents a MOMS image in the marking designer editor.
 */
public class ImageDesignerObject extends AbstractDesignerObject {
	/**
	 * May be null. Every method that uses it checks for null or catches the failure.
	 */
	private ImageConfigurationWrapper mImageConfigurationWrapper;

	/**
	 * Creates a new image designer object.
	 * 
	 * @param momsConfigurationHandler the MomsConfigurationHandler used to handle MOMS configuration objects
	 */
	public ImageDesignerObject(MomsConfigurationHandler momsConfigurationHandler) {
		// Used for reflective creation. The wrapper starts out null, so no bounds are read from a
		// location.
		this(momsConfigurationHandler, null, momsConfigurationHandler.getCurrentOrientation(), momsConfigurationHandler.getEditor().getZoomManager().getZoom());
	}

	/**
	 * Creates a new image designer object.
	 * 
	 * @param momsConfigurationHandler the MomsConfigurationHandler used to handle MOMS configuration objects
	 * @param imageConfigurationWrapper the image configuration wrapper used to get and set the image location
	 * @param orientation the orientation of the page (0 for landscape, 1 for portrait)
	 * @param zoom the zoom to be set for the designer object
	 */
	public ImageDesignerObject(MomsConfigurationHandler momsConfigurationHandler, ImageConfigurationWrapper imageConfigurationWrapper, int orientation, double zoom) {
		super(momsConfigurationHandler, orientation, zoom);
		mImageConfigurationWrapper = imageConfigurationWrapper;
		// Runs after the wrapper is assigned, because it reads the wrapper's location.
		updateBoundsFromLocation();
	}

	/**
	 * {@inheritDoc}
	 */
	protected Rectangle validateBounds(Rectangle bounds) {
		// With no wrapper or an empty file name, only the position is taken and the current size
		// is kept.
		if (mImageConfigurationWrapper == null || StringUtilities.isEmpty(mImageConfigurationWrapper.getImageFileName())) { return new Rectangle(
				bounds.x, bounds.y, getBounds().width, getBounds().height); }
		return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateLocationFromBounds() {
		if (mImageConfigurationWrapper != null) {
			ImageExtensionConfiguration imageConfiguration = mImageConfigurationWrapper.getImageConfiguration();
			if (imageConfiguration == null) return;
			// Only orientations 0 and 1 are written back. Any other value leaves the location
			// untouched.
			if (mCurrentOrientation == 0) {
				updateLocationFromBounds(getImageLocationLandscape(imageConfiguration));
			}
			else if (mCurrentOrientation == 1) {
				updateLocationFromBounds(getImageLocationPortrait(imageConfiguration));
			}
		}
	}

	/**
	 * Updates the given PageOperationLocation with the X/Y position from the location bounds.
	 * 
	 * @param location the PageOperationLocation to update
	 */
	protected void updateLocationFromBounds(PageOperationLocation location) {
		// The zoom is removed before converting to mpt. At zoom 2.0, an x of 200 px becomes
		// px2mpt(100), rounded to an int.
		location.setPositionX((int)Math.round(UnitConverter.px2mpt(mBounds.x / mZoom)));
		location.setPositionY((int)Math.round(UnitConverter.px2mpt(mBounds.y / mZoom)));
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateBoundsFromLocation() {
		if (mImageConfigurationWrapper != null) {
			ImageExtensionConfiguration imageConfiguration = mImageConfigurationWrapper.getImageConfiguration();
			// A wrapper without a configuration leaves the bounds unchanged.
			if (imageConfiguration == null) return;
			if (mCurrentOrientation == 0) {
				updateBoundsFromLocation(getImageLocationLandscape(imageConfiguration));
			}
			else if (mCurrentOrientation == 1) {
				updateBoundsFromLocation(getImageLocationPortrait(imageConfiguration));
			}
		}
	}

	/**
	 * Returns the draw image location for the portrait orientation or creates a new instance if it does not exist.
	 * 
	 * @param imageConfiguration the image extension configuration
	 */
	protected PageOperationLocation getImageLocationPortrait(ImageExtensionConfiguration imageConfiguration) {
		// Reading has a side effect: a missing location is created and stored in the
		// configuration.
		DynamicPageOperationLocation location = imageConfiguration.getDrawImageDynamicLocationPortrait();
		if (location == null) {
			location = new DynamicPageOperationLocation();
			imageConfiguration.setDrawImageDynamicLocationPortrait(location);
		}
		return location;
	}

	/**
	 * Returns the draw image location for the landscape orientation or creates a new instance if it does not exist.
	 * 
	 * @param imageConfiguration the image extension configuration
	 */
	protected PageOperationLocation getImageLocationLandscape(ImageExtensionConfiguration imageConfiguration) {
		DynamicPageOperationLocation location = imageConfiguration.getDrawImageDynamicLocationLandscape();
		if (location == null) {
			location = new DynamicPageOperationLocation();
			imageConfiguration.setDrawImageDynamicLocationLandscape(location);
		}
		return location;
	}

	/**
	 * Updates the location bounds with the X/Y position from the given PageOperationLocation.
	 * 
	 * @param drawImageLocation the PageOperationLocation used to update the bounds
	 */
	private void updateBoundsFromLocation(PageOperationLocation drawImageLocation) {
		if (drawImageLocation != null) {
			// This is the inverse of updateLocationFromBounds: convert to px, then apply the zoom.
			// Rounding in both directions can shift a round trip by a pixel.
			int x = (int)Math.round(UnitConverter.mpt2px(drawImageLocation.getPositionX()) * mZoom);
			int y = (int)Math.round(UnitConverter.mpt2px(drawImageLocation.getPositionY()) * mZoom);
			Rectangle newBounds = new Rectangle(x, y, mBounds.width, mBounds.height);
			// The position is not written back, so this update does not loop into
			// updateLocationFromBounds. No event is fired here.
			setBounds(newBounds, true, false, false);
		}
	}

	/**
	 * Returns the image extension configuration object to be handled.
	 * 
	 * @return the image extension configuration object to be handled
	 */
	public ImageConfigurationWrapper getImageConfigurationWrapper() {
		return mImageConfigurationWrapper;
	}

	/**
	 * Sets the image extension configuration object to be handled.
	 * 
	 * @param imageConfigurationWrapper the image extension configuration object to be handled
	 */
	public void setImageConfigurationWrapper(ImageConfigurationWrapper imageConfigurationWrapper) {
		mImageConfigurationWrapper = imageConfigurationWrapper;
	}

	/**
	 * Sets the image filename in the image extension configuration object.
	 * 
	 * @param fileName the image filename
	 */
	public void setFileName(String fileName) {
		// Null is stored as an empty string, which validateBounds treats as "no image".
		if (mImageConfigurationWrapper != null) mImageConfigurationWrapper.setImageFileName(fileName == null ? "" : fileName);
	}

	/**
	 * Returns the image filename from the image extension configuration object.
	 * 
	 * @return the image filename
	 */
	public String getFileName() {
		if (mImageConfigurationWrapper != null) return mImageConfigurationWrapper.getImageFileName();
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == IPropertySource.class) { return new ImagePropertySource(mHandler, this); }
		// May return null when no wrapper is set.
		if (adapter == AbstractMomsConfigurationObject.class) return mImageConfigurationWrapper;
		return super.getAdapter(adapter);
	}

	/**
	 * {@inheritDoc}
	 */
	public BufferedImage createFigureImage() {
		BufferedImage result;
		try {
			// A null wrapper or a painter failure falls back to the superclass image via the catch
			// block. The dimension is already rotated and zoomed.
			ImageExtensionPainter painter = new ImageExtensionPainter(mImageConfigurationWrapper.getImageConfiguration(), mHandler);
			Dimension dimension = painter.getImageSizeRotated(mZoom);
			if (dimension != null) {
				result = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = result.createGraphics();
				try {
					painter.paint(graphics, mZoom);
				}
				finally {
					graphics.dispose();
				}
			}
			else {
				result = super.createFigureImage();
			}
		}
		catch (Exception e) {
			CommonPlugin.logError(getClass(), "Image creation failed", e);
			result = super.createFigureImage();
		}
		// The bounds follow whichever image was produced, including the fallback.
		updateBoundsFromImage(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isResizeable() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBounds(Rectangle bounds, boolean fireEvent, boolean updatePosition, boolean updateSize) {
		// Captured before the superclass call, so width and height changes can be detected
		// afterwards.
		Rectangle oldBounds = getBounds();
		// The event is suppressed here so that a single event fires after the metadata has been
		// updated.
		super.setBounds(bounds, false, updatePosition, updateSize);
		if (updateSize && mImageConfigurationWrapper != null && mImageConfigurationWrapper.getImageConfiguration() != null) {
			DrawImageDynamicMetadata imageMetadata = mImageConfigurationWrapper.getImageConfiguration().getDrawImageDynamicMetadata();
			// Only changed, positive sizes are stored, with the zoom removed. For a rotated image
			// the on-screen width is the image height, so the two are swapped.
			if (bounds.width > 0 && oldBounds.width != bounds.width) {
				int width = (int)Math.round(UnitConverter.px2mpt(bounds.width / mZoom));
				if (isRotated()) {
					imageMetadata.setHeight(width);
				}
				else {
					imageMetadata.setWidth(width);
				}
			}
			if (bounds.height > 0 && oldBounds.height != bounds.height) {
				int height = (int)Math.round(UnitConverter.px2mpt(bounds.height / mZoom));
				if (isRotated()) {
					imageMetadata.setWidth(height);
				}
				else {
					imageMetadata.setHeight(height);
				}
			}
		}
		if (fireEvent) fireModelEvent(new SetBoundsEvent(this));
	}

	/**
	 * Checks if the image is rotated by an orientation != NONE.
	 * 
	 * @return <code>true</code> if the image is rotated by an orientation != NONE or <code>false</code> if orientation is
	 *         NONE
	 */
	public boolean isRotated() {
		boolean result = false;
		if (mImageConfigurationWrapper != null) {
			// Every orientation other than 0 uses the portrait location, unlike the update
			// methods, which handle only 1.
			if (mCurrentOrientation == 0) {
				// Multiples of 180, for example 0 or 180, count as not rotated. Values such as 90
				// or 270 swap width and height.
				result = (mImageConfigurationWrapper.getImageConfiguration().getDrawImageDynamicLocationLandscape().getOrientation() % 180) != 0;
			}
			else {
				result = (mImageConfigurationWrapper.getImageConfiguration().getDrawImageDynamicLocationPortrait().getOrientation() % 180) != 0;
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object clone() {
		ImageDesignerObject result = (ImageDesignerObject)super.clone();
		if (mImageConfigurationWrapper != null && mImageConfigurationWrapper.getImageConfiguration() != null) {
			// The configuration is copied, so the clone does not share it with the original. If
			// the copy fails, the whole clone returns null instead of a shared-configuration
			// object.
			ImageConfigurationWrapper imageWrapper = MomsObjectFactory.cloneImageWrapper(mImageConfigurationWrapper.getImageConfiguration(),
					mHandler);
			if (imageWrapper == null) return null;
			result.setImageConfigurationWrapper(imageWrapper);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public String createXPath() {
		return mImageConfigurationWrapper == null ? null : mImageConfigurationWrapper.createXPath();
	}
}
