/*
 * Canvas that paints a one-pixel dotted frame around its own area. The paint listener forwards to
 * the protected paintControl, so subclasses can replace the drawing.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class SignaturePlaceHolder extends Canvas
{
  public SignaturePlaceHolder(Composite parent, int style)
  {
    super(parent, style);
    init();
  }

  private void init()
  {
    addPaintListener(new PaintListener()
    {
      @Override
      public void paintControl(PaintEvent e)
      {
        SignaturePlaceHolder.this.paintControl(e);
      }
    });
  }

  protected void paintControl(PaintEvent e)
  {
    Rectangle rectangle = getBounds();
    GC gc = e.gc;
    gc.setLineWidth(1);
    gc.setLineStyle(SWT.LINE_DOT);
    // Width and height are reduced by one because drawRectangle covers width+1 by height+1 pixels,
    // and the frame must stay inside the control.
    gc.drawRectangle(0, 0, rectangle.width - 1, rectangle.height - 1);
  }
}
