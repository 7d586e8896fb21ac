/*
 * Renders PCL pages into per-page images and caches them, holding each page's render through a
 * soft reference in an array indexed by page number minus one, so page numbers must run from 1 to
 * the constructor's page count. getPageRender records the device, fetches or creates the page's
 * render, and calls refreshRender when the image is missing or no longer matches the current zoom,
 * rotation or visible area. refreshRender caps the cached region at twice the viewport, centres it
 * on the visible part, clamps it to the page and has the PageRenderer draw just that region.
 * releaseUnnecessaryRenders and close release the renders that are no longer needed.
 */
package de.dorrevia.mtext.workbench.pclviewer.swt.renderers;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.workbench.pclviewer.editors.PCLViewer;
import de.dorrevia.mtext.workbench.pclviewer.pcl.Page;
import de.dorrevia.mtext.workbench.pclviewer.pcl.PageRenderer;
import de.dorrevia.mtext.workbench.pclviewer.swt.PCLRender;
import de.dorrevia.mtext.workbench.pclviewer.transformations.PageTransformManager;

import java.awt.geom.AffineTransform;
import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Renders pages of PCL and HPGL strings and manages already rendered
 * images.<br>
 * 
 * The rendered images are held per page via soft references.<br>
 * 
 * To avoid a {@link OutOfMemoryError}, the size of the cached area is limited.
 * The maximum size of the cached image is twice as much as the viewport. This
 * ratio is chosen to reduce needless re-rendering when a part of the page is
 * scrolled.
 * 
 */
public class CachedRenderManager implements Closeable {

    private static final Log LOG = LogFactory.getLog(CachedRenderManager.class);

    /**
     * Factor applied to each viewport side to get the largest cached side, e.g. an 800x600
     * viewport allows at most a 1600x1200 cached area.
     */
    private static final int MULTIPLE_OF_VISIBLE_PART_FOR_CACHE = 2;

    /**
     * Pages kept on each side of the visible range when renders are released.
     */
    private static final int NUM_RENDERS_IN_MARGIN = 3;

    private final PageRenderer mPageRenderer;

    /**
     * One slot per page; a slot is null until the page is first rendered, and its referent may be
     * cleared by the garbage collector or by removeRender, after which obtainRender creates a
     * fresh render.
     */
    final SoftReference<PCLRender>[] mPCLRenders;

    private final PageTransformManager mPageTransformManager;

    private Device mDevice;

    public CachedRenderManager(final PageRenderer pageRenderer, final PageTransformManager pagesTransform,
            final int numPages) {

        mPageRenderer = pageRenderer;
        // Unchecked generic array creation; the length fixes how many page numbers are valid.
        mPCLRenders = new SoftReference[numPages];
        mPageTransformManager = pagesTransform;
    }

    public PCLRender getPageRender(final Device device, final Page page, final Rectangle visiblePagePart,
            final Rectangle viewport) {

        // Stored for refreshRender, which passes it to the render's createImage.
        this.mDevice = device;
        PCLRender render = this.obtainRender(page);
        // Any single mismatch causes a full re-render of the cached region, not just of the part
        // that changed.
        if (!render.hasImage() || !render.isInZoom(this.mPageTransformManager.getZoom())
                || !render.hasRotation(page.getPageRotationDegrees()) || !render.isInCachedArea(visiblePagePart)) {
            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("reloading data for page: " + page.mNumber);
                }

                this.refreshRender(render, page, visiblePagePart, viewport);

            } catch (IOException e) {
                LOG.error("Error during creating render of page: " + page.mNumber, e);
                // Rendering I/O failures reach the caller as an unchecked exception, so the method
                // declares none.
                throw new UnsupportedOperationException("Error during creating render of page: " + page.mNumber, e);

            } catch (InterruptedException e) {
                // Restores the interrupt flag; the render is then returned without being
                // refreshed.
                Thread.currentThread().interrupt();
            }

        }

        return render;
    }

    private PCLRender obtainRender(final Page page) {

        // A slot that was never filled and a reference that has been cleared are handled alike:
        // both lead to a new render.
        PCLRender render = (this.mPCLRenders[page.mNumber - 1] != null) ? this.mPCLRenders[page.mNumber - 1].get()
                : null;
        if (render != null) {
            return render;
        }
        render = new PCLRender();
        this.mPCLRenders[page.mNumber - 1] = new SoftReference<>(render);
        return render;
    }

    private void refreshRender(final PCLRender render, final Page page, final Rectangle visiblePagePart,
            final Rectangle viewport) throws IOException, InterruptedException {

        Rectangle pageAreaInCache = this.mPageTransformManager.calculateTransformedPageArea(page);
        // The cache is addressed in page coordinates, so a cache holding the whole page starts at
        // the page's top-left corner.
        pageAreaInCache.y = 0;
        pageAreaInCache.x = 0;

        final int maxWidth = viewport.width * MULTIPLE_OF_VISIBLE_PART_FOR_CACHE;
        final int maxHeight = viewport.height * MULTIPLE_OF_VISIBLE_PART_FOR_CACHE;
        // Worked case: viewport 800x600, page 2000x3000, visible part at (300,1000) sized 800x600;
        // the cache becomes 1600x1200, widthDifference 800 and heightDifference 600 give x =
        // 300-400 = -100 and y = 1000-300 = 700, and keepCacheAreaInBounds then moves x to 0.
        if (maxWidth < pageAreaInCache.width || maxHeight < pageAreaInCache.height) {

            pageAreaInCache.width = CachedRenderManager.adjustCacheSide(maxWidth, pageAreaInCache.width);
            pageAreaInCache.height = CachedRenderManager.adjustCacheSide(maxHeight, pageAreaInCache.height);
            final int widthDifference = pageAreaInCache.width - visiblePagePart.width;
            final int heightDifference = pageAreaInCache.height - visiblePagePart.height;
            pageAreaInCache.x = visiblePagePart.x - (widthDifference / 2);
            pageAreaInCache.y = visiblePagePart.y - (heightDifference / 2);
        }

        // Fetched again because pageAreaInCache was changed above and no longer holds the full
        // page size.
        final Rectangle pageArea = this.mPageTransformManager.calculateTransformedPageArea(page);
        this.keepCacheAreaInBounds(pageAreaInCache, pageArea.width, pageArea.height);

        final AffineTransform cacheTranslates = new AffineTransform();
        // Concatenating after the translate makes the page transform apply first and the shift by
        // the cache origin second, so the cache's top-left corner lands at image position (0,0).
        cacheTranslates.translate(-pageAreaInCache.x, -pageAreaInCache.y);
        cacheTranslates.concatenate(this.mPageTransformManager.createTransformationInPage(page));

        render.createImage(this.mDevice, this.mPageRenderer.renderPCLToSWT(page, pageAreaInCache, cacheTranslates),
                this.mPageTransformManager.getZoom(), page.getPageRotationDegrees(), pageAreaInCache);
        LOG.debug("cached area: " + pageAreaInCache);
    }

    /**
     * Returns the smaller of the two sides.
     */
    private static int adjustCacheSide(final int maxSide, final int cacheSide) {
        if (maxSide < cacheSide) {
            return maxSide;
        }

        return cacheSide;
    }

    /**
     * Shifts the area so it lies inside a page of the given size without changing its width or
     * height. Example: a page 2000 wide with x=500 and width 1600 ends at 2100, so x becomes 400.
     * An area that starts at 0 is never shifted, even when it is wider than the page.
     */
    void keepCacheAreaInBounds(final Rectangle cachedArea, final int pageWidth, final int pageHeight) {

        if (cachedArea.x < 0) {
            cachedArea.x = 0;
        }

        if (cachedArea.y < 0) {
            cachedArea.y = 0;
        }

        if (cachedArea.x > 0 && cachedArea.x + cachedArea.width > pageWidth) {
            cachedArea.x = pageWidth - cachedArea.width;
        }

        if (cachedArea.y > 0 && cachedArea.y + cachedArea.height > pageHeight) {
            cachedArea.y = pageHeight - cachedArea.height;
        }
    }

    /**
     * Counts slots whose render is still reachable, i.e. neither never created nor cleared.
     */
    public int getNumStoredRenders() {

        int num = 0;
        for (final SoftReference<PCLRender> ref : this.mPCLRenders) {
            if (ref != null && ref.get() != null) {
                ++num;
            }
        }
        return num;
    }

    /**
     * Releases nothing when no page is visible; otherwise it keeps the visible range plus
     * NUM_RENDERS_IN_MARGIN pages on each side.
     */
    public void releaseUnnecessaryRenders(final List<Page> pages, final Rectangle viewport) {

        final List<Integer> visiblePages = PCLViewer.getVisiblePages(pages, viewport, this.mPageTransformManager);
        if (visiblePages.isEmpty()) {
            return;
        }

        final int firstVisiblePage = visiblePages.get(0);
        final int lastVisiblePage = visiblePages.get(visiblePages.size() - 1);

        this.collectRenders(NUM_RENDERS_IN_MARGIN, firstVisiblePage, lastVisiblePage, pages);
    }

    /**
     * With offset 3 and visible pages 10 to 12, pages 7 to 15 keep their renders and every other
     * page's render is closed. A failure on one page is logged and the loop goes on with the rest.
     */
    void collectRenders(final int offset, final int firstVisiblePage, final int lastVisiblePage, final List<Page> pages) {

        for (final Page page : pages) {

            if (page.mNumber < firstVisiblePage - offset || page.mNumber > lastVisiblePage + offset) {
                try {
                    this.removeRender(page);

                } catch (IOException e) {
                    LOG.error("Error during removing PCL render", e);
                }
            }
        }
    }

    /**
     * Closes the page's render and clears the reference. The SoftReference object stays in the
     * slot, so the next getPageRender for this page builds a new render.
     */
    public void removeRender(final Page page) throws IOException {

        if (this.mPCLRenders[page.mNumber - 1] == null) {
            return;
        }

        final PCLRender pclRender = this.mPCLRenders[page.mNumber - 1].get();
        if (pclRender != null) {
            pclRender.close();
        }

        this.mPCLRenders[page.mNumber - 1].clear();
    }

    @Override
    public void close() throws IOException {
        // Closes the shared page renderer before the per-page renders.
        mPageRenderer.close();

        for (SoftReference<PCLRender> softReference : mPCLRenders) {
            if (softReference != null) {
                PCLRender pclRender = softReference.get();
                if (pclRender != null) {
                    pclRender.close();
                }
                softReference.clear();
            }
        }
    }
}
