package de.dorrevia.mtext.workbench.afpviewer.swt.renders;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;
import de.dorrevia.mtext.workbench.afpviewer.afp.PageRenderer;
import de.dorrevia.mtext.workbench.afpviewer.swt.AFPRender;
import de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Keeps one AFPRender per page number and renders a page again only when it has none, its pixel
 * data was collected, or its crop no longer covers the visible part of the page.
 */
public class CachedRenderManager implements ImageRenderManager {

    /**
     * Holds the renders describing how each page
     * should be drawn.
     * The key is a page number.
     */
    private final Map<Integer, AFPRender> mRendersCache = new HashMap<>();
    /**
     * Indexed by page number in createRender, so every page number must be a valid position in
     * this list.
     */
    private List<Page> mPages;
    /**
     * The AFP renderer
     */
    private final PageRenderer mRenderer;
    /**
     * The area to render
     */
    private final Rectangle mViewPort;
    /**
     * 100 means 100%
     */
    private int mZoom = 100;
    private int mRotationSteps = 0;
    /**
     * Last computed render limit, centred on the viewport; each createRender overwrites it.
     */
    private Rectangle mMaxAreaInDevice;
    /**
     * Bounds the size of one render; a page larger than the area it gives is cropped.
     */
    private static final int MAX_SIDE = 4096;

    public CachedRenderManager(List<Page> pages, PageRenderer renderer, Rectangle viewPort) {
        mPages = pages;
        mRenderer = renderer;
        mViewPort = viewPort;
    }

    @Override
    public void setPages(List<Page> pages) {
        mPages = pages;
    }

    /**
     * Does check if the page area is inside the max area
     * @param boundsInDevice Page area in device
     * @param maxBoundsInDevice Max area for render or crop
     * @return True if the page area exceeds the max area
     */
    private static boolean renderMustBeCropped(Rectangle boundsInDevice, Rectangle maxBoundsInDevice) {
        return !ViewerUtils.isInsideRectangle(boundsInDevice, maxBoundsInDevice);
    }

    /**
     * Renders the page and stores the AFPRender in the cache,
     * replacing a previous one.
     * @param pageNumber
     * @param zoom 100 means 100%
     * @param rotationSteps Number of 90 degree steps
     */
    private void createRender(int pageNumber, int zoom, int rotationSteps) {
        //The page
        Page page = mPages.get(pageNumber);
        // Zoom as scale factor
        double scale = zoom / 100.0;
        // Render with/out rotation
        int rotationDeg = rotationSteps * 90;
        // no crop area yet
        Rectangle cropRectangleInPage = null;
        // The page area in device, including rotation
        Rectangle pageInDeviceWithRotation =
            page.getBoundsInDeviceWithRotation();
        // The view port center
        // (We have no layout, the UI elements are relative to canvas,
        // so don't use Rectangle center point)
        Point viewportCenter = ViewerUtils.getPointCC(mViewPort);
        // The page aspect ratio, to calculate the resulting aspect ratio
        double sideRatio = (double) pageInDeviceWithRotation.width / pageInDeviceWithRotation.height;
        // Width and height follow the page's aspect ratio while their product stays near MAX_SIDE
        // squared. Example: a 1000x2000 page has ratio 0.5, giving 2048 wide and 8192 high.
        int maxWidth = (int) (MAX_SIDE * sideRatio);
        int maxHeight = (int) (MAX_SIDE / sideRatio);

        // Centred on the viewport, so a cropped render holds the visible part of the page and what
        // lies around it.
        mMaxAreaInDevice = new Rectangle(
        // The coordinates area center in device
        viewportCenter.x - maxWidth / 2, viewportCenter.y - maxHeight / 2, maxWidth, maxHeight);
        // Got page bounds on maxArea -> crop necessary
        if (renderMustBeCropped(pageInDeviceWithRotation, mMaxAreaInDevice)) {
            // Get the rectangle of the intersection
            Rectangle pageMaxAreaIntersectonInDevice =
                mMaxAreaInDevice
                    .intersection(pageInDeviceWithRotation);
            // The real page area
            cropRectangleInPage =
                new Rectangle(
                    pageMaxAreaIntersectonInDevice.x - pageInDeviceWithRotation.x,
                    pageMaxAreaIntersectonInDevice.y - pageInDeviceWithRotation.y,
                    pageMaxAreaIntersectonInDevice.width,
                    pageMaxAreaIntersectonInDevice.height
                )
            ;
        } else {
            // The whole page fits, no cropping necessary
            cropRectangleInPage = new Rectangle(
                0,
                0,
                pageInDeviceWithRotation.width,
                pageInDeviceWithRotation.height
            );
        }

        // Render the page
        ImageData imageData = mRenderer.renderAFPToSWT(page, scale, rotationDeg, cropRectangleInPage);

        // The render reflecting current environment
        AFPRender afpRender = new AFPRender(
            imageData,
            cropRectangleInPage
        );
        // Dispose the previous image of this page if it already exists
        if (mRendersCache.containsKey(pageNumber)) {
            // put drops the old render from the cache, so its OS image is released first.
            mRendersCache.get(pageNumber).disposeImage();
        }
        // Replace the image to render or add a new one
        mRendersCache.put(pageNumber, afpRender);
    }

    @Override
    public AFPRender getRenderForPage(Page page) {
        int pageNumber = page.mNumber;
        // Check if render was already created
        if (mRendersCache.containsKey(pageNumber)) {
            // get the current representation of the page
            AFPRender afpRender = mRendersCache.get(pageNumber);
            // A live image is used even if its data was collected, since drawing needs only the
            // image; only the crop is checked.
            if (afpRender.hasImage() ) {
                return fetchRender(page, pageNumber, afpRender);
            } else if (afpRender.imageDataIsCollected()) {
                // Case must recreate render
                return fetchNewRender(pageNumber);
            } else {
                // Data still held: the image can be rebuilt from it if the crop still fits.
                return fetchRender(page, pageNumber, afpRender);
            }
        } else {
            return fetchNewRender(pageNumber);
        }
    }

    private AFPRender fetchRender(Page page, int pageNumber, AFPRender afpRender) {
        // Check if the render is represents the useful area
        if (!afpRender.needsRefresh(page.getBoundsInDeviceWithRotation(), mViewPort)) {
            // No need to create a new render
            return afpRender;
        }
        // Outside useful area being replaced by fetchNewRender()
        afpRender.disposeImage();
        return fetchNewRender(pageNumber);
    }

    /**
     * setZoom and setRotationSteps leave cached renders as they are; only renders created
     * afterwards use the new values.
     */
    private AFPRender fetchNewRender(int pageNumber) {
        // create render and put it in the list
        createRender(pageNumber, getZoom(), getRotationSteps());
        AFPRender afpRender = mRendersCache.get(pageNumber);
        return afpRender;
    }

    @Override
    public void setZoom(int zoom) {
        mZoom = zoom;

    }

    @Override
    public void setRotationSteps(int rotationSteps) {
        mRotationSteps = rotationSteps;
    }

    @Override
    public int getZoom() {
        return mZoom;
    }

    @Override
    public int getRotationSteps() {
        return mRotationSteps;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, AFPRender> entry : mRendersCache.entrySet()) {
            Integer pageNumber = entry.getKey();
            AFPRender afpRender = entry.getValue();
            sb.append(pageNumber + ": ");
            sb.append(afpRender.toString());
            sb.append(StringUtilities.getLineSeparator());
        }
        return sb.toString();
    }

    @Override
    public void clear() {
        for (AFPRender render : mRendersCache.values()) {
            render.disposeImage();
        }
    	// Images are disposed before the map is emptied, since afterwards they could no longer be
    	// reached.
    	mRendersCache.clear();
    }

	@Override
	public void removeRender(int pageNumber) {
		if (mRendersCache.containsKey(pageNumber)) {
		     mRendersCache.get(pageNumber).disposeImage();
		     // The image is disposed before removal; the render and its data go with the map
		     // entry.
		     mRendersCache.remove(pageNumber);
		}
	}

    @Override
	public void disposeImage(int pageNumber) {
	    // Errors are logged, not rethrown, so a failing dispose does not stop the paint loop over
	    // the other pages.
	    try {
            if (mRendersCache.containsKey(pageNumber)) {
                mRendersCache.get(pageNumber).disposeImage();
            }
        } catch (Exception e) {
            AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
        }
	}
}
