package de.dorrevia.mtext.workbench.modeldesigner.editor;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.GridLayer;
import org.eclipse.swt.graphics.Color;

/**
 * Grid layer of the model designer, painting the grid as points
 */
public class ModelDesignerGridLayer extends GridLayer {

  /** The grid color */
  public static final Color GRID_COLOR = ColorConstants.black;

  /**
   * Constructor
   */
  public ModelDesignerGridLayer() {
    setForegroundColor(GRID_COLOR);
  }

  /**
   * @see org.eclipse.gef.editparts.GridLayer#paintGrid(org.eclipse.draw2d.Graphics)
   */
  @Override
  protected void paintGrid(Graphics g) {
    // Passes the layer's own origin point, which the overload moves in place.
    paintGrid(g, this, origin, gridX, gridY);
  }

  protected void paintGrid(Graphics g, IFigure figure, Point gridOrigin, int distanceX, int distanceY) {
    Rectangle clip = g.getClip(Rectangle.SINGLETON);
    // A non-positive spacing would make the origin-shifting loops below run forever.
    if (distanceX <= 0 || distanceY <= 0) return;

    // Shifts the origin by whole grid steps to the first column at or right of the clip edge, e.g.
    // clip.x 35, step 10: origin 50 becomes 40, origin 0 also becomes 40.
    if (gridOrigin.x >= clip.x) {
      // move grid origin to the left
      while ((gridOrigin.x - distanceX) >= clip.x)
        gridOrigin.x -= distanceX;
    } 
    else {
      // move grid origin to the right
      while (gridOrigin.x < clip.x)
        gridOrigin.x += distanceX;
    }

    if (gridOrigin.y >= clip.y) {
      // move grid origin up
      while ((gridOrigin.y - distanceY) >= clip.y)
        gridOrigin.y -= distanceY;
    } 
    else {
      // move grid origin down
      while (gridOrigin.y < clip.y)
        gridOrigin.y += distanceY;
    }

    // Draws one point per grid crossing inside the clip; the right and bottom edges are exclusive.
    for (int i = gridOrigin.x; i < clip.x + clip.width; i += distanceX)
      for (int j = gridOrigin.y; j < clip.y + clip.height; j += distanceY)
        g.drawPoint(i, j);
  }
}
