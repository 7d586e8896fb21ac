/*
 * Draws a grid of lines inside the page rectangle at fractional model-independent spacing,
 * starting from a precise origin. Before the first paint, setPageInfo must supply the bounds
 * source. Each paint converts those bounds to screen pixels, moves the origin onto the first grid
 * position inside the clip, then draws vertical and horizontal lines at the spacing, rounding each
 * line to a whole pixel. Setting the origin or spacing triggers a repaint only when the value
 * actually changes.
 */
package de.dorrevia.mtext.workbench.common.parts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionDimension;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.GridLayer;

public class PrecisionGridLayer extends GridLayer
{
   /**
    * Default spacing of 12 in both directions; setSpacing never sets it to zero.
    */
   private double mGridX = 12;
   private double mGridY = 12;

   protected PrecisionPoint mOrigin = new PrecisionPoint();
   private PageBoundaries mPageInfo;

   public PrecisionGridLayer()
   {
      setForegroundColor(ColorConstants.lightGray);
   }

   public Dimension getPreferredSize(int wHint, int hHint)
   {
      // An empty preferred size stops the grid from enlarging the scrollable area.
      return new Dimension();
   }

   protected void paintFigure(Graphics graphics)
   {
      super.paintFigure(graphics);
      paintGrid(graphics);
   }

   protected void paintGrid(Graphics g)
   {
      // Für jede Vielfache vom Grid ergibt sich eine Linie
      paintGrid(g, this, mOrigin, mGridX, mGridY);
   }

   private void paintGrid(Graphics g, PrecisionGridLayer precisionGridLayer, PrecisionPoint gridOrigin,
                          double gridSpacingX, double gridSpacingY)
   {
      // Throws if setPageInfo was never called. The rectangle is converted to screen coordinates
      // in place by the next call.
      Rectangle clip = mPageInfo.getPageBoundariesDraw2D();

      // Bildschirm Darstellung
      AbstractXYLayoutPolicy.modelToScreen(clip);

      double x = gridOrigin.preciseX();
      double y = gridOrigin.preciseY();

      // Vertikale Linien
      if (gridSpacingX > 0)
      {
         // Steps x backward or forward to the first grid position at or after clip.x. Example:
         // origin 0, spacing 12, clip.x 30 climbs 0, 12, 24, 36 and starts at 36. Origin 100
         // instead steps down to 40.
         double clipRight = clip.x + clip.width;
          // Eckpunkt auf linken Rand setzen
         if (x >= clip.x)
            for (; x - gridSpacingX >= clip.x; x -= gridSpacingX);
         else
            for (; x < clip.x; x += gridSpacingX);

         // The right edge is exclusive, and accumulating in double keeps fractional spacing from
         // drifting.
         for (double i = x; i < clipRight; i += gridSpacingX)
         {
            int pos = (int)Math.round(i);
            g.drawLine(pos, clip.y, pos, clip.y + clip.height);
         }
      }

      // Horizontale Linien
      if (gridSpacingY > 0)
      {
         // Same alignment as for x, applied to the top edge.
         double clipBottom = clip.y + clip.height;
         // Eckpunkt auf den oberen Rand setzen
         if (y >= clip.y)
            for (; y - gridSpacingY >= clip.y; y -= gridSpacingY);
         else
            for (; y < clip.y; y += gridSpacingY);

         for (double i = y; i < clipBottom; i += gridSpacingY)
         {
            int pos = (int)Math.round(i);
            g.drawLine(clip.x, pos, clip.x + clip.width, pos);
         }
      }
   }

   public void setOrigin(Point p)
   {
      // A null origin is treated as (0,0). The point is copied, so later changes to the caller's
      // point have no effect.
      if (p == null)
         p = new PrecisionPoint();
      if (!mOrigin.equals(p))
      {
         mOrigin = new PrecisionPoint(p);
         repaint();
      }
   }

   public void setSpacing(Dimension spacing)
   {
      if (spacing == null)
         spacing = new PrecisionDimension(12, 12);
      if (mGridX != spacing.preciseWidth() || mGridY != spacing.preciseHeight())
      {
         // A zero component keeps its previous value. For example, with 12×12 and spacing (0, 20),
         // x stays 12 and y becomes 20.
         mGridX = spacing.preciseWidth() != 0 ? spacing.preciseWidth() : mGridX;
         mGridY = spacing.preciseHeight() != 0 ? spacing.preciseHeight() : mGridY;
         repaint();
      }
   }

   public void setPageInfo(PageBoundaries pageInfo)
   {
      mPageInfo = pageInfo;
   }
}
