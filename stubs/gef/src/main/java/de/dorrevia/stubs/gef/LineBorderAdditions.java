package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Insets;

/**
 * Added to draw2d's LineBorder: the line style (Graphics.LINE_*, the SWT line styles) the border
 * is drawn with; 0 (not set) draws solid lines.
 */
public class LineBorderAdditions extends LineBorder {

    private int style;

    public void setStyle(int style) {
        this.style = style;
    }

    public void paint(IFigure figure, Graphics graphics, Insets insets) {
        graphics.setLineStyle(style == 0 ? Graphics.LINE_SOLID : style);
        super.paint(figure, graphics, insets);
    }
}
