/*
 * Wraps a Graphics2D and forwards every call to it, but the image passed to drawRenderedImage or
 * to any drawImage overload first goes through convert, which may swap it for an sRGB copy. The
 * choice is made anew on each draw: convert reads AVOID_CONVERSIONS from the wrapped object and
 * asks ColorSpaceWorkarounds whether the image's color space is replaced. All drawing state
 * (transform, clip, paint, font, hints) lives only in the wrapped object, so getters report its
 * values. create() wraps a copy of it, so child graphics keep converting.
 */
package org.apache.xmlgraphics.util.workaround;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

/*
 * Stand-in for a class of a modified XML Graphics build that no registry serves. Written from its
 * callers (the editor's PrintView, the AFP viewer's PageRenderer) and the classes beside it; it
 * carries only the members they call.
 */
/**
 * A Graphics2D that hands every call on to a Sun Graphics2D, but converts the images that the Sun
 * pipeline draws badly first: images in a color space that {@link ColorSpaceWorkarounds} replaces
 * (CMYK, gray) are drawn as sRGB images. While the hint {@link #AVOID_CONVERSIONS} is TRUE on the
 * wrapped Graphics2D, images are handed on unconverted.
 */
public class WorkaroundForSunGraphics2D extends Graphics2D {

    /** Hint key: Boolean.TRUE skips the image conversions. */
    public static final RenderingHints.Key AVOID_CONVERSIONS = new RenderingHints.Key(1) {
        // RenderingHints rejects a value for which this returns false, so the hint takes only
        // Boolean objects; any value but TRUE, and a missing hint, leave conversions on.
        public boolean isCompatibleValue(Object val) {
            return val instanceof Boolean;
        }
    };

    /**
     * Receives every call; this class keeps no drawing state of its own apart from the workaround
     * helper.
     */
    private final Graphics2D mG2D;

    /**
     * Each wrapper makes its own instance, including each wrapper returned by create().
     */
    private final ColorSpaceWorkarounds mColorSpaceWorkarounds = new ColorSpaceWorkarounds();

    /**
     * @param g2d the Graphics2D to draw on
     */
    public WorkaroundForSunGraphics2D(Graphics2D g2d) {
        mG2D = g2d;
    }

    /**
     * Read on every image call rather than cached, so setting or clearing the hint between two
     * draws changes the second one; an unset hint reads as null, which counts as false.
     */
    private boolean avoidConversions() {
        return Boolean.TRUE.equals(mG2D.getRenderingHint(AVOID_CONVERSIONS));
    }

    /** Returns the image itself, or an sRGB copy where its color space needs the workaround. */
    private RenderedImage convert(RenderedImage img) {
        // Only the color model's ColorSpace is looked at, not the image type or sample layout.
        ColorSpace colorSpace = img.getColorModel().getColorSpace();
        // The test is by identity: an image whose ColorSpace comes back as the very same object is
        // passed on as given, and one whose space comes back as another object is copied below.
        if (avoidConversions() || mColorSpaceWorkarounds.workaroundColorSpace(colorSpace) == colorSpace) {
            return img;
        }
        // A new copy is made on each call and nothing is cached, so drawing the same image twice
        // converts it twice.
        return BitmapImageUtil.convertTosRGB(img, null);
    }

    /**
     * Only a BufferedImage can be handed to the RenderedImage path; every other Image kind goes
     * through unchanged.
     */
    private Image convert(Image img) {
        if (img instanceof BufferedImage) {
            return (BufferedImage) convert((RenderedImage) img);
        }
        return img;
    }

    /**
     * Each draw overload converts first and then calls the same overload on the wrapped object
     * with the remaining arguments unchanged, so position, scaling, cropping, background colour
     * and op all apply to the converted image.
     */
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        mG2D.drawRenderedImage(convert(img), xform);
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        return mG2D.drawImage(convert(img), xform, obs);
    }

    /**
     * The parameter is already a BufferedImage, so it goes to the RenderedImage path directly,
     * without the instanceof test.
     */
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        mG2D.drawImage((BufferedImage) convert((RenderedImage) img), op, x, y);
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return mG2D.drawImage(convert(img), x, y, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return mG2D.drawImage(convert(img), x, y, width, height, observer);
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return mG2D.drawImage(convert(img), x, y, bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        return mG2D.drawImage(convert(img), x, y, width, height, bgcolor, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer) {
        return mG2D.drawImage(convert(img), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer) {
        return mG2D.drawImage(convert(img), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    /**
     * A RenderableImage gets no conversion and reaches the wrapped object as it is, whatever its
     * color space.
     */
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        mG2D.drawRenderableImage(img, xform);
    }

    /**
     * The child wraps a copy of the wrapped object, and create() copies that object's hints, so a
     * child starts with the parent's AVOID_CONVERSIONS value and can change it without affecting
     * the parent.
     */
    public Graphics create() {
        return new WorkaroundForSunGraphics2D((Graphics2D) mG2D.create());
    }

    /**
     * Disposes the wrapped object, so this wrapper is unusable afterwards; a wrapper from create()
     * disposes only its own copy.
     */
    public void dispose() {
        mG2D.dispose();
    }

    /**
     * Shapes, strings and glyph vectors are forwarded unchanged; only images pass through convert.
     */
    public void draw(Shape s) {
        mG2D.draw(s);
    }

    public void fill(Shape s) {
        mG2D.fill(s);
    }

    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        return mG2D.hit(rect, s, onStroke);
    }

    public void drawString(String str, int x, int y) {
        mG2D.drawString(str, x, y);
    }

    public void drawString(String str, float x, float y) {
        mG2D.drawString(str, x, y);
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        mG2D.drawString(iterator, x, y);
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        mG2D.drawString(iterator, x, y);
    }

    public void drawGlyphVector(GlyphVector g, float x, float y) {
        mG2D.drawGlyphVector(g, x, y);
    }

    /**
     * Device configuration, font metrics and render context all come from the wrapped object, so
     * text measured through this wrapper matches what it draws.
     */
    public GraphicsConfiguration getDeviceConfiguration() {
        return mG2D.getDeviceConfiguration();
    }

    public void setComposite(Composite comp) {
        mG2D.setComposite(comp);
    }

    public Composite getComposite() {
        return mG2D.getComposite();
    }

    public void setPaint(Paint paint) {
        mG2D.setPaint(paint);
    }

    public Paint getPaint() {
        return mG2D.getPaint();
    }

    public void setStroke(Stroke s) {
        mG2D.setStroke(s);
    }

    public Stroke getStroke() {
        return mG2D.getStroke();
    }

    /**
     * Hints are stored only on the wrapped object, which is where avoidConversions reads them;
     * setting AVOID_CONVERSIONS through this wrapper or directly on the wrapped Graphics2D has the
     * same effect.
     */
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        mG2D.setRenderingHint(hintKey, hintValue);
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return mG2D.getRenderingHint(hintKey);
    }

    /**
     * This replaces all hints, so it also clears AVOID_CONVERSIONS unless the map contains it,
     * which turns conversions back on.
     */
    public void setRenderingHints(Map<?, ?> hints) {
        mG2D.setRenderingHints(hints);
    }

    /**
     * This merges the map into the current hints, so AVOID_CONVERSIONS stays as it is unless the
     * map sets it.
     */
    public void addRenderingHints(Map<?, ?> hints) {
        mG2D.addRenderingHints(hints);
    }

    public RenderingHints getRenderingHints() {
        return mG2D.getRenderingHints();
    }

    /**
     * Transforms change only the wrapped object; convert never reads them, so the conversion
     * decision does not depend on scale or rotation.
     */
    public void translate(int x, int y) {
        mG2D.translate(x, y);
    }

    public void translate(double tx, double ty) {
        mG2D.translate(tx, ty);
    }

    public void rotate(double theta) {
        mG2D.rotate(theta);
    }

    public void rotate(double theta, double x, double y) {
        mG2D.rotate(theta, x, y);
    }

    public void scale(double sx, double sy) {
        mG2D.scale(sx, sy);
    }

    public void shear(double shx, double shy) {
        mG2D.shear(shx, shy);
    }

    public void transform(AffineTransform tx) {
        mG2D.transform(tx);
    }

    public void setTransform(AffineTransform tx) {
        mG2D.setTransform(tx);
    }

    public AffineTransform getTransform() {
        return mG2D.getTransform();
    }

    public void setBackground(Color color) {
        mG2D.setBackground(color);
    }

    public Color getBackground() {
        return mG2D.getBackground();
    }

    public void clip(Shape s) {
        mG2D.clip(s);
    }

    public FontRenderContext getFontRenderContext() {
        return mG2D.getFontRenderContext();
    }

    public Color getColor() {
        return mG2D.getColor();
    }

    public void setColor(Color c) {
        mG2D.setColor(c);
    }

    public void setPaintMode() {
        mG2D.setPaintMode();
    }

    public void setXORMode(Color c1) {
        mG2D.setXORMode(c1);
    }

    public Font getFont() {
        return mG2D.getFont();
    }

    public void setFont(Font font) {
        mG2D.setFont(font);
    }

    public FontMetrics getFontMetrics(Font f) {
        return mG2D.getFontMetrics(f);
    }

    public Rectangle getClipBounds() {
        return mG2D.getClipBounds();
    }

    public void clipRect(int x, int y, int width, int height) {
        mG2D.clipRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        mG2D.setClip(x, y, width, height);
    }

    public Shape getClip() {
        return mG2D.getClip();
    }

    public void setClip(Shape clip) {
        mG2D.setClip(clip);
    }

    /**
     * This copies pixels already on the device, so no image passes through convert.
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        mG2D.copyArea(x, y, width, height, dx, dy);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        mG2D.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        mG2D.fillRect(x, y, width, height);
    }

    public void clearRect(int x, int y, int width, int height) {
        mG2D.clearRect(x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        mG2D.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        mG2D.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawOval(int x, int y, int width, int height) {
        mG2D.drawOval(x, y, width, height);
    }

    public void fillOval(int x, int y, int width, int height) {
        mG2D.fillOval(x, y, width, height);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        mG2D.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        mG2D.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        mG2D.drawPolyline(xPoints, yPoints, nPoints);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        mG2D.drawPolygon(xPoints, yPoints, nPoints);
    }

    /**
     * Like the other int-based primitives, polygons are forwarded as they are, since none of them
     * takes an image.
     */
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        mG2D.fillPolygon(xPoints, yPoints, nPoints);
    }
}
