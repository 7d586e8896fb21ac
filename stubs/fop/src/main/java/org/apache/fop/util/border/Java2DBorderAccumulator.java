package org.apache.fop.util.border;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.java2d.Java2DPainter;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * collects border rectangles and rules so that they are painted together, through Java2D, as one
 * image.
 */
public class Java2DBorderAccumulator {

    private final List<BorderAccumElement> elements = new ArrayList<BorderAccumElement>();

    /**
     * Adds a border rectangle or a rule.
     * @param element the element
     */
    public void add(BorderAccumElement element) {
        elements.add(element);
    }

    /** @return true if nothing was added since the last {@link #clear()} */
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /** Removes all elements. */
    public void clear() {
        elements.clear();
    }

    /** @return the area that all elements cover, in millipoints, or null if there is none */
    public Rectangle getBounds() {
        Rectangle2D bounds = null;
        for (BorderAccumElement element : elements) {
            if (bounds == null) {
                bounds = element.getBounds();
            } else {
                bounds.add(element.getBounds());
            }
        }
        return bounds != null ? bounds.getBounds() : null;
    }

    /** @return a painter that paints the elements added so far within {@link #getBounds()} */
    public Painter createPainter() {
        return new Painter(new ArrayList<BorderAccumElement>(elements), getBounds());
    }

    /** Paints the elements of an accumulator as an image. */
    public static class Painter implements Graphics2DImagePainter {

        private final List<BorderAccumElement> elements;
        private final Rectangle bounds;

        Painter(List<BorderAccumElement> elements, Rectangle bounds) {
            this.elements = elements;
            this.bounds = bounds;
        }

        /** {@inheritDoc} */
        public void paint(Graphics2D g2d, Rectangle2D area) {
            if (bounds == null || bounds.width == 0 || bounds.height == 0) {
                return;
            }
            AffineTransform base = g2d.getTransform();
            try {
                g2d.translate(area.getX(), area.getY());
                g2d.scale(area.getWidth() / bounds.width, area.getHeight() / bounds.height);
                g2d.translate(-bounds.x, -bounds.y);
                AffineTransform origin = g2d.getTransform();
                for (BorderAccumElement element : elements) {
                    g2d.setTransform(origin);
                    g2d.transform(element.getTransform());
                    element.paint(new Java2DPainter(g2d, null, null));
                }
            } catch (IFException e) {
                throw new IllegalStateException("Error while painting borders", e);
            } finally {
                g2d.setTransform(base);
            }
        }

        /** {@inheritDoc} */
        public Dimension getImageSize() {
            return bounds != null ? bounds.getSize() : new Dimension();
        }
    }
}
