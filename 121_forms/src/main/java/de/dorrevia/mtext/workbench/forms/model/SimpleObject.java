/*
 * Base for designer objects without children that may wrap graphic shape elements. It maps the
 * shape's line and fill attributes to and from PaintAttributes, and on update chooses between a
 * property change and a bounds event.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.editor.model.graf.PaintAttributes;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.IGrfFilledShapeSyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.IGrfShapeSyntaxElement;

public abstract class SimpleObject extends DesignerObject
{
  SimpleObject(ISyntaxElement element)
  {
    super(element);
  }
  
  /**
   * A leaf object: getChild throws for every index because getChildCount is always 0.
   */
  public DesignerObject getChild(int index)
  {
    throw new IndexOutOfBoundsException();
  }
  
  public int getChildCount()
  {
    return 0;
  }

  public PaintAttributes getPaintAttributes()
  {
    ISyntaxElement element = getElement();
    LineAttributes lineAttr;
    // Elements that are not shapes get fresh LineAttributes, and elements without fill get
    // FillAttributes.DEFAULT, so a result is built for any element.
    if (element instanceof IGrfShapeSyntaxElement)
    {
      IGrfShapeSyntaxElement shape = (IGrfShapeSyntaxElement)element;
      lineAttr = shape.getLineAttributes();
    }
    else
      lineAttr = new LineAttributes();
    FillAttributes fillAttr;
    if (element instanceof IGrfFilledShapeSyntaxElement)
      fillAttr = ((IGrfFilledShapeSyntaxElement)element).getFillAttributes();
    else
      fillAttr = FillAttributes.DEFAULT;
    return new PaintAttributes(lineAttr, fillAttr);
  }
  
  public void setPaintAttributes(PaintAttributes value)
  {
    // For elements that are not shapes the value is ignored and no event fires.
    if (getElement() instanceof IGrfShapeSyntaxElement)
    {
      IGrfShapeSyntaxElement shape = (IGrfShapeSyntaxElement)getElement();
      LineAttributes prevValue = shape.getLineAttributes();
      // The old width is read before the attributes are replaced, because the comparison below
      // needs it.
      LineWidth prevWidth = prevValue == null ? null : prevValue.getLineWidth();
      shape.setLineAttributes(value.getLineAttributes());
      if (shape instanceof IGrfFilledShapeSyntaxElement)
        ((IGrfFilledShapeSyntaxElement)shape).setFillAttributes(value.getFillAttributes());
      // only a changed line width requires the bounds to be recomputed
      LineWidth newWidth = value.getLineAttributes().getLineWidth();
      // A null previous width always takes the bounds path, even when the new width is null as
      // well.
      if (prevWidth != null && prevWidth.equals(newWidth))
        firePropertyChange();
      else
        fireSetBounds();
    }
  }

  /**
   * Builds a device-model rectangle, the kind RoundedRectangleObject passes to its syntax element.
   */
  Rectangle createDeviceRectangle(int x, int y, int width, int height)
  {
    return new Rectangle(x, y, width, height);
  }
}
