/*
 * Edit part for marking format objects that are shown as rendered images. A property change
 * recomputes the bounds from the model's location and re-renders. Opening the part runs a command
 * that changes its test value.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractMarkingDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.ChangeTestValueCommand;

import org.eclipse.draw2d.ImageFigure;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;

public class MarkingFormatEditPart extends AbstractEditPart {

  public MarkingFormatEditPart(AbstractDesignerObject model) {
    super(model);
  }
  
  /**
   * The image is re-rendered only when the size changed; otherwise only the figure bounds move.
   */
  @Override
  protected void refreshBounds() {
    if (getModel().isSizeChanged()) {
      setFigureImage((ImageFigure) figure);
    }
    else {
      figure.setBounds(getModel().getBounds());      
    }
  }

  @Override
  protected void refreshVisualProperties() {
    AbstractMarkingDesignerObject model = (AbstractMarkingDesignerObject) getModel();
    model.updateBoundsFromLocation();
    setFigureImage((ImageFigure) figure);
  }
  
  /**
   * The superclass handles the request first. On open, which is usually a double-click, the
   * command goes through the edit domain's command stack so it can be undone.
   */
  @Override
  public void performRequest(Request req) {
    super.performRequest(req);    
    if (REQ_OPEN.equals(req.getType())) {
      Command command = new ChangeTestValueCommand((AbstractMarkingDesignerObject) getModel());
      getViewer().getEditDomain().getCommandStack().execute(command);
    }
  }
}
