package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;

import java.awt.geom.AffineTransform;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Converts between layout coordinates in millipoints and canvas pixels, using scroll position,
 * zoom, screen DPI, fixed offsets and a centering shift.
 */
public class ViewportTracker {

    public static final int FIXED_OFFSET_X = 2;
    public static final int FIXED_OFFSET_Y = 20;

    public static final int INTER_PAGE_GAP = 10;

    private static final int MIN_HORIZONTAL_GAP = 20;

    /**
     * Holds the negated scroll position, so scrolling down or right makes it negative.
     */
    private Point mPosition;
    private Point mContentSize;

    private int mCanvasWidth;

    // additional left margin to add to center content
    private int mLeftShift;

    private double mZoom;

    private double mScaleX;
    private double mScaleY;

    public ViewportTracker() {
        super();

        mPosition = new Point(0, 0);
        mContentSize = new Point(1, 1);

        mCanvasWidth = 0;
        mLeftShift = 0;

        mZoom = 1.0;

        adjustScale();
    }

    private void adjustScale() {
        // Scale is pixels per millipoint. Example: at 96 dpi and zoom 1.0, one inch of 72000 mpt
        // maps to 96 px.
        Point dpi = Display.getDefault().getDPI();

        // 72 points per inch, 1000 millipoints per point
        mScaleX = dpi.x / 72000.0 * mZoom;
        mScaleY = dpi.y / 72000.0 * mZoom;
    }

    /**
     *
     * @param width in millipoints
     * @param height in millipoints
     * @return whether the content size changed
     */
    boolean updateContentSize(int width, int height) {
        if (mContentSize.x == width && mContentSize.y == height) {
            return false;
        }
        mContentSize = new Point(width, height);

        // The centering shift depends on content width in pixels, so it must follow every size
        // change.
        updateLeftShift();

        return true;
    }

    int getContentWidthPx() {
        // Rounds up so a partial pixel still counts as content.
        return (int) Math.ceil(mContentSize.x * mScaleX);
    }

    int getContentWidthWithGapPx() {
        return getContentWidthPx() + FIXED_OFFSET_X + 2 * mLeftShift;
    }

    /**
     * @return the width of the content from the underlying layout in millipoints
     */
    int getContentWidthMpt() {
        return mContentSize.x;
    }

    int getContentHeightPx() {
        return (int) Math.ceil(mContentSize.y * mScaleY) + FIXED_OFFSET_Y;
    }

    int getPositionX() {
        return mPosition.x;
    }

    int getPositionY() {
        return mPosition.y;
    }

    /**
     *
     * @param scrollPosition in pixels
     * @return the change in position in pixels
     */
    int scrollToX(int scrollPosition) {
        // Example: scrolling from 0 to 30 stores -30 and returns -30.
        int diff = -scrollPosition - mPosition.x;
        mPosition.x = -scrollPosition;

        return diff;
    }

    /**
     *
     * @param scrollPosition in pixels
     * @return the change in position in pixels
     */
    int scrollToY(int scrollPosition) {
        int diff = -scrollPosition - mPosition.y;
        mPosition.y = -scrollPosition;

        return diff;
    }

    /**
     * @return a transform from device coordinates to millipoints
     */
    AffineTransform getScreenToMptTransform(int x, int y) {
        AffineTransform tr
                = AffineTransform.getTranslateInstance(mPosition.x  + FIXED_OFFSET_X + mLeftShift,  mPosition.y + FIXED_OFFSET_Y);
        tr.translate(-x, -y);
        tr.scale(mScaleX, mScaleY);
        return tr;
    }

    // convert pixel coordinates to millipoints
    public int screenToMptX(int x) {
        // Inverse of mptToScreenX; floor rounds toward negative infinity, so points left of the
        // content give negative values.
        return (int) Math.floor((x - mPosition.x - FIXED_OFFSET_X - mLeftShift) / mScaleX);
    }

    int screenToMptY(int y) {
        return (int) Math.floor((y - mPosition.y - FIXED_OFFSET_Y) / mScaleY);
    }

    int screenToMptDistX(int width) {
        return (int) Math.floor(width / mScaleX);
    }

    int screenToMptDistY(int height) {
        return (int) Math.floor(height / mScaleY);
    }

    double screenToMptDistX(double width) {
        return Math.floor(width / mScaleX);
    }

    double screenToMptDistY(double height) {
        return Math.floor(height / mScaleY);
    }

    // convert millipoints coordinates to pixels
    public int mptToScreenX(int x) {
        return (int) Math.floor(x * mScaleX + mPosition.x + FIXED_OFFSET_X + mLeftShift);
    }

    public int mptToScreenY(int y) {
        return (int) Math.floor(y * mScaleY + mPosition.y + FIXED_OFFSET_Y);
    }

    int mptToScreenDistX(int width) {
        return (int) Math.floor(width * mScaleX);
    }

    int mptToScreenDistY(int height) {
        return (int) Math.floor(height * mScaleY);
    }

    double mptToScreenDistX(double width) {
        return Math.floor(width * mScaleX);
    }

    double mptToScreenDistY(double height) {
        return Math.floor(height * mScaleY);
    }

    int getLeftMargin() {
        return FIXED_OFFSET_X + mLeftShift;
    }

    int getTopMargin() {
        return FIXED_OFFSET_Y;
    }

    public int getInterPageGapMpt() {
        // Example: at 96 dpi and zoom 1.0, the 10 px gap is 7500 mpt.
        return (int) Math.round(INTER_PAGE_GAP / mScaleY);
    }

    void setZoom(double zoom) {
        mZoom = zoom;
        adjustScale();
    }

    double getZoom() {
        return mZoom;
    }

    void setCanvasWidth(int canvasWidthPx) {
        mCanvasWidth = canvasWidthPx;

        updateLeftShift();
    }

    /**
     * Example: a canvas of 1000 px with content of 794 px exceeds 836, giving a shift of (1000 -
     * 796) / 2 = 102. A canvas of 800 px falls back to 20.
     */
    void updateLeftShift() {
        int contentWidthPx = getContentWidthPx();

        // only shift content if there is enough free space to keep MIN_HORIZONTAL_GAP padding on both sides
        mLeftShift = mCanvasWidth > (contentWidthPx + FIXED_OFFSET_X + 2 * MIN_HORIZONTAL_GAP)
                ? (mCanvasWidth - (contentWidthPx + FIXED_OFFSET_X)) / 2
                // otherwise keep MIN_HORIZONTAL_GAP padding left
                : MIN_HORIZONTAL_GAP;
    }

    /**
     * Returns Integer.MIN_VALUE when the view has no page parent; callers must test for it.
     * Example: a page of 500000 mpt inside content of 600000 mpt gives 50000.
     */
    int getXPositionCorrectionMpt(ParentedView view) {
        PageView page = ViewFinder.getParentView(view, PageView.class);
        if (page == null) {
            // ignore if no page parent found
            return Integer.MIN_VALUE;
        }
        int width = page.getSize().getX();
        int contentWidth = mContentSize.x;
        // if content is larger than page width, shift view ends to reach full content width
        return width < contentWidth ? (contentWidth - width) / 2 : 0;
    }

    /**
     * Equals the margins used when content is not centered: the minimum gap on both sides plus the
     * fixed left offset.
     */
    int getHorizontalTotalMargin() {
        return 2 * MIN_HORIZONTAL_GAP + FIXED_OFFSET_X;
    }
}
