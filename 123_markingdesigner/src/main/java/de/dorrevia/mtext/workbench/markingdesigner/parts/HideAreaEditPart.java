/*
 * Gray overlay with a red border that marks a hidden area. It is drawn crossed out by its outline
 * and both diagonals.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class HideAreaEditPart extends AbstractModificationEditPart {

  public HideAreaEditPart(AbstractDesignerObject model) {
    super(model);
  }

  @Override
  protected Color getBorderColor() {
    return SystemColor.RED;
  }

  @Override
  protected org.eclipse.swt.graphics.Color getBackgroundColor() {
    return SystemColor.GRAY;
  }
  
  @Override
  protected void postPaintFigure(Graphics graphics) {
    super.postPaintFigure(graphics);
    // Shrinking by one pixel keeps the right and bottom edges inside the figure, since a drawn
    // rectangle of width w spans w+1 pixels.
    Rectangle b = getFigure().getBounds().getResized(-1, -1);
    // Full opacity makes the outline and cross solid on top of the translucent fill.
    graphics.setAlpha(255);
    graphics.drawRectangle(b);
    graphics.drawLine(b.getBottomLeft(), b.getTopRight());
    graphics.drawLine(b.getBottomRight(), b.getTopLeft());
  }
}
