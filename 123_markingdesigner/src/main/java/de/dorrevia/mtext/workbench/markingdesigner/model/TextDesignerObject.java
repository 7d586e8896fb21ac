/*
 * Previews a text marking and keeps its on-screen position in step with the page location stored
 * in the marking format. createTextOperation builds a fresh TextOperation from the format's font,
 * colour and alignment, the location for the orientation, and the test value string. TextPainter
 * draws that operation into a zoomed image whose size becomes the bounds. updateBoundsFromLocation
 * and updateLocationFromBounds convert between the stored location and pixel bounds in opposite
 * directions. One adds the painter's rotated, shifted, aligned offset and the other subtracts it,
 * so a round trip returns the location apart from rounding. Image failures are logged and fall
 * back to the superclass image.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.moms.configuration.extension.stack.marking.model.TextMarkingFormat;
import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.moms.documentprocessor.operation.text.TextOperation;
import de.dorrevia.mtext.editor.ui.SwingFontManager;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.TextMarkingPropertySource;
import de.dorrevia.mtext.workbench.markingdesigner.utils.TextPainter;
import de.dorrevia.mtext.workbench.markingdesigner.utils.UnitConverter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class TextDesignerObject extends AbstractMarkingDesignerObject {
  public TextDesignerObject(final MomsConfigurationHandler momsConfigurationHandler) {
    // Orientation and zoom come from the handler and the editor's zoom manager; the format wrapper
    // starts out null.
    super(momsConfigurationHandler, null, momsConfigurationHandler.getCurrentOrientation(),
        momsConfigurationHandler.getEditor().getZoomManager().getZoom());
  }

  public TextDesignerObject(final MomsConfigurationHandler momsConfigurationHandler,
      final MarkingFormatWrapper markingFormatWrapper,
      final int orientation,
      final double zoom) {
    super(momsConfigurationHandler, markingFormatWrapper, orientation, zoom);
  }

  @Override
  protected Rectangle validateBounds(final Rectangle bounds) {
    // The size is fixed by the rendered text image; only the position is taken from the requested
    // bounds.
    return new Rectangle(bounds.x, bounds.y, getBounds().width, getBounds().height);
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Object getAdapter(final Class adapter) {
    if (adapter == IPropertySource.class) {
      return new TextMarkingPropertySource(mHandler, this);
    }
    return super.getAdapter(adapter);
  }

  @Override
  public BufferedImage createFigureImage() {
    BufferedImage result = null;
    try {
      TextOperation operation = createTextOperation(getCurrentOrientation());

      // A new font manager is created for every rendering and handed to the painter.
      SwingFontManager fontManager = new SwingFontManager();
      TextPainter painter = new TextPainter(operation, fontManager);
      Dimension dimension = painter.getImageSize();
      // Scaled by zoom first, then converted to pixels; Dimension.setSize(double, double) rounds
      // up to whole pixels.
      dimension.setSize(UnitConverter.mpt2px(dimension.getWidth() * mZoom),
          UnitConverter.mpt2px(dimension.getHeight() * mZoom));

      // No padding is added, so the image and the painted rectangle have the same size.
      result = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = result.createGraphics();
      try {
        painter.paint(graphics, new java.awt.Rectangle(0, 0, dimension.width, dimension.height));
      }
      finally {
        graphics.dispose();
      }
      // The bounds width and height follow the image just drawn.
      updateBoundsFromImage(result);
    }
    catch (Exception e) {
      CommonPlugin.logError(this.getClass(), "Text marking image creation failed", e);
      result = super.createFigureImage();
    }

    return result;
  }

  public PageOperationLocation getLocation(final int orientation) {
    if (mMarkingFormatWrapper.getMarkingFormat() instanceof TextMarkingFormat) {
      // Orientation 0 maps to the landscape location and 1 to the portrait one; anything else, or
      // a non-text format, gives null.
      if (orientation == 0) {
        return mMarkingFormatWrapper.getMarkingFormat().getDynamicPageOperationLocationLandscape();
      }
      else if (orientation == 1) {
        return mMarkingFormatWrapper.getMarkingFormat().getDynamicPageOperationLocationPortrait();
      }
    }

    return null;
  }

  public TextOperation createTextOperation(final int orientation) {
    // Returns null when there is no marking wrapper or the format is not a TextMarkingFormat.
    if (getMarkingWrapper() != null && mMarkingFormatWrapper.getMarkingFormat() instanceof TextMarkingFormat) {
      TextMarkingFormat format = (TextMarkingFormat)mMarkingFormatWrapper.getMarkingFormat();
      TextOperation textOperation = format.getText();

      // A new operation is filled in, so setting the location and the test text leaves the
      // format's own text operation untouched.
      TextOperation result = new TextOperation();
      result.setLocation(getLocation(orientation));
      result.setFontName(textOperation.getFontName());
      result.setFontSize(textOperation.getFontSize());
      result.setFontStyle(textOperation.getFontStyle());
      // The drawn text is the test value rendered for this format, not the text stored in the
      // format.
      result.setText(getMarkingWrapper().getTestValue().getTestValueString(mMarkingFormatWrapper.getMarkingFormat()));
      result.setTextColor(textOperation.getTextColor());
      result.setHorizontalAlignment(textOperation.getHorizontalAlignment());
      result.setVerticalAlignment(textOperation.getVerticalAlignment());

      return result;
    }
    return null;
  }

  @Override
  public void updateBoundsFromLocation() {
    if (mMarkingFormatWrapper != null) {
      PageOperationLocation location = getLocation(mCurrentOrientation);
      int x = location.getPositionX();
      int y = location.getPositionY();

      TextOperation operation = createTextOperation(mCurrentOrientation);
      SwingFontManager fontManager = new SwingFontManager();
      TextPainter painter = new TextPainter(operation, fontManager);
      // The painter's offset is added in mpt before conversion, so the figure sits where the
      // painter places the drawn text relative to the stored anchor.
      java.awt.Rectangle shifted = painter.calculateRotatedShiftedAlignedBounds();
      x = x + shifted.x;
      y = y + shifted.y;

      // Converted to pixels, then multiplied by zoom and rounded; at zoom 1.5 a point with mpt2px
      // of 100 lands at pixel 150.
      x = (int)Math.round(UnitConverter.mpt2px(x) * mZoom);
      y = (int)Math.round(UnitConverter.mpt2px(y) * mZoom);
      // Only the position changes here; width and height stay as the last rendered image set them.
      Rectangle newBounds = new Rectangle(x, y, mBounds.width, mBounds.height);
      setBounds(newBounds, true, false, false);
    }
  }

  @Override
  public void updateLocationFromBounds() {
    if (mMarkingFormatWrapper != null) {
      // This reverses updateBoundsFromLocation: divide by zoom first, then convert to mpt. At zoom
      // 2, pixel x 300 gives px2mpt(150).
      int x = (int)Math.round(UnitConverter.px2mpt(mBounds.x / this.mZoom));
      int y = (int)Math.round(UnitConverter.px2mpt(mBounds.y / this.mZoom));

      TextOperation operation = createTextOperation(mCurrentOrientation);
      SwingFontManager fontManager = new SwingFontManager();
      TextPainter painter = new TextPainter(operation, fontManager);
      java.awt.Rectangle bounds = painter.calculateRotatedShiftedAlignedBounds();

      PageOperationLocation location = getLocation(mCurrentOrientation);
      // Subtracting the same painter offset that updateBoundsFromLocation added keeps the two
      // methods inverse up to rounding.
      location.setPositionX(x - bounds.x);
      location.setPositionY(y - bounds.y);
    }
  }
}
