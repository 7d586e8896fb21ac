/*
 * Paints the visible parts of PCL pages onto an SWT graphics context. It first fills the viewport
 * with the viewer background. Then, for each page, it gets the page area in viewport coordinates
 * from the transform manager, clips that area to the viewport, asks the cached render manager for
 * a render of that part and copies the matching region of the render image to the screen.
 * Afterwards the manager may drop renders not needed for these pages and this viewport. drawPages
 * disposes the passed context at the end, and close releases the render manager.
 */
package de.dorrevia.mtext.workbench.pclviewer.swt.painters;

import de.dorrevia.mtext.workbench.pclviewer.pcl.Page;
import de.dorrevia.mtext.workbench.pclviewer.pcl.PageRenderer;
import de.dorrevia.mtext.workbench.pclviewer.pcl.input.PCLViewerInput;
import de.dorrevia.mtext.workbench.pclviewer.swt.PCLRender;
import de.dorrevia.mtext.workbench.pclviewer.swt.renderers.CachedRenderManager;
import de.dorrevia.mtext.workbench.pclviewer.toolbar.items.PCLViewerColors;
import de.dorrevia.mtext.workbench.pclviewer.transformations.PageTransformManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class BufferedPainter implements Closeable {

    private CachedRenderManager mImageRenderManager;
    private Device mDevice;
    private final PageTransformManager mPageTransformManager;

    public BufferedPainter(PCLViewerInput pclViewerInput, PageTransformManager pagesTransform)
            throws Exception {
        mPageTransformManager = pagesTransform;
        final PageRenderer pageRenderer = new PageRenderer(pclViewerInput);
        mImageRenderManager = new CachedRenderManager(pageRenderer, pagesTransform,
                pclViewerInput.getPages().size());
    }

    public void drawPages(GC gc, Rectangle viewport, List<Page> pages) {

        // An empty viewport returns before anything is drawn, and on this path the graphics
        // context is left undisposed.
        if (viewport.width <= 0 || viewport.height <= 0) {
            return;
        }

        // Kept so drawPage can hand the device to the render manager, which needs it to create
        // images.
        mDevice = gc.getDevice();
        gc.setBackground(PCLViewerColors.VIEWER_BACKGROUND_COLOR);
        gc.fillRectangle(viewport.x, viewport.y, viewport.width, viewport.height);

        for (Page page : pages) {
            drawPage(page, viewport, gc);
        }

        // Runs after every page is drawn, so renders used in this pass are still present while
        // painting.
        mImageRenderManager.releaseUnnecessaryRenders(pages, viewport);

        // Disposes the caller's graphics context, so the caller must not use it after this call.
        gc.dispose();
    }

    private boolean drawPage(Page page, Rectangle viewport, GC gc) {

        final Rectangle pageTransformedAreaInViewport = mPageTransformManager.calculateTransformedPageArea(page);
        // Check if the page is visible
        if (!(viewport.intersects(pageTransformedAreaInViewport))) {
            return false;
        }

        // Intersect with transformed page for clipping
        final Rectangle clipedAreaInViewport = viewport.intersection(pageTransformedAreaInViewport);
        // Set the needed part of image in the page
        final Rectangle visiblePartInPage = new Rectangle(
                clipedAreaInViewport.x - pageTransformedAreaInViewport.x,
                clipedAreaInViewport.y - pageTransformedAreaInViewport.y, clipedAreaInViewport.width,
                clipedAreaInViewport.height);

        // Example: a page area of (100,50,600,800) in a viewport of (0,0,400,300) gives a clipped
        // area of (100,50,300,250) and a visible part of (0,0,300,250) in page pixels.
        final PCLRender render = mImageRenderManager
                .getPageRender(mDevice, page, visiblePartInPage, viewport);

        final Image image = render.getImage();

        // The source is the visible part shifted into image coordinates by subtracting the cached
        // area origin. For example, a cache starting at y=200 with the visible part at y=250 gives
        // source y=50. Source and target have equal sizes, so nothing is scaled here.
        gc.drawImage(image,
                // cached area
                visiblePartInPage.x - render.getCacheAreaInPage().x,
                visiblePartInPage.y - render.getCacheAreaInPage().y, visiblePartInPage.width,
                visiblePartInPage.height,

                // on screen
                clipedAreaInViewport.x, clipedAreaInViewport.y, clipedAreaInViewport.width,
                clipedAreaInViewport.height);

        return true;
    }

    @Override
    public void close() throws IOException {
        // Releases the renders and images held by the manager.
        mImageRenderManager.close();
    }
}
