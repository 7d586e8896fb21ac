/*
 * Root edit part for the design surface. It shows a white, opaque ModelContainerFigure carrying
 * the container's background image, or an empty image sized to its bounds when there is none.
 * Children are laid out with XYLayout, and their edit parts come from the container's children
 * list. The root cannot be selected, and its bounds and property refresh hooks do nothing.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.common.util.ImageUtils;
import de.dorrevia.mtext.workbench.markingdesigner.figures.ModelContainerFigure;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectContainer;
import de.dorrevia.mtext.workbench.markingdesigner.policy.DesignerXYLayoutEditPolicy;

import java.awt.image.BufferedImage;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.gef.editpolicies.SnapFeedbackPolicy;

public class ModelContainerEditPart extends AbstractEditPart {

  public ModelContainerEditPart(DesignerObjectContainer model) {
    super(model);
  }

  protected void refreshBounds() {
  }

  protected void refreshVisualProperties() {
  }

  /**
   * Replaces the base ImageFigure logic. Here the AWT image is handed to the container figure, and
   * no SWT Image is created.
   */
  protected void setFigureImage(Figure figure) {
    BufferedImage buffImage = ((DesignerObjectContainer) mModelObject).getImage();
    if (buffImage == null) {
      buffImage = ImageUtils.createEmptyBufferedImage(getModel().getBounds());
    }
    figure.setBackgroundColor(ColorConstants.white);
    figure.setOpaque(true);
    figure.setBounds(getModel().getBounds());
    if (figure instanceof ModelContainerFigure) {
      ((ModelContainerFigure)figure).setImage(buffImage);
    }
  }
  
  /**
   * The superclass runs first, removing the model listener, and then the figure releases its
   * image.
   */
  public void deactivate() {
    super.deactivate();
    if (figure instanceof ModelContainerFigure) {
      ((ModelContainerFigure)figure).disposeImage();
    }
  }
  
  protected void createEditPolicies() {
    // the root element cannot be removed
    installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
    // allow the creation of child elements and moving and resizing of
    // existing children 
    installEditPolicy(EditPolicy.LAYOUT_ROLE, new DesignerXYLayoutEditPolicy(this));
    // Shows snap guide feedback while children are moved or resized.
    installEditPolicy("Snap Feedback", new SnapFeedbackPolicy());
  }
  
  public Object getAdapter(Class key) {
    return super.getAdapter(key);
  }
  
  /**
   * These model objects are passed to the factory to build the child edit parts.
   */
  protected List getModelChildren() {
    return ((DesignerObjectContainer) getModel()).getChildren();
  }

  protected IFigure createFigure() {
    Figure f = new ModelContainerFigure();
    f.setLayoutManager(new XYLayout());
    setFigureImage(f);
    return f;
  }
  
  /**
   * Returning false leaves the background surface out of selection, so marquee and click selection
   * apply only to children.
   */
  public boolean isSelectable() {
    return false;
  }
}
