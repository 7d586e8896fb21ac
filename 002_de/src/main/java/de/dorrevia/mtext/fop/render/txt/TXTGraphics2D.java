package de.dorrevia.mtext.fop.render.txt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.LinkedHashMap;

import org.apache.xmlgraphics.java2d.AbstractGraphics2D;
import org.apache.xmlgraphics.java2d.GraphicContext;

/**
 * Graphics2D for the TXT output: it keeps the text that is drawn, one entry per base line (the
 * device y of the text, rounded), in the order in which the lines are first drawn. Text drawn on a
 * line that has text already is appended to it, separated by a space. Shapes and images leave no
 * text and are not kept.
 */
public class TXTGraphics2D extends AbstractGraphics2D {

    /** text per base line */
    private final LinkedHashMap<Integer, StringBuffer> mapGraphicsText;

    /** Image used to measure fonts. */
    private BufferedImage fontMetricsImage;

    /** Creates a new instance. */
    public TXTGraphics2D() {
        super(false);
        this.mapGraphicsText = new LinkedHashMap<Integer, StringBuffer>();
    }

    /**
     * Copy constructor: the copy adds its text to the same lines.
     * @param g the instance to copy
     */
    public TXTGraphics2D(TXTGraphics2D g) {
        super(g);
        this.mapGraphicsText = g.mapGraphicsText;
    }

    /**
     * Sets the graphic context (transform, font, clip ...) that the text is drawn with.
     * @param c the graphic context
     */
    public void setGraphicContext(GraphicContext c) {
        this.gc = c;
    }

    /** @return the text drawn so far, per base line in the order of the lines' first text */
    public LinkedHashMap<Integer, StringBuffer> getMapGraphicsText() {
        return mapGraphicsText;
    }

    /** {@inheritDoc} */
    public void drawString(String s, float x, float y) {
        addText(s, x, y);
    }

    /** {@inheritDoc} */
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        StringBuilder sb = new StringBuilder();
        for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next()) {
            sb.append(c);
        }
        addText(sb.toString(), x, y);
    }

    private void addText(String text, float x, float y) {
        if (text == null || text.length() == 0) {
            return;
        }
        Point2D pt = getTransform().transform(new Point2D.Float(x, y), null);
        Integer line = Integer.valueOf((int) Math.round(pt.getY()));
        StringBuffer sb = mapGraphicsText.get(line);
        if (sb == null) {
            mapGraphicsText.put(line, new StringBuffer(text));
        } else {
            sb.append(' ').append(text);
        }
    }

    /** {@inheritDoc} */
    public Graphics create() {
        return new TXTGraphics2D(this);
    }

    /** {@inheritDoc} */
    public void draw(Shape s) {
        // no text
    }

    /** {@inheritDoc} */
    public void fill(Shape s) {
        // no text
    }

    /** {@inheritDoc} */
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return true;
    }

    /** {@inheritDoc} */
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return true;
    }

    /** {@inheritDoc} */
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        // no text
    }

    /** {@inheritDoc} */
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        // no text
    }

    /** {@inheritDoc} */
    public GraphicsConfiguration getDeviceConfiguration() {
        java.awt.Graphics2D g = getFontMetricsImage().createGraphics();
        try {
            return g.getDeviceConfiguration();
        } finally {
            g.dispose();
        }
    }

    /** {@inheritDoc} */
    public FontMetrics getFontMetrics(Font f) {
        Graphics g = getFontMetricsImage().getGraphics();
        try {
            return g.getFontMetrics(f);
        } finally {
            g.dispose();
        }
    }

    private BufferedImage getFontMetricsImage() {
        if (fontMetricsImage == null) {
            fontMetricsImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
        return fontMetricsImage;
    }

    /** {@inheritDoc} */
    public void setXORMode(Color c1) {
        // not used for text
    }

    /** {@inheritDoc} */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        // no text
    }

    /** {@inheritDoc} */
    public void dispose() {
        // the collected text stays with the caller
    }
}
