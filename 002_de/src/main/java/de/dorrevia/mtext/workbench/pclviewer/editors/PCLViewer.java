/*
 * Scrollable, zoomable SWT canvas that lays out and paints the pages of a PCL input through one
 * shared PageTransformManager, which holds zoom and translation. Scroll bars, keys and Ctrl+wheel
 * change that manager's translation or zoom and then trigger a redraw. Each paint draws through
 * the BufferedPainter, recomputes the focused page and reports it to the DocumentInfoObserver.
 * Scroll bar selection and translation mirror each other: configure*BarSize copies the translation
 * into the bars, and scrollVertically/scrollHorizontally copy the bars back negated. init() must
 * run after construction and before the first paint or close(), since both use the painter it
 * creates.
 */
package de.dorrevia.mtext.workbench.pclviewer.editors;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.workbench.pclviewer.pcl.Page;
import de.dorrevia.mtext.workbench.pclviewer.pcl.input.PCLViewerInput;
import de.dorrevia.mtext.workbench.pclviewer.swt.painters.BufferedPainter;
import de.dorrevia.mtext.workbench.pclviewer.transformations.PageTransformManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * This component draws and navigates through set of PCL pages using viewport
 * concept.
 * 
 *
 */
public class PCLViewer extends Composite implements Closeable {

    private static final Log LOG = LogFactory.getLog(PCLViewer.class);

    /**
     * Line step of the scroll bars in pixels at zoom 1.0; configure*BarSize multiplies it by the
     * zoom, so at zoom 2.0 one arrow step moves 20.
     */
    private static final int SCROLL_INCREMENT = 10;

    /**
     * Zoom change per wheel event; calculateNewZoom adds or subtracts it and then clamps the
     * result to MIN_ZOOM..MAX_ZOOM.
     */
    private static final float ZOOM_STEP = 0.1f;

    private static final double MAX_ZOOM = 8.0;

    private static final double MIN_ZOOM = 0.1;

    /**
     * Tolerance for comparing the current zoom with ZOOM_FOR_REAL_SIZE, since a zoom built from
     * repeated steps need not match it exactly.
     */
    private static final double EPSILON = 0.00001;

    private static final double ZOOM_FOR_REAL_SIZE = 4.0 / 3.0;

    private Canvas mCanvas;

    private PCLViewerInput mPCLViewerInput;

    private BufferedPainter mPaintPagesHandler;

    /**
     * Visible window in pixels. Its origin stays at 0,0 and only width and height change, on
     * resize, so it is 500x500 until the first resize.
     */
    private Rectangle mViewport = new Rectangle(0, 0, 500, 500);

    private ScrollBar mVBar;

    private ScrollBar mHBar;

    private final PageTransformManager mPagesTransformations;

    /**
     * Current zoom, kept in [MIN_ZOOM, MAX_ZOOM]: every setter clamps it except
     * showPagesInRealSize, whose fixed value lies inside that range.
     */
    private double mZoom = 1.0;

    /**
     * Starts as a no-op observer so notifications need no null check; setInfoHandler replaces it.
     */
    private DocumentInfoObserver mDocumentObserver = new DocumentInfoObserver.DoNothingDocumentObserver();

    /**
     * 1-based number of the focused page, 0 until the first paint sets it. The fitPage* methods
     * and showPagesInRealSize index the page list with this value minus one, so they rely on it
     * being at least 1.
     */
    private int mFocusedPageNum;

    public PCLViewer(Composite parent, int style, PCLViewerInput pclViewerInput) {
        super(parent, style);
        {
            this.mPCLViewerInput = pclViewerInput;
            Layout gridLayout1 = createLayout();
            this.setLayout(gridLayout1);
        }

        mCanvas = new Canvas(this, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND
                | SWT.NO_REDRAW_RESIZE | SWT.V_SCROLL | SWT.H_SCROLL);
        mCanvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        mPagesTransformations = new PageTransformManager();

        // Pages are laid out and the document aligned to the initial 500x500 viewport before any
        // listener runs; the resize handler realigns once the real size is known.
        mPagesTransformations.alignPages(mPCLViewerInput.getPages());
        mPagesTransformations.alignDocument(mPCLViewerInput.getPages(),
                mViewport);

        // Each paint draws the pages, then picks the focused page from the current layout and
        // reports it. mPaintPagesHandler is null until init() runs.
        mCanvas.addListener(SWT.Paint, e -> {
            mPaintPagesHandler.drawPages(e.gc, mViewport,
                    pclViewerInput.getPages());
            mFocusedPageNum = updateFocusedPage(mPCLViewerInput.getPages(),
                    mViewport, mPagesTransformations);
            mDocumentObserver.updateFocusedPage(mFocusedPageNum);
        });

        mCanvas.addListener(SWT.Resize, e -> {
            // The viewport is resized first so that alignment and both scroll bar ranges are
            // computed against the new size.
            recalculateShowArea(getClientArea());
            mPagesTransformations.alignDocument(mPCLViewerInput.getPages(),
                    mViewport);
            configureVBarSize(mVBar, mPCLViewerInput.getPages(), mViewport);
            configureHBarSize(mHBar, mPCLViewerInput.getPages(), mViewport);
            mCanvas.redraw();
        });

        mVBar = mCanvas.getVerticalBar();
        // Dragging or clicking the bar copies its selection into the vertical translation before
        // the redraw.
        mVBar.addListener(SWT.Selection, e -> {
            scrollVertically(mVBar, mPagesTransformations);
            mCanvas.redraw();
        });

        // Keys move the vertical bar by its line or page increment. SWT fires no Selection event
        // for setSelection, so the translation is updated explicitly below. setSelection also
        // clamps, so Page Up at selection 100 with a page increment of 500 ends at 0. Other keys
        // return without a redraw.
        mCanvas.addListener(SWT.KeyDown, e -> {
            int currentVbar = mVBar.getSelection();
            switch (e.keyCode) {
            case SWT.ARROW_UP:
                mVBar.setSelection(currentVbar - mVBar.getIncrement());
                break;
            case SWT.ARROW_DOWN:
                mVBar.setSelection(currentVbar + mVBar.getIncrement());
                break;

            case SWT.PAGE_UP:
                mVBar.setSelection(currentVbar
                        - mVBar.getPageIncrement());
                break;
            case SWT.PAGE_DOWN:
                mVBar.setSelection(currentVbar
                        + mVBar.getPageIncrement());
                break;

            default:
                return;
            }
            scrollVertically(mVBar, mPagesTransformations);
            mCanvas.redraw();
        });

        mHBar = mCanvas.getHorizontalBar();
        mHBar.addListener(SWT.Selection, e -> {
            scrollHorizontally(mHBar, mPagesTransformations);
            mCanvas.redraw();
        });

        mCanvas.addListener(SWT.MouseWheel, e -> {
            // Zooms only when Ctrl is the sole modifier, since stateMask is compared for equality.
            // The cursor is converted to canvas coordinates and passed as the zoom centre.
            if (e.stateMask == SWT.CTRL) {
                Point cursor = mCanvas.toControl(getDisplay()
                        .getCursorLocation());
                // Only the sign of e.count is used, so one event changes the zoom by one step,
                // e.g. 1.0 to 1.1.
                mZoom = calculateNewZoom(mZoom, e.count);
                applyZoom(cursor);
                mCanvas.redraw();
            }
        });

    }

    private static Layout createLayout() {
        GridLayout gridLayout1 = new GridLayout();
        gridLayout1.numColumns = 1;
        gridLayout1.marginWidth = 0;
        gridLayout1.marginHeight = 0;
        gridLayout1.horizontalSpacing = 0;
        gridLayout1.verticalSpacing = 0;
        return gridLayout1;
    }

    /**
     * Returns the 1-based number of the visible page that covers the most viewport height; a tie
     * keeps the lower page. At least one page must intersect the viewport, because get(0) on an
     * empty list throws. Page numbers are assumed to equal the list index plus one.
     */
    private static int updateFocusedPage(List<Page> pages, Rectangle viewport,
            PageTransformManager pageTransformManager) {
        List<Integer> visiblePages = getVisiblePages(pages, viewport,
                pageTransformManager);
        int focusedPageNum = visiblePages.get(0);
        Page firstPage = pages.get(focusedPageNum - 1);
        Rectangle focusedPageAreaInView = pageTransformManager
                .calculateTransformedPageArea(firstPage).intersection(viewport);
        // The loop variable is a 1-based page number used as a 0-based index, so it visits the
        // pages after the first visible one up to the last. For visible [3,4,5] it checks pages 4
        // and 5 against page 3.
        for (int i = visiblePages.get(0); i < visiblePages
                .get(visiblePages.size() - 1); i++) {
            Page page = pages.get(i);
            Rectangle pageAreaInView = pageTransformManager
                    .calculateTransformedPageArea(page).intersection(viewport);
            if (pageAreaInView.height > focusedPageAreaInView.height) {
                focusedPageNum = i + 1;
                focusedPageAreaInView = pageAreaInView;
            }
        }
        return focusedPageNum;
    }

    /**
     * Collects, in list order, the numbers of all pages whose transformed area intersects the
     * viewport, however slightly.
     */
    public static List<Integer> getVisiblePages(List<Page> pages,
            Rectangle viewport, PageTransformManager transformManager) {
        List<Integer> visiblePages = new ArrayList<>();
        for (Page page : pages) {
            Rectangle pageAreaInViewport = transformManager
                    .calculateTransformedPageArea(page);
            if (!pageAreaInViewport.intersects(viewport)) {
                continue;
            }
            visiblePages.add(page.mNumber);
        }
        return visiblePages;
    }

    /**
     * Subtracts the scroll bar thickness from the client area to get the drawable size. Only the
     * width and height of mViewport are written.
     */
    private void recalculateShowArea(Rectangle clientArea) {
        clientArea.width -= mVBar.getSize().x;
        clientArea.height -= mHBar.getSize().y;
        mViewport.width = clientArea.width;
        mViewport.height = clientArea.height;
    }

    /**
     * Example: 1.0 with a positive count gives 1.1, and 0.15 with a negative count gives 0.05,
     * which is clamped to 0.1. A count of 0 counts as zooming out.
     */
    private static double calculateNewZoom(double prevZoom, int zoomDirection) {
        if (zoomDirection > 0) {
            prevZoom += ZOOM_STEP;
        }
        else {
            prevZoom -= ZOOM_STEP;
        }
        return keepZoomInBounds(prevZoom);
    }

    private static double keepZoomInBounds(double newZoom) {
        if (newZoom > MAX_ZOOM) {
            return MAX_ZOOM;
        }
        else if (newZoom < MIN_ZOOM) {
            return MIN_ZOOM;
        }
        return newZoom;
    }

    /**
     * Creates the painter from the input and the transform manager. Any failure is logged and
     * rethrown as UnsupportedOperationException with the file name and the original cause.
     */
    public void init() {
        try {
            mPaintPagesHandler = new BufferedPainter(mPCLViewerInput,
                    mPagesTransformations);
        }
        catch (Exception e) {
            LOG.error("Error during loading PCL input "
                    + mPCLViewerInput.getFileName(), e);
            throw new UnsupportedOperationException(
                    "Error during loading PCL input "
                            + mPCLViewerInput.getFileName(),
                    e);
        }
    }

    public Control getCanvas() {
        return mCanvas;
    }

    /**
     * Zooms around the viewport centre, e.g. (400,300) for an 800x600 viewport; out-of-range
     * values are clamped.
     */
    public void setZoom(double newZoom) {
        Point center = new Point(mViewport.width / 2, mViewport.height / 2);
        mZoom = keepZoomInBounds(newZoom);
        applyZoom(center);
        mCanvas.redraw();
    }

    /**
     * Sets the zoom to the ratio of viewport height to the focused page's height, clamped, and
     * applies it around the origin. It then centres on the page and scrolls to it.
     */
    public void fitPageOnHeight() {
        Page focusedPage = mPCLViewerInput.getPages().get(mFocusedPageNum - 1);
        double ratio = mViewport.height / focusedPage.getHeight();
        mZoom = keepZoomInBounds(ratio);
        applyZoom();
        centerAccordingToPage(focusedPage, mViewport);
        scrollToPage(mFocusedPageNum);
    }

    /**
     * Same as fitPageOnHeight, but uses the ratio of viewport width to page width.
     */
    public void fitPageOnWidht() {
        Page focusedPage = mPCLViewerInput.getPages().get(mFocusedPageNum - 1);
        double ratio = mViewport.width / focusedPage.getWidth();
        mZoom = keepZoomInBounds(ratio);
        applyZoom();
        centerAccordingToPage(focusedPage, mViewport);
        scrollToPage(mFocusedPageNum);
    }

    public void showPagesInRealSize() {
        // Does nothing, not even recentring, when the zoom already equals the real-size zoom
        // within EPSILON.
        if (Math.abs(mZoom - ZOOM_FOR_REAL_SIZE) < EPSILON) {
            return;
        }
        mZoom = ZOOM_FOR_REAL_SIZE;
        applyZoom();
        Page focusedPage = mPCLViewerInput.getPages().get(mFocusedPageNum - 1);
        centerAccordingToPage(focusedPage, mViewport);
        scrollToPage(mFocusedPageNum);
    }

    /**
     * Centring changes the translation, so both bars are resynchronised from it afterwards.
     */
    private void centerAccordingToPage(Page page, Rectangle viewport) {
        mPagesTransformations.centerAccordingToPage(page, viewport);
        configureHBarSize(mHBar, mPCLViewerInput.getPages(), viewport);
        configureVBarSize(mVBar, mPCLViewerInput.getPages(), viewport);
    }

    /**
     * Zooms around the origin; the callers then centre and scroll to the focused page.
     */
    private void applyZoom() {
        applyZoom(new Point(0, 0));
    }

    private void applyZoom(Point scaleCenter) {
        // After zooming, the bars take their ranges and selection from the new translation.
        // Reading the selection back then puts the clamped value into the translation, before the
        // document is realigned and the observer notified.
        mPagesTransformations.zoomAround(scaleCenter, mZoom);
        configureVBarSize(mVBar, mPCLViewerInput.getPages(), mViewport);
        configureHBarSize(mHBar, mPCLViewerInput.getPages(), mViewport);
        scrollHorizontally(mHBar, mPagesTransformations);
        scrollVertically(mVBar, mPagesTransformations);
        mPagesTransformations.alignDocument(mPCLViewerInput.getPages(),
                mViewport);
        mDocumentObserver.updateZoom(mZoom);
    }

    public void nextPage() {
        int numPages = mPCLViewerInput.getPages().size();
        int nextPage = mFocusedPageNum + 1;
        // Does nothing past the last page; from 0, before any paint, it moves to page 1.
        if (nextPage > numPages || nextPage < 1) {
            return;
        }
        mFocusedPageNum = nextPage;
        scrollToPage(mFocusedPageNum);
        mDocumentObserver.updateFocusedPage(mFocusedPageNum);
    }

    public void previousPage() {
        int numPages = mPCLViewerInput.getPages().size();
        int previousPage = mFocusedPageNum - 1;
        // Stops at page 1, and also does nothing when no page has been focused yet (0).
        if (previousPage > numPages || previousPage <= 0) {
            return;
        }
        mFocusedPageNum = previousPage;
        scrollToPage(mFocusedPageNum);
        mDocumentObserver.updateFocusedPage(mFocusedPageNum);
    }

    public void scrollToPage(int pageNum) {
        List<Page> pages = mPCLViewerInput.getPages();
        // Only the vertical bar is resynchronised, and its selection is written back into the
        // vertical translation.
        mPagesTransformations.scrollToPage(pages, pageNum);
        configureVBarSize(mVBar, pages, mViewport);
        scrollVertically(mVBar, mPagesTransformations);
        mCanvas.redraw();
    }

    public void rotateClockwise() {
        List<Page> pages = mPCLViewerInput.getPages();
        // Every page is rotated the same way, then pages and document are realigned before the
        // vertical bar is resynchronised.
        for (Page page : pages) {
            page.rotate(1);
        }
        mPagesTransformations.alignPages(mPCLViewerInput.getPages());
        mPagesTransformations.alignDocument(mPCLViewerInput.getPages(),
                mViewport);
        configureVBarSize(mVBar, pages, mViewport);
        scrollVertically(mVBar, mPagesTransformations);
        mCanvas.redraw();
    }

    public void rotateCounterClockwise() {
        List<Page> pages = mPCLViewerInput.getPages();
        for (Page page : pages) {
            // Mirror of rotateClockwise, with the opposite rotation direction.
            page.rotate(-1);
        }
        mPagesTransformations.alignPages(mPCLViewerInput.getPages());
        mPagesTransformations.alignDocument(mPCLViewerInput.getPages(),
                mViewport);
        configureVBarSize(mVBar, pages, mViewport);
        scrollVertically(mVBar, mPagesTransformations);
        mCanvas.redraw();
    }

    private void configureVBarSize(ScrollBar vBar, List<Page> pages,
            Rectangle viewPort) {
        double documentLength = mPagesTransformations.getDocumentLength(pages);
        // When the document fits vertically, the bar is disabled at selection 0. Otherwise it
        // spans the document length with a one-screen thumb and page step, and its selection is
        // the negated vertical translation: translateY -300 gives selection 300.
        if (documentLength - viewPort.height <= 0) {
            vBar.setSelection(0);
            vBar.setEnabled(false);
            return;
        }
        int thumb = viewPort.height;
        vBar.setMaximum((int) documentLength);
        vBar.setThumb(thumb);
        vBar.setPageIncrement(thumb);
        vBar.setIncrement((int) (SCROLL_INCREMENT * mZoom));
        vBar.setSelection((int) -mPagesTransformations.getTranslateY());
        vBar.setEnabled(true);
    }

    private void configureHBarSize(ScrollBar hBar, List<Page> pages,
            Rectangle viewPort) {
        double documentWidth = mPagesTransformations.getDocumentWidth(pages);
        // Horizontal counterpart of configureVBarSize, using document width and translateX.
        if (documentWidth - viewPort.width <= 0) {
            hBar.setSelection(0);
            hBar.setEnabled(false);
            return;
        }
        int thumb = viewPort.width;
        hBar.setMaximum((int) documentWidth);
        hBar.setThumb(thumb);
        hBar.setPageIncrement(thumb);
        hBar.setIncrement((int) (SCROLL_INCREMENT * mZoom));
        hBar.setSelection((int) -mPagesTransformations.getTranslateX());
        hBar.setEnabled(true);
    }

    private static void scrollVertically(ScrollBar verticalBar,
            PageTransformManager transformManager) {
        // The translation is the negated selection, so scrolling down 300 pixels shifts the pages
        // up by 300.
        int translateY = -verticalBar.getSelection();
        transformManager.setTranslationY(translateY);
    }

    private static void scrollHorizontally(ScrollBar horizontalBar,
            PageTransformManager transformManager) {
        int translateX = -horizontalBar.getSelection();
        transformManager.setTranslationX(translateX);
    }

    @Override
    public void close() throws IOException {
        // Releases the painter, so init() must have run first.
        mPaintPagesHandler.close();
    }

    public void setInfoHandler(DocumentInfoObserver infoHandler) {
        mDocumentObserver = infoHandler;
        // Pushes the current state right away so a new observer starts in sync; the zoom is read
        // from the transform manager rather than from mZoom.
        mDocumentObserver.updateZoom(mPagesTransformations.getZoom());
        mDocumentObserver.updateFocusedPage(mFocusedPageNum);
    }
}
