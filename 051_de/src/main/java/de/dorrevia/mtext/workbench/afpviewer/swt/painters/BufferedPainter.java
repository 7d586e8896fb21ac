package de.dorrevia.mtext.workbench.afpviewer.swt.painters;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerPage;
import de.dorrevia.mtext.workbench.afpviewer.swt.AFPRender;
import de.dorrevia.mtext.workbench.afpviewer.swt.renders.ImageRenderManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Draws the visible pages into an off-screen image and copies it to the screen in one call, so no
 * half painted frame is shown. It also records which page numbers intersected the viewport in the
 * last paint.
 */
public class BufferedPainter implements CanvasPainter {

    /**
     * Color of blank areas
     */
    private final int mBackgroundColor;
    private final ImageRenderManager mImageRenderManager;
    /**
     * Kept to avoid allocating a new image data
     * while the viewport size stays the same.
     */
    private ImageData mImageDataBuffer;
    /**
     * Device of the last GC painted on; renders build their images for it.
     */
    private Device mDevice;
    /**
     * The number of the first visible page.
     */
    private int mFirst = 0;
    /**
     * The number of the last visible page.
     */
    private int mLast = 0;
    /**
     * The painter of the selection in view.
     */
    private AFPViewerPage.MesureToolSelectionPainter mSelectionPainter;
    /**
     * The painter of the bounding box in view.
     */
    private AFPViewerPage.BoundingBoxPainter mBoundingBoxPainter;

    /**
     *
     * @param bgColor Background color of blank areas
     * @param renderManager The render manager
     * @param selectionPainter Paints the selection
     * @param boundingBoxPainter Paints the bounding box of each visible page
     */
    public BufferedPainter(
        int bgColor,
        ImageRenderManager renderManager,
        AFPViewerPage.MesureToolSelectionPainter selectionPainter,
        AFPViewerPage.BoundingBoxPainter boundingBoxPainter
        ) {
        mBackgroundColor = bgColor;
        mImageRenderManager = renderManager;
        mSelectionPainter = selectionPainter;
        mBoundingBoxPainter = boundingBoxPainter;
    }

    @Override
    public void drawPages(GC gcReal, List<Page> pages, Rectangle viewPort, Point cursor) {
        mDevice = gcReal.getDevice();
        // Start values for the min/max scan below; if no page meets the viewport, first stays at
        // pages.size() and last at -1, so first is greater than last.
        mFirst = pages.size();
        mLast = -1;
        // The image draw on the real device (screen)
        Image imageBuffer;
        // The context of the image
        GC gcBuffer;
        // Double buffering
        if (
            mImageDataBuffer != null
            && mImageDataBuffer.width == viewPort.width
            && mImageDataBuffer.height == viewPort.height) {
            // check if size not changed to reuse old buffer
            imageBuffer = new Image(gcReal.getDevice(), mImageDataBuffer);
            gcBuffer = new GC(imageBuffer);
        } else {
            // new Image to memory
            imageBuffer = new Image(gcReal.getDevice(), viewPort);
            gcBuffer = new GC(imageBuffer);
            // Clean previous render (there's no Image.clear() in SWT)
            gcBuffer.setBackground(gcReal.getDevice().getSystemColor(mBackgroundColor));
            gcBuffer.fillRectangle(viewPort);
            // Captured right after the background fill and before any page is drawn, so the next
            // paint at the same viewport size starts from a blank buffer without filling again.
            mImageDataBuffer = imageBuffer.getImageData();
        }
        try {
            for (Page page : pages) {
                Rectangle pageBounds = page.getBoundsInDeviceWithRotation();
                try {
                    // Render only on viewport
                    if (pageBounds.intersects(viewPort)) {
                        // Records page numbers, not list positions.
                        mFirst = Math.min(mFirst, page.mNumber);
                        mLast = Math.max(mLast, page.mNumber);
                        // May render the page again, which is costly, when no render is cached,
                        // its data was collected or its crop no longer covers the visible part.
                        AFPRender render =
                            mImageRenderManager.getRenderForPage(page);
                        // The real render area
                            Rectangle croppedImageBoundsInDevice =
                                render.getCroppedInDevice(pageBounds);
                            // The real page area on the viewport
                        Rectangle viewportPageIntersectionInDevice =
                                croppedImageBoundsInDevice.intersection(viewPort);
                        // The same area relative to the render image, whose origin is the crop's
                        // top left corner. Example: crop at device (80, 80), visible part (100,
                        // 120, 300, 200) gives source (20, 40, 300, 200).
                        Rectangle viewportPageIntersectioInPage = new Rectangle(
                            viewportPageIntersectionInDevice.x - croppedImageBoundsInDevice.x,
                            viewportPageIntersectionInDevice.y - croppedImageBoundsInDevice.y,
                            viewportPageIntersectionInDevice.width,
                            viewportPageIntersectionInDevice.height
                            );
                        // Source and destination have the same size, so the render is copied 1:1
                        // without scaling.
                        gcBuffer.drawImage(
                                render.getImage(mDevice),
                                // The real and cropped area inside page on the source (render image)
                                viewportPageIntersectioInPage.x,
                                viewportPageIntersectioInPage.y,
                                viewportPageIntersectioInPage.width,
                                viewportPageIntersectioInPage.height,
                                // The real area on the real device (screen)
                                viewportPageIntersectionInDevice.x,
                                viewportPageIntersectionInDevice.y,
                                viewportPageIntersectionInDevice.width,
                                viewportPageIntersectionInDevice.height
                        );
                        mBoundingBoxPainter.paint(gcBuffer, page);
                    } else {
                    	// A page out of view gives back its OS image; its image data stays cached,
                    	// so scrolling back can rebuild the image without rendering.
                    	mImageRenderManager.disposeImage(page.mNumber);
                    }
                } catch (Exception e) {
                	// A failure drops the cached renders of every page, not only this one, and
                	// painting goes on with the next page.
                	clear(); // clear failed images
                    AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
                }
            }
            // Painted after all pages so the selection lies on top of them.
            mSelectionPainter.paint(gcBuffer, null);
            gcReal.drawImage(imageBuffer, 0, 0);
        } finally {
            // Runs even if a painter throws, so the off-screen image and its GC never outlive this
            // call.
            imageBuffer.dispose();
            gcBuffer.dispose();
        }
    }

    /**
     * Paints a string referencing a graphical point with a numpad key.
     * E.g. if keypadAlign is 8, the string will be painted so that it refers
     * the center, of justified top, as the 8 key is located on top center in numpad.
     * @param gc The context to paint on
     * @param p The reference point
     * @param keypadAlign The numpad key giving the alignment
     * @param s The string to be painted.
     */
    public static void drawAlignedString(GC gc, Point p, int keypadAlign, String s) {
        // SWT fonts are OS resources: the caller's font is restored and the temporary one disposed
        // in finally.
        Font oldFont = gc.getFont();
        // change the font to display nice texts
        Font font =
        new Font(
            gc.getDevice(),
            "Serif",
            8,
            SWT.NORMAL
            );
        try {
            gc.setFont(font);
            Point size = gc.textExtent(s);
            Point t = new Point(0, 0);
            // t is the offset from the text's top left corner to the anchor point, and the text is
            // drawn at p minus t. Example: text 60x12 with key 3 is drawn at (p.x-60, p.y-12). Key
            // 7 and any unlisted value leave t at (0, 0), anchoring top left.
            switch (keypadAlign) {
                case 1:
                    t.y = size.y;
                    break;
                case 2:
                    t.y = size.y;
                    t.x = size.x / 2;
                    break;
                case 3:
                    t.y = size.y;
                    t.x = size.x;
                    break;
                case 4:
                    t.y = size.y / 2;
                    break;
                case 5:
                    t.y = size.y / 2;
                    t.x = size.x / 2;
                    break;
                case 6:
                    t.y = size.y / 2;
                    t.x = size.x;
                    break;
                case 8:
                    t.x = size.x / 2;
                    break;
                case 9:
                    t.x = size.x;
                default:
                    break;
            }
            gc.drawString(s, p.x - t.x, p.y - t.y);
        } finally {
            gc.setFont(oldFont);
            font.dispose();
        }
    }

    @Override
    public void drawBefore(GC gc, Rectangle client) {
        // Key 1 anchors the bottom left corner of the text at the bottom left of the client area.
        drawAlignedString(
            gc,
            new Point(0, client.height),
            1,
            Messages.getString("AFPViewer.WaitRendering")
        );
    }

    @Override
    public void drawAfter(
        GC gc,
        ScrollBar vertical,
        ScrollBar horizontal,
        int scale,
        Rectangle client,
        Rectangle document,
        Page currentPage,
        int rotation
        ) {
        // NOP
    }

    @Override
    public void clear() {
        mImageRenderManager.clear();
    }

    @Override
    public int getFirstVisiblePageNumber() {
        return mFirst;
    }

    @Override
    public int getLastVisiblePageNumber() {
        return mLast;
    }
}
