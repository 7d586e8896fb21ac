/*
 * Shows an output marking as a zoomed image in the designer. It builds an OutputMarkingOperation
 * from three inputs: the format's metadata, the page location for the current orientation, and the
 * test value's bytes. OutputMarkingPainter then draws that operation into an ARGB image, and the
 * image's size becomes the object's bounds. Position can change freely, but width and height come
 * only from the rendered image. If building or painting throws, the error is logged and the
 * superclass image is used. getMetadata and getLocation return null unless the wrapped format is
 * an OutputMarkingFormat.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.moms.configuration.extension.stack.marking.model.OutputMarkingFormat;
import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingMetadata;
import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingOperation;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.OutputMarkingPropertySource;
import de.dorrevia.mtext.workbench.markingdesigner.utils.OutputMarkingPainter;
import de.dorrevia.mtext.workbench.markingdesigner.utils.UnitConverter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class OutputMarkingDesignerObject extends AbstractMarkingDesignerObject {
  /**
   * Orientation and zoom are read from the handler's current state and the editor's zoom manager;
   * the marking format wrapper starts out null.
   */
  public OutputMarkingDesignerObject(final MomsConfigurationHandler momsConfigurationHandler) {
    super(momsConfigurationHandler, null, momsConfigurationHandler.getCurrentOrientation(),
        momsConfigurationHandler.getEditor().getZoomManager().getZoom());
  }

  public OutputMarkingDesignerObject(final MomsConfigurationHandler momsConfigurationHandler,
      final MarkingFormatWrapper markingFormatWrapper,
      final int orientation,
      final double zoom) {
    super(momsConfigurationHandler, markingFormatWrapper, orientation, zoom);
  }

  @Override
  protected Rectangle validateBounds(final Rectangle bounds) {
    // Keeps the requested position but drops the requested size, because the size always follows
    // the rendered image.
    return new Rectangle(bounds.x, bounds.y, getBounds().width, getBounds().height);
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Object getAdapter(final Class adapter) {
    // The Properties view gets a new property source on each request, bound to this object and the
    // shared handler.
    if (adapter == IPropertySource.class) {
      return new OutputMarkingPropertySource(mHandler, this);
    }
    return super.getAdapter(adapter);
  }

  @Override
  public BufferedImage createFigureImage() {
    BufferedImage result = null;
    try {
      OutputMarkingOperation operation = createOutputMarkingOperation(getCurrentOrientation());

      OutputMarkingPainter outputMarkingPainter = new OutputMarkingPainter(operation);
      Dimension dimension = outputMarkingPainter.getImageSize();
      // The painter's size is scaled by the zoom before conversion to pixels, so at zoom 2 a width
      // w becomes mpt2px(2w). Dimension.setSize(double, double) rounds each value up to the next
      // whole pixel.
      dimension.setSize(UnitConverter.mpt2px(dimension.getWidth() * mZoom),
          UnitConverter.mpt2px(dimension.getHeight() * mZoom));
      // The image is one pixel wider and taller than the rectangle passed to paint below.
      result = new BufferedImage(dimension.width + 1, dimension.height + 1, BufferedImage.TYPE_INT_ARGB);
      
      Graphics2D graphics = result.createGraphics();
      try {
        outputMarkingPainter.paint(graphics, new java.awt.Rectangle(0, 0, dimension.width, dimension.height));
      }
      finally {
        // Disposing in finally releases the graphics context even when paint throws.
        graphics.dispose();
      }
      // The bounds take the full image size, so they include the extra pixel in each direction.
      this.updateBoundsFromImage(result);
    }
    catch (Exception e) {
      // Any exception in building or painting ends here, and the figure falls back to the
      // superclass image.
      CommonPlugin.logError(this.getClass(), "Output marking image creation failed", e);
      result = super.createFigureImage();
    }

    return result;
  }

  public OutputMarkingOperation createOutputMarkingOperation(final int orientation) {
    byte[] input = null;
    // Without a marking wrapper the input stays null, and the operation is built without bytes.
    if (this.getMarkingWrapper() != null) {
      input = this.getMarkingWrapper().getTestValue().getBytes(getMarkingFormatWrapper().getMarkingFormat());
    }

    return new OutputMarkingOperation(getMetadata(), getLocation(orientation), input);
  }

  public OutputMarkingMetadata getMetadata() {
    // Any format other than an OutputMarkingFormat gives null metadata.
    if (mMarkingFormatWrapper.getMarkingFormat() instanceof OutputMarkingFormat) {
      return ((OutputMarkingFormat)mMarkingFormatWrapper.getMarkingFormat()).getOutputMarkingMetadata();
    }
    return null;
  }

  public PageOperationLocation getLocation(final int orientation) {
    if (mMarkingFormatWrapper.getMarkingFormat() instanceof OutputMarkingFormat) {
      // Orientation 0 selects the landscape location and 1 the portrait one; any other value, or a
      // non-output format, yields null.
      if (orientation == 0) {
        return mMarkingFormatWrapper.getMarkingFormat().getDynamicPageOperationLocationLandscape();
      }
      else if (orientation == 1) {
        return mMarkingFormatWrapper.getMarkingFormat().getDynamicPageOperationLocationPortrait();
      }
    }
    
    return null;
  }
}
