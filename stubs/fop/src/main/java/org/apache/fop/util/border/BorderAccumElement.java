package org.apache.fop.util.border;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.java2d.Java2DPainter;
import org.apache.fop.traits.BorderProps;
import org.apache.fop.traits.RuleStyle;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * a border rectangle or a rule kept in a {@link Java2DBorderAccumulator} together with the
 * transformation that was current when it was drawn.
 */
public abstract class BorderAccumElement {

    /** the transformation from the element's coordinates to the accumulator's */
    protected final AffineTransform transform;

    /**
     * @param transform the transformation from the element's coordinates (millipoints) to the
     *          accumulator's
     */
    protected BorderAccumElement(AffineTransform transform) {
        this.transform = new AffineTransform(transform);
    }

    /** @return the transformation from the element's coordinates to the accumulator's */
    public AffineTransform getTransform() {
        return transform;
    }

    /** @return the area that the element covers, in the element's coordinates */
    protected abstract Rectangle2D getArea();

    /** @return the area that the element covers, in the accumulator's coordinates */
    public Rectangle2D getBounds() {
        return transform.createTransformedShape(getArea()).getBounds2D();
    }

    /**
     * Paints the element in its own coordinates.
     * @param painter the Java2D painter to paint with
     * @throws IFException if painting fails
     */
    public abstract void paint(Java2DPainter painter) throws IFException;

    /** A border rectangle. */
    public static class BorderRect extends BorderAccumElement {

        private final Rectangle rect;
        private final BorderProps before;
        private final BorderProps after;
        private final BorderProps start;
        private final BorderProps end;

        /**
         * @param transform the current transformation
         * @param rect the rectangle whose borders are painted
         * @param before the border before, or null
         * @param after the border after, or null
         * @param start the border at the start, or null
         * @param end the border at the end, or null
         */
        public BorderRect(AffineTransform transform, Rectangle rect, BorderProps before,
                BorderProps after, BorderProps start, BorderProps end) {
            super(transform);
            this.rect = new Rectangle(rect);
            this.before = before;
            this.after = after;
            this.start = start;
            this.end = end;
        }

        /** {@inheritDoc} */
        protected Rectangle2D getArea() {
            return rect;
        }

        /** {@inheritDoc} */
        public void paint(Java2DPainter painter) throws IFException {
            painter.drawBorderRect(rect, before, after, start, end);
        }
    }

    /** A rule. */
    public static class Line extends BorderAccumElement {

        private final Point start;
        private final Point end;
        private final int width;
        private final Color color;
        private final RuleStyle style;

        /**
         * @param transform the current transformation
         * @param start the start point
         * @param end the end point
         * @param width the line width
         * @param color the line color
         * @param style the rule style
         */
        public Line(AffineTransform transform, Point start, Point end, int width, Color color,
                RuleStyle style) {
            super(transform);
            this.start = new Point(start);
            this.end = new Point(end);
            this.width = width;
            this.color = color;
            this.style = style;
        }

        /** {@inheritDoc} */
        protected Rectangle2D getArea() {
            Rectangle2D area = new Rectangle2D.Double(start.x, start.y, 0, 0);
            area.add(end);
            double half = width / 2.0;
            return new Rectangle2D.Double(area.getX() - half, area.getY() - half,
                    area.getWidth() + width, area.getHeight() + width);
        }

        /** {@inheritDoc} */
        public void paint(Java2DPainter painter) throws IFException {
            painter.drawLine(start, end, width, color, style);
        }
    }
}
