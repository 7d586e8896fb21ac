/*
 * Paints each visible page as a white rectangle at the current offset. When page borders are
 * enabled, it adds a black one-pixel frame and a three-pixel shadow to the right and bottom. This
 * visitor never descends into page content.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Map;

class PaintPageVisitor extends AbstractPaintViewVisitor {
    private static final int PAGE_SHADOW_WIDTH = 3;

    private static final int PAGE_FRAME_WIDTH = 1;

    private final boolean mDrawPageBorder;

    public PaintPageVisitor(AffineTransform transform, Rectangle clipRect, int contentWidhMpt, GraphicProvider gcProvider, boolean drawPageBorder) {
        super(transform, clipRect, contentWidhMpt, gcProvider);

        mDrawPageBorder = drawPageBorder;
    }

    @SuppressWarnings("rawtypes")
    public ViewVisitorResult visitPageStart(PageView element, Map userData) {
        // The superclass call runs before the clip test. Both branches return SKIP_CHILDREN.
        super.visitPageStart(element, userData);
        final boolean clippedOut = isClippedOut(element);
        if (clippedOut) {
            return ViewVisitorResult.SKIP_CHILDREN;
        }

        paintPage(element);

        return ViewVisitorResult.SKIP_CHILDREN;
    }

    private void paintPage(PageView element) {
        // Page size is scaled to pixels, while the position comes from the current offsets.
        final int widthPage = scaleX(element.getWidth());
        final int heightPage = scaleY(element.getHeight());
        final int posX = getCurrentOffsetX();
        final int posY = getCurrentOffsetY();

        // The rectangle starts two pixels left of the centered position and is two pixels wider,
        // so its right edge stays at the centered x plus the scaled page width.
        final int x = getCenteredXPosition(posX) - 2;
        final int y = transformY(posY);

        final int width = widthPage + 2;
        final int height = heightPage;

        // Weiße Rechtecke einfügen

        mGraphicProvider.getG2D().setColor(Color.WHITE);
        mGraphicProvider.getG2D().fillRect(x, y, width, height);

        if (mDrawPageBorder) {
            drawPageFrame(x, y, width, height);
            drawPageShadow(x, y, width, height);
        }
    }

    private void drawPageFrame(int pageX, int pageY, int pageWidth, int pageHeight) {
        // Rechteck um die Gesamt-Seite ziehen

        mGraphicProvider.getG2D().setColor(Color.BLACK);
        final int frameWidth = PAGE_FRAME_WIDTH;
        // drawRect covers width+1 by height+1 pixels. For a page at (10,20) sized 100×200, the
        // outline spans x 9..110 and y 19..220, one pixel outside the white fill on every side.
        mGraphicProvider.getG2D().drawRect(pageX - frameWidth, pageY - frameWidth, pageWidth + frameWidth, pageHeight + frameWidth);
    }

    private void drawPageShadow(int pageX, int pageY, int pageWidth, int pageHeight) {
        // Schatten rechts und unterhalb der Seite zeichnen

        mGraphicProvider.getG2D().setColor(Color.BLACK);
        final int shadowWidth = PAGE_SHADOW_WIDTH;

        // rechter Schatten
        final int rightShadowX = pageX + pageWidth;
        final int rightShadowY = pageY;
        final int rightShadowWidth = shadowWidth;
        final int rightShadowHeight = pageHeight + shadowWidth;

        // Right strip for the same page: x 110..112 and y 20..222. It extends down by the shadow
        // width to meet the bottom strip.
        mGraphicProvider.getG2D().fillRect(rightShadowX, rightShadowY, rightShadowWidth, rightShadowHeight);

        // unterer Schatten
        final int bottomShadowX = pageX;
        final int bottomShadowY = pageY + pageHeight;
        final int bottomShadowWidth = pageWidth + shadowWidth;
        final int bottomShadowHeight = shadowWidth;

        // Bottom strip: x 10..112 and y 220..222, overlapping the right strip in the corner.
        mGraphicProvider.getG2D().fillRect(bottomShadowX, bottomShadowY, bottomShadowWidth, bottomShadowHeight);
    }
}
