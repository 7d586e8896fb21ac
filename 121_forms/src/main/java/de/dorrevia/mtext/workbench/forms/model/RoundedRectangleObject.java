/*
 * Designer model for a rounded rectangle inside a vector graphic, keeping its bounds and corner
 * radius on a GrfRoundedRectangleSyntax element.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.SyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.GrfRoundedRectangleSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class RoundedRectangleObject extends AbstractVectorGraphicChildObject
{
  public RoundedRectangleObject()
  {
    this(null);
  }

  public RoundedRectangleObject(GrfRoundedRectangleSyntax syntax)
  {
    super(syntax);
  }

  @Override
  SyntaxElement createDefaultData()
  {
    return new GrfRoundedRectangleSyntax();
  }

  @Override
  public void setBounds(Rectangle bounds)
  {
    GrfRoundedRectangleSyntax element = (GrfRoundedRectangleSyntax)getElement();
    Point position = computeElementPosition(bounds.x, bounds.y);
    // Both position and size are converted from designer to element coordinates before the device
    // rectangle is built.
    Point size = computeElementSize(bounds.width, bounds.height);
    element.setBounds(createDeviceRectangle(position.x, position.y, size.x, size.y));
    fireSetBounds();
  }

  public int getRadius()
  {
    GrfRoundedRectangleSyntax element = (GrfRoundedRectangleSyntax)getElement();
    return element.getRadius();
  }

  public void setRadius(int radius)
  {
    GrfRoundedRectangleSyntax element = (GrfRoundedRectangleSyntax)getElement();
    element.setRadius(radius);
    // A radius change fires a bounds event rather than a plain property change, so it is announced
    // the same way as a resize.
    fireSetBounds();
  }

  public String getDisplayName()
  {
    return Messages.getString("RoundedRectangleObject.DISPLAY_NAME");
  }
}
