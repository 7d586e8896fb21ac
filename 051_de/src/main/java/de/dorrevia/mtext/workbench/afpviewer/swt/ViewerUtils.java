package de.dorrevia.mtext.workbench.afpviewer.swt;

import de.dorrevia.mtext.workbench.common.swt.SWTImageUtil;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Geometry and image helpers of the AFP viewer's canvas (SWT coordinates).
 */
public final class ViewerUtils {

    private ViewerUtils() {
    }

    /** The horizontal center of the rectangle. */
    public static int getCX(Rectangle r) {
        return r.x + r.width / 2;
    }

    /** The vertical center of the rectangle. */
    public static int getCY(Rectangle r) {
        return r.y + r.height / 2;
    }

    /** The right edge of the rectangle. */
    public static int getX2(Rectangle r) {
        return r.x + r.width;
    }

    /** The bottom edge of the rectangle. */
    public static int getY2(Rectangle r) {
        return r.y + r.height;
    }

    /** The center point of the rectangle. */
    public static Point getPointCC(Rectangle r) {
        return new Point(getCX(r), getCY(r));
    }

    /** The top center point of the rectangle. */
    public static Point getPointTC(Rectangle r) {
        return new Point(getCX(r), r.y);
    }

    /** The bottom center point of the rectangle. */
    public static Point getPointBC(Rectangle r) {
        return new Point(getCX(r), getY2(r));
    }

    /** A new rectangle grown by dx on the left and right and dy on the top and bottom. */
    public static Rectangle growRectangle(Rectangle r, int dx, int dy) {
        return new Rectangle(r.x - dx, r.y - dy, r.width + 2 * dx, r.height + 2 * dy);
    }

    /** True if inner lies wholly inside outer. */
    public static boolean isInsideRectangle(Rectangle inner, Rectangle outer) {
        return inner.x >= outer.x && inner.y >= outer.y && getX2(inner) <= getX2(outer) && getY2(inner) <= getY2(outer);
    }

    /** The value limited to min..max. */
    public static int keepBetween(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Moves the point into the rectangle (edges included). */
    public static void keepInsideRectangle(Rectangle r, Point p) {
        p.x = keepBetween(p.x, r.x, getX2(r));
        p.y = keepBetween(p.y, r.y, getY2(r));
    }

    /** The rectangle spanned by two corner points in any order. */
    public static Rectangle rectangleFromPoints(Point a, Point b) {
        return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
    }

    /** The bounds of the transformed rectangle. */
    public static java.awt.Rectangle transform(AffineTransform transform, Rectangle2D r) {
        return transform.createTransformedShape(r).getBounds();
    }

    /** The bounds of the transformed rectangle. */
    public static Rectangle transform(AffineTransform transform, Rectangle r) {
        return awtRectToSwtRect(transform(transform, new Rectangle2D.Double(r.x, r.y, r.width, r.height)));
    }

    public static Rectangle awtRectToSwtRect(java.awt.Rectangle r) {
        return new Rectangle(r.x, r.y, r.width, r.height);
    }

    /**
     * Converts a rendered page to SWT image data: images with int RGB pixels are copied as a
     * whole, others go through {@link #convertToSWTFallback(BufferedImage)}.
     */
    public static ImageData convertToSWT(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_RGB) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            ImageData data = new ImageData(w, h, 32, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
            for (int y = 0; y < h; y++) {
                data.setPixels(0, y, w, pixels, y * w);
            }
            return data;
        }
        return convertToSWTFallback(image);
    }

    /** Converts any buffered image pixel by pixel, alpha kept. */
    public static ImageData convertToSWTFallback(BufferedImage image) {
        return SWTImageUtil.convertToSWT(image);
    }
}
