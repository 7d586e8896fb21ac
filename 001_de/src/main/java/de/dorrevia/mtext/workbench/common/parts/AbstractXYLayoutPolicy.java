/*
 * Converts lengths between screen pixels and model twips using the display's horizontal DPI, and
 * gives every child edit part a PrecisionResizableEditPolicy. The model-to-screen factor is DPI ×
 * PRECISION divided by the twips in one inch, and screen-to-model is its inverse, so the two
 * directions undo each other on the same display. Figure and grid code use these static converters
 * for points, rectangles and line widths, and they need a running workbench because the DPI is
 * read from its display.
 */
package de.dorrevia.mtext.workbench.common.parts;

import de.dorrevia.mtext.editor.model.Constants;

import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Translatable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractXYLayoutPolicy extends XYLayoutEditPolicy
{
   /**
    * Multiplies the DPI in both conversion factors; ScalablePane hands the same value to its
    * ScaledGraphics, so the two must stay equal.
    */
   public static final double PRECISION = 1000.0;

   public AbstractXYLayoutPolicy()
   {
   }

   public static void screenToModel(Translatable p)
   {
      int resolution = getResolution();
      double inch = Constants.inchToTwips(1.0);
      // Example: if inchToTwips(1.0) is 1440 and the DPI is 96, zoom is 1440 / 96000 = 0.015, so
      // 1000 screen units become 15 twips.
      double zoom = inch / (resolution * PRECISION);
      p.performScale(zoom);
   }

   public static double screenToModel(double a)
   {
      int resolution = getResolution();
      double inch = Constants.inchToTwips(1.0);
      double zoom = inch / (resolution * PRECISION);
      return a * zoom;
   }

   public static int getResolution()
   {
      // Only the x DPI is read, and it is used for vertical lengths as well.
      return PlatformUI.getWorkbench().getDisplay().getDPI().x;
   }

   public static void modelToScreen(Translatable p)
   {
      int resolution = getResolution();
      double inch = Constants.inchToTwips(1.0);
      double zoom = resolution * PRECISION / inch;
      p.performScale(zoom);
   }

   public static double modelToScreen(double a)
   {
      int resolution = getResolution();
      double inch = Constants.inchToTwips(1.0);
      double zoom = resolution * PRECISION / inch;
      return a * zoom;
   }

   /**
    * Scales each coordinate through the double overload and rounds it to the nearest integer,
    * instead of scaling the point in place via performScale.
    */
   public static void modelToScreen(Point p)
   {
      p.x = (int)Math.round(modelToScreen(p.x));
      p.y = (int)Math.round(modelToScreen(p.y));
   }

   protected EditPolicy createChildEditPolicy(EditPart child)
   {
      EditPolicy handler = new PrecisionResizableEditPolicy();
      return handler;
   }

   /**
    * Returns the offset from the nearest multiple of 10 mgraf, converted back to twips, not the
    * rounded value itself. Example: 1234 mgraf gives 1230 and returns the twips of 4. A value of
    * 1235 rounds up to 1240 and returns the twips of -5.
    */
   protected double roundToMM(double value)
   {
      double mgraf = Constants.twipsToMGraf(value);
      int rounded = (int)Math.round(mgraf / 10.0);
      rounded *= 10;
      return Constants.mgrafToTwips(mgraf - rounded);
   }

   /**
    * True when the map holds a geometry or guide snap key for the axis: west, east or vertical
    * guide when horizontal, otherwise north, south or horizontal guide.
    */
   protected boolean isGeometrySnap(Map map, boolean horizontal)
   {
      if (horizontal)
      {
         if (map.containsKey("SnapToGeometry.WestAnchor")) return true;
         if (map.containsKey("SnapToGeometry.EastAnchor")) return true;
         if (map.containsKey("SnapToGuides.VerticalGuide")) return true;
      }
      else
      {
         if (map.containsKey("SnapToGeometry.NorthAnchor")) return true;
         if (map.containsKey("SnapToGeometry.SouthAnchor")) return true;
         if (map.containsKey("SnapToGuides.HorizontalGuide")) return true;
      }
      return false;
   }
}
