package de.dorrevia.mtext.workbench.afpviewer.editors.measuretool;

import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;

import java.awt.geom.Point2D;

/**
 * Told where the mouse cursor is over the AFP viewer's pages.
 */
public interface CursorTrackHandler {

    /**
     * The cursor is over a page.
     *
     * @param cursorLocation AFP page coordinates of the cursor in inches
     * @param pageNumber zero-based number of the page
     * @param summary summary information of the page
     */
    void cursorInPage(Point2D.Double cursorLocation, int pageNumber, AFPSummary.AFPSummaryPage summary);

    /** The cursor left the pages. */
    void cursorOutsidePage();
}
