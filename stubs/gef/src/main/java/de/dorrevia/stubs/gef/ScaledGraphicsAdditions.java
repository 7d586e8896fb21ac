package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ScaledGraphics;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.PathData;

/**
 * Added to draw2d's ScaledGraphics: advanced graphics are switched on the graphics it paints on,
 * a path is drawn there with its points scaled and translated as the served class does its
 * rectangles, and line widths are scaled as the coordinates are (3.2 kept them unscaled).
 */
public class ScaledGraphicsAdditions extends ScaledGraphics {

    /** the served class's graphics */
    private Graphics graphics;

    /** the served class's scale and the fraction of its translation that the graphics lack */
    double zoom;
    private double fractionalX;
    private double fractionalY;

    ScaledGraphicsAdditions(Graphics graphics) {
        super(graphics);
    }

    int zoomLineWidth(int width) {
        return (int) Math.round(width * zoom);
    }

    public void setAdvanced(boolean advanced) {
        ((GraphicsAdditions) (Object) graphics).setAdvanced(advanced);
    }

    public void drawPath(Path path) {
        PathData data = path.getPathData();
        for (int i = 0; i < data.points.length; i += 2) {
            data.points[i] = (float) (data.points[i] * zoom + fractionalX);
            data.points[i + 1] = (float) (data.points[i + 1] * zoom + fractionalY);
        }
        Path scaled = new Path(path.getDevice(), data);
        try {
            graphics.drawPath(scaled);
        } finally {
            scaled.dispose();
        }
    }
}
