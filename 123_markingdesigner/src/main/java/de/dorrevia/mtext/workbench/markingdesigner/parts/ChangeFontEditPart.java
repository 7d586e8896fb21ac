/*
 * Yellow overlay with a black border that marks a font change. Its icon is drawn at the top-left
 * corner only when the area is large enough to hold it with a margin.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class ChangeFontEditPart extends AbstractModificationEditPart {
  
  /**
   * Margin in pixels kept on every side of the icon.
   */
  private static final int IMG_BORDER = 2;

  public ChangeFontEditPart(AbstractDesignerObject model) {
    super(model);
  }
  
  @Override
  protected Color getBorderColor() {
    return SystemColor.BLACK;
  }
  
  @Override
  protected org.eclipse.swt.graphics.Color getBackgroundColor() {
    return SystemColor.YELLOW;
  }
  
  @Override
  protected void postPaintFigure(Graphics graphics) {
    super.postPaintFigure(graphics);
    Image image = MarkingDesignerPlugin.getImage("icons/changeFont.gif");
    Rectangle bounds = getBounds();
    // The icon needs its own size plus twice the margin on each axis; for example, a 16-pixel-wide
    // icon needs bounds at least 20 wide. Smaller areas show only the rectangle.
    if ((bounds.width >= (image.getImageData().width + IMG_BORDER * 2)) &&  (bounds.height >= (image.getImageData().height + IMG_BORDER * 2))) {
      graphics.drawImage(image, new Point(bounds.x + IMG_BORDER, bounds.y + IMG_BORDER));
    }
  }

  @Override
  protected void refreshVisualProperties() {
    super.refreshVisualProperties();
    // The superclass only updates bounds, so an explicit repaint redraws the fill and icon.
    getFigure().repaint();
  }

}
