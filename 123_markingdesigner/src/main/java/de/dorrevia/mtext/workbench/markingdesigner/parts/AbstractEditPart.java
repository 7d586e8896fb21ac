/*
 * Base edit part that ties one designer model object to a draw2d figure. It listens to the model
 * only while active and routes each model event to refreshBounds, refreshVisualProperties or
 * refreshChildren. By default it shows the model's rendered AWT image as a centered SWT
 * ImageFigure and disposes the SWT image when replacing it or on deactivation. It also supplies a
 * snap helper built from the viewer's ruler, geometry and grid settings.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.ModelListener;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.SetBoundsCommand;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.ModelEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.SetBoundsEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.StructureChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.policy.DesignerObjectEditPolicy;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.CompoundSnapToHelper;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.SnapToGuides;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.rulers.RulerProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractEditPart extends AbstractGraphicalEditPart implements ModelListener {
  /**
   * Also handed to setModel in the constructor, so GEF's own model reference and this typed field
   * always point to the same object.
   */
  protected final AbstractDesignerObject mModelObject;

  public AbstractEditPart(AbstractDesignerObject model) {
    mModelObject = model;
    setModel(mModelObject);
  }
  
  public AbstractDesignerObject getModel() {
    return mModelObject;
  }

  /**
   * Listening starts only after super.activate, and deactivate removes the listener, so an
   * inactive part gets no model events.
   */
  public void activate() {
    super.activate();
    if (mModelObject != null) {
      mModelObject.addModelListener(this);
    }
  }

  protected abstract void refreshVisualProperties();
  protected abstract void refreshBounds();
  
  /**
   * The listener is removed before the image is disposed, so no event can re-render into a figure
   * that is being torn down.
   */
  public void deactivate() {
    if (mModelObject != null) {
      mModelObject.removeModelListener(this);
    }
    // Tests the field rather than calling getFigure first, so a part that never built a figure
    // does not create one just to dispose it; SWT images are OS resources that are not
    // garbage-collected.
    if (figure instanceof ImageFigure) {
      Image image = ((ImageFigure)getFigure()).getImage();
      if (image != null) {
        image.dispose();
      }
    }
    super.deactivate();
  }
  
  /**
   * Any event that is not a bounds, property or structure event is ignored.
   */
  public void modelChanged(ModelEvent event) {
    if (event instanceof SetBoundsEvent) {
      refreshBounds();
    }
    else if (event instanceof PropertyChangeEvent) { 
      refreshVisualProperties();
    }
    else if (event instanceof StructureChangeEvent) {
      refreshChildren();
    }
  }
  
  /**
   * Only the constraint rectangle is used; the request itself is not read.
   */
  public Command createChangeConstraintCommand(ChangeBoundsRequest request, Rectangle constraint) {
    return new SetBoundsCommand(getModel(), constraint, true);
  }

  protected IFigure createFigure() {
    ImageFigure result = new ImageFigure();
    result.setAlignment(PositionConstants.CENTER);
    setFigureImage(result);
    return result;
  }
  
  /**
   * Renders a fresh AWT image from the model, disposes the previous SWT image before installing
   * the converted one, then flushes the AWT image. A figure that is not an ImageFigure only gets
   * its bounds updated.
   */
  protected void setFigureImage(Figure figure) {
    if (figure instanceof ImageFigure) {
      BufferedImage buffImage = getModel().createFigureImage();
      Image image = ((ImageFigure)figure).getImage();
      if (image != null) {
        image.dispose();
      }
      ((ImageFigure) figure).setImage(new Image(Display.getDefault(), CommonFigureHelper.convertImageToSWT(buffImage)));
      buffImage.flush();
    }
    figure.setBounds(getModel().getBounds());
  }

  protected void createEditPolicies() {
    installEditPolicy(EditPolicy.COMPONENT_ROLE, new DesignerObjectEditPolicy());
  }
  
  /**
   * A missing property and an explicit false are both treated as unset.
   */
  private boolean isViewerPropertySet(String property) {
    Boolean val = (Boolean) getViewer().getProperty(property);
    if ((val != null) && val.booleanValue()) {
      return true;
    }
    return false;
  }

  /**
   * Collects guides, geometry and grid helpers in that order, and the array keeps it. With nothing
   * enabled it returns null, so there is no snapping. With only the grid on, it returns the bare
   * SnapToGrid. With rulers and grid on, it returns a CompoundSnapToHelper of guides then grid.
   */
  public Object getAdapter(Class key) {
   if (key == SnapToHelper.class) {
     List<SnapToHelper> snapStrategies = new ArrayList<SnapToHelper>();
     if (isViewerPropertySet(RulerProvider.PROPERTY_RULER_VISIBILITY)) {
       snapStrategies.add(new SnapToGuides(this));
     }
     if (isViewerPropertySet(SnapToGeometry.PROPERTY_SNAP_ENABLED)) {
       snapStrategies.add(new SnapToGeometry(this));
     }
     if (isViewerPropertySet(SnapToGrid.PROPERTY_GRID_ENABLED)) {
       snapStrategies.add(new SnapToGrid(this));
     }
     if (snapStrategies.size() == 0) {
       return null;
     }
     if (snapStrategies.size() == 1) {
       return snapStrategies.get(0);
     }
     SnapToHelper ss[] = (SnapToHelper[])snapStrategies.toArray(new SnapToHelper[snapStrategies.size()]);
     return new CompoundSnapToHelper(ss);
   }
   return super.getAdapter(key);
  }
}
