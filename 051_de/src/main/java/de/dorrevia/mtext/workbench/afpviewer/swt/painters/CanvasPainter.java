package de.dorrevia.mtext.workbench.afpviewer.swt.painters;

import de.dorrevia.mtext.workbench.afpviewer.afp.Page;

import java.util.List;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Implement this interface
 * to paint pages on a GC.
 * A canvas painter will typically have a helper set of render
 * managers to paint effectively (e.g. image pages).
 *
 */
public interface CanvasPainter {

    /**
     * Paints the scope that comes first, before pages are painted.
     * @param gc
     * @param client
     */
    void drawBefore(GC gc, Rectangle client);

    /**
     *
     * @param gc
     * @param pages The pages within view to be painted
     * @param client The client area
     * @param cursor The cursor position
     */
    void drawPages(GC gc, List<Page> pages, Rectangle client, Point cursor);

    /**
     * Paints the scope that comes last, after pages are painted.
     *
     * Please see also {@link #drawBefore(GC, Rectangle)}
     * @param gc
     * @param vertical
     * @param horizontal
     * @param scale
     * @param client
     * @param document
     * @param currentPage
     * @param rotation
     */
    void drawAfter(
        GC gc,
        ScrollBar vertical,
        ScrollBar horizontal,
        int scale,
        Rectangle client,
        Rectangle document,
        Page currentPage,
        int rotation);

    /**
     * Dispose painter resources
     */
    void clear();

    /**
     *
     * @return The first page in view
     */
    int getFirstVisiblePageNumber();

    /**
     *
     * @return The last page in view
     */
    int getLastVisiblePageNumber();
}
