package de.dorrevia.mtext.pclbox.util;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link BasicStroke} whose stroked shapes have counter-clockwise outer contours (positive
 * signed area) and clockwise holes, whatever the direction of the stroked path. Shapes that are
 * appended to the outline with the same orientation therefore add to it under the non-zero
 * winding rule instead of cutting holes into it.
 */
public class CCWBasicStroke extends BasicStroke
{
  public CCWBasicStroke(float width, int cap, int join, float miterlimit)
  {
    super(width, cap, join, miterlimit);
  }

  @Override
  public Shape createStrokedShape(Shape s)
  {
    // An Area resolves overlaps and gives outer contours a negative signed area and holes a
    // positive one; reversing every contour turns that around.
    Area area = new Area(super.createStrokedShape(s));
    Path2D result = new Path2D.Double(PathIterator.WIND_NON_ZERO);
    List<double[]> contour = new ArrayList<>();
    double[] coords = new double[6];
    for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next())
    {
      int type = it.currentSegment(coords);
      if (type == PathIterator.SEG_MOVETO && !contour.isEmpty())
      {
        appendReversed(result, contour);
        contour.clear();
      }
      if (type != PathIterator.SEG_CLOSE)
      {
        double[] segment = new double[7];
        segment[0] = type;
        System.arraycopy(coords, 0, segment, 1, 6);
        contour.add(segment);
      }
    }
    if (!contour.isEmpty())
      appendReversed(result, contour);
    return result;
  }

  /**
   * Appends a closed contour in reverse order. Each entry holds the segment type followed by its
   * coordinates; the first entry is the move-to.
   */
  private static void appendReversed(Path2D path, List<double[]> contour)
  {
    double[] last = contour.get(contour.size() - 1);
    int lastPointIndex = pointCount((int) last[0]) * 2 - 1;
    path.moveTo(last[lastPointIndex], last[lastPointIndex + 1]);
    for (int i = contour.size() - 1; i > 0; i--)
    {
      double[] segment = contour.get(i);
      double[] previous = contour.get(i - 1);
      int previousEnd = pointCount((int) previous[0]) * 2 - 1;
      double x = previous[previousEnd];
      double y = previous[previousEnd + 1];
      switch ((int) segment[0])
      {
      case PathIterator.SEG_LINETO:
        path.lineTo(x, y);
        break;
      case PathIterator.SEG_QUADTO:
        path.quadTo(segment[1], segment[2], x, y);
        break;
      case PathIterator.SEG_CUBICTO:
        path.curveTo(segment[3], segment[4], segment[1], segment[2], x, y);
        break;
      default:
        throw new IllegalStateException("Unexpected segment type.");
      }
    }
    path.closePath();
  }

  private static int pointCount(int segmentType)
  {
    switch (segmentType)
    {
    case PathIterator.SEG_QUADTO:
      return 2;
    case PathIterator.SEG_CUBICTO:
      return 3;
    default:
      return 1;
    }
  }
}
