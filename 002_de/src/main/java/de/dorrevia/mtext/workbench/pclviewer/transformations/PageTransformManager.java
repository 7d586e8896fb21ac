package de.dorrevia.mtext.workbench.pclviewer.transformations;

import de.dorrevia.mtext.workbench.pclviewer.pcl.Page;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;

/**
 * Managing transformations which has to be done to show a page or align 
 * several pages in a view correctly.
 */
public class PageTransformManager {

	/**
	 * Pixels between pages in a document
	 */
	public static final int SPACE_BETWEEN_PAGES = 10;

	/**
	 * Translation from top-left corner of the document
	 * to top-left corner of the actual at all rendered document.
	 */
	private final Point2D mTranslation;

	/**
	 * Zoom faktor which is used for all pages in a document
	 * to adjust the size.
	 */
	private double mZoom;

	/**
	 * Constructor.
	 */
	public PageTransformManager() {
		mZoom = 1.0;
		mTranslation = new Point2D.Double(0, 0);
	}

	/**
	 * Generator for transformations needed in a equal view to pdf view.
	 * These are used for transforming common shapes to the view display.
	 * 
	 * @return Transformation in view area.
	 */
	public Transform createTransformationInView(Device device) {
		// The caller owns the returned SWT transform and must dispose it. It starts as identity,
		// and translating by zero leaves it that way.
		Transform transform = new Transform(device);
		transform.translate(0, 0);
		return transform;
	}

	/**
	 * Generating the transformation for rendering a pcl page.
	 * 
	 * @param page Page for which the transformation has to create.
	 * @return FrameTransformation for requested page.
	 */
	public AffineTransform createTransformationInPage(Page page) {
		AffineTransform transform = new AffineTransform();
		Point2D upperLeftCorner = page.getLeftUpperCorner();
		// Points are scaled first, then rotated about the page corner, then moved to the corner.
		// The corner is in page units, so it is scaled by hand here. Example: corner (100, 50) at
		// zoom 2 puts page point (10, 0) at (220, 100) with no rotation.
		transform.translate(upperLeftCorner.getX() * mZoom, 
				upperLeftCorner.getY() * mZoom);
		transform.rotate(Math.toRadians(page.getPageRotationDegrees()));
		transform.scale(mZoom, mZoom);
		return transform;
	}

	/**
	 * Changing the zoom faktor with keeping a point as central point.
	 * 
	 * @param zoomCenter Point which is a previous center.
	 * @param zoom New zoom faktor.
	 */
	public void zoomAround(Point zoomCenter, double zoom) {
		// centerZoom reads the old zoom through getZoom(), so it must run before mZoom changes.
		centerZoom(zoomCenter, zoom);
		mZoom = zoom;
	}

	/**
	 * Calculating length of pdf document as all their pages added
	 * to each other.
	 * Important to calculate the scroll area to correct set at scroll.
	 * 
	 * @param pages Viewed pages.
	 * @return Length of pdf document in view.
	 */
	public double getDocumentLength(List<Page> pages) {
		int length = 0;
		for (Page page : pages) {
			length += page.getHeight();
		}
		// There is one gap fewer than pages, so an empty list gives -SPACE_BETWEEN_PAGES times the
		// zoom. Example: heights 800 and 600 at zoom 1.5 give (1400 + 10) * 1.5 = 2115.
		length += (pages.size() - 1) * SPACE_BETWEEN_PAGES;
		// The zoomed total is truncated to whole pixels.
		length = (int) (length * mZoom);
		return length;
	}

	/**
	 * Calculating with of pdf document by the widest page.
	 * Important to calculate the scroll area correct set at scroll.
	 * 
	 * @param pages Viewed pages.
	 * @return Width of pdf document in view.
	 */
	public double getDocumentWidth(List<Page> pages) {
		// An empty list gives width 0. Only the widest unzoomed width is scaled.
		double biggestWidth = 0;
		for (Page page : pages) {
			if (page.getWidth() > biggestWidth) {
				biggestWidth = page.getWidth();
			}
		}
		biggestWidth = biggestWidth * mZoom;
		return biggestWidth;
	}

	/**
	 * Changing translation according to given point while
	 * a zooming. Chaging zoom faktor keep the given point.
	 * 
	 * @param zoomCenter Point which is a previous center.
	 * @param newZoom New faktor zoom.
	 */
	private void centerZoom(Point zoomCenter, double newZoom) {
		// This is the centre relative to the document origin at the old zoom. Scaling it by the
		// zoom ratio and shifting the translation by the difference keeps the same document point
		// under the centre.
		Point2D cursorInOldPage = new Point2D.Double(zoomCenter.x - getTranslateX(), zoomCenter.y - getTranslateY());

		// The old zoom must not be zero. Example: translation (0, 0), centre (100, 100), zoom 1 to
		// 2: the point moves to (200, 200), so the translation becomes (-100, -100).
		double ratio = newZoom / getZoom();
		// Both coordinates keep their fractions.
		Point2D cursorInNewPage = new Point2D.Double(cursorInOldPage.getX() * ratio, cursorInOldPage.getY() * ratio);

		translateX(cursorInOldPage.getX() - cursorInNewPage.getX());
		translateY(cursorInOldPage.getY() - cursorInNewPage.getY());
	}

	/**
	 * Aligning all of a pdf document pages in terms of top
	 * to bottom the smallest grid for a document rendering.
	 * 
	 * @param pages Pages for which the new location calculated.
	 */
	public void alignPages(List<Page> pages) {
		// The width is taken before any page is moved. Pages are placed in page units, starting at
		// y 0.
		double width = getDocumentWidth(pages) / mZoom;

		for (Page page : pages) {
			alignPagesHorizontally(width, page);
		}

		alignPagesVertically(pages);
	}

	/**
	 * Moving a given page to new position on x-axis
	 * from different documents to center in view.
	 * 
	 * @param width Width of the documents that could be aligned.
	 * @param page Page for which the new x-coordinate is set.
	 */
	public static void alignPagesHorizontally(double width, Page page) {
		// Example: width 800 and page width 600 put the page at x 100.
		double difference = width - page.getWidth();
		page.moveToX(difference / 2);
	}

	/**
	 * Moving all of a pdf documents pages to a new
	 * position on y-axis to show whole document in view.
	 * 
	 * @param pages Pages for which the new y-coordinates are calculating.
	 */
	public static void alignPagesVertically(List<Page> pages) {
		double y = 0;
		for (Page page : pages) {
			page.moveToY(y);
			// Each page starts below the previous one plus the gap, so heights 800 and 600 give y
			// 0 and 810.
			y += page.getHeight() + PageTransformManager.SPACE_BETWEEN_PAGES;
		}
	}

	/**
	 * Centering the document in the window area on each axis
	 * where the document is smaller than the window area.
	 * 
	 * @param pages Pages of the document to show.
	 * @param viewport Window area for dimension information.
	 */
	public void alignDocument(List<Page> pages, Rectangle viewport) {
		alignDocumentHorizontally(getDocumentWidth(pages), viewport.width);
		alignDocumentVertically(getDocumentLength(pages), viewport.height);
	}

	/**
	 * Centering on y-axis the full pages of a document.
	 * 
	 * @param documentHeight Height of the documents to fit into screen.
	 * @param viewportHeight Height of the available window area for all rendered document.
	 */
	public void alignDocumentVertically(double documentHeight, double viewportHeight) {
		// A document larger than the viewport keeps its current translation, so scrolling is not
		// reset. A smaller one is centred. Example: viewport 1000 and document 600 give 200.
		if (documentHeight > viewportHeight) {
			return;
		} else {
			double difference = viewportHeight - documentHeight;
			setTranslationY(difference / 2);
		}
	}

	/**
	 * Centering on x-axis the full pages of a document.
	 * This is needed when whole document width is smaller as
	 * the window that is available to show.
	 * 
	 * @param documentWidth Width of the document to show in whole page.
	 * @param viewportWidth Width of the window area available.
	 */
	public void alignDocumentHorizontally(double documentWidth, double viewportWidth) {
		// This follows the same rule as alignDocumentVertically, on the x-axis.
		if (documentWidth > viewportWidth) {
			return;
		} else {
			double difference = viewportWidth - documentWidth;
			setTranslationX(difference / 2);
		}
	}

	/**
	 * Calculate the area of the rendered page in the current view.
	 * @param page Page for which the area should be calculated.
	 * 
	 * @return Area of the page in current view.
	 */
	public Rectangle calculateTransformedPageArea(Page page){
		return calculateTransformedArea(page.getPageArea());
	}

	/**
	 * Calculating the final shape of a rectangle area with a
	 * transformation.
	 * 
	 * @param area Rectangle which are used for modify the location and area.
	 * 
	 * @return Modified rectangle after translation in current view.
	 */
	private Rectangle calculateTransformedArea(Rectangle2D area) {
		AffineTransform af = new AffineTransform();
		// Points are scaled by the zoom first, then moved by the translation; page rotation is not
		// applied. Example: area (10, 20, 100, 50), zoom 2 and translation (5, 5) give (25, 45,
		// 200, 100).
		af.translate(mTranslation.getX(), mTranslation.getY());
		af.scale(mZoom, mZoom);
		Rectangle2D rectangle = af.createTransformedShape(area).getBounds2D();
		// Each value is truncated on its own, so edges can lose a fraction of a pixel.
		return new Rectangle((int) rectangle.getX(), 
				(int) rectangle.getY(), 
				(int) rectangle.getWidth(), 
				(int) rectangle.getHeight());
	}

	/**
	 * Translating document where whole pages of a pcl document are
	 * centered in y-axis with gaps in between and leading to a scroll
	 * for the remaining area that are not visible and always in likekind size
	 * 
	 * @param pages Pages of the pcl document viewed.
	 * @param pageNum Number of the page that is viewed.
	 */
	public void scrollToPage(List<Page> pages, int pageNum) {
		// This sums the heights of the pages listed before the one whose mNumber matches. With no
		// match, all heights are summed.
		double translateY = 0;
		for (Page page : pages) {
			if (page.mNumber == pageNum) {
				break;
			}
			translateY -= page.getHeight() * mZoom;
		}
		// Page numbers are taken as 1-based, giving pageNum - 1 gaps. Example: pages of height 800
		// at zoom 1 with pageNum 3 give -(1600 + 20) = -1620.
		translateY -= (SPACE_BETWEEN_PAGES * (pageNum - 1)) * mZoom;

		setTranslationY((int) translateY);
	}

	/**
	 * Translating all of a pages structure on x-axis
	 * to make them centered in view.
	 * The basis for this is the page which could have other size that
	 * other pages of the same document. It is not based on the bigger
	 * pages in a document, just the page for which the translation has
	 * to set.
	 * 
	 * @param page Page that has to be centered in view.
	 * @param viewport Window area which are available to show.
	 */
	public void centerAccordingToPage(Page page, Rectangle viewport) {
		// This centres the zoomed page width, then removes the page's own zoomed x offset.
		// Example: viewport 1000, width 600, zoom 1 and x 100 give 100.
		double translateX = (viewport.width - page.getWidth() * mZoom) / 2 - page.getPageArea().x * mZoom;
		setTranslationX((int) translateX);
	}

	/**
	 * Start to translate a view by a point.
	 * 
	 * @param translation X and Y pixel for translation.
	 */
	public void translate(Point translation) {
		translate(translation.x, translation.y);
	}

	/**
	 * Start to translate the view by x and y value.
	 * 
	 * @param x Float for x-axis translation.
	 * @param y Float for y-axis translation.
	 */
	public void translate(double x, double y) {
		translateX(x);
		translateY(y);
	}

	/**
	 * Translating the view by a given x-value.
	 * 
	 * @param x Double for translation.
	 */
	public void translateX(double x) {
		// This adds to the current translation, while setTranslationX replaces it.
		mTranslation.setLocation(getTranslateX() + x, getTranslateY());
	}

	/**
	 * Translating the view by a given y-value.
	 * 
	 * @param y Double for translation.
	 */
	public void translateY(double y) {
		mTranslation.setLocation(getTranslateX(), getTranslateY() + y);
	}

	/**
	 * Setting the translated x value to new transformation.
	 * 
	 * @param x Float for new translation.
	 */
	public void setTranslationX(double x) {
		mTranslation.setLocation(x, getTranslateY());
	}

	/**
	 * Setting the translated y value to new transformation.
	 * 
	 * @param y Float for new translation.
	 */
	public void setTranslationY(double y) {
		mTranslation.setLocation(getTranslateX(), y);
	}

	/**
	 * Getter for x translation.
	 * 
	 * @return Value of x translation.
	 */
	public double getTranslateX() {
		return mTranslation.getX();
	}

	/**
	 * Getter for y translation.
	 * 
	 * @return Value of y translation.
	 */
	public double getTranslateY() {
		return mTranslation.getY();
	}

	/**
	 * Generator for a point that has all the translation information.
	 * 
	 * @return Point for all translation informations.
	 */
	public Point2D getTranslation() {
		// The field itself is returned, so changing the point changes this manager's translation.
		return mTranslation;
	}

	/**
	 * Getter for the current zoom value.
	 * 
	 * @return Float for the zoom value.
	 */
	public double getZoom() {
		return mZoom;
	}

}
