package de.dorrevia.mtext.workbench.pclviewer.swt;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.util.Objects;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;

/**
 * wrapper class for holding image and supporting information for pcl rendering.
 */
public class PCLRender implements Closeable {

    /**
     * all precision access double type values must contain,
     * for instance PCLRender.mZoom and values in comparison methods for this class.
     */
    private static final double EPSILON = 0.00001;
    /**
     * One cleaner, shared by all renders, disposes images of renders that become unreachable
     * without close.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    /**
     * Holds only the image and not the PCLRender; a reference back would keep the render reachable
     * so cleaning would never run.
     */
    private static class State implements Runnable {

        private Image mRenderImage;

        public State(Image renderImage) {
            mRenderImage = renderImage;
        }

        @Override
        public void run() {
            // Runs at most once per registration, from close, createImage or the cleaner thread.
            mRenderImage.dispose();
        }
    }

    /*
     * store image which has been rendered
     */
    private Image mRenderImage;

    /*
     * store zoom value for render image
     */
    private double mZoom;

    /*
     * store rotation value for render image
     */
    private int mRotationDegrees;

    /*
     * store area in page in pixel which has been rendered
     */
    private Rectangle mCacheAreaInPage;

    private Cleaner.Cleanable mCleanable;


    /**
     * returns cached image.
     * 
     * @return cached image.
     */
    public Image getImage() {
        return mRenderImage;
    }

    /**
     * return a copy of the area in page without zoom or margins which has been cached for render image.
     * 
     * @return area in page in pixel which has been cached for render image.
     */
    public Rectangle getCacheAreaInPage() {
        // Returns a copy so callers cannot change the cached area; fails if createImage was never
        // called.
        return new Rectangle(mCacheAreaInPage.x, mCacheAreaInPage.y, mCacheAreaInPage.width,
                mCacheAreaInPage.height);
    }

    /**
     * check if image has been rendered.
     * 
     * @return true if image has been rendered.
     */
    public boolean hasImage() {
        // A disposed image counts as not rendered.
        if (mRenderImage == null || mRenderImage.isDisposed()) {
            return false;
        }
        return true;
    }

    /**
     * check if it has been rendered for passed zoom value.
     * 
     * @param zoom
     *            to check.
     * @return true if rendered for zoom.
     */
    public boolean isInZoom(double zoom) {
        // Example: stored zoom 1.0 and requested 1.000001 differ by 0.000001, below EPSILON, so
        // they match.
        double difference = Math.abs(mZoom - zoom);
        if (difference < EPSILON) {
            return true;
        }
        return false;
    }

    /**
     * check if render image has the desired rotation.
     *
     * @param rotation
     *            desired rotation.
     * @return true if rendered with rotation.
     */
    public boolean hasRotation(int rotation) {
        if(mRotationDegrees == rotation) {
            return true;
        }
        return false;
    }

    /**
     * check if passed pixel area is in cached area.
     * this does not check if it has been rendered for current zoom.
     * 
     * @param pagePart
     *            to check.
     * @return true if pixel position is in cached area.
     */
    public boolean isInCachedArea(Rectangle pagePart) {
        // Containment includes the edges. Example: cache (0,0,100,100) contains part (50,50,50,50)
        // because 50+50 <= 100. Requires a prior createImage.
        if((pagePart.x + pagePart.width) <= (mCacheAreaInPage.x + mCacheAreaInPage.width) &&
                pagePart.y + pagePart.height <= mCacheAreaInPage.y + mCacheAreaInPage.height) {
            if (pagePart.x >= mCacheAreaInPage.x && pagePart.y >= mCacheAreaInPage.y) {
                return true;
            }
        }
        return false;
    }

    /**
     * create render image with passed parameters.
     *
     * @param device
     *            for which render is created.
     * @param imageData
     *            with image data.
     * @param zoom
     *            value for create image.
     * @param rotation
     *            degrees for image.
     * @param cachedAreaInPage
     *            area for create image.
     */
    public void createImage(Device device,
                            ImageData imageData,
                            double zoom,
                            int rotation,
                            Rectangle cachedAreaInPage) {
        // Disposes the previous image before it is replaced; that registration is then spent.
        if (hasImage()) {
            mCleanable.clean();
        }
        mRenderImage = new Image(device, imageData);
        mZoom = zoom;
        mRotationDegrees = rotation;
        // The passed rectangle is kept, not copied; changing it later changes the cached area.
        mCacheAreaInPage = cachedAreaInPage;
        // Each new image gets its own registration, so close disposes only the current image.
        mCleanable = CLEANER.register(this, new State(mRenderImage));
    }

    /**
     * returns cached render area string.
     *
     * @return
     *         cached render area string.
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("zoom: ");
        stringBuilder.append(mZoom);
        stringBuilder.append(" cachedArea: ");
        stringBuilder.append(mCacheAreaInPage);
        return stringBuilder.toString();
    }

    /**
     * compare this object to passed object.
     *
     * @param obj
     *            to compare.
     * @return
     *            True if both are equal.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PCLRender other = (PCLRender)obj;
        // Zoom is compared exactly here, not within EPSILON, so isInZoom being true does not imply
        // equality.
        if (Objects.equals(mCacheAreaInPage, other.mCacheAreaInPage) &&
                Objects.equals(mRenderImage, other.mRenderImage) &&
                mRotationDegrees == other.mRotationDegrees &&
                Double.doubleToLongBits(mZoom) == Double
                        .doubleToLongBits(other.mZoom)) {
            return true;
        }
        return false;
    }

    /**
     * Return hash code for this object.
     *
     * @return
     *         Hash code.
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return Objects.hash(mCacheAreaInPage, mRenderImage,
                mRotationDegrees, mZoom);
    }

    @Override
    public void close() throws IOException {
        // Does nothing if createImage was never called; a second call does nothing, because clean
        // runs the action only once.
        if (mCleanable != null) {
            mCleanable.clean();
        }
    }
}
