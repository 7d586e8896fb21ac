package de.dorrevia.mtext.workbench.markingdesigner.utils;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

import org.eclipse.draw2d.geometry.Rectangle;

public class BoundsCalculator
{
  /**
   * Prepares the bounds to be applied to the given model based on the given new bounds and
   * the given parent object into which the model was moved. This method is not applicable for
   * model resizing.
   * 
   * If the model or the parent is null the original bounds are returned.
   * 
   * Returns the adapted rectangle including location and size.
   * 
   * @param model the component model
   * @param parent the parent component
   * @param bounds the new bounds
   */
  public static Rectangle correctBounds(AbstractDesignerObject model, AbstractDesignerObject parent, Rectangle bounds)
  {
    // Without both objects there is nothing to clamp against, so the requested bounds pass through
    // unchanged.
    if (model == null || parent == null) {
      return bounds;
    }
    
    // Clamps the location so the model, at its current size, stays inside the parent. Parent width
    // 500 and model width 100 give max 400, so x 450 becomes 400 and x -20 becomes 0.
    int max = parent.getBounds().width - model.getBounds().width;
    int x = bounds.x < 0 ? 0 : bounds.x > max ? max : bounds.x;
    
    max = parent.getBounds().height - model.getBounds().height;
    int y = bounds.y < 0 ? 0 : bounds.y > max ? max : bounds.y;
    
    if (model.isResizeable()) {
      // If component is resizeable then the new bounds can be applied directly
      return new Rectangle(x, y, bounds.width, bounds.height);
    }
    
    // If the component is not resizeable then the size is not changed
    return new Rectangle(x, y, model.getBounds().width, model.getBounds().height);
  }
  
  /**
   * Corrects the given orientation value to a value that is defined or defaulted
   * correctly in the framework.
   * 
   * @param value the orientation value to be corrected
   * @return the corrected orientation value
   */
  public static int correctOrientationValue(int value)
  {
    return OutputMarkingPainter.correctOrientationValue(value);
  }
}
