package org.apache.xmlgraphics.java2d;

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

/*
 * A type of the modified XML Graphics Commons build that this program was made with (stubs/fop,
 * README "Stand-ins"), written from its callers.
 */
/**
 * A Graphics2D that hands every call on to another Graphics2D. Subclasses change single calls
 * and override {@link #wrap(Graphics2D)} so that graphics derived through create() are theirs too.
 */
public class DelegatingGraphics2D extends Graphics2D {

    protected final Graphics2D mGraphics2D;

    /**
     * @param delegate the Graphics2D that receives the calls
     */
    public DelegatingGraphics2D(Graphics2D delegate) {
        mGraphics2D = delegate;
    }

    /** Returns the Graphics2D that receives the calls. */
    public Graphics2D getDelegate() {
        return mGraphics2D;
    }

    /** Wraps a Graphics2D derived from the delegate. */
    protected DelegatingGraphics2D wrap(Graphics2D graphics2d) {
        return new DelegatingGraphics2D(graphics2d);
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        mGraphics2D.drawRenderedImage(img, xform);
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        return mGraphics2D.drawImage(img, xform, obs);
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        mGraphics2D.drawImage(img, op, x, y);
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return mGraphics2D.drawImage(img, x, y, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return mGraphics2D.drawImage(img, x, y, width, height, observer);
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return mGraphics2D.drawImage(img, x, y, bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        return mGraphics2D.drawImage(img, x, y, width, height, bgcolor, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer) {
        return mGraphics2D.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer) {
        return mGraphics2D.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        mGraphics2D.drawRenderableImage(img, xform);
    }

    /** Derived graphics are wrapped again, so they keep what the subclass changes. */
    public Graphics create() {
        return wrap((Graphics2D) mGraphics2D.create());
    }

    public void dispose() {
        mGraphics2D.dispose();
    }

    public void draw(Shape s) {
        mGraphics2D.draw(s);
    }

    public void fill(Shape s) {
        mGraphics2D.fill(s);
    }

    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        return mGraphics2D.hit(rect, s, onStroke);
    }

    public void drawString(String str, int x, int y) {
        mGraphics2D.drawString(str, x, y);
    }

    public void drawString(String str, float x, float y) {
        mGraphics2D.drawString(str, x, y);
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        mGraphics2D.drawString(iterator, x, y);
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        mGraphics2D.drawString(iterator, x, y);
    }

    public void drawGlyphVector(GlyphVector g, float x, float y) {
        mGraphics2D.drawGlyphVector(g, x, y);
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return mGraphics2D.getDeviceConfiguration();
    }

    public void setComposite(Composite comp) {
        mGraphics2D.setComposite(comp);
    }

    public Composite getComposite() {
        return mGraphics2D.getComposite();
    }

    public void setPaint(Paint paint) {
        mGraphics2D.setPaint(paint);
    }

    public Paint getPaint() {
        return mGraphics2D.getPaint();
    }

    public void setStroke(Stroke s) {
        mGraphics2D.setStroke(s);
    }

    public Stroke getStroke() {
        return mGraphics2D.getStroke();
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        mGraphics2D.setRenderingHint(hintKey, hintValue);
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return mGraphics2D.getRenderingHint(hintKey);
    }

    public void setRenderingHints(Map<?, ?> hints) {
        mGraphics2D.setRenderingHints(hints);
    }

    public void addRenderingHints(Map<?, ?> hints) {
        mGraphics2D.addRenderingHints(hints);
    }

    public RenderingHints getRenderingHints() {
        return mGraphics2D.getRenderingHints();
    }

    public void translate(int x, int y) {
        mGraphics2D.translate(x, y);
    }

    public void translate(double tx, double ty) {
        mGraphics2D.translate(tx, ty);
    }

    public void rotate(double theta) {
        mGraphics2D.rotate(theta);
    }

    public void rotate(double theta, double x, double y) {
        mGraphics2D.rotate(theta, x, y);
    }

    public void scale(double sx, double sy) {
        mGraphics2D.scale(sx, sy);
    }

    public void shear(double shx, double shy) {
        mGraphics2D.shear(shx, shy);
    }

    public void transform(AffineTransform tx) {
        mGraphics2D.transform(tx);
    }

    public void setTransform(AffineTransform tx) {
        mGraphics2D.setTransform(tx);
    }

    public AffineTransform getTransform() {
        return mGraphics2D.getTransform();
    }

    public void setBackground(Color color) {
        mGraphics2D.setBackground(color);
    }

    public Color getBackground() {
        return mGraphics2D.getBackground();
    }

    public void clip(Shape s) {
        mGraphics2D.clip(s);
    }

    public FontRenderContext getFontRenderContext() {
        return mGraphics2D.getFontRenderContext();
    }

    public Color getColor() {
        return mGraphics2D.getColor();
    }

    public void setColor(Color c) {
        mGraphics2D.setColor(c);
    }

    public void setPaintMode() {
        mGraphics2D.setPaintMode();
    }

    public void setXORMode(Color c1) {
        mGraphics2D.setXORMode(c1);
    }

    public Font getFont() {
        return mGraphics2D.getFont();
    }

    public void setFont(Font font) {
        mGraphics2D.setFont(font);
    }

    public FontMetrics getFontMetrics(Font f) {
        return mGraphics2D.getFontMetrics(f);
    }

    public Rectangle getClipBounds() {
        return mGraphics2D.getClipBounds();
    }

    public void clipRect(int x, int y, int width, int height) {
        mGraphics2D.clipRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        mGraphics2D.setClip(x, y, width, height);
    }

    public Shape getClip() {
        return mGraphics2D.getClip();
    }

    public void setClip(Shape clip) {
        mGraphics2D.setClip(clip);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        mGraphics2D.copyArea(x, y, width, height, dx, dy);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        mGraphics2D.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        mGraphics2D.fillRect(x, y, width, height);
    }

    public void clearRect(int x, int y, int width, int height) {
        mGraphics2D.clearRect(x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        mGraphics2D.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        mGraphics2D.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawOval(int x, int y, int width, int height) {
        mGraphics2D.drawOval(x, y, width, height);
    }

    public void fillOval(int x, int y, int width, int height) {
        mGraphics2D.fillOval(x, y, width, height);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        mGraphics2D.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        mGraphics2D.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        mGraphics2D.drawPolyline(xPoints, yPoints, nPoints);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        mGraphics2D.drawPolygon(xPoints, yPoints, nPoints);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        mGraphics2D.fillPolygon(xPoints, yPoints, nPoints);
    }
}
