/*
 * Base for translucent rectangular overlay parts. Line width follows the model zoom and alpha
 * follows selection. Bounds are always read live from the model. Subclasses supply border and fill
 * colors and may draw extra decoration in postPaintFigure after the rectangle is painted.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractModificationDesignerObject;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public abstract class AbstractModificationEditPart extends AbstractEditPart {

  /**
   * Alpha uses draw2d's 0 to 255 scale. Unselected overlays stay more see-through than selected
   * ones.
   */
  protected static final int NOT_SELECTED_ALPHA = 100;
  protected static final int SELECTED_ALPHA = 150;

  public AbstractModificationEditPart(AbstractDesignerObject model) {
    super(model);
  }
  
  protected IFigure createFigure() {
    RectangleFigure result = new RectangleFigure() {
      @Override
      public void paintFigure(Graphics graphics) {
        // The line width scales with zoom; for example, zoom 2.0 gives a 2-pixel outline.
        float line = (float) (getModel().getZoom() * 1);
        setLineWidthFloat(line);
        // Alpha is re-read on every paint, so a selection change shows up on the next repaint
        // without rebuilding the figure.
        setAlpha(AbstractModificationEditPart.this.getAlpha());
        super.paintFigure(graphics);
        postPaintFigure(graphics);
      }
      
      @Override
      public Rectangle getBounds() {
        return AbstractModificationEditPart.this.getBounds();
      }
    };
    result.setForegroundColor(getBorderColor());
    result.setBackgroundColor(getBackgroundColor());
    result.setAntialias(SWT.ON);
    result.setLineCap(SWT.CAP_ROUND);
    return result;
  }
  
  protected abstract Color getBorderColor();
  protected abstract Color getBackgroundColor();
    
  protected void postPaintFigure(Graphics graphics) {
  }

  protected void refreshBounds() {
    figure.setBounds(getBounds());
  }

  protected int getAlpha() {
    return (getSelected() == EditPart.SELECTED_NONE) ? NOT_SELECTED_ALPHA : SELECTED_ALPHA;  
  }
  
  protected Rectangle getBounds() {
    return mModelObject.getBounds();
  }
  
  /**
   * The model recomputes its bounds from location and then from size before the figure takes the
   * result.
   */
  @Override
  protected void refreshVisualProperties() {
    AbstractModificationDesignerObject model = (AbstractModificationDesignerObject) getModel();
    model.updateBoundsFromLocation();
    model.updateBoundsFromSize();
    refreshBounds();
  }

}
