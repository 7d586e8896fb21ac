/*
 * Shows a group as a dotted, unfilled rounded rectangle whose children are placed by an XYLayout
 * and whose reported bounds grow to cover every child.
 */
package de.dorrevia.mtext.workbench.forms.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

public class VirtualGroupRectangleFigure extends RoundedRectangle
{
    public VirtualGroupRectangleFigure()
    {
        setLayoutManager(new XYLayout());
        setOpaque(false);
        setXOR(false);
        setFill(false);
    }

    @Override
    public Rectangle getBounds()
    {
        // Each child's bounds are merged in, so the result is never smaller than the figure's own
        // bounds.
        Rectangle r = super.getBounds();
        
        for (Object child : getChildren())
        {
            if (child instanceof IFigure)
            {
                Rectangle textBounds = ((IFigure) child).getBounds();
                r = r.getUnion(textBounds);
            }
        }
        return r;
    }
    
    @Override
    protected void outlineShape(Graphics graphics)
    {
        // The dot style is set before the superclass draws the outline.
        graphics.setLineStyle(SWT.LINE_DOT);
        super.outlineShape(graphics);
    }

    @Override
    public void setBounds(Rectangle rect)
    {
        super.setBounds(rect);
    }
}
