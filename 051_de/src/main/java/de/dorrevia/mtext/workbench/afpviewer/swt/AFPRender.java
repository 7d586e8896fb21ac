package de.dorrevia.mtext.workbench.afpviewer.swt;

import java.lang.ref.SoftReference;
import java.util.Objects;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Holds one page render: the pixel data, kept only through a soft reference so the garbage
 * collector may reclaim it under memory pressure, plus the SWT image built from it and the crop of
 * the page it covers.
 */
public class AFPRender {

    /**
     * Once the referent is cleared, getImageData returns null and the manager has to render the
     * page again.
     */
    private final SoftReference<ImageData> mImageDataSoftReference;
    /**
     * Offset and size of the rendered area relative to the page's top left corner, not to the
     * device.
     */
    private final Rectangle mCroppedInPage;
    private Image mImage;

    /**
     * The real render is obtained using the viewport and the scale.
     * It will not necessarily be visible entirely,
     * so the relative offset inside page is stored.
     * @param imageData The render
     * @param croped The area inside page
     */
    public AFPRender(ImageData imageData, Rectangle croped) {
        Objects.requireNonNull(imageData);
        mImageDataSoftReference = new SoftReference<>(imageData);
        mCroppedInPage = croped;
        imageData = null;
    }

    /**
     * Check if the ImageData is in memory.
     * @return True if image can't be created anymore
     */
    public boolean imageDataIsCollected() {
        if (mImageDataSoftReference.get() == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Image data may not be presented, check before
     * @see {@link #imageDataIsCollected()}
     * @return Image data for page
     */
    public ImageData getImageData() {
        return mImageDataSoftReference.get();
    }

    private void createImage(Device device) {
        /*
         * Create a image from image data.
         */
        mImage = new Image(device, getImageData());
    }

    /**
     * Only the OS image is released; the image data stays, so a later getImage can build a new
     * image without rendering again.
     */
    public void disposeImage() {
        if (hasImage()) {
            mImage.dispose();
        }
    }

    public boolean hasImage() {
        if (mImage != null && !mImage.isDisposed()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the image lazily for the given device; repeated calls return the same instance until
     * it is disposed.
     */
    public Image getImage(Device device) {
        if (!hasImage()) {
            createImage(device);
        }
        return mImage;
    }

    /**
     * Check if the AFP render must be refreshed.
     * The render must be recreated if the visible part of the page
     * is no longer covered by the rendered area.
     *
     * @param pageBounds The page area in device
     * @param viewPort The viewport in device
     * @return ImageData must be recreated or not
     */
    public boolean needsRefresh(Rectangle pageBounds, Rectangle viewPort) {
        // If the page is not on the viewport, no refresh is necessary
        if (!viewPort.intersects(pageBounds)) {
            return false;
        }
        // Get render position and dimensions in relation to the viewport (no layout)
        Rectangle croppedInDevice = getCroppedInDevice(pageBounds);
        // The page is inside the viewport, all that one can see of it is
        // the viewport clipped on the page area
        Rectangle viewportClippedByPage = viewPort.intersection(pageBounds);
        // If the above area fit into the whole rendered area,
        // no refresh is necessary
        return !ViewerUtils.isInsideRectangle(viewportClippedByPage, croppedInDevice);
    }

    /**
     * Moves the crop from page to device coordinates. Example: crop (100, 50, 800, 600) on a page
     * at device (-20, 30) gives (80, 80, 800, 600).
     */
    public Rectangle getCroppedInDevice(Rectangle pageBoundsInDevice) {
        return new Rectangle(
            mCroppedInPage.x + pageBoundsInDevice.x,
            mCroppedInPage.y + pageBoundsInDevice.y,
            mCroppedInPage.width,
            mCroppedInPage.height
            );
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        ImageData imageData = getImageData();
        sb.append(
            String.format(
                "ImageData %dx%d (%s)%n",
                imageData != null ? imageData.width : null,
                imageData != null ? imageData.height : null,
                !imageDataIsCollected()
                ));
        sb.append(
            String.format(
                "Image %s (%s)%n",
                hasImage() ? mImage.getBounds() : null,
                hasImage()
                ));
        sb.append(
            String.format(
                "Image crop %s%n",
                mCroppedInPage.toString()
            ));
        return sb.toString();
    }
}
