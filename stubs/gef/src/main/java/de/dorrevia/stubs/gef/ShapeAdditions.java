package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;

/**
 * Added to draw2d's Shape: the line width as a float, and line cap and join (SWT.CAP_*,
 * SWT.JOIN_*), which are set on the graphics before the served painting; 0 leaves the graphics'
 * own.
 */
public abstract class ShapeAdditions extends Shape {

    private int lineCap;

    private int lineJoin;

    public void setLineWidthFloat(float width) {
        setLineWidth(Math.round(width));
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

    public void paintFigure(Graphics graphics) {
        if (lineCap != 0) {
            graphics.setLineCap(lineCap);
        }
        if (lineJoin != 0) {
            graphics.setLineJoin(lineJoin);
        }
        super.paintFigure(graphics);
    }
}
