package org.apache.xmlgraphics.util.workaround;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/*
 * A type of the modified XML Graphics Commons build that this program was made with (stubs/fop,
 * README "Stand-ins"), written from its callers: Graphics2D implementations for output formats
 * that can't clip or paint translucently prepare a {@link G2DDrawingAction} with it.
 */
/**
 * Prepares shape drawing tasks for outputs that can't do all that a Graphics2D asks. A task whose
 * shape these methods set to null paints nothing and is to be dropped.
 */
public final class G2DWorkaroundUtil {

    private G2DWorkaroundUtil() {
    }

    /**
     * Tells whether painting with a composite gives the source's own colors: no composite, or
     * source-over (or source) with full alpha.
     * @param composite the composite, or null
     * @return true if the composite doesn't make anything translucent
     */
    public static boolean isCompositeNotTranslucent(Composite composite) {
        if (composite == null) {
            return true;
        }
        if (composite instanceof AlphaComposite) {
            AlphaComposite ac = (AlphaComposite) composite;
            return ac.getAlpha() == 1f
                    && (ac.getRule() == AlphaComposite.SRC_OVER || ac.getRule() == AlphaComposite.SRC);
        }
        return false;
    }

    /**
     * Tells whether an image has pixels that are neither fully opaque nor fully transparent.
     * @param image the image
     * @return true if some pixel is partly transparent
     */
    public static boolean isImageTranslucent(RenderedImage image) {
        ColorModel cm = image.getColorModel();
        if (cm.getTransparency() != Transparency.TRANSLUCENT) {
            return false;
        }
        if (cm instanceof IndexColorModel) {
            IndexColorModel icm = (IndexColorModel) cm;
            for (int i = 0; i < icm.getMapSize(); i++) {
                int alpha = icm.getAlpha(i);
                if (alpha != 0 && alpha != 255) {
                    return true;
                }
            }
            return false;
        }
        Raster raster = image.getData();
        Object pixel = null;
        for (int y = raster.getMinY(); y < raster.getMinY() + raster.getHeight(); y++) {
            for (int x = raster.getMinX(); x < raster.getMinX() + raster.getWidth(); x++) {
                pixel = raster.getDataElements(x, y, pixel);
                int alpha = cm.getAlpha(pixel);
                if (alpha != 0 && alpha != 255) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells whether an image drawn with the given transformation can be painted as an
     * axis-aligned image that is only scaled (with the signs of the given factors) and moved:
     * the transformation must be invertible, and unless it keeps the image's edges on the axes,
     * the corners around the transformed image come out transparent, which only flag bit 0
     * (transparent pixels supported) allows.
     * @param transform the transformation of the image
     * @param scaleX the sign of the horizontal scale that remains
     * @param scaleY the sign of the vertical scale that remains
     * @param flags bit 0: the output supports transparent pixels
     * @return true if the image can be painted so
     */
    public static boolean canRenderTransformToImage(AffineTransform transform, double scaleX,
            double scaleY, int flags) {
        double det = transform.getDeterminant();
        if (det == 0 || Double.isNaN(det) || Double.isInfinite(det) || scaleX == 0 || scaleY == 0) {
            return false;
        }
        boolean axisAligned = (transform.getShearX() == 0 && transform.getShearY() == 0)
                || (transform.getScaleX() == 0 && transform.getScaleY() == 0);
        return axisAligned || (flags & 1) != 0;
    }

    /**
     * Applies the clip to the task, both in the user space of the task: a shape that the clip
     * holds wholly stays as it is, one that the clip misses becomes null, and of any other shape
     * only the part inside the clip stays. A stroked shape cut by the clip becomes the fill of
     * the area that the stroke paints inside the clip; a rectangular result stays a
     * {@link Rectangle2D}.
     * @param action the task
     * @param clip the clip, or null for none
     */
    public static void doClipping(G2DDrawingAction action, Shape clip) {
        if (action.shape == null || clip == null) {
            return;
        }
        Shape painted = action.fill ? action.shape : action.stroke.createStrokedShape(action.shape);
        Rectangle2D bounds = painted.getBounds2D();
        if (clip.contains(bounds)) {
            return;
        }
        Area area = new Area(painted);
        area.intersect(new Area(clip));
        if (area.isEmpty()) {
            action.shape = null;
            return;
        }
        action.shape = area.isRectangular() ? area.getBounds2D() : area;
        action.fill = true;
        action.stroke = null;
    }

    /**
     * Drops the shape of a task whose paint is a fully transparent color.
     * @param action the task
     */
    public static void doTestZeroOpacity(G2DDrawingAction action) {
        if (action.paint instanceof Color && ((Color) action.paint).getAlpha() == 0) {
            action.shape = null;
        }
    }
    /**
     * Tells how transparent an image really is, by its pixels: 1 ({@link
     * java.awt.Transparency#OPAQUE}) if all are opaque, 2 (BITMASK) if all are opaque or fully
     * transparent, 3 (TRANSLUCENT) otherwise.
     * @param image the image
     * @return the transparency type
     */
    public static int guessImageTransparency(RenderedImage image) {
        ColorModel cm = image.getColorModel();
        if (cm.getTransparency() == Transparency.OPAQUE) {
            return Transparency.OPAQUE;
        }
        if (isImageTranslucent(image)) {
            return Transparency.TRANSLUCENT;
        }
        if (cm.getTransparency() == Transparency.BITMASK && !(cm instanceof IndexColorModel)) {
            return Transparency.BITMASK;
        }
        Raster raster = image.getData();
        Object pixel = null;
        for (int y = raster.getMinY(); y < raster.getMinY() + raster.getHeight(); y++) {
            for (int x = raster.getMinX(); x < raster.getMinX() + raster.getWidth(); x++) {
                pixel = raster.getDataElements(x, y, pixel);
                if (cm.getAlpha(pixel) == 0) {
                    return Transparency.BITMASK;
                }
            }
        }
        return Transparency.OPAQUE;
    }

    /**
     * Applies a clip (in the device space of the image task) to an image task: the pixels
     * outside the clip become transparent; an image that the clip holds wholly stays as it is,
     * one that the clip misses becomes null.
     * @param action the image task (image and its transformation to device space)
     * @param clip the clip in device space, or null for none
     * @param scaleX the sign of the horizontal axis of the device space (unused for clipping,
     *        given to match {@link #doRenderTransformToImage})
     * @param scaleY the sign of the vertical axis of the device space
     */
    public static void doClipping(G2DImageAction action, Shape clip, double scaleX, double scaleY) {
        if (action.image == null || clip == null) {
            return;
        }
        Rectangle2D imageBounds = new Rectangle2D.Double(0, 0,
                action.image.getWidth(), action.image.getHeight());
        Shape deviceImage = action.at.createTransformedShape(imageBounds);
        if (clip.contains(deviceImage.getBounds2D())) {
            return;
        }
        if (!clip.intersects(deviceImage.getBounds2D())) {
            action.image = null;
            return;
        }
        Shape clipInImage;
        try {
            clipInImage = action.at.createInverse().createTransformedShape(clip);
        } catch (NoninvertibleTransformException e) {
            action.image = null;
            return;
        }
        BufferedImage clipped = new BufferedImage(action.image.getWidth(),
                action.image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = clipped.createGraphics();
        try {
            g.setClip(clipInImage);
            g.drawRenderedImage(action.image, new AffineTransform());
        } finally {
            g.dispose();
        }
        action.image = clipped;
    }

    /**
     * Renders the rotation and shear of an image task into a new image, so that the
     * transformation that remains only scales (with the signs of the given factors) and moves.
     * A task that is like that already stays as it is.
     * @param action the image task (image and its transformation to device space)
     * @param scaleX the sign of the horizontal scale that is to remain
     * @param scaleY the sign of the vertical scale that is to remain
     * @param flags bit 0: the output supports transparent pixels (else the corners around a
     *        turned image are white); bit 1: interpolate bilinearly
     */
    public static void doRenderTransformToImage(G2DImageAction action, double scaleX,
            double scaleY, int flags) {
        AffineTransform at = action.at;
        if (action.image == null
                || (at.getShearX() == 0 && at.getShearY() == 0
                    && Math.signum(at.getScaleX()) == Math.signum(scaleX)
                    && Math.signum(at.getScaleY()) == Math.signum(scaleY))) {
            return;
        }
        double factor = action.estimateTransformScaleFactor();
        if (factor <= 0) {
            return;
        }
        Rectangle2D bounds = at.createTransformedShape(new Rectangle2D.Double(0, 0,
                action.image.getWidth(), action.image.getHeight())).getBounds2D();
        int width = Math.max(1, (int) Math.ceil(bounds.getWidth() / factor));
        int height = Math.max(1, (int) Math.ceil(bounds.getHeight() / factor));
        AffineTransform newAt = new AffineTransform(
                factor * Math.signum(scaleX), 0, 0, factor * Math.signum(scaleY),
                scaleX > 0 ? bounds.getMinX() : bounds.getMaxX(),
                scaleY > 0 ? bounds.getMinY() : bounds.getMaxY());
        BufferedImage rendered = new BufferedImage(width, height,
                (flags & 1) != 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rendered.createGraphics();
        try {
            if ((flags & 1) == 0) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, width, height);
            }
            if ((flags & 2) != 0) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
            g.transform(newAt.createInverse());
            g.drawRenderedImage(action.image, at);
        } catch (NoninvertibleTransformException e) {
            return;
        } finally {
            g.dispose();
        }
        action.image = rendered;
        action.at = newAt;
    }
}
