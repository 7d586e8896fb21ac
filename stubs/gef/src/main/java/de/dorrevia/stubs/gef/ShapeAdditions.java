package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;

/**
 * Added to draw2d's Shape: the line width as a float, line cap and join (SWT.CAP_*, SWT.JOIN_*)
 * and antialiasing (SWT.DEFAULT, SWT.OFF, SWT.ON), which are set on the graphics before the
 * served painting; a cap or join of 0 and an antialias or alpha never set leave the graphics' own.
 */
public abstract class ShapeAdditions extends Shape {

    private int lineCap;

    private int lineJoin;

    /** null: not set */
    private Integer antialias;

    /** null: not set */
    private Integer alpha;

    public void setLineWidthFloat(float width) {
        setLineWidth(Math.round(width));
    }

    /** The line width the shape is drawn with (3.2 draws with int widths). */
    public float getLineWidthFloat() {
        return getLineWidth();
    }

    public void setLineCap(int cap) {
        if (lineCap != cap) {
            lineCap = cap;
            repaint();
        }
    }

    public void setLineJoin(int join) {
        if (lineJoin != join) {
            lineJoin = join;
            repaint();
        }
    }

    public void setAntialias(int value) {
        if (antialias == null || antialias.intValue() != value) {
            antialias = Integer.valueOf(value);
            repaint();
        }
    }

    /** The alpha (0 transparent to 255 opaque) the shape is painted with. */
    public void setAlpha(int value) {
        if (alpha == null || alpha.intValue() != value) {
            alpha = Integer.valueOf(value);
            repaint();
        }
    }

    public void paintFigure(Graphics graphics) {
        if (alpha != null) {
            graphics.setAlpha(alpha.intValue());
        }
        if (antialias != null) {
            graphics.setAntialias(antialias.intValue());
        }
        if (lineCap != 0) {
            graphics.setLineCap(lineCap);
        }
        if (lineJoin != 0) {
            graphics.setLineJoin(lineJoin);
        }
        super.paintFigure(graphics);
    }
}
