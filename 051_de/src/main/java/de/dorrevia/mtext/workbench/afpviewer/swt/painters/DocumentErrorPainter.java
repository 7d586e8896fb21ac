/*
 * Paints an error state instead of pages: drawBefore, drawPages and clear do nothing, and
 * drawAfter fills the client area with the background system color and draws a cross image
 * centered in it. No pages are tracked, so both visible page numbers are 0.
 */
package de.dorrevia.mtext.workbench.afpviewer.swt.painters;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;
import de.dorrevia.mtext.workbench.afpviewer.swt.ViewerUtils;

import java.util.List;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ScrollBar;

public class DocumentErrorPainter implements CanvasPainter {

    private final int mBackgroundColor;

    public DocumentErrorPainter(int bgColor) {
        mBackgroundColor = bgColor;
    }

    @Override
    public void drawBefore(GC gc, Rectangle client) {

    }

    @Override
    public void drawPages(GC gc, List<Page> pages, Rectangle client, Point cursor) {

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
        // A new image is created on every drawAfter call and disposed in the finally block, so no
        // SWT image outlives one paint.
        Image errorImage =
            AFPViewerPlugin.getImageDescriptor("imageCross.png").createImage();
        try {
            ImageData id = errorImage.getImageData();
            gc.setBackground(gc.getDevice().getSystemColor(mBackgroundColor));
            gc.fillRectangle(client);
            // Subtracting half the image size centers the image on the point from getCX/getCY,
            // e.g. center x 200 with a 32-pixel-wide image gives x 184.
            gc.drawImage(
                errorImage,
                ViewerUtils.getCX(client) - id.width / 2,
                ViewerUtils.getCY(client) - id.height / 2
            );
        } finally {
            errorImage.dispose();
        }
    }

    @Override
    public void clear() {

    }

    @Override
    public int getFirstVisiblePageNumber() {
        // Returns 0 here and for the last page, since this painter draws no pages.
        return 0;
    }

    @Override
    public int getLastVisiblePageNumber() {
        return 0;
    }
}
