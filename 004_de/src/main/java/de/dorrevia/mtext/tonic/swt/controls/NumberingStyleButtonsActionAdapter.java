/*
 * Renders numbering-style preview images for style buttons: the inherited adapter holds the
 * controller, the font metrics manager and the button size, and this subclass paints a given view
 * into an image sized to the button at the display's resolution. One scale factor built from the
 * DPI is used both for the painter's transform and to turn the button size into pixels, so the
 * painted view and the clip stay in step.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.swt.viewpainter.ViewModelPainterImage;
import de.dorrevia.mtext.tonic.ui.tool.AbstractStyleToolController;
import de.dorrevia.mtext.tonic.ui.tool.NumberingStyleButtonController;
import de.dorrevia.mtext.tonic.view.ParentedView;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Collections;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Adapted for numbering styles.
 */
public class NumberingStyleButtonsActionAdapter extends
    StyleButtonsActionAdapter<NumberingStyleButtonController, NumberingStyleButtonController.Model> {

  /**
   * Constructor.
   * 
   * @param widgetFactory the <code>WidgetFactory</code>
   * @param action the <code>Action</code>
   * @param resourceAccessor anything that provides images
   * @param controller the controller
   * @param fontMetricsManager the font metrics manager
   */
  public NumberingStyleButtonsActionAdapter(final WidgetFactory widgetFactory,
      final Action action, final Class<?> resourceAccessor,
      final AbstractStyleToolController<NumberingStyleButtonController, NumberingStyleButtonController.Model> controller,
      final AwtFontMetricsManager fontMetricsManager, final Point buttonSize) {
    // All arguments pass through unchanged; mFontMetricsManager, used when rendering, comes from
    // the superclass.
    super(widgetFactory, action, resourceAccessor, controller, fontMetricsManager, buttonSize);
  }

  /**
   * Renders the preview image.
   * 
   * @param view the <code>View</code> to paint
   * @return the rendered view
   */
  @Override
  protected ImageData renderPreview(final ParentedView view, final Display display,
      final de.dorrevia.mtext.tonic.view.proptypes.Point buttonSizeMpt) {
    final Point dpi = display.getDPI();
    // Pixels per document unit is DPI divided by 72000, so one inch spans 72000 units; at 96 DPI
    // the factor is about 0.00133.
    final double scaleX = ((double) dpi.x) / 72000.0;
    final double scaleY = ((double) dpi.y) / 72000.0;
    final AffineTransform tr = AffineTransform.getScaleInstance(scaleX, scaleY);

    // The clip in document units covers the whole button, starting at the origin.
    final Rectangle clipRect = new Rectangle(0, 0, buttonSizeMpt.getX(), buttonSizeMpt.getY());
    // The pixel size is the button size scaled, rounded and reduced by 4 px; for example 24000
    // units at 96 DPI gives 32 px, so the image is 28 px wide.
    final org.eclipse.swt.graphics.Rectangle clipRectPx = new org.eclipse.swt.graphics.Rectangle(0,
        0, (int) Math.round(buttonSizeMpt.getX() * scaleX) - 4,
        (int) Math.round(buttonSizeMpt.getY() * scaleY) - 4);

    final ViewModelPainterImage painter = new ViewModelPainterImage(clipRectPx, Color.WHITE);
    // The same transform is passed for both transform arguments, and empty collections and null
    // fill the remaining painter settings.
    painter.init(tr, tr, clipRect, mFontMetricsManager, Collections.emptyList(),
        Collections.emptyList(), Collections.emptyMap(), null, false);
    // The view is painted completely before getResult is asked for the image data.
    painter.acceptAndFinish(view);
    return painter.getResult();
  }
}
