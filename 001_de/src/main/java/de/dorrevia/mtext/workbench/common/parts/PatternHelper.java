/*
 * Supplies the GEF viewer pieces for a zoomable editor. ScrollingViewer installs a ScalableRoot,
 * which stacks a precision grid, the printable layers and a feedback layer inside a ScalablePane.
 * When the zoom is not 1, ScalablePane paints its children through a ScaledGraphics that uses
 * AbstractXYLayoutPolicy.PRECISION. ScalableRoot also supplies a ZoomManager that leaves the
 * scroll position alone unless this was requested at construction. When the root is deactivated,
 * it disposes the scaled layers that implement IDisposable.
 */
package de.dorrevia.mtext.workbench.common.parts;

import de.dorrevia.mtext.workbench.common.device.ScaledGraphics;
import de.dorrevia.mtext.workbench.common.editor.ScrollingGraphicalViewerPatch;

import java.util.Iterator;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.ScalableLayeredPane;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.GridLayer;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.ui.services.IDisposable;

public class PatternHelper
{
   public static final String BACKGROUND_LAYER = "Background layer";
   public static final String FOREGROUND_LAYER = "Foreground layer";
   public static final String IMAGES_LAYER = "Images layer";

   public static class ScalableRoot extends ScalableRootEditPart
   {
      protected ZoomManager mZoomManager;
      /**
       * Fixed at construction; the no-argument constructor, used by ScrollingViewer, sets it to
       * false.
       */
      boolean mChangeLocationWhenZooming;

      public ScalableRoot()
      {
         this(false);
      }

      public ScalableRoot(boolean changeLocationWhenZooming)
      {
         mChangeLocationWhenZooming = changeLocationWhenZooming;
      }

      protected ScalableLayeredPane createScaledLayers()
      {
         ScalableLayeredPane layers = new ScalablePane();
         // Order sets the paint order: the grid is at the bottom, the printable content sits above
         // it and feedback is drawn on top.
         layers.add(createGridLayer(), GRID_LAYER);
         layers.add(getPrintableLayers(), PRINTABLE_LAYERS);
         layers.add(new FeedbackLayer(), SCALED_FEEDBACK_LAYER);
         return layers;
      }

      public class FeedbackLayer extends Layer
      {
         public FeedbackLayer()
         {
            // A disabled figure is skipped when Draw2D searches for mouse targets, so feedback
            // never catches clicks meant for the content below.
            setEnabled(false);
         }

         public Dimension getPreferredSize(int wHint, int hHint)
         {
            // union of the bounds of all children
            Rectangle rect = new Rectangle();
            // Starts from an empty rectangle at the origin, so the size reaches from (0,0) to the
            // far edge of the outermost child.
            for (int i = 0; i < getChildren().size(); i++)
            {
               rect.union(((IFigure)getChildren().get(i)).getBounds());
            }
            return rect.getSize();
         }
      }

      protected GridLayer createGridLayer()
      {
         return new PrecisionGridLayer();
      }

      public void deactivate()
      {
         // Disposes IDisposable layer children first, then lets the superclass deactivate.
         Iterator<?> scaleLayerChilds = getScaledLayers().getChildren().iterator();
         while (scaleLayerChilds.hasNext())
         {
            Object element = scaleLayerChilds.next();
            if (element instanceof IDisposable)
            {
               ((IDisposable)element).dispose();
            }
         }
         super.deactivate();
      }

      public ZoomManager getZoomManager()
      {
         // Created lazily on first request and then reused. It requires the root figure to be a
         // Viewport.
         if (mZoomManager == null)
            mZoomManager = new ZoomManager((ScalableLayeredPane)getScaledLayers(), (Viewport)getFigure())
            {

               // scrolling while zooming only if enabled
               @Override
               public void setViewLocation(Point p)
               {
                  // When the flag is false, zooming keeps the current scroll position instead of
                  // moving the view.
                  if (mChangeLocationWhenZooming)
                  {
                     super.setViewLocation(p);
                  }
               }
            };
         return mZoomManager;
      }
   }

   /**
    * Scalable pane that paints its children through a ScaledGraphics.
    */
   public static class ScalablePane extends ScalableLayeredPane
   {

      /**
       * Overriding parent to scale without anything other then the graphics objects
       * (i.e. use a pure ScaledGraphics).
       *
       * @param graphics
       *            The Graphics object used for painting
       */
      protected void paintClientArea(Graphics graphics)
      {
         if (getChildren().isEmpty())
         {
            return;
         }
         double scale = getScale();
         // At a scale of exactly 1, the default painting is used and no ScaledGraphics is created.
         if (scale == 1.0)
         {
            super.paintClientArea(graphics);
         }
         else
         {
            ScaledGraphics g = new ScaledGraphics(graphics, AbstractXYLayoutPolicy.PRECISION);

            // Clipping to the inset bounds is needed only when a border exists and is not opaque.
            boolean optimizeClip = getBorder() == null || getBorder().isOpaque();

            if (!optimizeClip)
            {
               g.clipRect(getBounds().getShrinked(getInsets()));
            }
            g.scale(scale);

            g.pushState();
            paintChildren(g); // Since Border and Shape are painted, just paint children.
            // The scaled wrapper is disposed before the caller's graphics state is restored.
            g.dispose();
            graphics.restoreState();
         }
      }
   }

   /**
    * Scrolling viewer with a ScalableRoot; post selection listeners are registered as
    * normal selection listeners.
    */
   public static class ScrollingViewer extends ScrollingGraphicalViewerPatch implements IPostSelectionProvider
   {
      protected void createDefaultRoot()
      {
         // Uses the default ScalableRoot, so zooming does not scroll the view.
         setRootEditPart(new ScalableRoot());
      }

      public void addPostSelectionChangedListener(ISelectionChangedListener listener)
      {
         // Post-selection listeners receive ordinary selection events, so they are notified on
         // every selection change.
         addSelectionChangedListener(listener);
      }

      public void removePostSelectionChangedListener(ISelectionChangedListener listener)
      {
         removeSelectionChangedListener(listener);
      }
   }

}
