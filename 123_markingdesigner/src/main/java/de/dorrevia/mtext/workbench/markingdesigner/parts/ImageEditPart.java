/*
 * Edit part for image objects. On a property change it moves the object to the location stored in
 * the image configuration for the current orientation and keeps the size, then re-renders the
 * image. A pure move just shifts the figure, while a size change re-renders it.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.markingdesigner.model.ImageDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ImageConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.utils.UnitConverter;

import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Rectangle;

public class ImageEditPart extends AbstractEditPart {

  public ImageEditPart(ImageDesignerObject model) {
    super(model);
  }

  @Override
  protected void refreshVisualProperties() {
    Rectangle oldBounds = getModel().getBounds();
    // 0: landscape, 1: portrait
    if (getModel().getCurrentOrientation() == 0) {
      int x = (int) Math.round(UnitConverter.mpt2px(getImageConfigurationWrapper().getImageConfiguration().getDrawImageDynamicLocationLandscape().getPositionX()));
      int y = (int) Math.round(UnitConverter.mpt2px(getImageConfigurationWrapper().getImageConfiguration().getDrawImageDynamicLocationLandscape().getPositionY()));
      // Converts mpt to pixels and rounds to the nearest pixel. Width and height come from the old
      // bounds, so only the position changes.
      getModel().setBounds(new Rectangle(x, y, oldBounds.width, oldBounds.height), false, false, false);
    }
    else if (getModel().getCurrentOrientation() == 1) {
      int x = (int) Math.round(UnitConverter.mpt2px(getImageConfigurationWrapper().getImageConfiguration().getDrawImageDynamicLocationPortrait().getPositionX()));
      int y = (int) Math.round(UnitConverter.mpt2px(getImageConfigurationWrapper().getImageConfiguration().getDrawImageDynamicLocationPortrait().getPositionY()));
      getModel().setBounds(new Rectangle(x, y, oldBounds.width, oldBounds.height), false, false, false);
    }
    // Runs for every orientation value. Any value other than 0 or 1 leaves the bounds as they were
    // but still re-renders.
    setFigureImage((ImageFigure) figure);
  }
  
  private ImageConfigurationWrapper getImageConfigurationWrapper() {
    return ((ImageDesignerObject) getModel()).getImageConfigurationWrapper();
  }

  /**
   * The image is rebuilt only when the size changed. A move only updates the figure bounds, which
   * avoids rendering again.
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
  
}
